/*
 * Wraps a single ExoPlayer and publishes its position, duration, play state and volume through
 * LiveData for views to observe. initLiveData must run first, because every LiveData field and the
 * handler are created there. loadMedia or startPlayer then builds the player, and
 * PlayerEventListener maps ExoPlayer callbacks onto the local STATE_ values. While playback is
 * requested, PlaybackHandler polls the position every 10 ms. Seeks are throttled: the first runs
 * at once, later ones within the next second only overwrite pendingSeek, and the last one is
 * applied when the handler's seek-done message fires.
 */
package cn.norvofen.bigcaption.activities.clipvideo.vm;

import androidx.annotation.NonNull;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ViewModel;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.models.MediaFile;
import cn.norvofen.bigcaption.utils.DelayedTaskScheduler;
import cn.norvofen.bigcaption.utils.WindowUtils;
import cn.norvofen.bigcaption.utils.FileUtil;
import cn.norvofen.bigcaption.utils.ToastUtils;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

public class PlayerViewModel extends ViewModel implements LifecycleObserver, ValueCallback {
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4; // custom define
    public static final int STATE_BUFFERING = 5; // custom defines
    public static final int STATE_ENDED = 6;
    private static final String TAG = "PlayerViewModel";
    private Player player;
    private MediaFile mediaFile;
    private MutableLiveData<Long> positionLive;
    private MutableLiveData<Long> durationLive;
    private MutableLiveData<Integer> playStateLive;
    private MutableLiveData<Integer> volumeLive;
    private Handler handler;
    /**
     * Message codes for PlaybackHandler. msgRelease only rearms the one-second msgSeekDone timer.
     */
    private final int msgPositionUpdate = 2;
    private final int msgErrorRetry = 3;
    private final int msgSeekDone = 4;
    private final int msgRelease = 5;
    /**
     * Set by a seek from seekTo and cleared by msgSeekDone, by READY while paused, or by other
     * state changes. While it is true, new seeks are only stored in pendingSeek.
     */
    private boolean seeking = false;
    /**
     * Target of the latest deferred seek in ms. The value -1000 means no seek is waiting.
     */
    private long pendingSeek = -1000;

    /**
     * Supplies the Context for the player that loadMedia builds. Set it through setHost before
     * that deferred setup runs.
     */
    private ContextProvider host;

    /**
     * Records the file and volume, then builds the player through DelayedTaskScheduler with zero
     * delay. The context is read from host when the task runs.
     */
    @Override
    public void loadMedia(String outputFile, int volume) {
        this.mediaFile = new MediaFile(FileUtil.getVideoUriByPath(outputFile), outputFile);
        // postValue may be called from any thread. The value reaches the LiveData later, on the
        // main thread.
        this.volumeLive.postValue(volume);
        DelayedTaskScheduler.postDelayed("", new Runnable() {
            @Override
            public void run() {
                PlayerViewModel.this.setupPlayer(host.getContext());
            }
        }, 0L);
    }

    /**
     * Builds a fresh player for mediaFile. A null context makes this a silent no-op, and any
     * existing player is released first so the old instance is not left behind.
     */
    private void setupPlayer(Context context) {
        if (context == null) {
            return;
        }
        if (player != null) {
            player.release();
        }
        player = new SimpleExoPlayer.Builder(context).build();
        MediaItem mediaItem = MediaItem.fromUri(mediaFile.getUri());
        player.setMediaItem(mediaItem);
        player.prepare();
        player.addListener(new PlayerEventListener());
        playStateLive.setValue(STATE_PREPARING);

        // Volume is kept as a 0–100 percentage and defaults to 100 (and is published) when none is
        // set. It maps to ExoPlayer's 0–1 gain, so 80 becomes 0.8f.
        Integer vol = volumeLive.getValue();
        if (vol == null) {
            vol = 100;
            volumeLive.setValue(vol);
        }
        ((SimpleExoPlayer) player).setVolume(vol / 100f);
    }

    /**
     * Needs a non-null player. Callers here invoke it from listener callbacks, or from the handler
     * after a null check.
     */
    private void syncPositionFromPlayer() {
        updatePositionLive(player.getCurrentPosition());
    }

    /**
     * Publishes only when the position differs from the current value, so a paused player does not
     * wake observers on every poll. Values past the duration are clamped, so 12500 with a 12000 ms
     * duration becomes 12000, and Math.max keeps the clamp from going below 0.
     */
    private void updatePositionLive(long pos) {
        // Seeds 0 so the comparison below can unbox the current value.
        if (positionLive.getValue() == null) {
            positionLive.setValue(0L);
        }
        if (pos != positionLive.getValue()) {
            if (pos > player.getDuration()) {
                pos = Math.max(0, player.getDuration());
            }
            positionLive.setValue(pos);
        }
    }

