package cn.norvofen.bigcaption.models;

/**
 * One VIP product from the product list. Prices are in fen. A non-empty imageUrl marks a sale
 * product shown as a banner; endTime (ms) of 0 or below means the sale has no end.
 */
public class VipProductInfoEntity {
    private long id;
    private String name;
    private int discountPrice;
    private int tagPrice;
    private String discountInfo;
    private String imageUrl;
    private long endTime;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getDiscountPrice() {
        return discountPrice;
    }

    public int getTagPrice() {
        return tagPrice;
    }

    public String getDiscountInfo() {
        return discountInfo;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public long getEndTime() {
        return endTime;
    }
}
