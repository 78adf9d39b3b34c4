/*
 * Holds a friend's recent note text, read and set through plain accessors.
 */
package cn.evtavio.bbs.core.models;

public class FriendField {
    private String recentnote;

    public String getRecentnote() {
        return recentnote;
    }

    public void setRecentnote(String recentnote) {
        this.recentnote = recentnote;
    }
}
