/*
 * Result of publishing a thread: a thread id, a post id and needauth kept as an int. All are plain
 * fields with accessors.
 */
package cn.evtavio.bbs.core.models;

public class MessagePublicThread {
    private int tid;
    private int pid;
    private int needauth;

    public int getTid() {
        return tid;
    }

    public void setTid(int tid) {
        this.tid = tid;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public int getNeedauth() {
        return needauth;
    }

    public void setNeedauth(int needauth) {
        this.needauth = needauth;
    }
}
