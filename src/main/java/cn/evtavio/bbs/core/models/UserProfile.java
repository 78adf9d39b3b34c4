/*
 * Holds a user's name, credits and group, the group both as a number and as a UserGroup object.
 * The two are set independently, so nothing keeps groupid equal to the group's id, and the object
 * can stay null while the number is set.
 */
package cn.evtavio.bbs.core.models;

/**
 * Saved by FinalDb, which keeps the basic fields only: group is not stored.
 */
public class UserProfile {
    private String username;
    private int credits;            //积分
    private int groupid;            //用户组
    private UserGroup group;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getCredits() {
        return credits;
    }

    public void setCredits(int credits) {
        this.credits = credits;
    }

    public int getGroupid() {
        return groupid;
    }

    public void setGroupid(int groupid) {
        this.groupid = groupid;
    }

    public UserGroup getGroup() {
        return group;
    }

    public void setGroup(UserGroup group) {
        this.group = group;
    }
}
