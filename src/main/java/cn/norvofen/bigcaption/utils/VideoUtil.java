/*
 * Probes media files with FFprobe and turns the results into a map of stream properties, a pixel
 * size, or a hand-built JSON string of file metadata. getStreamInfo and getVideoSize always
 * resolve the file's path and content URI into a readable path through FileUtil, and getVideoMeta
 * does so on newer Android versions; each then walks the reported streams for video size, bit rate
 * and frame rate, and audio timing. When a video stream's side data carries a rotation that is not
 * a multiple of 180 degrees, width and height are swapped to match the displayed orientation.
 * getVideoSize falls back to MediaMetadataRetriever when the probe leaves a dimension at zero.
 */
package cn.norvofen.bigcaption.utils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.models.MediaFile;

import com.arthenica.ffmpegkit.FFprobeKit;
import com.arthenica.ffmpegkit.MediaInformation;
import com.arthenica.ffmpegkit.StreamInformation;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoUtil {

	private static final String TAG = "VideoUtil";
	
	public static final String VIDEO_BIT_RATE_KEY = "video_bit_rate";
	public static final String AUDIO_BIT_RATE_KEY = "audio_bit_rate";
	public static final String VIDEO_FPS_KEY = "video_fps";
	public static final String VIDEO_WIDTH_KEY = "video_width";
	public static final String VIDEO_HEIGHT_KEY = "video_height";

	/**
	 * Parses seconds as a float string, using 0 as the parse default, and truncates to whole
	 * milliseconds; "1.5" gives 1500.
	 */
	public static long parseDurationMs(String durationStr) {
		long duration;
		float durationSecond = StringUtils2.parseFloatOrDefault(durationStr, 0);
		duration = (long) (durationSecond * 1000);
		return duration;
	}

	/**
	 * Turns a "num/den" rate into whole frames per second by integer division, so "30000/1001"
	 * gives "29"; empty input, anything other than two parts, or a zero part gives "30", and
	 * non-numeric parts throw NumberFormatException.
	 */
	private static String parseFrameRate(String frameRate) {
		String defaultFrameRate = "30";
		if(StringUtils2.isEmpty(frameRate)) return defaultFrameRate;
		String[] values = frameRate.split("/");
		if (values.length == 2) {
			int val1 = Integer.parseInt(values[0]);
			int val2 = Integer.parseInt(values[1]);
			if (val2 == 0 || val1 == 0) {
				return defaultFrameRate;
			} else {
				return String.valueOf((val1/val2));
			}
		}
		return defaultFrameRate;
	}

	/**
	 * Keys are the *_KEY constants; a key is missing when no stream of its type exists, and with
	 * several streams of one type the last one wins. A null probe result gives an empty map.
	 */
	public static Map<String, String> getStreamInfo(MediaFile mediaFile) {
		String fileFullPath  = FileUtil.resolveFilePath(mediaFile.getPath(), mediaFile.getUri(), "r");
		MediaInformation mediaInfo = FFprobeKit.getMediaInformation(fileFullPath).getMediaInformation();
		Map<String, String> streamInfoMap = new HashMap<>();
		if(mediaInfo != null) {
			List<StreamInformation> streams = mediaInfo.getStreams();
			for(StreamInformation stream : streams) {
				if(stream == null) continue;
				String codecType = stream.getType();
				switch (codecType) {
					case "video":
						String videoWidth = String.valueOf(stream.getWidth());
						String videoHeight = String.valueOf(stream.getHeight());
						String videoBitRate = stream.getBitrate();
						String videoFrameRate = parseFrameRate(stream.getAverageFrameRate());
						streamInfoMap.put(VIDEO_WIDTH_KEY, videoWidth);
						streamInfoMap.put(VIDEO_HEIGHT_KEY, videoHeight);
						streamInfoMap.put(VIDEO_BIT_RATE_KEY, videoBitRate);
						streamInfoMap.put(VIDEO_FPS_KEY, videoFrameRate);

						// get rotation info
						JSONObject sideDataObj = stream.getAllProperties();
						// These breaks leave the switch, not the stream loop, so a stream without
						// side data keeps its unrotated size and the next stream is still
						// examined.
						if(sideDataObj == null) break;
						JSONArray sideDataList = sideDataObj.optJSONArray("side_data_list");
						if(sideDataList == null) break;
						for(int i = 0; i < sideDataList.length(); ++i) {
							JSONObject sideData = sideDataList.optJSONObject(i);
							if(sideData == null) continue;
							int rotate = sideData.optInt("rotation");
							if(rotate % 180 != 0) {
								streamInfoMap.put(VIDEO_WIDTH_KEY, videoHeight);
								streamInfoMap.put(VIDEO_HEIGHT_KEY, videoWidth);
								// Ends the side-data scan only; the break below leaves the switch.
								break;
							}
						}
						break;
					case "audio":
						String audioBitRate = stream.getBitrate();
						streamInfoMap.put(AUDIO_BIT_RATE_KEY, audioBitRate);
						break;
				}
			}
		}
		return streamInfoMap;
	}

	/**
	 * Builds a one-key JSON object whose bpcookie value is the app info query string, placed
	 * between quotes as is.
	 */
	public static String getCookieJson() {
		StringBuffer cookieBuilder = new StringBuffer();
		cookieBuilder.append("{");
		cookieBuilder.append("\"").append("bpcookie").append("\": ")
				.append("\"").append(AppUtils.getInfoQuery((Application.appContext))).append("\"");
		cookieBuilder.append("}");

		return cookieBuilder.toString();
	}

	/**
	 * Returns "{}" if the path is not an existing file; otherwise writes duration in ms, bitrate,
	 * length (file size) and per-stream fields, each followed by ", ", and ends with bpcookie so
	 * the last comma is always followed by a key. A video stream adds width and height and an
	 * audio stream adds audioMsStartTime and audioMsDuration, so several streams of one type
	 * repeat keys.
	 */
	public static String getVideoMeta(MediaFile mediaFile) {
		if(!FileUtil.isExistingFile(mediaFile.getPath())) return "{}";
		StringBuffer json = new StringBuffer();
		json.append("{");
		String filePath = mediaFile.getPath();
		// From Android 11 (API 30) on, the path is resolved through the content URI; if that gives
		// an empty path, the problem is logged and the plain path is used.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			filePath = FileUtil.resolveFilePath(mediaFile.getPath(), mediaFile.getUri(), "r");
			if(StringUtils2.isEmpty(filePath)) {
				LogUtils.logMessage(TAG, "getVideoMeta: get video sf error path = " + mediaFile.getPath() + "  uri == null ? " + (mediaFile.getUri() == null));
				filePath = mediaFile.getPath();
			}
		}
		MediaInformation mediaInfo = FFprobeKit.getMediaInformation(filePath).getMediaInformation();
		if(mediaInfo != null) {
			String durationStr = mediaInfo.getDuration();
			// Kept in milliseconds because it also bounds the audio start time below.
			long duration = parseDurationMs(durationStr);
			json.append("\"");
			json.append("duration").append("\": ");
			json.append(duration);
			json.append(", ");

			json.append("\"");
			json.append("bitrate").append("\": ");
			json.append(mediaInfo.getBitrate());
			json.append(", ");

			json.append("\"");
			json.append("length").append("\": ");
			json.append(mediaInfo.getSize());
			json.append(", ");

			List<StreamInformation> streams = mediaInfo.getStreams();
			if(streams != null) {
				for (StreamInformation stream : streams) {
					String codecType = stream.getType();
					if ("video".equals(codecType)) {
						json.append("\"");
						json.append("width").append("\": ");
						json.append(stream.getWidth());
						json.append(", ");

						json.append("\"");
						json.append("height").append("\": ");
						json.append(stream.getHeight());
						json.append(", ");
					} else if ("audio".equals(codecType)) {
						String audioStartTimeStr = stream.getStringProperty("start_time");
						long audioStartTime = parseDurationMs(audioStartTimeStr);
						// 音频起始时间超过总时长时按0处理
						if (audioStartTime > duration) {
							audioStartTime = 0L;
						}
						json.append("\"");
						json.append("audioMsStartTime").append("\": ");
						json.append(audioStartTime);
						json.append(", ");

						String audioDurationStr = stream.getStringProperty("duration");
						json.append("\"");
						json.append("audioMsDuration").append("\": ");
						json.append(parseDurationMs(audioDurationStr));
						json.append(", ");
					}
				}
			}
		}

		json.append("\"");
		json.append("bpcookie").append("\": ")
				.append("\"").append(AppUtils.getInfoQuery((Application.appContext))).append("\"");
		json.append("}");

		Logger.debug(TAG, mediaFile.getPath() + ", video meta = " + json.toString() );
		return json.toString();
	}

	/**
	 * Returns {width, height} with rotation applied, or a pair holding a zero when neither source
	 * can tell; with several video streams the last one's size is kept.
	 */
	public static int[] getVideoSize(MediaFile mediaFile) {
		int[] resolution = new int[2];
		String filePath  = FileUtil.resolveFilePath(mediaFile.getPath(), mediaFile.getUri(), "r");
		MediaInformation mediaInfo = FFprobeKit.getMediaInformation(filePath).getMediaInformation();
		if(mediaInfo != null) {
			List<StreamInformation> streams = mediaInfo.getStreams();
			for(StreamInformation stream : streams) {
				if(stream == null) {
					continue;
				}
				String codecType = stream.getType();
				if ("video".equals(codecType)) {
					long width = stream.getWidth();
					long height = stream.getHeight();
					resolution[0] = (int) width;
					resolution[1] = (int) height;
					JSONObject sideDataObj = stream.getAllProperties();
					if(sideDataObj == null) continue;
					JSONArray sideDataList = sideDataObj.optJSONArray("side_data_list");
					if(sideDataList == null) continue;
					for(int i = 0; i < sideDataList.length(); ++i) {
						JSONObject sideData = sideDataList.optJSONObject(i);
						if(sideData == null) continue;
						int rotate = sideData.optInt("rotation");
						if(rotate % 180 != 0) {
							resolution[0] = (int) height;
							resolution[1] = (int) width;
							break;
						}
					}
				}
			}
		}

		// Fallback when the probe left either dimension at zero: the content URI is opened with
		// MediaMetadataRetriever.
		if(resolution[0] == 0 || resolution[1] == 0) {
			MediaMetadataRetriever retr = new MediaMetadataRetriever();
			Bitmap bitmap;
			try {
				retr.setDataSource(Application.appContext, mediaFile.getUri());
				// Asks for the sync frame closest to 1 microsecond; the bitmap only decides later
				// whether the raw metadata fallback runs.
				bitmap = retr.getFrameAtTime(1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
			} catch (RuntimeException e) {
				Logger.error(TAG, "getVideoSize: can't read video, " + e.getMessage());
				try {
					retr.release();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
				// The retriever is released first, and the returned pair still holds at least one
				// zero.
				return resolution;
			}
			int rotation;
			try {
				String value = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
				rotation = value == null ? 0 : Integer.parseInt(value);
				int width = Integer.parseInt(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
				int height = Integer.parseInt(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
				// Only 90 and 270 swap width and height here, whereas the probe path swaps for any
				// rotation that is not a multiple of 180.
				if(rotation == 90 || rotation == 270) {
					resolution[0] = height;
					resolution[1] = width;
				}else{
					resolution[0] = width;
					resolution[1] = height;
				}
			} catch (Exception e) {
				Logger.error(TAG, "getVideoSize: can't read video size metadata, " + e.getMessage());
				// When reading metadata failed and no frame was decoded, width and height are read
				// again without rotation; unparseable values reset both to 0. If a frame was
				// decoded, the earlier values stay.
				if(bitmap == null) {
					String width = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
					String height = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
					try{
						resolution[0] = Integer.parseInt(width);
						resolution[1] = Integer.parseInt(height);
					}catch (NumberFormatException nfe){
						Logger.error(TAG, "error, can't calculate correctly video size ");
						resolution[0] = 0;
						resolution[1] = 0;
					}
				}
			}
			// Reached on both the success and the parse-failure paths, so the retriever is
			// released either way.
			try {
				retr.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return resolution;
	}

}
