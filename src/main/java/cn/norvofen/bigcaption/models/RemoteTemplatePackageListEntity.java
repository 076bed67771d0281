/*
 * Pairs a list of RemoteTemplatePackage objects with a long time value, exposed through plain
 * getters and setters.
 */
package cn.norvofen.bigcaption.models;

import java.util.List;

public class RemoteTemplatePackageListEntity {

    /**
     * Stays null until setBpctsList is called. The getter hands back the stored list reference
     * itself.
     */
    private List<RemoteTemplatePackage> bpctsList;
    private long time;

    public List<RemoteTemplatePackage> getBpctsList() {
        return bpctsList;
    }

    public long getTime() {
        return time;
    }

    public void setBpctsList(List<RemoteTemplatePackage> bpctsList) {
        this.bpctsList = bpctsList;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
