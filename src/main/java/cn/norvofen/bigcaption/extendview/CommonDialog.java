package cn.norvofen.bigcaption.extendview;

import androidx.annotation.NonNull;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.norvofen.bigcaption.R;

/**
 * 通用提示对话框：内容、左右两个按钮和右上角的关闭按钮。
 * The layout is supplied by the caller (dialog_common, dialog_permission_desc). Views are looked
 * up by tv_dialog_title (the message), tv_cancel (left), tv_confirm (right) and iv_dialog_delete,
 * the ids the screens that fill dialog_common themselves use; a layout without one of them simply
 * lacks that part.
 */
public class CommonDialog extends Dialog {

    private TextView mTvContent;
    private TextView mBtnLeft;
    private TextView mBtnRight;
    private View mIvDelete;

    public CommonDialog(@NonNull Context context, int layoutRes) {
        super(context, R.style.common_dialog);
        View v = LayoutInflater.from(context).inflate(layoutRes, null);
        mTvContent = v.findViewById(R.id.tv_dialog_title);
        mBtnLeft = v.findViewById(R.id.tv_cancel);
        mBtnRight = v.findViewById(R.id.tv_confirm);
        mIvDelete = v.findViewById(R.id.iv_dialog_delete);
        // 没有设置监听时，按钮只关闭对话框
        View.OnClickListener dismissListener = view -> dismiss();
        setLeftOnClickListener(dismissListener);
        setRightOnClickListener(dismissListener);
        setDeleteOnClickListener(dismissListener);
        setContentView(v);
        setCanceledOnTouchOutside(false);
    }

    public void setContent(CharSequence text) {
        if (mTvContent != null) {
            mTvContent.setText(text);
        }
    }

    public void setContent(int resId) {
        if (mTvContent != null) {
            mTvContent.setText(resId);
        }
    }

    /**
     * An empty text hides the left button, so a one-button dialog can be made either way.
     */
    public void setLeftText(CharSequence text) {
        if (mBtnLeft != null) {
            mBtnLeft.setText(text);
            mBtnLeft.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
        }
    }

    public void setLeftText(int resId) {
        setLeftText(getContext().getText(resId));
    }

    public void setRightText(CharSequence text) {
        if (mBtnRight != null) {
            mBtnRight.setText(text);
        }
    }

    public void setRightText(int resId) {
        setRightText(getContext().getText(resId));
    }

    public void hideLeftButton() {
        if (mBtnLeft != null) {
            mBtnLeft.setVisibility(View.GONE);
        }
    }

    public void setLeftOnClickListener(View.OnClickListener listener) {
        if (mBtnLeft != null) {
            mBtnLeft.setOnClickListener(listener);
        }
    }

    public void setRightOnClickListener(View.OnClickListener listener) {
        if (mBtnRight != null) {
            mBtnRight.setOnClickListener(listener);
        }
    }

    public void setDeleteOnClickListener(View.OnClickListener listener) {
        if (mIvDelete != null) {
            mIvDelete.setOnClickListener(listener);
        }
    }
}
