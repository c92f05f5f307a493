/*
 * Holds one circle record as mutable properties with one getter and setter each; nothing is
 * validated or derived.
 */
package com.braremex.plantprotection.dto;

public class FriendDTO {
	//圈子  广场 主题表@数据传输实体类
    //topic主题  friendId=圈子id 	moderator版主id	friendImage圈子头像	friendTitle圈子标题	friendContent圈子简介



    private int friendId;

    /**
     * moderator is a String while friendId is an int, so a moderator id is kept here as text.
     */
    private String moderator;

    private String friendImage;

    private String friendTitle;

    private String friendContent;

    /**
     * Unset String fields, topic included, read back as null, and friendId reads 0 until it is
     * set.
     */
    private String topic;

    public int getFriendId() {
        return friendId;
    }

    public void setFriendId(int friendId) {
        this.friendId=friendId;
    }

    public String getModerator() {
        return moderator;
    }

    public void setModerator(String moderator) {
        this.moderator=moderator;
    }

    public String getFriendImage() {
        return friendImage;
    }

    public void setFriendImage(String friendImage) {
        this.friendImage=friendImage;
    }

    public String getFriendTitle() {
        return friendTitle;
    }

    public void setFriendTitle(String friendTitle) {
        this.friendTitle=friendTitle;
    }

    public String getFriendContent() {
        return friendContent;
    }

    public void setFriendContent(String friendContent) {
        this.friendContent=friendContent;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic=topic;
    }
}
