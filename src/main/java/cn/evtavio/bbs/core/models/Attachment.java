/*
 * Holds the image address of one attachment, read and set through plain accessors.
 */
package cn.evtavio.bbs.core.models;

public class Attachment {
    private String attachment;            //图片地址

    public String getAttachment() {
        return attachment;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }
}
