/*
 * Holds one order record as a plain mutable bean, with one getter and one setter per field. Each
 * accessor reads or writes its field directly, with no validation, conversion or cross-field
 * check, so any combination of values can be stored. The int fields read as 0 until they are set.
 * The Long fields read as null until they are set.
 */
package cn.norvofen.bigcaption.models;

public class OrderEntity {

    private int asrType;
    /**
     * createDate, duration, fileId, orderId and userId are boxed Long, so they stay null until
     * set. Assigning such a getter's null result to a primitive long throws NullPointerException.
     */
    private Long createDate;
    private Long duration;
    private Long fileId;
    private String fileName;
    private int lang;
    private int langDisplay;
    private Long orderId;
    /**
     * orderState, payType, asrType, recoType, lang and langDisplay are raw ints. No set of allowed
     * values is enforced here.
     */
    private int orderState;
    private int payType;
    private int recoType;
    private String remoteAsrJsonPath;
    private String remoteUserJsonPath;
    /**
     * totalPrice and unitPrice are stored independently. Setting one never recalculates the other,
     * so callers must keep them consistent.
     */
    private int totalPrice;
    private int unitPrice;
    private Long userId;
    private String videoFileName;
    private String videoIdentifer;
    /**
     * videoMd5 is declared as Object, so any value can be stored. Callers must check or cast what
     * getVideoMd5 returns before using it as a specific type.
     */
    private Object videoMd5;
    private String videoPathInApp;
    private int wordMaxCnt;

    public int getAsrType() {
        return asrType;
    }

    public Long getCreateDate() {
        return createDate;
    }

    public Long getDuration() {
        return duration;
    }

    public Long getFileId() {
        return fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public int getLang() {
        return lang;
    }

    public int getLangDisplay() {
        return langDisplay;
    }

    public Long getOrderId() {
        return orderId;
    }

    public int getOrderState() {
        return orderState;
    }

    public int getPayType() {
        return payType;
    }

    public int getRecoType() {
        return recoType;
    }

    public String getRemoteAsrJsonPath() {
        return remoteAsrJsonPath;
    }

    public String getRemoteUserJsonPath() {
        return remoteUserJsonPath;
    }

    public int getTotalPrice() {
        return totalPrice;
    }

    public int getUnitPrice() {
        return unitPrice;
    }

    public Long getUserId() {
        return userId;
    }

    public String getVideoFileName() {
        return videoFileName;
    }

    public String getVideoIdentifer() {
        return videoIdentifer;
    }

    public Object getVideoMd5() {
        return videoMd5;
    }

    public String getVideoPathInApp() {
        return videoPathInApp;
    }

    public int getWordMaxCnt() {
        return wordMaxCnt;
    }

    /**
     * The setters only assign. They accept any value, including negative prices or durations and
     * null boxed values.
     */
    public void setAsrType(int asrType) {
        this.asrType = asrType;
    }

    public void setCreateDate(Long createDate) {
        this.createDate = createDate;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setLang(int lang) {
        this.lang = lang;
    }

    public void setLangDisplay(int langDisplay) {
        this.langDisplay = langDisplay;
    }

    public void setOrderId(Long orderId) {
        this.orderId = orderId;
    }

    public void setOrderState(int orderState) {
        this.orderState = orderState;
    }

    public void setPayType(int payType) {
        this.payType = payType;
    }

    public void setRecoType(int recoType) {
        this.recoType = recoType;
    }

    public void setRemoteAsrJsonPath(String remoteAsrJsonPath) {
        this.remoteAsrJsonPath = remoteAsrJsonPath;
    }

    public void setRemoteUserJsonPath(String remoteUserJsonPath) {
        this.remoteUserJsonPath = remoteUserJsonPath;
    }

    public void setTotalPrice(int totalPrice) {
        this.totalPrice = totalPrice;
    }

    public void setUnitPrice(int unitPrice) {
        this.unitPrice = unitPrice;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setVideoFileName(String videoFileName) {
        this.videoFileName = videoFileName;
    }

    public void setVideoIdentifer(String videoIdentifer) {
        this.videoIdentifer = videoIdentifer;
    }

    public void setVideoMd5(Object videoMd5) {
        this.videoMd5 = videoMd5;
    }

    public void setVideoPathInApp(String videoPathInApp) {
        this.videoPathInApp = videoPathInApp;
    }

    public void setWordMaxCnt(int wordMaxCnt) {
        this.wordMaxCnt = wordMaxCnt;
    }
}
