/*
 * Gives typed references to the views of the fragment_works_mine layout: a swipe-to-refresh works
 * list plus separate panels for loading, empty and network-error states. Callers get an instance
 * either by inflating the layout through an inflate overload or by attaching to an already
 * inflated view with bind. The non-deprecated overloads forward to the deprecated ones, supplying
 * DataBindingUtil's default component. FragmentWorksMineBindingImpl supplies the concrete
 * behaviour, and the constructor only stores the views it is handed.
 */
package app.databinding;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.norvofen.bigcaption.R;

/**
 * Each view field below is final and set once in the constructor, so a binding always points at
 * the views of the one inflation it was built from.
 */
public abstract class FragmentWorksMineBinding extends ViewDataBinding {
  @NonNull
  public final ImageView ivEmpty;

  @NonNull
  public final ImageView ivLoadIcon;

  @NonNull
  public final ImageView ivNetworkError;

  @NonNull
  public final ConstraintLayout layoutEmpty;

  @NonNull
  public final ConstraintLayout layoutNetworkError;

  @NonNull
  public final ConstraintLayout layoutNetworkErrorInner;

  @NonNull
  public final ConstraintLayout layoutStatus;

  @NonNull
  public final SwipeRefreshLayout layoutSwipeRefresh;

  @NonNull
  public final ProgressBar pbLoadBar;

  @NonNull
  public final RecyclerView rvWorksList;

  @NonNull
  public final TextView tvLoadText;

  @NonNull
  public final TextView tvNetworkError;

  @NonNull
  public final TextView tvNoData;

  @NonNull
  public final TextView tvRefresh;

  @NonNull
  public final TextView tvStartCreating;

  /**
   * The view parameters come in alphabetical order of field name, not layout order, so a subclass
   * must pass its looked-up views in exactly this sequence; _localFieldCount is handed unchanged
   * to ViewDataBinding.
   */
  public FragmentWorksMineBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView ivEmpty, ImageView ivLoadIcon, ImageView ivNetworkError,
      ConstraintLayout layoutEmpty, ConstraintLayout layoutNetworkError,
      ConstraintLayout layoutNetworkErrorInner, ConstraintLayout layoutStatus,
      SwipeRefreshLayout layoutSwipeRefresh, ProgressBar pbLoadBar, RecyclerView rvWorksList,
      TextView tvLoadText, TextView tvNetworkError, TextView tvNoData, TextView tvRefresh,
      TextView tvStartCreating) {
    super(_bindingComponent, _root, _localFieldCount);
    this.ivEmpty = ivEmpty;
    this.ivLoadIcon = ivLoadIcon;
    this.ivNetworkError = ivNetworkError;
    this.layoutEmpty = layoutEmpty;
    this.layoutNetworkError = layoutNetworkError;
    this.layoutNetworkErrorInner = layoutNetworkErrorInner;
    this.layoutStatus = layoutStatus;
    this.layoutSwipeRefresh = layoutSwipeRefresh;
    this.pbLoadBar = pbLoadBar;
    this.rvWorksList = rvWorksList;
    this.tvLoadText = tvLoadText;
    this.tvNetworkError = tvNetworkError;
    this.tvNoData = tvNoData;
    this.tvRefresh = tvRefresh;
    this.tvStartCreating = tvStartCreating;
  }

  @NonNull
  public static FragmentWorksMineBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the caller has to add the returned root view to a container
    // itself.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentWorksMineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent with attachToRoot false means no parent layout params are applied to the root;
    // the cast holds because the data binding runtime creates the subclass registered for this
    // layout id.
    return (FragmentWorksMineBinding) ViewDataBinding.inflateInternal(inflater, R.layout.fragment_works_mine, null, false, component);
  }

  @NonNull
  public static FragmentWorksMineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // With a non-null root and attachToRoot true the inflated view is added to root; with false,
    // root only supplies layout params.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentWorksMineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return (FragmentWorksMineBinding) ViewDataBinding.inflateInternal(inflater, R.layout.fragment_works_mine, root, attachToRoot, component);
  }

  public static FragmentWorksMineBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentWorksMineBinding bind(@NonNull View view,
      @Nullable Object component) {
    // Binds to a view that already exists instead of inflating, so the cast holds only if that
    // view was inflated from fragment_works_mine.
    return (FragmentWorksMineBinding)bind(component, view, R.layout.fragment_works_mine);
  }
}
