/*
 * Turns one karaoke subtitle event into a set of animated ASS events and appends them all to the
 * context's output list: per syllable, four particle trails, an entry pop, a highlight and an
 * outline copy. generate first splits the event's first text line on \N into per-line events,
 * timed back to back from the numbers in their override tags. It then measures each line's
 * syllables, lays them out row by row and emits the events. Along the way it tracks a bounding box
 * and the earliest outline start, and at the end writes these, with the end time, back onto the
 * source karaoke event. apply is the entry point and simply runs generate.
 */
package cn.norvofen.bigcaption.ass.effect.dynamiclyric;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import cn.norvofen.bigcaption.ass.effect.AssTags;
import cn.norvofen.bigcaption.ass.effect.EffectUtils;
import cn.norvofen.bigcaption.ass.subtitle.ass.ASSTime;
import cn.norvofen.bigcaption.ass.subtitle.ass.Events;
import cn.norvofen.bigcaption.ass.subtitle.ass.KaraokeEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Holds no mutable state; the two shape strings are constants, and everything else comes from the
 * context passed to apply.
 */
public class DynamicLyricEffect2 extends LyricEffect {
    /**
     * ASS vector drawing (m move, b Bezier) of a closed round dot in a 10 by 10 box, used for
     * ordinary trail points.
     */
    private final String circleShape = "m 5 0 b 2 0 0 2 0 5 b 0 8 2 10 5 10 b 8 10 10 8 10 5 b 10 2 8 0 5 0";
    /**
     * Drawing used for sparkle points: a small closed curve with four thin spikes (l line
     * segments) reaching left, right, up and down.
     */
    private final String sparkShape = "m 30 23 b 24 23 24 33 30 33 b 36 33 37 23 30 23 m 35 27 l 61 28 l 35 29 m 26 27 l 0 28 l 26 29 m 29 23 l 30 0 l 31 23 m 29 33 l 30 57 l 31 33";

