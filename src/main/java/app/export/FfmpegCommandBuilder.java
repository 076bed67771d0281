/*
 * Turns an export task into an ffmpeg argument array. prepareProjectArgs probes the source video
 * for fps, height and bitrates and stores them on the request and in the frameRate field. It then
 * turns each caption track into a numbered image sequence with blank fillers, loads the clips from
 * the project JSON, and passes the result to buildProjectArgs. buildAllInOneArgs does its own
 * probe and clip load for a ClipExportJob. Both methods add inputs in a fixed order that the
 * filter_complex stream indexes rely on, and a null result means no command could be built.
 */
package app.export;

import static app.export.ExportConstants.DEFAULT_FPS;
import static app.export.ExportConstants.getCrf;
import static app.export.ExportConstants.getPreset;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import cn.norvofen.bigcaption.db.VideoWorks;
import cn.norvofen.bigcaption.manager.AccountManager;
import cn.norvofen.bigcaption.models.AudioClipInfoEntity;
import cn.norvofen.bigcaption.models.MediaFile;
import cn.norvofen.bigcaption.models.VideoClipInfoEntity;
import cn.norvofen.bigcaption.service.export.LogoValues;
import cn.norvofen.bigcaption.utils.DateUtils;
import cn.norvofen.bigcaption.utils.FileUtil;
import cn.norvofen.bigcaption.utils.ImageUtils;
import cn.norvofen.bigcaption.utils.Logger;
import cn.norvofen.bigcaption.utils.ProjectJsonUtils;
import cn.norvofen.bigcaption.utils.StringUtils2;
import cn.norvofen.bigcaption.utils.VideoUtil;

import com.google.common.primitives.Ints;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理 ffmpeg 导出命令拼接
 */
public class FfmpegCommandBuilder {

    private String logTag = "bpvg-" + FfmpegCommandBuilder.class.getSimpleName();

    /**
     * prepareProjectArgs sets this from the probed fps, and buildFrameExpr, prepareOverlayImages
     * and buildProjectArgs read it. If buildProjectArgs is called alone, it uses DEFAULT_FPS.
     * buildAllInOneArgs never changes it.
     */
    private int frameRate = DEFAULT_FPS;

    /**
     * Gives each caption image its length in frames for zoompan's d option. At 30 fps, segments
     * 0–1050 and 1050–2100 are 31.5 frames each. The first becomes 31 and carries 0.5. The second
     * carries 1.0 and so becomes 32, giving "+'31*eq(in,0)'+'32*eq(in,1)'".
     */
    private String buildFrameExpr(int[] starts, int[] ends) {
        StringBuilder stringBuilder = new StringBuilder();
        float leftFrameCount = 0;
        for (int i = 0, len = starts.length; i < len; i++) {
            // Converts milliseconds to frames: (end - start) / 1000 * frameRate.
            float frameCount = (ends[i] - starts[i]) * 1.0f / 1000 * frameRate;
            int frameCountInt = (int) frameCount;
            //累计不足一帧的部分，满一帧时补到当前图片上
            leftFrameCount += frameCount - frameCountInt;
            if (leftFrameCount >= 1) {
                frameCountInt++;
                leftFrameCount--;
            }
            // eq(in,i) is 1 only while zoompan reads input image i, so each term adds its count
            // for that image alone. These terms follow "d=0" in the caller.
            stringBuilder.append("+'" + frameCountInt + "*eq(in," + i + ")'");
        }
        return stringBuilder.toString();
    }

