/*
 * Runs the clip editor screen: a video player with draggable caption, translation, effect-caption
 * and watermark overlays, above a horizontally scrolling timeline that carries a caption track and
 * an audio track. PlayerViewModel reports duration, play state, position and volume, and
 * ClipVideoViewModel emits command codes, actions, caption states and watermark info; the fragment
 * turns each of these into view visibility and ConstraintSet changes. The ClipEngine singleton is
 * the shared play clock: buttons and touches pause, resume and seek it, and its listener sends
 * positions back to scroll the timeline and update the time labels. FrameTimeConverter maps
 * milliseconds to timeline scroll offsets, and VideoLayout holds the displayed video size from
 * which every overlay bound is computed. Export first asks for a resolution in the nested dialog
 * when the video is larger than 720 on its short side, then starts ExportVideoActivity.
 */
package cn.norvofen.bigcaption.activities.clipvideo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import app.databinding.FragmentClipVideoBinding;
import app.export.ExportConstants;
import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.ExportVideoActivity;
import cn.norvofen.bigcaption.activities.VipActivity;
import cn.norvofen.bigcaption.activities.batchedit.BatchEditActivity;
import cn.norvofen.bigcaption.activities.chooseaudio.ChooseAudioActivity;
import cn.norvofen.bigcaption.activities.clipvideo.vm.ClipVideoViewModel;
import cn.norvofen.bigcaption.activities.clipvideo.vm.ContextProvider;
import cn.norvofen.bigcaption.activities.clipvideo.vm.ClipEngine;
import cn.norvofen.bigcaption.activities.clipvideo.vm.PlayerViewModel;
import cn.norvofen.bigcaption.activities.clipvideo.vm.ResultCallback;
import cn.norvofen.bigcaption.activities.clipvideo.vm.VideoLayout;
import cn.norvofen.bigcaption.activities.song.SongLyricActivity;
import cn.norvofen.bigcaption.activities.song.SongSearchActivity;
import cn.norvofen.bigcaption.event.VipSuccessEvent;
import cn.norvofen.bigcaption.extendview.CaptionHorizontalScrollView;
import cn.norvofen.bigcaption.extendview.CaptionMoveView;
import cn.norvofen.bigcaption.extendview.CaptionTextView;
import cn.norvofen.bigcaption.extendview.EffectCaptionTextView;
import cn.norvofen.bigcaption.extendview.MovedTrackViewGroup;
import cn.norvofen.bigcaption.extendview.TipsDialog;
import cn.norvofen.bigcaption.extendview.WaveFormView;
import cn.norvofen.bigcaption.manager.ThumbnailManager;
import cn.norvofen.bigcaption.models.ClipTimeData;
import cn.norvofen.bigcaption.models.MediaFile;
import cn.norvofen.bigcaption.service.download.DownloadService;
import cn.norvofen.bigcaption.utils.DisplayUtils;
import cn.norvofen.bigcaption.utils.WindowUtils;
import cn.norvofen.bigcaption.utils.FrameTimeConverter;
import cn.norvofen.bigcaption.utils.LogUtils;
import cn.norvofen.bigcaption.utils.StringUtils2;
import cn.norvofen.bigcaption.utils.TimeUtils;
import cn.norvofen.bigcaption.utils.VideoUtil;
import cn.norvofen.bigcaption.utils.VipUtil;

import java.util.List;
import java.util.Objects;

public class ClipVideoFragment extends Fragment implements ContextProvider {
    /**
     * Set in onCreateView. Nearly every method reaches its views through it, so none of them may
     * run before onCreateView.
     */
    private FragmentClipVideoBinding binding;
    private final String logTag = "ClipVideoFragment";
    private PlayerViewModel playerViewModel;  // 播放器 ViewModel

    /**
     * Created in initDialogs and shown at the end of onCreateView. It stays up until handleCommand
     * dismisses it for command 8192, 16384 or 32768.
     */
    private Dialog loadingDialog;
    /**
     * Built on the first showNetworkErrorDialog call and reused after that.
     */
    private Dialog networkDialog;
    /**
     * Created only for non-VIP users in initDialogs, so it can be null; handleCommand checks for
     * null before dismissing it. Its current content also decides which source page onVipClick
     * reports.
     */
    private TipsDialog tipsDialog;
    private ClipVideoViewModel viewModel;
    /**
     * Stored by setPendingPosition and handed to viewModel.initialize only while the view model
     * has no video id yet. A view model that survived a recreation keeps its own position and
     * ignores this value.
     */
    private long pendingPosition;

    private final int defaultPadding = 24;
    /**
     * Raw screen X and Y of the last ACTION_DOWN. The caption, translation, effect and watermark
     * drag handlers all share this array, and each new ACTION_DOWN overwrites it. It is allocated
     * in initPlayerListener.
     */
    private int[] touchDownPos;
    /**
     * At touch-down: the distance from the player top to the dragged view's top (touchOriginTop)
     * and from the view's bottom to the player bottom (touchOriginBottom). During a move the
     * vertical finger delta is added to or subtracted from one of them.
     */
    private int touchOriginTop;
    private int touchOriginBottom;
    private int touchOriginX;  // 手指按下时视图在屏幕上的横坐标
    /**
     * Computed by computeScale when full screen is entered. Leaving full screen checks whether it
     * equals 1 to decide whether to refresh the watermark and caption previews.
     */
    private double scale; 	   // 视频放大缩小比率

    /**
     * Created lazily in scheduleLayoutCheck and pointing at updateVideoLayout. Its callbacks are
     * removed before each repost, so at most one layout check is pending on
     * playerViewContentLayout.
     */
    private Runnable layoutRunnable; //更新视频位置的 Runnable

    // 全屏切换、播放区域及字幕识别的回调
    public interface ClipVideoCallback {
        /**
         * Called by setFullScreen(true) after the clock is paused, a save is requested and sync is
         * turned off, and before computeScale measures the player.
         */
        void onEnterFullScreen();

        /**
         * Called from the empty button while the caption tab is checked. The ResultCallback is
         * this fragment's onCaptionResult when the view model already has audio clips, and null
         * otherwise.
         */
        void startCaptionRecognize(MediaFile file, long position, ResultCallback resultCallback);

        /**
         * Called by setFullScreen(false) after ClipEngine sync has been restored from the audio
         * radio state, and before the full-screen controls are hidden.
         */
        void onExitFullScreen();

        /**
         * Read once, 300 ms after bindListeners, to size fullCancelIcon; the rect's left and top
         * become the icon's margins.
         */
        Rect getPlayerRect();
    }

    /**
     * May be null. setFullScreen and updateVideoRect skip their calls when it is null.
     */
    private ClipVideoCallback callback;

    /**
     * @param clipVideoCallback 全屏切换及播放区域回调
     */
    public void setCallback(ClipVideoCallback clipVideoCallback) {
        this.callback = clipVideoCallback;
    }

    /**
     * Must be called before onActivityCreated; after that, initViewModels has already passed its
     * value to the view model.
     */
    public void setPendingPosition(long position) {
        pendingPosition = position;
    }

