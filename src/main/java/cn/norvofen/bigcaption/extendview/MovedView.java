/*
 * Abstract base view that stores press and movement state for a draggable item; subclasses supply
 * how far it can extend from each side, how it takes new data and how it copies itself. Two bit
 * flags packed into one int record a long press and a selected or adjusting press, which
 * setLongPress and setAdjusting change and isLongPress and isClicked read back. Separate booleans
 * record whether the view may move past the parent's left or right edge and whether a long press
 * may move it.
 */
package cn.norvofen.bigcaption.extendview;

import androidx.annotation.Nullable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * 这个自定义View是可拖动的抽象类
 */

public abstract class MovedView extends View {
  /**
   * Each flag uses its own bit so both can be set at once; for example 0b011 means long press and
   * selected together.
   */
  private static final int FLAG_LONG_PRESS = 0b001;
  private static final int FLAG_SINGLE_PRESS = 0b010;

  private int mFlag = 0;
  private boolean mOutOfParentLeft = false;
  private boolean mOutOfParentRight = false;
  private boolean mLongPressMove = true;

  public MovedView(Context c) {
    super(c);
  }

  public MovedView(Context c, @Nullable AttributeSet attrs) {
    super(c, attrs);
  }

  public MovedView(Context c, @Nullable AttributeSet attrs, int fs) {
    super(c, attrs, fs);
  }

  public MovedView(Context c, @Nullable AttributeSet attrs, int fs, int res) {
    super(c, attrs, fs, res);
  }

  public boolean canLongPressMove() {
    return mLongPressMove;
  }

  public boolean canMoveOutOfParentLeft() {
    return mOutOfParentLeft;
  }

  public boolean canMoveOutOfParentRight() {
    return mOutOfParentRight;
  }

  public abstract int canExtendFromLeft(int distance);

  public abstract int canExtendFromRight(int distance);

  public abstract void changeData(String data);

  public abstract MovedView copy();

  public boolean isClicked() {
    return (mFlag & FLAG_SINGLE_PRESS) != 0;
  }

  public boolean isLongPress() {
    return (mFlag & FLAG_LONG_PRESS) != 0;
  }

  public abstract int maxExtendFromLeft();

  public abstract int maxExtendFromRight();


  public void setAdjusting(boolean adjusting) {
    // The left operand of each != reads the old mFlag before the compound assignment runs, so a
    // redraw happens only when the bit really flips; for example, from 0b000, setAdjusting(true)
    // compares 0 with 0b010 and invalidates, and a second call compares 0b010 with 0b010 and does
    // nothing.
    if (adjusting && mFlag != (mFlag |= FLAG_SINGLE_PRESS)
        || !adjusting && mFlag != (mFlag &= ~FLAG_SINGLE_PRESS)) {
      invalidate();
    }
  }

  /**
   * Changes only the long-press bit and never calls invalidate.
   */
  public void setLongPress(boolean longPress) {
    if (longPress) {
      mFlag |= FLAG_LONG_PRESS;
    } else {
      mFlag &= ~FLAG_LONG_PRESS;
    }
  }

  public void setLongPressMove(boolean longPressMove) {
    mLongPressMove = longPressMove;
  }

  public void setMoveOutOfParent(boolean left, boolean right) {
    mOutOfParentLeft = left;
    mOutOfParentRight = right;
  }

}
