/*
 * Shows a non-cancelable dialog built from a layout the caller passes in. It looks up a content
 * text, a left and a right button and a close icon by ID. Each setter skips its view when the
 * layout does not contain it, so one class can serve layouts that have only some of these views.
 * The close icon dismisses the dialog unless a caller installs its own listener.
 */
package cn.norvofen.bigcaption.extendview;

import androidx.annotation.NonNull;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvofen.bigcaption.R;

public class TipsDialog extends Dialog {

    private ImageView mIvCancelDialog;
    private TextView mTvTitle;
    private TextView mTvContent;
    private TextView mBtnLeft;
    private TextView mBtnRight;

    public TipsDialog(@NonNull Context context, int layoutRes) {
        super(context, R.style.tips_dialog);
        // Inflated with a null parent, so the root's layout params come from setContentView.
        View v = LayoutInflater.from(context).inflate(layoutRes, null);
        mTvContent = v.findViewById(R.id.tv_warm_tip_content);
        mBtnLeft = v.findViewById(R.id.tv_btn_neg);
        mBtnRight = v.findViewById(R.id.tv_btn_pos);
        mIvCancelDialog = v.findViewById(R.id.iv_dialog_delete);
        if (mIvCancelDialog != null) {
            // Default close action; setCloseOnClickListener replaces it, so a replacement listener
            // must dismiss the dialog itself if it needs to.
            mIvCancelDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        setContentView(v);
        // The back key and touches outside the dialog both leave it open, so the buttons or the
        // close icon are the only ways to close it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public String getContent() {
        // Returns an empty string when the layout has no content view, never null.
        if (mTvContent != null && mTvContent.getText() != null) {
            return mTvContent.getText().toString();
        }
        return "";
    }

    public void setCloseOnClickListener(View.OnClickListener listener) {
        if (mIvCancelDialog != null) {
            mIvCancelDialog.setOnClickListener(listener);
        }
    }

    public void setContent(CharSequence text) {
        if (mTvContent != null) {
            mTvContent.setText(text);
        }
    }

    /**
     * content is a string resource ID, not a number to display.
     */
    public void setContent(int content) {
        if (mTvContent != null) {
            mTvContent.setText(content);
        }
    }

    public void setLeftOnClickListener(View.OnClickListener listener) {
        if (mBtnLeft != null) {
            mBtnLeft.setOnClickListener(listener);
        }
    }

    public void setLeftText(String text) {
        if (mBtnLeft != null) {
            mBtnLeft.setText(text);
        }
    }

    /**
     * text is a string resource ID.
     */
    public void setLeftText(int text) {
        if (mBtnLeft != null) {
            mBtnLeft.setText(text);
        }
    }

    public void setRightOnClickListener(View.OnClickListener listener) {
        if (mBtnRight != null) {
            mBtnRight.setOnClickListener(listener);
        }
    }

    public void setRightText(int text) {
        if (mBtnRight != null) {
            mBtnRight.setText(text);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        if (mTvTitle != null) {
            mTvTitle.setText(title);
        }
    }
}