    /**
     * @param task       导出任务
     * @param audioIndex ffmpeg filter_complex 表达式中 外部输入的音轨 在参数中的索引
     */
    private String buildAudioFilter(ExportTask task, int audioIndex) {
        // Uses the same condition the callers use when they add the extra audio input, so
        // audioIndex points at a real input only when this is true.
        boolean hasExtraAudio = (task.getClipId() > 0 && task.getAudioClips() != null && task.getAudioClips().size() > 0);

        //拼接音轨
        StringBuilder audioTemplate = new StringBuilder();
        int audioCount = 0;
        VideoClipInfoEntity videoClipInWorkByBtInClip = null;
        // The first video clip gives the source track its volume and the time limit for the extra
        // clips.
        if (task.videoClips != null && task.videoClips.size() > 0) {
            videoClipInWorkByBtInClip = task.videoClips.get(0);
        }
        long maxDuration = -1;
        //先拼接视频轨道的 音轨
        if (task.hasAudioBitRate) {
            audioTemplate.append("[0:a]aformat=sample_fmts=fltp:channel_layouts=stereo,volume=");
            // Volume is stored in percent: 80 becomes 0.8. With no video clip, the volume is 1.0.
            float volume = videoClipInWorkByBtInClip != null ? videoClipInWorkByBtInClip.getVolume() * 1.0f / 100 : 1.0f;
            audioTemplate.append(volume);
            audioTemplate.append("[a" + audioCount++ + "];");
            // Without a video clip, maxDuration stays -1 until an extra clip sets it.
            if (videoClipInWorkByBtInClip != null)
                maxDuration = videoClipInWorkByBtInClip.getDuration() + videoClipInWorkByBtInClip.getBtInClip();
        }
        if (hasExtraAudio) {
            // With no video clip there is no limit, so no extra clip is trimmed or skipped.
            long durationLimit = Long.MAX_VALUE;
            if (videoClipInWorkByBtInClip != null)
                durationLimit = videoClipInWorkByBtInClip.getBtInClip() + videoClipInWorkByBtInClip.getDuration();

            StringBuilder subStringBuilder = new StringBuilder(100);
            // Every extra clip reads from the one input at audioIndex. Each clip uses its own trim
            // window on that input.
            String audioClipTemp = "[" + audioIndex + ":a]aformat=sample_fmts=fltp:channel_layouts=stereo,volume=";
            for (int i = 0; i < task.getAudioClips().size(); i++) {
                AudioClipInfoEntity audioClip = task.getAudioClips().get(i);
                // Null clips and clips that start at or after the video's end are left out of the
                // mix.
                if (audioClip != null && audioClip.getBtInClip() < durationLimit) {
                    // This shortens the entity itself. With a video end of 10000 ms, a clip at
                    // 8000 ms lasting 5000 ms gets duration 2000.
                    if (audioClip.getBtInClip() + audioClip.getDuration() > durationLimit)
                        audioClip.setDuration(durationLimit - audioClip.getBtInClip());

                    // atrim takes seconds and adelay takes milliseconds per channel. btInFile
                    // 2000, duration 3000 and btInClip 5000 give
                    // "atrim=2.0:5.0,adelay=5000|5000|5000".
                    subStringBuilder
                            .append(audioClipTemp)
                            .append(audioClip.getVolume() * 1.0f / 100)
                            .append(",atrim=")
                            .append(audioClip.getBtInFile() / 1000f)
                            .append(":")
                            .append((audioClip.getBtInFile() + audioClip.getDuration()) / 1000f)
                            .append(",adelay=")
                            .append(audioClip.getBtInClip() + "|" + audioClip.getBtInClip() + "|" + audioClip.getBtInClip())
                            .append("[a" + audioCount++ + "];");
                    // maxDuration tracks the latest end among the mixed tracks and is used as
                    // amix's dropout_transition.
                    if (audioClip.getBtInClip() + audioClip.getDuration() > maxDuration)
                        maxDuration = audioClip.getBtInClip() + audioClip.getDuration();
                }
            }
            audioTemplate.append(subStringBuilder.toString());
        }
        // Feeds every label [a0]..[aN-1] into amix, in the order they were created.
        for (int i = 0; i < audioCount; i++)
            audioTemplate.append("[a" + i + "]");
        // With no known duration, a fixed large dropout_transition is used. The trailing
        // volume=count offsets amix scaling each input down by the number of inputs. The mix is
        // labelled [a], which the callers map.
        audioTemplate
                .append("amix=inputs=" + audioCount + ":dropout_transition=" + (maxDuration < 0 ? 1073741823L : maxDuration) + ",volume=" + audioCount + "[a];");

        // With no source audio and no extra clips, this returns "". The callers then add neither
        // an audio filter nor "-map [a]".
        return audioCount == 0 ? "" : audioTemplate.toString();
    }


