/*
 * Holds one protection record as nine String properties with a plain getter and setter each,
 * storing values unchanged.
 */
package com.braremex.plantprotection.dto;

public class ProtectDTO {

    /**
     * Every field is a String and no constructor sets them, so a getter called before its setter
     * returns null.
     */
    private String protectEr;
    /**
     * protectFei is text as well, so no arithmetic is done on it here.
     */
    private String protectFei;
    private String protectCode;
    /**
     * protectTime and protectInsuranceTime are separate Strings, with no date parsing and no order
     * kept between them.
     */
    private String protectTime;
    /**
     * protectAge is kept as text, so no numeric range is parsed or checked here.
     */
    private String protectAge;
    private String protectInsuranceType;
    private String protectInsuranceTime;
    private String protectInsuranceContent;
    /**
     * Any state text is accepted, since the class defines no allowed values.
     */
    private String protectState;

    public String getProtectEr() {
        return protectEr;
    }

    public void setProtectEr(String protectEr) {
        this.protectEr = protectEr;
    }

    public String getProtectFei() {
        return protectFei;
    }

    public void setProtectFei(String protectFei) {
        this.protectFei = protectFei;
    }

    public String getProtectCode() {
        return protectCode;
    }

    public void setProtectCode(String protectCode) {
        this.protectCode = protectCode;
    }

    public String getProtectTime() {
        return protectTime;
    }

    public void setProtectTime(String protectTime) {
        this.protectTime = protectTime;
    }

    public String getProtectAge() {
        return protectAge;
    }

    public void setProtectAge(String protectAge) {
        this.protectAge = protectAge;
    }

    public String getProtectInsuranceType() {
        return protectInsuranceType;
    }

    public void setProtectInsuranceType(String protectInsuranceType) {
        this.protectInsuranceType = protectInsuranceType;
    }

    public String getProtectInsuranceTime() {
        return protectInsuranceTime;
    }

    public void setProtectInsuranceTime(String protectInsuranceTime) {
        this.protectInsuranceTime = protectInsuranceTime;
    }

    public String getProtectInsuranceContent() {
        return protectInsuranceContent;
    }

    public void setProtectInsuranceContent(String protectInsuranceContent) {
        this.protectInsuranceContent = protectInsuranceContent;
    }

    public String getProtectState() {
        return protectState;
    }

    public void setProtectState(String protectState) {
        this.protectState = protectState;
    }


}
