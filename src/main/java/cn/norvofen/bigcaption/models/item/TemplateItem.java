/*
 * Describes one caption template: its id, name, version, owning package id, single-line flag, icon
 * path and the foreground and background styles. It is built empty, or converted from a
 * TemplateItemEntity, and then filled in through its setters.
 */
package cn.norvofen.bigcaption.models.item;

import cn.norvofen.bigcaption.models.TemplateItemEntity;
import cn.norvofen.bigcaption.models.style.CaptionBg;
import cn.norvofen.bigcaption.models.style.CaptionFg;

public class TemplateItem {

    private String id;
    private String name;
    private String version;
    private String packageId;
    private boolean singleLine;
    private String iconPath;
    private CaptionFg foreground;
    private CaptionBg background;

    public TemplateItem() {
    }

    public CaptionBg getBackground() {
        return background;
    }

    public CaptionFg getForeground() {
        return foreground;
    }

    public String getIconPath() {
        return iconPath;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPackageId() {
        return packageId;
    }

    public String getVersion() {
        return version;
    }

    public boolean isSingleLine() {
        return singleLine;
    }

    public void setBackground(CaptionBg background) {
        this.background = background;
    }

    public void setForeground(CaptionFg foreground) {
        this.foreground = foreground;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public void setSingleLine(boolean singleLine) {
        this.singleLine = singleLine;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * String.valueOf turns the entity id into the String id used here. packageId and iconPath are
     * not provided by the entity and stay null until set. The style fields keep whatever objects
     * the entity getters return.
     */
    public TemplateItem(TemplateItemEntity templateItemEntity) {
        this.id = String.valueOf(templateItemEntity.getId());
        this.name = templateItemEntity.getName();
        this.version = templateItemEntity.getVersion();
        this.foreground = templateItemEntity.getForeground();
        this.background = templateItemEntity.getBackground();
        this.singleLine = templateItemEntity.isSingleLine();
    }
}
