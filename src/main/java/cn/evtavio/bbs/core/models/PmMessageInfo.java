/*
 * Groups a PmMessage list with the plid and pmnum values that come with it. pmnum is stored
 * separately, and nothing here keeps it equal to the list's size.
 */
package cn.evtavio.bbs.core.models;

import java.util.List;

public class PmMessageInfo {

    private int plid;
    private int pmnum;
    private List<PmMessage> pmlist;

    public int getPlid() {
        return plid;
    }

    public void setPlid(int plid) {
        this.plid = plid;
    }

    public int getPmnum() {
        return pmnum;
    }

    public void setPmnum(int pmnum) {
        this.pmnum = pmnum;
    }

    public List<PmMessage> getPmlist() {
        return pmlist;
    }

    public void setPmlist(List<PmMessage> pmlist) {
        this.pmlist = pmlist;
    }
}
