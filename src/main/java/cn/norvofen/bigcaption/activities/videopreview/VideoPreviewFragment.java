/*
 * Shows the picked video in an ExoPlayer view and offers actions chosen by the EXTRA_PURPOSE
 * intent int: speech, song or OCR recognition, upload, start work or audio extraction. A click
 * shows the shared progress dialog and hands the work to the presenter, and some clicks also keep
 * the screen on. The presenter answers through the view callbacks, which dismiss the dialog and
 * then open PayActivity, SongSearchActivity, OcrActivity or ClipVideoActivity, or finish with a
 * result. The dialog's dismiss listener cancels presenter work and re-enables the buttons, so
 * every dismissal also cancels.
 */
package cn.norvofen.bigcaption.activities.videopreview;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.PayActivity;
import cn.norvofen.bigcaption.activities.clipvideo.ClipVideoActivity;
import cn.norvofen.bigcaption.activities.ocr.OcrActivity;
import cn.norvofen.bigcaption.activities.song.SongSearchActivity;
import cn.norvofen.bigcaption.extendview.CommonDialog;
import cn.norvofen.bigcaption.models.MediaFile;
import cn.norvofen.bigcaption.utils.WindowUtils;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * 视频预览页面
 */
public class VideoPreviewFragment extends Fragment implements VideoPreviewContract.VideoPreviewView {

  private final String logTag = VideoPreviewFragment.class.getSimpleName();

  /**
   * Set through setPresenter. onCreateView and onResume call it without a null check, so it must
   * be set before the view is created.
   */
  public VideoPreviewContract.VideoPreviewPresenter presenter;

  private PlayerView playerView;

  private View songButton;

  private View speechButton;

  private View ocrButton;

  private TextView progressText;

  /**
   * One dialog is reused for every task. setupProgressDialog builds it, and it stays null if the
   * activity was already gone at that point.
   */
  public Dialog progressDialog;

  private ProgressBar progressBar;

  private CommonDialog cannotLoadDialog;

  private ImageView playButton;

  /**
   * 1 means speech, 6 song and 5 OCR. The click handlers set it, and it is sent to PayActivity as
   * extra_recognition_type.
   */
  private int recognitionType;

  /**
   * Posted on playerView after an extraction failure. It is kept in a field so the dismiss
   * listener can remove that same Runnable.
   */
  private Runnable dismissAction;

  public static VideoPreviewFragment newInstance() {
    return new VideoPreviewFragment();
  }

  @Override public void hidePlayButton() {
    playButton.setVisibility(View.GONE);
  }

  @Override public void showPlayButton() {
    playButton.setVisibility(View.VISIBLE);
  }

  /**
   * Dismissing the dialog here also runs cancelWork through the dismiss listener, before the
   * result is set and the activity finishes.
   */
  @Override public void onFinishWithResult(long id, String name, MediaFile
      file, String md5) {
    if (getActivity() == null || getActivity().isFinishing()) {
      return;
    }
    progressDialog.dismiss();
    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    Intent intent = new Intent();
    intent.putExtra("extra_file_id", id);
    intent.putExtra("extra_video_name", name);
    intent.putExtra("extra_video_file", file);
    intent.putExtra("extra_video_md5", md5);
    getActivity().setResult(Activity.RESULT_OK, intent);
    getActivity().finish();
  }

  @Override public void onExtractResult(String result) {
    if (getActivity() == null || getActivity().isFinishing()) {
      return;
    }
    // Runs the handling on the UI thread, so the presenter can call this from any thread.
    getActivity().runOnUiThread(() -> handleExtractResult(result));
  }

  @Override public void setPlayer(SimpleExoPlayer player) {
    playerView.setPlayer(player);
    // Built-in controls are off, so playback is driven only by the play button and touch listener
    // from setupPlayer.
    playerView.setUseController(false);
  }

