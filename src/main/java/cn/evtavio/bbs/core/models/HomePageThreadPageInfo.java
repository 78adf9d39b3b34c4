/*
 * PageInfo plus a BBSThread list, matching GuidePageInfo in shape; the list is null until setData
 * stores one.
 */
package cn.evtavio.bbs.core.models;

import java.util.List;

public class HomePageThreadPageInfo extends PageInfo {
    private List<BBSThread> data;

    public List<BBSThread> getData() {
        return data;
    }

    public void setData(List<BBSThread> data) {
        this.data = data;
    }
}
