/*
 * Holds an id and an icon path, which read as 0 and null until set.
 */
package cn.norvofen.bigcaption.models.item;

public class MusicalDanceElementItem {

    private int id;
    private String iconPath;

    public String getIconPath() {
        return iconPath;
    }

    public int getId() {
        return id;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public void setId(int id) {
        this.id = id;
    }
}
