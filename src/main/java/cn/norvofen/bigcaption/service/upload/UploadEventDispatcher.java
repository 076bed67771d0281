/*
 * Groups static methods taking an UploadListener plus a status and response text, a progress
 * value, or nothing.
 */
package cn.norvofen.bigcaption.service.upload;

public final class UploadEventDispatcher {

    public static void dispatchStatus(UploadListener listener, int uploadStatus, String responseInfo) {
    }

    public static void dispatchProgress(UploadListener listener, int progress) {
    }

    public static void dispatchCancel(UploadListener listener) {
    }
}
