/*
 * Plain bean: each field has a getter and setter that store and return the value unchanged, with
 * no validation. Money, time and address stay as text, and only the quantity is numeric.
 * getOrderTitle is the one computed member.
 */
package com.braremex.plantprotection.dto;

/**
 * Mutable holder for one goods order, a row of myProOrder or myProOrderDetail. Only orderNumber
 * is an int and reads 0 until set. Every other field reads null until set.
 */
public class OrderDTO {

    /**
     * id and orderId are separate values; nothing here ties one to the other.
     */
    private String id;
    private String orderId;
    private String orderName;
    private String orderState;
    /**
     * Totals and prices are strings, so any sum needs parsing by the caller, and a null total
     * stays null.
     */
    private String orderTotal;
    private String orderAddress;
    /**
     * Delivery details are two independent text fields with no fixed set of values in this class.
     */
    private String orderGetType;
    private String orderPostType;
    private String orderTime;
    /**
     * Holds the image reference as text; loading the image is left to the caller.
     */
    private String orderImage;
    private String orderVIPPrice;
    private String orderTag;
    /**
     * Primitive, so an order read before setOrderNumber reports a quantity of 0 rather than null.
     */
    private int orderNumber;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id=id;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId=orderId;
    }

    public String getOrderName() {
        return orderName;
    }

    public void setOrderName(String orderName) {
        this.orderName=orderName;
    }

    public String getOrderState() {
        return orderState;
    }

    public void setOrderState(String orderState) {
        this.orderState=orderState;
    }

    public String getOrderTotal() {
        return orderTotal;
    }

    public void setOrderTotal(String orderTotal) {
        this.orderTotal=orderTotal;
    }

    public String getOrderAddress() {
        return orderAddress;
    }

    public void setOrderAddress(String orderAddress) {
        this.orderAddress=orderAddress;
    }

    public String getOrderGetType() {
        return orderGetType;
    }

    public void setOrderGetType(String orderGetType) {
        this.orderGetType=orderGetType;
    }

    public String getOrderPostType() {
        return orderPostType;
    }

    public void setOrderPostType(String orderPostType) {
        this.orderPostType=orderPostType;
    }

    public String getOrderTime() {
        return orderTime;
    }

    public void setOrderTime(String orderTime) {
        this.orderTime=orderTime;
    }

    public String getOrderImage() {
        return orderImage;
    }

    public void setOrderImage(String orderImage) {
        this.orderImage=orderImage;
    }

    public String getOrderVIPPrice() {
        return orderVIPPrice;
    }

    public void setOrderVIPPrice(String orderVIPPrice) {
        this.orderVIPPrice=orderVIPPrice;
    }

    public String getOrderTag() {
        return orderTag;
    }

    public void setOrderTag(String orderTag) {
        this.orderTag=orderTag;
    }

    public int getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(int orderNumber) {
        this.orderNumber=orderNumber;
    }

    /** Orders have no title: the search filter reads it as an empty string. */
    public String getOrderTitle() {
        // A constant empty string, never null, so string calls on the title cannot throw.
        return "";
    }
}
