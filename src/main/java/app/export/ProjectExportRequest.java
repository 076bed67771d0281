package app.export;

import cn.norvofen.bigcaption.service.export.LogoValues;

/**
 * An export that lays per-caption images over the video (the advanced export). The caption images
 * of each track are turned by FfmpegCommandBuilder into one numbered image sequence, named by the
 * caption pattern, whose frames are held for the caption times.
 */
public class ProjectExportRequest extends ExportTask {
    /**
     * Video length in milliseconds; the last blank image runs up to it.
     */
    private int duration;
    private String[] captionImages;
    /**
     * printf pattern of the original track's image sequence, e.g. ".../ci-%d.png"; null until the
     * sequence has been prepared.
     */
    private String captionPattern;
    private String[] captionPaths;
    private int bgWidth;
    private int bgHeight;
    private String[] captionTexts;
    private int[] captionStarts;
    private int[] captionEnds;
    /**
     * Top of the original captions on the video, in pixels.
     */
    private double bgOverlayY;
    private String[] transCaptionImages;
    private String transCaptionPattern;
    private String[] transCaptionPaths;
    private String[] transCaptionTexts;
    private int[] transCaptionStarts;
    private int[] transCaptionEnds;
    private double transOverlayY;
    private int transBgHeight;
    private String videoBitRate;
    private String audioBitRate;

    /**
     * Times are in milliseconds, sizes in pixels. The caption arrays of a track are index-aligned.
     */
    public ProjectExportRequest(String outputPath, int quality, int width, int height, String inputPath, int duration,
                                String[] captionImages, String captionPattern, int bgWidth, int bgHeight,
                                String[] captionTexts, int[] captionStarts, int[] captionEnds, double bgOverlayY,
                                String[] transCaptionPaths, String[] transCaptionImages, String[] transCaptionTexts,
                                int[] transCaptionStarts, int[] transCaptionEnds, double transOverlayY, int transBgHeight,
                                LogoValues logo) {
        setOutputPath(outputPath);
        setQuality(quality);
        setWidth(width);
        setHeight(height);
        setInputPath(inputPath);
        setLogo(logo);
        this.duration = duration;
        this.captionImages = captionImages;
        this.captionPattern = captionPattern;
        this.bgWidth = bgWidth;
        this.bgHeight = bgHeight;
        this.captionTexts = captionTexts;
        this.captionStarts = captionStarts;
        this.captionEnds = captionEnds;
        this.bgOverlayY = bgOverlayY;
        this.transCaptionPaths = transCaptionPaths;
        this.transCaptionImages = transCaptionImages;
        this.transCaptionTexts = transCaptionTexts;
        this.transCaptionStarts = transCaptionStarts;
        this.transCaptionEnds = transCaptionEnds;
        this.transOverlayY = transOverlayY;
        this.transBgHeight = transBgHeight;
    }

    public int getDuration() {
        return duration;
    }

    public String[] getCaptionImages() {
        return captionImages;
    }

    public String getCaptionPattern() {
        return captionPattern;
    }

    public void setCaptionPattern(String captionPattern) {
        this.captionPattern = captionPattern;
    }

    public void setCaptionPaths(String[] captionPaths) {
        this.captionPaths = captionPaths;
    }

    public int getBgWidth() {
        return bgWidth;
    }

    public int getBgHeight() {
        return bgHeight;
    }

    public String[] getCaptionTexts() {
        return captionTexts;
    }

    public void setCaptionTexts(String[] captionTexts) {
        this.captionTexts = captionTexts;
    }

    public int[] getCaptionStarts() {
        return captionStarts;
    }

    public void setCaptionStarts(int[] captionStarts) {
        this.captionStarts = captionStarts;
    }

    public int[] getCaptionEnds() {
        return captionEnds;
    }

    public void setCaptionEnds(int[] captionEnds) {
        this.captionEnds = captionEnds;
    }

    public double getBgOverlayY() {
        return bgOverlayY;
    }

    public String[] getTransCaptionImages() {
        return transCaptionImages;
    }

    public String getTransCaptionPattern() {
        return transCaptionPattern;
    }

    public void setTransCaptionPattern(String transCaptionPattern) {
        this.transCaptionPattern = transCaptionPattern;
    }

    public void setTransCaptionPaths(String[] transCaptionPaths) {
        this.transCaptionPaths = transCaptionPaths;
    }

    public String[] getTransCaptionTexts() {
        return transCaptionTexts;
    }

    public void setTransCaptionTexts(String[] transCaptionTexts) {
        this.transCaptionTexts = transCaptionTexts;
    }

    public int[] getTransCaptionStarts() {
        return transCaptionStarts;
    }

    public void setTransCaptionStarts(int[] transCaptionStarts) {
        this.transCaptionStarts = transCaptionStarts;
    }

    public int[] getTransCaptionEnds() {
        return transCaptionEnds;
    }

    public void setTransCaptionEnds(int[] transCaptionEnds) {
        this.transCaptionEnds = transCaptionEnds;
    }

    public double getTransOverlayY() {
        return transOverlayY;
    }

    public int getTransBgHeight() {
        return transBgHeight;
    }

    public void setVideoBitRate(String videoBitRate) {
        this.videoBitRate = videoBitRate;
    }

    /**
     * The probed audio bit rate, null when the source has no audio stream; the source sound is
     * mixed with the music only when it has one.
     */
    public void setAudioBitRate(String audioBitRate) {
        this.audioBitRate = audioBitRate;
        setHasAudioBitRate(audioBitRate != null);
    }
}