    /**
     * Bound to the owner's ON_PAUSE once this is registered as a lifecycle observer. It only stops
     * playback and keeps the player.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private void onPause() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    /**
     * Swaps between mute and full volume, showing a matching toast. Does nothing while no volume
     * has been published.
     */
    public void toggleVolume() {
        Integer vol = volumeLive.getValue();
        if (vol == null) {
            return;
        }
        // vol ends as 0 or 100, so the integer division vol / 100 below yields a gain of exactly 0
        // or 1.
        if (vol == 0) {
            vol = 100;
            WindowUtils.ignoreIfEmpty("TurnOnVideoSound");
            ToastUtils.getInstance()
                    .showResource(R.string.text_turn_on_source_sound_track);
        } else {
            vol = 0;
            WindowUtils.ignoreIfEmpty("TurnOffVideoSound");
            ToastUtils.getInstance()
                    .showResource(R.string.text_turn_off_source_sound_track);
        }
        ((SimpleExoPlayer) player).setVolume(vol / 100);
        volumeLive.setValue(vol);
    }

    public long getPosition() {
        if (positionLive.getValue() == null) {
            return 0L;
        }
        return positionLive.getValue();
    }

    public Player getPlayer() {
        return player;
    }

    /**
     * Duration is published only when the player reports READY, so this returns 0 before that.
     */
    public long getDuration() {
        if (durationLive.getValue() != null) {
            return durationLive.getValue();
        }

        return 0L;
    }

    /**
     * 0 means no state has been published yet; it matches none of the STATE_ constants.
     */
    public int getPlayState() {
        return playStateLive.getValue() == null ? 0 : playStateLive.getValue();
    }

    public MediaFile getMediaFile() {
        return mediaFile;
    }

    /**
     * Must run before any other member, since every LiveData and the handler start as null. The
     * no-argument Handler binds to the calling thread's looper, and its messages call setValue,
     * which LiveData accepts only on the main thread.
     */
    public void initLiveData() {

        this.durationLive = new MutableLiveData<>();
        this.positionLive = new MutableLiveData<>();
        this.playStateLive = new MutableLiveData<>();
        this.volumeLive = new MutableLiveData<>();
        this.handler = new PlaybackHandler();
    }

    public boolean hasNoHost() {
        return host == null;
    }

    /**
     * LiveData ties each observer to owner's lifecycle and removes it when owner is destroyed.
     */
    public void observePosition(LifecycleOwner owner, @NonNull Observer<? super Long> observer) {
        positionLive.observe(owner, observer);
    }

    public void observePlayState(LifecycleOwner owner, @NonNull Observer<? super Integer> observer) {
        playStateLive.observe(owner, observer);
    }

    public void observeDuration(LifecycleOwner owner, @NonNull Observer<? super Long> observer) {
        durationLive.observe(owner, observer);
    }

    public void observeVolume(LifecycleOwner owner, @NonNull Observer<? super Integer> observer) {
        volumeLive.observe(owner, observer);
    }

    /**
     * Builds the player immediately with the given context, unlike loadMedia. mediaFile must
     * already be set.
     */
    public void startPlayer(Context context) {
        setupPlayer(context);
    }

    /**
     * Needs a built player, because getPlayWhenReady is called without a null check.
     */
    public void togglePlayPause() {
        setPlaying(!player.getPlayWhenReady());
    }

    public void seekTo(long pos) {

        if (player == null) {
            return;
        }

        if (pos > player.getDuration()) {
            pos = player.getDuration();
        }

        // Example: requests for 2000, 2500 and 3000 ms within one second. 2000 is sought now, 2500
        // and then 3000 overwrite pendingSeek, and msgSeekDone seeks to 3000.
        if (seeking == false) {
            seeking = true;
            player.seekTo(pos);
            pendingSeek = -1000;
            handler.sendEmptyMessage(msgRelease);
        } else {
            pendingSeek = pos;
        }
        // Every request, even a deferred one, is published at once, so observers see the target
        // without waiting for the player.
        updatePositionLive(pos);

    }

    public void setHost(ContextProvider host) {
        this.host = host;
    }

    /**
     * Turns ExoPlayer callbacks into local STATE_ values and starts or stops position polling. It
     * remembers the last playWhenReady and playback state, so repeated reports of an unchanged
     * value are ignored.
     */
    public class PlayerEventListener implements Player.EventListener {

        private boolean playWhenReady = false;
        /**
         * -1000 matches no Player state, so the first report always counts as a change.
         */
        private int playbackState = -1000;

        private PlayerEventListener() {
        }

        private boolean isStateChanged(int state) {
            return playbackState != state;
        }

