package cn.norvofen.bigcaption.service.upload;

/**
 * 上传事件的回调
 */
public interface UploadListener {

    /**
     * 上传文件状态改变的事件分发
     *
     * @param status       上传当前的状态
     */
    void onStatusChanged(int status, String responseInfo);

    /**
     * 取消上传
     */
    void onCancel();

    /**
     * 当上传的进度改变时发送
     * notify the UploadListener that the progress has changed.
     *
     * @param progress Current progress(from 0 to 100)
     */
    void onProgress(int progress);


}
