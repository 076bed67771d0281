/*
 * Plays one audio file at a time through a MediaPlayer driven from a dedicated HandlerThread. The
 * public calls play, start, seekTo and pause mostly just post messages. handlePlayerMessage runs
 * those messages on the player thread while holding the manager's monitor, the same lock
 * stopPlayback takes, so a release cannot interleave with a message in progress. play builds a
 * fresh player and queues a load at a start position, and start either resumes that loaded file or
 * loads a new path itself. The seeking flag, set by loads and seeks, defers further seeks until
 * the seek-complete callback or a 1000 ms timeout clears it.
 */
package cn.norvofen.bigcaption.manager;

import androidx.annotation.NonNull;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.IOException;

public class AudioPlayerManager {

    private static final String TAG = "AudioPlayerManager";

    public interface PlayerListener{
        
        void onPreparedDuration(long duration);

        void onProgress(long progress);

        void onStarted(long duration);

        void onCompleted();

        void onError();

    }

    /**
    * MediaPlayer
    * */
    private MediaPlayer mediaPlayer;

    /*播放线程*/
    private final HandlerThread playThread;
    /*播放Handler*/
    private final Handler handler;

    /**
     * True from play or an accepted seek until onSeekComplete or msgSeekDone clears it; it is
     * written from both caller threads and the player thread.
     */
    private boolean seeking;

    private PlayerListener listener;

    /**
     * The path the player currently holds; startPlayback compares against it to resume rather than
     * reload, and it is nulled on stop or a failed load.
     */
    private String currentPath;

    /*消息what标识*/
    private final int msgPlay = 1;
    private final int msgStop = 2;
    private final int msgPause = 3;
    private final int msgProgress = 4;
    private final int msgSeek = 5;
    private final int msgSeekDone = 6;
    private final int msgLoad = 7;

    public AudioPlayerManager(){
        playThread = new HandlerThread("AUDIO_PLAY");
        playThread.start();
        handler = new Handler(playThread.getLooper()){
            @Override
            public void handleMessage(@NonNull Message msg) {
                synchronized (AudioPlayerManager.this) {
                    handlePlayerMessage(msg);
                }
            }
        };
    }

    /**
     * 播放线程处理消息
     * */
    private void handlePlayerMessage(Message msg){
        switch (msg.what){
            case msgPlay:
                if (mediaPlayer != null) {
                    startPlayback((String) msg.obj);
                }
                break;
            case msgProgress:
                if (mediaPlayer == null) {
                    return;
                }
                // 播放进度
                if(listener != null){
                    listener.onProgress(mediaPlayer.getCurrentPosition());
                }
                // 更新进度
                if(mediaPlayer.isPlaying()) {
                    // 每200ms更新
                    handler.sendEmptyMessageDelayed(msgProgress, 200);
                }
                break;
            case msgSeek:
                // 快进中
                if(seeking){
                    // 继续等待
                    handler.sendMessageDelayed(handler.obtainMessage(msgSeek
                            ,msg.arg1,msg.arg2),100);
                    return;
                }

                // 开始快进
                if(mediaPlayer != null){
                    // The new seek posts its own timeout, so an older pending msgSeekDone must not
                    // clear seeking early.
                    handler.removeMessages(msgSeekDone);
                    // 同时更新进度
                    handler.sendEmptyMessage(msgProgress);
                    // 若快进位置超过10ms则快进
                    if(Math.abs(mediaPlayer.getCurrentPosition()
                            - Math.min(mediaPlayer.getDuration(),msg.arg1)) > 10){
                        seeking = true;
                        mediaPlayer.seekTo(Math.min(mediaPlayer.getDuration(),msg.arg1));
                        handler.sendEmptyMessageDelayed(msgSeekDone,1000);
                    }
                }
                break;
            case msgSeekDone:
                if(seeking){
                    handler.removeMessages(msgSeekDone);
                    seeking = false;
                }
                break;
            case msgPause:
                if (mediaPlayer != null) {
                    mediaPlayer.pause();
                }
                break;
            case msgLoad:
                if (mediaPlayer == null) {
                    break;
                }
                try {
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource((String) msg.obj);
                    mediaPlayer.prepare();
                    // Positions the file without starting it; a later start finds currentPath
                    // equal to the path and only resumes.
                    mediaPlayer.seekTo(msg.arg1);
                    currentPath = (String) msg.obj;
                    // Clears the seeking flag set by play even if the seek-complete callback never
                    // arrives.
                    handler.sendEmptyMessageDelayed(msgSeekDone,1000);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Clearing the path forces the next start to reload, and msgStop then reports
                    // onError to the listener.
                    currentPath = null;
                    handler.sendEmptyMessage(msgStop);
                }
                break;
            case msgStop:
                if (listener != null) {
                    listener.onError();
                }
                break;
            default:
        }
    }

