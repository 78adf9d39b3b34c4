/*
 * One saved favorite: the kind of object it points to, that object's id, its title and the time it
 * was saved.
 */
package cn.evtavio.bbs.core.models;

public class Favorite {
    private String idtype;            //tid|fid
    /**
     * Id of the thread or forum named by idtype.
     */
    private int objid;
    private String title;
    /**
     * Seconds since the epoch. AdapterCollect shows it through Util.dateDiff.
     */
    private int dateline;

    public String getIdtype() {
        return idtype;
    }

    public void setIdtype(String idtype) {
        this.idtype = idtype;
    }

    public int getObjid() {
        return objid;
    }

    public void setObjid(int objid) {
        this.objid = objid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getDateline() {
        return dateline;
    }

    public void setDateline(int dateline) {
        this.dateline = dateline;
    }
}
