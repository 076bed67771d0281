package cn.norvofen.bigcaption.models;

import java.util.List;

/**
 * A template package the server offers (template reco, data.bpctsList[]): url is the .bpcts
 * download, iconUrl the package icon and bpctIconUrls the icons of its templates.
 */
public class RemoteTemplatePackage {
    private int id;
    private String url;
    private int numColumns;
    private List<String> bpctIconUrls;
    private String iconUrl;

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public int getNumColumns() {
        return numColumns;
    }

    public List<String> getBpctIconUrls() {
        return bpctIconUrls;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
