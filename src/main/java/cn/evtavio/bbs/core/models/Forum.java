/*
 * Describes one forum board or board group, mapped to the forum table, where fup refers to the fid
 * of the parent. Besides the plain accessors, three methods turn the tab-separated view, reply and
 * post permission strings into lists of group IDs. toString serialises the object to JSON with
 * fastjson. The permission methods read the strings through their getters, so those fields must be
 * non-null before the methods are called.
 */
package cn.evtavio.bbs.core.models;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.annotation.sqlite.Table;

@Table(name = "forum")
public class Forum {
    private String name;
    private int fid;            //版块id
    private int fup;            //父版
    private boolean ispost;
    private boolean ispostimage;
    private boolean isreply;
    private String moderators;
    private String postimageperm;
    private String postperm;
    private String replyperm;
    private String spviewperm;
    private String viewperm;
    private int status;
    /**
     * ForumGroup and ForumMessage compare this to "group" to tell groups from boards. Their
     * parsers therefore need it to be non-null.
     */
    private String type;
    private String icon;
    private int id;
    private int displayorder;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getFid() {
        return fid;
    }

    public void setFid(int fid) {
        this.fid = fid;
    }

    public int getFup() {
        return fup;
    }

    public void setFup(int fup) {
        this.fup = fup;
    }

    public boolean ispost() {
        return ispost;
    }

    public void setIspost(boolean ispost) {
        this.ispost = ispost;
    }

    public boolean ispostimage() {
        return ispostimage;
    }

    public void setIspostimage(boolean ispostimage) {
        this.ispostimage = ispostimage;
    }

    public boolean isreply() {
        return isreply;
    }

    public void setIsreply(boolean isreply) {
        this.isreply = isreply;
    }

    public String getModerators() {
        return moderators;
    }

    public void setModerators(String moderators) {
        this.moderators = moderators;
    }

    public String getPostimageperm() {
        return postimageperm;
    }

    public void setPostimageperm(String postimageperm) {
        this.postimageperm = postimageperm;
    }

    public String getPostperm() {
        return postperm;
    }

    public void setPostperm(String postperm) {
        this.postperm = postperm;
    }

    public String getReplyperm() {
        return replyperm;
    }

    public void setReplyperm(String replyperm) {
        this.replyperm = replyperm;
    }

    public String getSpviewperm() {
        return spviewperm;
    }

    public void setSpviewperm(String spviewperm) {
        this.spviewperm = spviewperm;
    }

    public String getViewperm() {
        return viewperm;
    }

    public void setViewperm(String viewperm) {
        this.viewperm = viewperm;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getDisplayorder() {
        return displayorder;
    }

    public void setDisplayorder(int displayorder) {
        this.displayorder = displayorder;
    }


    //获得浏览权限，返回组ID列表
    public List<Integer> getViewPermGroupList() {
        List<Integer> res = new ArrayList<>();
        // trim is called on the getter's result, so a null viewperm throws NullPointerException.
        // An empty or whitespace-only string returns an empty list.
        if (!getViewperm().trim().equals("")) {
            // Example: "1\t\t7" splits into ["1", "", "7"]. The empty middle piece is skipped, and
            // the result is [1, 7].
            String[] idlist = getViewperm().split("\t");
            if (idlist.length > 0) {
                for (int i = 0; i < idlist.length; i++) {
                    // Only the emptiness test uses the trimmed piece; Integer.valueOf gets the raw
                    // piece. A piece such as " 3", or any non-numeric text, throws
                    // NumberFormatException.
                    if (!idlist[i].trim().equals("")) {
                        res.add(Integer.valueOf(idlist[i]));
                    }
                }
            }
        }
        return res;
    }

    //获得回复的权限，返回组ID列表
    public List<Integer> getReplayPermGroupList() {
        List<Integer> res = new ArrayList<>();
        // This follows the same steps as the view list, applied to replyperm. A null replyperm
        // throws, and an empty one gives an empty list.
        if (!getReplyperm().trim().equals("")) {
            String[] idlist = getReplyperm().split("\t");
            if (idlist.length > 0) {
                for (int i = 0; i < idlist.length; i++) {
                    if (!idlist[i].trim().equals("")) {
                        res.add(Integer.valueOf(idlist[i]));
                    }
                }
            }
        }
        return res;
    }

    //获得发表权限的组ID列表
    public List<Integer> getPostPermGroupList() {
        List<Integer> res = new ArrayList<>();
        // This follows the same steps as the view list, applied to postperm, with the same null
        // and number-format behaviour.
        if (!getPostperm().trim().equals("")) {
            String[] idlist = getPostperm().split("\t");
            if (idlist.length > 0) {
                for (int i = 0; i < idlist.length; i++) {
                    if (!idlist[i].trim().equals("")) {
                        res.add(Integer.valueOf(idlist[i]));
                    }
                }
            }
        }
        return res;
    }

    @Override
    public String toString() {
        // Output comes from fastjson, so logging a Forum prints the properties fastjson finds on
        // it as JSON.
        return JSON.toJSONString(this);
    }
}
