/*
 * Turns one karaoke event into many ASS events that together draw a sparkle effect. The event's
 * text is split at \N into lines, and each line gets its own consecutive time range built from its
 * tag durations. EffectUtils.splitSyllables and layoutSyllable then supply the times, text, widths
 * and positions of the syllables. Each non-empty syllable gets a drifting droplet, a rotating
 * trail, a popping glyph fill, a growing shell and a flying flare, and syllables whose index is a
 * multiple of three get an extra splash. Layout state is carried from one syllable to the next,
 * and the resulting events are appended to the context's output list. Finally the widened fade
 * bounds and the glyph bounding box are stored back on the karaoke event.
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

public class KaraokeSparkleEffect extends LyricEffect {

    /**
     * ASS vector drawing commands (m move, l line, b bezier) for the droplet shape used by the
     * drop, trail and side-shadow events.
     */
    private final String dropletPath = "m 10 0 l 10 17 b 8 15 6 15 4 16 b 2 17 0 19 0 24 b 0 30 10 30 12 21 l 12 7 b 14 8 16 9 18 13 b 18 7 14 4 10 0";
    /**
     * Two-part ASS drawing used for the flare and splash events, which are rendered with
     * drawingMode(3) instead of 1.
     */
    private final String flarePath = "m 1 -61 b 1 -61 1 -61 1 -61 b 16 -57 32 -52 47 -48 b 48 -25 49 -2 50 21 b 47 33 32 37 22 34 b 10 30 12 11 24 8 b 30 5 36 8 42 10 b 42 -2 42 -14 42 -26 b 30 -29 19 -33 7 -36 b 7 -20 7 -3 6 13 b 0 23 -10 26 -19 24 b -31 23 -33 4 -20 -1 b -13 -5 -7 -1 0 0 m 7 -50 b 6 -48 6 -46 7 -44 b 18 -41 29 -37 40 -34 b 42 -35 42 -38 41 -40 b 30 -44 19 -48 7 -50 ";


    /**
     * Generates every event for the context's karaoke line in one pass. Events are appended to the
     * shared output list as they are built, so an exception part-way leaves the earlier ones in
     * place.
     */
    private void buildKaraokeEvents(EffectContext context) {
        KaraokeEvents karaokeEvents = context.getKaraokeEvents();
        List<Events> events = context.getOutputEvents();
        Paint paint = context.getPaint();
        int lineHeight = context.getLineHeight();
        int maxWidth = context.getMaxWidth();
        String style = context.getText();
        int letterSpacing = context.getSpacing();
        int fadeInTimeMs = context.getFadeInMs();
        int fadeOutTimeMs = context.getFadeOutMs();
        int originX = context.getOriginX();
        int textAlignment = context.getTextLength();
        int layer = context.getLayer();
        context.isEnabled();

        try {
            // Only the first text line of the karaoke event is read; further entries in
            // getTextLines are ignored.
            String processedText = karaokeEvents.getTextLines().get(0);
            // The regex matches a literal backslash followed by N, which is the ASS hard line
            // break, so "a\Nb" becomes two lines.
            String[] splitText = processedText.split("\\\\N");

            int lineCount = splitText.length;
            Events[] original = new Events[lineCount];

            long karaokeStartTimeMs = ((int) (karaokeEvents.getTime().getStart() / 1000) * 100) + (karaokeEvents.getTime().getStart() % 1000);
            long karaokeEndTimeMs = ((int) (karaokeEvents.getTime().getEnd() / 1000) * 100) + (karaokeEvents.getTime().getEnd() % 1000);

            // A single line reuses the karaoke event itself. For several lines, each one gets a
            // copied event whose time starts where the previous line ended.
            if (lineCount == 1) {
                original[0] = karaokeEvents;
            } else {
                long milliSeconds = karaokeStartTimeMs;
                for (int lineIndex = 0; lineIndex < lineCount; lineIndex++) {
                    Events localEvents = new Events();
                    localEvents.setLayer(karaokeEvents.getLayer());
                    localEvents.setEffect(karaokeEvents.getEffect());
                    localEvents.setMarginV(karaokeEvents.getMarginV());
                    localEvents.setMarginR(karaokeEvents.getMarginR());
                    localEvents.setMarginL(karaokeEvents.getMarginL());
                    localEvents.setName(karaokeEvents.getName());

                    List<String> subText = new ArrayList<>();
                    subText.add(splitText[lineIndex]);

                    localEvents.setTextLines(subText);
                    int duration = 0;
                    // For example, "{\k25}a{\k30}b" splits into "", "k25}a" and "k30}b". Dropping
                    // the first letter before "}" then gives 25 + 30 = 55 for that line. A tag
                    // whose remainder is not an integer throws, and the outer catch then abandons
                    // the whole build.
                    String[] splitTextLines = splitText[lineIndex].split("\\{\\\\");
                    // the part before the first tag carries no duration
                    for (int partIndex = 1; partIndex < splitTextLines.length; partIndex++) {
                        String text = splitTextLines[partIndex].split("[}]")[0].substring(1);
                        duration += Integer.parseInt(text);
                    }
                    localEvents.setTime(new ASSTime(EffectUtils.toAssTime(milliSeconds), EffectUtils.toAssTime(milliSeconds + duration)));
                    milliSeconds += duration;
                    original[lineIndex] = localEvents;
                }
            }
            // A value of -1 marks an edge that is not yet set, so the first laid-out glyph sets
            // all four edges. Later glyphs only widen the box.
            Rect limitBox = new Rect(-1, -1, -1, -1);
            // These start at the karaoke bounds scaled by ten. The shadow and shell events can
            // lower the fade-in start, and the drop, trail and flare events can raise the fade-out
            // end.
            long fadeInStartTimeMs = karaokeStartTimeMs * 10;
            long fadeOutEndTimeMs = karaokeEndTimeMs * 10;

            for (int lineIndex = 0; lineIndex < lineCount; lineIndex++) {
                // The result is keyed 0 for time pairs, 1 for syllable text and 2 for pixel
                // widths. All three lists are indexed by syllable in parallel.
                Map<Integer, Object> lineSyllableInfo = EffectUtils.splitSyllables(original[lineIndex], paint);
                List<long[]> times = (List<long[]>) lineSyllableInfo.get(0);
                List<String> text = (List<String>) lineSyllableInfo.get(1);
                List<Integer> widths = (List<Integer>) lineSyllableInfo.get(2);
                int availableWidth = maxWidth - fadeOutTimeMs - (lineCount - 1) * layer;
                int textWidth = 0;
                for (int widthItem : widths) {
                    textWidth += widthItem;
                }
                // The summed width of the whole line is passed in, so the start X depends on the
                // full line rather than on each syllable.
                int startX = EffectUtils.computeStartX(lineHeight, letterSpacing, textWidth, originX);
                int size = times.size();
                List<String> splitColors = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    // Gives each syllable its own hue spread evenly around the wheel at full
                    // saturation and value. The color is masked to RGB and formatted as six hex
                    // digits. With size 4 the hues are 0, 90, 180 and 270, and i = 0 yields
                    // "FF0000".
                    splitColors.add(String.format("%06X", Color.HSVToColor(new float[]{1.0f * i / size * 360, 1, 1}) & 0xFFFFFF));
                }
                // wrainIndex and rainX are layout state returned by layoutSyllable and fed into
                // the next call. rainY holds the previous syllable's X for the trail pivot.
                int wrainIndex = 0;
                int rainX = 0;
                int rainY = -1;

                for (int i = 0; i < size; i++) {
                    long startTimeMs = times.get(i)[0];
                    long endTimeMs = times.get(i)[1];
                    int letterDurationMs = (int) (endTimeMs - startTimeMs);
                    String letterString = text.get(i);
                    int letterWidth = widths.get(i);
                    // Empty syllables produce no events and leave the layout state unchanged, but
                    // their time pairs still count when the next trail looks up times.get(i - 1).
                    if (null == letterString || letterString.isEmpty()) {
                        continue;
                    }

                    Map<Integer, Integer> letterResult = EffectUtils.layoutSyllable(letterWidth, layer, wrainIndex, rainX, startX, 0, textAlignment, availableWidth, fadeInTimeMs, true);
                    int positionX = letterResult.get(0);
                    // Each following line is shifted down by layer pixels, so layer serves as the
                    // line spacing here.
                    int positionY = letterResult.get(1) + layer * lineIndex;
                    if (limitBox.left == -1 || limitBox.left > positionX - letterWidth / 2) {
                        limitBox.left = positionX - letterWidth / 2;
                    }
                    if (limitBox.right == -1 || limitBox.right < positionX + letterWidth / 2) {
                        limitBox.right = positionX + letterWidth / 2;
                    }
                    if (limitBox.top == -1 || limitBox.top > positionY - layer / 2) {
                        limitBox.top = positionY - layer;
                    }
                    if (limitBox.bottom == -1 || limitBox.bottom < positionY + layer / 2) {
                        limitBox.bottom = positionY;
                    }
                    wrainIndex = letterResult.get(2);
                    rainX = letterResult.get(3);
                    StringBuilder stringBuilder = new StringBuilder(130);
                    String drawColor = splitColors.get(i);
                    // The droplet is shown from 50 units before the karaoke start (never below
                    // zero) until 50 after this syllable starts. It drifts by a random offset of
                    // up to ±100 in X and ±60 in Y.
                    long dropStart = Math.max(0, karaokeStartTimeMs - 50);
                    long dropEnd = startTimeMs + 50;
                    fadeOutEndTimeMs = Math.max(fadeOutEndTimeMs, dropEnd);
                    stringBuilder.append(AssTags.fade(0, 100));
                    stringBuilder.append(AssTags.outlineColor(drawColor));
                    stringBuilder.append(AssTags.primaryColor("FFFFFF"));
                    stringBuilder.append(AssTags.fontScale(120));
                    stringBuilder.append(AssTags.alignment(2));

                    stringBuilder.append(AssTags.shadow(0));
                    stringBuilder.append(AssTags.border(4));
                    stringBuilder.append(AssTags.blur(7));
                    stringBuilder.append(AssTags.move2(positionX, positionY - layer / 3, (int) (positionX + Math.random() * 200 - 100), (int) (positionY - layer / 3 + Math.random() * 120 - 60), 0, 0));
                    stringBuilder.append(AssTags.animate(0, 200, AssTags.fontScale(letterWidth * 30 / 20)));

                    stringBuilder.append(AssTags.drawingMode(1));
                    events.add(EffectUtils.createEvent(1, dropStart, dropEnd, style, "", "0", "0", "0", "", EffectUtils.buildText(stringBuilder.toString(), dropletPath, "", "")));
                    stringBuilder.delete(0, stringBuilder.length());

                    // 渲染拖尾下落效果
                    stringBuilder = new StringBuilder(130);
                    // The trail begins 60 before the first syllable. Later trails begin earlier by
                    // the previous syllable's duration: previous times [100, 130] and a start of
                    // 130 give 100.
                    long trailStart = i == 0 ? startTimeMs - 60 : startTimeMs - (times.get(i - 1)[1] - times.get(i - 1)[0]);

                    trailStart = Math.max(0, trailStart);
                    // Only the last syllable's trail outlasts its start, by 20 units.
                    long trailEnd = startTimeMs + (i == size - 1 ? 20 : 0);
                    fadeOutEndTimeMs = Math.max(fadeOutEndTimeMs, trailEnd);
                    // For the first syllable the pivot sits half of (letterWidth + layer) left of
                    // center. Later pivots use the midpoint with the previous syllable's X, so 300
                    // and a previous 200 give 250.
                    int trailX = i == 0 ? positionX - (letterWidth + layer) / 2 : (positionX + rainY) / 2;
                    stringBuilder.append(AssTags.alignment(2));
                    stringBuilder.append(AssTags.position(positionX, positionY - layer + 5));
                    stringBuilder.append(AssTags.fontScale(letterWidth * 100 / 70));
                    stringBuilder.append(AssTags.border(1));
                    stringBuilder.append(AssTags.outlineColor(drawColor));
                    stringBuilder.append(AssTags.primaryColor("FFFFFF"));
                    stringBuilder.append(AssTags.origin(trailX, positionY - layer + 5));
                    stringBuilder.append(AssTags.rotationZ(180));
                    // The trail rotates from 180 back to 0 over its own duration scaled by ten.
                    // For the last syllable this is shortened by 200 and fades out with fade(5,
                    // 100).
                    stringBuilder.append(AssTags.animate(0, (int) (trailEnd - trailStart) * 10 + (i == size - 1 ? -200 : 0), AssTags.rotationZ(0) + AssTags.fade(5, i == size - 1 ? 100 : 0)));

                    stringBuilder.append(AssTags.drawingMode(1));
                    events.add(EffectUtils.createEvent(1, trailStart, trailEnd, style, "", "0", "0", "0", "", EffectUtils.buildText(stringBuilder.toString(), dropletPath, "", "")));
                    stringBuilder.delete(0, stringBuilder.length());

                    // 渲染歌词阴影渐变效果
                    if (i == 0) {
                        long evenStart = karaokeStartTimeMs - 90;
                        long evenEnd = karaokeEndTimeMs - 50;

                        long clampedEvenStart = Math.max(0, evenStart);
                        List<String> colors = new ArrayList<>();
                        for (int j = 0; j < splitColors.size(); j++) {
                            colors.add(AssTags.outlineColor(splitColors.get(j)));
                        }
                        fadeInStartTimeMs = Math.min(fadeInStartTimeMs, clampedEvenStart * 10);
                        stringBuilder = new StringBuilder(95);
                        stringBuilder.append(AssTags.alignment(2));
                        stringBuilder.append(AssTags.fade(1000, 2000));
                        stringBuilder.append(AssTags.border(1));
                        stringBuilder.append(AssTags.outlineColor(drawColor));
                        stringBuilder.append(AssTags.primaryColor("FFFFFF"));
                        stringBuilder.append(AssTags.fontScale(90));
                        stringBuilder.append(AssTags.position(positionX + letterWidth / 2 - wrainIndex + textWidth + 60, positionY - layer / 2));
                        stringBuilder.append(EffectUtils.cycleTransforms((int) (evenEnd - clampedEvenStart) * 10, letterDurationMs * 10, colors));
                        stringBuilder.append(AssTags.drawingMode(1));
                        events.add(EffectUtils.createEvent(1, clampedEvenStart, evenEnd, style, "", "0", "0", "0", "", EffectUtils.buildText(stringBuilder.toString(), dropletPath, "", "")));
                        stringBuilder.delete(0, stringBuilder.length());

                        stringBuilder = new StringBuilder(95);
                        stringBuilder.append(AssTags.alignment(2));
                        stringBuilder.append(AssTags.fade(1000, 2000));
                        stringBuilder.append(AssTags.border(1));
                        stringBuilder.append(AssTags.outlineColor(drawColor));
                        stringBuilder.append(AssTags.primaryColor("FFFFFF"));
                        stringBuilder.append(AssTags.outlineColor("FF0000"));
                        stringBuilder.append(AssTags.fontScale(90));
                        stringBuilder.append(AssTags.position(positionX + letterWidth / 2 - wrainIndex - 40, positionY - layer / 2));
                        stringBuilder.append(EffectUtils.cycleTransforms((int) (evenEnd - evenStart) * 10, letterDurationMs * 10, colors));
                        stringBuilder.append(AssTags.drawingMode(1));
                        events.add(EffectUtils.createEvent(1, evenStart, evenEnd, style, "", "0", "0", "0", "", EffectUtils.buildText(stringBuilder.toString(), dropletPath, "", "")));
                        stringBuilder.delete(0, stringBuilder.length());
                    }

                    // 渲染歌词效果
                    long fillStartMiliSeconds = startTimeMs - 3;
                    stringBuilder = new StringBuilder(140);
                    stringBuilder.append(AssTags.alignment(2));
                    stringBuilder.append(AssTags.position(positionX, positionY));
                    stringBuilder.append(AssTags.border(3));
                    stringBuilder.append(AssTags.primaryColor("FFFFFF"));
                    stringBuilder.append(AssTags.outlineColor("FF0000"));
                    stringBuilder.append(AssTags.animate(0, 30, AssTags.fontScale(140)));

                    stringBuilder.append(AssTags.animate(30, (int) (endTimeMs - fillStartMiliSeconds) * 10, AssTags.fontScale(100) + AssTags.outlineColor(drawColor) + AssTags.border(4) + AssTags.blur(8)));
                    events.add(EffectUtils.createEvent(2, fillStartMiliSeconds, endTimeMs, style, "", "0", "0", "0", "", EffectUtils.buildText(stringBuilder.toString(), letterString, "", "")));
                    stringBuilder.delete(0, stringBuilder.length());

                    // 渲染歌词外壳效果
                    long wordsShellStart = karaokeStartTimeMs - 100 + i * 10;

                    if (wordsShellStart >= fillStartMiliSeconds) {
                        wordsShellStart = startTimeMs - 70;
                    }
                    wordsShellStart = Math.max(0, wordsShellStart);
                    fadeInStartTimeMs = Math.min(fadeInStartTimeMs, wordsShellStart * 10);
                    stringBuilder = new StringBuilder(140);
                    stringBuilder.append(AssTags.alignment(5));
                    stringBuilder.append(AssTags.fontScale(10));
                    stringBuilder.append(AssTags.outlineColor(drawColor));
                    stringBuilder.append(AssTags.border(3));
                    stringBuilder.append(AssTags.primaryColor("FFFFFF"));
                    // The shell slides from a random vertical offset of ±15 to rest while it grows
                    // from 10% to full size. It ends exactly when the fill event begins, so the
                    // two hand over.
                    stringBuilder.append(AssTags.move2(positionX, (int) (Math.random() * 30 - 15) + positionY - layer / 2, positionX, positionY - layer / 2, 0, 500));
                    stringBuilder.append(AssTags.blur(4));
                    stringBuilder.append(AssTags.animate(0, 550, AssTags.fontScale(100) + AssTags.alpha(0)));
                    events.add(EffectUtils.createEvent(2, wordsShellStart, fillStartMiliSeconds, style, "", "0", "0", "0", "", EffectUtils.buildText(stringBuilder.toString(), letterString, "", "")));
                    stringBuilder.delete(0, stringBuilder.length());


                    long wordFlaringMiliSeconds = endTimeMs + 120;
                    fadeOutEndTimeMs = Math.max(fadeOutEndTimeMs, wordFlaringMiliSeconds * 10);
                    stringBuilder = new StringBuilder(175);
                    stringBuilder.append(AssTags.alignment(2));
                    stringBuilder.append(AssTags.outlineColor(drawColor));
                    stringBuilder.append(AssTags.primaryColor("FFFFFF"));
                    stringBuilder.append(AssTags.border(3));
                    stringBuilder.append(AssTags.blur(8));
                    stringBuilder.append(AssTags.fontScale(80));
                    // The flare flies from the glyph to a random point up to ±700 in X and ±1000
                    // in Y. It lasts from the syllable start until 120 after its end.
                    stringBuilder.append(AssTags.move2(positionX, positionY - layer / 2, positionX + (int) (Math.random() * 1400) - 700, positionY + (int) (Math.random() * 2000) - 1000, 0, 0));
                    stringBuilder.append(AssTags.drawingMode(3));
                    events.add(EffectUtils.createEvent(1, startTimeMs, wordFlaringMiliSeconds, style, "", "0", "0", "0", "", EffectUtils.buildText(stringBuilder.toString(), flarePath, "", "")));
                    stringBuilder.delete(0, stringBuilder.length());

                    // 渲染小字符闪烁和飞溅效果
                    if (i % 3 == 0) {
                        drawColor = String.format("%06X", Color.HSVToColor(new float[]{1.0f * i / size * 1100, 1, 1}) & 0xFFFFFF);
                        wordFlaringMiliSeconds = endTimeMs + 220;
                        stringBuilder = new StringBuilder(175);
                        stringBuilder.append(AssTags.alignment(2));
                        stringBuilder.append(AssTags.outlineColor(drawColor));
                        stringBuilder.append(AssTags.primaryColor("FFFFFF"));
                        stringBuilder.append(AssTags.border(3));
                        stringBuilder.append(AssTags.blur(8));
                        stringBuilder.append(AssTags.fontScale(80));
                        stringBuilder.append(AssTags.move2(positionX, positionY - layer / 2, positionX + (int) (Math.random() * 2200) - 1100, positionY + (int) (Math.random() * 6000) - 3000, 0, 0));
                        stringBuilder.append(AssTags.drawingMode(3));
                        events.add(EffectUtils.createEvent(1, startTimeMs, wordFlaringMiliSeconds, style, "", "0", "0", "0", "", EffectUtils.buildText(stringBuilder.toString(), flarePath, "", "")));
                        stringBuilder.delete(0, stringBuilder.length());
                    }
                    // Remembered so the next syllable's trail pivots halfway between the two
                    // glyphs.
                    rainY = positionX;
                }
            }
            // These write-backs run only if every line was processed without an exception.
            karaokeEvents.setFadeInStartTimeMs(fadeInStartTimeMs);
            karaokeEvents.setFadeOutEndTimeMs(fadeOutEndTimeMs);
            karaokeEvents.setPositionRect(limitBox);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void apply(EffectContext context) {
        // All of the work happens in buildKaraokeEvents, which reads and writes only through the
        // context and its karaoke event.
        buildKaraokeEvents(context);
    }
}
