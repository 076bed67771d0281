/*
 * Lets the user mark the caption region of a video, then uploads the video and hands it on to the
 * payment screen. A loading dialog stays up until three bit flags are set: background init (video
 * size, user id, saved region, seek bar), player readiness, and the free-time and cost lookup.
 * Player readiness triggers the free-time request, which may trigger the cost request. A
 * three-second countdown unlocks the next button, which starts the upload. A finished upload saves
 * the region and hashes the file, and the hash result opens the payment activity.
 */
package cn.norvofen.bigcaption.activities.ocr;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.PayActivity;
import cn.norvofen.bigcaption.api.NorvoFenApiClient;
import cn.norvofen.bigcaption.db.DBManager;
import cn.norvofen.bigcaption.db.OcrCaptionArea;
import cn.norvofen.bigcaption.extendview.CropView;
import cn.norvofen.bigcaption.models.FileInfoEntity;
import cn.norvofen.bigcaption.models.MediaFile;
import org.androidannotations.api.BackgroundExecutor;
import cn.norvofen.bigcaption.utils.Logger;
import cn.norvofen.bigcaption.utils.Md5Utils;
import cn.norvofen.bigcaption.utils.AppPreferences;
import cn.norvofen.bigcaption.utils.VideoUtil;
import cn.norvofen.bigcaption.utils.VipUtil;
import cn.norvofen.bigcaption.service.upload.UploadController;
import cn.norvofen.bigcaption.service.upload.UploadListener;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.TimeBar;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 图片文字识别
 */
public class OcrFragment extends Fragment implements View.OnClickListener {

  private static final String TAG = "OcrFragment";

  private static final int UPLOAD_RETRY_MS = 500;
  /**
   * Bits added to doneFlags; together they sum to 14 (2 + 4 + 8), the value dismissLoadingIfReady
   * waits for.
   */
  private static final int FLAG_INIT_DONE = 1 << 1;
  private static final int FLAG_PLAYER_READY = 1 << 2;
  private static final int FLAG_COST_LOADED = 1 << 3;

  private MediaFile mediaFile;
  private Player player;
  private PlayerView playerView;
  private TextView nextButton;
  private CropView cropView;
  private CountDownTimer countdownTimer;
  private Dialog exampleDialog;
  private Dialog loadingDialog;
  private UploadController uploadService;
  private View rootView;

  /**
   * 免费时长
   */
  private long freeTimeMs = -1;
  /**
   * 视频宽
   */
  private int videoWidth;
  /**
   * 视频高
   */
  private int videoHeight;

  /**
   * Read on the background thread in startAsyncInit and later set as the owner of the saved
   * caption region.
   */
  private Long userId;

  /**
   * Latest scrub position not yet applied because the player was buffering; -1000 means none, and
   * any negative value is ignored by the check in onPlaybackStateChanged.
   */
  private int pendingSeekMs = -1000;
  /**
   * True from a seek or buffering start until the next playback state change; scrubbing seeks
   * directly only while this is false.
   */
  private boolean isBuffering = false;
  /**
   * Running sum of the FLAG_ bits reached so far; each code path adds its bit at most once per
   * load.
   */
  private int doneFlags = 0;
  /**
   * Set by the upload listener's onCancel so the failure status that follows shows no toast; reset
   * before each new upload.
   */
  private boolean uploadCancelled;
  private boolean isPlaying = false;
  /**
   * MD5 task started after a successful upload, kept so a cancelled upload can also cancel it.
   */
  private Md5Utils.FileMd5Task hashTask;

  public OcrFragment() {}

  public OcrFragment(MediaFile mediaFile) {
    this.mediaFile = mediaFile;
    uploadCancelled = false;
  }

