/*
 * Holds one private message record as four plain fields, each read and written through its own
 * getter and setter, with no checks or derived values; unset fields keep Java's defaults, zero or
 * null.
 */
package cn.evtavio.bbs.core.models;

public class PrivateMessage {
    private int plid;
    private int authorid;
    private String subject;
    private int dateline;

    public int getPlid() {
        return plid;
    }

    public void setPlid(int plid) {
        this.plid = plid;
    }

    public int getAuthorid() {
        return authorid;
    }

    public void setAuthorid(int authorid) {
        this.authorid = authorid;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public int getDateline() {
        return dateline;
    }

    public void setDateline(int dateline) {
        this.dateline = dateline;
    }
}
