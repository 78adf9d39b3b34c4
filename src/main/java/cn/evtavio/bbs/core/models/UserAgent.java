/*
 * Pairs an integer id with a user agent string in a bean made of two plain getter and setter
 * pairs.
 */
package cn.evtavio.bbs.core.models;

public class UserAgent {
    private int id;
    private String userAgentStr;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUserAgentStr() {
        return userAgentStr;
    }

    public void setUserAgentStr(String userAgentStr) {
        this.userAgentStr = userAgentStr;
    }
}
