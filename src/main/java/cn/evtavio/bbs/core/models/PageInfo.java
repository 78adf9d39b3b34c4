/*
 * Holds the camel-case paging values: page size, page index, total number of pages and record
 * count. All are plain fields behind accessors.
 */
package cn.evtavio.bbs.core.models;

/**
 * Paging fields of a thread list answer.
 */
public class PageInfo {
    private int pageSize;
    private int pageIndex;
    private int totalPage;
    private int recordCount;

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }
}
