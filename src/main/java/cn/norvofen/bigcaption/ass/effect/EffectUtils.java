package cn.norvofen.bigcaption.ass.effect;

import android.graphics.Paint;

import cn.norvofen.bigcaption.ass.subtitle.ass.ASSTime;
import cn.norvofen.bigcaption.ass.subtitle.ass.Events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers shared by the lyric effects: time conversion, splitting a karaoke line into syllables,
 * laying the syllables out on the video and building Dialogue events.
 * <p>
 * Effects count time in hundredths of a second (cs); ASSTime keeps whole seconds in the thousands
 * and the hundredths below them (12.34 s is 12034).
 */
public class EffectUtils {

    private static final Pattern KARAOKE_TAG = Pattern.compile("\\\\[kK][fo]?(\\d+)");

    /**
     * Hundredths of a second to the ASSTime form, e.g. 1234 to 12034.
     */
    public static long toAssTime(long cs) {
        return cs / 100 * 1000 + cs % 100;
    }

    /**
     * The ASSTime form back to hundredths of a second, e.g. 12034 to 1234.
     */
    public static long normalizeTime(long assTime) {
        return assTime / 1000 * 100 + assTime % 1000;
    }

    /**
     * A Dialogue event; start and end are in hundredths of a second.
     */
    public static Events createEvent(int layer, long startCs, long endCs, String style, String name,
                                     String marginL, String marginR, String marginV, String effect, String text) {
        Events events = new Events();
        events.setLayer(layer);
        events.setTime(new ASSTime(toAssTime(startCs), toAssTime(endCs)));
        events.setStyle(style);
        events.setName(name);
        events.setMarginL(marginL);
        events.setMarginR(marginR);
        events.setMarginV(marginV);
        events.setEffect(effect);
        List<String> textLines = new ArrayList<>();
        textLines.add(text);
        events.setTextLines(textLines);
        return events;
    }

    /**
     * Event text: the override block {tags} followed by the text (or drawing), then an optional
     * second block and text.
     */
    public static String buildText(String tags, String text, String tags2, String text2) {
        StringBuilder sb = new StringBuilder();
        sb.append('{').append(tags).append('}').append(text);
        if (tags2 != null && !tags2.isEmpty()) {
            sb.append('{').append(tags2).append('}');
        }
        if (text2 != null) {
            sb.append(text2);
        }
        return sb.toString();
    }

    /**
     * Splits the first text line of a karaoke event ({\K25}a{\K30}b...) into its syllables. Key 0
     * holds each syllable's start and end in hundredths of a second (from the event start, one
     * after the other), key 1 its text as written in the line, key 2 its width in pixels drawn
     * with paint. Text without karaoke tags is one syllable over the whole event.
     */
    public static Map<Integer, Object> splitSyllables(Events events, Paint paint) {
        List<long[]> times = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        List<Integer> widths = new ArrayList<>();
        String line = events.getTextLines().isEmpty() ? "" : events.getTextLines().get(0);
        long cursor = normalizeTime(events.getTime().getStart());
        long end = normalizeTime(events.getTime().getEnd());

        int pos = 0;
        long duration = -1;
        StringBuilder text = new StringBuilder();
        while (pos < line.length()) {
            int open = line.indexOf('{', pos);
            // "\{" is an escaped brace, part of the text
            while (open > 0 && line.charAt(open - 1) == '\\') {
                open = line.indexOf('{', open + 1);
            }
            int close = open < 0 ? -1 : line.indexOf('}', open);
            if (open < 0 || close < 0) {
                text.append(line.substring(pos));
                break;
            }
            text.append(line, pos, open);
            Matcher matcher = KARAOKE_TAG.matcher(line.substring(open, close));
            if (matcher.find()) {
                if (duration >= 0 || text.length() > 0) {
                    long d = Math.max(duration, 0);
                    addSyllable(times, texts, widths, paint, cursor, cursor + d, text.toString());
                    cursor += d;
                    text.setLength(0);
                }
                duration = Long.parseLong(matcher.group(1));
            } else {
                // other override blocks stay with the text
                text.append(line, open, close + 1);
            }
            pos = close + 1;
        }
        if (duration >= 0) {
            addSyllable(times, texts, widths, paint, cursor, cursor + duration, text.toString());
        } else if (text.length() > 0) {
            addSyllable(times, texts, widths, paint, cursor, end, text.toString());
        }

        Map<Integer, Object> result = new HashMap<>();
        result.put(0, times);
        result.put(1, texts);
        result.put(2, widths);
        return result;
    }

