/*
 * Plain data object for one splash entry: twelve fields with getters and setters, a full
 * constructor in SPLASH_IMAGE column order, and an empty constructor. Only the String fields can
 * be null; the numeric fields are primitives, so an unset one reads as 0.
 */
package cn.norvofen.bigcaption.db;

/**
 * Row of SPLASH_IMAGE, one splash ad as the splash list sends it (Gson fills the fields by name).
 * id is the server's id and the row key. localImagePath is set only here, after the image has been
 * downloaded and its MD5 checked.
 */
public class SplashImage {
    /**
     * Primitive, so it is never null; an object made with the empty constructor and never given an
     * id holds 0, and SplashImageDao still binds that 0 as the key.
     */
    private long id;

    /**
     * 2 = disabled
     */
    private int state;

    private long startTime;

    private long endTime;

    /**
     * 1 = VIP only, 2 = non-VIP only
     */
    private int vipState;

    private String imageUrl;

    private String imageMd5;

    private int weight;

    private long modifiedTime;

    /**
     * 1 = has a jump page
     */
    private int type;

    private String jumpPageUrl;

    /**
     * Stays null until set here; SplashImageDao stores a null as SQL NULL and reads it back as
     * null.
     */
    private String localImagePath;

    /**
     * Argument order follows the column order read by SplashImageDao.readEntity, so swapping two
     * arguments of the same type, such as startTime and endTime, would load values into the wrong
     * fields without any error.
     */
    public SplashImage(long id, int state, long startTime, long endTime, int vipState, String imageUrl,
                       String imageMd5, int weight, long modifiedTime, int type, String jumpPageUrl,
                       String localImagePath) {
        this.id = id;
        this.state = state;
        this.startTime = startTime;
        this.endTime = endTime;
        this.vipState = vipState;
        this.imageUrl = imageUrl;
        this.imageMd5 = imageMd5;
        this.weight = weight;
        this.modifiedTime = modifiedTime;
        this.type = type;
        this.jumpPageUrl = jumpPageUrl;
        this.localImagePath = localImagePath;
    }

    /**
     * Leaves every field at its default, 0 or null, for code that fills the object field by field.
     */
    public SplashImage() {
    }

    public long getId() {
        return this.id;
    }

    public int getState() {
        return this.state;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public long getEndTime() {
        return this.endTime;
    }

    public int getVipState() {
        return this.vipState;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public String getImageMd5() {
        return this.imageMd5;
    }

    public int getWeight() {
        return this.weight;
    }

    public long getModifiedTime() {
        return this.modifiedTime;
    }

    public int getType() {
        return this.type;
    }

    public String getJumpPageUrl() {
        return this.jumpPageUrl;
    }

    public String getLocalImagePath() {
        return this.localImagePath;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setVipState(int vipState) {
        this.vipState = vipState;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setImageMd5(String imageMd5) {
        this.imageMd5 = imageMd5;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setJumpPageUrl(String jumpPageUrl) {
        this.jumpPageUrl = jumpPageUrl;
    }

    public void setLocalImagePath(String localImagePath) {
        this.localImagePath = localImagePath;
    }
}
