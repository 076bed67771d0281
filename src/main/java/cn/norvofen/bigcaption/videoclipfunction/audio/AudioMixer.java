/*
 * Mixes clip tracks into one PCM stream and wraps it as a WAV file. mixTracks sorts tracks by
 * timeline start and takes the output format from the first one. It then walks the target duration
 * in windows of up to 1000 ms. Gaps before the next clip are written as silence. Each track
 * overlapping the current window is read from its source file at the matching byte position and
 * combined into a shared buffer through AudioMixerPool. The PCM goes to a temporary file beside
 * the target, which WavUtils.pcmToWav turns into the final file. readBuffer is static; mixTracks
 * allocates it per call and readAndMix reuses it for every read.
 */
package cn.norvofen.bigcaption.videoclipfunction.audio;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 音频混合器，负责将多个音频文件以PCM格式进行混合
 * 混合结果为wav格式
 */
public class AudioMixer {
    private static final int WAV_HEADER_SIZE = 44;
    private static byte[] readBuffer;

    /**
     * 对音频字节流应用增益
     */
    private static byte[] applyGain(byte[] pcm, float gain) {
        // Reads each pair of bytes as a 16-bit sample via ByteUtils, scales it by gain and clamps
        // it to the short range, so 20000 at gain 2.0 becomes 32767. The result is written back
        // into the same pair, so the input array is modified and returned. pcm needs an even
        // length, otherwise pcm[i + 1] runs past the end.
        for (int i = 0; i < pcm.length; i += 2) {
            int v = (int) (ByteUtils.bytesToShort(pcm[i + 1], pcm[i]) * gain);
            if (v > Short.MAX_VALUE) {
                v = Short.MAX_VALUE;
            }
            if (v < Short.MIN_VALUE) {
                v = Short.MIN_VALUE;
            }
            byte[] mix = ByteUtils.shortToBytes((short) v);
            pcm[i + 1] = mix[0];
            pcm[i] = mix[1];
        }
        return pcm;
    }

    private static int compareByStart(AudioClipTrack t1, AudioClipTrack t2) {
        return t1.getClipStart() - t2.getClipStart();
    }

    /**
     * Converts a time to a byte count rounded down to a whole frame, so seeks and lengths land on
     * frame boundaries. For example, 44100 Hz stereo 16-bit gives 176.4 bytes/ms and a frame of 4.
     * Then 10 ms becomes 1764 bytes and 1 ms becomes 176.
     */
    private static int toBytes(int ms, double bytePerMs, int frameSize) {
        int bytes = (int) (ms * bytePerMs);
        return bytes - bytes % frameSize;
    }