    /**
     * 将静态图片序列转换为 命令可使用的 ffmpeg input 类型的图片
     *
     * @param trackType 1 为原文字幕, 其他为译文字幕
     */
    private ProjectExportRequest prepareOverlayImages(ProjectExportRequest rc, int trackType) {
        //新增图片的路径
        String[] captionPaths;
        //新增图片的开始时间
        int[] starts;
        //新增图片的截止时间
        int[] ends;
        //转换完成后开始时间
        List<Integer> newStarts = new ArrayList<>();
        //转换完成后截止时间
        List<Integer> newEnds = new ArrayList<>();
        //转换完成后的图片路径
        List<String> newNames = new ArrayList<>();
        //转换完成后的字幕文字
        List<String> newContents = new ArrayList<>();

        // A pattern that is already set means this track was prepared before, so rc is returned
        // unchanged.
        if (StringUtils2.isEmpty(trackType == 1 ? rc.getCaptionPattern() : rc.getTransCaptionPattern())) {
            captionPaths = trackType == 1 ? rc.getCaptionImages() : rc.getTransCaptionImages();
            starts = trackType == 1 ? rc.getCaptionStarts() : rc.getTransCaptionStarts();
            ends = trackType == 1 ? rc.getCaptionEnds() : rc.getTransCaptionEnds();

            // With no captions, the pattern stays empty, so buildProjectArgs adds no image input
            // for this track.
            if (captionPaths.length == 0)
                return rc;
            // The three arrays must match index by index. Otherwise null aborts the whole export.
            if (captionPaths.length != starts.length || starts.length != ends.length) {
                Logger.debug(logTag, "prepare: invalid params");
                return null;
            }

            File targetFileRootDir = new File(captionPaths[0]);
            // The numbered copies go in a dated folder inside the folder of the first caption
            // image.
            String filePath = targetFileRootDir.getParentFile().getAbsolutePath() + "/" + DateUtils.formatDate(new Date());
            new File(filePath).mkdirs();

            String imagePath = filePath + "/" + System.currentTimeMillis() + ".png";
            // The blank image is bgWidth wide and as tall as this track's background. It fills
            // every gap, and if writing it fails the export stops.
            if (!ImageUtils.saveImage(rc.getBgWidth(), trackType == 1 ? rc.getBgHeight() : rc.getTransBgHeight(), imagePath)) {
                return null;
            }
            File emptyFile = new File(imagePath);

            //首先识别是否需要在开头和结尾做空白转换
            if (starts[0] > 0) {
                // A blank segment covers time 0 up to the first caption.
                newStarts.add(0);
                newEnds.add(starts[0]);
                newNames.add("");
                newContents.add("");
            }
            // Stops before the last caption because each step compares caption i with the start of
            // caption i + 1.
            for (int i = 0, len = captionPaths.length; i < len - 1; i++) {
                newStarts.add(starts[i]);
                newEnds.add(ends[i]);
                newNames.add(captionPaths[i]);
                newContents.add(trackType == 1 ? rc.getCaptionTexts()[i] : rc.getTransCaptionTexts()[i]);
                //字幕间的一帧以下允许间隔时间不做空白图片处理
                if (starts[i + 1] - ends[i] > 1000.0f / frameRate) {
                    // At 30 fps, gaps longer than about 33.3 ms get a blank segment. For captions
                    // 0–1000, 1020–2000 and 2500–3000, the 500 ms gap becomes the blank 2000–2500.
                    newStarts.add(ends[i]);
                    newEnds.add(starts[i + 1]);
                    newNames.add("");
                    newContents.add("");
                } else {
                    // A shorter gap is closed by moving the next start back to this end. In the
                    // same example, 1020 becomes 1000.
                    starts[i + 1] = ends[i];
                }
            }
            // The last caption is added after the loop, starting at its start value, which may
            // have been moved back.
            newStarts.add(starts[captionPaths.length - 1]);
            newEnds.add(ends[captionPaths.length - 1]);
            newNames.add(captionPaths[captionPaths.length - 1]);
            newContents.add(trackType == 1 ? rc.getCaptionTexts()[captionPaths.length - 1] : rc.getTransCaptionTexts()[captionPaths.length - 1]);
            int duration = rc.getDuration();
            // More than 1 ms left before the video ends gets a trailing blank. With a duration of
            // 4000, the example adds 3000–4000 and ends with five segments.
            if (duration - ends[captionPaths.length - 1] > 1) {
                newStarts.add(ends[captionPaths.length - 1]);
                newEnds.add(duration);
                newNames.add("");
                newContents.add("");
            }

            int len = newNames.size();
            File targetFile;
            //每一个文件 都是通过 默认文件 拷贝出来的 目标文件
            for (int i = 0; i < len; i++) {
                try {
                    // Files are numbered from 1 in segment order, so the %d pattern set below
                    // reads them in timeline order.
                    targetFile = new File(trackType == 1 ? filePath + "/ci-" + (i + 1) + ".png" : filePath + "/ci-trans-" + (i + 1) + ".png");
                    // An empty name marks a blank segment, which is copied from the blank image.
                    if (StringUtils2.isEmpty(newNames.get(i)))
                        FileUtils.copyFile(emptyFile, targetFile);
                    else
                        FileUtils.copyFile(new File(newNames.get(i)), targetFile);
                } catch (Exception e) {
                    Logger.debug(logTag, "prepare: FileUtils.copyFile exception");
                    return null;
                }
            }

            // Setting the pattern makes any later call skip this track. The stored paths and texts
            // keep "" for blank segments.
            if (trackType == 1) {
                rc.setCaptionPattern(filePath + "/ci-%d.png");
                rc.setCaptionPaths(newNames.toArray(new String[newNames.size()]));
                rc.setCaptionStarts(Ints.toArray(newStarts));
                rc.setCaptionEnds(Ints.toArray(newEnds));
                rc.setCaptionTexts(newContents.toArray(new String[newContents.size()]));
            } else {
                rc.setTransCaptionPattern(filePath + "/ci-trans-%d.png");
                rc.setTransCaptionPaths(newNames.toArray(new String[newNames.size()]));
                rc.setTransCaptionStarts(Ints.toArray(newStarts));
                rc.setTransCaptionEnds(Ints.toArray(newEnds));
                rc.setTransCaptionTexts(newContents.toArray(new String[newContents.size()]));
            }
        }
        return rc;
    }

