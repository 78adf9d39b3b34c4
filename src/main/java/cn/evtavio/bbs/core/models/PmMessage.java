/*
 * Holds one private message: its own id, plid, the author's id and name, the text and the time it
 * was sent. All are plain fields behind accessors.
 */
package cn.evtavio.bbs.core.models;

public class PmMessage {
    private int pmid;
    private int plid;
    private int authorid;
    private String author;
    private String message;
    /**
     * An int time, like the dateline fields of the other models.
     */
    private int dateline;

    public int getPmid() {
        return pmid;
    }

    public void setPmid(int pmid) {
        this.pmid = pmid;
    }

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

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getDateline() {
        return dateline;
    }

    public void setDateline(int dateline) {
        this.dateline = dateline;
    }
}
