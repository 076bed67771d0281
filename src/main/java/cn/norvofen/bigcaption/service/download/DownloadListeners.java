/*
 * Static counterparts of the DownloadListener callbacks, each taking the listener plus that
 * callback's argument; every method body here is empty, so a call has no effect.
 */
package cn.norvofen.bigcaption.service.download;

public final class DownloadListeners {
    public static void onError(DownloadListener downloadListener, String msg) {
    }

    public static void onSuccess(DownloadListener downloadListener, String path) {
    }

    public static void onComplete(DownloadListener downloadListener) {
    }

    public static void onProgress(DownloadListener downloadListener, int progress) {
    }

    public static void onStart(DownloadListener downloadListener) {
    }

}
