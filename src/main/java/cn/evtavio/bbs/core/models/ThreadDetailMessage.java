/*
 * Bundles one BBSThread with its ForumPost list and a ThreadExtInfo, each with a plain getter and
 * setter. Any part that was never set stays null, so callers must check it before use.
 */
package cn.evtavio.bbs.core.models;

import java.util.List;

public class ThreadDetailMessage {
    private ThreadExtInfo extinfo;
    private List<ForumPost> postlist;
    private BBSThread thread;

    public List<ForumPost> getPostlist() {
        return postlist;
    }

    public void setPostlist(List<ForumPost> postlist) {
        this.postlist = postlist;
    }

    public BBSThread getThread() {
        return thread;
    }

    public void setThread(BBSThread thread) {
        this.thread = thread;
    }

    public ThreadExtInfo getExtinfo() {
        return extinfo;
    }

    public void setExtinfo(ThreadExtInfo extinfo) {
        this.extinfo = extinfo;
    }
}
