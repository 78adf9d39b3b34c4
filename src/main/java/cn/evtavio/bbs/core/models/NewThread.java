/*
 * Holds what a new thread needs: the target forum id, the author's id and name, the subject, the
 * message, a date and two type ids. All fields are plain, with no checks and no defaults beyond
 * Java's zero and null, so callers must fill every value the server needs.
 */
package cn.evtavio.bbs.core.models;

public class NewThread {
    private int fid;
    private int authorid;
    private String author;
    private String subject;
    private String message;
    /**
     * Named date rather than dateline as in the other models, though it is likewise an int.
     */
    private int date;
    /**
     * typeid and typeid2 are separate ints, and nothing here ties one to the other.
     */
    private int typeid;
    private int typeid2;

    public int getFid() {
        return fid;
    }

    public void setFid(int fid) {
        this.fid = fid;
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

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getDate() {
        return date;
    }

    public void setDate(int date) {
        this.date = date;
    }

    public int getTypeid() {
        return typeid;
    }

    public void setTypeid(int typeid) {
        this.typeid = typeid;
    }

    public int getTypeid2() {
        return typeid2;
    }

    public void setTypeid2(int typeid2) {
        this.typeid2 = typeid2;
    }
}