    /**
     * Creates the fragment with no arguments bundle; the callback and pending position are
     * supplied through the setters.
     */
    public static ClipVideoFragment newInstance() {
        ClipVideoFragment fragment = new ClipVideoFragment();
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the views, dialogs, click and touch listeners and the ClipEngine listener, then
        // shows the loading dialog. The view models are created later in onActivityCreated, so the
        // listeners installed here touch viewModel only when they fire.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_clip_video, container, false);
        binding.setLifecycleOwner(getViewLifecycleOwner());//监听 viewModel 激发的数据变化
        initDialogs();
        bindListeners();
        initPlayerListener();
        loadingDialog.show();
        return binding.getRoot();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // View models and observers are created before the restore check, so they exist on first
        // creation and on restore alike.
        initViewModels();
        if (savedInstanceState == null) {
            return;
        }
        // On restore, the caption editor saved by onSaveInstanceState is removed. The next
        // showCaptionTab then creates a fresh editor and attaches setCaptionEditorListener, which
        // it does only for editors it creates itself.
        int fid = savedInstanceState.getInt("ClipEditFragmentId", 0);
        Fragment f = getChildFragmentManager().findFragmentById(fid);
        if (f != null) {
            getChildFragmentManager().beginTransaction().remove(f).commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A left edge of 0 means the voice toggle has not been placed yet. The post lets
        // layoutTimeline run after a layout pass, when the play button and the toggle have real
        // sizes.
        if (0 == binding.videoVoiceLayout.getLeft()) {
            binding.videoVoiceLayout.post(() -> layoutTimeline());
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // 记录字幕编辑 Fragment 的 id
        Fragment cf = getChildFragmentManager().findFragmentByTag("ClipEditCaptionFragment");
        // Only the container id is saved; onActivityCreated looks the editor up by this id and
        // removes it.
        if (cf != null) {
            outState.putInt("ClipEditFragmentId", cf.getId());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 4 is handled here, by forwarding it to the caption editor child if one
        // exists; other codes are left to the superclass call.
        if (requestCode == 4) {
            Fragment cf = getChildFragmentManager().findFragmentByTag("ClipEditCaptionFragment");
            if (cf != null) {
                cf.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public void onCaptionsReady() {
        // Captions are reloaded only when the view model's save flag is set; otherwise the call
        // does nothing.
        if (!viewModel.isSaveFlagSet()) return;
        refreshCaptions();
    }

    // 确保大小和位置能根据字幕框拉伸变化而及时更新。
    private void updateVideoLayout() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // 如果时间帧没有加载好，200毫秒后再检测一次
        if (!FrameTimeConverter.getInstance().isConfigured()) {
            // The callback is cleared before reposting so that repeated retries do not stack up as
            // several pending checks.
            binding.playerViewContentLayout.removeCallbacks(layoutRunnable);
            binding.playerViewContentLayout.postDelayed(layoutRunnable, 200);
            return;
        }
        // With no surface view, or with a surface that has no width yet, nothing is laid out; a
        // later surface layout change calls scheduleLayoutCheck again.
        if (binding.playerView.getVideoSurfaceView() == null)
            return;
        int actualWidth = binding.playerView.getVideoSurfaceView().getWidth();
        if (0 == actualWidth) {
            return;
        }
        // Work is done only when the surface size differs from the size VideoLayout recorded.
        // Example: player view width 1080 and surface width 608 give videoLeftOffset = (1080 -
        // 608) / 2 = 236, the inset used by every overlay position and drag clamp.
        if (VideoLayout.getInstance().getHeight() != binding.playerView.getVideoSurfaceView().getHeight() ||
                VideoLayout.getInstance().getWidth() != actualWidth) {
            // videoLeftOffset is -1 until the first pass, so existing caption previews are
            // refreshed only when a size change follows an earlier layout, not on the first one.
            if (videoLeftOffset > 0) {
                viewModel.refreshCaptionPreview();
            }
            videoLeftOffset = (binding.playerView.getWidth() - actualWidth) / 2;
            VideoLayout.getInstance().layout(actualWidth,
                    Objects.requireNonNull(binding.playerView.getVideoSurfaceView()).getHeight());
            // Wrapped caption text is limited to the surface width minus the VideoLayout padding,
            // so a line fits inside the visible video.
            binding.captionText.setMaxWidth(actualWidth - VideoLayout.getInstance().getPadding());
            binding.captionTextTrans.setMaxWidth(actualWidth - VideoLayout.getInstance().getPadding());
            // viewBlack's start and end are tied to playerView's start and end, each inset by
            // videoLeftOffset, so it covers only the video area.
            connectViews(binding.viewBlack, binding.playerView, binding.timeLineClipLayout,
                    ConstraintSet.START, videoLeftOffset);
            connectViews(binding.viewBlack, binding.playerView, binding.timeLineClipLayout,
                    ConstraintSet.END, videoLeftOffset);
        } else {
            // If the size is unchanged and not in full screen, nothing is done. In full screen,
            // resetPlayerState is posted to restore the controls and previews.
            if (!fullScreen) {
                return;
            }
            binding.getRoot().post(() -> resetPlayerState());//将上一次全屏播放后的状态复位
        }
        // Reached after a size change or a full-screen reset, never after the early returns.
        viewModel.updateStateFlags();
    }

	private void layoutTimeline() {
		if (null == getContext()) {
			return;
		}
		// Example with a 1080 px screen, play button right edge 126 and toggle width 200: space =
		// (540 - 126 - 200) / 2 = 107 and leftMargin = 233, which is then capped at 540 minus
		// dpToPx(42).
		int revertBtnRight = binding.playButtonIcon.getRight(); // 需要空开的长度
		if (0 == revertBtnRight) {
			// Before the first layout the play button reports a right edge of 0, so the dp_42
			// dimension is used instead.
			revertBtnRight = (int) (getResources().getDimension(R.dimen.dp_42));
		}
        FrameLayout.LayoutParams layoutParams =
                (FrameLayout.LayoutParams)binding.videoVoiceLayout.getLayoutParams();
        int space = (DisplayUtils.getScreenWidth(getContext()) / 2 - revertBtnRight
                - binding.videoVoiceLayout.getWidth()) / 2;
        layoutParams.leftMargin = space + revertBtnRight;
        int maxMarginLeft = (DisplayUtils.getScreenWidth(getContext()) / 2 - DisplayUtils.dpToPx(42));
        layoutParams.leftMargin = Math.min(maxMarginLeft, layoutParams.leftMargin);
        binding.videoVoiceLayout.setLayoutParams(layoutParams);
        binding.videoVoiceLayout.requestLayout();
        // The toggle is raised above its siblings so the timeline does not cover it.
        binding.videoVoiceLayout.bringToFront();

		// 设置音轨拖动到边缘时自动滚动的区域
		int bound = (int) (getResources().getDimension(R.dimen.interval_space_to_scroll));
		binding.audioTimeline.setIntervalScrollSpace(
                binding.playButtonIcon.getRight() + bound * 2, bound);
	}

    @SuppressLint("ClickableViewAccessibility")
    private void setupTimeline(long duration) {
        if (null == getContext() || null == getActivity()) {
            return;
        }
        long seconds = duration / 1000;
        int secondCount = (int) seconds;
        int frameWidth = getContext().getResources().getDimensionPixelOffset(
                R.dimen.time_line_frame_width);
        binding.pointerTimeText.setText(TimeUtils.formatShortTime(seconds));
        int totalWidth = Math.max(1, frameWidth * secondCount);
        // FrameTimeConverter maps the full duration onto totalWidth pixels; timeToFrames and
        // framesToTime both scroll and seek through this mapping.
        FrameTimeConverter.getInstance().setTimeBase(duration);
        FrameTimeConverter.getInstance().setFrameRate(totalWidth);

        if (null == getActivity()) return; // 防止 Fragment 与 Activity 脱离
        // Both tracks are padded by half the screen width less the handler width, so position 0
        // and the end of the track can reach the middle of the screen.
        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        int arrow_left = screenWidth / 2;
        int bound = arrow_left - getActivity().getResources().getDimensionPixelOffset (R.dimen.caption_time_adjust_handler_width);
        binding.timeLineViewAudio.resetInit(playerViewModel.getMediaFile(), secondCount);
        binding.timeLineViewAudio.setPadding(bound, 0, bound, 0);
        binding.timeLineViewCaption.resetInit(playerViewModel.getMediaFile(), secondCount);
        binding.timeLineViewCaption.setPadding(bound, 0, bound, 0);
        if (null == getContext()) return; // 防止 Fragment 与 Activity 脱离
        binding.timeLineScrollView.setOnScrollListener(new CaptionHorizontalScrollView.OnScrollListener() {
            @Override
            public void onScrollChanged(CaptionHorizontalScrollView view, int left, int top, int oldLeft, int oldTop) {
                // 暂停时手动拖动时间轴，同步视频播放进度
                if (left != oldLeft && ClipEngine.getInstance().isPaused()) {
                    // The scroll offset is turned back into a time and the clock seeks there.
                    // While playing, scrolling comes from scrollToPosition in updatePosition, so
                    // those scrolls are not turned back into seeks.
                    long position = FrameTimeConverter.getInstance().framesToTime(left);
                    ClipEngine.getInstance().seekTo(position, 3);
                    // Any selected caption or audio clip is deselected when the user scrubs.
                    binding.captionTimeline.cancelSelected();
                    binding.audioTimeline.cancelSelected();
                }
            }

            @Override
            public void onEndScroll(CaptionHorizontalScrollView view) {

            }
        });
        binding.timeLineScrollView.setOnTouchListener((view, motionEvent) -> onCaptionListTouch(view, motionEvent));
        viewModel.setupState();
        // The clock is given the duration and state 0 and the labels are set. The full-screen seek
        // bar's maximum is the duration in milliseconds, so its progress values are milliseconds
        // too.
        ClipEngine.getInstance().setStartPosition(duration);
        ClipEngine.getInstance().setState(0);
        binding.currentTimeText.setText(TimeUtils.formatShortTime(seconds));
        binding.fullTimeSeekBar.setMax ((int)duration);
    }

    private static boolean onCaptionListTouch(View view, MotionEvent event) {
        // 触摸时间轴时暂停播放
        ClipEngine.getInstance().setPaused(true, 2);
        // Returning false leaves the event to the scroll view, so it still scrolls after the clock
        // has been paused.
        return false;
    }

    // 按相对播放器的位置摆放水印。
    // horizontalDirection 为 true 时按顶部定位，否则按底部定位
    private void placeWatermark(int leftToParent, int topToParent, boolean horizontalDirection) {
        // A negative leftToParent anchors the watermark's end instead of its start. Example:
        // leftToParent -10, player width 1080, watermark width 200 gives an end margin of 1080 -
        // 200 + 10 = 890. A negative topToParent is converted in the same way and flips
        // horizontalDirection.
        int startId =  R.id.tv_watermark_view;
        int refId = R.id.caption_player_view;
        ConstraintSet layoutParams = new ConstraintSet();
        // The current constraints are cloned, so only the watermark's own connections change.
        layoutParams.clone(binding.timeLineClipLayout);
        if (leftToParent >= 0) {
            layoutParams.clear(startId, ConstraintSet.END);
            layoutParams.connect(startId, ConstraintSet.START, refId,
                    ConstraintSet.START, leftToParent);
        } else {
            layoutParams.clear(startId, ConstraintSet.START);
            layoutParams.connect(startId, ConstraintSet.END, refId,
                    ConstraintSet.END, binding.playerView.getWidth() - binding.watermarkView.getWidth() - leftToParent);
        }
        if (topToParent < 0) {
            topToParent = binding.playerView.getHeight() - binding.watermarkView.getHeight() - topToParent;
            horizontalDirection = !horizontalDirection;
        }

        if (horizontalDirection) {
            layoutParams.clear(startId, ConstraintSet.BOTTOM);
            layoutParams.connect(startId, ConstraintSet.TOP, refId, ConstraintSet.TOP, topToParent);
        } else {
            layoutParams.clear(startId, ConstraintSet.TOP);
            layoutParams.connect(startId, ConstraintSet.BOTTOM, refId,
                    ConstraintSet.BOTTOM, topToParent);
        }
        layoutParams.applyTo(binding.timeLineClipLayout);
    }

    private double computeScale() {
        // Example: player width 1080 and video width 608 give scale ≈ 1.776. If the player height
        // times that scale exceeds the window's decor view height, the scale becomes decor height
        // divided by player height instead. An equal width returns 1.
        int videoWidth = binding.playerView.getWidth();
        double scale = 1;
        if (videoWidth != VideoLayout.getInstance().getWidth()) {
            // 本次放大率 = 播放器宽度/视频显示宽度
            scale = binding.playerView.getWidth() * 1.0 / VideoLayout.getInstance().getWidth();
            // 比较屏幕高度，防止视频高度超出屏幕
            int height = (int)(binding.playerView.getHeight()*scale);
            if (null != getActivity() && height > getActivity().getWindow().getDecorView().getHeight()) {
                // 根据屏幕高度重新计算放大率---固定计算高度
                scale = getActivity().getWindow().getDecorView().getHeight() * 1.0 / binding.playerView.getHeight();
            }
        }
        return scale;
    }

    /**
     * 将两个 View 的同一侧边约束在一起。
     */
    private void connectViews(View startView, View endView, ConstraintLayout parentLayout, int side, int margin) {
        // Clones the parent's constraints first, so only the one connection on the given side
        // changes.
        ConstraintSet containerSet = new ConstraintSet();
        containerSet.clone(parentLayout);
        containerSet.connect(startView.getId(), side, endView.getId(), side, margin);
        containerSet.applyTo(parentLayout);
    }

    // 添加音频，完成后在音轨上显示波形
    public void startRecognize(String path, long duration) {
        // The result arrives through onRecognizeResult, which moves it onto the UI thread before
        // onMusicAdded uses the views.
        binding.emptyButton.setVisibility(View.GONE);
        viewModel.addAudio(path, duration, this::onRecognizeResult);
    }

    private void onRecognizeResult(Object[] objects) {
        // A detached fragment drops the result.
        if (null == getActivity()) {
            return;
        }
        getActivity().runOnUiThread(() -> onMusicAdded(objects));
    }

    private void onCaptionResult(Object[] params) {
        // Exactly two values are expected; they are passed on with the player's duration to the
        // audio-mix callback.
        if (null == params || params.length != 2) {
            LogUtils.logMessage(logTag, "turn to caption recognize error");
            return;
        }
        viewModel.getAudioMixCallback().onResult(params[0], params[1], playerViewModel.getDuration());
    }

    private void refreshCaptions() {
        // The caption track is cleared and then refilled; each caption the view model loads comes
        // back through onCaptionMoved.
        if (binding.captionFunctionRadio.isChecked()) {
            binding.emptyButton.setVisibility(View.GONE);
        }
        binding.loadingLayout.setVisibility(View.GONE);
        binding.captionTimeline.removeAllMovedView();
        viewModel.loadCaptionList(params -> onCaptionMoved(params));
    }

    private void onMusicAdded(Object[] params) {
        // Checking the audio radio switches to the audio tab before the waveform is added. params
        // must hold the waveform list, two Integers and the ClipTimeData, in that order.
        binding.audioFunctionRadio.setChecked(true);
        showMusicMode();
        if (params.length < 4) {
            return;
        }
        addWaveView((List<Float>)params[0], (Integer)params[1], (Integer)params[2], (ClipTimeData) params[3]);
    }

    private void onCaptionMoved(Object[] params) {
        // Called once per loaded caption, so the caption mode controls are refreshed while
        // loading. params must hold a ClipTimeData and its text.
        if (binding.captionFunctionRadio.isChecked()) {
            showCaptionMode();
        }
        if (null == params || 0 == params.length) {
            return;
        }
        if (params.length < 2) {
            return;
        }
        addCaptionView((ClipTimeData) params[0], (String) params[1]);
    }

    // 更新播放进度
    private void updatePosition(long position) {
        // In full screen only the seek bar and its label change. Otherwise the timeline label
        // changes, the track scrolls smoothly while playing, and the add/edit button follows the
        // caption at the new position.
        viewModel.setPlaying(!ClipEngine.getInstance().isPaused());
        viewModel.setCurrentPosition(position);
        if (fullScreen) {
            binding.fullTimeSeekBar.setProgress ((int)position);
            binding.allTimeText.setText(TimeUtils.formatShortTime(position/1000));
        } else {
            binding.totalTimeText.setText(TimeUtils.formatShortTime(position/1000));
            if (!ClipEngine.getInstance().isPaused()) {
                scrollToPosition(position, true);
            }
            updateAddCaptionButton();
        }
        // While paused the player itself seeks, so the shown frame follows scrubbing and seeks
        // that do not come from playback.
        if (ClipEngine.getInstance().isPaused()) {
            playerViewModel.seekTo(position);
        }
    }

    public void scrollToPosition(long position, boolean smooth) {
        // Smooth scrolling is used for playback; the instant scrollTo is used when leaving full
        // screen.
        if (smooth) {
            binding.timeLineScrollView.smoothScrollTo(
                    FrameTimeConverter.getInstance().timeToFrames(position), 0);
        } else {
            binding.timeLineScrollView.scrollTo(
                    FrameTimeConverter.getInstance().timeToFrames(position), 0);
        }
    }

    /**
     * 显示水印并按其位置摆放，超出播放器左边或上边时改为靠右或靠下摆放。
     * @param isWaterMarkRight 是否超出边界
     * @param item    水印信息
     */
    private void updateWatermarkPosition(boolean isWaterMarkRight, ClipVideoViewModel.ClipItemInfo item,
                                         boolean isHorizontal) {
        // All offsets use a 12 px inset. Example: videoLeftOffset 236 and offsetX 20 give 236 + 20
        // - 12 = 244 ≥ 0, so the watermark is anchored at the start with margin 244. Only when
        // offset plus offsetX is under 12 does it switch to an end anchor with margin player width
        // - watermark width - 12.
        binding.watermarkView.setVisibility(View.VISIBLE);
        if (isWaterMarkRight) {
            boolean isLeftOut = (videoLeftOffset + item.offsetX - 12 < 0);
            boolean isTopOut = (item.offsetY - 12 < 0);
            int updateX, updateY;
            if (isLeftOut) {
                updateX = binding.playerView.getWidth() - binding.watermarkView.getWidth();
            } else {
                updateX = videoLeftOffset + item.offsetX;
            }
            updateX -= 12;
            int mode = isLeftOut ? ConstraintSet.END : ConstraintSet.START;
            if (isTopOut) {
                updateY = binding.playerView.getHeight() - binding.watermarkView.getHeight();
            } else {
                updateY = item.offsetY;
            }
            updateY -= 12;
            // Top anchoring is used when isHorizontal and not isTopOut, or when isTopOut and not
            // isHorizontal; the other two combinations anchor the bottom.
            boolean vertMode = (isHorizontal && !isTopOut) || (!isHorizontal && isTopOut);
            int vertPos = vertMode ? ConstraintSet.TOP : ConstraintSet.BOTTOM;

            ConstraintSet layoutParams = new ConstraintSet();
            layoutParams.clone(binding.timeLineClipLayout);
            // All constraints of the watermark are cleared, so none of the previous anchors
            // survive.
            layoutParams.clear(R.id.tv_watermark_view);
            layoutParams.connect(R.id.tv_watermark_view, mode, R.id.caption_player_view,
                    mode, updateX);
            layoutParams.connect(R.id.tv_watermark_view, vertPos, R.id.caption_player_view,
                    vertPos, updateY);
            layoutParams.applyTo(binding.timeLineClipLayout);
        } else {
            // Without an edge overflow, placeWatermark is used directly with the same 12 px inset;
            // the direction is true when the video is taller than it is wide.
            placeWatermark(item.offsetX - 12 + videoLeftOffset, item.offsetY - 12,
                    VideoLayout.getInstance().getHeight () > VideoLayout.getInstance().getWidth());
        }
    }

    // 根据水印信息显示或隐藏水印。
    private void applyWatermark(ClipVideoViewModel.ClipItemInfo item) {
        if (item.enabled) {
            // 首次测量需要等待 300 毫秒，后续只需要等待 20 毫秒。
            int waitTime = 300;
            if (binding.watermarkView.getWidth() > 0) {
                waitTime = 20;
            }
            binding.watermarkView.setText(item.text);
            binding.watermarkView.setFontFamily(item.fontId);
            binding.watermarkView.setWatermarkStyle(item.watermark);
            binding.watermarkView.setVisibility(View.GONE);
            boolean isHorizontal = VideoLayout.getInstance().getHeight() > VideoLayout.getInstance().getWidth();
            // Text size is sizeRatio times the video height when the video is taller than wide,
            // and times the width otherwise. Example: ratio 0.05 on a video 608 wide and 342 high
            // gives 30.4.
            binding.watermarkView.setTextSize((float)(item.sizeRatio *
                    (isHorizontal ? VideoLayout.getInstance().getHeight() : VideoLayout.getInstance().getWidth())));
            // 延时等待测量完成后再调整位置
            boolean isWatermarkRight = (null == binding.watermarkView.getWaterItem()) && (videoLeftOffset +
                    item.offsetX - 12 < 0 || (item.offsetY - 12 < 0) );
            binding.watermarkView.postDelayed(() ->
                    updateWatermarkPosition(isWatermarkRight, item, isHorizontal), waitTime);
        } else {
            binding.watermarkView.setVisibility(View.GONE);
        }
    }

    private static void seekPlayer(Long position) {
        // Observer target for the player view model's position; it forwards each value to
        // ClipEngine with mode 0.
        ClipEngine.getInstance().seekTo(position, 0);
    }

    private void scheduleLayoutCheck() {
        // The first check waits 400 ms, when the runnable is created; later checks wait 100 ms.
        int timerVal = 100;
        if (null == layoutRunnable) {
             timerVal = 400;
             layoutRunnable = this::updateVideoLayout;
        }
        binding.playerViewContentLayout.removeCallbacks(layoutRunnable);
        binding.playerViewContentLayout.postDelayed(layoutRunnable, timerVal);
    }

    private void onSurfaceLayoutChange(View view, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Unchanged bounds still schedule a check when the surface has a height but
        // videoLeftOffset has not been computed yet. Any change in bounds always schedules one.
        if (left == oldLeft && top == oldTop && right == oldRight && bottom == oldBottom) {
            if (bottom - top != 0 && videoLeftOffset < 0) {
                scheduleLayoutCheck();
            }
        } else {
            scheduleLayoutCheck();
        }
    }

    /**
     * -1 until updateVideoLayout first runs; after that, the horizontal gap between the player
     * view edge and the video surface.
     */
    private int videoLeftOffset = -1;  // 视频左面和屏幕左面的偏移量

    private void onBuyVipClick (TipsDialog dialog, View view) {
        // Passes its key string to WindowUtils.ignoreIfEmpty and opens VipActivity before closing
        // the dialog.
        WindowUtils.ignoreIfEmpty("clickBuyVipNoMark");
        startActivity(new Intent (getActivity(), VipActivity.class));
        dialog.dismiss();
    }

    private void onContinueExportClick (TipsDialog dialog, View view) {
        // Exports as the user is, without VIP, then closes the dialog.
        WindowUtils.ignoreIfEmpty("clickContinueExport");

        exportVideo();
        dialog.dismiss();
    }

    private static void onDialogClose (TipsDialog tipsDialog, View view) {
        tipsDialog.dismiss();
    }

    public void checkExportWatermark() {
        if (null == getContext()) {
            return;
        }
        if (null == getActivity()) {
            return;
        }
        // Non-VIP users get a dialog with continue-export and open-VIP choices; VIP users go
        // straight to exportVideo. checkEmptyCaption and the pause below run in both cases, before
        // any dialog choice is made.
        if (!VipUtil.isVip()) {
            WindowUtils.ignoreIfEmpty("showVIPNoMarkExport");
            TipsDialog tipsDialog = new TipsDialog(getActivity(), R.layout.dialog_warm_tips_with_cancel);
            tipsDialog.setContent(R.string.text_vip_clip_non_belong_watermark);
            tipsDialog.setLeftText(R.string.label_continue_to_export);
            tipsDialog.setLeftOnClickListener(view -> onContinueExportClick(tipsDialog, view));
            tipsDialog.setRightText(R.string.label_open_vip);
            tipsDialog.setRightOnClickListener(view -> onBuyVipClick(tipsDialog, view));
            tipsDialog.setCloseOnClickListener(view -> onDialogClose(tipsDialog, view));
            tipsDialog.show();
        } else {
            exportVideo();
        }
        viewModel.checkEmptyCaption();
        // 暂停播放
        ClipEngine.getInstance().setPaused(true, 2);
    }

    // 分辨率较大时弹出清晰度选择，否则直接导出
    private void exportVideo() {
        // Size comes from ThumbnailManager first. If that is missing, an audio file gets [0, 0]
        // and ends in the error toast, and anything else is measured by VideoUtil.
        int[] size = ThumbnailManager.getInstance().getFrameSize(playerViewModel.getMediaFile().getPath());
        if (size == null) {
            if (StringUtils2.isAudioFile(playerViewModel.getMediaFile().getPath())) {
                size = new int[2];
            } else {
                size = VideoUtil.getVideoSize(playerViewModel.getMediaFile());
            }
        }
        if (size[0] != 0 && size[1] != 0) {
            // Example: 1920×1080 has a short side of 1080 > 720 and opens the resolution dialog;
            // 1280×720 exports directly at quality 20 and its own size.
            if (Math.min(size[1], size[0]) > 720) {
                WindowUtils.ignoreIfEmpty("showExportSetWin");
                ExportSettingDialog dialog = new ExportSettingDialog(getActivity());
                dialog.setContentView(R.layout.dialog_export_video);
                dialog.setVideoSize(size[0], size[1]);
                dialog.show();
            } else {
                startExportActivity(20, size[0], size[1]);
            }
            return;
        }
        Toast.makeText(getContext(), R.string.tips_export_error, Toast.LENGTH_SHORT).show();
    }

    private void initDialogs() {
        // Both dialogs need a context; the VIP tips dialog is built only for non-VIP users.
        if (getActivity() == null || getContext() == null) {
            return;
        }
        createLoadingDialog();
        if (!VipUtil.isVip()) {
            createVipTipsDialog();
        }
    }

    private void createLoadingDialog() {
        if (null == getContext()) {
            return;
        }
        // Transparent window background, and it is not dismissed by an outside touch.
        loadingDialog = new Dialog(getContext());
        loadingDialog.setContentView(R.layout.dialog_loading_with_tips);
        if (null != loadingDialog.getWindow()) {
            loadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        loadingDialog.setCanceledOnTouchOutside(false);
    }

    private void createVipTipsDialog() {
        if (null == getContext()) {
            return;
        }
        // Content is not set here; showLanguageVipTip fills it in just before showing.
        tipsDialog = new TipsDialog(getContext(), R.layout.dialog_warm_tips_with_cancel);
        tipsDialog.setLeftText(R.string.cancel);
        tipsDialog.setRightText(R.string.label_open_vip);
        tipsDialog.setRightOnClickListener(this::onVipClick);
        tipsDialog.setLeftOnClickListener(this::onCancelClick);
        tipsDialog.setCloseOnClickListener(this::onWarmTipsClose);
    }

    private void onVipClick(View view) {
        // The dialog's current content tells which prompt is open. The language prompt reports
        // "translate_language" as the source page and anything else reports "NoMarkExport".
        String languageLock = getString(R.string.label_language_need_vip);
        String tipsMessage = tipsDialog.getContent();
        boolean isLanguage = languageLock.equals(tipsMessage);
        Intent intent = new Intent(getActivity(), VipActivity.class);
        intent.putExtra("extra_source_page", isLanguage ? "translate_language" : "NoMarkExport");
        startActivity(intent);
        tipsDialog.dismiss();
    }

    private void onCancelClick(View view) {
        tipsDialog.dismiss();
    }

    private void showLanguageVipTip() {
        tipsDialog.setContent(R.string.label_language_need_vip);
        tipsDialog.show();
    }

    private void onWarmTipsClose(View view) {
        tipsDialog.dismiss();
    }

    public void onVipSuccess(VipSuccessEvent event) {
        // The watermark is disabled for every VIP success. The caption editor refreshes its
        // translation state only for the two listed event types, and only while it is visible.
        viewModel.disableWatermark();
        if ("translate_language".equals(event.type) ||
                "effect_preview_dialog".equals(event.type)) {
            Fragment cf = getChildFragmentManager().findFragmentByTag("ClipEditCaptionFragment");
            if (cf != null && !cf.isHidden()) {
                ((ClipEditCaptionFragment)cf).refreshTranslationState();
            }
        }
    }

    private static void onEmptyClick(View view) {
    }

    private void onAddButtonClick(View view) {
        if (getActivity() == null) {
            return;
        }
        // The clock is paused before either action. The audio branch starts ChooseAudioActivity
        // with request code 9 from the host activity, so the result goes to the activity, not to
        // this fragment.
        ClipEngine.getInstance().setPaused(true, 2);
        if (binding.audioFunctionRadio.isChecked()) {
            WindowUtils.ignoreIfEmpty("clickAddMusicBtn");
            Intent intent = new Intent(getContext(), ChooseAudioActivity.class);
            Objects.requireNonNull(getActivity()).startActivityForResult(intent, 9);
        } else if (binding.captionFunctionRadio.isChecked()) {
            WindowUtils.ignoreIfEmpty("clickAddCaptionBtn");
            // This local shadows the callback field and only decides whether onCaptionResult is
            // passed on; the audio-mix callback itself is not handed to startCaptionRecognize.
            ResultCallback callback = viewModel.hasAudioClips() ? viewModel.getAudioMixCallback() : null;
            this.callback.startCaptionRecognize(playerViewModel.getMediaFile(),
                    playerViewModel.getDuration(), callback != null ? this::onCaptionResult : null);
        } else {
            binding.emptyButton.setVisibility(View.GONE);
        }
    }

    public boolean onBackPressedHandled() {
        // 全屏状态下，返回键处理为退出全屏
        if (fullScreen) {
            setFullScreen(false);
            return true;
        }
        return closeCaptionPanel();
    }

    private boolean closeCaptionPanel() {
        if (null == getContext()) {
            return false;
        }
        Fragment cf = getChildFragmentManager().findFragmentByTag("ClipEditCaptionFragment");
        // The editor is not hidden here; the view model's flag is set and closing is left to
        // whatever reacts to it. Returns false when no editor is visible, so the host can handle
        // back itself.
        if (cf != null && !cf.isHidden()) {
            viewModel.setFlagTrue();
            return true;
        }
        return false;
    }

    private void updateAddCaptionButton() {
        // Only the caption tab changes the button. With a caption at the current position it reads
        // "edit" and is not selected; otherwise it reads "add" and is selected.
        if (binding.captionFunctionRadio.isChecked()) {
            if (viewModel.hasCurrentCaption()) {
                binding.functionEditButton.setText(R.string.edit_caption);
                binding.functionEditButton.setSelected(false);
            } else {
                binding.functionEditButton.setText(R.string.label_add_caption);
                binding.functionEditButton.setSelected(true);
            }
        }
    }

    private void updateCursor(int x, int y, boolean show) {
        if (show) {
            // The pointer is shown only for x strictly between 0 and the content layout's right
            // edge; any other x hides it.
            if (x > 0 && x < binding.playerViewContentLayout.getRight()) {
                if (binding.viewPointer.getVisibility() == View.VISIBLE) {
                    if (x != binding.viewPointer.getX()) {
                        binding.viewPointer.setX(x);
                    }
                } else {
                    binding.viewPointer.setX(x);
                    binding.viewPointer.setVisibility(View.VISIBLE);
                }
            } else {
                binding.viewPointer.setVisibility(View.GONE);
            }
        } else {
            binding.viewPointer.setVisibility(View.GONE);
        }
    }

    // 波形绘制
    private void addWaveView(List<Float> data, int width, int height, ClipTimeData item) {
        // The clip sits on the audio track from btInClip to btInClip plus its duration, both
        // converted to pixels. The height argument and width - height - duration are also passed
        // through timeToFrames, so they are treated as times in milliseconds.
        FrameTimeConverter timeConverter = FrameTimeConverter.getInstance();
        WaveFormView childView = new WaveFormView(getContext(), data, width,
                timeConverter.timeToFrames(height), timeConverter.timeToFrames(width - height - item.getDuration()));
        childView.setProportionInHeight(0.6f);
        childView.setStrokeWidth((float) timeConverter.framesToScale(50));
        childView.setBackgroundColor(R.color.colorWaveViewColor, R.color.colorWaveViewColorDark, R.color.colorWaveViewColor);
        // The view is registered with its ClipTimeData in the view model before being added, so
        // timeline callbacks can map it back to its clip.
        viewModel.putClipData(childView, item);
        binding.audioTimeline.addMovedView(timeConverter.timeToFrames(item.getBtInClip()),
                timeConverter.timeToFrames(item.getBtInClip() + item.getDuration()), childView);
    }

    private void addCaptionView(ClipTimeData item, String text) {
        // Placed like a waveform, from btInClip to btInClip plus duration; its text is stored but
        // not drawn on the track.
        CaptionMoveView childView = new CaptionMoveView(getContext());
        childView.setBackgroundColor(R.color.colorMovedCaptionColor,
                R.color.colorMovedCaptionColor, R.color.colorMovedCaptionColor);
        childView.setShowText(false);
        childView.setText(text);
        viewModel.putClipData(childView, item);
        FrameTimeConverter timeConverter = FrameTimeConverter.getInstance();
        binding.captionTimeline.addMovedView(timeConverter.timeToFrames(item.getBtInClip()),
                timeConverter.timeToFrames(item.getBtInClip() + item.getDuration()), childView);
    }

    /**
     * Read by updatePosition, updateVideoLayout and the clock listener to pick the full-screen or
     * timeline controls.
     */
    private boolean fullScreen;
    private void setFullScreen(boolean isFull) {
        // The clock is always paused first, so full screen opens and closes paused.
        ClipEngine.getInstance().setPaused(true, 2);
        this.fullScreen = isFull;
        if (isFull) {
            viewModel.requestSave();
            ClipEngine.getInstance().setSyncEnabled(false);
            if (null != callback) {
                callback.onEnterFullScreen();
            }
            scale = computeScale();
            // With scale 1 the player size does not change, so the previews are refreshed at once.
            // Otherwise only the controls are switched here, and the watermark and caption
            // previews are left to the layout pass that the surface size change triggers through
            // updateVideoLayout.
            if (scale == 1) {
                binding.getRoot().post(() -> showFullScreenControls());
            } else {
                binding.getRoot().post(() -> onFullScreenReady());
            }
        } else {
            // Clock sync is restored to match the audio tab, the same rule that showMusicMode and
            // showCaptionMode apply.
            ClipEngine.getInstance().setSyncEnabled(binding.audioFunctionRadio.isChecked());
            if (null != callback) {
                callback.onExitFullScreen();
            }
            setControlsVisible(false);
            if (scale == 1) {
                binding.selectCaptionContentLayout.post(() -> resetPlayerUi());
            }
        }
    }

    /**
     * Posted by updateVideoLayout when the player is in full screen and the surface size has not
     * changed.
     */
    private void resetPlayerState() {
        setControlsVisible(true);
        viewModel.refreshWatermarkInfo();
        viewModel.refreshCaptionPreviews();
    }

    private void showFullScreenControls() {
        setControlsVisible(true);
        viewModel.refreshWatermarkInfo();
        viewModel.refreshCaptionPreviews();
    }

    private void onFullScreenReady() {
        setControlsVisible(true);
    }

    private void resetPlayerUi() {
        viewModel.refreshWatermarkInfo();
        viewModel.refreshCaptionPreviews();
    }

    private void startExportActivity(int exportQuality, int targetWidth, int targetHeight) {
        if (null == getActivity()) {
            return;
        }
        // The save is forced before the intent is built, so the export reads the latest edits. The
        // result returns to the host activity under request code 3.
        viewModel.requestSaveImmediate();
        Intent exportIntent = viewModel.buildExportIntent(targetWidth);
        // fontSizeOnVideoWidth carries the preview video width, against which caption sizes were
        // set; targetVideoWidth and targetVideoHeight carry the export size.
        exportIntent.putExtra("fontSizeOnVideoWidth", VideoLayout.getInstance().getWidth());
        exportIntent.putExtra("targetVideoWidth", targetWidth);
        exportIntent.putExtra("targetVideoHeight", targetHeight);
        exportIntent.putExtra("targetVideoQuality", exportQuality);
        exportIntent.putExtra("video_file", playerViewModel.getMediaFile());
        exportIntent.setClass(getActivity(), ExportVideoActivity.class);
        getActivity().startActivityForResult(exportIntent, 3);
    }

    private void setControlsVisible(boolean enter) {
        if (null == getContext()) {
            return;
        }
        if (enter) {
            // Entering closes any open caption editor. Leaving jumps the timeline, without
            // animation, to the clock position.
            closeCaptionPanel();
        } else {
            scrollToPosition(ClipEngine.getInstance().getPosition(), false);
        }
        // fullScreen is already set by the caller, so updatePosition drives either the seek bar or
        // the timeline label.
        updatePosition (ClipEngine.getInstance().getPosition());
        // All four overlays are hidden; the preview refreshes that follow show them again.
        binding.captionText.setVisibility(View.GONE);
        binding.captionTextTrans.setVisibility(View.GONE);
        binding.captionEffectText.setVisibility(View.GONE );
        binding.watermarkView.setVisibility(View.GONE);
        binding.selectCaptionContentLayout.setVisibility(enter ? View.GONE : View.VISIBLE);
        binding.showFullScreenIcon.setVisibility(enter ? View.GONE : View.VISIBLE);
        binding.fullControlLayout.setVisibility(enter ? View.VISIBLE : View.GONE);
    }

    private void showCaptionTab(int tabIndex) {
        if (getActivity() == null || getContext() == null) {
            return;
        }
        ClipEngine.getInstance().setPaused(true, 2);
        // Tab 3 is refused with a tip when shouldHoldPlayback is false, and nothing else changes.
        if (3 == tabIndex && !viewModel.shouldHoldPlayback()) {
            showBilingualTip ();
            return;
        }

        // Tab 1 outlines both text captions and marks the effect caption; tab 2 outlines only the
        // text captions; tab 3 marks only the effect caption.
        switch (tabIndex) {
            case 1:
                binding.captionText.setBackground(ContextCompat.getDrawable(getContext(),
                        R.drawable.shape_rectangle_white_storke_1dp));
                binding.captionTextTrans.setBackground(ContextCompat.getDrawable(getContext(),
                        R.drawable.shape_rectangle_white_storke_1dp));
                binding.captionEffectText.setRedBackground (true);
                break;
            case 2:
                binding.captionText.setBackground(ContextCompat.getDrawable(getContext(),
                        R.drawable.shape_rectangle_white_storke_1dp));
                binding.captionTextTrans.setBackground(ContextCompat.getDrawable(getContext(),
                        R.drawable.shape_rectangle_white_storke_1dp));
                break;
            case 3:
                binding.captionEffectText.setRedBackground (true);
                break;
        }

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ClipEditCaptionFragment captionFragment;
        Fragment cf = fm.findFragmentByTag("ClipEditCaptionFragment");
        // The editor is created once under its tag, and only a newly created editor gets the close
        // listener.
        if (cf == null) {
            captionFragment = new ClipEditCaptionFragment();
            ft.add(R.id.fragment_caption_tab, captionFragment, "ClipEditCaptionFragment");
            setCaptionEditorListener(captionFragment);
        } else {
            captionFragment = (ClipEditCaptionFragment)cf;
        }
        // 显示. Committed now, so a newly added editor has its views before showTab uses them.
        ft.show(captionFragment);
        // Committed at once so that showTab below works on an editor that is already attached.
        ft.commitNowAllowingStateLoss();
        // Makes room for the editor panel before it is shown; onCaptionEditorClosed undoes this
        // with layoutForFullScreen(false).
        layoutForFullScreen(true);
        captionFragment.showTab(tabIndex);
        binding.fragmentCaptionTab.setVisibility(View.VISIBLE);
        viewModel.syncCaptionOrder();
    }

    private void setCaptionEditorListener(ClipEditCaptionFragment captionFragment) {
        captionFragment.setEditCallback(params -> onCaptionEditorClosed(params));
    }

    // 字幕编辑面板关闭后恢复字幕背景和布局
    private void onCaptionEditorClosed(Object[] params) {
        // Reverses the highlights set by showCaptionTab and restores the normal player layout.
        binding.captionTextTrans.setBackground(ContextCompat.getDrawable(getContext(), android.R.color.transparent));
        binding.captionText.setBackground(ContextCompat.getDrawable(getContext(), android.R.color.transparent));
        binding.captionEffectText.setRedBackground(false);
        layoutForFullScreen(false);
        viewModel.syncCaptionOrder();
    }

    private void layoutForFullScreen(boolean isFull) {
        // true is used while the caption editor panel is open, false when it closes. The player
        // area takes the video's height and the full-screen icon moves above the panel.
        ConstraintSet rootCst = new ConstraintSet();
        rootCst.clone(binding.playerViewContentLayout);
        if (isFull) {
            rootCst.clear(R.id.iv_show_full_screen, ConstraintSet.BOTTOM);
            rootCst.connect(R.id.iv_show_full_screen, ConstraintSet.BOTTOM,
                    R.id.fragment_caption_tab, ConstraintSet.TOP, 0);
            rootCst.clear(R.id.layout_player_view_content, ConstraintSet.TOP);
            rootCst.constrainHeight(R.id.layout_player_view_content,
                    VideoLayout.getInstance().getHeight());
            // For a video wider than tall, the player bottom sits 12 px above the panel and
            // caption_player_view loses its top constraint.
            if (VideoLayout.getInstance().getWidth() > VideoLayout.getInstance().getHeight()) {
                rootCst.connect(R.id.layout_player_view_content, ConstraintSet.BOTTOM,
                        R.id.fragment_caption_tab, ConstraintSet.TOP,
                        12);
                rootCst.applyTo(binding.playerViewContentLayout);
                ConstraintSet svCst = new ConstraintSet();
                svCst.clone(binding.timeLineClipLayout);
                svCst.clear(R.id.caption_player_view, ConstraintSet.TOP);
                svCst.applyTo(binding.timeLineClipLayout);
            } else {
                rootCst.applyTo(binding.playerViewContentLayout);
                View anchorView = null;
                // The anchor is the lower of the visible text captions; if none is visible, the
                // effect caption is used.
                if (binding.captionText.getVisibility() == View.VISIBLE ||
                        binding.captionTextTrans.getVisibility() == View.VISIBLE) {
                    if (binding.captionText.getVisibility() == View.GONE) {
                        anchorView = binding.captionTextTrans;
                    } else if (binding.captionTextTrans.getVisibility() == View.GONE) {
                        anchorView = binding.captionText;
                    } else if (binding.captionText.getBottom() > binding.captionTextTrans.getBottom()) {
                        anchorView = binding.captionText;
                    } else {
                        anchorView = binding.captionTextTrans;
                    }
                } else if (binding.captionEffectText.getVisibility() == View.VISIBLE ){
                    anchorView = binding.captionEffectText;
                }
                // 字幕底部被编辑面板遮挡时，上移播放区域
                if (null != anchorView) {
                    View finalAnchorView = anchorView;
                    Runnable captionHandler = new Runnable() {
                        @Override
                        public void run() {
                            if (binding.fragmentCaptionTab.getHeight() > 0) {
                                // Example: anchor bottom 900 and panel top 820 give a bottom
                                // margin of 900 - 820 + 10 = 90, lifting the caption 10 px clear
                                // of the panel.
                                if (finalAnchorView.getBottom() > binding.fragmentCaptionTab.getTop()) {
                                    ConstraintSet capCst = new ConstraintSet();
                                    capCst.clone(binding.playerViewContentLayout);
                                    capCst.connect(R.id.layout_player_view_content, ConstraintSet.BOTTOM,
                                            R.id.layout_timeline_clip, ConstraintSet.TOP, finalAnchorView.getBottom() - binding.fragmentCaptionTab.getTop() + 10);
                                    capCst.applyTo(binding.playerViewContentLayout);
                                }
                            } else {
                                // The panel has no height until it is laid out, so the check
                                // repeats every 50 ms until it has one.
                                binding.fragmentCaptionTab.postDelayed(this, 50);
                            }
                        }
                    };
                    binding.fragmentCaptionTab.postDelayed(captionHandler, 50);
                }
            }
        } else {
            rootCst.clear(R.id.iv_show_full_screen, ConstraintSet.BOTTOM);
            rootCst.connect(R.id.iv_show_full_screen, ConstraintSet.BOTTOM,
                    R.id.layout_timeline_clip, ConstraintSet.TOP,
                    DisplayUtils.dpToPx(13));
            // Height 0 with top and bottom constraints lets the player fill the space between the
            // parent top and the timeline.
            rootCst.constrainHeight(R.id.layout_player_view_content, 0);
            rootCst.connect(R.id.layout_player_view_content, ConstraintSet.TOP, 0, ConstraintSet.TOP);
            rootCst.connect(R.id.layout_player_view_content, ConstraintSet.BOTTOM,
                    R.id.layout_timeline_clip, ConstraintSet.TOP, 0);
            rootCst.applyTo(binding.playerViewContentLayout);
            // 宽大于高时恢复播放器顶部约束
            if (VideoLayout.getInstance().getWidth() > VideoLayout.getInstance().getHeight()) {
                // Restores the top constraint that the wide-video branch above cleared.
                ConstraintSet svCst = new ConstraintSet();
                svCst.clone(binding.timeLineClipLayout);
                svCst.connect(R.id.caption_player_view, ConstraintSet.TOP, 0, ConstraintSet.TOP);
                svCst.applyTo(binding.timeLineClipLayout);
            }
        }
    }


    private void onEmptyCaptionAdded(Object[] params) {
        // params must hold the ClipTimeData and its text. Shorter arrays are only logged.
        if (params.length < 2) {
            LogUtils.logMessage(logTag, "mClipVideoViewModel.addEmptyCaption params.length < 2");
            return;
        }
        // The empty button and loading view are hidden and the caption controls shown before the
        // new block is added.
        binding.emptyButton.setVisibility(View.GONE);
        binding.loadingLayout.setVisibility(View.GONE);
        binding.captionControlLayout.setVisibility(View.VISIBLE);
        addCaptionView((ClipTimeData) params[0], (String) params[1]);
    }

    private void onCaptionAddedResult(Object[] params) {
        // Expects the waveform list or null, two Integers and the ClipTimeData; shorter arrays are
        // ignored.
        if (params.length < 4) {
            return;
        }
        if (null == params[0]) {
            addWaveView(null, (Integer)params[1], (Integer)params[2], (ClipTimeData) params[3]);
        } else {
            addWaveView((List<Float>)params[0], (Integer)params[1], (Integer)params[2], (ClipTimeData) params[3]);
        }
    }

    private void selectCaptionView() {
        binding.captionTimeline.setStateToSelected(true);
    }

    private void onAddCaptionClick(View view) {
        // With no caption at the current position, an empty one is requested first; its block
        // arrives through onEmptyCaptionAdded.
        if (!viewModel.hasCurrentCaption()) {
            WindowUtils.ignoreIfEmpty("clickAddCaption");
            requestEmptyCaption();
        } else {
            WindowUtils.ignoreIfEmpty("clickEditCaptionBtn");
        }
        // The centre view is chosen at once, while its selection is posted so that it runs after
        // the current message.
        binding.captionTimeline.chooseCenterView();
        binding.captionTimeline.post(this::selectCaptionView);
        updateAddCaptionButton();
        showCaptionTab(1);
    }

    private void requestEmptyCaption() {
        viewModel.sendCurrentCaption(params -> onEmptyCaptionAdded(params));
    }

    private void onCaptionTemplateClick(View view) {
        showCaptionTab(2);
        WindowUtils.ignoreIfEmpty("clickCaptionTemplateBtn");
    }

    private void onEffectClick(View view) {
        showCaptionTab(3);
        WindowUtils.ignoreIfEmpty("clickCaptionEffectBtn");
    }

    private void onEditAllClick(View view) {
        if (null == getContext() || null == getActivity()) {
            return;
        }
        // 点击全部编辑，先取消所有选中的字幕
        viewModel.checkEmptyCaption();
        // The view model builds the intent, and the batch editor is started from the host activity
        // with request code 1.
        Intent intent = viewModel.buildEditIntent();
        intent.putExtra(ClipRecognizeFragment.VIDEO_FILE_KEY, playerViewModel.getMediaFile());
        intent.setClass(getContext(), BatchEditActivity.class);
        getActivity().startActivityForResult(intent, 1);
        WindowUtils.ignoreIfEmpty("clickEditAllBtn");
    }

    private void onFunctionChecked(RadioGroup radioGroup, int selectId) {
        // Switching tabs first deselects clips on both tracks.
        binding.captionTimeline.cancelSelected();
        binding.audioTimeline.cancelSelected();
        if (selectId == R.id.rb_function_select_audio) {
            showMusicMode();
            WindowUtils.ignoreIfEmpty("clickMusicBtn");
        } else if (selectId == R.id.rb_function_select_caption) {
            showCaptionMode();
            WindowUtils.ignoreIfEmpty("clickCaptionBtn");
        }
    }

    // show music mode. with background music functions.
    private void showMusicMode() {
        // Clock sync is on in music mode and off in caption mode.
        ClipEngine.getInstance().setSyncEnabled(true);
        binding.loadingLayout.setVisibility(View.GONE);
        if (!viewModel.hasAudioClips()) {
            binding.emptyButton.setVisibility(View.VISIBLE);
            binding.emptyButton.setText(R.string.text_add_music);
            binding.emptyButton.setSelected(false);
            binding.audioControlLayout.setVisibility(View.GONE);
        } else {
            binding.emptyButton.setVisibility(View.GONE);
            binding.audioControlLayout.setVisibility(View.VISIBLE);
        }
        binding.captionTimeline.setVisibility(View.GONE);
        binding.audioTimeline.setVisibility(View.VISIBLE);
        binding.captionControlLayout.setVisibility(View.GONE);
    }

    // show caption mode. with caption functions.
    private void showCaptionMode() {
        ClipEngine.getInstance().setSyncEnabled(false);
        // No captions shows the add-caption button; temporarily hidden captions show the loading
        // view; otherwise the caption controls are shown.
        if (!viewModel.hasCaptionOrder()) {
            binding.audioControlLayout.setVisibility(View.GONE);
            binding.captionControlLayout.setVisibility(View.GONE);
            binding.loadingLayout.setVisibility(View.GONE);
            binding.emptyButton.setVisibility(View.VISIBLE);
            binding.emptyButton.setText(R.string.label_add_caption);
            binding.emptyButton.setSelected(true);
        } else if (viewModel.isTemporarilyHidden()) {
            binding.captionControlLayout.setVisibility(View.GONE);
            binding.emptyButton.setVisibility(View.GONE);
            binding.loadingLayout.setVisibility(View.VISIBLE);
        } else {
            binding.captionControlLayout.setVisibility(View.VISIBLE);
            binding.emptyButton.setVisibility(View.GONE);
            binding.loadingLayout.setVisibility(View.GONE);
        }
        binding.captionTimeline.setVisibility(View.VISIBLE);
        binding.audioTimeline.setVisibility(View.GONE);
        // The audio controls are hidden in every branch, including any that were shown earlier.
        binding.audioControlLayout.setVisibility(View.GONE);
        updateAddCaptionButton();
    }

    // 全屏点击播放 ICON 事件
    private static void onFullScreenPlayClick(View view) {
        WindowUtils.ignoreIfEmpty("clickFullScreenPlayBtn");
        // Mode 2 is the same value the other user-driven pauses and resumes pass.
        ClipEngine.getInstance().setPaused(false, 2);
    }

    private void onFullScreenStopClick(View view) {
        // fullPlayIcon is gone only while playing in full screen, as the clock listener sets it,
        // so taps while paused do nothing here.
        if (binding.fullPlayIcon.getVisibility() == View.GONE) {
            // 播放按钮隐藏时说明正在播放
            WindowUtils.ignoreIfEmpty("clickFullScreenStopBtn");
            ClipEngine.getInstance().setPaused(true, 2);
        }
    }

    private void onExitFullScreenClick(View view) {
        setFullScreen(false);
    }

    private void onSmallScreenClick(View view) {
        WindowUtils.ignoreIfEmpty("clickSmallScreenBtn");
        setFullScreen(false);
    }

    private void onFullScreenClick(View view) {
        setFullScreen(true);
        WindowUtils.ignoreIfEmpty("clickFullScreenBtn");
    }

    private void onVoiceClick(View view) {
        playerViewModel.toggleVolume();
    }

    private void onPlayPauseClick(View view) {
        // The key passed to WindowUtils.ignoreIfEmpty is chosen after the toggle, so it reflects
        // the new state.
        ClipEngine.getInstance().setPaused(!ClipEngine.getInstance().isPaused(), 2);
        binding.captionTimeline.cancelSelected();
        binding.audioTimeline.cancelSelected();
        WindowUtils.ignoreIfEmpty(ClipEngine.getInstance().isPaused() ? "clickEditStopBtn" : "clickEditPlayBtn");
    }

    // 处理水印的移动事件
    private boolean onWatermarkTouch(View view, MotionEvent event) {
        if (null == getContext()) {
            return true;
        }
        // When the video is taller than wide, the vertical position is measured from the player
        // top; otherwise it is measured from the player bottom and grows as the finger moves up.
        boolean isImageLand = VideoLayout.getInstance().getHeight() > VideoLayout.getInstance().getWidth();
        ClipEngine.getInstance().setPaused(true, 2);
        // Touch-down records the finger and the view's start, and draws a white outline while
        // dragging.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownPos[0] = (int) event.getRawX();
            touchDownPos[1] = (int) event.getRawY();
            int[] location = new int[2];
            binding.watermarkView.getLocationOnScreen(location);
            touchOriginX = location[0];
            touchOriginTop = binding.watermarkView.getTop() - binding.playerView.getTop();
            touchOriginBottom = binding.playerView.getBottom() - binding.watermarkView.getBottom();
            binding.watermarkView.setBackground(ContextCompat.getDrawable(getContext(),
                    R.drawable.shape_rectangle_white_storke_1dp));
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            int startX = (int) event.getRawX() - touchDownPos[0] + touchOriginX;
            int startY;
            if (isImageLand) {
                startY = touchOriginTop + (int) event.getRawY() - touchDownPos[1];
            } else {
                startY = touchOriginBottom - (int) event.getRawY() + touchDownPos[1];
            }
            // Example: player width 1080 and video width 608 put the right limit at (1080 + 608) /
            // 2 = 844 minus the watermark width, so the whole watermark stays over the video.
            startX = Math.min(Math.max(startX, videoLeftOffset),    //左边界最小为视频左边界
                    (binding.playerView.getWidth() + VideoLayout.getInstance().getWidth()) / 2 -
                    binding.watermarkView.getWidth());                  //右边界为视频右边界减去水印宽度
            //垂直方向边界为视频上下边界
            startY = Math.min(Math.max(0, startY), VideoLayout.getInstance().getHeight() -
                    binding.watermarkView.getHeight());
            placeWatermark(startX, startY, isImageLand);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            int startX = (int) event.getRawX() - touchDownPos[0] + touchOriginX;
            int startY;
            if (VideoLayout.getInstance().getHeight() > VideoLayout.getInstance().getWidth()) {
                startY = touchOriginTop + (int) event.getRawY() - touchDownPos[1];
            } else {
                startY = touchOriginBottom - (int) event.getRawY() + touchDownPos[1];
            }
            startX = Math.min(Math.max(startX, videoLeftOffset), //左边界最小为视频左边界
                    (binding.playerView.getWidth() + VideoLayout.getInstance().getWidth()) / 2 -
                            binding.watermarkView.getWidth());
            //右边界为视频右边界减去水印宽度
            startY = Math.min(Math.max(0, startY), VideoLayout.getInstance().getHeight() -
                    binding.watermarkView.getHeight());                    //垂直方向边界为视频上下边界
            startY = Math.max(0, startY);
            placeWatermark(startX, startY, isImageLand);
            // The stored offsets add back the 12 px that applyWatermark and
            // updateWatermarkPosition subtract, and offsetX becomes relative to the video's left
            // edge.
            int offsetY, bottomOffsetY;
            if (isImageLand) {
                offsetY = startY + 12;
                bottomOffsetY = binding.playerView.getHeight() - startY - binding.watermarkView.getHeight() + 12;
            } else {
                offsetY = binding.playerView.getHeight() - startY - binding.watermarkView.getHeight() + 12;
                bottomOffsetY = startY + 12;
            }
            int offsetX = startX - videoLeftOffset + 12;
            // 确保水印位置是正数
            offsetY = Math.max(0, offsetY);
            bottomOffsetY = Math.max(0, bottomOffsetY);
            // Both the top and bottom offsets are sent, so the view model has the position for
            // either anchoring.
            viewModel.updateWatermark(offsetX, offsetY, bottomOffsetY);
            binding.horizontalGuideLine.setVisibility(View.GONE);
            binding.watermarkView.setBackground(ContextCompat.getDrawable(getContext(),
                    android.R.color.transparent));
        }
        return true;
    }

    // 处理字幕显示。
    private void applyCaptionState(ClipVideoViewModel.ClipState state) {
        // type 1 updates only the main line, 2 only the translation line, and 3 both. Any
        // other value changes nothing.
        if (state.textPreview) {
            if (state.type == 1) {
                applySubtitle (state, false);
            } else if (state.type == 2) {
                applySubtitle (state, true);
            } else if (state.type == 3) {
                applySubtitle (state, false);
                applySubtitle (state, true);
            }
        } else {
            applyEffectCaption(state);
        }
    }

    private void applySubtitle(ClipVideoViewModel.ClipState state, boolean isTrans) {
        // Null fields in the edit, or a null edit, leave the current text, size, font and style
        // untouched.
        ClipVideoViewModel.ClipEdit info = state.edit;
        // isTrans true selects the translation view and its translationText. False selects the
        // main caption view and text.
        CaptionTextView tv = isTrans ? binding.captionTextTrans : binding.captionText;
        if (info != null) {
            if (info.translationText != null && isTrans) {
                tv.setCaptionText(info.translationText);
            } else if (info.text != null && !isTrans) {
                tv.setCaptionText(info.text);
            }
            if (info.fontSize != null) {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, info.fontSize);
            }
            if (info.fontId != null) {
                tv.setFontFamily(info.fontId);
            }
            if (info.themeId != null) {
                tv.setCaptionStyle(info.themeId);
            }
        }
        // A null visibility leaves the view as it is.
        if (state.visible != null) {
            tv.setVisibility(state.visible ? View.VISIBLE : View.GONE);
        }
        // When centerHorizontal is null, no repositioning is done at all, offsetY included.
        if (state.centerHorizontal != null) {
            int id = tv.getId();
            ConstraintSet tmpSet = new ConstraintSet();
            tmpSet.clone(binding.timeLineClipLayout);
            tmpSet.clear(id, ConstraintSet.END);
            tmpSet.clear(id, ConstraintSet.START);
            if (state.centerHorizontal) {
                tmpSet.connect(id, ConstraintSet.START, R.id.caption_player_view, ConstraintSet.START);
                tmpSet.connect(id, ConstraintSet.END, R.id.caption_player_view, ConstraintSet.END);
            } else {
                // The stored offsetX is relative to the video, so videoLeftOffset is added to make
                // it relative to the player view.
                tmpSet.connect(id, ConstraintSet.START, R.id.caption_player_view, ConstraintSet.START, state.offsetX + videoLeftOffset);
            }
            if (state.offsetY != null) {
                tmpSet.clear(id, ConstraintSet.TOP);
                tmpSet.clear(id, ConstraintSet.BOTTOM);
                // The translation line is anchored by its top and the main line by its bottom,
                // matching how onTextTouch measures each while dragging.
                if (isTrans) {
                    tmpSet.connect(id, ConstraintSet.TOP, R.id.caption_player_view, ConstraintSet.TOP, state.offsetY);
                } else {
                    tmpSet.connect(id, ConstraintSet.BOTTOM, R.id.caption_player_view, ConstraintSet.BOTTOM, state.offsetY);
                }
            }
            tmpSet.applyTo(binding.timeLineClipLayout);
        }
        tv.requestLayout();
        tv.invalidate();
    }

    private void applyEffectCaption(ClipVideoViewModel.ClipState state) {
        ClipVideoViewModel.ClipRegion region = state.region;
        Boolean showState = state.visible;
        // A hidden state stops here without touching the bitmap; a null visibility continues.
        if  (showState != null) {
            binding.captionEffectText.setVisibility( showState ? View.VISIBLE : View.GONE);
            if (!state.visible) {
                return;
            }
        }
        if (region == null) {
            return;
        }
        // No pixels clears the bitmap and leaves the constraints as they were.
        if (region.pixels == null) {
            binding.captionEffectText.setBitmapPixels(null, 0, 0);
        } else {
            // The same video inset as videoLeftOffset, computed fresh from the current sizes.
            int offsetX = (binding.playerView.getWidth() - VideoLayout.getInstance().getWidth())/2;
            // bitmapSize's right and bottom are passed as the bitmap dimensions, and its left and
            // top as the bitmap position.
            binding.captionEffectText.setBitmapPixels(region.pixels, region.bitmapSize.right, region.bitmapSize.bottom);
            binding.captionEffectText.setLineAndBitmapPosition(region.linePosition, region.bitmapSize.left, region.bitmapSize.top);
            int id = binding.captionEffectText.getId();
            ConstraintSet tmpSet = new ConstraintSet();
            tmpSet.clone(binding.timeLineClipLayout);
            tmpSet.clear(id);
            tmpSet.connect(id, ConstraintSet.START, R.id.caption_player_view,
                    ConstraintSet.START, binding.captionEffectText.getViewPositionLeft() + offsetX);
            tmpSet.connect(id, ConstraintSet.TOP, R.id.caption_player_view,
                    ConstraintSet.TOP, binding.captionEffectText.getViewPositionTop());
            tmpSet.applyTo(binding.timeLineClipLayout);
        }
    }

    // 创建 ViewModel 并监听播放、字幕和水印状态。
    private void initViewModels() {
        if (getActivity() == null) {
            return;
        }
        // Both view models are scoped to this fragment, so a recreated view reuses them.
        viewModel = new ViewModelProvider(this).get(ClipVideoViewModel.class);
        playerViewModel = new ViewModelProvider(this).get(PlayerViewModel.class);
        if (getContext() != null && getActivity() != null) {
            // Host setup and initialize run only on the first creation of each view model; later
            // creations attach observers only.
            if (playerViewModel.hasNoHost()) {
                playerViewModel.initLiveData();
                playerViewModel.setHost(this);
            }
            // 恢复时设置播放位置
            if (viewModel.hasNoVideoId()) {
                viewModel.initialize(pendingPosition, playerViewModel);
            }
        }
        // Each observer is tied to the view lifecycle, so it stops when the view is destroyed.
        playerViewModel.observeDuration(getViewLifecycleOwner(),
                v -> setupTimeline(v));
        playerViewModel.observePlayState(this.getViewLifecycleOwner(),
                s -> onPlayerStateChanged(s));
        // Player positions are forwarded to the clock through seekPlayer.
        playerViewModel.observePosition(this.getViewLifecycleOwner(), ClipVideoFragment::seekPlayer);
        playerViewModel.observeVolume(this.getViewLifecycleOwner(), v -> onVolumeChanged(v));
        // The player view model also observes the fragment's own lifecycle.
        getLifecycle().addObserver(playerViewModel);
        binding.setViewModel(playerViewModel);

        viewModel.observeCommand(getViewLifecycleOwner(), s -> handleCommand(s));
        viewModel.observeAction(getViewLifecycleOwner(), this::handleAction);
        viewModel.observeClipState(getViewLifecycleOwner (), this::applyCaptionState);
        viewModel.observeClipInfo(getViewLifecycleOwner(), this::applyWatermark);

        // Both tracks share the same data callback from the view model.
        binding.audioTimeline.setViewDataManager(viewModel.getTimelineCallback());
        binding.captionTimeline.setViewDataManager(viewModel.getTimelineCallback());
    }

    private void handleCommand(int value) {
        if (getActivity() == null) {
            return;
        }
        switch (value) {
            // Command 2 rebuilds the audio track from the view model's clips, and command 4
            // reloads captions.
            case ClipVideoViewModel.FLAG_2:
                binding.audioTimeline.removeAllMovedView();
                viewModel.loadAudioClips(params -> onCaptionAddedResult(params));
                break;
            case ClipVideoViewModel.FLAG_4:
                binding.loadingLayout.setVisibility(View.GONE);
                refreshCaptions();
                break;
            case ClipVideoViewModel.FLAG_8:
                viewModel.refreshWatermarkInfo();
                break;
            case ClipVideoViewModel.FLAG_64:
                binding.loadingLayout.setVisibility(View.VISIBLE);
                break;
            case 132:
                viewModel.prepareCaptionConfigs();
                break;
            case ClipVideoViewModel.FLAG_8192:
                // Commands 8192 and 16384 both close the dialogs; the first then shows the network
                // error and the second finishes the activity.
                loadingDialog.dismiss();
                if (tipsDialog != null) {
                    tipsDialog.dismiss();
                }
                showNetworkErrorDialog();
                break;
            case ClipVideoViewModel.FLAG_16384:
                loadingDialog.dismiss();
                if (tipsDialog != null) {
                    tipsDialog.dismiss();
                }
                getActivity().finish();
                break;
            case ClipVideoViewModel.FLAG_32768:
                // Only the first 32768 after loading, while the dialog is still showing, switches
                // to caption mode; later ones do nothing.
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                    showCaptionMode();
                    binding.captionFunctionRadio.setChecked(true);
                }
                break;
            default:
                // Any other value is ignored.
                return;
        }
    }

    private void handleAction(Integer value) {
        switch (value) {
            case ClipVideoViewModel.ACTION_1:
                binding.captionTimeline.deleteCaptureView();
                break;
            case ClipVideoViewModel.ACTION_2:
                binding.captionTimeline.changeCurrentView(
                        viewModel.getCurrentCaptionText(false));
                break;
            case ClipVideoViewModel.ACTION_3:
                DownloadService.start(getContext());
                break;
            case ClipVideoViewModel.ACTION_4:
                // With a temporary subtitle file the link reads "reset lyric begin time".
                // Otherwise ASR recognition shows "search song manually" and anything else
                // "research lyric". Every case then opens openSongSearch.
                if (viewModel.hasTempSubtitleFile()) {
                    binding.linkResetLyricBeginTimeText.setText(R.string.label_reset_lyric_begin_time);
                } else {
                    binding.linkResetLyricBeginTimeText.setText(viewModel.isAsrRecognition() ?
                            R.string.text_btn_search_song_manually : R.string.label_research_lyric);
                }
                binding.linkResetLyricBeginTimeText.setVisibility(View.VISIBLE);
                binding.linkResetLyricBeginTimeText.setOnClickListener(this::onAdjustTimeClick);
                break;
            case ClipVideoViewModel.ACTION_5:
                showLanguageVipTip();
                break;
            default:
                break;
        }
    }

    private void onAdjustTimeClick (View view) {
        openSongSearch ();
    }

    private void openSongSearch() {
        if (null == getActivity()) {
            return;
        }
        Intent intent = viewModel.buildEditorIntent();
        // A temporary subtitle file goes to SongLyricActivity; otherwise SongSearchActivity. Both
        // start from the host activity with request code 6.
        if (viewModel.hasTempSubtitleFile()) {
            WindowUtils.ignoreIfEmpty("clickAdjustTimeFromEditCaptionPage");
            intent.setClass(getActivity(), SongLyricActivity.class);
        } else {
            intent.setClass (getActivity(), SongSearchActivity.class);
            if (viewModel.isAsrRecognition()){
                WindowUtils.ignoreIfEmpty("clickSearchSongFromEditPage");
            }
        }
        intent.putExtra("extra_from_caption_edit_activity", true);
        getActivity ().startActivityForResult(intent, 6);
    }

    private void showBilingualTip () {
        if (null == getActivity()) {
            return;
        }
        // A new dialog is built on each call and closes on its button, a back press or an outside
        // touch.
        TipsDialog tipsDialog = new TipsDialog(getActivity(), R.layout.dialog_tips_i_ikow);
        tipsDialog.setContent(R.string.text_effect_non_support_bilingual);
        tipsDialog.setRightOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipsDialog.dismiss();
            }
        });
        tipsDialog.setCancelable(true);
        tipsDialog.setCanceledOnTouchOutside(true);
        tipsDialog.show();
    }

