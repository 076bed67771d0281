/*
 * Turns an audio file's raw bytes into a list of loudness levels, one per 1600-byte chunk, scaled
 * to the range 0 to 1 for drawing a waveform. Lookups go through a map keyed by path. On a miss,
 * loadWaveForm reads the file, calls computeWaveForm and stores the result together with a
 * duration. computeWaveForm sets its scale from the loudest and the median chunk levels, which
 * measureDecibels measures. getDuration reports a real value only after a waveform for that path
 * has been loaded.
 */
package cn.norvofen.bigcaption.manager;

import android.media.MediaMetadataRetriever;

import cn.norvofen.bigcaption.utils.FileUtil;
import cn.norvofen.bigcaption.utils.StringUtils2;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class WaveFormManager {

    /**
     * Created on the first getInstance call; the private constructor means every caller shares
     * this one object and its cache.
     */
    private static WaveFormManager instance;
    public static final int CHUNK_SIZE = 1600;
    private final String tag = WaveFormManager.class.getSimpleName();
    //Read the audio files and keep them in the cache
    private HashMap<String, CachedWaveForm> cache = new HashMap<>();

    public static class CachedWaveForm {
        private final WeakReference<List<Float>> samplesRef;
        private final long duration;

        public CachedWaveForm(List<Float> samples, long duration) {
            samplesRef = new WeakReference<>(samples);
            this.duration = duration;
        }
    }

    /**
     * Sums the byte pairs from start up to end, with end clipped to the array, read as
     * little-endian 16-bit values; values of 32768 or more become 65535 minus the value. The sum
     * is divided by the whole array's length and then by 2, and 1 is added, so a zero sum gives 10
     * * log10(1) = 0.
     */
    private double measureDecibels(byte[] from, int start, int end) {
        double sum = 0.0;
        for (int i = start; i < Math.min(end, from.length); i += 2) {
            int value = (from[i] & 0xFF) + ((from[i + 1] & 0xFF) << 8);
            if (value >= 32768) {
                value = 65535 - value;
            }
            sum += Math.abs(value);
        }
        return 10.0 * Math.log10(sum / from.length / 2 + 1.0);
    }

    private double medianLevel(byte[] bytes, int chunkCount) {
        List<Double> levels = new ArrayList<>();
        for (int i = 0; i < chunkCount; i++) {
            double decibel = measureDecibels(bytes, i * CHUNK_SIZE, ((i + 1) * CHUNK_SIZE));
            levels.add(decibel);
        }
        Collections.sort(levels);
        // With an even count this picks the upper of the two middle values: 2 chunks give index 1.
        return levels.get(chunkCount / 2);
    }

    private double maxLevel(byte[] bytes, int chunkCount) {
        List<Double> levels = new ArrayList<>();
        for (int i = 0; i < chunkCount; i++) {
            double decibel = measureDecibels(bytes, i * CHUNK_SIZE, ((i + 1) * CHUNK_SIZE));
            levels.add(decibel);
        }
        Collections.sort(levels);
        return levels.get(chunkCount - 1);
    }

    private List<Float> computeWaveForm(byte[] bytes) {
        List<Float> waveForm = new ArrayList<>();
        // Trailing bytes that do not fill a whole chunk are dropped: 4000 bytes give 2 chunks, and
        // the last 800 bytes are never measured.
        int chunkCount = (int) (bytes.length / (float) CHUNK_SIZE);
        if (chunkCount == 0) {
            return waveForm;
        }

        double maxLevel = maxLevel(bytes, chunkCount);
        double medianLevel = medianLevel(bytes, chunkCount);
        // Example: a median of 2 and a maximum of 14 cap the scale at 10, so a chunk at 14 draws
        // as 1.0 and one at 5 draws as 0.5.
        if (maxLevel > 5 * medianLevel && medianLevel != 0) { //Remove the excessive voice spike data
            maxLevel = 5 * medianLevel;
        }

        for (int i = 0; i < chunkCount; i++) {
            double currentValue = measureDecibels(bytes, i * CHUNK_SIZE, ((i + 1) * CHUNK_SIZE));
            double drawHeight = Math.max(Math.min(currentValue, maxLevel), 0d);
            double percentage = maxLevel != 0 ? drawHeight / maxLevel : 0d;
            waveForm.add(i, (float) percentage);
        }
        return waveForm;
    }

    private List<Float> loadWaveForm(String path, long duration) {
        File file = new File(path);
        byte[] traceBytes = FileUtil.readFileBytes(file);
        List<Float> waveForm = computeWaveForm(traceBytes);
        // 如果duration小于0，则使用MediaMetadataRetriever获取duration，否则使用指定的duration
        duration = duration < 0 ? extractDuration(path) : duration;
        cache.put(path, new CachedWaveForm(waveForm, duration));
        return waveForm;
    }

    private WaveFormManager() {

    }

    public static WaveFormManager getInstance() {
        if (instance == null) {
            instance = new WaveFormManager();
        }
        return instance;
    }

    public List<Float> getWaveForm(String path) {
        return getWaveFormWithDuration(path, -1);
    }


    public List<Float> getWaveFormWithDuration(String path, long duration) {
        CachedWaveForm cachedWaveForm = cache.get(path);
        // Any cached entry is used as it is, so the duration argument has no effect here.
        if (cachedWaveForm != null) {
            List<Float> waveForm = cachedWaveForm.samplesRef.get();
            // The weak reference was cleared, so the samples are recomputed from the file and
            // returned without being stored back into the entry.
            if (waveForm == null) {
                File file = new File(path);
                byte[] traceBytes = FileUtil.readFileBytes(file);
                waveForm = computeWaveForm(traceBytes);
                return waveForm;
            } else {
                return waveForm;
            }
        } else {
            return loadWaveForm(path, duration);
        }
    }

    public long getDuration(String path) {
        CachedWaveForm cachedWaveForm = cache.get(path);
        if (cachedWaveForm == null) {
            // A path that was never loaded gives 1, not 0.
            return 1;
        } else {
            return cachedWaveForm.duration;
        }

    }

    public long extractDuration(String path) {
        // Stays 0 when the metadata has no duration; a parsed value is in milliseconds, as
        // MediaMetadataRetriever reports it.
        long duration = 0;
        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        try {
            metadataRetriever.setDataSource(path);
            String durationStr = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (!StringUtils2.isEmpty(durationStr))
                duration = Long.parseLong(durationStr);
        } catch (Exception e) {
            // unreadable source or invalid duration: report 0
        } finally {
            try {
                metadataRetriever.release();
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
        return duration;
    }

}
