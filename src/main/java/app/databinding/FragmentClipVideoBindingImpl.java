/*
 * Concrete binding for fragment_clip_video. A static table maps each view id in the layout to a
 * slot in a 48-entry array, and the public constructor lets the base class walk the inflated tree
 * and fill that array. The private constructor then casts each slot into the matching field of the
 * abstract parent, tags the root and requests a full rebind. A single long of dirty flags, read
 * and written only under the object's lock, tracks pending work; executeBindings just clears it,
 * because no view is updated from the view model here.
 */
package app.databinding;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.clipvideo.vm.PlayerViewModel;

public class FragmentClipVideoBindingImpl extends FragmentClipVideoBinding {
  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;

  /**
   * Starts at -1L, every bit set, so the binding counts as pending even before invalidateAll
   * narrows the value to 0x2L.
   */
  private long mDirtyFlags = -1L;

  static {
    sIncludes = null;
    // Slots run from 1 to 47; slot 0 is not listed because the root takes it. Example:
    // R.id.caption_player_view maps to 2, and the private constructor passes bindings[2] as
    // playerView.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.layout_player_view_content, 1);
    sViewsWithIds.put(R.id.caption_player_view, 2);
    sViewsWithIds.put(R.id.view_black, 3);
    sViewsWithIds.put(R.id.horizontal_guide_line, 4);
    sViewsWithIds.put(R.id.tv_caption_text, 5);
    sViewsWithIds.put(R.id.tv_caption_text_trans, 6);
    sViewsWithIds.put(R.id.ev_caption_text, 7);
    sViewsWithIds.put(R.id.tv_watermark_view, 8);
    sViewsWithIds.put(R.id.layout_full_control_view, 9);
    sViewsWithIds.put(R.id.iv_full_cancel, 10);
    sViewsWithIds.put(R.id.iv_full_player_play, 11);
    sViewsWithIds.put(R.id.tv_full_current_time, 12);
    sViewsWithIds.put(R.id.seekbar_full_time, 13);
    sViewsWithIds.put(R.id.tv_full_all_time, 14);
    sViewsWithIds.put(R.id.iv_cancel_full_screen, 15);
    sViewsWithIds.put(R.id.iv_show_full_screen, 16);
    sViewsWithIds.put(R.id.layout_timeline_clip, 17);
    sViewsWithIds.put(R.id.tv_link_reset_lyric_begin_time, 18);
    sViewsWithIds.put(R.id.tv_total_time, 19);
    sViewsWithIds.put(R.id.tv_pointer_time, 20);
    sViewsWithIds.put(R.id.sv_time_line, 21);
    sViewsWithIds.put(R.id.layout_time_line_content, 22);
    sViewsWithIds.put(R.id.layout_video_voice, 23);
    sViewsWithIds.put(R.id.iv_video_voice_icon, 24);
    sViewsWithIds.put(R.id.tv_video_voice_text, 25);
    sViewsWithIds.put(R.id.layout_select_audio_content, 26);
    sViewsWithIds.put(R.id.timeline_audio, 27);
    sViewsWithIds.put(R.id.layout_select_caption_content, 28);
    sViewsWithIds.put(R.id.timeline_caption, 29);
    sViewsWithIds.put(R.id.iv_play_button, 30);
    sViewsWithIds.put(R.id.layout_control_tab, 31);
    sViewsWithIds.put(R.id.tv_empty_button, 32);
    sViewsWithIds.put(R.id.layout_loading, 33);
    sViewsWithIds.put(R.id.layout_audio_control, 34);
    sViewsWithIds.put(R.id.tv_function_split, 35);
    sViewsWithIds.put(R.id.tv_function_delete, 36);
    sViewsWithIds.put(R.id.layout_caption_control, 37);
    sViewsWithIds.put(R.id.tv_function_edit, 38);
    sViewsWithIds.put(R.id.tv_function_template, 39);
    sViewsWithIds.put(R.id.tv_function_effect, 40);
    sViewsWithIds.put(R.id.tv_function_batch, 41);
    sViewsWithIds.put(R.id.rg_function_select, 42);
    sViewsWithIds.put(R.id.rb_function_select_audio, 43);
    sViewsWithIds.put(R.id.rb_function_select_caption, 44);
    sViewsWithIds.put(R.id.view_pointer, 45);
    sViewsWithIds.put(R.id.view_helper_line, 46);
    sViewsWithIds.put(R.id.fragment_caption_tab, 47);
  }

