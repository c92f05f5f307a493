/*
 * Plain getter and setter pairs for one user record, with no validation. The string fields start
 * as null, and the setters store whatever they are given, null included, so callers must check
 * them before display or use.
 */
package com.braremex.plantprotection.dto;

/**
 * Mutable holder for one farmer who consults an expert, a row of the server's technology list.
 * Only userId is an int and reads 0 until set.
 */
public class UserDTO {

    private int userId;
    private String userPhone;
    private String userImage;
    private String userName;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId=userId;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone=userPhone;
    }

    public String getUserImage() {
        return userImage;
    }

    public void setUserImage(String userImage) {
        this.userImage=userImage;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName=userName;
    }
}
