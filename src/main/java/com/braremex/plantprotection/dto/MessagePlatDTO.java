/*
 * Holds one posted message record as eleven mutable properties with a plain getter and setter
 * each; nothing is validated, parsed or derived.
 */
package com.braremex.plantprotection.dto;

public class MessagePlatDTO {
    /**
     * messagePlatId is the only int field, so it reads 0 until set, while the ten String fields
     * read null.
     */
    private int messagePlatId;

    /**
     * The class never loads or checks whatever text is set here.
     */
    private String messagePlatPic;

    private String messagePlatName;

    private String messagePlatType;

    private String messagePlatTitle;

    private String messagePlatDetail;

    /**
     * Post and update times are separate Strings, and no order between them is kept.
     */
    private String messagePlatPostTime;

    /**
     * The price is text, so values are kept exactly as given and are never compared or summed
     * here.
     */
    private String messagePlatPrice;

    /**
     * messagePlatClick is a String, so any increment needs parsing outside this class.
     */
    private String messagePlatClick;

    /**
     * The contact is stored as given, and no format is checked.
     */
    private String messagePlatContact;

    private String messagePlatUpdateTime;

    public int getMessagePlatId() {
        return messagePlatId;
    }

    /**
     * Any int is accepted, zero and negatives included.
     */
    public void setMessagePlatId(int messagePlatId) {
        this.messagePlatId=messagePlatId;
    }

    public String getMessagePlatPic() {
        return messagePlatPic;
    }

    public void setMessagePlatPic(String messagePlatPic) {
        this.messagePlatPic=messagePlatPic;
    }

    public String getMessagePlatName() {
        return messagePlatName;
    }

    public void setMessagePlatName(String messagePlatName) {
        this.messagePlatName=messagePlatName;
    }

    public String getMessagePlatType() {
        return messagePlatType;
    }

    public void setMessagePlatType(String messagePlatType) {
        this.messagePlatType=messagePlatType;
    }

    public String getMessagePlatTitle() {
        return messagePlatTitle;
    }

    public void setMessagePlatTitle(String messagePlatTitle) {
        this.messagePlatTitle=messagePlatTitle;
    }

    public String getMessagePlatDetail() {
        return messagePlatDetail;
    }

    public void setMessagePlatDetail(String messagePlatDetail) {
        this.messagePlatDetail=messagePlatDetail;
    }

    public String getMessagePlatPostTime() {
        return messagePlatPostTime;
    }

    public void setMessagePlatPostTime(String messagePlatPostTime) {
        this.messagePlatPostTime=messagePlatPostTime;
    }

    public String getMessagePlatPrice() {
        return messagePlatPrice;
    }

    public void setMessagePlatPrice(String messagePlatPrice) {
        this.messagePlatPrice=messagePlatPrice;
    }

    public String getMessagePlatClick() {
        return messagePlatClick;
    }

    public void setMessagePlatClick(String messagePlatClick) {
        this.messagePlatClick=messagePlatClick;
    }

    public String getMessagePlatContact() {
        return messagePlatContact;
    }

    public void setMessagePlatContact(String messagePlatContact) {
        this.messagePlatContact=messagePlatContact;
    }

    public String getMessagePlatUpdateTime() {
        return messagePlatUpdateTime;
    }

    public void setMessagePlatUpdateTime(String messagePlatUpdateTime) {
        this.messagePlatUpdateTime=messagePlatUpdateTime;
    }
}