  public FragmentClipVideoBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // 48 is the array size, one past the highest slot, 47, in the table above.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 48, sIncludes, sViewsWithIds));
  }

  /**
   * Each slot from 0 to 47 is cast to exactly one constructor argument, so a view's argument
   * position, not its id name, decides which field it lands in. A view of another class at a slot
   * makes its cast throw ClassCastException.
   */
  private FragmentClipVideoBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        , (com.google.android.exoplayer2.ui.PlayerView) bindings[2]
        , (cn.norvofen.bigcaption.extendview.EffectCaptionTextView) bindings[7]
        , (android.widget.FrameLayout) bindings[47]
        , (android.view.View) bindings[4]
        , (android.widget.ImageView) bindings[15]
        , (android.widget.ImageView) bindings[10]
        , (android.widget.ImageView) bindings[11]
        , (android.widget.ImageView) bindings[30]
        , (android.widget.ImageView) bindings[16]
        , (android.widget.ImageView) bindings[24]
        , (android.widget.LinearLayout) bindings[34]
        , (android.widget.LinearLayout) bindings[37]
        , (android.widget.FrameLayout) bindings[31]
        , (android.widget.RelativeLayout) bindings[9]
        , (android.widget.LinearLayout) bindings[33]
        , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
        , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
        , (cn.norvofen.bigcaption.extendview.MovedTrackViewGroup) bindings[26]
        , (cn.norvofen.bigcaption.extendview.MovedTrackViewGroup) bindings[28]
        , (android.widget.FrameLayout) bindings[22]
        , (androidx.constraintlayout.widget.ConstraintLayout) bindings[17]
        , (android.widget.LinearLayout) bindings[23]
        , (android.widget.RadioButton) bindings[43]
        , (android.widget.RadioButton) bindings[44]
        , (android.widget.RadioGroup) bindings[42]
        , (android.widget.SeekBar) bindings[13]
        , (cn.norvofen.bigcaption.extendview.CaptionHorizontalScrollView) bindings[21]
        , (cn.norvofen.bigcaption.extendview.TimeLineView) bindings[27]
        , (cn.norvofen.bigcaption.extendview.TimeLineView) bindings[29]
        , (cn.norvofen.bigcaption.extendview.CaptionTextView) bindings[5]
        , (cn.norvofen.bigcaption.extendview.CaptionTextView) bindings[6]
        , (cn.norvofen.bigcaption.extendview.TextDrawableView) bindings[32]
        , (android.widget.TextView) bindings[14]
        , (android.widget.TextView) bindings[12]
        , (cn.norvofen.bigcaption.extendview.TextDrawableView) bindings[41]
        , (cn.norvofen.bigcaption.extendview.TextDrawableView) bindings[36]
        , (cn.norvofen.bigcaption.extendview.TextDrawableView) bindings[38]
        , (cn.norvofen.bigcaption.extendview.TextDrawableView) bindings[40]
        , (cn.norvofen.bigcaption.extendview.TextDrawableView) bindings[35]
        , (cn.norvofen.bigcaption.extendview.TextDrawableView) bindings[39]
        , (android.widget.TextView) bindings[18]
        , (android.widget.TextView) bindings[20]
        , (android.widget.TextView) bindings[19]
        , (android.widget.TextView) bindings[25]
        , (cn.norvofen.bigcaption.extendview.WatermarkView) bindings[8]
        , (android.view.View) bindings[3]
        , (android.view.View) bindings[46]
        , (android.view.View) bindings[45]
        );
    // Clears the tag the root carried for mapping, now that the views are stored.
    this.playerViewContentLayout.setTag(null);
    // Stores this binding on the root view so it can later be found from that view.
    setRootTag(root);
    // Marks the binding dirty and asks for the first binding pass.
    invalidateAll();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized (this) {
      // Any nonzero flag counts as pending; the answer is only a snapshot once the lock is
      // released.
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void invalidateAll() {
    synchronized (this) {
      // Assigns rather than ORs, so after this call only bit 0x2 is set.
      mDirtyFlags = 0x2L;
    }
    // Runs outside the lock; the base class arranges a binding pass, which ends in
    // executeBindings.
    requestRebind();
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
      // Returns true only for the view-model id; any other id is ignored and reported as not set.
      // A non-null object of another type passed for id 1 throws ClassCastException at the cast.
      boolean variableSet = true;
      // 1 is the id of the viewModel variable
      if (1 == variableId) {
          setViewModel((PlayerViewModel) variable);
      }
      else {
          variableSet = false;
      }
    return variableSet;
  }

  @Override
  public void setViewModel(@Nullable PlayerViewModel ViewModel) {
    // Only stores the reference: it sets no dirty flag and requests no rebind, so
    // hasPendingBindings does not change.
    this.mViewModel = ViewModel;
  }

  @Override
  public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // No local fields are observed (the constructor passes a count of zero), so there is no change
    // to react to.
    return false;
  }

  @Override
  public void executeBindings() {
    synchronized (this) {
      // Clearing the flags is the whole pass; afterwards hasPendingBindings returns false until
      // invalidateAll runs again.
      mDirtyFlags = 0;
    }
  }
}
