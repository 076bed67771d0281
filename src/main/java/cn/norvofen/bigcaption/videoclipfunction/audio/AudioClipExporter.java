/*
 * Turns a list of clip entities into mixer tracks and has AudioMixer write them as one WAV file.
 * exportAudio first calls buildTracks, which reads each source file's format through loadAudioInfo
 * and converts the entity's offsets, duration and volume into an AudioClipTrack. Clips whose file
 * is missing or unreadable are dropped. When no duration is given, totalDuration sets the output
 * length to the latest clip end on the timeline.
 */
package cn.norvofen.bigcaption.videoclipfunction.audio;

import cn.norvofen.bigcaption.models.AudioClipInfoEntity;
import cn.norvofen.bigcaption.utils.FileUtil;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 分音频文件剪辑导出工具类
 */
public class AudioClipExporter {

    /**
     * Builds one track per readable clip, in input order. The map lets clips that share a path
     * reuse one parsed AudioFileInfo instead of opening the file again.
     */
    private static List<AudioClipTrack> buildTracks(List<AudioClipInfoEntity> clips) {
        Map<String, AudioFileInfo> audioFiles = new HashMap<>();
        List<AudioClipTrack> clipTracks = new LinkedList<>();

        for (AudioClipInfoEntity clip : clips) {
            AudioClipTrack track = new AudioClipTrack();

            //设置音频信息
            AudioFileInfo file;
            if (audioFiles.containsKey(clip.getFilePath())) {
                file = audioFiles.get(clip.getFilePath());
            } else {
                // A null result is never stored in the map, so a missing file is probed again for
                // each clip that names it.
                file = loadAudioInfo(clip.getFilePath());
            }
            if (file == null) {
                continue;
            }
            track.setInfo(file);

            //持续时间默认不超过音频文件时间
            track.setFileOffset((int) clip.getBtInFile());
            // A negative clip duration stands for the whole file and is replaced by the file's
            // full length in ms.
            if (clip.getDuration() < 0) {
                track.setDuration(file.getDurationMs());
            } else {
                track.setDuration((int) clip.getDuration());
            }
            track.setClipStart((int) clip.getBtInClip());
            // The entity volume is divided by 200, so a stored 200 gives gain 1.0 and 100 gives
            // 0.5.
            track.setVolume(clip.getVolume() / 200.f);

            audioFiles.put(clip.getFilePath(), file);
            clipTracks.add(track);
        }

        return clipTracks;
    }

    /**
     * 读取音频文件信息
     *
     * @param filePath 文件路径
     * @return 音频文件信息
     */
    private static AudioFileInfo loadAudioInfo(String filePath) {
        if (!FileUtil.isExistingFile(filePath)) {
            return null;
        }

        try {
            return AudioFileInfo.fromFile(new File(filePath));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 计算音频总时长
     *
     * @param clips 音频剪辑列表
     * @return 总时长，单位毫秒
     */
    public static int totalDuration(List<AudioClipInfoEntity> clips) {
        // The total is the latest end point on the timeline, not a sum: clips covering 0–3000 ms
        // and 1000–5000 ms give 5000.
        int duration = 0;
        for (AudioClipInfoEntity clip : clips) {
            double clipDuration = clip.getDuration();
            // As in buildTracks, a negative duration means the full file length. Unreadable files
            // are skipped, so they never extend the total.
            if (clipDuration < 0) {
                AudioFileInfo file = loadAudioInfo(clip.getFilePath());
                if (file == null) {
                    continue;
                }
                clipDuration = file.getDurationMs();
            }
            if (clipDuration + clip.getBtInClip() > duration) {
                duration = (int) (clipDuration + clip.getBtInClip());
            }
        }

        return duration;
    }

    /**
     * 导出音频文件
     *
     * @param clips    音频文件列表
     * @param output   输出文件路径
     * @param duration 音频时长，负数为使用默认时间
     * @return 是否成功导出
     */
    public static boolean exportAudio(List<AudioClipInfoEntity> clips,
                                      String output,
                                      int duration) {
        List<AudioClipTrack> clipTracks = buildTracks(clips);

        AudioFileInfo info = new AudioFileInfo();

        info.setPath(output);
        // A negative duration is replaced by the end of the latest clip, computed by
        // totalDuration, which opens the file of each full-length clip again.
        info.setDurationMs(duration < 0 ? totalDuration(clips) : duration);

        // The mixer reads only the path and duration from info. The output's sample rate, channels
        // and bit depth come from the earliest-starting track.
        return AudioMixer.mixTracks(clipTracks, info);
    }
}
