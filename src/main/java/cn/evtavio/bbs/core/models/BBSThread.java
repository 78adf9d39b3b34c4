/*
 * Holds a thread's summary: the thread, forum and author ids, the subject and author name, the
 * view and reply counts, the posting and last-reply times, the last poster and any image
 * attachments. All state is plain fields behind getters and setters, with no checks or derived
 * values.
 */
package cn.evtavio.bbs.core.models;

import java.util.List;

/**
 * Saved by FinalDb, which keeps the basic fields only: atta is not stored.
 */
public class BBSThread {
    private int tid;
    private int fid;
    private String subject;
    private String author;
    private int authorid;
    /**
     * Counters are kept exactly as set. Nothing here keeps them in step with the thread's actual
     * posts.
     */
    private int views;
    private int replies;
    private int dateline;            //发布时间
    private int lastpost;            //最后回复时间
    private String lastposter;
    /**
     * Null until setAtta is called. There is no add method that creates the list, so readers must
     * check for null before looping over it.
     */
    private List<Attachment> atta;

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

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public int getAuthorid() {
        return authorid;
    }

    public void setAuthorid(int authorid) {
        this.authorid = authorid;
    }

    public int getViews() {
        return views;
    }

    public void setViews(int views) {
        this.views = views;
    }

    public int getReplies() {
        return replies;
    }

    public void setReplies(int replies) {
        this.replies = replies;
    }

    public int getDateline() {
        return dateline;
    }

    public void setDateline(int dateline) {
        this.dateline = dateline;
    }

    public int getLastpost() {
        return lastpost;
    }

    public void setLastpost(int lastpost) {
        this.lastpost = lastpost;
    }

    public String getLastposter() {
        return lastposter;
    }

    public void setLastposter(String lastposter) {
        this.lastposter = lastposter;
    }

    public List<Attachment> getAtta() {
        return atta;
    }

    public void setAtta(List<Attachment> atta) {
        this.atta = atta;
    }
}