    /**
     * Reads every input from ctx up front. Any runtime failure inside the try, such as a bad tag
     * number or a missing map key, stops the work at that point. Events already appended to
     * outputEvents stay there, and nothing is written back onto karaokeEvents.
     */
    private void generate(EffectContext ctx){
        KaraokeEvents karaokeEvents = ctx.getKaraokeEvents();
        List<Events> outputEvents = ctx.getOutputEvents();
        Paint paint = ctx.getPaint();
        int lineHeight = ctx.getLineHeight();
        int maxWidth = ctx.getMaxWidth();
        String text = ctx.getText();
        int spacing = ctx.getSpacing();
        int fadeInMs = ctx.getFadeInMs();
        int fadeOutMs = ctx.getFadeOutMs();
        int originX = ctx.getOriginX();
        int textLength = ctx.getTextLength();
        // The row height used throughout comes from the context's layer value, not from
        // getRowHeight; it spaces lines vertically and offsets every event's y.
        int rowHeight = ctx.getLayer();
        ctx.isEnabled();
        
        try {
            // Only the first text line is used; the regex matches the literal ASS hard break \N,
            // so "A\NB" yields two items, one per displayed line.
            String[] items = karaokeEvents.getTextLines().get(0).split("\\\\N");
            int n = items.length;
            Events[] dreamTearsEvents = new Events[n];
            // Start and end are recombined from whole thousands and remainder: a start of 12345
            // gives 12 * 100 + 345 = 1545. Line timing, entry and outline events and tempStart all
            // build on this value.
            long start = ((int) (karaokeEvents.getTime().getStart() / 1000)) * 100 + (karaokeEvents.getTime().getStart() % 1000);
            long end = ((int) (karaokeEvents.getTime().getEnd() / 1000)) * 100 + (karaokeEvents.getTime().getEnd() % 1000);

            // A single line keeps the original event and its own time; only multi-line text gets
            // new per-line events.
            if (n ==1) dreamTearsEvents[0] = karaokeEvents;
            else {
                // sOffset walks forward so that each line starts where the previous line's summed
                // durations ended.
                long sOffset = start;
                for (int i = 0; i < n; i++) {
                    Events evt = new Events();
                    evt.setLayer(karaokeEvents.getLayer());
                    evt.setEffect(karaokeEvents.getEffect());
                    evt.setMarginV(karaokeEvents.getMarginV());
                    evt.setMarginR(karaokeEvents.getMarginR());
                    evt.setMarginL(karaokeEvents.getMarginL());
                    evt.setName(karaokeEvents.getName());

                    String txt = items[i];
                    List<String> txtList = new ArrayList<>();
                    txtList.add(txt);
                    evt.setTextLines(txtList);

                    // Splitting on "{\" leaves the text before the first tag in k[0], which is
                    // skipped. Each later piece is parsed from after its first letter up to "}",
                    // so "{\k25}a{\k30}b" sums 25 + 30 = 55. A non-numeric value throws and aborts
                    // the whole effect.
                    String[] k = txt.split("\\{\\\\");
                    int sum = 0;
                    for (int j = 1; j < k.length; j++){
                        sum += Integer.parseInt(k[j].split("[}]")[0].substring(1));
                    }
                    // Java evaluates arguments left to right, so the start uses the old sOffset
                    // and the end uses it after adding sum, which also advances sOffset for the
                    // next line.
                    evt.setTime(new ASSTime(EffectUtils.toAssTime(sOffset), EffectUtils.toAssTime(sOffset+=sum)));
                    dreamTearsEvents[i] = evt;
                }
            }

            // -1 marks an unset edge; each edge is set by the first syllable and afterwards only
            // widened.
            Rect rect = new Rect(-1,-1,-1,-1);
            // Both are scaled by ten; tempStart may later drop to the earliest outline start, also
            // scaled by ten.
            long tempStart = start*10;
            long tempEnd = end*10;
            for (int l = 0; l < n; l++) {
                // The map holds three parallel lists by key: 0 start/end pairs, 1 syllable text, 2
                // measured widths. Index i means the same syllable in all three.
                Map<Integer, Object> map = EffectUtils.splitSyllables(dreamTearsEvents[l], paint);
                List<long[]> clockList = (List<long[]>) map.get(0);
                List<String> textList = (List<String>) map.get(1);
                List<Integer> xList = (List<Integer>) map.get(2);

                // Layout limit: maxWidth less fadeOutMs less one row height per extra line, e.g.
                // 1000 - 100 - 2 * 50 = 800 for three lines.
                int width = maxWidth - fadeOutMs -  (n -1) * rowHeight;
                
                int sum = 0;
                for (int i :  xList){
                    sum += i;
                }

                // The starting x is derived from the total measured width of this line's
                // syllables.
                int space = EffectUtils.computeStartX(lineHeight, spacing, sum, originX);
                // looping and xSum carry layout state from one layoutSyllable call to the next and
                // restart at zero for each line.
                int looping = 0;
                int xSum = 0;
                int x =  0;
                for (int i = 0; i < clockList.size(); i++) {
                    long s = clockList.get(i)[0];
                    long e = clockList.get(i)[1];
                    int duration = (int) (e - s);
                    String ch = textList.get(i);
                    int textWidth = xList.get(i);
                    // Null or empty syllables produce no events and do not advance the layout
                    // state.
                    if (ch!= null && !ch.isEmpty()) {

                        x = textWidth;
                        // Results by key: 0 centre x, 1 y, 2 updated xSum, 3 updated looping; the
                        // last two must be fed back into the next call.
                        Map<Integer, Integer> m = EffectUtils.layoutSyllable(x, rowHeight, xSum, looping, space, 0, textLength, width, fadeInMs, true);
                        int pos = m.get(0);
                        // Each line is shifted down by one row height per line index.
                        int posY = m.get(1)+rowHeight*l;
                        xSum = m.get(2);
                        looping = m.get(3);

                        // The box grows to span pos plus or minus half the syllable width;
                        // vertically it covers the row ending at posY.
                        if (rect.left == -1 || rect.left > pos - x / 2) {
                            rect.left = pos - x / 2;
                        }
                        if (rect.right == -1 || rect.right < pos + x / 2) {
                            rect.right = pos + x / 2;
                        }
                        if (rect.top == -1 || rect.top > posY - rowHeight / 2) {
                            rect.top = posY - rowHeight;
                        }
                        if (rect.bottom == -1 || rect.bottom < posY + rowHeight / 2) {
                            rect.bottom = posY;
                        }

                        Random random = new Random();
                        // The offsets below are sized for a 55-wide glyph and scaled by the actual
                        // width, so a 110-wide syllable gives ratio 2.
                        float ratio = (float) x / 55;
                        // Four trails per syllable: even passes draw short, tight curves and odd
                        // passes wide, sweeping ones. g flips sign with syllable parity, so
                        // neighbouring syllables curve opposite ways.
                        for (int m2 = 0; m2 < 4; m2++) {
                            int a, b, c, d, f, g;
                            if(m2%2 == 0){
                                a = random.nextInt(5) + 6;
                                b = random.nextInt(10) - 6;
                                d = random.nextInt(280) - 140;
                                c = random.nextInt(11) - 5;
                                f = random.nextInt(280) - 140;
                                if (i % 2 == 1) {
                                    a = random.nextInt(10) + 5;
                                    b = random.nextInt(10) - 5;
                                    c = random.nextInt(20) - 10;
                                    g = 80;
                                } else {
                                    g = -80;
                                }
                            } else {
                                a = random.nextInt(20) + 30;
                                b = random.nextInt(30) - 20;
                                d = random.nextInt(600) - 300;
                                c = random.nextInt(160) - 80;
                                f = random.nextInt(600) - 300;
                                if (i % 2 == 1) {
                                    g = 80;
                                } else {
                                    g = -80;
                                }
                            }
                            // Compound assignment multiplies in float and truncates back to int,
                            // so a = 7 with ratio 1.5 becomes 10.
                            a *= ratio;
                            b *= ratio;
                            c *= ratio;
                            d *= ratio;
                            f *= ratio;
                            g *= ratio;
                            // u1 to u6 are the x/y pairs of the first three trail points; the
                            // fourth point is the syllable centre, where every trail ends.
                            int u1 = pos + a;
                            int u2 = posY - rowHeight / 2 + b;
                            int u3 = u1 + d;
                            int u4 = posY - rowHeight / 2 + c;
                            int u5 = pos - a + f;
                            int u6 = posY - rowHeight / 2 + g;

                            // odd characters start their trail from the mirrored side
                            if (i % 2 == 1) {
                                u2 = posY - rowHeight - b;
                                u1 = pos - a;
                            }
                            // Returns a list of tag strings, one per emitted dot; k2 walks them in
                            // order and sets both the look and the timing of each dot.
                            List<String> result = EffectUtils.buildTrailPaths(new int[]{u1, u3, u5, pos}, new int[]{u2, u4, u6, posY - rowHeight / 2}, -800, 0, 3, 0, x + 20, 400, 4);
                            for (int k2 = 0; k2 < result.size(); k2++) {
                                // Only the last 5% become sparkles: with 100 entries, k2 of 96 to
                                // 99 qualify, since 95 is not greater than 95.0.
                                boolean isSparkle = k2 > result.size() * 0.95F;
                                String lineColor;
                                int la;
                                if (isSparkle) {
                                    // Random colour with each channel from 0 to 254; sparkles also
                                    // last duration + 40 instead of 40.
                                    lineColor = String.format("%02X%02X%02X", random.nextInt(255), random.nextInt(255), random.nextInt(255));
                                    la = duration + 40;
                                } else {
                                    // Despite its name, this fraction drives saturation at a fixed
                                    // hue of 180. Raised to the sixth power it stays near white
                                    // for most of the trail (0.5 gives about 0.016) and reaches
                                    // full colour only near the end.
                                    float hue = k2 * 1.0f / result.size();
                                    float saturation = (float) (Math.pow(hue, 6));
                                    int colorValue = Color.HSVToColor(new float[]{180, saturation, 1});
                                    // Masking drops the alpha byte so the colour formats as
                                    // exactly six hex digits.
                                    lineColor = String.format("%06X",colorValue & 0xFFFFFF);

                                    la = 40;
                                }
                                // Each dot starts half a unit after the previous one, beginning 80
                                // before the syllable: s = 200 and k2 = 10 give st = 124 and ed =
                                // 165. st is clamped at zero; ed is not.
                                long st = (int) (s - 80 + (k2 - 1) * 0.5);
                                long ed = (int) (s - 80 + k2 * 0.5 + la);
                                st = st < 0 ? 0 : st;

                                StringBuilder tag = new StringBuilder(145);
                                tag.append(AssTags.alignment(5) + result.get(k2));
                                tag.append(AssTags.backAlpha(255) + AssTags.primaryColor("FFFFFF") + AssTags.fade(0, 300) + AssTags.fontScale(15) + AssTags.border(5.0F) + AssTags.blur(3) + AssTags.outlineColor(lineColor) + AssTags.outlineAlpha(104));

                                // The first dot of each trail is made fully transparent.
                                if (k2 == 0) {
                                    tag.append(AssTags.alpha(255));
                                }
                                
                                if (isSparkle) {
                                    // The span is scaled by ten for the animate times, less 200: a
                                    // span of 90 gives a random start from 0 to 700. The scale
                                    // then jumps to a random 10 to 90 within 10 and eases to 50
                                    // over the next 280.
                                    int startTime = (int) ((ed - st) * 10 - 200);
                                    int randomStartTime = (int) (startTime * Math.random());
                                    tag.append(AssTags.animate(randomStartTime, randomStartTime + 10,
                                            AssTags.fontScale((int) (Math.random() * 80.0 + 10.0))));
                                    tag.append(AssTags.animate(randomStartTime + 20, randomStartTime + 300,
                                            AssTags.fontScale(50)));

                                }
                                // Drawing mode makes the event text render as the chosen shape
                                // rather than as letters.
                                tag.append(AssTags.drawingMode(1));
                                outputEvents.add(EffectUtils.createEvent(0, st, ed, text, "", "0", "0", "0", "", EffectUtils.buildText(tag.toString(), isSparkle ? sparkShape : circleShape, "", "")));
                                tag.delete(0, tag.length());
                            }
                        }

                        StringBuilder tag1 = new StringBuilder(160);
                        // The entry pop starts 60 before the line start, 4.5 later per syllable,
                        // and ends when the syllable begins: start 1545 and i = 2 give 1494. Its
                        // scale runs 0, 150, 75, 100.
                        long start1 = Math.max(0L, (int) (start - 60 + i * 4.5));
                        tag1.append(AssTags.fade(0, 0) + AssTags.alignment(5) + AssTags.primaryColor("FF10F3") + AssTags.outlineColor("FFFFFF") + AssTags.blur(0) + AssTags.position(pos, posY - rowHeight / 2) + AssTags.fontScale(0));

                        tag1.append(AssTags.animate(0, 200, AssTags.fontScale(150)));
                        tag1.append(AssTags.animate(200, 350, AssTags.fontScale(75)));
                        tag1.append(AssTags.animate(350, 400, AssTags.blur(0) + AssTags.border(1.0F) + AssTags.fontScale(100)));

                        outputEvents.add(EffectUtils.createEvent(2, start1, s, text, "", "0", "0", "0", "", EffectUtils.buildText(tag1.toString(), ch, "", "")));
                        tag1.delete(0, tag1.length());
                        // During the syllable the letter starts stretched to 130 by 125 in one
                        // colour and, from 60 onward, settles to 100 in the entry colour.
                        tag1.append(AssTags.alignment(5) + AssTags.blur(2) + AssTags.border(2.5F) + AssTags.position(pos, posY - rowHeight / 2)
                                + AssTags.fontScaleX(130) + AssTags.fontScaleY(125) + AssTags.primaryColor("FF0A00") + AssTags.outlineColor("FFFFFF"));
                        tag1.append(AssTags.animate(60, duration * 10, AssTags.fontScale(100) + AssTags.primaryColor("FF10F3") + AssTags.blur(0)));
                        outputEvents.add(EffectUtils.createEvent(2, s, e, text, "", "0", "0", "0", "", EffectUtils.buildText(tag1.toString(), ch, "", "")));
                        tag1.delete(0, tag1.length());
                        // Outline-only copy (fill alpha 255) anchored at posY with bottom
                        // alignment, starting 100 before the line start and staggered 6 per
                        // syllable.
                        tag1.append(AssTags.fade(1000, 0) + AssTags.blur(3) + AssTags.alignment(2) + AssTags.position(pos, posY)
                                + AssTags.shadow(0.0F) + AssTags.border(5.0F) + AssTags.primaryAlpha(255) + AssTags.outlineColor("FFFFFF"));
                        start1 = Math.max(0L, start - 100 + i * 6);
                        // Keeps the earliest outline start, times ten to match tempStart's
                        // scaling.
                        if (tempStart > start1 * 10) {
                            tempStart = start1 * 10;
                        }
                        outputEvents.add(EffectUtils.createEvent(1, start1, s, text, "", "0", "0", "0", "", EffectUtils.buildText(tag1.toString().toString(), ch, "", "")));
                        tag1.delete(0, tag1.length());
                    }
                }
            }
            // Written back onto the source event for the caller: the earliest start, the end, and
            // the box covering every syllable of every line.
            karaokeEvents.setFadeInStartTimeMs(tempStart);
            karaokeEvents.setFadeOutEndTimeMs(tempEnd);
            karaokeEvents.setPositionRect(rect);
        } catch (Exception e){
            e.printStackTrace();
        }
        
    }

    /**
     * Sole entry point; all the work happens in generate.
     */
    @Override
    public void apply(EffectContext ctx) {
        generate(ctx);
    }
}
