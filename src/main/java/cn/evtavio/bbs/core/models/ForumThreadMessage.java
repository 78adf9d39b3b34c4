/*
 * Holds one page of a forum's thread list: the threads in data, plus the total record count, the
 * total number of pages, the current page index and the page size. Each value is a plain field
 * behind accessors, and none of them is checked against the others.
 */
package cn.evtavio.bbs.core.models;

import java.util.List;

/**
 * One page of a forum's threads. The paging keys are lower case here, unlike PageInfo.
 */
public class ForumThreadMessage {
    /**
     * Null until set. Each entry is a BBSThread summary.
     */
    private List<BBSThread> data;
    private int recordCount;
    private int totalPage;
    private int pageindex;
    private int pagesize;

    public List<BBSThread> getData() {
        return data;
    }

    public void setData(List<BBSThread> data) {
        this.data = data;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }

    public int getPageindex() {
        return pageindex;
    }

    public void setPageindex(int pageindex) {
        this.pageindex = pageindex;
    }

    public int getPagesize() {
        return pagesize;
    }

    public void setPagesize(int pagesize) {
        this.pagesize = pagesize;
    }
}
