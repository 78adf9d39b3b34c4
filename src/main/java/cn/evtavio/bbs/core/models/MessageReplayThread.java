/*
 * Result of a reply: the post id, its time and needauth as an int. Unlike MessagePublicThread, it
 * carries no thread id.
 */
package cn.evtavio.bbs.core.models;

public class MessageReplayThread {
    private int pid;
    private int dateline;
    private int needauth;

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public int getDateline() {
        return dateline;
    }

    public void setDateline(int dateline) {
        this.dateline = dateline;
    }

    public int getNeedauth() {
        return needauth;
    }

    public void setNeedauth(int needauth) {
        this.needauth = needauth;
    }
}
