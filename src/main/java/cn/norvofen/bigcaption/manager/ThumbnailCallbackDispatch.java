package cn.norvofen.bigcaption.manager;

/**
 * The default cancel and error hooks of ThumbnailManager.ThumbnailCallback: like those defaults,
 * both do nothing.
 */
public final class ThumbnailCallbackDispatch {
    public static void notifyCancel(ThumbnailManager.ThumbnailCallback callback) {
    }

    public static void notifyError(ThumbnailManager.ThumbnailCallback callback) {
    }
}
