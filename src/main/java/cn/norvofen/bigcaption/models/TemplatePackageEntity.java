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

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public void setNumColumns(int numColumns) {
        this.numColumns = numColumns;
    }

    public void setBpctIds(List<String> bpctIds) {
        this.bpctIds = bpctIds;
    }
}
