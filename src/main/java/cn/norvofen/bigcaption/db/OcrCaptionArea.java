package cn.norvofen.bigcaption.db;

import java.util.Locale;

/**
 * Row of OCR_CAPTION_AREA: the caption area a user last chose for videos of one size. left, top,
 * right and bottom are fractions of the video's width and height (0 to 1); id stays null until an
 * insert assigns it.
 */
public class OcrCaptionArea {
    private Long id;

    private long userId;

    private int videoWidth;

    private int videoHeight;

    private float left;

    private float top;

    private float right;

    private float bottom;

    public OcrCaptionArea(Long id, long userId, int videoWidth, int videoHeight, float left, float top,
                          float right, float bottom) {
        this.id = id;
        this.userId = userId;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * The area as sent with an OCR order: {"left":..,"top":..,"right":..,"bottom":..}, fractions of
     * the video size.
     */
    public String getCropInfo() {
        return String.format(Locale.US, "{\"left\":%.4f,\"top\":%.4f,\"right\":%.4f,\"bottom\":%.4f}",
                left, top, right, bottom);
    }

    public Long getId() {
        return this.id;
    }

    public long getUserId() {
        return this.userId;
    }

    public int getVideoWidth() {
        return this.videoWidth;
    }

    public int getVideoHeight() {
        return this.videoHeight;
    }

    public float getLeft() {
        return this.left;
    }

    public float getTop() {
        return this.top;
    }

    public float getRight() {
        return this.right;
    }

    public float getBottom() {
        return this.bottom;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public void setLeft(float left) {
        this.left = left;
    }

    public void setTop(float top) {
        this.top = top;
    }

    public void setRight(float right) {
        this.right = right;
    }

    public void setBottom(float bottom) {
        this.bottom = bottom;
    }
}
