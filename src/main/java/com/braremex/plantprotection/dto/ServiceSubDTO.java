/*
 * Plain bean of eight text fields, each with a getter and setter that keep the value unchanged and
 * validate nothing.
 */
package com.braremex.plantprotection.dto;

/**
 * Mutable holder for one service item. Every field, price included, is a string and reads
 * null until set.
 */
public class ServiceSubDTO {

    private String id;
    private String name;
    /**
     * type and subType are two independent strings; nothing here requires subType to belong to
     * type.
     */
    private String type;
    private String detail;
    private String plant;
    private String subType;
    /**
     * The price is text, so it must be parsed before any arithmetic, and a null price stays null.
     */
    private String price;
    /**
     * title is separate from name, so the two can differ for the same item.
     */
    private String title;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id=id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name=name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type=type;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail=detail;
    }

    public String getPlant() {
        return plant;
    }

    public void setPlant(String plant) {
        this.plant=plant;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType=subType;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price=price;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title=title;
    }
}
