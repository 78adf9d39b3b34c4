/*
 * Holds one follow relation between a user and the user they follow, mapped by the @Table
 * annotation to the followuser table. Each setter stores its argument unchanged, and no method
 * checks or derives any value.
 */
package cn.evtavio.bbs.core.models;

import net.tsz.afinal.annotation.sqlite.Table;

@Table(name = "followuser")
public class FollowUser {
    /**
     * A plain int with no default, so a record that was never assigned an id reads as 0.
     */
    private int id;

    private int uid;					//自己的用户ID
    private String username;			//自己的用户名

    private int followuid;				//关注用户ID
    private String fusername;			//关注用户名
    private String bkname;             //备注名


    /**
     * status and mutual are stored as given; nothing in this class limits them to a range.
     */
    private int status;
    private int mutual;
    /**
     * Because this is an int, any time value stored here must fit in 32 bits.
     */
    private int dateline;				//关注时间

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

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

    public int getFollowuid() {
        return followuid;
    }

    public void setFollowuid(int followuid) {
        this.followuid = followuid;
    }

    public String getFusername() {
        return fusername;
    }

    public void setFusername(String fusername) {
        this.fusername = fusername;
    }

    public String getBkname() {
        return bkname;
    }

    public void setBkname(String bkname) {
        this.bkname = bkname;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getMutual() {
        return mutual;
    }

    public void setMutual(int mutual) {
        this.mutual = mutual;
    }

    public int getDateline() {
        return dateline;
    }

    public void setDateline(int dateline) {
        this.dateline = dateline;
    }
}
