/*
 * Holds one talk message as six mutable properties with a getter and setter each, storing values
 * unchanged.
 */
package com.braremex.plantprotection.dto;

public class TalkDTO {

    private int talkId;

    private String talkContent;

    private String talkTime;//时间

    /**
     * talkImage and talkContent are both Strings that read null until set.
     */
    private String talkImage;

    /**
     * talkType is an int that reads 0 until set, while talkContentType beside it is a String, and
     * the two fields are independent.
     */
    private int talkType;

    private String talkContentType;

    public String getTalkContentType() {
        return talkContentType;
    }

    public void setTalkContentType(String talkContentType) {
        this.talkContentType=talkContentType;
    }

    public int getTalkType() {
        return talkType;
    }

    public void setTalkType(int talkType) {
        this.talkType=talkType;
    }

    public String getTalkImage() {
        return talkImage;
    }

    public void setTalkImage(String talkImage) {
        this.talkImage=talkImage;
    }

    public int getTalkId() {
        return talkId;
    }

    public void setTalkId(int talkId) {
        this.talkId=talkId;
    }

    public String getTalkContent() {
        return talkContent;
    }

    public void setTalkContent(String talkContent) {
        this.talkContent=talkContent;
    }

    public String getTalkTime() {
        return talkTime;
    }

    public void setTalkTime(String talkTime) {
        this.talkTime=talkTime;
    }

}
