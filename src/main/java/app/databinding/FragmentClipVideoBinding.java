/*
 * Declares the typed view-holder for the fragment_clip_video layout: one final field per view the
 * layout exposes, plus a view-model slot. Each static inflate and bind factory ends in the
 * data-binding base class with R.layout.fragment_clip_video and casts the object returned to this
 * type. The overloads without a component argument fill in DataBindingUtil's default component.
 * Views reach the fields only through the constructor, which a concrete subclass calls once it has
 * located them, so the view references cannot change after construction. The view model is kept
 * apart from the views: it is read through getViewModel and written through the subclass's
 * setViewModel.
 */
package app.databinding;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.clipvideo.vm.PlayerViewModel;
import cn.norvofen.bigcaption.extendview.CaptionHorizontalScrollView;
import cn.norvofen.bigcaption.extendview.CaptionTextView;
import cn.norvofen.bigcaption.extendview.EffectCaptionTextView;
import cn.norvofen.bigcaption.extendview.MovedTrackViewGroup;
import cn.norvofen.bigcaption.extendview.TextDrawableView;
import cn.norvofen.bigcaption.extendview.TimeLineView;
import cn.norvofen.bigcaption.extendview.WatermarkView;

import com.google.android.exoplayer2.ui.PlayerView;

/**
 * Abstract so that a concrete subclass supplies the variable setter and the binding pass; callers
 * hold this type and obtain instances from the factories below rather than constructing one.
 */
public abstract class FragmentClipVideoBinding extends ViewDataBinding {
  /**
   * Holds an ExoPlayer UI PlayerView; like every view field here it is final and assigned once in
   * the constructor.
   */
  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final EffectCaptionTextView captionEffectText;

  @NonNull
  public final FrameLayout fragmentCaptionTab;

  @NonNull
  public final View horizontalGuideLine;

  @NonNull
  public final ImageView cancelFullScreenIcon;

  @NonNull
  public final ImageView fullCancelIcon;

  @NonNull
  public final ImageView fullPlayIcon;

  @NonNull
  public final ImageView playButtonIcon;

  @NonNull
  public final ImageView showFullScreenIcon;

  @NonNull
  public final ImageView videoVoiceIcon;

  @NonNull
  public final LinearLayout audioControlLayout;

  @NonNull
  public final LinearLayout captionControlLayout;

  @NonNull
  public final FrameLayout controlTabLayout;

  @NonNull
  public final RelativeLayout fullControlLayout;

  @NonNull
  public final LinearLayout loadingLayout;

  /**
   * In the subclass this field receives binding slot 0, the slot the mapping uses for the layout's
   * root, so it is the view the whole binding hangs off.
   */
  @NonNull
  public final ConstraintLayout playerViewContentLayout;

  @NonNull
  public final ConstraintLayout timeLineClipLayout;

  @NonNull
  public final MovedTrackViewGroup audioTimeline;

  @NonNull
  public final MovedTrackViewGroup captionTimeline;

  @NonNull
  public final FrameLayout selectAudioContentLayout;

  @NonNull
  public final ConstraintLayout selectCaptionContentLayout;

  @NonNull
  public final LinearLayout videoVoiceLayout;

  @NonNull
  public final RadioButton audioFunctionRadio;

  @NonNull
  public final RadioButton captionFunctionRadio;

  @NonNull
  public final RadioGroup functionRadioGroup;

  @NonNull
  public final SeekBar fullTimeSeekBar;

  @NonNull
  public final CaptionHorizontalScrollView timeLineScrollView;

  @NonNull
  public final TimeLineView timeLineViewAudio;

  @NonNull
  public final TimeLineView timeLineViewCaption;

  @NonNull
  public final CaptionTextView captionText;

  @NonNull
  public final CaptionTextView captionTextTrans;

  @NonNull
  public final TextDrawableView emptyButton;

  @NonNull
  public final TextView currentTimeText;

  @NonNull
  public final TextView allTimeText;

