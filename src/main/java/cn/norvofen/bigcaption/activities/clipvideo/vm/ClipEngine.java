/*
 * Keeps one shared playback clock in milliseconds that moves with wall-clock time between a start
 * position and a buffered limit. A main-looper Handler ticks about every 10 ms while unpaused and
 * feeds the advanced value through seekTo, which clamps it and reports it to the listener. seekTo,
 * setPaused, setSyncEnabled and onBuffered all read and write the paused, inSync and state flags,
 * and use them to decide whether to restart ticking, rewind or refuse a request.
 */
package cn.norvofen.bigcaption.activities.clipvideo.vm;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class ClipEngine {


    private static final String TAG = "PlayerClock";

    private long position = 0;
    private long bufferedPosition = 0;
    private long startPosition = 0;
    private boolean inSync = false;
    //0->none 1->playback 2->seek 3->sync
    private int state = 0;
    private boolean syncEnabled = true;
    private boolean paused = true;
    private long lastTickMillis;
    private PlayerClockListener listener;
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Ticks only while playing inside [startPosition, bufferedPosition). For example,
            // position 4995, buffered 5000 and 10 ms elapsed give 5005, which seekTo clamps to
            // 5000, so the next tick takes the else branch.
            if (!paused && position >= startPosition && position < bufferedPosition) {
                long now = System.currentTimeMillis();
                position += (now - lastTickMillis);
                inSync = true;
                // The field is already advanced here; seekTo clamps it and notifies the listener
                // only while state is SOURCE_PLAYBACK.
                seekTo(Math.min(position,bufferedPosition),SOURCE_PLAYBACK);
                lastTickMillis = now;
                handler.sendEmptyMessageDelayed(0, 10);
            } else {
                if (!paused && position >= startPosition) {
                    // Reaching the buffered end pauses with a non-NONE source, so setPaused cannot
                    // refuse it; clearing the queue then stops the loop until start runs again.
                    setPaused(true, SOURCE_PLAYBACK);
                }
                handler.removeCallbacksAndMessages(null);
            }
        }
    };

    private ClipEngine() {
    }

    public static final int SOURCE_NONE = 0;
    public static final int SOURCE_PLAYBACK = 1;
    public static final int SOURCE_SEEK = 2;
    public static final int SOURCE_SYNC = 3;

    public static ClipEngine instance;

    public static ClipEngine getInstance() {
        if (instance == null) {
            instance = new ClipEngine();
        }
        return instance;
    }

     public void start() {
        // Stamping the time here makes the first tick count only the time since this call.
        lastTickMillis = System.currentTimeMillis();
        handler.sendEmptyMessageDelayed(0, 10);
    }

    public long getBufferedPosition() {
        return bufferedPosition;
    }

    public long getPosition() {
        return position;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Leaves paused, syncEnabled and the listener unchanged.
     */
    public void reset() {
        position = 0;
        bufferedPosition = 0;
        startPosition = 0;
        inSync = false;
        state=SOURCE_NONE;
        handler.removeCallbacksAndMessages(null);
    }

    public void setBufferedPosition(long bufferedPosition) {
        this.bufferedPosition = Math.max(bufferedPosition, startPosition);
    }

    public void setListener(PlayerClockListener listener) {
        this.listener = listener;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void seekTo(long position, int source) {
        if (source == SOURCE_NONE&&isPaused()){
            return;
        }
        // Applies when the source matches the current state, for any explicit seek, or for a sync
        // update while paused; a playback tick after state became NONE is ignored.
        if (state==source||source==SOURCE_SEEK||(source==SOURCE_SYNC&&paused)){
            // Clamped to [0, bufferedPosition]: with buffered 5000, 7000 becomes 5000 and -100
            // becomes 0.
            this.position = Math.max(Math.min(position, bufferedPosition),0);
            state = this.position > startPosition ? SOURCE_PLAYBACK : SOURCE_NONE;
            if(listener!=null){
                listener.onPositionChanged(this.position,state);
            }
            inSync = this.position >= startPosition;
        }
    }

    public void setSyncEnabled(boolean syncEnabled) {
        if (this.syncEnabled == syncEnabled) return;
        this.syncEnabled = syncEnabled;
        if (position > startPosition && !syncEnabled) {
            state = SOURCE_NONE;
            seekTo(startPosition, SOURCE_SEEK);
            if (!this.paused) setPaused(true, SOURCE_SEEK);
        }
        if (!this.syncEnabled && !paused && position > startPosition) {
            state = SOURCE_NONE;
            setPaused(true, SOURCE_SEEK);
        }
    }

    public void setPaused(boolean paused, int source) {
        if (this.paused == paused) return;
        if (paused) {
            // A NONE-sourced pause is refused while sync is on, the clock is in sync and buffered
            // data lies past the start.
            if (source == SOURCE_NONE && syncEnabled && inSync && this.bufferedPosition > startPosition) return;
            this.paused = paused;
        } else {
            // Resuming from the buffered end with sync on, or resuming an in-sync clock with sync
            // off, restarts from 0.
            if ((syncEnabled && position >= bufferedPosition) || (!syncEnabled && inSync)) {
                seekTo(0, SOURCE_SEEK);
            }
            this.paused = paused;
            // Ticking restarts only if buffered data lies past the start and the position is not
            // before it; otherwise only the flag changes.
            if (syncEnabled && this.bufferedPosition > startPosition && position >= startPosition) {
                inSync = true;
                start();
                state = SOURCE_PLAYBACK;
            }
        }
        if(listener!=null){
            listener.onPausedChanged(paused);
        }
    }


    public void setStartPosition(long startPosition) {
        this.startPosition = startPosition;
        // Raising the start also raises the buffered limit, keeping bufferedPosition at or above
        // startPosition.
        bufferedPosition = Math.max(startPosition, bufferedPosition);
    }

    public void onBuffered() {
        inSync = true;
        // While playing with sync on, new buffered data restarts the clock from startPosition.
        if (bufferedPosition > startPosition && !paused && syncEnabled) {
            position = startPosition;
            start();
            state = SOURCE_PLAYBACK;
        }
    }

    public interface PlayerClockListener {
        void onPausedChanged(boolean paused);

        void onPositionChanged(long pos, int source);
    }
}