    //加载音轨文件
    private boolean loadClipInfo(ExportTask task) {
        //读取音轨信息
        if (task.getClipId() > 0) {
            // Runs only when clipId > 0; otherwise the task keeps its clips and this reports
            // success. A userId <= 0, an unreadable project file or invalid JSON makes it fail,
            // and the caller then builds no command.
            if (AccountManager.userId <= 0) {
                return false;
            }
            // The project JSON path comes from a VideoWorks built from the clip id, with every
            // other field zero.
            String videoEditJsonPath = ProjectJsonUtils.getVideoEditJsonPath(new VideoWorks(task.getClipId(), 0L, 0L, 0, 0L));
            String jsonContent = FileUtil.readFileAsText(videoEditJsonPath);
            if (jsonContent == null) {
                return false;
            }
            try {
                JSONObject jsonObj = new JSONObject(jsonContent);
                // All audio tracks are flattened into one list and null tracks are skipped. The
                // audio filter therefore treats every clip the same, whatever its track.
                List<List<AudioClipInfoEntity>> audios = ProjectJsonUtils.parseTracks(jsonObj.optJSONObject("audio"), AudioClipInfoEntity.class);
                List<AudioClipInfoEntity> audioClips = new ArrayList<>();
                for (List<AudioClipInfoEntity> audioClipInfoEntities : audios) {
                    if (audioClipInfoEntities != null)
                        audioClips.addAll(audioClipInfoEntities);
                }
                task.setAudioClips(audioClips);

                // Video tracks are flattened the same way. Only the first entry is used later, for
                // the volume and time limit of the source audio.
                List<List<VideoClipInfoEntity>> videos = ProjectJsonUtils.parseTracks(jsonObj.optJSONObject("video"), VideoClipInfoEntity.class);
                List<VideoClipInfoEntity> videoClips = new ArrayList<>();
                for (List<VideoClipInfoEntity> videoClipInfoEntities : videos) {
                    if (videoClipInfoEntities != null)
                        videoClips.addAll(videoClipInfoEntities);
                }
                task.setVideoClips(videoClips);
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * 构建 all-in-one 导出的 ffmpeg 参数
     */
    public String[] buildAllInOneArgs(ClipExportJob clipExportJob) {
        // The probe map gives the source fps and whether the source has an audio stream.
        Uri inputVideoUri = FileUtil.getVideoUriByPath(clipExportJob.getInputPath());
        MediaFile mf = new MediaFile(inputVideoUri, clipExportJob.getInputPath());

        Map<String, String> map = VideoUtil.getStreamInfo(mf);
        String ffProbeVideoFps = map.get("video_fps");
        if (StringUtils2.isEmpty(ffProbeVideoFps)) {
            ffProbeVideoFps = String.valueOf(DEFAULT_FPS);
        }
        // A local frameRate, separate from the field, so this path leaves the field unchanged.
        int frameRate;
        try {
            frameRate = Integer.parseInt(ffProbeVideoFps);
        } catch (Exception e) {
            frameRate = DEFAULT_FPS;
        }
        // A probed "0" is replaced by DEFAULT_FPS, like a missing or unparsable value.
        if (frameRate == 0) {
            frameRate = DEFAULT_FPS;
        }
        clipExportJob.setFrameRate(String.valueOf(frameRate));
        // The presence of an audio bitrate decides whether buildAudioFilter mixes in [0:a].
        clipExportJob.setHasAudioBitRate(map.containsKey("audio_bit_rate"));

        if (!loadClipInfo(clipExportJob))
            return null;

        // The input must resolve to a readable path. Otherwise no command is built.
        String inputVideoPath = FileUtil.resolveFilePath(clipExportJob.getInputPath(), FileUtil.getVideoUriByPath(clipExportJob.getInputPath()), "r");
        if (StringUtils2.isEmpty(inputVideoPath)) {
            Log.e(logTag, "generateVideoAllInOneInner: can not find src video sdf, path = " + clipExportJob.getInputPath());
            return null;
        }

        String targetVideoPath;
        if (clipExportJob.getOutputUri() != null)
            targetVideoPath = FileUtil.resolveFilePath(clipExportJob.getOutputPath(), clipExportJob.getOutputUri(), "w");
        else
            targetVideoPath = clipExportJob.getOutputPath();
        // When resolving the output fails, the raw output path is used and only a warning is
        // logged.
        if (StringUtils2.isEmpty(targetVideoPath)) {
            Log.w(logTag, "generateVideoAllInOneInner: do not find target video sdf, target path = " + clipExportJob.getOutputPath());
            targetVideoPath = clipExportJob.getOutputPath();
        }

        final List<String> arguments = new ArrayList<>();
        arguments.add("-hide_banner");
        arguments.add("-i");
        arguments.add(inputVideoPath);
        //inputIndex用于拼接  filter_complex 语句时候的取值
        int inputIndex = 0;
        if (clipExportJob.logo.enabled) {
            // -itsoffset applies to the next -i, so the logo image's timestamps start at
            // logo.startTime.
            arguments.add("-itsoffset");
            arguments.add(String.valueOf(clipExportJob.logo.startTime));
            arguments.add("-i");
            arguments.add(clipExportJob.logo.path);
            inputIndex++;
        }
        boolean hasExtraAudio = clipExportJob.getClipId() > 0 && clipExportJob.getAudioClips() != null && clipExportJob.getAudioClips().size() > 0;
        if (hasExtraAudio) {
            arguments.add("-i");
            // Only the first clip's file becomes an input. buildAudioFilter takes every clip's
            // trim from it.
            arguments.add(clipExportJob.getAudioClips().get(0).getFilePath());
            inputIndex++;
        }
        arguments.add("-vcodec");
        arguments.add("libx264");
        arguments.add("-filter_complex");
        StringBuilder stringBuilder = new StringBuilder(100);
        // The audio chains come first in filter_complex, followed by the video chain on [0:v].
        String audioFilter = buildAudioFilter(clipExportJob, inputIndex);
        if (!StringUtils2.isEmpty(audioFilter))
            stringBuilder.append(audioFilter);
        stringBuilder.append("[0:v]scale=");
        stringBuilder.append(clipExportJob.width);
        stringBuilder.append(":");
        stringBuilder.append(clipExportJob.height);
        // A non-empty label is burned in through the ass filter after scaling.
        if (clipExportJob.label != null && clipExportJob.label.length() > 0) {
            stringBuilder.append(",ass=");
            stringBuilder.append(clipExportJob.label);
        }
        stringBuilder.append(",fps=").append(clipExportJob.fps);
        // The logo branch is present only when the logo input is, and in that case the logo is
        // input 1. The overlay shows it between logo.startTime and logo.endTime.
        if (clipExportJob.logo.enabled) {
            stringBuilder.append("[bg];[1:v]scale=").append(clipExportJob.logo.width).append(":").append(clipExportJob.logo.height).append("[bg1];");
            stringBuilder.append("[bg][bg1]overlay=").append(clipExportJob.logo.marginH).append(":").append(clipExportJob.logo.marginV).append(":enable='between(t," + clipExportJob.logo.startTime + "," + clipExportJob.logo.endTime + ")'");
        }
        arguments.add(stringBuilder.toString());
        arguments.add("-pix_fmt");
        arguments.add("yuv420p");
        arguments.add("-crf");
        arguments.add(getCrf(clipExportJob.quality));
        arguments.add("-preset");
        arguments.add(getPreset(clipExportJob.quality));
        arguments.add("-vprofile");
        arguments.add("baseline");
        // Maps the mixed [a] only when a mix exists. Without it, ffmpeg picks the audio stream
        // itself.
        if (!StringUtils2.isEmpty(audioFilter)) {
            arguments.add("-map");
            arguments.add("[a]");
        }


        arguments.add("-c:a");
        arguments.add("aac");
        arguments.add("-max_muxing_queue_size");
        arguments.add("9999");
        // The output path must be the last argument.
        arguments.add(targetVideoPath);

        return arguments.toArray(new String[arguments.size()]);
    }


    public String[] prepareProjectArgs(ProjectExportRequest rc) {
        String ffprobeBase = null;
        String ffprobeBc = null;
        String ffprobeAbr = null;
        String ffprobeVideoFps = null;
        String ffProbeVideoHeight = null;

        Uri inputVideoUri = FileUtil.getVideoUriByPath(rc.getInputPath());
        MediaFile mf = new MediaFile(inputVideoUri, rc.getInputPath());
        // Each probe value is optional: missing keys stay null, and the fallbacks below apply.
        Map<String, String> map = VideoUtil.getStreamInfo(mf);
        if (map.containsKey("video_bit_rate")) {
            ffprobeBase = map.get("video_bit_rate");
        }
        if (map.containsKey("video_fps")) {
            ffprobeVideoFps = map.get("video_fps");
        }
        if (map.containsKey("audio_bit_rate")) {
            ffprobeAbr = map.get("audio_bit_rate");
        }
        if (map.containsKey("video_height")) {
            ffProbeVideoHeight = map.get("video_height");
        }

        if (StringUtils2.isEmpty(ffprobeVideoFps)) {
            ffprobeVideoFps = String.valueOf(DEFAULT_FPS);
        }

        // Both the frame rate and the caption gap threshold depend on this field, so it is set
        // before prepareOverlayImages runs.
        try {
            frameRate = Integer.parseInt(ffprobeVideoFps);
        } catch (Exception e) {
            frameRate = DEFAULT_FPS;
        }
        if (frameRate == 0) {
            frameRate = DEFAULT_FPS;
        }

        // When the probe gives no height, the height from VideoUtil.getVideoSize is used unless it
        // is 0.
        if (StringUtils2.isEmpty(ffProbeVideoHeight)) {
            int[] videoSize = VideoUtil.getVideoSize(mf);
            if (videoSize[1] != 0)
                ffProbeVideoHeight = videoSize[1] + "";
        }
        if (StringUtils2.isEmpty(ffprobeBase) || StringUtils2.isEmpty(ffProbeVideoHeight)) {
            ffprobeBc = ffprobeBase;
        } else {
            // Scales the source bitrate by the target-to-source height ratio. 4000000 at 1080
            // lines exported at 720 gives about 2.67 million, truncated to an int. With either
            // value missing, the probed bitrate passes through unchanged.
            ffprobeBc = String.valueOf((int) (Float.parseFloat(ffprobeBase) * (rc.getHeight() * 1.0f / Integer.parseInt(ffProbeVideoHeight))));
        }
        rc.setVideoBitRate(ffprobeBc);
        rc.setFrameRate(String.valueOf(frameRate));
        rc.setAudioBitRate(ffprobeAbr);

        // Prepares the original track first, then the translated track. A null from either step
        // stops the export.
        rc = prepareOverlayImages(rc, 1);
        if (rc == null)
            return null;
        rc = prepareOverlayImages(rc, 2);
        if (rc == null)
            return null;

        // Clips are loaded last, so buildProjectArgs sees the extra audio clips.
        if (!loadClipInfo(rc))
            return null;

        return buildProjectArgs(rc);
    }

    /**
     * Expects prepareOverlayImages to have run already, because the caption and translation
     * patterns must be ffmpeg %d sequences. frameRate comes from the field.
     */
    public String[] buildProjectArgs(ProjectExportRequest rc) {
        String targetVideoPath;
        if (rc.getOutputUri() != null)
            targetVideoPath = FileUtil.resolveFilePath(rc.getOutputPath(), rc.getOutputUri(), "w");
        else
            targetVideoPath = rc.getOutputPath();

        if (StringUtils2.isEmpty(targetVideoPath)) {
            Log.w(logTag, "generateVideoAllInOneInner: do not find target video sdf, target path = " + rc.getOutputPath());
            targetVideoPath = rc.getOutputPath();
        }

        //检测待处理的视频输入路径是否可用
        String videoPath = FileUtil.resolveFilePath(rc.getInputPath(), FileUtil.getVideoUriByPath(rc.getInputPath()), "r");
        // The input must resolve to a readable path, or null is returned.
        if (StringUtils2.isEmpty(videoPath)) {
            Log.e(logTag, "generateVideoAllInOneInner: can not find src video sdf, path = " + rc.getInputPath());
            return null;
        }

        int quality = rc.getQuality();
        int width = rc.getWidth();
        int height = rc.getHeight();
        String bgPath = rc.getCaptionPattern();
        int bgWidth = rc.getBgWidth();
        int bgHeight = rc.getBgHeight();
        int[] starts = rc.getCaptionStarts();
        int[] ends = rc.getCaptionEnds();
        double overlayY = rc.getBgOverlayY();
        String transBgPath = rc.getTransCaptionPattern();
        int[] transStarts = rc.getTransCaptionStarts();
        int[] transEnds = rc.getTransCaptionEnds();
        double transOverlayY = rc.getTransOverlayY();
        int transBgHeight = rc.getTransBgHeight();
        LogoValues logo = rc.getLogo();

        final List<String> arguments = new ArrayList<>();
        arguments.add("-thread_queue_size");
        arguments.add("512");
        arguments.add("-hide_banner");
        arguments.add("-i");
        arguments.add(videoPath);
        boolean hasBgPath = !StringUtils2.isEmpty(bgPath);
        boolean hasTransBgPath = !StringUtils2.isEmpty(transBgPath);
        //只有译文背景时，用译文背景代替原文背景
        if (!hasBgPath && hasTransBgPath) {
            // With only a translation track, its pattern, timings, Y offset and height take the
            // first background slot. The second slot stays unused.
            bgPath = transBgPath;
            starts = transStarts;
            ends = transEnds;
            overlayY = transOverlayY;
            bgHeight = transBgHeight;
        }
        //inputIndex 用在 对 filter_complex 与汇总后的输入视频进行编码时 定位使用
        int inputIndex = 0;
        // Input 1 is the caption background whenever any caption track exists.
        if (hasBgPath || hasTransBgPath) {
            arguments.add("-i");
            arguments.add(bgPath);
            inputIndex++;
        }

        // The logo is input 2 when a background exists and input 1 otherwise. The filter chains
        // below use these same indexes.
        if (logo.enabled) {
            arguments.add("-itsoffset");
            arguments.add(logo.startTime + "");
            arguments.add("-i");
            arguments.add(logo.path);
            inputIndex++;
        }

        // A second background track is added only when both tracks exist. It is input 3 with a
        // logo and input 2 without one.
        if (hasBgPath && hasTransBgPath) {
            arguments.add("-i");
            arguments.add(transBgPath);
            inputIndex++;
        }

        //识别本地 是否有 可用的 混音文件输入
        boolean hasExtraAudio = rc.getClipId() > 0 && rc.getAudioClips() != null && rc.getAudioClips().size() > 0;
        // The extra audio is always the last input, so the final inputIndex is its index.
        if (hasExtraAudio) {
            arguments.add("-i");
            arguments.add(rc.getAudioClips().get(0).getFilePath());
            inputIndex++;
        }

        arguments.add("-vcodec");
        arguments.add("libx264");
        arguments.add("-filter_complex");

        StringBuilder stringBuilder = new StringBuilder();
        //混音使用
        String audioFilter = buildAudioFilter(rc, inputIndex);
        if (!StringUtils2.isEmpty(audioFilter))
            stringBuilder.append(audioFilter);

        // The scaled source video becomes [bg] in each branch below, all at the field frameRate.
        stringBuilder.append("[0:v]scale=" + width + ":" + height + ",fps=" + frameRate);

        if (hasBgPath || hasTransBgPath) {
            //先判断 逻辑上是否需要添加背景图层和 自带的标签图片
            stringBuilder.append("[bg];");
            StringBuilder bgBuilder = new StringBuilder();
            // zoompan outputs each caption image for its frame count at the background size. This
            // gives a timed caption stream from still images.
            bgBuilder.append("[1:v]zoompan=s=" + bgWidth + "x" + bgHeight + ":" + "fps=" + frameRate + ":d=0");
            bgBuilder.append(buildFrameExpr(starts, ends));
            StringBuilder bgBuilder5 = new StringBuilder();
            if (hasBgPath && hasTransBgPath) {
                // The translation stream uses the full background width and its own height, and
                // its index follows the rule from the inputs above.
                bgBuilder5.append("[" + (logo.enabled ? 3 : 2) + ":v]zoompan=s=" + bgWidth + "x" + transBgHeight + ":" + "fps=" + frameRate + ":d=0");
                bgBuilder5.append(buildFrameExpr(transStarts, transEnds));
                bgBuilder5.append("[bg5];");
            }
            // With a logo, the order is: logo over the video as [bg2], caption stream as [bg3],
            // caption overlay at x 0 and y overlayY, then the translation overlay at transOverlayY
            // if present.
            if (logo.enabled) {
                stringBuilder.append("[2:v]scale=" + logo.width + ":" + logo.height + "[bg1];");
                stringBuilder.append("[bg][bg1]overlay=" + logo.marginH + ":" + logo.marginV + ":enable='between(t," + logo.startTime + "," + logo.endTime + ")'[bg2];");
                stringBuilder.append(bgBuilder + "[bg3];");
                stringBuilder.append("[bg2][bg3]overlay=0:" + overlayY);
                if (!StringUtils2.isEmpty(bgBuilder5.toString())) {
                    stringBuilder.append("[bg4];");
                    stringBuilder.append(bgBuilder5);
                    stringBuilder.append("[bg4][bg5]overlay=0:" + transOverlayY);
                }
            } else {
                // Without a logo, the caption stream is [bg1] and is overlaid directly on the
                // video. The translation, if present, goes on top as [bg5].
                stringBuilder.append(bgBuilder + "[bg1];");
                stringBuilder.append("[bg][bg1]overlay=0:" + overlayY);
                if (!TextUtils.isEmpty(bgBuilder5.toString())) {
                    stringBuilder.append("[bg2];");
                    stringBuilder.append(bgBuilder5);
                    stringBuilder.append("[bg2][bg5]overlay=0:" + transOverlayY);
                }
            }
        } else if (logo.enabled) {
            // With no captions but a logo, the logo is input 1 and the only overlay.
            stringBuilder.append("[bg];");
            stringBuilder.append("[1:v]scale=" + logo.width + ":" + logo.height + "[bg1];");
            stringBuilder.append("[bg][bg1]overlay=" + logo.marginH + ":" + logo.marginV + ":enable='between(t," + logo.startTime + "," + logo.endTime + ")'");
        }

        arguments.add(stringBuilder.toString());
        arguments.add("-pix_fmt");
        arguments.add("yuv420p");
        arguments.add("-crf");
        // The quality level picks the CRF and preset the same way as in buildAllInOneArgs.
        arguments.add(getCrf(quality));
        arguments.add("-preset");
        arguments.add(getPreset(quality));
        arguments.add("-vprofile");
        arguments.add("baseline");
        if (!StringUtils2.isEmpty(audioFilter)) {
            arguments.add("-map");
            arguments.add("[a]");
        }

        arguments.add("-c:a");
        arguments.add("aac");
        arguments.add("-max_muxing_queue_size");
        arguments.add("9999");
        arguments.add(targetVideoPath);

        return arguments.toArray(new String[arguments.size()]);
    }

}
