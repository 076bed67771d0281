/*
 * Lets the user line up a song's timed lyrics with the audio of a stored work in two steps. The
 * work record from DBManager supplies an audio file, or FFmpeg extracts one from the video. The
 * audio plays in a MediaPlayer while a horizontal waveform scrolls with the playhead, and dragging
 * the paused waveform seeks. Once the audio opens, lyric JSON comes from a saved temporary file or
 * from the server and fills a scroll picker. In step one the user marks a moment in the audio, in
 * step two they pick the lyric line that starts there. Next shifts the lyrics from that line
 * onward to the marked moment, saves them locally, uploads them and leaves the screen.
 */
package cn.norvofen.bigcaption.activities.song;

import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.BaseActivity;
import cn.norvofen.bigcaption.activities.clipvideo.ClipVideoActivity;
import cn.norvofen.bigcaption.activities.webview.WebViewActivity;
import cn.norvofen.bigcaption.api.NorvoFenApiClient;
import cn.norvofen.bigcaption.db.DBManager;
import cn.norvofen.bigcaption.db.TextWatermarkRecorder;
import cn.norvofen.bigcaption.db.Works;
import cn.norvofen.bigcaption.extendview.CaptionHorizontalScrollView;
import cn.norvofen.bigcaption.extendview.ScrollPicker.adapter.ScrollPickerAdapter;
import cn.norvofen.bigcaption.extendview.ScrollPicker.provider.ScrollViewProvider;
import cn.norvofen.bigcaption.extendview.ScrollPicker.view.ScrollPickerView;
import cn.norvofen.bigcaption.extendview.WaveFormView;
import cn.norvofen.bigcaption.manager.MediaFileManager;
import cn.norvofen.bigcaption.manager.WaveFormManager;
import cn.norvofen.bigcaption.models.CaptionResultEntity;
import cn.norvofen.bigcaption.models.item.CaptionItem;
import cn.norvofen.bigcaption.utils.AppPreferences;
import cn.norvofen.bigcaption.utils.CryptoUtils;
import cn.norvofen.bigcaption.utils.DisplayUtils;
import cn.norvofen.bigcaption.utils.WindowUtils;
import cn.norvofen.bigcaption.utils.FileUtil;
import cn.norvofen.bigcaption.utils.StringUtils2;
import cn.norvofen.bigcaption.utils.TimeUtils;
import cn.norvofen.bigcaption.utils.VipUtil;
import cn.norvofen.bigcaption.utils.WebUrlBuilder;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as the click listener for every button on the screen, so onClick dispatches on the view
 * id.
 */
