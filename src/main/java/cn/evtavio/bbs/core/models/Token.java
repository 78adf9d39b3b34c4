/*
 * Carries the logged-in user's identity and tokens as five string fields with getters and setters.
 * The tests build it from JSON with fastjson, which takes each property name from its setter,
 * underscores included, so access_token and refresh_token are matched under those exact names. The
 * uid stays a string, such as "1001", and is compared as text rather than as a number.
 */
package cn.evtavio.bbs.core.models;

/**
 * Saved by FinalDb, one row for the logged-in user.
 */
public class Token {
    private String uid;            //用户ID
    private String user;            //用户名
    private String email;
    private String access_token;
    private String refresh_token;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }
}