  /**
   * The file is held in a field that setupPlayer, loadVideoSize, saveCaptionArea and the upload
   * all read.
   */
  public static OcrFragment newInstance(MediaFile file) {
    return new OcrFragment(file);
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_ocr, container, false);
    // Order matters: setupPlayer and setupControls create the player, crop view and dialogs that
    // the async init and the loading dialog shown below rely on.
    setupPlayer(rootView);
    setupControls(rootView);
    startAsyncInit();
    uploadService = new UploadController(getActivity());
    uploadService.setCallback(new UploadListener() {
      @Override
      public void onStatusChanged(int status, String data) {
        // Status 3 carries the uploaded file's JSON, whose id goes to saveCaptionArea; the upload
        // dialog is dismissed here only when data is null or fails to parse, since otherwise
        // onHashComputed dismisses it.
        if (status == 3) {
          if (data != null) {
            try {
              Gson gson = new Gson();
              FileInfoEntity fileInfoEntity = gson.fromJson(data, FileInfoEntity.class);
              saveCaptionArea(fileInfoEntity.getId());
            } catch (JsonSyntaxException e) {
              uploadService.dismissDialog();
            }
          } else {
            uploadService.dismissDialog();
          }
        } else if (status == 4) {
          if (!uploadCancelled) {
            Toast.makeText(getContext(), R.string.failed, Toast.LENGTH_SHORT).show();
          }
        }
      }

      @Override
      public void onProgress(int progress) {

      }

      @Override
      public void onCancel() {
        if (hashTask != null) {
          hashTask.cancel(true);
        }
        uploadCancelled = true;
      }
    });
    loadingDialog.show();
    return rootView;
  }

  /**
   * Dismisses only when all three flags are present: with init and player ready doneFlags is 6,
   * and 6 - 2 - 4 - 8 = -8, so the dialog stays; after the cost step it is 14 and the result is 0.
   */
  private void dismissLoadingIfReady() {
    if (doneFlags - FLAG_INIT_DONE - FLAG_PLAYER_READY - FLAG_COST_LOADED == 0) {
      loadingDialog.dismiss();
    }
  }

  /**
   * Reads video size, user id and any stored region off the main thread, then applies them on the
   * UI thread; the task id lets onDestroy cancel it.
   */
  private void startAsyncInit() {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("Ocr_Async_Init", 0L, "Ocr_Async_Init") {
      @Override
      public void execute() {
        loadVideoSize();
        userId = AppPreferences.getInstance(getContext()).getUserId();
        OcrCaptionArea savedArea = DBManager
            .getInstance()
            .queryOcrCaptionArea(userId, videoWidth, videoHeight);

        // Skips the UI step when the fragment is detached or its host is finishing.
        if (getActivity() != null && !getActivity().isFinishing() && getContext() != null) {
          getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              if (savedArea != null) {
                cropView.setOcrCaptionArea(savedArea);
              }
              // The seek bar layout depends on videoWidth and videoHeight, so it waits until
              // loadVideoSize has run.
              setupSeekBar(rootView);
              doneFlags += FLAG_INIT_DONE;
              dismissLoadingIfReady();
            }
          });
        }
      }
    });
  }


  /**
   * Runs only when the free time is shorter than the video; it fills and shows the cost tip and
   * sets FLAG_COST_LOADED, while a non-zero code, missing data, a parse error or a network failure
   * closes the screen.
   */
  private void loadCostConfig() {
    NorvoFenApiClient.getInstance().getConfig().enqueue(new Callback<ResponseBody>() {
      @Override
      public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        if (response.body() != null) {
          try {
            JSONObject json = new JSONObject(response.body().string());
            if (json.optInt("code", -1) == 0) {
              json = json.optJSONObject("data");
              if (json != null) {
                int maxFreeTime;
                // VIP users get a separate free-time limit; a missing or non-positive value falls
                // back to 300.
                if (VipUtil.isVip()) {
                  maxFreeTime = json.optInt("appVipMaxOcrFreeTime", -1);
                } else {
                  maxFreeTime = json.optInt("appMaxOcrFreeTime", -1);
                }
                if (maxFreeTime <= 0) {
                  maxFreeTime = 300;
                }
                // The tip shows whole minutes and the unit price divided by 100, e.g. 300 gives 5
                // and a price of 150 gives 1.5; 90 would give 1 through integer division.
                double costPerMin = json.optDouble("appOcrUnitprice") / 100.0;
                ((TextView) rootView.findViewById(R.id.tv_tips))
                    .setText(getString(R.string.tips_ocr_cost,
                        maxFreeTime / 60, (float) costPerMin));
                rootView.findViewById(R.id.layout_cost_tips).setVisibility(View.VISIBLE);

                doneFlags += FLAG_COST_LOADED;
                dismissLoadingIfReady();
                return;
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        showFailureAndFinish();
      }

      @Override
      public void onFailure(Call<ResponseBody> call, Throwable t) {
        showFailureAndFinish();
      }
    });
  }

  /**
   * Called once the player is ready, because the comparison needs player.getDuration().
   */
  private void fetchOcrFreeTime() {
    NorvoFenApiClient.getInstance().ocrFreeTime().enqueue(new Callback<ResponseBody>() {
      @Override
      public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        if (response.body() != null) {
          try {
            JSONObject json = new JSONObject(response.body().string());
            if (json.optInt("code", -1) == 0) {
              // Scaled by 1000 to compare with the duration in milliseconds, e.g. 600 becomes
              // 600000, so a 480000 ms video needs no cost tip.
              freeTimeMs = json.optInt("data", -1) * 1000;
              // When free time covers the whole video the cost step is marked done without a
              // request.
              if (freeTimeMs < player.getDuration()) {
                loadCostConfig();
              } else {
                doneFlags += FLAG_COST_LOADED;
                dismissLoadingIfReady();
              }
              // The countdown starts in both branches, even before a cost response arrives.
              startCountdownTimer();
              return;
            }
          } catch (JSONException | IOException e) {
            e.printStackTrace();
          }
        }
        showFailureAndFinish();
      }

      @Override
      public void onFailure(Call<ResponseBody> call, Throwable t) {
        showFailureAndFinish();
      }
    });
  }

  /**
   * Element 0 is taken as the width and element 1 as the height.
   */
  private void loadVideoSize() {
    int[] size = VideoUtil.getVideoSize(mediaFile);
    videoWidth = size[0];
    videoHeight = size[1];
  }

  /**
   * The example dialog can only be closed with its two cancel controls, both routed to onClick.
   */
  private void createExampleDialog() {
    if (getContext() == null) {
      return;
    }
    exampleDialog = new Dialog(getContext(), R.style.TransparentDialog);
    exampleDialog.setContentView(R.layout.dialog_ocr_example);
    exampleDialog.setCancelable(false);
    exampleDialog.setCanceledOnTouchOutside(false);
    exampleDialog.findViewById(R.id.bt_image_cancel).setOnClickListener(this);
    exampleDialog.findViewById(R.id.tv_cancel).setOnClickListener(this);
  }

  private void createLoadingDialog() {
    if (getContext() == null) {
      return;
    }
    loadingDialog = new Dialog(getContext(), R.style.TransparentDialog);
    loadingDialog.setContentView(R.layout.dialog_loading);
    loadingDialog.setCancelable(false);
    loadingDialog.setCanceledOnTouchOutside(false);
  }

  /**
   * Without a media file the screen shows a failure toast and finishes instead of building a
   * player.
   */
  private void setupPlayer(View view) {
    if (mediaFile == null) {
      //播放文件为空的时候，直接退出识别页面
      showFailureAndFinish();
      return;
    }
    playerView = view.findViewById(R.id.player_view);
    player = new SimpleExoPlayer.Builder(view.getContext()).build();
    MediaItem mediaItem = MediaItem.fromUri(mediaFile.getUri());
    player.setMediaItem(mediaItem);
    player.prepare();
    PlayerListener playerListener = new PlayerListener();
    player.addListener(playerListener);
    playerView.setPlayer(player);
  }

  /**
   * Landscape videos (width greater than height) swap the vertical control for the horizontal one;
   * square or portrait videos keep the vertical one.
   */
  private void setupSeekBar(View view) {
    PlayerControlView seekController = view
        .findViewById(R.id.exo_player_control_seekbar_vertical);
    if (videoWidth > videoHeight) {
      seekController.setVisibility(View.GONE);
      seekController = view
          .findViewById(R.id.exo_player_control_seekbar_horizontal);
      seekController.setVisibility(View.VISIBLE);
    }
    seekController.setPlayer(player);
    DefaultTimeBar timeBar = seekController.findViewById(R.id.exo_progress);
    // Scrubbing pauses playback and seeks as the thumb moves, but while a seek is still buffering
    // only the latest position is stored in pendingSeekMs, for PlayerListener to apply when the
    // player settles.
    TimeBar.OnScrubListener scrubListener = new TimeBar.OnScrubListener() {
      @Override
      public void onScrubStart(TimeBar timeBar, long position) {
        player.setPlayWhenReady(false);
        isPlaying = true;
      }

      @Override
      public void onScrubMove(TimeBar timeBar, long position) {
        if (!isBuffering) {
          player.seekTo(position);
          isBuffering = true;
          // A direct seek supersedes anything queued, so the pending value is cleared.
          pendingSeekMs = -1000;
        } else {
          pendingSeekMs = (int) position;
        }
      }

      @Override
      public void onScrubStop(TimeBar timeBar, long position, boolean canceled) {
      }
    };
    timeBar.addListener(scrubListener);
  }

  /**
   * Also creates both dialogs, which must exist before onCreateView shows the loading dialog.
   */
  private void setupControls(View view) {
    if (getContext() == null) {
      return;
    }
    View resetButton = view.findViewById(R.id.tv_reset_ocr_area);
    resetButton.setOnClickListener(this);
    TextView exampleButton = view.findViewById(R.id.tv_press_to_example);
    exampleButton.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
    exampleButton.setOnClickListener(this);
    nextButton = view.findViewById(R.id.tv_next);
    nextButton.setOnClickListener(this);
    nextButton.setSelected(false);
    // Starts at 3 to match the three-second countdown that later updates this label.
    nextButton.setText(getString(R.string.label_next_step_with_second, 3));
    cropView = view.findViewById(R.id.cv_caption_area);
    createLoadingDialog();
    createExampleDialog();
  }

  @Override
  public void onClick(View view) {
    FragmentActivity fragmentActivity = getActivity();
    if (fragmentActivity == null) {
      return;
    }
    switch (view.getId()) {
      case R.id.tv_reset_ocr_area:
        cropView.reset();
        break;
      case R.id.tv_press_to_example:
        exampleDialog.show();
        break;
      case R.id.bt_image_cancel:
      case R.id.tv_cancel:
        exampleDialog.dismiss();
        break;
      case R.id.tv_next:
        // An untouched crop region shows the example instead of proceeding.
        if (!cropView.hasChange()) {
          exampleDialog.show();
        } else {
          player.setPlayWhenReady(false);
          // The button is selected only after the countdown finishes, so earlier taps just pause
          // the video.
          if (nextButton.isSelected()) {
            uploadCancelled = false;
            uploadService.startUpload(getContext(), mediaFile.getPath(), 1, UPLOAD_RETRY_MS);
          }
        }
        break;
      default:
        break;
    }
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onDestroy() {
    // Unregisters the upload receiver, frees the player, stops the countdown and cancels the init
    // task by its id.
    uploadService.unregisterReceiver(getActivity());
    if (player != null) {
      player.release();
    }
    if (countdownTimer != null) {
      countdownTimer.cancel();
    }
    BackgroundExecutor.cancelAll("Ocr_Async_Init", true);
    super.onDestroy();
  }

  /**
   * Counts 3000 ms in 1000 ms steps: each tick shows the whole seconds left, and the finish
   * selects the next button, which allows upload. The timer is created once and restarted on later
   * calls.
   */
  private void startCountdownTimer() {
    if (countdownTimer == null) {
      countdownTimer = new CountDownTimer(3000, 1000) {

        @Override
        public void onTick(long millisUntilFinished) {
          nextButton.setText(getString(R.string.label_next_step_with_second,
              millisUntilFinished / 1000));
        }

        @Override
        public void onFinish() {
          nextButton.setText(R.string.label_next_step);
          nextButton.setSelected(true);
        }
      };
    }
    countdownTimer.start();
  }

  /**
   * Starts the file hash, whose listener continues in onHashComputed. Meanwhile it stores the crop
   * region for this user and video size, updating the row found for that key or inserting a new
   * one; a meta of "{}" skips the store.
   */
  private void saveCaptionArea(long fileId) {
    String meta = VideoUtil.getVideoMeta(mediaFile);
    final File file = new File(mediaFile.getPath());
    hashTask = new Md5Utils.FileMd5Task(mediaFile);
    hashTask.setListener(md5 -> onHashComputed(fileId, file, meta, md5));
    hashTask.execute();

    OcrCaptionArea area = cropView.getOcrCaptionArea();
    area.setUserId(userId);
    if (!meta.equals("{}")) {
      area.setVideoHeight(videoHeight);
      area.setVideoWidth(videoWidth);
      OcrCaptionArea existArea = DBManager
          .getInstance()
          .queryOcrCaptionArea(userId, videoWidth, videoHeight);
      if (existArea != null) {
        area.setId(existArea.getId());
        DBManager.getInstance().updateOcrCaptionArea(area);
      } else {
        DBManager.getInstance().insertOcrCaptionArea(area);
      }
    }
  }

  /**
   * A null hash only closes the upload dialog; otherwise the payment screen is opened first.
   */
  private void onHashComputed(long fileId, File file, String meta, String md5) {
    if (md5 != null) {
      openPayActivity(fileId, file.getName(), mediaFile, md5, meta,
          player.getDuration());
    }
    uploadService.dismissDialog();
  }

  /**
   * Passes the upload id, file, hash, meta and size details to PayActivity;
   * FLAG_ACTIVITY_FORWARD_RESULT sends any result of PayActivity to whoever started the host,
   * which is then finished.
   */
  public void openPayActivity(long fileId, String name, MediaFile file, String md5,
                              String meta, long duration) {
    if (getActivity() != null && !getActivity().isFinishing()) {
      getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      Intent intent = new Intent(getContext(), PayActivity.class);

      intent.putExtra("extra_recognition_type", 5);
      intent.putExtra("extra_file_id", fileId);
      intent.putExtra("extra_video_name", name);
      intent.putExtra("extra_video_file", file);
      intent.putExtra("extra_video_md5", md5);
      intent.putExtra("extra_video_meta", meta);
      intent.putExtra("extra_video_is_portrait", videoWidth);
      intent.putExtra("is_horizontal_video", videoHeight);
      // Duration goes in whole seconds, e.g. 125400 ms becomes 125.
      intent.putExtra("extra_video_duration", duration / 1000);
      // The video id is copied from the host's own intent, defaulting to -1.
      intent.putExtra("extra_video_id", getActivity().getIntent().getLongExtra("extra_video_id", -1));
      intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
      getActivity().startActivity(intent);
      getActivity().finish();
    }
  }

  /**
   * Tracks buffering, marks player readiness for the loading flags, applies queued seeks and
   * reports load-time errors.
   */
  public class PlayerListener implements Player.EventListener {


    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
      if (isPlaying) {
        OcrFragment.this.isPlaying = true;
      }
    }

    @Override
    public void onPlaybackStateChanged(int state) {
      // Any state change ends the buffering mark; the buffering case sets it again.
      isBuffering = false;
      switch (state) {
        case Player.STATE_READY:
          // The first READY while loading sets FLAG_PLAYER_READY and requests the free time; later
          // READY states fall through to the queued seek.
          if (loadingDialog.isShowing() && (doneFlags & FLAG_PLAYER_READY) == 0) {
            doneFlags += FLAG_PLAYER_READY;
            fetchOcrFreeTime();
            return;
          }
          break;
        case Player.STATE_BUFFERING:
          isBuffering = true;
          return;
        case Player.STATE_IDLE:
          break;
        // Other states, such as ended, leave a queued seek untouched.
        default:
          return;
      }
      // A queued position is applied only if it differs from where the player already is, then
      // cleared.
      if (pendingSeekMs >= 0 && pendingSeekMs != player.getCurrentPosition()) {
        player.seekTo(pendingSeekMs);
        pendingSeekMs = -1000;
        isBuffering = true;
      }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
      Logger.debug(TAG, "player error " + error.toString());
      // Errors are only shown during the initial load; afterwards they are just logged.
      if (loadingDialog.isShowing()) {
        Toast.makeText(getContext(), R.string.tips_player_error, Toast.LENGTH_SHORT)
            .show();
        loadingDialog.dismiss();
      }
    }
  }

  /**
   * Returns quietly when detached; otherwise closes the loading dialog, shows a failure toast and
   * finishes the host.
   */
  private void showFailureAndFinish() {
    if (getContext() == null) {
      return;
    }
    if (getActivity() == null) {
      return;
    }
    if (loadingDialog != null) {
      loadingDialog.dismiss();
    }
    Toast.makeText(getContext(), getString(R.string.failed), Toast.LENGTH_SHORT).show();
    getActivity().finish();
  }
}
