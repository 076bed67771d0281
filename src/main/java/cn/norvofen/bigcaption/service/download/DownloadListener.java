package cn.norvofen.bigcaption.service.download;

/**
 * Callbacks are posted through DelayedTaskScheduler or called directly on the download thread,
 * depending on the uiThread flag.
 */
public interface DownloadListener {
    /**
     * 当下载失败时调用该方法
     * @param msg 失败信息
     */
    void onError(String msg);

    /**
     * 在下载过程中会调用这个方法
     * @param progress 进度
     */
    void onProgress(int progress);

    /**
     * 在下载成功时会调用这个方法
     * @param path 文件路径
     */
    void onSuccess(String path);

    /**
     * 在全部下载完成时会调用这个方法
     */
    void onComplete();

    /**
     * 在下载开始时会调用这个方法
     */
    void onStart();
}
