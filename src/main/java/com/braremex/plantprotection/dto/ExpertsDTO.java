/*
 * Holds one expert's fields as plain mutable properties, each read and written through its own
 * getter and setter with no checks or conversion.
 */
package com.braremex.plantprotection.dto;

public class ExpertsDTO {
    /**
     * No constructor assigns anything, so unset String fields read back as null and unset int
     * fields as 0.
     */
    private String state;

    /**
     * expertRole is an int, while expertType below is a String, and the two are set independently.
     */
    private int expertRole;

    private String expertType;

    private int expertsId;

    private String expertsName;

    private String expertsImage;

    private String expertsIntroduce;

    /**
     * The phone is kept as a String, so any leading zeros or symbols survive exactly as given.
     */
    private String expertsPhone;

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state=state;
    }

    public int getExpertRole() {
        return expertRole;
    }

    public void setExpertRole(int expertRole) {
        this.expertRole=expertRole;
    }

    public String getExpertType() {
        return expertType;
    }

    public void setExpertType(String expertType) {
        this.expertType=expertType;
    }

    public int getExpertsId() {
        return expertsId;
    }

    public void setExpertsId(int expertsId) {
        this.expertsId=expertsId;
    }

    public String getExpertsName() {
        return expertsName;
    }

    public void setExpertsName(String expertsName) {
        this.expertsName=expertsName;
    }

    public String getExpertsImage() {
        return expertsImage;
    }

    public void setExpertsImage(String expertsImage) {
        this.expertsImage=expertsImage;
    }

    public String getExpertsIntroduce() {
        return expertsIntroduce;
    }

    public void setExpertsIntroduce(String expertsIntroduce) {
        this.expertsIntroduce=expertsIntroduce;
    }

    public String getExpertsPhone() {
        return expertsPhone;
    }

    public void setExpertsPhone(String expertsPhone) {
        this.expertsPhone=expertsPhone;
    }
}
