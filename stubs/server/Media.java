// Stand-in backend (not the real server): media helpers for StandInServer, JDK only —
// WAV voice-activity stretches, MP4 duration, generated PNG images and zip packing.
package stubs.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class Media {

    private Media() {
    }

    /** A PCM WAV file read into mono 16-bit samples. */
    static final class Wav {
        int sampleRate;
        short[] samples;

        long durationMs() {
            return sampleRate == 0 ? 0 : samples.length * 1000L / sampleRate;
        }
    }

    /** Reads a RIFF/WAVE file with 16-bit PCM; multi-channel audio is averaged to mono. Null if not such a file. */
    static Wav readWav(File f) throws IOException {
        byte[] head = new byte[12];
        try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
            if (r.length() < 12) return null;
            r.readFully(head);
        }
        // Only the little-endian RIFF form is read; RIFX and RF64 files give null.
        if (!"RIFF".equals(new String(head, 0, 4, "US-ASCII")) || !"WAVE".equals(new String(head, 8, 4, "US-ASCII"))) {
            return null;
        }
        byte[] all = Files.readAllBytes(f.toPath());
        ByteBuffer b = ByteBuffer.wrap(all).order(ByteOrder.LITTLE_ENDIAN);
        int pos = 12, channels = 0, bits = 0, format = 0;
        Wav w = new Wav();
        while (pos + 8 <= all.length) {
            String id = new String(all, pos, 4, "US-ASCII");
            int size = b.getInt(pos + 4);
            int body = pos + 8;
            if (size < 0 || body + size > all.length) size = all.length - body;
            if ("fmt ".equals(id)) {
                format = b.getShort(body) & 0xffff;
                channels = b.getShort(body + 2);
                w.sampleRate = b.getInt(body + 4);
                bits = b.getShort(body + 14);
            } else if ("data".equals(id)) {
                // 8-bit, 24-bit and float WAV audio give null here, though the WAV format allows
                // them; only 16-bit integer samples under format tag 1 or 0xFFFE are read.
                if ((format != 1 && format != 0xfffe) || bits != 16 || channels < 1) return null;
                int frames = size / (2 * channels);
                w.samples = new short[frames];
                for (int k = 0; k < frames; k++) {
                    int sum = 0;
                    for (int c = 0; c < channels; c++) sum += b.getShort(body + (k * channels + c) * 2);
                    w.samples[k] = (short) (sum / channels);
                }
                return w;
            }
            pos = body + size + (size & 1);
        }
        return null;
    }

    /**
     * Non-silent stretches as [startMs, endMs] pairs: 20 ms frames whose RMS is above a threshold
     * (10% of the loudest frame, at least 300), gaps under 300 ms merged, stretches under 100 ms dropped.
     */
    static List<long[]> voicedStretches(Wav w) {
        List<long[]> out = new ArrayList<>();
        int frame = Math.max(1, w.sampleRate / 50);
        int n = w.samples.length / frame;
        double[] rms = new double[n];
        double max = 0;
        for (int k = 0; k < n; k++) {
            double sum = 0;
            for (int j = k * frame; j < (k + 1) * frame; j++) sum += (double) w.samples[j] * w.samples[j];
            rms[k] = Math.sqrt(sum / frame);
            max = Math.max(max, rms[k]);
        }
        double threshold = Math.max(300, max * 0.1);
        long frameMs = frame * 1000L / w.sampleRate;
        long start = -1, end = -1;
        for (int k = 0; k < n; k++) {
            if (rms[k] < threshold) continue;
            long t = k * frameMs;
            if (start >= 0 && t - end < 300) {
                end = t + frameMs;
            } else {
                if (start >= 0 && end - start >= 100) out.add(new long[]{start, end});
                start = t;
                end = t + frameMs;
            }
        }
        if (start >= 0 && end - start >= 100) out.add(new long[]{start, end});
        return out;
    }

    /** Duration of an MP4/MOV file from its moov/mvhd box, or -1. */
    static long mp4DurationMs(File f) {
        try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
            long moov = findBox(r, 0, r.length(), "moov");
            if (moov < 0) return -1;
            r.seek(moov);
            long moovSize = r.readInt() & 0xffffffffL;
            long mvhd = findBox(r, moov + 8, moov + moovSize, "mvhd");
            if (mvhd < 0) return -1;
            r.seek(mvhd + 8);
            int version = r.readUnsignedByte();
            r.skipBytes(3 + (version == 1 ? 16 : 8));
            long timescale = r.readInt() & 0xffffffffL;
            long duration = version == 1 ? r.readLong() : r.readInt() & 0xffffffffL;
            return timescale == 0 ? -1 : duration * 1000 / timescale;
        } catch (IOException e) {
            return -1;
        }
    }

    private static long findBox(RandomAccessFile r, long from, long to, String type) throws IOException {
        long pos = from;
        while (pos + 8 <= to) {
            r.seek(pos);
            long size = r.readInt() & 0xffffffffL;
            byte[] t = new byte[4];
            r.readFully(t);
            if (size == 1) size = r.readLong();
            else if (size == 0) size = to - pos;
            if (type.equals(new String(t, "US-ASCII"))) return pos;
            if (size < 8) return -1;
            pos += size;
        }
        return -1;
    }

    /** "HH:mm:ss,SSS" */
    static String time(long ms) {
        return String.format("%02d:%02d:%02d,%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
    }

    /** A caption line of the result JSON, its time split evenly over its characters. */
    static Map<String, Object> caption(int seq, long bt, long et, String text) {
        List<Object> words = new ArrayList<>();
        int n = Math.max(1, text.length());
        for (int k = 0; k < n; k++) words.add((et - bt) * (k + 1) / n - (et - bt) * k / n);
        return Json.map("seq", seq, "bt", time(bt), "et", time(et), "s", text, "t", "", "wordsDuration", words);
    }

    /** A PNG of the given size whose colours and stripes follow from the name. */
    static byte[] png(String name, int width, int height) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Random rnd = new Random(name.hashCode());
        g.setColor(new Color(rnd.nextInt(0x1000000)));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(rnd.nextInt(0x1000000)));
        for (int x = -height; x < width; x += 40) {
            g.fillPolygon(new int[]{x, x + 16, x + 16 + height, x + height}, new int[]{0, 0, height, height}, 4);
        }
        g.dispose();
        return encode(img);
    }

    private static final String[] DIGITS = {
            "01110100011001110101110011000101110", "00100011000010000100001000010001110",
            "01110100010000100010001000100011111", "11111000100010000010000011000101110",
            "00010001100101010010111110001000010", "11111100001111000001000011000101110",
            "00110010001000011110100011000101110", "11111000010001000100010000100001000",
            "01110100011000101110100011000101110", "01110100011000101111000010001001100"};

    /** A captcha picture of the digits, drawn with a 5x7 dot font and some noise lines. */
    static byte[] captcha(String digits) {
        int scale = 5, width = digits.length() * 6 * scale + 2 * scale, height = 9 * scale;
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xF2F2F2));
        g.fillRect(0, 0, width, height);
        Random rnd = new Random();
        for (int c = 0; c < digits.length(); c++) {
            String dots = DIGITS[digits.charAt(c) - '0'];
            g.setColor(new Color(rnd.nextInt(0x80), rnd.nextInt(0x80), rnd.nextInt(0x80)));
            int dy = rnd.nextInt(scale);
            for (int k = 0; k < 35; k++) {
                if (dots.charAt(k) == '1') {
                    g.fillRect(scale + (c * 6 + k % 5) * scale, dy + (k / 5) * scale, scale, scale);
                }
            }
        }
        for (int k = 0; k < 4; k++) {
            g.setColor(new Color(rnd.nextInt(0x1000000)));
            g.drawLine(rnd.nextInt(width), rnd.nextInt(height), rnd.nextInt(width), rnd.nextInt(height));
        }
        g.dispose();
        return encode(img);
    }

    private static byte[] encode(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Zips name/content pairs (String name, byte[] content, ...). */
    static byte[] zip(Object... entries) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream z = new ZipOutputStream(out)) {
                for (int k = 0; k + 1 < entries.length; k += 2) {
                    z.putNextEntry(new ZipEntry((String) entries[k]));
                    z.write((byte[]) entries[k + 1]);
                    z.closeEntry();
                }
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