public class SongLyricActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "SongLyricActivity";
    /**
     * Intent extra keys read in onCreate; EXTRA_START_FROM_AUTO_RECO defaults to true when absent,
     * the other flags default to false.
     */
    public static final String EXTRA_START_FROM_AUTO_RECO = "extra_start_from_auto_reco";
    public static final String EXTRA_START_FROM_TMP_FILE = "extra_start_from_tmp_file";
    public static final String EXTRA_SONG_ID = "extra_song_id";
    public static final String EXTRA_SONG_NAME = "extra_song_name";
    public static final String EXTRA_SONG_ARTISTS = "extra_song_artists";
    public static final String EXTRA_ORDER_ID = "extra_order_id";
    public static final String EXTRA_FROM_CAPTION_EDIT_ACTIVITY = "extra_from_caption_edit_activity";
    public static final String EXTRA_FROM_SONG_SEARCH_ACTIVITY = "extra_from_song_search_activity";

    private CaptionHorizontalScrollView captionScrollView;
    private RelativeLayout waveContentLayout;
    private WaveFormView waveFormView;
    private boolean fromSongSearch; // intent: from song search result page
    private boolean startFromAutoReco;
    private boolean fromCaptionEdit;
    private boolean startFromTmpFile;
    private TextView toolbarTitle;
    private String songId;
    private long orderId;
    private ImageView playPauseButton;
    /**
     * Linked clip order id, or -1 when none; prepareAudioFile sets it for work type 2, and Next
     * opens the clip screen only when it is at least 0.
     */
    private long clipOrderId = -1;
    private TextView playerTimeText;
    private TextView playerDurationText;
    private ScrollPickerView lyricScrollPicker;
    private ScrollPickerAdapter<CaptionItem> lyricPickerAdapter;
    private TextView setStartButton;
    private TextView cancelStartButton;
    private TextView nextEnableButton;
    private TextView nextDisabledButton;
    private ImageView progressMaskView;
    private TextView warningText;
    private ImageView warningImage;

    /**
     * Marked start point in milliseconds of audio, or -1 while unset; it is read from the player
     * when step one is confirmed and becomes the target time for the chosen lyric line.
     */
    private int highlightPointMs = -1;
    private int audioDurationMs;
    /**
     * Latest horizontal scroll offset of the waveform, kept so the progress mask can be sized when
     * the start point is set.
     */
    private int scrollOffsetX;

    /**
     * Position in captionItems of the chosen lyric line, or -1 until the picker reports a
     * selection; onResume uses it to choose which Next button to show.
     */
    private int selectedIndex = -1;

    /**
     * Gates two opposite behaviours: scroll changes seek the player only while this is true, and
     * the 50 ms updater scrolls the waveform only while it is false.
     */
    private boolean isPaused = false;
    private Dialog loadingDialog;

    private List<CaptionItem> captionItems;

    /**
     * Becomes true on the first scroll change and is reported when the start point is set.
     */
    private boolean userScrolled = false;

    /**
     * Shared holder that is serialized for both the temporary and the final save; after Next its
     * results are the shifted list sent back to the caller.
     */
    private CaptionResultEntity captionResult = new CaptionResultEntity();

    /**
     * Replaced by loadAudioPlayer and set to null in onDestroy, which is why the timer and seek
     * code check it for null.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();

    private Handler warningHandler = new Handler();
    /**
     * Posted 8 seconds after a warning is shown so the warning hides itself.
     */
    private Runnable hideWarningRunnable = new Runnable() {
        @Override
        public void run() {
            warningImage.setVisibility(View.GONE);
            warningText.setVisibility(View.GONE);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song_lyric);

        fromSongSearch = getIntent().getBooleanExtra(EXTRA_FROM_SONG_SEARCH_ACTIVITY, false);
        fromCaptionEdit = getIntent().getBooleanExtra(EXTRA_FROM_CAPTION_EDIT_ACTIVITY, false);
        startFromTmpFile = getIntent().getBooleanExtra(EXTRA_START_FROM_TMP_FILE, false);
        // Defaults to true, so callers that omit this extra get the wrong-recognition tip.
        startFromAutoReco = getIntent().getBooleanExtra(EXTRA_START_FROM_AUTO_RECO, true);
        songId = getIntent().getStringExtra(EXTRA_SONG_ID);
        orderId = getIntent().getLongExtra(EXTRA_ORDER_ID, 0L);

        toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarTitle.setText(startFromTmpFile ? getString(R.string.label_continue_song_lyric_edit) : getIntent().getStringExtra(EXTRA_SONG_NAME));

        playPauseButton = findViewById(R.id.iv_play_pause);
        playPauseButton.setOnClickListener(this);

        playerTimeText = findViewById(R.id.tv_player_time);
        playerDurationText = findViewById(R.id.tv_player_duration);

        setStartButton = findViewById(R.id.btn_set_lyric_starting_point);
        setStartButton.setVisibility(View.VISIBLE);
        setStartButton.setOnClickListener(this);

        cancelStartButton = findViewById(R.id.btn_cancel_lyric_starting_point);
        cancelStartButton.setVisibility(View.GONE);
        cancelStartButton.setOnClickListener(this);

        nextEnableButton = findViewById(R.id.btn_next_enable);
        nextDisabledButton = findViewById(R.id.btn_next_unenable);

        nextEnableButton.setVisibility(View.GONE);
        nextDisabledButton.setVisibility(View.VISIBLE);

        nextEnableButton.setOnClickListener(this);
        nextDisabledButton.setOnClickListener(this);

        warningText = findViewById(R.id.tv_waring_text);
        warningImage = findViewById(R.id.iv_warning_image);
        warningText.setVisibility(View.GONE);
        warningImage.setVisibility(View.GONE);

        lyricScrollPicker = findViewById(R.id.lyric_scroll_picker);
        lyricScrollPicker.setLayoutManager(new LinearLayoutManager(this));

        waveContentLayout = findViewById(R.id.layout_wave_scrollview_content);
        captionScrollView = findViewById(R.id.wave_scoll_view);
        captionScrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Returning false leaves scrolling to the scroll view; pausing on a drag stops auto-scroll
        // from fighting the finger and lets the scroll listener seek.
        captionScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    pausePlayback();
                }
                return false;
            }
        });
        captionScrollView.setOnScrollListener(new CaptionHorizontalScrollView.OnScrollListener() {
            @Override
            public void onScrollChanged(CaptionHorizontalScrollView scrollView, int x, int y, int oldx, int oldy) {
                if (!userScrolled) {
                    userScrolled = true;
                }
                scrollOffsetX = x;
                if (isPaused) {
                    // Maps the offset to a fraction of the waveform width, clamping past the end:
                    // width 2000 and x 500 give 0.25.
                    int maxScrollX = waveFormView.getWidth();
                    int realScrollX = (x > maxScrollX) ? maxScrollX : x;
                    float realProgress = (float) realScrollX / (float) maxScrollX;
                    seekToFraction(realProgress);
                }
            }

            @Override
            public void onEndScroll(CaptionHorizontalScrollView scrollView) {

            }
        });

        findViewById(R.id.toolbar_course).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jump to web view
                Intent intent = new Intent();
                intent.setClass(SongLyricActivity.this, WebViewActivity.class);
                intent.putExtra("URL", WebUrlBuilder.getSongCourseUrl());
                SongLyricActivity.this.startActivity(intent);
            }
        });

        // The loading dialog must exist before prepareAudioFile, which may show it, and before the
        // lyric fetch, which checks isShowing.
        updateWrongRecognitionTip();
        setStepOneEnabled(true);
        setStepTwoEnabled(false);
        initLoadingDialog();
        prepareAudioFile();
        initProgressMask();
        WindowUtils.ignoreIfEmpty("showSetSongStartTimePage");
    }

    @Override
    public void onDestroy() {
        // Stopped, released and nulled so the playhead updater and seek code skip the player from
        // here on.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }

        warningHandler.removeCallbacks(hideWarningRunnable);
        // Ends the self-reposting playhead loop so it does not touch released views.
        uiHandler.removeCallbacks(playheadUpdater);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restores the Next button state from whether a lyric line has been chosen.
        if (selectedIndex >= 0) {
            nextEnableButton.setVisibility(View.VISIBLE);
            nextDisabledButton.setVisibility(View.GONE);
        } else {
            nextEnableButton.setVisibility(View.GONE);
            nextDisabledButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds the mask with zero width at the left of the waveform content; setProgressMaskVisible
     * gives it a width later. It runs from onPrepared only while no waveform exists, so it is
     * added once.
     */
    public void showProgressMask() {
        if (progressMaskView == null) {
            initProgressMask();
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        progressMaskView.setLayoutParams(params);

        waveContentLayout.addView(progressMaskView);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private Handler uiHandler = new Handler();
    /**
     * Reposts itself every 50 ms, about 20 times a second, until onDestroy removes it; each tick
     * moves the waveform and the time label.
     */
    private Runnable playheadUpdater = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null) {
                autoScrollWave();
                updatePlayerTime();
            }

            uiHandler.postDelayed(this, 50);
        }
    };

    /**
     * Turns a 0..1 fraction into a clamped millisecond position, rounding up: 0.25 of 180000 ms
     * seeks to 45000 ms. Nothing happens unless playback is paused.
     */
    private void seekToFraction(float realProgress) {
        if (mediaPlayer != null && isPaused) {
            int realSeekMs = (int) Math.ceil(realProgress * audioDurationMs);
            realSeekMs = Math.max(realSeekMs, 0);
            realSeekMs = Math.min(realSeekMs, audioDurationMs);
            mediaPlayer.seekTo(realSeekMs);
            updatePlayerTime();
        }
    }

    /**
     * Sets isPaused even when nothing was playing, so a drag before the first play also switches
     * scrolling to seeking.
     */
    private void pausePlayback() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playPauseButton.setSelected(false);
        }
        isPaused = true;
    }

    /**
     * Not cancellable by back or outside touch; it closes only when the FFmpeg step fails or the
     * lyric request ends.
     */
    private void initLoadingDialog() {
        loadingDialog = new Dialog(this);
        loadingDialog.setContentView(R.layout.dialog_loading);
        loadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Built only after captionItems is parsed; top and bottom padding of a third of the screen
     * height is applied inside the picker.
     */
    private void setupLyricPicker() {
        lyricPickerAdapter = new ScrollPickerAdapter.ScrollPickerAdapterBuilder<CaptionItem>(this)
                .setItemViewProvider(new ScrollViewProvider())
                .selectedItemOffset(1)
            .setDataList(captionItems)
                .setInnerVerticalPadding(getResources().getDisplayMetrics().heightPixels/3)
            .setOnClickListener(new ScrollPickerAdapter.OnClickListener() {
                @Override
                public void onCancelSelectedItemClicked() {
                    nextEnableButton.setVisibility(View.GONE);
                    nextDisabledButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSelectedItemClicked(int index) {
                    nextEnableButton.setVisibility(View.VISIBLE);
                    nextDisabledButton.setVisibility(View.GONE);
                    // The picker reports a position one higher than the captionItems index, so one
                    // is subtracted.
                    selectedIndex = index - 1;
                }
            })
                .build();
        lyricScrollPicker.setAdapter(lyricPickerAdapter);
    }

    private void initProgressMask() {
        // A gray, 70% opaque view laid over the part of the waveform before the start point.
        progressMaskView = new ImageView(this);
        progressMaskView.setBackgroundColor(getResources().getColor(R.color.colorTextGrayFour));
        progressMaskView.setAlpha(0.7f);
    }

    private void updateWrongRecognitionTip() {
        TextView tip = findViewById(R.id.tv_wrong_recognition);
        if (startFromAutoReco) {
            tip.setVisibility(View.VISIBLE);
            tip.setOnClickListener(this);
            SpannableString styledText = new SpannableString(getString(R.string.tips_song_recognition_wrong));
            // Colours characters 5 to 8 (end exclusive at 9) of the tip string, so the string
            // resource must be at least 9 characters long or setSpan throws.
            styledText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorNorvoFenPink)), 5, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tip.setText(styledText);
        } else {
            tip.setVisibility(View.GONE);
        }
    }

    /**
     * Drops video, overwrites any existing output and writes 16-bit little-endian PCM, mono, at
     * 16000 Hz.
     */
    private String[] buildFfmpegArgs(String inputPath, String outputPath) {
        return new String[]{"-hide_banner", "-i", inputPath, "-vn", "-y", "-acodec", "pcm_s16le", "-ac", "1",
                "-ar", "16000", outputPath};
    }

    private void loadAudioOnUi(File outFile) {
        loadAudioPlayer(outFile);
    }

    /**
     * Runs on FFmpeg's callback thread, so UI work goes through runOnUiThread; -9999 stands for a
     * missing session or return code and counts as failure.
     */
    private void onFfmpegDone(File outFile, FFmpegSession session) {
        int sessionStatus = -9999;
        if (session != null && session.getReturnCode() != null) {
            sessionStatus = session.getReturnCode().getValue();
        }
        // On failure only the loading dialog closes, so no audio or lyrics are loaded.
        if (sessionStatus != ReturnCode.SUCCESS) {
            Log.e(TAG, "[BPCP] runFFmpegAsync: result =  " + sessionStatus);
            runOnUiThread(() -> loadingDialog.dismiss());
            return;
        }

        runOnUiThread(() -> loadAudioOnUi(outFile));
    }

    /**
     * Reads lyrics from the path stored on the work record; the caption-edit entry reads the
     * ".tmp" sibling of that path instead. If the file does not exist, the server is asked.
     */
    private void loadLocalLyricsOrFetch() {
        String srtJsonLocalPath = DBManager.getInstance().queryWorksById(orderId).getSrtJsonLocalPath();
        File srt;
        if (fromCaptionEdit) {
            srt = new File(srtJsonLocalPath + ".tmp");
        } else {
            srt = new File(srtJsonLocalPath);
        }

        if (srt.exists()) {
            String content = FileUtil.readFileAsText(srt);
            parseLyricJson(content);
        } else {
            fetchLyricFromServer();
        }
    }

    /**
     * Finishes when the work is missing or is type 2 without a linked clip order. For type 2, an
     * existing stored audio file is used directly; otherwise it falls through to the WAV derived
     * from the video path and size.
     */
    private void prepareAudioFile() {
        Works works =  DBManager.getInstance().queryWorksById(orderId);
        if (works == null) {
            finish();
            return;
        }

        // Check if audio file is exist
        if (works.getWorkType() == 2) { // Clip work: find audio path from CLIP id
            clipOrderId = DBManager.getInstance().queryVideoWorksByOrder(orderId);
            if (clipOrderId < 0) {
                finish();
                Log.e(TAG, "prepareAudioFile: error worksType == DBConstants.TYPE_WORK_CLIP, but cannot find clip order id by caption order id");
                return;
            }
            File audioFile = new File(works.getAudioPath());
            if (audioFile.exists()) {
                loadAudioPlayer(audioFile);
                return;
            }
        }
        // Extract audio from video file
        String videoPath = works.getVideoPath();
        File videoFile = new File(videoPath);
        File audioFile = new File(MediaFileManager.getWavPath(videoFile.getAbsolutePath(), videoFile.length()));
        if (audioFile.exists()) {
            loadAudioPlayer(audioFile);
            return;
        }

        // Falls back to the plain absolute path when the resolver returns nothing.
        String path = FileUtil.resolveFilePath(videoFile.getAbsolutePath(), FileUtil.getVideoUriByPath(videoFile.getAbsolutePath()), "r");
        if (StringUtils2.isEmpty(path)) {
            Log.w(TAG, "prepareAudioFile: do not find video sdf, path = " + videoFile.getAbsolutePath());
            path = videoFile.getAbsolutePath();
        }

        // Extraction runs in the background; the dialog stays up until onFfmpegDone fails or the
        // lyric request finishes.
        FFmpegKit.executeWithArgumentsAsync(buildFfmpegArgs(path, audioFile.getAbsolutePath()),
                session -> onFfmpegDone(audioFile, session));
        loadingDialog.show();
    }

    /**
     * Releases any previous player before making a new one. prepareAsync returns at once, so
     * duration, the duration label and the waveform are set up later in onPrepared, while the
     * lyric load below starts right away.
     */
    private void loadAudioPlayer(File audioFile) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(audioFile.getAbsolutePath());
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Resets the play button to its not-playing state when the audio ends.
                    playPauseButton.setSelected(false);
                }
            });
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Initial waveform for the audio file just parsed
                    audioDurationMs = mediaPlayer.getDuration();
                    // Duration is kept in milliseconds but shown in whole seconds: 185400 ms shows
                    // 185 s.
                    playerDurationText.setText(TimeUtils.formatShortTime(audioDurationMs / 1000));
                    if (waveFormView == null) {
                        setupWaveform(audioFile);
                        showProgressMask();
                    }
                }
            });

            mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {

                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            // An unreadable audio file ends the screen.
            finish();
            return;
        }

        // Lyrics are fetched only once the audio opened, so no reply arrives after finish()
        if (startFromTmpFile) {
            loadLocalLyricsOrFetch();
        } else {
            fetchLyricFromServer();
        }
    }

    /**
     * Empties the lyric path stored on the work record; finishes if the record is gone.
     */
    private void clearSavedSrtPath() {
        Works tarWorks = DBManager.getInstance().queryWorksById(orderId);
        if (tarWorks == null) {
            finish();
            return;
        }
        tarWorks.setSrtJsonLocalPath("");
        DBManager.getInstance().updateWork(tarWorks);
    }

    /**
     * Shifts lyrics so the chosen line starts at the marked point. syncTime is the chosen line's
     * start minus the mark: start 30000 and mark 12000 give 18000, so a line at 35000 becomes
     * 17000. Lines before the chosen one are dropped, and so are lines whose shifted start is at
     * or past the audio end. End times are capped at the audio end, and seq keeps the original
     * index.
     */
    private void saveEditedCaptions() {
        List<CaptionItem> resultsToSave = new ArrayList<>();
        int syncTime = captionItems.get(selectedIndex).getStartTime() - highlightPointMs;

        int audioEndTime = audioDurationMs;
        for (int i = selectedIndex; i < captionItems.size(); i++){
            if (captionItems.get(i).getStartTime() - syncTime < audioEndTime){
                CaptionItem item = new CaptionItem();

                // Copy seq to results to save.
                item.setSeq(i);
                item.setBt(captionItems.get(i).getStartTime() - syncTime);
                item.setEt(Math.min(captionItems.get(i).getEndTime() - syncTime, audioEndTime));
                item.setS(captionItems.get(i).getS());
                resultsToSave.add(item);
            }
        }

        captionResult.setVersion(3);
        captionResult.setResults(resultsToSave);
        String json = new Gson().toJson(captionResult);

        // Writing also stores this file's path on the work record; the same JSON is then uploaded.
        writeLyricStream(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), orderId + ".json");
        uploadJsonResult(json, orderId + ".json");
    }

    private void saveSrtPath(String srtPath) {
        Works tarWorks = DBManager.getInstance().queryWorksById(orderId);
        if (tarWorks == null) {
            finish();
            return;
        }
        tarWorks.setSrtJsonLocalPath(srtPath);
        DBManager.getInstance().updateWork(tarWorks);
    }

    /**
     * Saves the full unshifted list to "<orderId>.json.tmp", and writeLyricStream records that
     * path on the work so a later visit can reload it.
     */
    private void saveTmpLyricFile() {
        captionResult.setVersion(3);
        captionResult.setResults(captionItems);
        String json = new Gson().toJson(captionResult);

        writeLyricStream(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), orderId + ".json.tmp");
    }

    /**
     * Writes into the app's external files directory and records the file path on the work. It
     * returns null for a null name or on an IOException, and in those cases the record is not
     * updated.
     */
    private File writeLyricStream(InputStream is, String srtName) {
        if (srtName != null) {
            try {
                File srtDir = new File(getApplicationContext().getExternalFilesDir(null).getAbsolutePath());
                File srtJsonFile = new File(srtDir, srtName);
                FileUtils.copyInputStreamToFile(is, srtJsonFile);
                saveSrtPath(srtJsonFile.getAbsolutePath());
                return srtJsonFile;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Picks the step-one or step-two hint from whether step one is still enabled; each tap
     * restarts the 8 second hide timer.
     */
    private void showProgressWarning() {
        warningImage.setVisibility(View.VISIBLE);
        warningText.setVisibility(View.VISIBLE);

        if (findViewById(R.id.iv_icon_step_1).isEnabled()) { // first step
            warningText.setText(R.string.tip_click_unable_continue_step_one);
        } else { // second step
            warningText.setText(R.string.tip_click_unable_continue_step_two);
        }

        warningHandler.removeCallbacks(hideWarningRunnable);
        warningHandler.postDelayed(hideWarningRunnable, 8000);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_next_unenable) {
            showProgressWarning();
        } else if (id == R.id.btn_next_enable) {
            WindowUtils.ignoreIfEmpty("clickContinueEdit");
            saveEditedCaptions();
            // From caption edit, the shifted list goes back as JSON in the result. Otherwise the
            // clip screen opens only when a clip order exists. The screen finishes either way.
            if (fromCaptionEdit) {
                setResult(RESULT_OK, new Intent().putExtra("captionListStr", new Gson().toJson(captionResult.getResults())));
            } else {
                // Jump to next step
                if (clipOrderId >= 0) {
                    Intent intent = new Intent(this, ClipVideoActivity.class);
                    // SINGLE_TOP with CLEAR_TOP reuses an existing clip screen in the task and
                    // closes the screens above it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("video_order_id", clipOrderId);
                    startActivity(intent);
                    setResult(RESULT_OK);
                }
            }

            finish();
        } else if (id == R.id.iv_play_pause) {
            // The button's selected state stands for playing; starting also starts the 50 ms
            // playhead loop.
            v.setSelected(!v.isSelected());

            if (v.isSelected()) {
                WindowUtils.ignoreIfEmpty("clickPlayOnSetST");
                isPaused = false;
                mediaPlayer.start();
                uiHandler.post(playheadUpdater);
            } else {
                WindowUtils.ignoreIfEmpty("clickStopOnSetST");
                mediaPlayer.pause();
            }
        } else if (id == R.id.btn_set_lyric_starting_point) {
            // No waveform means the audio has not been prepared yet, so there is no point to mark.
            if (waveFormView == null) {
                return;
            }
            WindowUtils.reportStartPointScroll(userScrolled);
            // Marks the current playback position, then moves to step two and masks the waveform
            // before the mark.
            highlightPointMs = mediaPlayer.getCurrentPosition();
            waveFormView.setHighlightPoint(highlightPointMs);

            setStepOneEnabled(false);
            setStepTwoEnabled(true);
            setProgressMaskVisible(true);
            setStartButton.setVisibility(View.INVISIBLE);
            cancelStartButton.setVisibility(View.VISIBLE);
        } else if (id == R.id.btn_cancel_lyric_starting_point) {
            // Returns to step one by clearing the mark, the highlight and the mask.
            highlightPointMs = -1;
            waveFormView.setHighlightPoint(-1);

            setStepOneEnabled(true);
            setStepTwoEnabled(false);
            setProgressMaskVisible(false);
            setStartButton.setVisibility(View.VISIBLE);
            cancelStartButton.setVisibility(View.GONE);
        } else if (id == R.id.tv_wrong_recognition) {
            WindowUtils.ignoreIfEmpty("clickSearchSongAgain");

            Intent intent = new Intent(this, SongSearchActivity.class);
            if (fromCaptionEdit) {
                // FORWARD_RESULT passes this screen's result duty to the search screen, so its
                // result reaches the original caller after this screen finishes.
                intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                intent.putExtra(EXTRA_FROM_CAPTION_EDIT_ACTIVITY, true);
            }
            intent.putExtra(EXTRA_ORDER_ID, orderId);
            intent.putExtra("extra_from_auto_reco", false);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Makes the mask end at the left edge of the highlight bar: offset 600 px and highlight width
     * 20 px give a 590 px mask.
     */
    private void setProgressMaskVisible(boolean maskVisible) {
        if (maskVisible) {
            ViewGroup.LayoutParams params = progressMaskView.getLayoutParams();
            params.width = scrollOffsetX - (int)(waveFormView.getHighlightWidth()/2.0F);
            progressMaskView.setLayoutParams(params);
            progressMaskView.setVisibility(View.VISIBLE);
        } else {
            progressMaskView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows whole seconds only: 65432 ms displays as 65.
     */
    private void updatePlayerTime() {
        long currentTimeMs;
        if (mediaPlayer != null) {
            currentTimeMs = mediaPlayer.getCurrentPosition();
            playerTimeText.setText(TimeUtils.formatShortTime(currentTimeMs / 1000));
        }
    }

    /**
     * The waveform is built from the prepared duration, so it must run after onPrepared. Padding
     * equals the screen width minus the play button margin, the play button width and 7dp, split
     * across both sides: 1080 − 40 − 100 − 20 = 920, giving 460 px per side. This lets both ends
     * of the waveform scroll under the fixed playhead.
     */
    private void setupWaveform(File audioFile) {
        waveFormView = new WaveFormView(
                this,
                WaveFormManager.getInstance().getWaveFormWithDuration(audioFile.getAbsolutePath(),
                        audioDurationMs),
                audioDurationMs);
        waveContentLayout.removeAllViews();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        int paddingSize = DisplayUtils.getScreenWidth(this)
                - getResources().getDimensionPixelSize(R.dimen.activity_song_lyric_play_btn_maring)
                - getResources().getDimensionPixelSize(R.dimen.activity_song_lyric_play_btn_width)
                - getResources().getDimensionPixelSize(R.dimen.dp_7);

        waveContentLayout.setPadding(paddingSize/2, 0, paddingSize/2, 0);
        waveContentLayout.addView(waveFormView, params);
    }

    /**
     * Scrolls to the playback fraction of the waveform width: 2000 px at 45000 of 180000 ms
     * scrolls to 500.
     */
    private void autoScrollWave() {
        if (!isPaused && waveFormView != null) {
            int duration = waveFormView.getWidth();
            float currentPlayProgress = (float) mediaPlayer.getCurrentPosition()/ audioDurationMs;
            captionScrollView.smoothScrollTo((int) Math.ceil((duration * currentPlayProgress)), 0);
        }
    }

    /**
     * Clears the stored path before deleting "<orderId>.json.tmp"; any exception is only printed.
     */
    private void deleteTmpJson() {
        try {
            clearSavedSrtPath();
            File srtDir = new File(getApplicationContext().getExternalFilesDir(null).getAbsolutePath());
            File srtJsonFile = new File(srtDir, orderId + ".json.tmp");
            if (srtJsonFile != null && srtJsonFile.exists()){
                srtJsonFile.delete();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void setStepOneEnabled(boolean enabled) {
        findViewById(R.id.iv_icon_step_1).setEnabled(enabled);
        findViewById(R.id.tv_title_step_1).setEnabled(enabled);
        // The past-wave view shows only during step one.
        findViewById(R.id.wave_past_view).setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    private void setStepTwoEnabled(boolean enabled) {
        findViewById(R.id.iv_icon_step_2).setEnabled(enabled);
        findViewById(R.id.tv_title_step_2).setEnabled(enabled);

        // The adapter is null until lyrics are parsed; parseLyricJson applies the step-two state
        // again once the adapter exists.
        if (lyricPickerAdapter != null) {
            if (enabled) {
                lyricPickerAdapter.beginSelectItem();
            } else {
                lyricPickerAdapter.cancelSelectItem();
            }
        }
    }

    /**
     * Its only button clears the temporary lyrics and closes the screen, so a lyric failure always
     * ends the screen.
     */
    private void showGetLyricFailedDialog() {
        Dialog getLyricFailedDialog = new Dialog(this);
        getLyricFailedDialog.setContentView(R.layout.dialog_get_lyric_failed);
        getLyricFailedDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getLyricFailedDialog.setCanceledOnTouchOutside(false);
        getLyricFailedDialog.setCancelable(false);

        getLyricFailedDialog.findViewById(R.id.tv_i_know).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getLyricFailedDialog.dismiss();
                deleteTmpJson();
                finish();
            }
        });

        getLyricFailedDialog.show();
    }

    private void fetchLyricFromServer() {
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
        Map<String, Object> params = new HashMap<>();
        params.put("orderId", orderId);
        params.put("songId", songId);
        // Sends orderId and songId as JSON with the user's stored token.
        RequestBody body =  RequestBody.create(MediaType.parse("application/json"), new JSONObject(params).toString());
        NorvoFenApiClient.getInstance().songLyric(AppPreferences.getInstance(getApplicationContext()).getUserToken(), body).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                loadingDialog.dismiss();
                showGetLyricFailedDialog();
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        // Only code 0 counts as success; data.lyric is Base64 DES ciphertext whose
                        // key is built from a fixed prefix, the user id and the order id.
                        if (jsonObject.optInt("code", -1) == 0) {
                            JSONObject data = jsonObject.optJSONObject("data");
                            byte[] lyricByte = CryptoUtils.decryptDes(
                                    "ExampleApp-" + AppPreferences.getInstance(getApplicationContext()).getUserId() + "-" + orderId,
                                    Base64.decode(data.optString("lyric"), Base64.DEFAULT));

                            // Decodes with the platform default charset.
                            String decryptedJson = new String(lyricByte);
                            parseLyricJson(decryptedJson);
                        } else { // Failed dialog
                            showGetLyricFailedDialog();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showGetLyricFailedDialog();
                    }
                } else {
                    showGetLyricFailedDialog();
                }

                // Runs after every response path, so the loading dialog closes whether parsing
                // worked or not.
                loadingDialog.dismiss();
            }
        });
    }

    /**
     * Replaces captionItems with the items in the "results" array. An empty array, or a missing
     * one (the null array throws and is caught), shows the failure dialog. A list fetched from the
     * server is saved as the temporary file. Step two is enabled again if a mark was already set.
     */
    private void parseLyricJson(String jsonString) {
        try {
            captionItems = new ArrayList<>();
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray jsonResult = jsonObject.optJSONArray("results");

            if (jsonResult.length() > 0) {
                for (int i = 0; i < jsonResult.length(); i++) {
                    CaptionItem captionItem = new Gson().fromJson(jsonResult.optJSONObject(i).toString(), CaptionItem.class);
                    captionItems.add(captionItem);
                }

                setupLyricPicker();
                if (!startFromTmpFile) {
                    saveTmpLyricFile();
                }
                if (highlightPointMs >= 0) {
                    setStepTwoEnabled(true);
                } else {
                    setStepTwoEnabled(false);
                }
            }  else {
                showGetLyricFailedDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
            showGetLyricFailedDialog();
        }
    }

    private void addWatermarkCaptions(List<CaptionItem> captions) {
        if (captions == null || captions.size() <= 0 || VipUtil.isVip())  {
            return;
        }
        TextWatermarkRecorder recorder = DBManager.getInstance().queryTextWatermarkRecorder(orderId);
        if (recorder != null) {
            return; // Already added watermark
        }
        recorder = new TextWatermarkRecorder();
        recorder.setOrderId(orderId);

        int first = captions.get(0).getStartTime();
        if (first > 3000) {
            CaptionItem captionItem2 = new CaptionItem(-431451012, 2000, first > 4000 ? 4000 : first);
            captionItem2.setS(getString(R.string.lyric_order_text_watermark_2));
            captions.add(0, captionItem2);

            CaptionItem captionItem1 = new CaptionItem(-431451011, 0, 2000);
            captionItem1.setS(getString(R.string.lyric_order_text_watermark_1));
            captions.add(0, captionItem1);

            recorder.setCnt(2);
            recorder.setFirst(getString(R.string.lyric_order_text_watermark_1));
            recorder.setSecond(getString(R.string.lyric_order_text_watermark_2));
        } else if (first > 2000) {
            CaptionItem captionItem1 = new CaptionItem(-431451011, 0, 2000);
            captionItem1.setS(getString(R.string.lyric_order_text_watermark_1));
            captions.add(0, captionItem1);

            recorder.setCnt(1);
            recorder.setFirst(getString(R.string.lyric_order_text_watermark_1));
            recorder.setSecond(null);
        } else if (first > 1000) {
            CaptionItem captionItem1 = new CaptionItem(-431451011, 0, first);
            captionItem1.setS(getString(R.string.lyric_order_text_watermark_1));
            captions.add(0, captionItem1);

            recorder.setCnt(1);
            recorder.setFirst(getString(R.string.lyric_order_text_watermark_1));
            recorder.setSecond(null);
        } else {
            recorder.setCnt(0);
            recorder.setFirst(null);
            recorder.setSecond(null);
        }

        DBManager.getInstance().insertTextWatermarkRecorder(recorder);
    }

    /**
     * Sends the JSON as a multipart "file" part named with the URL-encoded file name; failures are
     * only logged and nothing else changes.
     */
    public void uploadJsonResult(String result, String fileName) {
        RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), result);
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", StringUtils2.urlEncode(fileName), requestFile);
        NorvoFenApiClient.getInstance().uploadJsonResult(AppPreferences.getInstance(getApplicationContext()).getUserToken(), orderId, body).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("BPCP", "uploadEditedFileToServer onFailure: ", t);
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        jsonObject.optInt("code", -1);
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
