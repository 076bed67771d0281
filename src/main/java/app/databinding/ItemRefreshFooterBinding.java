/*
 * Gives a typed reference to the single TextView of the item_refresh_footer layout. Callers either
 * inflate the layout through an inflate overload or attach to an existing view with bind. The
 * non-deprecated overloads forward to the deprecated ones with DataBindingUtil's default
 * component, and ItemRefreshFooterBindingImpl supplies the concrete behaviour.
 */
package app.databinding;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import cn.norvofen.bigcaption.R;

public abstract class ItemRefreshFooterBinding extends ViewDataBinding {
  @NonNull
  public final TextView tvVideoListCount;

  /**
   * _localFieldCount goes straight to ViewDataBinding; the one view is stored in a final field and
   * never reassigned.
   */
  public ItemRefreshFooterBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView tvVideoListCount) {
    super(_bindingComponent, _root, _localFieldCount);
    this.tvVideoListCount = tvVideoListCount;
  }

  @NonNull
  public static ItemRefreshFooterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ItemRefreshFooterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates without a parent, so no parent layout params are applied and the caller must attach
    // the root view.
    return (ItemRefreshFooterBinding) ViewDataBinding.inflateInternal(inflater, R.layout.item_refresh_footer, null, false, component);
  }

  @NonNull
  public static ItemRefreshFooterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ItemRefreshFooterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // attachToRoot true adds the inflated view to root; false uses root only for layout params.
    return (ItemRefreshFooterBinding) ViewDataBinding.inflateInternal(inflater, R.layout.item_refresh_footer, root, attachToRoot, component);
  }

  public static ItemRefreshFooterBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemRefreshFooterBinding bind(@NonNull View view,
      @Nullable Object component) {
    // Attaches to a view that already exists, so the cast holds only for a view inflated from
    // item_refresh_footer.
    return (ItemRefreshFooterBinding)bind(component, view, R.layout.item_refresh_footer);
  }
}
