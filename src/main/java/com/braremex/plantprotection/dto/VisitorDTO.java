/*
 * Holds one visitor entry as seven mutable properties, each with a getter and setter that store
 * the value as given.
 */
package com.braremex.plantprotection.dto;

public class VisitorDTO {
	//浏览人@数据传传输实体类

    private int visitorId;

    private String visitorImage;

    /**
     * String fields read null until set, and their setters accept null or empty text.
     */
    private String visitorName;

    /**
     * visitorLevel and visitorReply are ints that read 0 until set; no range is checked, so
     * negatives are kept.
     */
    private int visitorLevel;

    private String visitorContent;

    /**
     * The time is text, and nothing here parses it.
     */
    private String visitorTime;

    private int visitorReply;

    public int getVisitorId() {
        return visitorId;
    }

    public void setVisitorId(int visitorId) {
        this.visitorId=visitorId;
    }

    public String getVisitorImage() {
        return visitorImage;
    }

    public void setVisitorImage(String visitorImage) {
        this.visitorImage=visitorImage;
    }

    public String getVisitorName() {
        return visitorName;
    }

    public void setVisitorName(String visitorName) {
        this.visitorName=visitorName;
    }

    public int getVisitorLevel() {
        return visitorLevel;
    }

    public void setVisitorLevel(int visitorLevel) {
        this.visitorLevel=visitorLevel;
    }

    public String getVisitorContent() {
        return visitorContent;
    }

    public void setVisitorContent(String visitorContent) {
        this.visitorContent=visitorContent;
    }

    public String getVisitorTime() {
        return visitorTime;
    }

    public void setVisitorTime(String visitorTime) {
        this.visitorTime=visitorTime;
    }

    public int getVisitorReply() {
        return visitorReply;
    }

    public void setVisitorReply(int visitorReply) {
        this.visitorReply=visitorReply;
    }
}
