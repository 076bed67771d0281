/*
 * Describes an audio file's format and length, either read from a real file by fromFile or filled
 * in by hand to describe an output file. fromFile opens the file with MediaExtractor and picks the
 * first track whose MIME type starts with audio/. It copies that track's sample rate, channel
 * count, duration and PCM encoding into a new instance. The no-argument constructor instead starts
 * at 44100 Hz, 2 channels and 16 bits. AudioMixer uses the path, sample rate, channels and bit
 * depth to locate and size the bytes it reads.
 */
package cn.norvofen.bigcaption.videoclipfunction.audio;

import android.media.AudioFormat;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.io.FileInputStream;

class AudioFileInfo {
    /**
     * 文件名
     */
    private String fileName;
    /**
     * 文件路径
     */
    private String path;
    /**
     * 采样率
     */
    private int sampleRate;
    /**
     * 声道数
     */
    private int channels;
    /**
     * 音频时长，单位为毫秒
     */
    private int durationMs;
    /**
     * 音量，0~1.0
     */
    private float volume = 1.f;
    /**
     * 位深，8,16,24,32
     */
    private int bitDepth = 16;

    /**
     * These defaults apply when an instance describes an output rather than a parsed file;
     * fromFile overwrites both fields.
     */
    public AudioFileInfo() {
        channels = 2;
        sampleRate = 44100;
    }

    /**
     * 读取音频文件信息
     */
    public static AudioFileInfo fromFile(File file) throws Exception {
        MediaExtractor extractor = new MediaExtractor();
        try {
        try {
            // If opening by path throws, the stack trace is printed and a file descriptor from a
            // FileInputStream is tried instead. A second failure propagates to the caller.
            extractor.setDataSource(file.getPath());
        } catch (Exception e) {
            e.printStackTrace();
            try (FileInputStream stream = new FileInputStream(file)) {
                extractor.setDataSource(stream.getFD());
            }
        }

        MediaFormat mediaFormat = null;
        int trackCount = extractor.getTrackCount();
        int index = 0;
        // The loop breaks at the first audio track, which leaves index below trackCount. If no
        // track matches, index ends equal to trackCount.
        for (; index < trackCount; index++) {
            mediaFormat = extractor.getTrackFormat(index);
            String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("audio/")) {
                extractor.selectTrack(index);
                break;
            }
        }

        // When no audio track exists, this throws rather than returning null. The exporter's
        // loadAudioInfo catches the exception and turns it into null.
        if (index != trackCount) {
            AudioFileInfo info = new AudioFileInfo();
            info.fileName = file.getName();
            info.path = file.getAbsolutePath();

            // Missing keys fall back to 44100 Hz and, unlike the constructor, to 1 channel.
            info.sampleRate = mediaFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE) ?
                    mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 44100;
            info.channels = mediaFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ?
                    mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 1;
            // KEY_DURATION is in microseconds, so dividing by 1000 gives ms: 3,500,000 µs becomes
            // 3500 ms.
            info.durationMs = (int) (mediaFormat.getLong(MediaFormat.KEY_DURATION) / 1000.f);

            // When the key is absent, the depth is recorded as 16 bits. 8-bit maps to 8, float
            // maps to 32, and any other encoding value falls through default to 16.
            int bitDepth = mediaFormat.containsKey(MediaFormat.KEY_PCM_ENCODING) ?
                    mediaFormat.getInteger(MediaFormat.KEY_PCM_ENCODING) :
                    AudioFormat.ENCODING_PCM_16BIT;
            switch (bitDepth) {
                case AudioFormat.ENCODING_PCM_8BIT:
                    info.bitDepth = 8;
                    break;
                case AudioFormat.ENCODING_PCM_FLOAT:
                    info.bitDepth = 32;
                    break;

                // default sits directly above the 16-bit case, so unknown encodings share its
                // assignment.
                default:
                case AudioFormat.ENCODING_PCM_16BIT:
                    info.bitDepth = 16;
                    break;
            }

            return info;
        } else {
            throw new Exception("No audio track found in " + file);
        }
        } finally {
            // Runs on both the return path and the throw path, so the extractor is released even
            // when setDataSource or the track search fails.
            extractor.release();
        }
    }

    public int getBitDepth() {
        return bitDepth;
    }

    public int getChannels() {
        return channels;
    }

    public String getFileName() {
        return fileName;
    }

    public String getPath() {
        return path;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getDurationMs() {
        return durationMs;
    }

    public float getVolume() {
        return volume;
    }

    public void setBitDepth(int bitDepth) {
        this.bitDepth = bitDepth;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setDurationMs(int durationMs) {
        this.durationMs = durationMs;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }
}
