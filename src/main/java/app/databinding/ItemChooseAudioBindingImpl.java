/*
 * Fills in the ItemChooseAudioBinding views by mapping the inflated tree into four slots: the root
 * ConstraintLayout in slot 0 and the three id'd views in slots 1 to 3. No variables or observable
 * fields are bound, so mDirtyFlags, guarded by this object's monitor, is the only state.
 * Construction marks the binding dirty and requests a rebind, and executeBindings just clears the
 * flag.
 */
package app.databinding;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import cn.norvofen.bigcaption.R;

public class ItemChooseAudioBindingImpl extends ItemChooseAudioBinding {
  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;

  @NonNull
  private final ConstraintLayout rootLayout;

  private long mDirtyFlags = -1L;

  static {
    sIncludes = null;
    // Slot indices start at 1 because slot 0 holds the root.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.iv_play_state, 1);
    sViewsWithIds.put(R.id.tv_audio_name, 2);
    sViewsWithIds.put(R.id.cv_use_audio, 3);
  }

  public ItemChooseAudioBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    // A size of 4 covers the three id slots plus the root slot.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
  }

  private ItemChooseAudioBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // Slots are reordered to fit the parent's alphabetical parameters: slot 3 (cv_use_audio) goes
    // first, then slot 1 and slot 2.
    super(bindingComponent, root, 0, (CardView) bindings[3], (ImageView) bindings[1], (TextView) bindings[2]);
    rootLayout = (ConstraintLayout) bindings[0];
    // Clears the root's tag once mapBindings has read it, and setRootTag then stores this binding
    // on the view for later lookups.
    rootLayout.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
    if (mDirtyFlags != 0L) {
      return true;
    };
    return false;}
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      mDirtyFlags = 1L;
    }
    requestRebind();
  }

  @Override
  public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    // Accepts any variable id but keeps nothing, so setting a variable never changes a view.
    return true;
  }

  @Override
  public void executeBindings() {
    synchronized(this) {
      // Only resets the dirty flags, which turns hasPendingBindings false; no view values are
      // written.
      mDirtyFlags = 0L;
    }
  }
}
