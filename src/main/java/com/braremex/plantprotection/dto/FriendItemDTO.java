/*
 * Holds one circle post entry as mutable properties, each with a getter and setter that store
 * values as given.
 */
package com.braremex.plantprotection.dto;

public class FriendItemDTO {

    private int friendId;

    private String friendContent;

    /**
     * friendVisit is an int that reads 0 until set, while friendTime is kept as text, so no date
     * parsing happens here.
     */
    private int friendVisit;

    private String friendType;

    private String friendTitle;

    private String friendTime;

    /**
     * friendPerson is a String, unlike the int friendId.
     */
    private String friendPerson;

    public int getFriendVisit() {
        return friendVisit;
    }

    public void setFriendVisit(int friendVisit) {
        this.friendVisit=friendVisit;
    }

    public int getFriendId() {
        return friendId;
    }

    public void setFriendId(int friendId) {
        this.friendId=friendId;
    }

    public String getFriendContent() {
        return friendContent;
    }

    public void setFriendContent(String friendContent) {
        this.friendContent=friendContent;
    }

    public String getFriendType() {
        return friendType;
    }

    public void setFriendType(String friendType) {
        this.friendType=friendType;
    }

    public String getFriendTitle() {
        return friendTitle;
    }

    /**
     * The parameter is named friend_title, but it sets friendTitle, the same field that
     * getFriendTitle returns.
     */
    public void setFriendTitle(String friend_title) {
        this.friendTitle=friend_title;
    }

    public String getFriendTime() {
        return friendTime;
    }

    public void setFriendTime(String friendTime) {
        this.friendTime=friendTime;
    }

    public String getFriendPerson() {
        return friendPerson;
    }

    public void setFriendPerson(String friendPerson) {
        this.friendPerson=friendPerson;
    }

}
