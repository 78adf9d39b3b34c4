/*
 * A friend entry: user id, user name and a list of FriendField extras, each holding a recent note.
 * The list is null until set.
 */
package cn.evtavio.bbs.core.models;

import java.util.List;

public class Friend {
    private int uid;
    private String username;
    private List<FriendField> fields;

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public List<FriendField> getFields() {
        return fields;
    }

    public void setFields(List<FriendField> fields) {
        this.fields = fields;
    }
}
