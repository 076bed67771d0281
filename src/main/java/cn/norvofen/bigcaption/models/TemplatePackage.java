/*
 * Models a template package that groups TemplateItem objects. It can be built empty, or from a
 * TemplatePackageEntity plus a download timestamp. Items are appended with addTemplateItem to a
 * list created with the instance, and getTemplateList returns that same list, so changes through
 * either path are shared.
 */
package cn.norvofen.bigcaption.models;

import cn.norvofen.bigcaption.models.item.TemplateItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TemplatePackage {

    private long createTime;
    private long modifiedTime;
    private String id;
    private String name;
    private String description;
    private String iconPath;
    private long downloadMsTime;
    private int numColumns;
    /**
     * The list is initialised at declaration and has no setter, so it is never null and
     * addTemplateItem works on any instance.
     */
    private List<TemplateItem> templateList = new ArrayList<>();

    public TemplatePackage() {
    }

    public void addTemplateItem(TemplateItem item) {
        templateList.add(item);
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getDescription() {
        return description;
    }

    public long getDownloadMsTime() {
        return downloadMsTime;
    }

    public String getIconPath() {
        return iconPath;
    }

    public String getId() {
        return id;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    public String getName() {
        return name;
    }

    public int getNumColumns() {
        return numColumns;
    }

    public List<TemplateItem> getTemplateList() {
        return templateList;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDownloadMsTime(long downloadMsTime) {
        this.downloadMsTime = downloadMsTime;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumColumns(int numColumns) {
        this.numColumns = numColumns;
    }

    /**
     * Copies id, name, description, both times and numColumns from the entity. iconPath stays null
     * and the item list starts empty, so items must be added with addTemplateItem afterwards.
     */
    public TemplatePackage(TemplatePackageEntity entity, long downloadMsTime) {
        this();
        this.id = entity.getId();
        this.name = entity.getName();
        this.description = entity.getDescription();
        this.createTime = entity.getCreateTime();
        this.modifiedTime = entity.getModifiedTime();
        this.numColumns = entity.getNumColumns();
        // The id check below runs after id has been copied, so it sees the entity's id and not the
        // default null.
        this.downloadMsTime = downloadMsTime;
        // A package whose id is "0" gets downloadMsTime = Long.MAX_VALUE whatever was passed in,
        // so it compares as later than any real timestamp. Using "0".equals(id) avoids a
        // NullPointerException when the entity id is null.
        if ("0".equals(id)) {
            this.downloadMsTime = new Date(Long.MAX_VALUE).getTime();
        }
    }
}
