/*
 * Wraps a single message string in a bean with one getter and setter.
 */
package cn.evtavio.bbs.core.models;

public class PublicMessage {
    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
