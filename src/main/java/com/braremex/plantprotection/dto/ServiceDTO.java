/*
 * Plain bean: each of the nine fields has a getter and setter that store and return the value
 * unchanged. Area, price and time are kept as the text received, and any parsing falls to the
 * caller.
 */
package com.braremex.plantprotection.dto;

/**
 * Mutable holder for one service order, a row of myServiceOrder. Every field is a string and
 * reads null until set.
 */
public class ServiceDTO {

    /**
     * serviceId and serviceOrderNumber are separate fields; this class does not link them.
     */
    private String serviceId;
    private String serviceName;
    /**
     * Area and price are strings, so a computed charge such as area times price needs both parsed
     * first.
     */
    private String serviceArea;
    private String serviceOrderNumber;
    private String servicePrice;
    /**
     * The state is text, so status checks compare strings.
     */
    private String serviceState;
    private String serviceTime;
    /**
     * servicePlant and serviceFatherName are free text with no lookup here.
     */
    private String servicePlant;
    private String serviceFatherName;

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId=serviceId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName=serviceName;
    }

    public String getServiceArea() {
        return serviceArea;
    }

    public void setServiceArea(String serviceArea) {
        this.serviceArea=serviceArea;
    }

    public String getServiceOrderNumber() {
        return serviceOrderNumber;
    }

    public void setServiceOrderNumber(String serviceOrderNumber) {
        this.serviceOrderNumber=serviceOrderNumber;
    }

    public String getServicePrice() {
        return servicePrice;
    }

    public void setServicePrice(String servicePrice) {
        this.servicePrice=servicePrice;
    }

    public String getServiceState() {
        return serviceState;
    }

    public void setServiceState(String serviceState) {
        this.serviceState=serviceState;
    }

    public String getServiceTime() {
        return serviceTime;
    }

    public void setServiceTime(String serviceTime) {
        this.serviceTime=serviceTime;
    }

    public String getServicePlant() {
        return servicePlant;
    }

    public void setServicePlant(String servicePlant) {
        this.servicePlant=servicePlant;
    }

    public String getServiceFatherName() {
        return serviceFatherName;
    }

    public void setServiceFatherName(String serviceFatherName) {
        this.serviceFatherName=serviceFatherName;
    }
}
