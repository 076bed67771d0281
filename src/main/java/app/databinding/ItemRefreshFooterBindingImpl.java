/*
 * Fills in the ItemRefreshFooterBinding view by mapping the inflated tree into two slots: the root
 * RelativeLayout in slot 0 and tv_video_list_count in slot 1. Nothing is bound from variables or
 * observable fields, so mDirtyFlags, guarded by this object's monitor, is the only state.
 * Construction marks the binding dirty and requests a rebind, and executeBindings just clears the
 * flag.
 */
package app.databinding;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import cn.norvofen.bigcaption.R;

public class ItemRefreshFooterBindingImpl extends ItemRefreshFooterBinding {
  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;

  @NonNull
  private final RelativeLayout rootLayout;

  private long mDirtyFlags = -1L;

  static {
    sIncludes = null;
    sViewsWithIds = new SparseIntArray();
    // Index 1 because slot 0 is reserved for the root view.
    sViewsWithIds.put(R.id.tv_video_list_count, 1);
  }

  public ItemRefreshFooterBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    // Size 2 covers the root slot plus the one id slot.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
  }

  private ItemRefreshFooterBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    super(bindingComponent, root, 0, (TextView) bindings[1]);
    // Slot 0 is cast to RelativeLayout, so the layout's root must be that type; its tag is cleared
    // once mapBindings has read it.
    rootLayout = (RelativeLayout) bindings[0];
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
    // Every variable id is accepted and the value discarded, so no view is affected.
    return true;
  }

  @Override
  public void executeBindings() {
    synchronized(this) {
      // Only clears the dirty flags, which ends the pending state; the TextView's content is left
      // for callers to set.
      mDirtyFlags = 0L;
    }
  }
}
