/*
 * Turns ACTION_UPLOAD broadcasts into calls on one settable UploadListener. Both the controller
 * and the service register instances, and each instance hears every upload broadcast, cancels
 * included.
 */
package cn.norvofen.bigcaption.service.upload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UploadReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "UploadFileBroadcastRece";
    public static final String ACTION_UPLOAD = "upload_receiver_action";
    /**
     * 后端回调的结果信息
     */
    public static final String EXTRA_RESPONSE_FILE_INFO = "response_file_info";
    /**
     * Carries a whole percent from 0 to 100.
     */
    public static final String EXTRA_UPLOAD_PROCESS = "upload_process";
    /**
     * 取消上传的标记
     */
    public static final String EXTRA_CANCEL_UPLOAD = "cancel_upload";
    public static final String EXTRA_UPLOAD_STATUS = "upload_status";

    public static final int STATUS_STARTED = 1;
    public static final int STATUS_PROCESSING = 2;
    public static final int STATUS_COMPLETED = 3;
    /**
     * The service's first three status constants share these values, so its broadcasts match these
     * cases.
     */
    public static final int STATUS_FAILED = 4;

    /**
     * While null, onReceive ignores every intent.
     */
    private UploadListener listener;

    public void setListener(UploadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // The presence of the cancel key alone picks this branch, even with a false value, and
        // such an intent is never read as status or progress. Otherwise status 0 means no status
        // extra, and when one intent holds both, status is delivered before progress.
        if (intent.hasExtra(EXTRA_CANCEL_UPLOAD)) {
            if (listener != null && intent.getBooleanExtra(EXTRA_CANCEL_UPLOAD, false)) {
                listener.onCancel();
            }
        } else if (listener != null) {
            int status = intent.getIntExtra(EXTRA_UPLOAD_STATUS, 0);
            if (status != 0) {
                listener.onStatusChanged(status, intent.getStringExtra(EXTRA_RESPONSE_FILE_INFO));
            }
            if (intent.hasExtra(EXTRA_UPLOAD_PROCESS)) {
                listener.onProgress(intent.getIntExtra(EXTRA_UPLOAD_PROCESS, -1));
            }
        }
    }

}