    private void showNetworkErrorDialog () {
        if (getActivity() == null) {
            return;
        }
        // The dialog cannot be cancelled; its only button finishes the host activity.
        if (null == networkDialog) {
            networkDialog = new Dialog(getActivity());
            networkDialog.setContentView(R.layout.dialog_network_unstainable);
            Objects.requireNonNull(networkDialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
            networkDialog.setCanceledOnTouchOutside(false);
            networkDialog.setCancelable(false);
            networkDialog.findViewById(R.id.tv_i_know).setOnClickListener(this::onNetworkErrorOk);
        }
        networkDialog.show();
    }

    private void onNetworkErrorOk (View view) {
        if (getActivity() == null) {
            return;
        }
        getActivity ().finish();
        networkDialog.dismiss();
    }

    private void onVolumeChanged(Integer volume) {
        // 根据音量切换原声按钮的图标和文字
        viewModel.setVideoVolume(volume);
        // Any positive volume shows the open-voice icon with the close label; 0 or less shows the
        // closed icon with the open label.
        if (volume > 0) {
            binding.videoVoiceIcon.setImageResource(R.drawable.icon_voice_open);
            binding.voiceText.setText(R.string.text_close_video_voice);
        } else {
            binding.videoVoiceIcon.setImageResource(R.drawable.icon_voice_close);
            binding.voiceText.setText(R.string.text_open_video_voice);
        }
    }

    private void onPlayerStateChanged(int playState) {
        switch (playState) {
            case PlayerViewModel.STATE_PREPARING:
                // On preparing, the player is attached and the surface's layout changes are routed
                // to onSurfaceLayoutChange, which drives updateVideoLayout.
                binding.playerView.setPlayer(playerViewModel.getPlayer());
                if (binding.playerView.getVideoSurfaceView() == null) {
                    return;
                }
                binding.playerView.getVideoSurfaceView().addOnLayoutChangeListener(this::onSurfaceLayoutChange);
                break;
            case PlayerViewModel.STATE_PLAYING:
                // Player play and pause events move the clock with mode 0, unlike the user
                // actions, which pass 2.
                ClipEngine.getInstance().setPaused(false, 0);
                break;
            case PlayerViewModel.STATE_PAUSED:
                ClipEngine.getInstance().setPaused(true, 0);
                break;
            case PlayerViewModel.STATE_BUFFERING:
                // Buffering calls startPlayer, and the ended state calls the clock's onBuffered.
                playerViewModel.startPlayer(getContext());
                break;
            case PlayerViewModel.STATE_ENDED:
                ClipEngine.getInstance().onBuffered();
                break;
            default:
                break;
        }
    }

    private void initPlayerListener() {
        // Allocated here because onCreateView runs this before any touch can arrive.
        touchDownPos = new int[2];
        this.fullScreen = false;
        ClipEngine.getInstance().setListener(new ClipEngine.PlayerClockListener() {
            @Override
            public void onPausedChanged(boolean paused) {
                if (paused) {
                    binding.playButtonIcon.setImageResource(R.drawable.white_bofang);
                    viewModel.setPlaying(false);
                    playerViewModel.setPlaying(false);
                } else {
                    binding.playButtonIcon.setImageResource(R.drawable.white_zanbting);
                    viewModel.setPlaying(true);
                    // The player is resumed only while the clock position is within the media
                    // duration.
                    if (ClipEngine.getInstance().getPosition() <= playerViewModel.getDuration()) {
                        playerViewModel.setPlaying(true);
                    }
                }
                // The full-screen play icon follows the paused state only in full screen.
                if (fullScreen) {
                    if (paused) {
                        binding.fullPlayIcon.setVisibility(View.VISIBLE);
                    } else {
                        binding.fullPlayIcon.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onPositionChanged(long position, int mode) {
                // Mode 0 takes the full updatePosition path and hides viewBlack. Other modes clear
                // the time label, update the view model, scroll only while playing, and show
                // viewBlack over the video.
                if (0 == mode) {
                    updatePosition (position);
                    binding.viewBlack.setVisibility(View.GONE);
                } else {
                    binding.totalTimeText.setText("");
                    viewModel.setPlaying(!ClipEngine.getInstance().isPaused());
                    viewModel.setCurrentPosition(position);
                    if (!ClipEngine.getInstance().isPaused()) {
                        scrollToPosition(position, true);
                    }
                    binding.viewBlack.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private boolean onTouchFirstText(View view, MotionEvent event) {
        return onTextTouch(view, event, false);
    }

    private boolean onTouchSecondText(View view, MotionEvent event) {
        return onTextTouch(view, event, true);
    }

    // 拖动字幕：isTrans 为 true 时按顶部定位，否则按底部定位；靠近中线时吸附居中。
    private boolean onTextTouch(View view, MotionEvent event, boolean isTrans) {
        if (getContext() == null) {
            return true;
        }
        ClipEngine.getInstance().setPaused(true, 2);
        // The handler is attached only to CaptionTextView views, so the cast holds.
        CaptionTextView textView = (CaptionTextView)view;
        int id = view.getId();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownPos[0] = (int) event.getRawX();
            touchDownPos[1] = (int) event.getRawY();
            int[] location = new int[2];
            textView.getLocationOnScreen(location);
            touchOriginX = location[0];
            touchOriginTop = textView.getTop() - binding.playerView.getTop();
            touchOriginBottom = binding.playerView.getBottom() - textView.getBottom();
            textView.setBackground(ContextCompat.getDrawable(getContext(),
                    R.drawable.shape_rectangle_white_storke_1dp));
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            int startX = (int) event.getRawX() - touchDownPos[0] + touchOriginX;
            int startY;
            if (isTrans) {
                startY = touchOriginTop + (int) event.getRawY() - touchDownPos[1];
            } else {
                startY = touchOriginBottom - (int) event.getRawY() + touchDownPos[1];
            }
            // The horizontal range is the video's width less half the padding on each side.
            // Example: offset 236, padding 40, video 608, text 300 on a 1080 player allow startX
            // from 256 to 844 - 300 - 20 = 524.
            startX = Math.min(Math.max(startX, videoLeftOffset + VideoLayout.getInstance().getPadding()/2),
                    (binding.playerView.getWidth() + VideoLayout.getInstance().getWidth()) / 2 - textView.getWidth()
                         - VideoLayout.getInstance().getPadding()/2);                    //右边界为视频右边界减去字幕文本宽度
            //垂直方向边界为视频上下边界
            startY = Math.min(Math.max(0, startY), VideoLayout.getInstance().getHeight() - textView.getHeight());
            // 判定 guide 是否显示
            boolean adjustX = (Math.abs(textView.getWidth()/2 + startX - binding.playerView.getWidth()/2) < 24);
            if (adjustX) {
                binding.horizontalGuideLine.setVisibility(View.VISIBLE);
                startX = 0;
            } else {
                binding.horizontalGuideLine.setVisibility(View.GONE);
            }
            ConstraintSet layoutParams = new ConstraintSet();
            layoutParams.clone(binding.timeLineClipLayout);
            layoutParams.clear(id, ConstraintSet.END);
            layoutParams.connect(id, ConstraintSet.START, R.id.caption_player_view,
                    ConstraintSet.START, startX);
            if (adjustX) {
                layoutParams.connect(id, ConstraintSet.END, R.id.caption_player_view,
                        ConstraintSet.END);
            }
            if (isTrans) {
                layoutParams.clear(id, ConstraintSet.BOTTOM);
                layoutParams.connect(id, ConstraintSet.TOP, R.id.caption_player_view,
                        ConstraintSet.TOP, startY);
            } else {
                layoutParams.clear(id, ConstraintSet.TOP);
                layoutParams.connect(id, ConstraintSet.BOTTOM, R.id.caption_player_view,
                        ConstraintSet.BOTTOM, startY);
            }
            layoutParams.applyTo(binding.timeLineClipLayout);

        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            int startX = (int) event.getRawX() - touchDownPos[0] + touchOriginX;
            int startY;
            if (isTrans) {
                startY = touchOriginTop + (int) event.getRawY() - touchDownPos[1];
            } else {
                startY = touchOriginBottom - (int) event.getRawY() + touchDownPos[1];
            }
            startX = Math.min(Math.max(startX, videoLeftOffset  + VideoLayout.getInstance().getPadding()/2),
                    (binding.playerView.getWidth() + VideoLayout.getInstance().getWidth()) / 2 - textView.getWidth()
                            - VideoLayout.getInstance().getPadding()/2);                    //右边界为视频右边界减去字幕文本宽度
            //垂直方向边界为视频上下边界
            startY = Math.min(Math.max(0, startY), VideoLayout.getInstance().getHeight() - textView.getHeight());
            // The extra floor at 0 covers a text taller than the video, where the upper limit is
            // negative.
            startY = Math.max(0, startY);
            boolean adjustX = (Math.abs(textView.getWidth()/2 + startX - binding.playerView.getWidth()/2) < 24);
            if (adjustX) {
                binding.horizontalGuideLine.setVisibility(View.VISIBLE);
                startX = 0;
            } else {
                binding.horizontalGuideLine.setVisibility(View.GONE);
            }
            ConstraintSet layoutParams = new ConstraintSet();
            layoutParams.clone(binding.timeLineClipLayout);
            layoutParams.clear(id, ConstraintSet.END);
            layoutParams.connect(id, ConstraintSet.START, R.id.caption_player_view,
                    ConstraintSet.START, startX);
            if (adjustX) {
                layoutParams.connect(id, ConstraintSet.END, R.id.caption_player_view,
                        ConstraintSet.END);
            }
            if (isTrans) {
                layoutParams.clear(id, ConstraintSet.BOTTOM);
                layoutParams.connect(id, ConstraintSet.TOP, R.id.caption_player_view,
                        ConstraintSet.TOP, startY);
            } else {
                layoutParams.clear(id, ConstraintSet.TOP);
                layoutParams.connect(id, ConstraintSet.BOTTOM, R.id.caption_player_view,
                        ConstraintSet.BOTTOM, startY);
            }
            layoutParams.applyTo(binding.timeLineClipLayout);
            // Both the top-based and the bottom-based offset are computed for either anchor.
            // Example: player height 600, text 60, translation startY 100 give offsetY 100 and
            // lowY 440.
            int offsetY, lowY;
            if (isTrans) {
                offsetY = startY;
                lowY = binding.playerView.getHeight() - startY - textView.getHeight();
            } else {
                offsetY = binding.playerView.getHeight() - startY - textView.getHeight();
                lowY = startY;
            }
            // Relative to the video's left edge. When snapped, startX is 0, and the report below
            // sends -1 instead of a horizontal percentage.
            int offsetX = startX - videoLeftOffset;
            viewModel.updateCaptionStyleWithFlags(offsetX, offsetY, lowY, adjustX, isTrans);
            binding.horizontalGuideLine.setVisibility(View.GONE);
            textView.setBackground(ContextCompat.getDrawable(getContext(), android.R.color.transparent));
            // Percentages of the video width and the player height, floored at 0. Example: offsetX
            // 152 on a 608 px video gives 25.0.
            double posX = (double) offsetX / VideoLayout.getInstance().getWidth() * 100.0;
            double posY = (double) offsetY / binding.playerView.getHeight () * 100.0;
            posX = Math.max(0,posX);
            posY = Math.max(0,posY);
            if (adjustX) {
                WindowUtils.reportCaptionLocation(-1, posY);
            } else {
                WindowUtils.reportCaptionLocation(posX, posY);
            }
        }
        return true;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindListeners() {
        binding.playButtonIcon.setOnClickListener(this::onPlayPauseClick);
        // The caption tab is checked before the listener is attached: the view model is not set up
        // yet, and caption mode is shown when loading ends (event 32768).
        binding.functionRadioGroup.check(R.id.rb_function_select_caption);
        binding.functionRadioGroup.setOnCheckedChangeListener(this::onFunctionChecked);
        binding.emptyButton.setOnClickListener(this::onAddButtonClick);
        // One callback serves both tracks: it reports the centre position, scrolls the timeline
        // and forwards long-press positions.
        MovedTrackViewGroup.IHorizontalScroll scrollCallback = new MovedTrackViewGroup.IHorizontalScroll() {
            @Override
            public int getCenterPosition() {
                return binding.timeLineScrollView.getCurrentCenterPositionOnScreen();
            }

            @Override
            public void longPressBoardPos(int x, int y, boolean show) {
                if (binding.audioFunctionRadio.isChecked()) {
                    // Track coordinates are shifted by the scroll offset to screen coordinates,
                    // and only the audio tab shows the cursor.
                    x -= binding.timeLineScrollView.getScrollX();
                    y -= binding.timeLineScrollView.getScrollX();
                    updateCursor(x, y, show);
                }
            }

            @Override
            public void stateSelectedChange(boolean isSelected, boolean isVideo) {
            }

            @Override
            public void scrollBy(int dx) {
                binding.timeLineScrollView.scrollBy(dx, 0);
            }
        };
        binding.audioTimeline.setScrollCallback(scrollCallback);
        binding.captionTimeline.setScrollCallback(scrollCallback);
        binding.audioTimeline.setOverlayViewGreen(true);
        binding.functionSplitButton.setOnClickListener(this::onSplitMusicClick);
        binding.functionDeleteButton.setOnClickListener(this::onDeleteMusicClick);
        binding.functionEditButton.setOnClickListener(this::onAddCaptionClick);
        binding.functionTemplateButton.setOnClickListener(this::onCaptionTemplateClick);
        binding.functionEffectButton.setOnClickListener(this::onEffectClick);
        binding.functionBatchButton.setOnClickListener(this::onEditAllClick);
        binding.videoVoiceLayout.setOnClickListener(this::onVoiceClick);

        binding.captionText.setOnTouchListener(this::onTouchFirstText);
        binding.captionTextTrans.setOnTouchListener(this::onTouchSecondText);
        binding.captionEffectText.setOnTouchListener (this::onEffectTouch);
        binding.watermarkView.setOnTouchListener (this::onWatermarkTouch);

        // 全屏相关按钮
        binding.showFullScreenIcon.setOnClickListener(this::onFullScreenClick);
        binding.fullCancelIcon.setOnClickListener(this::onExitFullScreenClick);
        binding.cancelFullScreenIcon.setOnClickListener(this::onSmallScreenClick);
        binding.fullPlayIcon.setOnClickListener(ClipVideoFragment::onFullScreenPlayClick);
        binding.fullControlLayout.setOnClickListener(this::onFullScreenStopClick);
        binding.fullTimeSeekBar.setOnClickListener (ClipVideoFragment::onEmptyClick);
        binding.fullTimeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek. Progress is in milliseconds because setupTimeline sets the
                // maximum to the duration.
                if (fromUser) {
                    playerViewModel.setPlaying(false);
                    ClipEngine.getInstance().setPaused(true, 2);
                    ClipEngine.getInstance().seekTo(progress, 2);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Disable clicks during tracking
                binding.fullCancelIcon.setClickable(false);
                binding.cancelFullScreenIcon.setClickable(false);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Re-enable clicks after tracking
                binding.fullCancelIcon.setClickable(true);
                binding.cancelFullScreenIcon.setClickable(true);
            }
        });

        // 按回调提供的播放区域调整全屏取消按钮的位置
        binding.fullCancelIcon.postDelayed(() -> updateVideoRect(), 300);

        // 缩小字号，直到四个功能按钮能排在一行
        TextPaint editTp = binding.functionEditButton.getPaint();
        // The edit button's add-caption label is the widest measured. Four of them plus three
        // divider heights and eight dp_9 gaps must be narrower than the screen; the size drops 1
        // px at a time until they are.
        float textSize = editTp.getTextSize();
        int maxWidth = (int)editTp.measureText(getString(R.string.label_add_caption));
        int screenWidth = DisplayUtils.getScreenWidth(Application.appContext);
        int bound = getResources ().getDimensionPixelSize(R.dimen.dp_9);
        int padding = getResources().getDimensionPixelSize(R.dimen.divide_line_height)*3 + bound * 8;
        while (maxWidth * 4 + padding >= screenWidth) {
            textSize -= 1;
            editTp.setTextSize(textSize);
            maxWidth = (int)editTp.measureText(getString(R.string.label_add_caption));
        }
        // The one size found is applied to all four buttons, so they match.
        binding.functionEditButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        binding.functionBatchButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        binding.functionEffectButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        binding.functionTemplateButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    private boolean onEffectTouch(View view, MotionEvent event) {
        ClipEngine.getInstance().setPaused(true, 2);
        // The effect caption is always positioned from the player bottom, and touch-down only
        // marks it red.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownPos[0] = (int) event.getRawX();
            touchDownPos[1] = (int) event.getRawY();
            int[] location = new int[2];
            binding.captionEffectText.getLocationOnScreen(location);
            touchOriginX = location[0];
            touchOriginBottom = binding.playerView.getBottom() - binding.captionEffectText.getBottom ();
            binding.captionEffectText.setRedBackground (true);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            int startX = (int) event.getRawX() - touchDownPos[0] + touchOriginX;
            int startY;
            startY = touchOriginBottom - (int) event.getRawY() + touchDownPos[1];
            // The limits include the view's background insets (getBackgroundToView…), so the drawn
            // background, not the whole view, is kept inside the padded video area.
            startX = Math.min(Math.max(startX, videoLeftOffset + VideoLayout.getInstance().getPadding()/2 -
                             binding.captionEffectText.getBackgroundToViewLeft()),
                    (binding.playerView.getWidth() + VideoLayout.getInstance().getWidth()) / 2 -
                            binding.captionEffectText.getWidth() - VideoLayout.getInstance().getPadding()/2 +
                            binding.captionEffectText.getBackgroundToViewRight());
            startY = Math.min(Math.max(-binding.captionEffectText.getBackgroundToViewBottom(), startY),
                    VideoLayout.getInstance().getHeight() - binding.captionEffectText.getHeight() +
                            binding.captionEffectText.getBackgroundToViewTop());
            int txtWidth = binding.captionEffectText.getWidth() - binding.captionEffectText.getBackgroundToViewRight() -
                    binding.captionEffectText.getBackgroundToViewLeft();
            // 判定 guide 是否显示
            boolean adjustX = (Math.abs(binding.captionEffectText.getBackgroundToViewLeft() +
                    startX + txtWidth/2 - binding.playerView.getWidth()/2) < 24);
            // Same 24 px snap rule, measured on the text part without its insets. Example: player
            // 1080, text width 400 and left inset 20 give a snapped startX of (1080 - 400) / 2 -
            // 20 = 320.
            if (adjustX) {
                binding.horizontalGuideLine.setVisibility(View.VISIBLE);
                startX = (binding.playerView.getWidth() - txtWidth) / 2 -
                        binding.captionEffectText.getBackgroundToViewLeft ();
            } else {
                binding.horizontalGuideLine.setVisibility(View.GONE);
            }
            ConstraintSet layoutParams = new ConstraintSet();
            layoutParams.clone(binding.timeLineClipLayout);
            layoutParams.clear(binding.captionEffectText.getId());
            // A negative start margin is turned into an end anchor, and a negative bottom margin
            // into a top anchor, so the view can extend past the player by its insets.
            if (startX >= 0) {
                layoutParams.connect(binding.captionEffectText.getId(), ConstraintSet.START,
                        R.id.caption_player_view, ConstraintSet.START, startX);
            } else {
                layoutParams.connect(binding.captionEffectText.getId(), ConstraintSet.END,
                        R.id.caption_player_view, ConstraintSet.END, binding.playerView.getWidth() -
                                startX - binding.captionEffectText.getWidth());
            }
            if (startY >= 0) {
                layoutParams.connect(binding.captionEffectText.getId(), ConstraintSet.BOTTOM,
                        R.id.caption_player_view, ConstraintSet.BOTTOM, startY);
            } else {
                layoutParams.connect(binding.captionEffectText.getId(), ConstraintSet.TOP, R.id.caption_player_view,
                        ConstraintSet.TOP, binding.playerView.getHeight() - startY -
                                binding.captionEffectText.getHeight());
            }
            layoutParams.applyTo(binding.timeLineClipLayout);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            int startX = (int) event.getRawX() - touchDownPos[0] + touchOriginX;
            int startY;
            startY = touchOriginBottom - (int) event.getRawY() + touchDownPos[1];
            startX = Math.min(Math.max(startX, videoLeftOffset + VideoLayout.getInstance().getPadding()/2 -
                            binding.captionEffectText.getBackgroundToViewLeft()),
                    (binding.playerView.getWidth() + VideoLayout.getInstance().getWidth()) / 2 -
                            binding.captionEffectText.getWidth() - VideoLayout.getInstance().getPadding()/2 +
                            binding.captionEffectText.getBackgroundToViewRight());
            //垂直方向边界为视频上下边界
            startY = Math.min(Math.max(-binding.captionEffectText.getBackgroundToViewBottom(), startY),
                    VideoLayout.getInstance().getHeight() -  binding.captionEffectText.getHeight() +
                            binding.captionEffectText.getBackgroundToViewTop());
            // On release the constraints are not reapplied, so the view keeps the position from
            // the last move; the snap test here uses the inset-adjusted width and only changes the
            // report.
            boolean adjustX = (Math.abs((binding.captionEffectText.getWidth() + binding.captionEffectText.getBackgroundToViewLeft() -
                    binding.captionEffectText.getBackgroundToViewRight())/2 + startX - binding.playerView.getWidth()/2) < 24);
            if (adjustX) {
                binding.horizontalGuideLine.setVisibility(View.VISIBLE);
            } else {
                binding.horizontalGuideLine.setVisibility(View.GONE);
            }
            // The stored offsets refer to the background edges: the bottom inset is added back to
            // the bottom offset, and the left inset is added and the video inset removed for
            // offsetX.
            int bottomOffsetY = startY +
                    binding.captionEffectText.getBackgroundToViewBottom();
            int offsetX = startX +
                    binding.captionEffectText.getBackgroundToViewLeft() - videoLeftOffset;
            touchOriginX = offsetX; // 松开时设置成当下的位置
            binding.horizontalGuideLine.setVisibility(View.GONE);
            binding.captionEffectText.setRedBackground (false);
            // The top offset is read from the view's laid-out top plus its top inset, that is, the
            // position the last move applied.
            int offsetY = binding.captionEffectText.getTop() +
                    binding.captionEffectText.getBackgroundToViewTop();
            viewModel.updateCaptionStyle(offsetX, offsetY, bottomOffsetY, adjustX);
            double posX = (double) offsetX / VideoLayout.getInstance().getWidth() * 100.0;
            double posY = (double) offsetY / binding.playerView.getHeight () * 100.0;
            posX = Math.max(posX, 0);
            posY = Math.max(posY, 0);
            if (adjustX) {
                WindowUtils.reportCaptionLocation(-1, posY);
            } else {
                WindowUtils.reportCaptionLocation(posX, posY);
            }
        }
        return true;
    }

    private void onSplitMusicClick(View view) {
        WindowUtils.ignoreIfEmpty("clickSplitMusicBtn");
        // Splitting needs a selected audio clip; a failed split and a missing selection give
        // different toasts.
        if (binding.audioTimeline.hasChooseCaptureView()) {
            if (!binding.audioTimeline.splitCaptureView()) {
                String msg = getString(R.string.toast_can_not_split_here);
                Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
            }
        } else {
            String msg = getString(R.string.toast_have_no_audio_to_split);
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    private void onDeleteMusicClick(View view) {
        WindowUtils.ignoreIfEmpty("clickDeleteMusicBtn");
        // After a successful delete that leaves no clips, the tab goes back to the add-music
        // button.
        if (!binding.audioTimeline.deleteCaptureView()) {
            String msg = getString(R.string.toast_please_choose_audio_to_delete);
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        } else {
            if (!viewModel.hasAudioClips()) {
                binding.audioControlLayout.setVisibility(View.GONE);
                binding.emptyButton.setVisibility(View.VISIBLE);
                binding.emptyButton.setText(R.string.text_add_music);
                binding.emptyButton.setSelected(false);
            }
        }
    }

    // 按回调提供的播放区域设置全屏取消按钮的大小和位置
    private void updateVideoRect() {
        // Without a callback the icon keeps its layout size. Otherwise it takes the rect's width
        // and height, with left and top as margins.
        if (null == callback) return;
        Rect areaRect = callback.getPlayerRect();
        RelativeLayout.LayoutParams exitCst = (RelativeLayout.LayoutParams) binding.fullCancelIcon.getLayoutParams();
        exitCst.width = areaRect.right - areaRect.left;
        exitCst.height = areaRect.bottom - areaRect.top;
        exitCst.leftMargin = areaRect.left;
        exitCst.topMargin = areaRect.top;
        binding.fullCancelIcon.setLayoutParams(exitCst);
    }

    // 导出清晰度选择弹窗
    public class ExportSettingDialog extends Dialog {
        private TextView bestQualityText;
        private TextView bestSizeText;
        private TextView superHighQualityText;
        private TextView exportButton;
        private ImageView closeButton;
        private LinearLayout standardQualityLayout;
        private LinearLayout bestSizeLayout;
        private ViewGroup superHighQualityLayout;
        /**
         * Zero when a tier is not offered. targetWidth and targetHeight hold the size that the
         * export button passes on, and follow the chosen tier.
         */
        private int standardWidth;
        private int standardHeight;
        private int smallWidth;
        private int smallHeight;
        private int originalWidth;
        private int originalHeight;
        private int targetWidth;
        private int targetHeight;
        /**
         * setVideoSize replaces this with 30, the quality of the original size that it preselects.
         */
        private int quality = 20;

        public ExportSettingDialog(Context context) {
            super(context);
            // Without a window the dialog keeps the default background and cancel behaviour.
            if (getWindow() == null) {
                return;
            }
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            setCanceledOnTouchOutside(true);
            setCancelable(true);
        }

        // 按短边 720 和 1080 计算可选的导出分辨率
        private void computeResolutions(int width, int height) {
            // Tiers are reset first, so a standard tier that does not apply stays 0. Example:
            // 3840×2160 gives 1280×720 and 1920×1080; 1920×1080 gives 1280×720 and no standard
            // tier, since its height is not above 1080. Widths are truncated by the cast.
            standardHeight = 0;
            standardWidth = 0;
            smallHeight = 0;
            smallWidth = 0;
            if (width > height) {
                smallHeight = 720;
                smallWidth = (int) (720 * 1.0F / height * width);
                if (height > 1080) {
                    standardHeight = 1080;
                    standardWidth = (int) (1080 * 1.0F / height * width);
                }
            } else {
                smallWidth = 720;
                smallHeight = (int) (720 * 1.0F / width * height);
                if (width > 1080) {
                    standardWidth = 1080;
                    standardHeight = (int) (1080 * 1.0F / width * height);
                }
            }
            this.originalHeight = height;
            this.originalWidth = width;
        }

        private void onExportClick(View view) {
            // Both branches cancel and export with the current quality and target size; only the
            // name reported to WindowUtils differs.
            if (superHighQualityLayout.isSelected()) {
                cancel();
                WindowUtils.reportStartExport("OriginalQualityExport");
                startExportActivity(quality, targetWidth, targetHeight);
            } else {
                cancel();
                WindowUtils.reportStartExport(ExportConstants.getQualityName(quality));
                startExportActivity(quality, targetWidth, targetHeight);
            }
        }

        private void onCloseClick(View view) {
            cancel();
        }

        private void onSuperHighQualityClick(View view) {
            // Each tier click selects its layout, clears the other two, and sets the target size
            // and the quality: 30 for original, 20 for standard, 10 for small.
            superHighQualityLayout.setSelected(true);
            standardQualityLayout.setSelected(false);
            bestSizeLayout.setSelected(false);
            targetHeight = originalHeight;
            targetWidth = originalWidth;
            quality = 30;
            updateExportButton(30);
        }

        private void onStandardQualityClick(View view) {
            standardQualityLayout.setSelected(true);
            bestSizeLayout.setSelected(false);
            superHighQualityLayout.setSelected(false);
            targetWidth = standardWidth;
            targetHeight = standardHeight;
            quality = 20;
            updateExportButton(20);
        }

        private void onBestSizeClick(View view) {
            superHighQualityLayout.setSelected(false);
            bestSizeLayout.setSelected(true);
            standardQualityLayout.setSelected(false);
            targetWidth = smallWidth;
            targetHeight = smallHeight;
            quality = 10;
            updateExportButton(10);
        }

        public void updateExportButton(int quality) {
            // Sets the export label only; the quality argument does not change the text.
            exportButton.setText(R.string.label_export_btn);
        }

        public void setVideoSize(int width, int height) {
            // All three labels show their sizes, with 0×0 for a missing standard tier. A missing
            // standard tier hides its row.
            computeResolutions(width, height);
            bestQualityText.setText(String.format(ClipVideoFragment.this.getResources().getString(R.string.label_export_resolution),
                    Integer.valueOf(standardWidth), Integer.valueOf(standardHeight)));
            bestSizeText.setText(String.format(ClipVideoFragment.this.getResources().getString(R.string.label_export_resolution),
                    Integer.valueOf(smallWidth), Integer.valueOf(smallHeight)));
            superHighQualityText.setText(String.format(ClipVideoFragment.this.getResources().getString(R.string.label_export_resolution),
                    Integer.valueOf(originalWidth), Integer.valueOf(originalHeight)));
            if (standardHeight != 0 && standardWidth != 0) {
                targetWidth = standardWidth;
                targetHeight = standardHeight;
                standardQualityLayout.setSelected(true);
            } else {
                targetHeight = smallHeight;
                targetWidth = smallWidth;
                standardQualityLayout.setVisibility(View.GONE);
                bestSizeLayout.setSelected(true);
            }
            // 默认选中原画质
            targetWidth = originalWidth;
            targetHeight = originalHeight;
            quality = 30;
            superHighQualityLayout.setSelected(true);
            standardQualityLayout.setSelected(false);
            bestSizeLayout.setSelected(false);
        }

        @Override
        public void setContentView(int layoutResID) {
            // Finds the tier views and wires their clicks. VIP users see the corner badge on the
            // original-quality row.
            super.setContentView(layoutResID);
            bestQualityText = (TextView) findViewById(R.id.tv_resolution_best_quality);
            bestSizeText = (TextView) findViewById(R.id.tv_resolution_best_size);
            superHighQualityText = (TextView) findViewById(R.id.tv_resolution_super_high_quality);
            exportButton = (TextView) findViewById(R.id.btn_export_video);
            exportButton.setOnClickListener(this::onExportClick);
            closeButton = (ImageView) findViewById(R.id.btn_close_window);
            closeButton.setOnClickListener(this::onCloseClick);
            standardQualityLayout = (LinearLayout) findViewById(R.id.layout_standard_video_quality);
            bestSizeLayout = (LinearLayout) findViewById(R.id.layout_best_video_size);
            superHighQualityLayout = (ViewGroup) findViewById(R.id.layout_super_high_quality);
            superHighQualityLayout.setSelected(false);
            superHighQualityLayout.setOnClickListener(this::onSuperHighQualityClick);
            standardQualityLayout.setOnClickListener(this::onStandardQualityClick);
            bestSizeLayout.setOnClickListener(this::onBestSizeClick);
            if (VipUtil.isVip()) {
                ((ImageView) superHighQualityLayout.findViewById(R.id.iv_super_high_tips)).setImageResource(R.drawable.vip_corner);
            }
        }
    }
}
