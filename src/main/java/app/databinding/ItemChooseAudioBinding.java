/*
 * Gives typed references to the three views of the item_choose_audio layout: a CardView, a
 * play-state ImageView and an audio-name TextView. Callers either inflate the layout through an
 * inflate overload or attach to an existing view with bind. The non-deprecated overloads forward
 * to the deprecated ones with DataBindingUtil's default component, and ItemChooseAudioBindingImpl
 * supplies the concrete behaviour.
 */
package app.databinding;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import cn.norvofen.bigcaption.R;

public abstract class ItemChooseAudioBinding extends ViewDataBinding {
  @NonNull
  public final CardView cvUseAudio;

  @NonNull
  public final ImageView ivPlayState;

  @NonNull
  public final TextView tvAudioName;

  /**
   * The view parameters follow alphabetical field order (cvUseAudio, ivPlayState, tvAudioName), so
   * a subclass must pass them in that sequence.
   */
  public ItemChooseAudioBinding(Object _bindingComponent, View _root, int _localFieldCount,
      CardView cvUseAudio, ImageView ivPlayState, TextView tvAudioName) {
    super(_bindingComponent, _root, _localFieldCount);
    this.cvUseAudio = cvUseAudio;
    this.ivPlayState = ivPlayState;
    this.tvAudioName = tvAudioName;
  }

  @NonNull
  public static ItemChooseAudioBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ItemChooseAudioBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Null parent and attachToRoot false: the root gets no parent layout params and the caller
    // must add it to a container itself.
    return (ItemChooseAudioBinding) ViewDataBinding.inflateInternal(inflater, R.layout.item_choose_audio, null, false, component);
  }

  @NonNull
  public static ItemChooseAudioBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ItemChooseAudioBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot true the new view is added to root; with false, root only supplies layout
    // params.
    return (ItemChooseAudioBinding) ViewDataBinding.inflateInternal(inflater, R.layout.item_choose_audio, root, attachToRoot, component);
  }

  public static ItemChooseAudioBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemChooseAudioBinding bind(@NonNull View view,
      @Nullable Object component) {
    // Binds to a view that already exists, so the cast holds only for a view inflated from
    // item_choose_audio.
    return (ItemChooseAudioBinding)bind(component, view, R.layout.item_choose_audio);
  }
}
