/*
 * Holds a template package's settings as read from its config: id, name, description, creation and
 * modification times, a column count and the ids of its templates. There are no setters, so only
 * the deserializer fills these fields.
 */
package cn.norvofen.bigcaption.models;

import java.util.List;

/**
 * A template package's config.json (template/<id>/config.json). bpctIds lists the template
 * folders to load, in any order.
 */
public class TemplatePackageEntity {
    private String id;
    private String name;
    private String description;
    private long createTime;
    private long modifiedTime;
    private int numColumns;
    private List<String> bpctIds;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    public int getNumColumns() {
        return numColumns;
    }

    public List<String> getBpctIds() {
        return bpctIds;
    }
}
