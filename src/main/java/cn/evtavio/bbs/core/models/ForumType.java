/*
 * Plain holder for one forum type entry, linked to a board through fid and identified by typeid.
 * Setters store values unchanged. Unlike in Forum, moderators is an int here, and no method checks
 * or relates any of the fields.
 */
package cn.evtavio.bbs.core.models;

public class ForumType {
    private int typeid;
    private int fid;
    private String name;
    private int displayorder;
    private int moderators;
    private int types;
    private int spgroup;
    private String icon;

    public int getTypeid() {
        return typeid;
    }

    public void setTypeid(int typeid) {
        this.typeid = typeid;
    }

    public int getFid() {
        return fid;
    }

    public void setFid(int fid) {
        this.fid = fid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDisplayorder() {
        return displayorder;
    }

    public void setDisplayorder(int displayorder) {
        this.displayorder = displayorder;
    }

    public int getModerators() {
        return moderators;
    }

    public void setModerators(int moderators) {
        this.moderators = moderators;
    }

    public int getTypes() {
        return types;
    }

    public void setTypes(int types) {
        this.types = types;
    }

    public int getSpgroup() {
        return spgroup;
    }

    public void setSpgroup(int spgroup) {
        this.spgroup = spgroup;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
