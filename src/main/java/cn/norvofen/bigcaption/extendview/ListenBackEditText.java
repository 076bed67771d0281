/*
 * Edit text that passes every key event seen before the input method to one optional listener.
 */
package cn.norvofen.bigcaption.extendview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class ListenBackEditText extends AppCompatEditText {

  private KeyImeChange keyImeChangeListener;

  public interface KeyImeChange {
    void onKeyIme(int keyCode, KeyEvent event);
  }

  public ListenBackEditText(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * 监听返回键
   */
  @Override
  public boolean onKeyPreIme(final int keyCode, final KeyEvent event) {
    if (keyImeChangeListener != null) {
      keyImeChangeListener.onKeyIme(keyCode, event);
    }
    // Returning false leaves the event unconsumed, so the input method and the view still handle
    // it, the back key included.
    return false;
  }

  public void setKeyImeChangeListener(final KeyImeChange listener) {
    keyImeChangeListener = listener;
  }
}
