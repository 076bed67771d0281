/*
 * Mutable data holder for one watermark entry: background and foreground styles, display flags, an
 * icon path, a numeric id, a name and a version string, all reached through plain getters and
 * setters. Its natural ordering uses only the id, so sorting a list of items puts them in
 * ascending id order whatever their names or other fields hold.
 */
package cn.norvofen.bigcaption.models.item;

import cn.norvofen.bigcaption.models.style.CaptionBg;
import cn.norvofen.bigcaption.models.style.CaptionFg;

public class WatermarkItem implements Comparable<WatermarkItem> {
    private CaptionBg background;
    private boolean editable;
    private CaptionFg foreground;
    private boolean hide;
    private String iconPath;
    private long id;
    private String name;
    /**
     * Starts as true, so an item whose setSingleLine is never called reports single-line.
     */
    private boolean singleLine = true;
    private boolean vip;
    private String version;

    public CaptionBg getBackground() {
        return background;
    }

    public CaptionFg getForeground() {
        return foreground;
    }

    public String getIconPath() {
        return iconPath;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean isHide() {
        return hide;
    }

    public boolean isSingleLine() {
        return singleLine;
    }

    public boolean isVip() {
        return vip;
    }

    public void setBackground(CaptionBg captionBg) {
        background = captionBg;
    }

    public void setEditable(boolean isEditable) {
        editable = isEditable;
    }

    public void setForeground(CaptionFg captionFg) {
        foreground = captionFg;
    }

    public void setHide(boolean isHidden) {
        hide = isHidden;
    }

    public void setIconPath(String path) {
        iconPath = path;
    }

    public void setId(long itemId) {
        id = itemId;
    }

    public void setName(String itemName) {
        name = itemName;
    }

    public void setSingleLine(boolean isSingleLine) {
        singleLine = isSingleLine;
    }

    public void setVersion(String itemVersion) {
        version = itemVersion;
    }

    public void setVip(boolean isVip) {
        vip = isVip;
    }

    @Override
    public int compareTo(WatermarkItem watermarkItem) {
        // Long.compare gives the sign without subtracting, so ids far apart such as Long.MIN_VALUE
        // and 1 cannot overflow into the wrong sign; two items with equal ids compare as 0 even if
        // every other field differs.
        return Long.compare(getId(), watermarkItem.getId());
    }
}
