package cn.evtavio.bbs.core.models;

public class Attachment {
    private int aid;
    private String attachment;            //图片地址

    public int getAid() {
        return aid;
    }

    public void setAid(int aid) {
        this.aid = aid;
    }

    public String getAttachment() {
        return attachment;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }
}
