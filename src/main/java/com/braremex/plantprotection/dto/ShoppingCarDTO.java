/*
 * Plain bean linking a GoodsDTO to values that belong to the cart row. Every setter stores its
 * argument unchanged, and nothing checks that quantity or prices parse.
 */
package com.braremex.plantprotection.dto;

/**
 * Mutable holder for one cart row: the goods with its chosen spec (tag), quantity and prices.
 * Prices and quantity are strings; flag reads false until set.
 */
public class ShoppingCarDTO {

    /**
     * Holds the goods object reference exactly as set, so changes made through that object show
     * here too.
     */
    private GoodsDTO goods;
    private String id;
    private String quantity;
    /**
     * oldprice and price are both kept, so a caller can show the original price next to the
     * current one.
     */
    private String oldprice;
    private String tag;
    private String price;
    /**
     * mailprice, mailtext and nomailtext are separate strings; this class does not choose between
     * the two texts.
     */
    private String mailprice;
    private String mailtext;
    private String nomailtext;
    /**
     * flag is the one boolean; a new row reads false until setFlag(true) is called.
     */
    private boolean flag;

    public GoodsDTO getGoods() {
        return goods;
    }

    public void setGoods(GoodsDTO goods) {
        this.goods=goods;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id=id;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity=quantity;
    }

    public String getOldprice() {
        return oldprice;
    }

    public void setOldprice(String oldprice) {
        this.oldprice=oldprice;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag=tag;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price=price;
    }

    public String getMailprice() {
        return mailprice;
    }

    public void setMailprice(String mailprice) {
        this.mailprice=mailprice;
    }

    public String getMailtext() {
        return mailtext;
    }

    public void setMailtext(String mailtext) {
        this.mailtext=mailtext;
    }

    public String getNomailtext() {
        return nomailtext;
    }

    public void setNomailtext(String nomailtext) {
        this.nomailtext=nomailtext;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag=flag;
    }

    /** The server sends no state for a cart row, so this is always null. */
    public String getState() {
        // Fixed at null, so callers must handle a null state.
        return null;
    }
}