    /**
     * 混合多个音频文件
     *
     * @param files  待混合的音频文件列表
     * @param target 目标文件信息
     * @return 文件是否混合成功
     */
    public static boolean mixTracks(List<AudioClipTrack> files, AudioFileInfo target) {
        // A null or empty list returns false before any file is created.
        if (files == null || files.size() == 0) {
            return false;
        }

        // Sorting is required because the loop treats files.get(0) as the next clip to start, and
        // pruning stops at the first track that starts later. The caller's list is sorted and
        // shrunk in place.
        Collections.sort(files, (t1, t2) -> compareByStart(t1, t2));
        // The whole output uses the earliest track's format. Every other track's bytes are
        // positioned with this same byte rate and frame size.
        int sampleRate = files.get(0).getInfo().getSampleRate();
        int channels = files.get(0).getInfo().getChannels();
        int bitDepth = files.get(0).getInfo().getBitDepth();

        //打开文件列表
        Map<String, RandomAccessFile> fileMap = new HashMap<>();
        RandomAccessFile reader = null, writer = null;

        String tempFile = target.getPath() + ".tempPcm";

        double bytePerMs = sampleRate * 1. * channels * bitDepth / 8. / 1000.;
        int frameSize = channels * bitDepth / 8;
        //每次读取1000ms时长的音频
        int timeSpanMs = 1000;
        if (timeSpanMs > target.getDurationMs()) {
            timeSpanMs = target.getDurationMs();
        }

        // One window's worth of bytes plus one byte to absorb the fractional part. With 44100 Hz
        // stereo 16-bit and 1000 ms this is 176401 bytes. The window is shortened first if the
        // target is under 1000 ms.
        int bufSize = (int) (timeSpanMs * bytePerMs + 1);
        byte[] mixBuffer = new byte[bufSize];
        readBuffer = new byte[bufSize];
        Arrays.fill(mixBuffer, (byte) 0);
        Arrays.fill(readBuffer, (byte) 0);

        try {
            writer = new RandomAccessFile(tempFile, "rw");

            for (int ms = 0; ms < target.getDurationMs(); ) {
                if (ms + timeSpanMs > target.getDurationMs()) {
                    timeSpanMs = target.getDurationMs() - ms;
                }

                //计算目标音频指针位置
                int nextClipStart;
                // Once every track has been pruned, the rest of the target is treated as a gap up
                // to its end.
                if (files.size() == 0) {
                    nextClipStart = target.getDurationMs();
                } else {
                    nextClipStart = Math.min(files.get(0).getClipStart(), target.getDurationMs());
                }
                // The output position is derived from the elapsed ms on each pass rather than
                // taken from the file pointer.
                writer.seek(toBytes(ms, bytePerMs, frameSize));
                // mixBuffer is all zeros here. Whole silent windows are written until the next
                // clip starts inside the current window, then a partial silent stretch moves ms
                // exactly to the clip's start. A clip at 2500 ms gives two 1000 ms windows, then
                // 500 ms.
                while (nextClipStart > (ms + timeSpanMs)) {
                    //返回空数据
                    writer.write(mixBuffer, 0, toBytes(timeSpanMs, bytePerMs, frameSize));
                    ms = ms + timeSpanMs;
                }
                if (nextClipStart > ms) {
                    writer.write(mixBuffer, 0, toBytes(nextClipStart - ms, bytePerMs, frameSize));
                    ms = nextClipStart;
                }

                // Reached when no remaining clip starts before the end, after the remaining output
                // has been filled with silence.
                if (nextClipStart >= target.getDurationMs()) {
                    break;
                }

                //寻找时间轴上处于本时间片的文件
                List<AudioClipTrack> sameTimes = new ArrayList<>();
                for (int i = 0; i < files.size(); i++) {
                    AudioClipTrack track = files.get(i);
                    if (track.getClipStart() < (ms + timeSpanMs)
                            && track.getClipStart() + track.getDuration() > ms) {
                        sameTimes.add(track);
                    }
                }

                //混合不同文件
                for (AudioClipTrack track : sameTimes) {
                    String path = track.getInfo().getPath();
                    reader = fileMap.get(path);
                    if (reader == null) {
                        reader = new RandomAccessFile(path, "r");
                        fileMap.put(path, reader);
                    }

                    //计算这个时间段的起始点和截止点
                    int clipStart = Math.max(0, track.getClipStart() - ms);
                    int sourceStart = (ms > track.getClipStart() ?
                            (ms - track.getClipStart()) : 0)
                            + track.getFileOffset();
                    reader.seek(toBytes(sourceStart, bytePerMs, frameSize));
                    // This is the track's length inside the window. It is the earlier of the track
                    // end and the window end, minus the later of the track start and the window
                    // start.
                    int clipSpanMs = Math.min(track.getDuration() + track.getClipStart(),
                            timeSpanMs + ms) - Math.max(ms, track.getClipStart());

                    // Every overlapping track is mixed into the same mixBuffer, so later tracks
                    // combine with earlier ones for this window.
                    mixBuffer = readAndMix(mixBuffer,
                            toBytes(clipStart, bytePerMs, frameSize),
                            toBytes(clipSpanMs, bytePerMs, frameSize),
                            reader);
                    // A null from readAndMix ends the whole mix with false. The finally block
                    // still closes the open files.
                    if (mixBuffer == null) {
                        return false;
                    }
                }

                ms += timeSpanMs;
                //写文件
                if(ms > target.getDurationMs()){
                    writer.write(mixBuffer, 0, (int) ((target.getDurationMs() - (ms - timeSpanMs)) * bytePerMs));
                }else {
                    // Writes the mixed window, then zeroes the buffer so the next window or silent
                    // gap starts from silence.
                    writer.write(mixBuffer, 0, (int) (timeSpanMs * bytePerMs));
                    Arrays.fill(mixBuffer, (byte) 0);
                }

                // Drops tracks that ended before the new ms. Because the list is sorted by start,
                // the scan stops at the first track that has not started yet.
                Iterator<AudioClipTrack> iterator = files.iterator();
                while(iterator.hasNext()){
                    AudioClipTrack track = iterator.next();
                    if(track.getDuration() + track.getClipStart() < ms){
                        iterator.remove();
                    }else if(track.getClipStart() > ms){
                        break;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            for (Map.Entry<String, RandomAccessFile> entry : fileMap.entrySet()) {
                if (entry.getValue() != null) {
                    try {
                        entry.getValue().close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // pcmToWav prints errors instead of throwing. Success is therefore judged by size: the WAV
        // must be exactly the PCM length plus the 44-byte header. The temporary PCM file is
        // deleted in both cases.
        long pcmLength = new File(tempFile).length();
        WavUtils.pcmToWav(tempFile, target.getPath(), sampleRate, channels, bitDepth);
        boolean converted = new File(target.getPath()).length() == pcmLength + WAV_HEADER_SIZE;
        (new File(tempFile)).delete();

        return converted;
    }

    /**
     * Reads length bytes from the source into readBuffer at byte offset, in steps of at most 2048,
     * and leaves the rest of readBuffer zero. It then combines mixBuffer and readBuffer through
     * AudioMixerPool. Reading also stops at end of file. Any exception is printed and returns
     * null, which mixTracks treats as failure.
     */
    private static byte[] readAndMix(byte[] data, int offset, int length, RandomAccessFile reader) {
        Arrays.fill(readBuffer, (byte) 0);
        AudioMixerPool mix = AudioMixerPool.getInstance();
        try {
            int readLength = 0;
            int maxLen = 2048;
            int len = Math.min(maxLen, length);
            while (reader.read(readBuffer, offset + readLength, len) != -1) {
                readLength += len;
                len = Math.min(maxLen, length - readLength);
                if (len <= 0) {
                    break;
                }
            }
            return mix.mix(new byte[][]{data, readBuffer});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
