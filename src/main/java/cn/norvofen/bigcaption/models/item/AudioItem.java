/*
 * Tracks one audio entry for playback display: its name, path, total length, current position and
 * whether it is playing.
 */
package cn.norvofen.bigcaption.models.item;

public class AudioItem {

    /**
     * 音频的名称
     */
    private String audioName;

    /**
     * 音频的路径
     */
    private String audioPath;

    /**
     * 音频的总时长，未知时为 -1
     */
    private long duration;

    /**
     * 当前播放时间，未知时为 -1
     */
    private long currentTime;

    /**
     * 音频是否处于播放状态
     */
    private boolean playing;

    /**
     * The arguments come in the order path, then name. Both times start at -1 (unknown) and
     * playing starts false.
     */
    public AudioItem(String audioPath, String audioName) {
        this.audioName = audioName;
        this.audioPath = audioPath;
        duration = -1;
        currentTime = -1;
        playing = false;
    }

    public String getAudioName() {
        return audioName;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public long getCurrentTime() {
        return currentTime;
    }

    public long getDuration() {
        return duration;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setAudioName(String audioName) {
        this.audioName = audioName;
    }

    public void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
    }

    /**
     * The setters change each value independently. No ordering, clamping of currentTime to
     * duration, or playing-state transition is enforced.
     */
    public void setCurrentTime(long currentTime) {
        this.currentTime = currentTime;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }
}