  /**
   * Hands the extracted audio path back to the caller under CHOOSE_AUDIO_PATH.
   */
  @Override public void onAudioExtracted(String audioPath) {
    progressDialog.dismiss();
    if (getActivity() != null) {
      getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("CHOOSE_AUDIO_PATH", audioPath));
      getActivity().finish();
    }
  }

  public void finishActivity() {
    if (getActivity() != null) {
      getActivity().finish();
    }
  }

  /**
   * The dialog cannot be cancelled and shows only its right button, which closes it and finishes
   * the activity.
   */
  public void setupCannotLoadDialog() {
    cannotLoadDialog = new CommonDialog(getActivity(), R.layout.dialog_common);
    cannotLoadDialog.setContent(getActivity().getString(R.string.cannot_load_video));
    cannotLoadDialog.setCancelable(false);
    cannotLoadDialog.setRightText(R.string.i_know);
    cannotLoadDialog.setLeftText("");
    cannotLoadDialog.hideLeftButton();
    cannotLoadDialog.setRightOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        cannotLoadDialog.dismiss();
        getActivity().finish();
      }
    });
  }

  public void setupProgressDialog() {
    if (getActivity() == null || getActivity().isFinishing()) {
      return;
    }
    progressDialog = new Dialog(getActivity());
    progressDialog.setContentView(R.layout.dialog_progress);
    Objects.requireNonNull(progressDialog.getWindow())
        .setBackgroundDrawableResource(android.R.color.transparent);
    progressDialog.setCanceledOnTouchOutside(false);
    progressDialog.setCancelable(false);

    // Runs on every dismissal: success paths, the 3-second timer, or the user backing out once
    // setProgressActionText made it cancelable. Each time it cancels presenter work and makes the
    // dialog non-cancelable again. It also hides the error icon, re-enables the recognition
    // buttons and drops any pending dismissAction.
    progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override public void onDismiss(DialogInterface dialogInterface) {
        if (getActivity() == null) return;
        if (presenter != null) {
          presenter.cancelWork(getActivity());
          progressDialog.setCancelable(false);
          progressDialog.findViewById(R.id.iv_error).setVisibility(View.GONE);
          if (speechButton != null) {
            speechButton.setClickable(true);
            songButton.setClickable(true);
            ocrButton.setClickable(true);
          }
          if (playerView != null) {
            playerView.removeCallbacks(dismissAction);
          }
        }
      }
    });

    progressBar = progressDialog.findViewById(R.id.pb_progress);
    progressText = progressDialog.findViewById(R.id.tv_progress_percentage);
    TextView progressAction = progressDialog.findViewById(R.id.tv_progress_action);
    progressAction.setText(getString(R.string.preparing));
    // Needs progressBar and progressText from the lines above, and starts the display at 0%.
    updateProgress(0);
    dismissAction = () -> dismissProgressDialog();
  }

  private void dismissProgressDialog () {
    if (getActivity() != null && getContext() != null) {
      progressDialog.dismiss();
    }
  }

  /**
   * Purpose 0 shows the recognition panel and 1 shows only the upload button. Purpose 3 turns
   * tv_next into a start-work button and 4 into an extract-audio button. Other values, such as 2,
   * leave the layout as inflated, and the three recognition buttons are wired in every case.
   */
  public void setupActionButtons(View view) {
    if (getActivity() == null) return;
    int purpose = getActivity().getIntent().getIntExtra("EXTRA_PURPOSE", 0);
    TextView nextAction = (TextView) view.findViewById(R.id.tv_next);
    switch (purpose) {
    case 0:
      nextAction.setVisibility(View.GONE);
      view.findViewById(R.id.layout_submit_video).setVisibility(View.VISIBLE);
      break;
    case 1:
      view.findViewById(R.id.layout_submit_video).setVisibility(View.GONE);
      view.findViewById(R.id.layout_foot_video_preview).setVisibility(View.VISIBLE);
      view.findViewById(R.id.tv_next).setVisibility(View.GONE);
      view.findViewById(R.id.btn_upload_video).setVisibility(View.VISIBLE);
      view.findViewById(R.id.btn_upload_video).setOnClickListener(this::onUploadClick);
      break;
    case 3:
      nextAction.setVisibility(View.VISIBLE);
      view.findViewById(R.id.layout_submit_video).setVisibility(View.GONE);
      nextAction.setOnClickListener(this::onStartWorkClick);
      break;
    case 4:
      WindowUtils.ignoreIfEmpty("clickVideoPreviewMusic");
      nextAction.setVisibility(View.VISIBLE);
      nextAction.setText(R.string.text_extract_audio);
      view.findViewById(R.id.layout_submit_video).setVisibility(View.GONE);
      nextAction.setOnClickListener(this::onExtractMusicClick);
      break;
    default:
      break;
    }
    speechButton = view.findViewById(R.id.tv_submit_speech_recognition);
    speechButton.setOnClickListener(v -> onSpeechRecognitionClick(purpose, v));
    songButton = view.findViewById(R.id.tv_submit_song_recognition);
    songButton.setOnClickListener(v -> onSongRecognitionClick(purpose, v));
    ocrButton = view.findViewById(R.id.tv_submit_ocr_recognition);
    ocrButton.setOnClickListener(v -> onOcrRecognitionClick(purpose, v));
    // playerView and playButton are first assigned here, so this must run before any player
    // callback touches them.
    playerView = view.findViewById(R.id.vv_video_preview);
    playButton = view.findViewById(R.id.iv_video_preview_play);
  }

  /**
   * For example, 42 sets the bar to 42 and the label to "42%". Values are not clamped.
   */
  @Override public void updateProgress(int percent) {
    progressBar.setProgress(percent);
    progressText.setText(percent + "%");
  }

  /**
   * 设置播放监听
   */
  @Override public void setupPlayer() {
    // Rewinds to the start. The touch listener pauses only while the play button is hidden, and it
    // returns false so the touch still reaches the view's own handling.
    playerView.getPlayer().seekTo(0);
    playerView.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View view, MotionEvent motionEvent) {
        if (playButton.getVisibility() == View.GONE) {
          WindowUtils.ignoreIfEmpty("clickVideoPreviewStop");
          playerView.getPlayer().setPlayWhenReady(false);
        }
        return false;
      }
    });
    playButton.setVisibility(View.VISIBLE);
    playButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        WindowUtils.ignoreIfEmpty("clickVideoPreviewPlay");
        playerView.getPlayer().setPlayWhenReady(true);
      }
    });
  }

  @Override public boolean isActive() {
    return this.isAdded();
  }

  @Override public void openPayActivity(long videoId, String audioPath, String videoName,
                                        MediaFile videoFile, String videoMD5, String videoMeta, long videoDuration) {
    if (getActivity() == null || getActivity().isFinishing()) {
      return;
    }
    Intent intent = new Intent(getContext(), PayActivity.class);
    intent.putExtra("extra_recognition_type", recognitionType);
    int[] playerSize = presenter.getPlayerSize();
    // If the presenter's size has a zero width or height, the rendered surface's size is used
    // instead, when a surface exists.
    if (((playerSize[0] == 0) || (playerSize[1] == 0)) && playerView.getVideoSurfaceView() != null) {
      playerSize[0] = playerView.getVideoSurfaceView().getWidth();
      playerSize[1] = playerView.getVideoSurfaceView().getHeight();
    }

    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // The height goes under is_horizontal_video and the width under extra_video_is_portrait.
    intent.putExtra("is_horizontal_video", playerSize[1]);
    intent.putExtra("extra_file_id", videoId);
    intent.putExtra("extra_video_is_portrait", playerSize[0]);
    intent.putExtra("extra_video_name", videoName);
    intent.putExtra("extra_video_file", videoFile);
    intent.putExtra("extra_video_md5", videoMD5);
    intent.putExtra("extra_video_meta", videoMeta);
    intent.putExtra("extra_video_id", getVideoId());
    intent.putExtra("extra_audio_path", audioPath);
    // A negative duration falls back to getVideoDuration, which returns 0 here. Otherwise the
    // value is integer-divided by 1000, so 65400 becomes 65.
    if (videoDuration < 0) {
      intent.putExtra("extra_video_duration", getVideoDuration() / 1000);
    } else {
      intent.putExtra("extra_video_duration", videoDuration / 1000);
    }
    progressDialog.dismiss();
    // getVideoId returns -1 in this class, so the else branch runs. FLAG_ACTIVITY_FORWARD_RESULT
    // hands this activity's pending result to PayActivity before this one finishes. A positive id
    // would instead wait for request 10.
    if (getVideoId() > 0) {
      getActivity().startActivityForResult(intent, 10);
    } else {
      intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
      getActivity().startActivity(intent);
      getActivity().finish();
    }
  }

  private void onUploadClick(View view) {
    progressDialog.show();
    presenter.uploadVideo();
    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  public void startOcrRecognition(int purpose) {
    // OCR skips the progress dialog and the presenter's recognition and goes straight to
    // OcrActivity.
    recognitionType = 5;
    startOcrActivity(presenter.getMediaFile());
  }

  /**
   * Only type 5 continues to SongSearchActivity with the order id as request 12. Any other type
   * just closes the dialog, and goes back only when getVideoId is positive.
   */
  @Override public void onRecognitionTypeResult(Long orderId, int recognitionType) {
    if (getActivity() == null || getActivity().isFinishing()) {
      return;
    }
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
    if (recognitionType != 5) {
      if (getVideoId() > 0) {
        getActivity().onBackPressed();
      }
      return;
    }
    Intent intent = new Intent();
    intent.setClass(getActivity(), SongSearchActivity.class);
    intent.putExtra("extra_order_id", orderId);
    intent.putExtra("extra_from_auto_reco", false);
    getActivity().startActivityForResult(intent, 12);
  }

  /**
   * recognitionType is set by the click handler first. The screen stays on until a result path
   * clears the flag.
   */
  public void startSongRecognition(int purpose) {
    if (getActivity() == null) {
      return;
    }
    progressDialog.show();
    presenter.startRecognition(purpose);
    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }


  /**
   * Extraction runs as startRecognition(4). setProgressActionText also makes the dialog
   * cancelable, so backing out cancels the work through the dismiss listener.
   */
  private void onExtractMusicClick(View view) {
    WindowUtils.ignoreIfEmpty("clickExtractMusicBtn");
    setProgressActionText(R.string.text_extract_audio_ing);
    progressDialog.show();
    presenter.startRecognition(4);
    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  private void onStartWorkClick(View view) {
    progressDialog.show();
    presenter.startWork();
    WindowUtils.ignoreIfEmpty("clickStartWork");
  }

  public void startSpeechRecognition(int purpose) {
    if (getActivity() == null) {
      return;
    }
    recognitionType = 1;
    progressDialog.show();
    presenter.startRecognition(purpose);
    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  /**
   * Each recognition click disables the other recognition buttons until the dismiss listener
   * re-enables them. The OCR click disables all three.
   */
  private void onOcrRecognitionClick(int purpose, View view) {
    speechButton.setClickable(false);
    songButton.setClickable(false);
    ocrButton.setClickable(false);
    startOcrRecognition(purpose);
  }

  private void onSongRecognitionClick(int purpose, View view) {
    speechButton.setClickable(false);
    ocrButton.setClickable(false);
    setRecognitionType(6);
    startSongRecognition(purpose);
  }

  private void onSpeechRecognitionClick(int purpose, View view) {
    songButton.setClickable(false);
    ocrButton.setClickable(false);
    startSpeechRecognition(purpose);
  }

  public void setRecognitionType(int recognitionType) {
    this.recognitionType = recognitionType;
  }

  /**
   * Guava's checkNotNull throws NullPointerException for a null presenter.
   */
  @Override public void setPresenter(@NonNull VideoPreviewContract.VideoPreviewPresenter presenter) {
    this.presenter = Preconditions.checkNotNull(presenter);
  }

  @Override
  @Nullable
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    // Order matters: setupProgressDialog creates progressBar and progressText before
    // updateProgress uses them. setupActionButtons then finds playerView and playButton before
    // prepareVideo hands control to the presenter.
    View root = inflater.inflate(R.layout.fragment_video_preview, container, false);

    setupCannotLoadDialog();
    setupProgressDialog();
    setupActionButtons(root);

    presenter.prepareVideo();
    return root;
  }

  /**
   * Dismissing a showing progress dialog here also triggers cancelWork through its listener.
   * Callbacks are released before resources.
   */
  @Override public void onDestroy() {
    super.onDestroy();
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
    if (cannotLoadDialog != null && cannotLoadDialog.isShowing()) {
      cannotLoadDialog.dismiss();
    }
    if (presenter != null) {
      presenter.releaseCallbacks();
      presenter.releaseResources();
    }
  }

  /**
   * The presenter's start runs on every resume, not only the first.
   */
  @Override public void onResume() {
    super.onResume();
    presenter.start();
  }

  /**
   * Playback pauses whenever the fragment stops and does not resume on its own.
   */
  @Override public void onStop() {
    super.onStop();
    if (playerView != null && playerView.getPlayer() != null) {
      playerView.getPlayer().setPlayWhenReady(false);
    }
  }

  /**
   * Does nothing while the dialog is already showing, so an active task's label is not replaced.
   */
  @Override public void showProcessing() {
    if (!progressDialog.isShowing()) {
      TextView progressAction = progressDialog.findViewById(R.id.tv_progress_action);
      progressAction.setText(R.string.text_processing);
      progressDialog.show();
    }
  }

  @Override public boolean canAttach() {
    // ViewStateChecker answers true for any view.
    return ViewStateChecker.isViewReady(this);
  }

  /**
   * Fixed at -1, so every getVideoId() > 0 branch in this class takes its else path.
   */
  @Override public long getVideoId() {
    return -1;
  }

  /**
   * Fixed at 0. openPayActivity uses it when it receives a negative duration.
   */
  public long getVideoDuration() {
    return 0;
  }

  public void startOcrActivity(MediaFile mediaFile) {
    // A null MediaFile or a missing or finishing activity makes this a no-op.
    if (getActivity() == null || getActivity().isFinishing() || mediaFile == null) {
      return;
    }
    Intent intent = new Intent(getContext(), OcrActivity.class);
    intent.putExtra("video_file", mediaFile);
    intent.putExtra("extra_video_id", getVideoId());
    if (getVideoId() > 0) {
      getActivity().startActivityForResult(intent, 10);
      presenter.releaseResources();
    } else {
      intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
      getActivity().startActivity(intent);
      getActivity().finish();
    }
  }

  /**
   * Reports RESULT_OK with no data after starting ClipVideoActivity for the order.
   */
  @Override public void openClipVideo(long videoId) {
    Intent intent = new Intent(getActivity(), ClipVideoActivity.class);
    progressDialog.dismiss();
    intent.putExtra("video_order_id", videoId);
    startActivity(intent);
    if (getActivity() != null) {
      getActivity().setResult(Activity.RESULT_OK);
      getActivity().finish();
    }
  }

  /**
   * Makes the dialog cancelable, and the dismiss listener later sets it back to non-cancelable.
   */
  @Override public void setProgressActionText(int resId) {
    progressDialog.setCancelable(true);
    TextView progressAction = progressDialog.findViewById(R.id.tv_progress_action);
    progressAction.setText(resId);
  }

  @Override public void showCannotLoadDialog() {
    if (getActivity() == null || cannotLoadDialog.isShowing()) {
      return;
    }
    cannotLoadDialog.show();
  }

  /**
   * Three outcomes: null shows a failure toast and closes the dialog. A string equal to the
   * decimal value of the text_extract_audio_failed resource id keeps the dialog open with the
   * error icon and closes it after 3000 ms. Any other string closes it with a no-audio-stream
   * toast.
   */
  private void handleExtractResult(String result) {
    if (getActivity() == null || getContext() == null) {
      return;
    }
    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    if (result == null) {
      Toast.makeText(getContext(), getContext().getString(R.string.failed), Toast.LENGTH_SHORT).show();
      progressDialog.dismiss();
    } else if (result.equals(String.valueOf(R.string.text_extract_audio_failed))) {
      setProgressActionText(R.string.text_extract_audio_failed);
      progressDialog.setCancelable(true);
      progressDialog.findViewById(R.id.iv_error).setVisibility(View.VISIBLE);
      progressDialog.findViewById(R.id.iv_error).bringToFront();
      // Posted on playerView so the dismiss listener can cancel it with removeCallbacks.
      playerView.postDelayed(dismissAction, 3000);
    } else {
      progressDialog.dismiss();
      Toast.makeText(getContext(), getString(R.string.toast_ffmpeg_no_audio_stream), Toast.LENGTH_LONG).show();
    }
  }
}
