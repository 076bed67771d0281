/*
 * Drawable settings for a background sticker: an image file name, an integer tile mode and a
 * double start and end pair for tiling, all kept as plain values with no checks on their range or
 * order.
 */
package cn.norvofen.bigcaption.models.style;

public class CaptionBgStickerDrawable {
    private String file;
    private double tileEnd;
    private int tileMode;
    private double tileStart;

    public String getFile() {
        return file;
    }

    public double getTileEnd() {
        return tileEnd;
    }

    public int getTileMode() {
        return tileMode;
    }

    public double getTileStart() {
        return tileStart;
    }

    public void setFile(String fileName) {
        file = fileName;
    }

    public void setTileEnd(double end) {
        tileEnd = end;
    }

    public void setTileMode(int mode) {
        tileMode = mode;
    }

    public void setTileStart(double start) {
        tileStart = start;
    }
}
