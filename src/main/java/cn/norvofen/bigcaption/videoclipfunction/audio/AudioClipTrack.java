/*
 * Holds one clip's placement for AudioMixer: which source file to read, where in that file to
 * start (fileOffset), where on the output timeline it begins (clipStart), how many milliseconds to
 * take (duration) and a gain value. AudioClipExporter fills it through the setters. The mixer
 * sorts tracks by clipStart and reads the placement fields as it mixes.
 */
package cn.norvofen.bigcaption.videoclipfunction.audio;

/**
 * 音频分片，用于音频混合
 */
class AudioClipTrack {
    /**
     * 音频文件对象
     */
    private AudioFileInfo info;
    /**
     * 音频裁切时长，单位毫秒
     */
    private int duration;
    /**
     * 音频混合起始点，单位毫秒
     */
    private int clipStart;
    /**
     * 音频裁切起始点，单位毫秒
     */
    private int fileOffset;
    /**
     * 音量增益
     */
    private float volume;

    public AudioClipTrack() {

    }

    public AudioFileInfo getInfo() {
        return info;
    }

    public int getDuration() {
        return duration;
    }

    public int getFileOffset() {
        return fileOffset;
    }

    public int getClipStart() {
        return clipStart;
    }

    public float getVolume() {
        return volume;
    }

    public void setInfo(AudioFileInfo info) {
        this.info = info;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setFileOffset(int offset) {
        this.fileOffset = offset;
    }

    public void setClipStart(int clipStart) {
        this.clipStart = clipStart;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }
}
