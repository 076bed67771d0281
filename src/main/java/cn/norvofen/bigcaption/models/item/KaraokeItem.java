/*
 * Holds an id with a top colour and a bottom colour, both kept as strings. They are not parsed or
 * validated here, so any format the caller uses is stored as given.
 */
package cn.norvofen.bigcaption.models.item;

public class KaraokeItem {

    private int id;
    private String colorTop;
    private String colorBottom;

    public KaraokeItem(int id, String colorTop, String colorBottom) {
        this.id = id;
        this.colorTop = colorTop;
        this.colorBottom = colorBottom;
    }

    public String getColorBottom() {
        return colorBottom;
    }

    public String getColorTop() {
        return colorTop;
    }

    public int getId() {
        return id;
    }

    public void setColorBottom(String colorBottom) {
        this.colorBottom = colorBottom;
    }

    public void setColorTop(String colorTop) {
        this.colorTop = colorTop;
    }

    public void setId(int id) {
        this.id = id;
    }
}