  @NonNull
  public final TextDrawableView functionBatchButton;

  @NonNull
  public final TextDrawableView functionDeleteButton;

  @NonNull
  public final TextDrawableView functionEditButton;

  @NonNull
  public final TextDrawableView functionEffectButton;

  @NonNull
  public final TextDrawableView functionSplitButton;

  @NonNull
  public final TextDrawableView functionTemplateButton;

  @NonNull
  public final TextView linkResetLyricBeginTimeText;

  @NonNull
  public final TextView totalTimeText;

  @NonNull
  public final TextView pointerTimeText;

  @NonNull
  public final TextView voiceText;

  @NonNull
  public final WatermarkView watermarkView;

  @NonNull
  public final View viewBlack;

  @NonNull
  public final View viewPointer;

  @NonNull
  public final View viewHelperLine;

  /**
   * Public and mutable, unlike the view fields; it stays null until setViewModel is called and may
   * be set back to null.
   */
  @Bindable
  public PlayerViewModel mViewModel;

  /**
   * Takes every view positionally, in the same order as the fields are declared. A caller that
   * swaps two arguments of the same type still compiles but stores the wrong view, so the
   * parameter list, the field list and the subclass's argument list must change together when a
   * view is added or removed.
   */
  public FragmentClipVideoBinding(Object _bindingComponent, View _root, int _localFieldCount,
      PlayerView playerView, EffectCaptionTextView captionEffectText,
      FrameLayout fragmentCaptionTab, View horizontalGuideLine, ImageView cancelFullScreenIcon,
      ImageView fullCancelIcon, ImageView fullPlayIcon, ImageView playButtonIcon,
      ImageView showFullScreenIcon, ImageView videoVoiceIcon, LinearLayout audioControlLayout,
      LinearLayout captionControlLayout, FrameLayout controlTabLayout,
      RelativeLayout fullControlLayout, LinearLayout loadingLayout,
      ConstraintLayout playerViewContentLayout, ConstraintLayout timeLineClipLayout,
      MovedTrackViewGroup audioTimeline, MovedTrackViewGroup captionTimeline,
      FrameLayout selectAudioContentLayout, ConstraintLayout selectCaptionContentLayout,
      LinearLayout videoVoiceLayout, RadioButton audioFunctionRadio,
      RadioButton captionFunctionRadio, RadioGroup functionRadioGroup, SeekBar fullTimeSeekBar,
      CaptionHorizontalScrollView timeLineScrollView, TimeLineView timeLineViewAudio,
      TimeLineView timeLineViewCaption, CaptionTextView captionText,
      CaptionTextView captionTextTrans, TextDrawableView emptyButton, TextView currentTimeText,
      TextView allTimeText, TextDrawableView functionBatchButton,
      TextDrawableView functionDeleteButton, TextDrawableView functionEditButton,
      TextDrawableView functionEffectButton, TextDrawableView functionSplitButton,
      TextDrawableView functionTemplateButton, TextView linkResetLyricBeginTimeText,
      TextView totalTimeText, TextView pointerTimeText, TextView voiceText,
      WatermarkView watermarkView, View viewBlack, View viewPointer, View viewHelperLine) {
    // Java requires this call first; it hands the base class the component, the root view and the
    // number of observed local fields, which the subclass passes as zero.
    super(_bindingComponent, _root, _localFieldCount);
    this.playerView = playerView;
    this.captionEffectText = captionEffectText;
    this.fragmentCaptionTab = fragmentCaptionTab;
    this.horizontalGuideLine = horizontalGuideLine;
    this.cancelFullScreenIcon = cancelFullScreenIcon;
    this.fullCancelIcon = fullCancelIcon;
    this.fullPlayIcon = fullPlayIcon;
    this.playButtonIcon = playButtonIcon;
    this.showFullScreenIcon = showFullScreenIcon;
    this.videoVoiceIcon = videoVoiceIcon;
    this.audioControlLayout = audioControlLayout;
    this.captionControlLayout = captionControlLayout;
    this.controlTabLayout = controlTabLayout;
    this.fullControlLayout = fullControlLayout;
    this.loadingLayout = loadingLayout;
    this.playerViewContentLayout = playerViewContentLayout;
    this.timeLineClipLayout = timeLineClipLayout;
    this.audioTimeline = audioTimeline;
    this.captionTimeline = captionTimeline;
    this.selectAudioContentLayout = selectAudioContentLayout;
    this.selectCaptionContentLayout = selectCaptionContentLayout;
    this.videoVoiceLayout = videoVoiceLayout;
    this.audioFunctionRadio = audioFunctionRadio;
    this.captionFunctionRadio = captionFunctionRadio;
    this.functionRadioGroup = functionRadioGroup;
    this.fullTimeSeekBar = fullTimeSeekBar;
    this.timeLineScrollView = timeLineScrollView;
    this.timeLineViewAudio = timeLineViewAudio;
    this.timeLineViewCaption = timeLineViewCaption;
    this.captionText = captionText;
    this.captionTextTrans = captionTextTrans;
    this.emptyButton = emptyButton;
    this.currentTimeText = currentTimeText;
    this.allTimeText = allTimeText;
    this.functionBatchButton = functionBatchButton;
    this.functionDeleteButton = functionDeleteButton;
    this.functionEditButton = functionEditButton;
    this.functionEffectButton = functionEffectButton;
    this.functionSplitButton = functionSplitButton;
    this.functionTemplateButton = functionTemplateButton;
    this.linkResetLyricBeginTimeText = linkResetLyricBeginTimeText;
    this.totalTimeText = totalTimeText;
    this.pointerTimeText = pointerTimeText;
    this.voiceText = voiceText;
    this.watermarkView = watermarkView;
    this.viewBlack = viewBlack;
    this.viewPointer = viewPointer;
    this.viewHelperLine = viewHelperLine;
  }

