package cn.norvofen.bigcaption.models;

import cn.norvofen.bigcaption.models.style.CaptionBg;
import cn.norvofen.bigcaption.models.style.CaptionFg;

/**
 * One template's config.json (template/<packageId>/<id>/config.json). The id is also the name of
 * the template's folder.
 */
public class TemplateItemEntity {
    private long id;
    private String name;
    private String version;
    private boolean singleLine;
    private CaptionFg foreground;
    private CaptionBg background;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public boolean isSingleLine() {
        return singleLine;
    }

    public CaptionFg getForeground() {
        return foreground;
    }

    public CaptionBg getBackground() {
        return background;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setSingleLine(boolean singleLine) {
        this.singleLine = singleLine;
    }

    public void setForeground(CaptionFg foreground) {
        this.foreground = foreground;
    }

    public void setBackground(CaptionBg background) {
        this.background = background;
    }
}
