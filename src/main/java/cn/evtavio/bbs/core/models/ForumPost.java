/*
 * Holds one post: its own id, the ids of its thread, forum and users, the author name, the
 * subject, the HTML body, the time and the image attachments. All fields are plain. Only the
 * attachment list has behavior, since addAttachment creates it when it is first needed.
 */
package cn.evtavio.bbs.core.models;

import java.util.ArrayList;
import java.util.List;

public class ForumPost {
    private int pid;
    private int tid;
    private int fid;
    private int uid;
    private int authorid;
    private String author;
    private String subject;
    /**
     * Util.StripHT can turn this HTML into plain text.
     */
    private String message;            //HTML
    private int dateline;
    /**
     * Null until setAttachments or the first addAttachment, so getAttachments returns null for a
     * post that has no images.
     */
    private List<Attachment> attachments;

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public int getTid() {
        return tid;
    }

    public void setTid(int tid) {
        this.tid = tid;
    }

    public int getFid() {
        return fid;
    }

    public void setFid(int fid) {
        this.fid = fid;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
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

    public int getDateline() {
        return dateline;
    }

    public void setDateline(int dateline) {
        this.dateline = dateline;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<Attachment> attachments) {
        this.attachments = attachments;
    }

    // the list is created on first add
    public void addAttachment(Attachment attachment) {
        if (attachments == null) {
            attachments = new ArrayList<>();
        }
        attachments.add(attachment);
    }
}