  /**
   * Inflates without a parent and with the default component, by delegating to the two-argument
   * overload below.
   */
  @NonNull
  public static FragmentClipVideoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Standard LayoutInflater rules apply: root supplies layout parameters for the inflated view,
   * and when attachToRoot is true the view is also added to root; with a null root nothing is
   * attached.
   */
  @NonNull
  public static FragmentClipVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method and the next one are where every inflate overload ends. The cast assumes the base
   * class resolves this layout id to a binding of this type, and fails with a ClassCastException
   * if it does not.
   */
  @NonNull
  @Deprecated
  public static FragmentClipVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return (FragmentClipVideoBinding)ViewDataBinding.inflateInternal(inflater, R.layout.fragment_clip_video, root, attachToRoot, component);
  }

  /**
   * Passes a null parent and false for attaching, so the returned root view gets no parent layout
   * parameters and is not added to any view group.
   */
  @NonNull
  @Deprecated
  public static FragmentClipVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return (FragmentClipVideoBinding)ViewDataBinding.inflateInternal(inflater, R.layout.fragment_clip_video, null, false, component);
  }

  /**
   * Wraps a view that was already inflated from this layout instead of inflating a new one, again
   * with the default component.
   */
  public static FragmentClipVideoBinding bind(@NonNull View view) {
    return bindWithComponent(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentClipVideoBinding bindWithComponent(@NonNull View view,
      @Nullable Object component) {
    // The layout id tells the base class which binding to build for the view; the result is cast
    // just as on the inflate path.
    return (FragmentClipVideoBinding)ViewDataBinding.bind(component, view, R.layout.fragment_clip_video);
  }

  @Nullable
  public PlayerViewModel getViewModel() {
    // Returns the stored reference as is, with no rebinding; null before the first setViewModel
    // call.
    return mViewModel;
  }

  /**
   * Left to the subclass, which decides whether storing a view model also marks bindings dirty.
   */
  public abstract void setViewModel(@Nullable PlayerViewModel viewModel);
}
