/*
 * Serializable record describing one item of personal information, whose seven descriptive strings
 * are fixed at construction. Only the collected flag and the content text can change afterwards,
 * through their setters.
 */
package cn.norvofen.bigcaption.privacy;

import java.io.Serializable;

public class PersonalInfoItem implements Serializable {
    private final String id;
    private final String categoryId;
    private final String name;
    private final String purpose;
    private final String scene;
    private final String infoTypes;
    private final String collectMethod;

    /**
     * Collected starts false and content starts null until the setters run; these are the only
     * fields a holder of the object can change.
     */
    private boolean collected;
    private String content;

    /**
     * Stores each argument as given, with no null or format checks, so each getter returns exactly
     * what was passed here.
     */
    public PersonalInfoItem(String id, String categoryId, String name,
                            String purpose, String scene, String infoTypes, String collectMethod) {
        this.id = id;
        this.categoryId = categoryId;
        this.name = name;
        this.purpose = purpose;
        this.scene = scene;
        this.infoTypes = infoTypes;
        this.collectMethod = collectMethod;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getCollectMethod() {
        return collectMethod;
    }

    public String getContent() {
        return content;
    }

    public String getId() {
        return id;
    }

    public String getInfoTypes() {
        return infoTypes;
    }

    public String getName() {
        return name;
    }

    public String getPurpose() {
        return purpose;
    }

    public String getScene() {
        return scene;
    }

    public boolean isCollected() {
        return collected;
    }

    public void setCollected(boolean collected) {
        this.collected = collected;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
