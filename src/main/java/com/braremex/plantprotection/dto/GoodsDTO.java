/*
 * Holds one goods record as seventeen mutable properties, each with a getter and setter that store
 * and return the value unchanged.
 */
package com.braremex.plantprotection.dto;

public class GoodsDTO {

    private String goodsSubSubName;

    /**
     * Both price fields, this one and goodsForePrice, are Strings, so this class does no
     * arithmetic, rounding or currency handling on them.
     */
    private String goodsPriceAll;

    private String goodsDetail;

    /**
     * goodsStore and goodsSales are the only int fields besides goodsId. They read 0 until set,
     * and every String field reads null until set.
     */
    private int goodsStore;

    private int goodsSales;

    private String goodsColumn;

    private String goodsTag;

    /**
     * goodsSubType and goodsSubSubName sit beside goodsType as separate fields, and nothing
     * enforces a link between them.
     */
    private String goodsSubType;

    /**
     * Both timestamps are plain text, and nothing here parses them or keeps create before update.
     */
    private String goodsCreateTime;

    private String goodsUpdateTime;

    /**
     * goodsPageView is held as a String, unlike goodsSales, so any numeric comparison needs
     * parsing by the caller.
     */
    private String goodsPageView;

    private String goodsForePrice;

    private String goodsContent;

    /**
     * Nothing keeps goodsId unique; it is just the value last set.
     */
    private int goodsId;

    private String goodsName;

    private String goodsImage;

    private String goodsType;

    public String getGoodsSubSubName() {
        return goodsSubSubName;
    }

    public void setGoodsSubSubName(String goodsSubSubName) {
        this.goodsSubSubName=goodsSubSubName;
    }

    public String getGoodsPriceAll() {
        return goodsPriceAll;
    }

    public void setGoodsPriceAll(String goodsPriceAll) {
        this.goodsPriceAll=goodsPriceAll;
    }

    public String getGoodsDetail() {
        return goodsDetail;
    }

    public void setGoodsDetail(String goodsDetail) {
        this.goodsDetail=goodsDetail;
    }

    public int getGoodsStore() {
        return goodsStore;
    }

    /**
     * Accepts any int, negatives included, and checks no bound.
     */
    public void setGoodsStore(int goodsStore) {
        this.goodsStore=goodsStore;
    }

    public int getGoodsSales() {
        return goodsSales;
    }

    public void setGoodsSales(int goodsSales) {
        this.goodsSales=goodsSales;
    }

    public String getGoodsColumn() {
        return goodsColumn;
    }

    public void setGoodsColumn(String goodsColumn) {
        this.goodsColumn=goodsColumn;
    }

    public String getGoodsTag() {
        return goodsTag;
    }

    public void setGoodsTag(String goodsTag) {
        this.goodsTag=goodsTag;
    }

    public String getGoodsSubType() {
        return goodsSubType;
    }

    public void setGoodsSubType(String goodsSubType) {
        this.goodsSubType=goodsSubType;
    }

    public String getGoodsCreateTime() {
        return goodsCreateTime;
    }

    public void setGoodsCreateTime(String goodsCreateTime) {
        this.goodsCreateTime=goodsCreateTime;
    }

    public String getGoodsUpdateTime() {
        return goodsUpdateTime;
    }

    public void setGoodsUpdateTime(String goodsUpdateTime) {
        this.goodsUpdateTime=goodsUpdateTime;
    }

    public String getGoodsPageView() {
        return goodsPageView;
    }

    public void setGoodsPageView(String goodsPageView) {
        this.goodsPageView=goodsPageView;
    }

    public String getGoodsForePrice() {
        return goodsForePrice;
    }

    public void setGoodsForePrice(String goodsForePrice) {
        this.goodsForePrice=goodsForePrice;
    }

    public String getGoodsContent() {
        return goodsContent;
    }

    public void setGoodsContent(String goodsContent) {
        this.goodsContent=goodsContent;
    }

    public int getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(int goodsId) {
        this.goodsId=goodsId;
    }

    public String getGoodsName() {
        return goodsName;
    }

    /**
     * Like every other String setter here, it stores null or empty text unchanged.
     */
    public void setGoodsName(String goodsName) {
        this.goodsName=goodsName;
    }

    public String getGoodsImage() {
        return goodsImage;
    }

    public void setGoodsImage(String goodsImage) {
        this.goodsImage=goodsImage;
    }

    public String getGoodsType() {
        return goodsType;
    }

    public void setGoodsType(String goodsType) {
        this.goodsType=goodsType;
    }
}
