/*
 * Holds one shared set of layout measures computed from a video frame size. All measures read 0
 * until layout runs.
 */
package cn.norvofen.bigcaption.activities.clipvideo.vm;

public class VideoLayout {
    private static VideoLayout instance = null;
    private int padding = 0;
    private int width = 0;
    private int height = 0;
    private float scale;
    private float offset;
    private float gap;
    private float span;
    private float bottomSpace;

    private VideoLayout() {
    }

    /**
     * Lazily creates the instance on first call. Every caller sees the values from the most recent
     * layout call.
     */
    public static VideoLayout getInstance() {
        if (instance == null) {
            instance = new VideoLayout();
        }

        return instance;
    }

    public int getPadding() {
        return padding;
    }

    public float getScale() {
        return scale;
    }

    public float getOffset() {
        return offset;
    }

    public float getGap() {
        return gap;
    }

    public float getSpan() {
        return span;
    }

    public float getBottomSpace() {
        return bottomSpace;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public void layout(int frameWidth, int frameHeight) {
        width = frameWidth;
        height = frameHeight;
        // Square frames count as portrait.
        boolean isPortrait = (frameWidth <= frameHeight);
        // Portrait 1080x1920 gives scale 84, offset 336, bottomSpace 1584 and padding 43.
        // Landscape 1920x1080 gives scale 75.6, offset (int)94.5 = 94, bottomSpace 986 and padding
        // 76.
        float refScale = (isPortrait ? (84f * frameHeight / 1920f) : (42f * frameHeight / 600f));
        scale = refScale;
        offset = (isPortrait ? ((int) (4.00f * refScale)) : ((int) (1.25 * refScale)));
        bottomSpace = frameHeight - offset;
        padding = (int) (0.04f * frameWidth);
    }

}
