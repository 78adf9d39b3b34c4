/*
 * Holds only a title string, read and set through its accessors.
 */
package cn.evtavio.bbs.core.models;

public class FocusItem {
    private String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