        private boolean isPlayWhenReadyChanged(boolean playWhenRead) {
            return this.playWhenReady != playWhenRead;
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenRead, int reason) {
            // Playing starts the 10 ms polling loop; pausing cancels it.
            if (isPlayWhenReadyChanged(playWhenRead)) {
                this.playWhenReady = playWhenRead;
                if (playWhenRead) {
                    handler.sendEmptyMessage(msgPositionUpdate);
                    playStateLive.setValue(STATE_PLAYING);
                } else {
                    handler.removeMessages(msgPositionUpdate);
                    playStateLive.setValue(STATE_PAUSED);
                }
            }
        }

        @Override
        public void onPlaybackStateChanged(int state) {
            if (isStateChanged(state)) {
                playbackState = state;
                switch (state) {
                    // Stops polling, publishes the final position and ENDED, and drops
                    // playWhenReady. A later setPlaying(true) then restarts from 0 through its
                    // end-of-media check.
                    case Player.STATE_ENDED:
                        // 播放完成
                        handler.removeMessages(msgPositionUpdate);
                        syncPositionFromPlayer();
                        playStateLive.setValue(STATE_ENDED);
                        player.setPlayWhenReady(false);
                        seeking = false;
                        break;
                    // Duration is recorded only while it is unknown or not positive.
                    case Player.STATE_READY:
                        // 准备就绪
                        if ((durationLive.getValue() == null) || (durationLive.getValue() <= 0)) {
                            durationLive.setValue(player.getDuration());
                        }
                        // A seek finished while paused: apply the pending position right away
                        if (seeking && !player.getPlayWhenReady()) {
                            seeking = false;
                            handler.removeMessages(msgPositionUpdate);
                            if (pendingSeek != -1000) {
                                player.seekTo(pendingSeek);
                                pendingSeek = -1000;
                            }
                        }
                        break;
                    // IDLE and BUFFERING: publish the player's position and end any seek window.
                    default:
                        syncPositionFromPlayer();
                        seeking = false;
                        break;
                }
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // After 3 s the handler releases the player, clears queued messages and reports
            // STATE_BUFFERING.
            handler.sendEmptyMessageDelayed(msgErrorRetry, 3000L);
        }

    }

    /**
     * Runs when the ViewModel is discarded. Releasing the player and dropping queued messages
     * stops further handler work.
     */
    @Override
    public void onCleared() {
        if (player != null) {
            player.release();
            player = null;
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onCleared();
    }

    public void setPlaying(boolean playing) {
        if (player != null) {
            if (playing) {
                // 设置播放状态，触发onPlayWhenReadyChanged
                if ((pendingSeek >= player.getDuration())
                        || ((positionLive.getValue() != null) && (positionLive.getValue() >= player.getDuration()))) {
                    // At or past the end, playback restarts from 0. With a 10000 ms duration and
                    // position 10000, pendingSeek becomes 0 and the block below seeks there.
                    seeking = true;
                    pendingSeek = 0;
                }

                // A deferred seek is applied now. When msgSeekDone later fires, it finds
                // pendingSeek at -1000 and only clears seeking.
                if (seeking && pendingSeek > -1000) {
                    player.seekTo(pendingSeek);
                    pendingSeek = -1000;
                    seeking = false;
                }
            }

            // With false, the listener stops polling and publishes PAUSED.
            player.setPlayWhenReady(playing);
        }
    }

    /**
     * Runs on the looper it was created on and carries the polling, error and seek-throttle
     * timers.
     */
    @SuppressLint("HandlerLeak")
    public class PlaybackHandler extends Handler {
        private PlaybackHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case msgPositionUpdate:
                    if (player == null) {
                        break;
                    }
                    syncPositionFromPlayer();
                    if (player.getPlayWhenReady()) {
                        // 10 ms between polls. The loop stops by itself once playWhenReady is
                        // false.
                        sendEmptyMessageDelayed(msgPositionUpdate, 5 + 5L);
                    }
                    break;
                case msgErrorRetry:
                    if (player != null) {
                        player.release();
                    }
                    // Cancels every queued message, including polls and seek timers.
                    removeCallbacksAndMessages(null);
                    playStateLive.setValue(STATE_BUFFERING);
                    break;
                case msgRelease:
                    // Removing first keeps a single timer, so the throttle window ends 1000 ms
                    // after the latest msgRelease.
                    removeMessages(msgSeekDone);
                    sendEmptyMessageDelayed(msgSeekDone, 1000L);
                    break;
                case msgSeekDone:
                    // Ends the seek window, applies the newest deferred target and publishes it.
                    seeking = false;

                    if (pendingSeek != -1000) {
                        if (player != null) {
                            player.seekTo(pendingSeek);
                        }
                        updatePositionLive(pendingSeek);
                        pendingSeek = -1000;
                    }
                    break;
            }
        }
    }

}
