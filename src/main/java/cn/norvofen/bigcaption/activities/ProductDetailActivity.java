/*
 * Plays one video, passed in the intent's "video_file" extra, with ExoPlayer. The stock controller
 * is replaced by a play button, a seek bar and time labels, and there is a share action. onCreate
 * binds the views and builds the player. PlayerListener compares each callback with the last seen
 * playWhenReady and playbackState. On the first STATE_READY while duration is still 0, it calls
 * setupPlayback, which sets the seek range, wires the touch, play and seek listeners, and starts
 * progressRunnable. onStop pauses playback, and onDestroy releases the player and removes pending
 * handler work.
 */
package cn.norvofen.bigcaption.activities;

import androidx.annotation.Nullable;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.models.MediaFile;
import cn.norvofen.bigcaption.utils.WindowUtils;
import cn.norvofen.bigcaption.utils.FileUtil;
import cn.norvofen.bigcaption.utils.TimeUtils;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;

import java.io.File;

public class ProductDetailActivity extends BaseActivity {

    /**
     * Length in milliseconds. It stays 0 until setupPlayback runs, and that value is what lets the
     * setup happen only once.
     */
    private int duration = 0;
    /**
     * The start value matches no Player.STATE_ constant, so the first state callback always counts
     * as a change.
     */
    private int playbackState = -1000;
    private boolean playWhenReady = false;

    public class PlayerListener implements Player.EventListener {
        private PlayerListener() {
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray
                trackSelections) {
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // A play/pause change takes priority. If both values change in one callback, the state
            // branch is skipped, but both values are still recorded below.
            if (isPlayWhenReadyChanged(playWhenReady)) {
                // ready change to play/pause
                if (playWhenReady) {
                    // pause/end -> play
                    if (playbackState == Player.STATE_ENDED) {
                        // Pressing play after the end restarts from position 0.
                        player.seekTo(0);
                    }
                    playButton.setVisibility(View.GONE);
                } else {
                    // play -> pause
                    playButton.setVisibility(View.VISIBLE);
                }
            } else if (isPlaybackStateChanged(playbackState)) {
                if (playbackState == Player.STATE_READY) {
                    if (duration == 0) setupPlayback();
                } else if (playbackState == Player.STATE_ENDED) {
                    // At the end, playWhenReady is cleared and the play button is shown, so the
                    // next press reaches the restart branch above.
                    player.setPlayWhenReady(false);
                    playButton.setVisibility(View.VISIBLE);
                }
            }
            // These are stored so the next callback compares against the latest values.
            ProductDetailActivity.this.playbackState = playbackState;
            ProductDetailActivity.this.playWhenReady = playWhenReady;
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {

        }

        @Override
        public void onSeekProcessed() {
        }

        @Override
        public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {
        }

    }

    private ImageView playButton;
    private PlayerView playerView;
    private SimpleExoPlayer player;
    private SeekBar seekBar;
    private TextView timeText;
    private MediaFile mediaFile;
    private Handler handler = new Handler();
    public final static String TAG = "ProductDetailActivity";
    /**
     * Polls the position every 100 ms by reposting itself. It stops only when the player is null
     * or when onDestroy removes the handler callbacks.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (player == null) return;
            // The position is in milliseconds, which matches the seek bar max set to the duration
            // in milliseconds.
            seekBar.setProgress((int) player.getCurrentPosition());
            updateTimeText();
            handler.postDelayed(this, 100);
        }
    };

    private boolean isPlaybackStateChanged(int state) {
        return playbackState != state;
    }

    private boolean isPlayWhenReadyChanged(boolean playWhenReady) {
        return this.playWhenReady != playWhenReady;
    }

    /**
     * The built-in controller is turned off because the activity's own button and seek bar drive
     * playback.
     */
    private void createPlayer() {
        player = new SimpleExoPlayer.Builder(this).build();
        player.setMediaItem(MediaItem.fromUri(mediaFile.getUri()));
        player.prepare();
        player.addListener(new PlayerListener());
        playerView.setPlayer(player);
        playerView.setUseController(false);
    }

    private void updateTimeText() {
        // Milliseconds are divided down to seconds. Example: 65400 ms gives 65.
        timeText.setText(TimeUtils.formatShortTime(player.getCurrentPosition() / 1000));
    }

    private void setupPlayback() {
        // getDuration is in milliseconds and is narrowed to int for the seek bar.
        duration = (int) player.getDuration();
        seekBar.setMax(duration);
        handler.postDelayed(progressRunnable, 100);
        player.seekTo(0);
        ((TextView) findViewById(R.id.tv_player_duration)).setText("/" + TimeUtils.formatShortTime(duration / 1000));
        // A touch while playing (button hidden) pauses playback. Returning false leaves the event
        // unconsumed.
        playerView.setOnTouchListener((v, event) -> {
            if (playButton.getVisibility() == View.GONE) {
                WindowUtils.ignoreIfEmpty("clickProductionDetailStop");
                player.setPlayWhenReady(false);
            }
            return false;
        });
        playButton.setVisibility(View.VISIBLE);
        // Setting playWhenReady triggers the listener, which hides the button.
        playButton.setOnClickListener(v -> {
            WindowUtils.ignoreIfEmpty("clickProductionDetailPlay");
            player.setPlayWhenReady(true);
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek the player, so setProgress calls from progressRunnable do
                // not cause seeks.
                if (fromUser) {
                    player.seekTo(progress);
                    updateTimeText();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        seekBar.setMax(duration);
        handler.postDelayed(progressRunnable, 100);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_product_detail);

        // Fullscreen flags and a transparent status bar replace the status bar color set by
        // BaseActivity.onCreate.
        getWindow().getDecorView().setSystemUiVisibility(
                getWindow().getDecorView().getSystemUiVisibility()
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        // This requires a "video_file" parcelable. getExtras returns null without extras, which
        // would throw here.
        mediaFile = getIntent().getExtras().getParcelable("video_file");
        playerView = findViewById(R.id.vv_video_preview);
        seekBar = findViewById(R.id.sb_media_player);
        playButton = findViewById(R.id.iv_video_preview_play);
        timeText = findViewById(R.id.tv_player_time);

        // Must come after the views are found, because createPlayer attaches the player to
        // playerView.
        createPlayer();

        findViewById(R.id.ib_back).setOnClickListener(view -> onBackPressed());
        findViewById(R.id.ib_share).setOnClickListener(view -> {
            WindowUtils.ignoreIfEmpty("clickProductionDetailShare");
            player.setPlayWhenReady(false);
            // Shares a MediaStore content URI found by the file's absolute path. An id above 0
            // means the video is indexed, and any other id only shows a toast.
            long videoId = FileUtil.getVideoIdByPath(new File(mediaFile.getPath()).getAbsolutePath());
            if (videoId > 0) {
                Uri uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, String.valueOf(videoId));
                Intent intent = new Intent();
                intent.setType("video/mp4");
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(intent, getString(R.string.share)));
            } else {
                Toast.makeText(this, getString(R.string.tips_no_video_found), Toast.LENGTH_SHORT).show();
            }
        });
        // Keeps the screen on while this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releasing the player and then clearing the handler stops progressRunnable from running
        // again.
        if (player != null) player.release();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (player != null) {
            // This only pauses, so after returning the user must press play to continue.
            player.setPlayWhenReady(false);
        }
    }

}
