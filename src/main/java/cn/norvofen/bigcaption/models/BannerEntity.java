package cn.norvofen.bigcaption.models;

/**
 * One home banner from activity/list (data.activityList[]); Gson fills the fields by name.
 */
public class BannerEntity {
    private long id;
    private String name;
    private String imageUrl;
    private String h5Url;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getH5Url() {
        return h5Url;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setH5Url(String h5Url) {
        this.h5Url = h5Url;
    }
}
