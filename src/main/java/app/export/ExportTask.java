/*
 * Carries the settings for one video export (size, paths, quality, frame rate, font, subtitles,
 * logo, text and clip lists) and launches it as a background job. execute builds a new
 * FfmpegExportTask from the given completion callback and the statistics callback stored by
 * setSession. It then runs that worker on the AsyncTask thread pool, with this object as its only
 * argument. cancel, getStatus and getOutput all forward to that worker, so they answer only for
 * the most recent execute.
 */
package app.export;

import androidx.annotation.Nullable;

import android.net.Uri;
import android.os.AsyncTask;

import cn.norvofen.bigcaption.models.AudioClipInfoEntity;
import cn.norvofen.bigcaption.models.VideoClipInfoEntity;
import cn.norvofen.bigcaption.service.export.LogoValues;

import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback;
import com.arthenica.ffmpegkit.StatisticsCallback;

import java.util.List;

public class ExportTask {

	public int width;
	public int height;
	public String log;
	public LogoValues logo;
	public String inputPath;
    /**
     * Stored only to be handed to the worker, so setSession must come before execute; the worker
     * receives whatever reference is held at that moment, and a later setSession does not reach
     * it.
     */
    private StatisticsCallback session;
    /**
     * Null until execute and replaced by every later call, so an earlier run can no longer be
     * cancelled or queried through this object.
     */
    private FfmpegExportTask asyncTask;
	/**
	 * Whether the source video has an audio stream; only then is its sound mixed with the music.
	 */
	public boolean hasAudioBitRate;
	public String outputPath;
	/**
	 * Frame rate of the source as probed, e.g. "30".
	 */
	public String fps;
	public String text;
	public boolean enabled;
	public long clipId;
	public Uri outputUri;
	/**
	 * Used unless setQuality overrides it.
	 */
	public int quality = 20;
	public String fontPath;
	public String subtitlePath;
	public List<VideoClipInfoEntity> videoClips;
	public List<AudioClipInfoEntity> audioClips;

	public void setHeight(int height) {
		this.height = height;
	}

	public void setOutputPath(String outputPath) {
		this.outputPath = outputPath;
	}

	public void setQuality(int quality) {
		this.quality = quality;
	}

	public void setOutputUri(Uri outputUri) {
		this.outputUri = outputUri;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setSubtitlePath(String subtitlePath) {
		this.subtitlePath = subtitlePath;
	}

	public void setFontPath(String fontPath) {
		this.fontPath = fontPath;
	}

	public void setVideoClips(List<VideoClipInfoEntity> videoClips) {
		this.videoClips = videoClips;
	}

	public void setClipId(long clipId) {
		this.clipId = clipId;
	}

	public void setHasAudioBitRate(boolean hasAudioBitRate) {
		this.hasAudioBitRate = hasAudioBitRate;
	}

	/**
	 * Writes the fps field; there is no matching getter, so readers use the public field directly.
	 */
	public void setFrameRate(String fps) {
		this.fps = fps;
	}

	/**
	 * Does nothing before execute.
	 */
	public void cancel() {
		if (asyncTask != null) {
			asyncTask.cancel();
		}
	}

    /**
     * Each call starts a separate worker on the shared thread pool rather than the serial
     * executor, so two calls can run at the same time; set every field first, because the worker
     * is given this object itself.
     */
    public void execute(FFmpegSessionCompleteCallback command) {
		asyncTask = new FfmpegExportTask(command, session);
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

	@Nullable
	public String getText() {
		return text;
	}

	public List<AudioClipInfoEntity> getAudioClips() {
		return audioClips;
	}

	/**
	 * -1 means execute has never been called; once a worker exists, its own return code is passed
	 * through.
	 */
	public int getStatus() {
		return asyncTask == null ? -1 : asyncTask.getReturnCode();
	}

	public String getOutput() {
		// Before execute this returns a fixed message instead of null, so callers can log the
		// result without checking it.
		return asyncTask == null ? "asyncCommandTask == null, no command" : asyncTask.getLog();
	}

	public String getLog() {
		return log;
	}

	public LogoValues getLogo() {
		return logo;
	}

	public String getInputPath() {
		return inputPath;
	}

	public int getHeight() {
		return height;
	}

	public String getOutputPath() {
		return outputPath;
	}

	public int getQuality() {
		return quality;
	}

	public Uri getOutputUri() {
		return outputUri;
	}

	public int getWidth() {
		return width;
	}

	@Nullable
	public String getSubtitlePath() {
		return subtitlePath;
	}

	public long getClipId() {
		return clipId;
	}

	@Nullable
	public String getFontPath() {
		return fontPath;
	}

	public List<VideoClipInfoEntity> getVideoClips() {
		return videoClips;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setAudioClips(List<AudioClipInfoEntity> audioClips) {
		this.audioClips = audioClips;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setLog(String log) {
		this.log = log;
	}

	public void setLogo(LogoValues logo) {
		this.logo = logo;
	}

	public void setInputPath(String inputPath) {
		this.inputPath = inputPath;
	}

    public void setSession(StatisticsCallback session) {
        this.session = session;
    }
}
