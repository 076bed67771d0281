/*
 * Plain record for one VIDEO_WORKS row as mapped by VideoWorksDao: a nullable local key plus a
 * server id, caption order id, sync value and user id.
 */
package cn.norvofen.bigcaption.db;

public class VideoWorks {

    /**
     * 本地 id
     */
    private Long localId;

    /**
     * 服务器端的 id
     */
    private long serverId = -1;

    /**
     * Like serverId, these start at -1 only under the no-argument constructor. The all-fields
     * constructor, which the DAO uses when reading a row, overwrites them with the stored values.
     */
    private long captionOrderId = -1;
    private int syncedServer = -1;
    private long userId;

    public VideoWorks() {
    }

    /**
     * Arguments follow the table's column order; the DAO passes them straight from cursor columns
     * 0 to 4.
     */
    public VideoWorks(Long localId, long serverId, long captionOrderId, int syncedServer, long userId) {
        this.localId = localId;
        this.serverId = serverId;
        this.captionOrderId = captionOrderId;
        this.syncedServer = syncedServer;
        this.userId = userId;
    }

    public long getCaptionOrderId() {
        return captionOrderId;
    }

    public Long getLocalId() {
        return localId;
    }

    public long getServerId() {
        return serverId;
    }

    public int getSyncedServer() {
        return syncedServer;
    }

    public long getUserId() {
        return userId;
    }

    public void setCaptionOrderId(long orderId) {
        this.captionOrderId = orderId;
    }

    public void setLocalId(Long id) {
        this.localId = id;
    }

    public void setServerId(long serverId) {
        this.serverId = serverId;
    }

    public void setSyncedServer(int synced) {
        this.syncedServer = synced;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }
}
