/*
 * Modal progress dialog that shows a bar, a percentage label and an action caption from the
 * dialog_progress layout. Touches outside the dialog do not close it under any constructor; the
 * two-argument constructors apply the given or the transparent theme.
 */
package cn.norvofen.bigcaption.extendview;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.norvofen.bigcaption.R;

/**
 * The update methods need the views found in init, which every constructor calls.
 */
public class UploadDialog extends Dialog {

    private ProgressBar mUploadProgressBar;
    private TextView mTvUploadProgress;
    private TextView mTVActionProcess;

    public UploadDialog(@NonNull Context context) {
        super(context, R.style.TransparentDialog);
        init(context);
    }

    public UploadDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        init(context);
    }

    public UploadDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init(context);
    }

    private void init(Context context) {
        setContentView(R.layout.dialog_progress);
        setCanceledOnTouchOutside(false);
        mUploadProgressBar = findViewById(R.id.pb_progress);
        mTvUploadProgress = findViewById(R.id.tv_progress_percentage);
        mTVActionProcess = findViewById(R.id.tv_progress_action);
        // Shows a default caption until the caller sets another.
        updateAction(R.string.text_processing);
    }


    /**
     * actionId is a string resource ID.
     */
    public void updateAction(int actionId) {
        mTVActionProcess.setText(actionId);
    }

    public void updateUploadProgress(int progress) {
        mUploadProgressBar.setProgress(progress);
        // The label shows the value as given with a percent sign; for example, 42 becomes "42%".
        mTvUploadProgress.setText(progress + "%");
    }

}
