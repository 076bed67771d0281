/*
 * Copies non-empty text to the system clipboard as an unlabeled plain-text clip, using the
 * application-wide context.
 */
package cn.norvofen.bigcaption.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.text.TextUtils;

import cn.norvofen.bigcaption.Application;

public class ClipboardUtils {
    private static final String TAG = "ClipboardUtil";

    public static void copyToClipboard(String content) {
        // Null or empty text returns at once and leaves the clipboard as it was.
        if (TextUtils.isEmpty(content)) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) Application.appContext.getSystemService("clipboard");
        ClipData clip = ClipData.newPlainText(null, content);
        clipboard.setPrimaryClip(clip);
    }
}
