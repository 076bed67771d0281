/*
 * Single shared converter between frame counts and time units, based on frameRatio = frameRate /
 * timeBase. Both setters must receive non-zero values before converting; until then frameRatio is
 * 0 and every conversion throws IllegalStateException. Later setting either value to 0 keeps the
 * previous ratio, while isConfigured then reports false.
 */
package cn.norvofen.bigcaption.utils;

public class FrameTimeConverter {

    private static FrameTimeConverter instance;

    public int frameRate;
    public long timeBase;

    public double frameRatio;

    private FrameTimeConverter() {

    }

    public static FrameTimeConverter getInstance() {
        if (instance == null) {
            instance = new FrameTimeConverter();
        }
        return instance;
    }

    /**
     * Example: frameRate 30, timeBase 1000 gives ratio 0.03, so 45 frames is 45 / 0.03 = 1500;
     * adding 0.5 before truncation rounds non-negative values to the nearest unit.
     */
    public long framesToTime(int frames) {
        if (frameRatio == 0) {
            throw new IllegalStateException();
        }
        return (long) (frames / frameRatio + 0.5);
    }

    public int timeToFrames(long time) {
        if (frameRatio == 0) {
            throw new IllegalStateException();
        }
        // Reverse of framesToTime: 1500 * 0.03 + 0.5 = 45.5, which truncates to 45 frames.
        return (int) (time * frameRatio + 0.5);
    }

    public double framesToScale(int frames) {
        if (frameRatio == 0) {
            throw new IllegalStateException();
        }
        return frames * frameRatio;
    }

    public boolean isConfigured() {
        return frameRatio != 0 && frameRate != 0 && timeBase != 0L;
    }

    public void setFrameRate(int frameRate) {
        if (frameRate != 0 && timeBase != 0) {
            // The ratio is computed from the new argument before the field is stored, so it does
            // not matter which setter is called first.
            this.frameRatio = (1.0 * frameRate) / timeBase;
        }
        this.frameRate = frameRate;
    }

    public void setTimeBase(long timeBase) {
        if (frameRate != 0 && timeBase != 0) {
            this.frameRatio = (1.0 * frameRate) / timeBase;
        }
        this.timeBase = timeBase;
    }

}
