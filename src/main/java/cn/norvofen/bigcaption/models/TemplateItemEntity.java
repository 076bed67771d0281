/*
 * Holds one template's settings as read from its config: id, name and version, a single-line flag,
 * and the foreground and background styles used to draw captions. There are no setters, so the
 * values come only from the deserializer.
 */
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
}
