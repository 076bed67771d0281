/*
 * Shows short toasts from one shared instance, sending all toast work through a Handler on the
 * main looper. showText records the requested text and posts a show message. The handler cancels
 * any visible toast and shows a new one. It then clears the remembered text after 3 seconds and
 * drops the toast after 5. The remembered text lets a repeated request be delayed rather than
 * shown at once.
 */
package cn.norvofen.bigcaption.utils;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import cn.norvofen.bigcaption.Application;

public class ToastUtils {

    private static ToastUtils instance;
    private Toast toast;
    /**
     * Holds the text of the latest request or shown toast. It becomes null once the 3-second clear
     * has run, after which the same text is shown immediately again.
     */
    private String text;

    private final int messageShow = 1;
    private final int messageClearText = 2;
    private final int messageCancel = 3;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @SuppressLint("ShowToast")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case messageShow:
                    setText(ToastUtils.this, (String) msg.obj);
                    // Cancelling the previous toast first makes the new text replace it instead of
                    // queueing behind it.
                    if (getToast(ToastUtils.this) != null) getToast(ToastUtils.this).cancel();
                    setToast(ToastUtils.this, Toast.makeText(Application.appContext, getText(ToastUtils.this), Toast.LENGTH_SHORT));
                    getToast(ToastUtils.this).show();
                    // Dropping any earlier clear keeps the text remembered for a full 3 seconds
                    // after this show.
                    removeMessages(messageClearText);
                    sendEmptyMessageDelayed(messageClearText, 3000L);
                    sendEmptyMessageDelayed(messageCancel, 5000L);
                    break;

                case messageClearText:
                    setText(ToastUtils.this, null);
                    break;

                case messageCancel:
                    if (getToast(ToastUtils.this) != null) {
                        getToast(ToastUtils.this).cancel();
                        setToast(ToastUtils.this, null);
                    }
                    setToast(ToastUtils.this, null);
                    break;

                default:
                    break;

            }
        }
    };

    private ToastUtils() {
    }

    public static String getText(ToastUtils toastUtils) {
        return toastUtils.text;
    }

    public static String setText(ToastUtils toastUtils, String s) {
        toastUtils.text = s;
        return s;
    }

    public static Toast getToast(ToastUtils toastUtils) {
        return toastUtils.toast;
    }

    public static Toast setToast(ToastUtils toastUtils, Toast toast) {
        toastUtils.toast = toast;
        return toast;
    }

    /**
     * The instance is created on the first call and reused afterwards.
     */
    public static ToastUtils getInstance() {
        if (instance == null) {
            instance = new ToastUtils();
        }
        return instance;
    }

    /**
     * Takes a string resource id, resolves it through the application context and passes the text
     * to showText.
     */
    public void showResource(int text) {
        showText(Application.appContext.getString(text));
    }

    public void showText(String text) {
        // Null requests are ignored.
        if (text != null) {
            Message message = Message.obtain(handler, messageShow, 0, 0, text);
            // A new request removes any pending cancel, so the current toast reference is not
            // dropped before the new show runs.
            handler.removeMessages(messageCancel);
            if (text.equals(this.text)) {
                // Same text requested again: delay the repeat instead of showing it immediately
                handler.removeMessages(messageShow);
                // Each call with the same text restarts this 300 ms delay, so a burst of repeats
                // collapses into one show after it ends.
                handler.sendMessageDelayed(message, 300L);
            } else {
                // Different text discards every pending show, clear and cancel, then shows at
                // once.
                handler.removeCallbacksAndMessages(null);
                this.text = text;
                handler.sendMessage(message);
            }
        }
    }

}
