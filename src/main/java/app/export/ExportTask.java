package app.export;

import support.Nullable;

import android.net.Uri;
import android.os.AsyncTask;

import cn.norvofen.bigcaption.models.AudioClipInfoEntity;
import cn.norvofen.bigcaption.models.VideoClipInfoEntity;
import cn.norvofen.bigcaption.service.export.LogoValues;

import com.arthenica.ffmpegkit.j_2;
import com.arthenica.ffmpegkit.z_2;

import java.util.List;

/**
 * Holds export settings and runs one FFmpeg command per execute call. Status and output always
 * reflect the latest run.
 */
public class ExportTask {

	public int index;
	public int count;
	public String log;
	public LogoValues logo;
	public String outputPath;
    private z_2 session;
    private FfmpegExportTask asyncTask;
	public boolean cancelled;
	public String outputName;
	public String text;
	public boolean enabled;
	public long durationMs;
	public Uri outputUri;
	/**
	 * Defaults to 20 until setQuality is called.
	 */
	public int quality = 20;
	public String fontPath;
	public String subtitlePath;
	public List<VideoClipInfoEntity> videoClips;
	public List<AudioClipInfoEntity> audioClips;

	public void setCount(int count) {
		this.count = count;
	}

	public void setOutputName(String outputName) {
		this.outputName = outputName;
	}

	public void setQuality(int quality) {
		this.quality = quality;
	}

	public void setOutputUri(Uri outputUri) {
		this.outputUri = outputUri;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * Alias of setIndex; both write index.
	 */
	public void setPosition(int position) {
		this.index = position;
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

	public void setDurationMs(long durationMs) {
		this.durationMs = durationMs;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Does nothing before execute. It also leaves cancelled unchanged, since that flag changes
	 * only through setCancelled.
	 */
	public void cancel() {
		if (asyncTask != null) {
			asyncTask.cancel2();
		}
	}

    /**
     * Set the session first, because it is passed when the task is built and a later setSession
     * does not reach a running task. The thread pool lets several exports run at once instead of
     * queueing on AsyncTask's serial default.
     */
    public void execute(j_2 command) {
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

	public int getStatus() {
		// Returns -1 until execute has been called.
		return asyncTask == null ? -1 : asyncTask.getReturnCode();
	}

	public String getOutput() {
		// Returns a fixed message before execute. getLog below reads the separate log field
		// instead.
		return asyncTask == null ? "asyncCommandTask == null, no command" : asyncTask.getLog();
	}

	public String getLog() {
		return log;
	}

	public LogoValues getLogo() {
		return logo;
	}

	public String getOutputPath() {
		return outputPath;
	}

	public int getCount() {
		return count;
	}

	public String getOutputName() {
		return outputName;
	}

	public int getQuality() {
		return quality;
	}

	public Uri getOutputUri() {
		return outputUri;
	}

	public int getIndex() {
		return index;
	}

	@Nullable
	public String getSubtitlePath() {
		return subtitlePath;
	}

	public long getDurationMs() {
		return durationMs;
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

	public void setOutputPath(String outputPath) {
		this.outputPath = outputPath;
	}

    public void setSession(z_2 session) {
        this.session = session;
    }
}
