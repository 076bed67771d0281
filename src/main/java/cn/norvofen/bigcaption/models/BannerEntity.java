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
}
