/*
 * Fills in the FragmentWorksMineBinding views by mapping the inflated view tree into an array of
 * slots, where slot 0 is the root ConstraintLayout and slots 1 to 15 are the views with ids. The
 * layout binds no variables or observable fields, so the only state is mDirtyFlags, and it is read
 * and written under this object's monitor. Construction marks the binding dirty and requests a
 * rebind; executeBindings then only clears the flag.
 */
package app.databinding;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.norvofen.bigcaption.R;

public class FragmentWorksMineBindingImpl extends FragmentWorksMineBinding {
  /**
   * Null because the layout contains no included layouts.
   */
  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;

  @NonNull
  private final ConstraintLayout rootLayout;

  /**
   * Starts with every bit set, so the binding reports pending work even before invalidateAll runs.
   */
  private long mDirtyFlags = -1L;

  static {
    sIncludes = null;
    // Maps each view id to its slot in the bindings array; slot 0 is kept for the root, so the
    // indices run from 1 to 15.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.layout_swipe_refresh, 1);
    sViewsWithIds.put(R.id.rv_works_list, 2);
    sViewsWithIds.put(R.id.layout_status, 3);
    sViewsWithIds.put(R.id.iv_load_icon, 4);
    sViewsWithIds.put(R.id.pb_load_bar, 5);
    sViewsWithIds.put(R.id.tv_load_text, 6);
    sViewsWithIds.put(R.id.layout_empty, 7);
    sViewsWithIds.put(R.id.iv_empty, 8);
    sViewsWithIds.put(R.id.tv_no_data, 9);
    sViewsWithIds.put(R.id.tv_start_creating, 10);
    sViewsWithIds.put(R.id.layout_network_error, 11);
    sViewsWithIds.put(R.id.layout_network_error_inner, 12);
    sViewsWithIds.put(R.id.iv_network_error, 13);
    sViewsWithIds.put(R.id.tv_network_error, 14);
    sViewsWithIds.put(R.id.tv_refresh, 15);
  }

  public FragmentWorksMineBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    // The 16 passed to mapBindings is the 15 id slots plus the root slot; mapBindings walks root
    // and fills an Object array of that size.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 16, sIncludes, sViewsWithIds));
  }

  private FragmentWorksMineBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // Casts each slot to the type the parent constructor expects, in its alphabetical order; for
    // example slot 8 (iv_empty) comes first because ivEmpty is the first view parameter.
    super(bindingComponent, root, 0, (ImageView) bindings[8], (ImageView) bindings[4], (ImageView) bindings[13], (ConstraintLayout) bindings[7], (ConstraintLayout) bindings[11], (ConstraintLayout) bindings[12], (ConstraintLayout) bindings[3], (SwipeRefreshLayout) bindings[1], (ProgressBar) bindings[5], (RecyclerView) bindings[2], (TextView) bindings[6], (TextView) bindings[14], (TextView) bindings[9], (TextView) bindings[15], (TextView) bindings[10]);
    rootLayout = (ConstraintLayout) bindings[0];
    // Clears the root's tag once mapBindings has read it to place the root in slot 0.
    rootLayout.setTag(null);
    // Stores this binding on the root view, so a later bind or DataBindingUtil.getBinding call on
    // the same view returns this instance.
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
    // True from construction or invalidateAll until executeBindings resets the flags to 0.
    if (mDirtyFlags != 0L) {
      return true;
    };
    return false;}
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      // Sets only bit 1, which is enough to make hasPendingBindings true; requestRebind then
      // schedules executeBindings.
      mDirtyFlags = 1L;
    }
    requestRebind();
  }

  @Override
  public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // Returns false because the local field count is 0, so no observed value can ever mark the
    // binding dirty.
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    // Reports every variable id as handled while discarding the value, so nothing set here reaches
    // the views.
    return true;
  }

  @Override
  public void executeBindings() {
    synchronized(this) {
      // Only clears the dirty flags; no view is assigned a value, because the layout has no
      // binding expressions.
      mDirtyFlags = 0L;
    }
  }
}
