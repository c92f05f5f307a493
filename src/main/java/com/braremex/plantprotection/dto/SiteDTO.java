/*
 * Plain getter and setter pairs for one site record, with no validation and no derived values.
 * Every field starts as null, and each setter stores whatever it is given, including null or empty
 * text. The id is also kept as a string.
 */
package com.braremex.plantprotection.dto;

/**
 * Mutable holder for one pick-up site, a row of the server's site list. Longitude and latitude
 * are kept as text, so callers parse them before placing the site on a map.
 */
public class SiteDTO {

    private String siteId;
    private String siteName;
    private String siteTel;
    private String siteLng;
    private String siteLat;
    private String siteAddress;

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId=siteId;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName=siteName;
    }

    public String getSiteTel() {
        return siteTel;
    }

    public void setSiteTel(String siteTel) {
        this.siteTel=siteTel;
    }

    public String getSiteLng() {
        return siteLng;
    }

    public void setSiteLng(String siteLng) {
        this.siteLng=siteLng;
    }

    public String getSiteLat() {
        return siteLat;
    }

    public void setSiteLat(String siteLat) {
        this.siteLat=siteLat;
    }

    public String getSiteAddress() {
        return siteAddress;
    }

    public void setSiteAddress(String siteAddress) {
        this.siteAddress=siteAddress;
    }
}
