/*
 * Holds a user group's id and title as a plain bean; UserProfile refers to a group both by this
 * number and as this object.
 */
package cn.evtavio.bbs.core.models;

public class UserGroup {
    private int groupid;
    private String grouptitle;            //用户组名

    public int getGroupid() {
        return groupid;
    }

    public void setGroupid(int groupid) {
        this.groupid = groupid;
    }

    public String getGrouptitle() {
        return grouptitle;
    }

    public void setGrouptitle(String grouptitle) {
        this.grouptitle = grouptitle;
    }
}