    /**
     * 初始化播放器
     * */
    private void initPlayer(){
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this::onPlaybackComplete);
        mediaPlayer.setOnSeekCompleteListener(this::onSeekComplete);
        mediaPlayer.setOnErrorListener(this::onPlayerError);
        mediaPlayer.setOnPreparedListener(this::onPrepared);
    }

    /**
     * 播放完成
     * */
    private void onPlaybackComplete(MediaPlayer mediaPlayer){
        // 重置位置
        mediaPlayer.pause();
        mediaPlayer.seekTo(0);
        if(listener != null){
            listener.onCompleted();
            listener.onProgress(mediaPlayer.getDuration());
        }
    }

    /**
     * 快进完成
     * */
    private void onSeekComplete(MediaPlayer mediaPlayer){
        seeking = false;
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call the completion
     * listener; the error reaches the listener through msgStop on the player thread.
     */
    private boolean onPlayerError(MediaPlayer mediaPlayer,int what,int extra){
        handler.sendEmptyMessage(msgStop);
        return true;
    }

    private void onPrepared(MediaPlayer mediaPlayer){
        if(listener != null){
            listener.onPreparedDuration(this.mediaPlayer.getDuration());
        }
    }

    /**
     * 开始播放
     * */
    private void startPlayback(String path){
        try {
            // The same path resumes without reset or prepare; this is the normal case after play,
            // which already recorded the path.
            if(path.equals(currentPath)){
                mediaPlayer.start();
            }else{
                mediaPlayer.reset();
                mediaPlayer.setDataSource(path);
                mediaPlayer.prepare();
                mediaPlayer.start();
                currentPath = path;
            }
            if(listener != null){
                listener.onStarted(mediaPlayer.getDuration());
            }
            handler.sendEmptyMessage(msgProgress);
        } catch (IOException e) {
            e.printStackTrace();
            // Drops every pending message, including progress ticks and seek timeouts, before
            // posting msgStop, so only the error notice remains.
            handler.removeCallbacksAndMessages(null);
            seeking = false;
            handler.sendEmptyMessage(msgStop);
        }
    }

    public String getCurrentPath() {
        return currentPath;
    }

    /**
     * 销毁
     * */
    public void release(){
        stopPlayback();
        playThread.quit();
    }

    /**
     * 停止播放
     * */
    public synchronized void stopPlayback(){
        // Pending messages are removed first so nothing queued runs against the released player;
        // the monitor waits for any message being handled to finish.
        handler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        currentPath = null;
    }

    public void onIdle(){
    }

    /**
     * 加载音频
     * */
    public void play(String path,long position){
        if(mediaPlayer != null){
            stopPlayback();
        }

        this.currentPath = path;

        initPlayer();
        // Set before the load runs so seekTo calls made meanwhile are deferred by 100 ms instead
        // of reaching a player that is still being prepared.
        seeking = true;
        handler.removeCallbacksAndMessages(null);
        // Only the load stays queued; the start position travels in arg1 as an int, so it is
        // limited to the int range of milliseconds.
        handler.sendMessage(handler.obtainMessage(msgLoad, (int) position, 0, path));
    }

    /**
     * 快进
     * */
    public void seekTo(long position){
        // 清除旧的快进
        handler.removeMessages(msgSeek);
        if(seeking){
            // 快进中，则延迟发一个
            handler.sendMessageDelayed(handler.obtainMessage(msgSeek, (int) position, 0), 100);
        }else{
            handler.sendMessage(handler.obtainMessage(msgSeek, (int)position,0));
        }
    }

    /**
     * 设置监听器
     * */
    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    /**
     * 开始播放
     * */
    public void start(String path){
        // Recreates the player after stopPlayback; because currentPath is then null, the play
        // message loads the path from scratch.
        if (mediaPlayer == null) {
            initPlayer();
        }

        handler.removeMessages(msgPlay);
        handler.sendMessage(handler.obtainMessage(msgPlay, path));
    }

    /**
     * 暂停
     * */
    public void pause(){
        handler.removeMessages(msgPause);
        handler.sendEmptyMessage(msgPause);
        // Cleared at once on the caller's thread, so a seek posted right after pause is not
        // deferred.
        seeking = false;
    }

}