    private static void addSyllable(List<long[]> times, List<String> texts, List<Integer> widths, Paint paint,
                                    long start, long end, String text) {
        times.add(new long[]{start, end});
        texts.add(text);
        // KaraokeUtil writes "{" as "\{" and "\" as "\" + zero-width space
        String visible = text.replaceAll("\\{[^}]*\\}", "").replace("\\{", "{").replace("\\\u200B", "\\");
        widths.add((int) Math.ceil(paint.measureText(visible)));
    }

    /**
     * Left edge of a line of the given width: centred in the video for alignment 2, otherwise at
     * offsetX (layoutSyllable adds the left margin).
     */
    public static int computeStartX(int videoWidth, int alignment, int textWidth, int offsetX) {
        if (alignment == 2) {
            return (videoWidth - textWidth) / 2 + offsetX;
        }
        return offsetX;
    }

    /**
     * Places the next syllable of a line. cursorX/cursorY are how far the line has advanced so far
     * (0, 0 for the first syllable), startX/startY the line's left edge and extra offset, bottomY
     * the baseline of the text (the video height less the bottom margin), marginH the left margin
     * used when alignment is not 2 (centred). Key 0 is the syllable's centre x, key 1 its bottom y
     * (where an \an2 \pos puts it), keys 2 and 3 the cursor for the next syllable: moved right by
     * the width, or down by lineHeight when not horizontal.
     */
    public static Map<Integer, Integer> layoutSyllable(int width, int lineHeight, int cursorX, int cursorY,
                                                       int startX, int startY, int alignment, int bottomY,
                                                       int marginH, boolean horizontal) {
        int left = startX + cursorX + (alignment == 2 ? 0 : marginH);
        Map<Integer, Integer> result = new HashMap<>();
        result.put(0, left + width / 2);
        result.put(1, startY + bottomY + cursorY);
        result.put(2, horizontal ? cursorX + width : cursorX);
        result.put(3, horizontal ? cursorY : cursorY + lineHeight);
        return result;
    }

    /**
     * \t tags that switch to the next of the given tag sets every stepMs milliseconds for
     * durationMs, starting again after the last, e.g. to make a shape blink or cycle its colours.
     */
    public static String cycleTransforms(int durationMs, int stepMs, List<String> tags) {
        StringBuilder sb = new StringBuilder();
        if (stepMs <= 0 || tags == null || tags.isEmpty()) {
            return "";
        }
        for (int t = 0, i = 0; t < durationMs; t += stepMs, i++) {
            sb.append(AssTags.animate(t, t + stepMs, tags.get(i % tags.size())));
        }
        return sb.toString();
    }

    /**
     * One \move tag per step of a trail along the Bézier curve whose control points are xs[i],
     * ys[i] (the first and last are its ends): a step every stepMs for durationMs, so 400 ms in
     * 4 ms steps gives 100 steps. Each step flies onto its point of the curve as in buildFrames.
     */
    public static List<String> buildTrailPaths(int[] xs, int[] ys, int fromX, int fromY, int accel,
                                               int moveStartMs, int moveEndMs, int durationMs, int stepMs) {
        return buildFrames(xs, ys, fromX, fromY, accel, moveStartMs, moveEndMs, durationMs / stepMs);
    }

    /**
     * One \move tag for each of count points on the Bézier curve whose control points are xs[i],
     * ys[i] (the first and last are its ends). The points are spread from the start of the curve to
     * its end the way \t spreads a change with accel: 1 evenly, above 1 closer together at the
     * start. Each one moves from its point shifted by (basePosX, basePosY) onto the point, from
     * moveStartMs to moveEndMs of its event.
     */
    public static List<String> buildFrames(int[] xs, int[] ys, int basePosX, int basePosY, int accel,
                                           int moveStartMs, int moveEndMs, int count) {
        List<String> moves = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            double t = count == 1 ? 0 : Math.pow((double) i / (count - 1), accel);
            double[] px = new double[xs.length];
            double[] py = new double[ys.length];
            for (int k = 0; k < xs.length; k++) {
                px[k] = xs[k];
                py[k] = ys[k];
            }
            // de Casteljau: repeated linear interpolation between neighbouring points
            for (int n = xs.length - 1; n > 0; n--) {
                for (int k = 0; k < n; k++) {
                    px[k] = px[k] + (px[k + 1] - px[k]) * t;
                    py[k] = py[k] + (py[k + 1] - py[k]) * t;
                }
            }
            int x = (int) Math.round(px[0]);
            int y = (int) Math.round(py[0]);
            moves.add(AssTags.moveTimed(x + basePosX, y + basePosY, x, y, moveStartMs, moveEndMs));
        }
        return moves;
    }
}
