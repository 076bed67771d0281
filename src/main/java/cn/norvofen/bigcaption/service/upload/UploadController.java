/*
 * Shows an upload progress dialog on an activity and links it to UploadFileService through local
 * broadcasts. startUpload opens the dialog and starts the service with the file path, bucket type
 * and chunk size. The service's broadcasts reach an UploadReceiver registered in the constructor,
 * whose listener updates the dialog and forwards each event to an optional external callback. The
 * completed flag is shared by that listener, the dismiss handler and startUpload, and decides
 * whether closing the dialog also sends a cancel broadcast. unregisterReceiver detaches the
 * receiver and its listener when events should stop.
 */
package cn.norvofen.bigcaption.service.upload;

import androidx.annotation.Nullable;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.extendview.UploadDialog;

public class UploadController {

    private UploadDialog dialog;
    /**
     * Recreated by each registerReceiver call; unregisterReceiver detaches whichever instance is
     * stored last.
     */
    private UploadReceiver receiver;
    /**
     * 控制上传的进度类
     * ❶填充上传dialog的当前进度
     * ❷分发上传过程中的各种事件;
     */
    private UploadListener listener = new UploadListener() {
        // The external callback hears the status first, then the dialog is updated: STARTED and
        // PROCESSING change the title, COMPLETED fills the bar to 100, FAILED closes the dialog.
        // Both end states set completed, so a later dismiss of the dialog does not broadcast a
        // cancel to the service.
        @Override
        public void onStatusChanged(int status, @Nullable String responseInfo) {
            if (callback != null) {
                callback.onStatusChanged(status, responseInfo);
            }
            switch (status) {
                case UploadReceiver.STATUS_STARTED:
                    completed = false;
                    dialog.updateAction(R.string.uploading);
                    break;
                case UploadReceiver.STATUS_PROCESSING:
                    dialog.updateAction(R.string.dialog_upload_status_Processing);
                    break;
                case UploadReceiver.STATUS_COMPLETED:
                    dialog.updateUploadProgress(100);
                    completed = true;
                    break;
                case UploadReceiver.STATUS_FAILED:
                    dialog.dismiss();
                    completed = true;
                    break;
            }
        }

        @Override
        public void onCancel() {
            if (callback != null) {
                callback.onCancel();
            }
        }

        @Override
        public void onProgress(int progress) {
            // Progress arrives from the receiver as a whole percent, and the callback sees it
            // before the dialog bar is set.
            if (callback != null) {
                callback.onProgress(progress);
            }
            dialog.updateUploadProgress(progress);
        }
    };

    /**
     * 外部设置的回调,事件会转发给它
     */
    private UploadListener callback;
    /**
     * 上传已结束时为true,此时关闭dialog不再发送取消上传的广播
     */
    private boolean completed;

    public UploadController(Activity activity) {
        dialog = new UploadDialog(activity);
        // Dismissing the dialog while completed is still false counts as a user cancel and is
        // broadcast to the service.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (completed) return;

                cancelUpload();
            }
        });
        // The callback starts empty and the receiver is registered right away, so status events
        // that arrive before setCallback only reach the dialog.
        callback = null;
        registerReceiver(activity);
        completed = false;
    }

    /**
     * 发送取消上传的广播
     */
    public void cancelUpload() {
        // The intent carries only the cancel flag, so UploadReceiver routes it to onCancel: the
        // service's receiver stops the OSS task, and this controller's own receiver also hears it
        // and forwards onCancel to the callback.
        Intent intent = new Intent();
        intent.setAction(UploadReceiver.ACTION_UPLOAD);
        intent.putExtra(UploadReceiver.EXTRA_CANCEL_UPLOAD, true);
        LocalBroadcastManager.getInstance(Application.appContext).sendBroadcast(intent);
    }

    public void dismissDialog() {
        dialog.dismiss();
    }

    public void registerReceiver(Activity activity) {
        receiver = new UploadReceiver();
        receiver.setListener(listener);
        IntentFilter filter = new IntentFilter(UploadReceiver.ACTION_UPLOAD);
        // With a null activity the receiver and its listener are still built but never registered.
        if (activity != null) {
            LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, filter);
        }
    }

    public void setCallback(UploadListener callback) {
        this.callback = callback;
    }

    /**
     * 显示上传dialog并启动上传服务
     *
     * @param context       上下文对象
     * @param filePath      需要上传的文件地址
     * @param bucket        bucket类型
     * @param chunkSize     分片大小
     */
    public void startUpload(final Context context, String filePath, int bucket, int chunkSize) {
        dialog.show();
        // completed is reset and the title and bar are set to start values before the service
        // runs, so a dialog reused from an earlier upload neither shows old progress nor skips the
        // cancel on dismiss.
        completed = false;
        dialog.updateAction(R.string.uploading);
        dialog.updateUploadProgress(0);


        // No business type, order id or extension is put in, so the service reads business type -1
        // and takes its STS path for these intents.
        Intent uploadIntent = new Intent(context, UploadFileService.class);
        uploadIntent.putExtra(UploadFileService.EXTRA_FILE_PATH, filePath);
        uploadIntent.putExtra(UploadFileService.EXTRA_FILE_BUCKET, bucket);
        uploadIntent.putExtra(UploadFileService.EXTRA_FILE_CHUNK_SIZE_MB, chunkSize);
        context.startService(uploadIntent);
    }

    public void unregisterReceiver(Activity activity) {
        if (activity != null) {
            // Both the controller's listener and the receiver's are cleared, so broadcasts still
            // queued are dropped; with a null activity nothing changes.
            listener = null;
            receiver.setListener(null);
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
        }
    }

    /**
     * 更新dialog的标题
     *
     * @param resId 标题的 string资源id
     */
    public void setDialogAction(int resId) {
        dialog.updateAction(resId);
    }
}
