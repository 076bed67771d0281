/*
 * Turns one karaoke line into many per-syllable ASS events that draw an animated effect.
 * renderEffect splits the line's first text line at \N into segments and retimes each segment from
 * its karaoke durations. It then has EffectUtils split each segment into syllable times, texts and
 * pixel widths. For every non-empty syllable it appends to the context's output list a rising head
 * drawing, a sliding tail drawing, six sparkles, a moving copy of the syllable and a still copy
 * shown before the syllable starts. Finally it writes the overall start, end and bounding
 * rectangle back onto the source line.
 */
package cn.norvofen.bigcaption.ass.effect.dynamiclyric;

import android.graphics.Paint;
import android.graphics.Rect;

import cn.norvofen.bigcaption.ass.effect.AssTags;
import cn.norvofen.bigcaption.ass.effect.EffectUtils;
import cn.norvofen.bigcaption.ass.subtitle.ass.ASSTime;
import cn.norvofen.bigcaption.ass.subtitle.ass.Events;
import cn.norvofen.bigcaption.ass.subtitle.ass.KaraokeEvents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DynamicLyricEffect extends LyricEffect {

    /**
     * All the work happens in renderEffect.
     */
    @Override
    public void apply(EffectContext effectContext) {
        renderEffect(effectContext);
    }

    /**
     * Every setting is read from the context up front. An exception anywhere in the try, such as a
     * malformed karaoke tag, is printed and ends the method. Events already added stay in the
     * output list, and the line's fade and rectangle fields stay unset.
     */
    public void renderEffect(EffectContext effectContext) {
        KaraokeEvents line = effectContext.getKaraokeEvents();
        List<Events> effectLines = effectContext.getOutputEvents();
        Paint paint = effectContext.getPaint();
        int lineHeight = effectContext.getLineHeight();
        int maxWidth = effectContext.getMaxWidth();
        String lineText = effectContext.getText();
        int charSpacing = effectContext.getSpacing();
        int backgroundWidthOffset = effectContext.getFadeInMs();

        int transitionWidthOffset = effectContext.getFadeOutMs();
        int alignmentOffset = effectContext.getOriginX();
        int highlightTintColor = effectContext.getTextLength();
        int charGroupOffset = effectContext.getLayer();
        effectContext.isEnabled();
        try {
            // Only the first text line is used; its \N marks split it into segments, and each
            // segment becomes its own event.
            String[] mergedLyrics = line.getTextLines().get(0).split("\\\\N");
            Events[] lines = new Events[mergedLyrics.length];
            // Whole thousands become hundreds and the remainder is added unchanged, so a start of
            // 3040 gives 3*100 + 40 = 340; the end is mapped the same way.
            long lineBaseTime = (int) (line.getTime().getStart() / 1000) * 100 + line.getTime().getStart() % 1000;
            long lineEndTime = (int) (line.getTime().getEnd() / 1000) * 100 + line.getTime().getEnd() % 1000;

            // A single segment keeps the original event and its timing, while multiple segments
            // each get a new event.
            if (lines.length == 1) {
                lines[0] = line;
            } else {
                // Segments are laid end to end, each starting where the previous segment's summed
                // durations ended.
                long timeOffset = lineBaseTime;

                for (int i = 0; i < lines.length; i++) {
                    Events effectLine = new Events();
                    effectLine.setLayer(line.getLayer());
                    effectLine.setEffect(line.getEffect());
                    effectLine.setMarginV(line.getMarginV());
                    effectLine.setMarginR(line.getMarginR());
                    effectLine.setMarginL(line.getMarginL());
                    effectLine.setName(line.getName());
                    String lineTextContent = mergedLyrics[i];
                    int totalLength = 0;
                    List<String> textLines = new ArrayList<>();
                    textLines.add(lineTextContent);
                    effectLine.setTextLines(textLines);


                    // Splitting on {\ leaves any text before the first tag in part 0, so the loop
                    // starts at 1. For {\k25}你{\k30}好 the parts are "", k25}你 and k30}好, which
                    // gives 25 + 30 = 55.
                    String[] textParts = lineTextContent.split("\\{\\\\");

                    // 累加每个卡拉OK标签中的时长
                    for (int j = 1; j < textParts.length; j++) {
                        String[] durationParts = textParts[j].split("[}]");
                        // The text before } must be one letter followed by digits; otherwise
                        // parseInt throws and the catch below ends the method.
                        totalLength += Integer.parseInt(durationParts[0].substring(1));
                    }


                    // The first argument is evaluated before the assignment in the second. The
                    // event therefore runs from the old offset to the old offset plus totalLength,
                    // and timeOffset is left at this segment's end for the next one.
                    ASSTime timeStart = new ASSTime(EffectUtils.toAssTime(timeOffset), EffectUtils.toAssTime(timeOffset = timeOffset + (long) totalLength));
                    effectLine.setTime(timeStart);
                    lines[i] = effectLine;
                }
            }
            // A value of -1 on each side marks the rectangle as unset, so the checks below take
            // the first syllable's edges.
            Rect range = new Rect(-1, -1, -1, -1);
            // Multiplying by 10 gives the units written back through setFadeInStartTimeMs.
            // effectEndTime only grows, as syllables run past the line.
            long effectStartTime = lineBaseTime * 10;
            long effectEndTime = lineEndTime * 10;

            String[] colors = {"&H062EF3&", "&H07A8D1&", "&H55E1FF&", "&H32F58A&", "&HF9F447&", "&HFC1533&", "&HE94FFD&", "&H0701E6&"};

            for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
                Events effectLine = lines[lineIndex];
                // splitSyllables returns a map whose keys 0, 1 and 2 hold per-syllable [start,
                // end] times, texts and widths, read here in parallel by index.
                Map<Integer, Object> charData = EffectUtils.splitSyllables(effectLine, paint);
                List<long[]> charTimes = (List<long[]>) charData.get(0);
                List<String> charTextList = (List<String>) charData.get(1);
                List<Integer> charWidths = (List<Integer>) charData.get(2);
                // With maxWidth 1280, transitionWidthOffset 40, charGroupOffset 60 and three
                // segments, this is 1280 - 40 - 2*60 = 1120, which is passed to layoutSyllable.
                int endTime = maxWidth - transitionWidthOffset - (lines.length - 1) * charGroupOffset;
                int offsetY = 0;
                int totalTextWidth = 0;
                Iterator<Integer> iterator = charWidths.iterator();
                // The syllable widths are summed so that computeStartX can place the whole
                // segment.
                while (iterator.hasNext()) {
                    Integer charWidth = iterator.next();
                    totalTextWidth += charWidth;
                }
                int xPosition = EffectUtils.computeStartX(lineHeight, charSpacing, totalTextWidth, alignmentOffset);
                int charCount = charTimes.size();
                int offsetX = 0;

                for (int charIndex = 0; charIndex < charCount; charIndex++) {
                    long charStartTime = charTimes.get(charIndex)[0];
                    long charEndTime = charTimes.get(charIndex)[1];
                    String currentChar = charTextList.get(charIndex);

                    int charWidth = charWidths.get(charIndex);
                    // Null or empty syllables add no events and do not advance offsetX or offsetY.
                    if (currentChar != null && !currentChar.isEmpty()) {
                        // 计算位置
                        Map<Integer, Integer> posInfo = EffectUtils.layoutSyllable(charWidth, charGroupOffset, offsetX, offsetY, xPosition, 0, highlightTintColor, endTime, backgroundWidthOffset, true);
                        int charX = posInfo.get(0);
                        // Each later segment is drawn charGroupOffset lower.
                        int charY = posInfo.get(1) + lineIndex * charGroupOffset;
                        // 更新最小外接矩形
                        if (range.left == -1 || range.left > charX - charWidth / 2) {
                            range.left = charX - charWidth / 2;
                        }
                        if (range.right == -1 || range.right < charWidth / 2 + charX) {
                            range.right = charWidth / 2 + charX;
                        }
                        if (range.top == -1 || range.top > charY - charGroupOffset / 2) {
                            range.top = charY - charGroupOffset;
                        }
                        if (range.bottom == -1 || range.bottom < charY + charGroupOffset / 2) {
                            range.bottom = charY;
                        }

                        offsetX = posInfo.get(2);
                        offsetY = posInfo.get(3);
                        // Scales follow the syllable width relative to 48 pixels. A width of 24
                        // gives 0.5, so the head starts at 35% and grows to 40%.
                        float sizeMultiplier = charWidth / 48.0f;
                        long fxEndTime = charEndTime + 60;
                        effectEndTime = Math.max(fxEndTime * 10, effectEndTime);
                        StringBuilder stringBuilder = new StringBuilder(160);
                        // Head drawing: \p1 renders headPath as a shape that rises charGroupOffset
                        // + 50 above the syllable while it scales and spins 900 degrees about Y.
                        stringBuilder.append(AssTags.alignment(2));
                        stringBuilder.append(AssTags.fade(0, 300));
                        stringBuilder.append(AssTags.primaryColor("FF00FF"));
                        stringBuilder.append(AssTags.outlineColor("FFFFFF"));
                        stringBuilder.append(AssTags.border(3.0f));
                        stringBuilder.append(AssTags.blur(5));
                        stringBuilder.append(AssTags.shadow(0.0f));
                        stringBuilder.append(AssTags.move2(charX, charY, charX, charY - charGroupOffset - 50, 0, 0));
                        stringBuilder.append(AssTags.fontScale((int) (70.0f * sizeMultiplier)));
                        stringBuilder.append(AssTags.animate(0, 500, AssTags.fontScale((int) (80.0f * sizeMultiplier))));
                        // The cast applies to the difference before the multiply, so start 100 and
                        // end 150 give fxEndTime 210 and a duration of 1100.
                        int animationDuration = (int) (fxEndTime - charStartTime) * 10;
                        stringBuilder.append(AssTags.animate(0, animationDuration, AssTags.rotationY(900.0D) + AssTags.fade(0, 400)));
                        stringBuilder.append(AssTags.drawingMode(1));
                        effectLines.add(EffectUtils.createEvent(0, charStartTime, fxEndTime, lineText, "", "0", "0", "0", "", EffectUtils.buildText(stringBuilder.toString(), headPath, "", "")));
                        stringBuilder.delete(0, stringBuilder.length());
                        // The tail drawing ends 20 units after the syllable and slides from the
                        // syllable's left edge to its right edge, both shifted 10 to the right.
                        long fadeOutTime = charEndTime + 20;
                        stringBuilder.append(AssTags.alignment(5));
                        stringBuilder.append(AssTags.primaryColor("FFFFFF"));
                        // Choosing colors by charIndex % 6 means the outline colour repeats every
                        // six syllables.
                        stringBuilder.append(AssTags.outlineColor(colors[charIndex % 6]));
                        stringBuilder.append(AssTags.border(1.0f));
                        stringBuilder.append(AssTags.blur(2));
                        stringBuilder.append(AssTags.fontScale((int) (180.0f * sizeMultiplier)));
                        stringBuilder.append(AssTags.move2(charX - charWidth / 2 + 10, charY - charGroupOffset / 2, charWidth / 2 + charX + 10, charY - charGroupOffset / 2, 0, 0));
                        stringBuilder.append(AssTags.animate(0, 800, AssTags.border(2.0f) + AssTags.blur(2)));
                        // Over its lifetime the tail fades toward alpha 240, which is nearly
                        // transparent.
                        stringBuilder.append(AssTags.animate(0, (int) (fadeOutTime - charStartTime) * 10, AssTags.alpha(240)));
                        stringBuilder.append(AssTags.drawingMode(1));
                        effectLines.add(EffectUtils.createEvent(0, charStartTime, fadeOutTime, lineText, "", "0", "0", "0", "", EffectUtils.buildText(stringBuilder.toString(), tailPath, "", "")));
                        stringBuilder.delete(0, stringBuilder.length());

                        // Six sparkles per syllable each start just right of the syllable and fly
                        // toward a random point within about 70 px horizontally and 50 px
                        // vertically. Because of Math.random, each run produces different output.
                        for (int sparkleIndex = 0; sparkleIndex < 6; sparkleIndex++) {
                            stringBuilder.append(AssTags.alignment(2));
                            stringBuilder.append(AssTags.move2(charX + 10, charY + 10 - charGroupOffset / 2, (int) ((double) charX + Math.random() * 140.0D - 70.0D), (int) ((double) charY + Math.random() * 100.0D - 50.0D - (double) (charGroupOffset / 2)), 0, 0));
                            stringBuilder.append(AssTags.fade(0, 300));
                            stringBuilder.append(AssTags.border(0.0f));
                            stringBuilder.append(AssTags.outlineColor("FFFFFF"));
                            stringBuilder.append(AssTags.primaryColor("FFFFFF"));
                            stringBuilder.append(AssTags.fontScale((int) (110.0f * sizeMultiplier)));
                            stringBuilder.append(EffectUtils.cycleTransforms(animationDuration, 200, Arrays.asList(AssTags.primaryColor("FFFFFF"), AssTags.primaryColor("EF00FF"))));
                            // Drawing mode 2 halves the sparkle path's coordinates.
                            stringBuilder.append(AssTags.drawingMode(2));
                            effectLines.add(EffectUtils.createEvent(0, charStartTime, fxEndTime, lineText, "", "0", "0", "0", "", EffectUtils.buildText(stringBuilder.toString(), sparklePath, "", "")));
                            stringBuilder.delete(0, stringBuilder.length());
                        }

                        // A copy of the syllable text flies from its centre to between 30 and 80
                        // px left of charX - charGroupOffset/2, ending within 30 px of its
                        // starting height.
                        stringBuilder.append(AssTags.fade(0, 200));
                        stringBuilder.append(AssTags.border(1.0f));
                        stringBuilder.append(AssTags.blur(3));
                        stringBuilder.append(AssTags.shadow(0.0f));
                        stringBuilder.append(AssTags.primaryColor("FFFFFF"));
                        stringBuilder.append(AssTags.outlineColor("FF00FF"));
                        stringBuilder.append(AssTags.alignment(5));
                        stringBuilder.append(AssTags.move2(charX, charY - charGroupOffset / 2, (int) ((double) (charX - charGroupOffset / 2) - Math.random() * 50.0D - 30.0D), (int) ((double) (charY - charGroupOffset / 2) - Math.random() * 60.0D + 30.0D), 0, 0));
                        stringBuilder.append(AssTags.animate(0, 150, AssTags.border(4.0f) + AssTags.blur(5)));
                        effectLines.add(EffectUtils.createEvent(0, charStartTime, fadeOutTime, lineText, "", "0", "0", "0", "", EffectUtils.buildText(stringBuilder.toString(), currentChar, "", "")));
                        stringBuilder.delete(0, stringBuilder.length());
                        // A still copy at the syllable position is shown from lineBaseTime until
                        // the syllable begins.
                        stringBuilder.append(AssTags.alignment(2));
                        stringBuilder.append(AssTags.position(charX, charY));
                        stringBuilder.append(AssTags.blur(0));
                        stringBuilder.append(AssTags.border(1.0f));
                        stringBuilder.append(AssTags.primaryColor("FFFFFF"));
                        stringBuilder.append(AssTags.outlineColor("FF00FF"));
                        effectLines.add(EffectUtils.createEvent(0, lineBaseTime, charStartTime, lineText, "", "0", "0", "0", "", EffectUtils.buildText(stringBuilder.toString(), currentChar, "", "")));
                        stringBuilder.delete(0, stringBuilder.length());
                    }
                }
            }
            // These fields are written after all segments, so effectEndTime covers the latest
            // fxEndTime. If no syllable had text, range stays at -1 on every side.
            line.setFadeInStartTimeMs(effectStartTime);
            line.setFadeOutEndTimeMs(effectEndTime);
            line.setPositionRect(range);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * These are ASS vector paths using m (move), l (line) and b (bezier) commands. headPath and
     * tailPath are emitted as event text under \p1, and sparklePath under \p2.
     */
    private final String headPath = "m 19 5 l 10 -1 b 3 -2 -1 4 0 12 l 0 12 b 0 12 0 12 0 12 b 2 19 6 25 11 28 l 11 28 l 20 33 l 27 28 b 36 22 37 17 38 12 l 38 12 b 36 12 36 12 38 13 b 36 12 36 12 38 12 b 36 12 36 12 38 12 b 39 7 37 -2 30 -1 l 30 -1 b 30 2 30 2 30 -1 b 30 2 30 2 30 -1 b 26 -1 22 2 19 5 b 19 5 19 5 19 5 b 19 5 19 5 19 5 b 17 2 14 1 10 -1 m 13 9 l 27 16 l 13 23 l 17 16 l 13 9 b 13 9 13 9 27 16";
    private final String tailPath = "m -18 0 l -1 0 l 0 0 l -5 -3 l -3 -1 l -19 -1 l -19 -3 l -20 -2 l -23 -3 l -22 -3 l -23 -3 b -20 -1 -20 2 -23 3 l -23 3 l -20 2 l -19 3 l -19 1 l -3 1 l -5 3 l 0 0";
    private final String sparklePath = "m -12 4 l -12 -18 l -10 4 l -1 -5 l -9 5 l 9 5 l -9 7 l -2 14 l -10 8 l -10 27 l -12 8 l -21 16 l -13 6 l -35 5 l -13 5 l -20 -4";

}
