/*
 * Expands one karaoke subtitle event into many drawn ASS events, one set per non-empty syllable: a
 * rocking star drawing, a glow that turns in ahead of the syllable, an enlarged highlight that
 * settles back, and blinking sparkle drawings. Multi-line text is split on the ASS \N break into
 * per-line events whose times run back to back, each lasting the sum of its karaoke tag values.
 * Each syllable's position from EffectUtils feeds the next syllable's placement and widens a
 * shared bounding rectangle. After all lines, the widened fade-in start, fade-out end and that
 * rectangle are written back onto the source event, while the new events go into the context's
 * output list.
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
import java.util.List;
import java.util.Map;

/**
 * Lyric effect whose work is all done in buildEffects.
 */
public class KaraokeLyricEffect extends LyricEffect {

    /**
     * Closed drawing path of ten points, used for every star particle and as the middle sparkle
     * shape.
     */
    private final String starPath = "m 23 0 l 15 12 l 0 16 l 10 27 l 9 42 l 23 36 l 37 42 l 36 27 l 46 16 l 31 12";

    /**
     * Sparkle outlines, one picked at random per sparkle; the Math.random() * 3 draw below yields
     * indexes 0 to 2, matching the three entries.
     */
    private final String[] sparkleShapes = new String[] {
            "m 17 0 l 11 8 l 0 11 l 7 19 l 7 30 l 17 26 l 28 30 l 27 19 l 35 11 l 23 8 ",
            starPath,
            "m 11 0 l 7 6 l 0 7 l 5 12 l 4 19 l 11 17 l 17 19 l 17 12 l 22 7 l 15 5 "
    };

    @Override
    public void apply(EffectContext context) {
        buildEffects(context);
    }

    /**
     * Reads all layout and timing inputs from the context, then builds the events for each line
     * and syllable. Everything runs inside one try, so a failure partway leaves earlier events in
     * the output list and the source event without its fade times and bounds.
     */
    private void buildEffects(EffectContext context) {
        KaraokeEvents base = context.getKaraokeEvents();
        List<Events> out = context.getOutputEvents();
        Paint paint = context.getPaint();
        int lineHeight = context.getLineHeight();
        int maxWidth = context.getMaxWidth();
        String layerName = context.getText();
        int spacing = context.getSpacing();
        int fadeInMs = context.getFadeInMs();
        int fadeOutMs = context.getFadeOutMs();
        int originX = context.getOriginX();
        int maxLength = context.getTextLength();
        int layer = context.getLayer();
        context.isEnabled();
        try {
            String originalText = base.getTextLines().get(0);
            // The regex matches a literal backslash followed by N, the ASS hard line break, so
            // "a\Nb" becomes two lines; text without it gives one element.
            String[] textLines = originalText.split("\\\\N");
            int lineCount = textLines.length;
            Events[] linesEvents = new Events[lineCount];
            // Combines the thousands part times 100 with the remainder; a stored start of 12034
            // gives 12 * 100 + 34 = 1234.
            long startCs = (int) (base.getTime().getStart() / 1000) * 100 + base.getTime().getStart() % 1000;
            long endCs = (int) (base.getTime().getEnd() / 1000) * 100 + base.getTime().getEnd() % 1000;
            long cursorTimeCs = startCs;
            // A single line reuses the source event itself, so its own times and text drive the
            // syllable split.
            if (lineCount == 1) {
                linesEvents[0] = base;
            } else {
                for (int lineIndex = 0; lineIndex < lineCount; lineIndex++) {
                    // 逐行
                    Events lineEvents = new Events();
                    lineEvents.setLayer(base.getLayer());
                    lineEvents.setEffect(base.getEffect());
                    lineEvents.setMarginV(base.getMarginV());
                    lineEvents.setMarginR(base.getMarginR());
                    lineEvents.setMarginL(base.getMarginL());
                    lineEvents.setName(base.getName());
                    String fulltext = textLines[lineIndex];
                    List<String> textLineList = new ArrayList<>();
                    textLineList.add(fulltext);
                    lineEvents.setTextLines(textLineList);
                    // Splitting on "{\" leaves any text before the first tag in part 0, and each
                    // later part starts with the tag letter and its value; "{\k20}ab{\k35}cd"
                    // gives parts "k20}ab" and "k35}cd", summing to 55.
                    String[] parts = fulltext.split("\\{\\\\");
                    int fullLineTime = 0;
                    for (int partIndex = 1; partIndex < parts.length; partIndex++) {
                        // substring(1) drops the one-letter tag name; any other tag in the line,
                        // or a longer tag name, leaves non-digits and parseInt throws, which the
                        // outer catch swallows.
                        fullLineTime += Integer.parseInt(parts[partIndex].split("[}]")[0].substring(1));
                    }
                    // Lines are laid end to end: each starts at the cursor and advances it by its
                    // summed duration, so a 55 unit line starting at 1000 ends at 1055 and the
                    // next line starts there.
                    long startTimeAss = EffectUtils.toAssTime(cursorTimeCs);
                    cursorTimeCs += fullLineTime;
                    long endTimeAss = EffectUtils.toAssTime(cursorTimeCs);
                    lineEvents.setTime(new ASSTime(startTimeAss, endTimeAss));
                    linesEvents[lineIndex] = lineEvents;
                }
            }
            // -1 marks each side as not yet set; the first non-empty syllable fills all four,
            // later ones only widen them.
            Rect positionRect = new Rect(-1, -1, -1, -1);
            // Millisecond bounds start from the source event's times and are only ever pulled
            // earlier or pushed later by the effects below.
            long fadeInStartMs = startCs * 10;
            long fadeOutEndMs = endCs * 10;
            for (int lineIndex = 0; lineIndex < lineCount; lineIndex++) {
                //二次逐行
                Events lineEvents = linesEvents[lineIndex];
                // Keys 0, 1 and 2 hold parallel lists of start/end pairs, syllable texts and
                // measured widths; the syllable count is taken from the time list.
                Map<Integer, Object> measureResult = EffectUtils.splitSyllables(lineEvents, paint);
                List<long[]> timeStamps = (List<long[]>) measureResult.get(0);
                List<String> syllables = (List<String>) measureResult.get(1);
                List<Integer> syllableWidths = (List<Integer>) measureResult.get(2);
                int lineContainerBottomY = maxWidth - fadeOutMs - (lineCount - 1) * layer;
                int totalLineWidth = 0;
                for (int width : syllableWidths) {
                    totalLineWidth += width;
                }
                // The line's start x depends on its total syllable width, so all widths are summed
                // before any syllable is placed.
                int lineCenterX = EffectUtils.computeStartX(lineHeight, spacing, totalLineWidth, originX);
                // Previous centers start at 0 for each line and are replaced by layout keys 2 and
                // 3 after each placed syllable, chaining placement along the line.
                int prevCenterX = 0;
                int prevCenterY = 0;
                int syllableCount = timeStamps.size();
                for (int idx = 0; idx < syllableCount; idx++) {
                    long syllableStartCs = timeStamps.get(idx)[0];
                    long syllableEndCs = timeStamps.get(idx)[1];
                    String syllableText = syllables.get(idx);
                    int segmentWidth = syllableWidths.get(idx);
                    // Null or empty syllables produce no events and leave the bounds and the
                    // chained centers untouched.
                    if (syllableText != null && !syllableText.isEmpty()) {
                        Map<Integer, Integer> segmentLayout = EffectUtils.layoutSyllable(segmentWidth, layer, prevCenterX, prevCenterY, lineCenterX, 0, maxLength, lineContainerBottomY, fadeInMs, true);
                        int centerX = segmentLayout.get(0);
                        int centerY = segmentLayout.get(1) + layer * lineIndex;
                        // Horizontal bounds use half the syllable width either side of its center;
                        // vertical ones span from layer above centerY down to centerY.
                        if (positionRect.left == -1 || positionRect.left > centerX - segmentWidth / 2) {
                            positionRect.left = centerX - segmentWidth / 2;
                        }
                        if (positionRect.right == -1 || positionRect.right < centerX + segmentWidth / 2) {
                            positionRect.right = centerX + segmentWidth / 2;
                        }
                        if (positionRect.top == -1 || positionRect.top > centerY - layer / 2) {
                            positionRect.top = centerY - layer;
                        }
                        if (positionRect.bottom == -1 || positionRect.bottom < centerY + layer / 2) {
                            positionRect.bottom = centerY;
                        }
                        prevCenterX = segmentLayout.get(2);
                        prevCenterY = segmentLayout.get(3);

                        // 星形粒子逻辑开始
                        long effectiveDurationCs = syllableEndCs + 20;
                        // Star and highlight end 20 cs after the syllable ends; the ms form is
                        // compared with the running fade-out end.
                        long effectiveDurationMs = effectiveDurationCs * 10;
                        int kDivisorCs = 30;
                        int PT100CS_100MS = 300;
                        long latestEndMs = Math.max(effectiveDurationMs, fadeOutEndMs);
                        StringBuilder particleAss = new StringBuilder(275);
                        particleAss.append(AssTags.alignment(2));
                        particleAss.append(AssTags.fade(0, 100));

                        // The star sits at the syllable center, pushed down by a seventh of the
                        // syllable width.
                        particleAss.append(AssTags.position(centerX, centerY + segmentWidth / 7));
                        double pathVisualSize = 22.0;
                        int cenPerPixel = 100;
                        // Scales the path, treated as 22 pixels across, to the syllable width: a
                        // 44 pixel syllable gives 44 * 100 / 22 = 200.
                        int fontScale = (int) (segmentWidth * cenPerPixel / pathVisualSize);
                        particleAss.append(AssTags.fontScale(fontScale));
                        particleAss.append(AssTags.primaryColor("00F0FF")); // 星形粒子的颜色
                        particleAss.append(AssTags.outlineColor("00A2FF"));

                        particleAss.append(AssTags.border(1f));
                        particleAss.append(AssTags.blur(2));
                        particleAss.append(AssTags.shadow(0f));

                        // Ceiling division of the star's lifetime by 30 cs, one 300 ms swing per
                        // frame, so the swings cover the whole event: start 100 and end 180 give
                        // lifetime 100, 100 / 30 = 3 remainder 10, so 4 frames spanning 1200 ms.
                        int particleDurationCs = (int) ((effectiveDurationCs - syllableStartCs) / kDivisorCs);
                        if ((effectiveDurationCs - syllableStartCs) % kDivisorCs != 0) {
                            particleDurationCs = particleDurationCs + 1;
                        }
                        for (int frameIndex = 0; frameIndex < particleDurationCs; frameIndex++) {
                            // Alternating +20 and -20 degree targets make the star rock back and
                            // forth.
                            double rotationAngle = (frameIndex % 2 == 0) ? 20.0 : -20.0;
                            int animationStartMs = frameIndex * PT100CS_100MS;
                            int animationEndMs = (frameIndex + 1) * PT100CS_100MS;
                            particleAss.append(AssTags.animate(animationStartMs, animationEndMs, AssTags.rotationZ(rotationAngle)));
                        }
                        particleAss.append(AssTags.drawingMode(1));
                        Events particleEvent = EffectUtils.createEvent(1, syllableStartCs, effectiveDurationCs, layerName, "", "0", "0", "0", "", EffectUtils.buildText(particleAss.toString(), starPath, "", ""));
                        out.add(particleEvent);
                        particleAss.delete(0, particleAss.length());

                        // 星形粒子逻辑结束

                        // 发光逻辑开始
                        int pT100CS = 150;
                        int kSyllableCs = 5;
                        // Uses the source event's start rather than the syllable's, so all
                        // syllables of a line share this glow start; start 1000 with 8 syllables
                        // gives 1000 - 150 + 40 = 890, clamped at 0.
                        long glowStartCs = Math.max(0, startCs - pT100CS + syllableCount * kSyllableCs);
                        fadeInStartMs = Math.min(glowStartCs * 10, fadeInStartMs);
                        StringBuilder glowAss = new StringBuilder(135);
                        glowAss.append(AssTags.alignment(2));
                        int startOffsetX = 10;
                        int startOffsetY = 10;
                        int startX = centerX - startOffsetX;
                        int startY = centerY - startOffsetY;
                        // The rotation origin is 10 pixels up and left of the center, so the 360
                        // to 0 turn over 800 ms sweeps the text around that point.
                        glowAss.append(AssTags.origin(startX, startY));
                        glowAss.append(AssTags.primaryColor("FF10F3"));
                        glowAss.append(AssTags.outlineColor("FFFFFF"));
                        glowAss.append(AssTags.rotationZ(360.0));
                        glowAss.append(AssTags.fade(100, 0));
                        glowAss.append(AssTags.position(centerX, centerY));
                        glowAss.append(AssTags.border(2.5f));
                        glowAss.append(AssTags.blur(2));
                        glowAss.append(AssTags.shadow(0f));
                        int glowPhase0EndMs = 800;
                        glowAss.append(AssTags.animate(0, glowPhase0EndMs, AssTags.outlineColor("FFFFFF") + AssTags.rotationZ(0)));
                        int glowPhase1EndMs = 900;
                        glowAss.append(AssTags.animate(0, glowPhase1EndMs, AssTags.fontScale(100)));
                        // The glow runs from glowStartCs until the syllable begins, showing the
                        // syllable text before it is sung.
                        Events glowEvent = EffectUtils.createEvent(1, glowStartCs, syllableStartCs, layerName, "", "0", "0", "0", "", EffectUtils.buildText(glowAss.toString(), syllableText, "", ""));
                        out.add(glowEvent);
                        glowAss.delete(0, glowAss.length());
                        // 发光逻辑结束

                        // 闪粉逻辑开始
                        long outputEndCs = effectiveDurationCs;
                        fadeOutEndMs = Math.max(latestEndMs, outputEndCs);

                        // 高亮文字
                        StringBuilder highlightAss = new StringBuilder(145);
                        highlightAss.append(AssTags.alignment(2));
                        highlightAss.append(AssTags.outlineColor("FFFFFF"));
                        highlightAss.append(AssTags.blur(6));
                        highlightAss.append(AssTags.primaryColor("FF10F3"));
                        highlightAss.append(AssTags.border(6f));
                        highlightAss.append(AssTags.position(centerX, centerY));
                        highlightAss.append(AssTags.fade(0, 100));
                        // Over the first 100 ms the text swells to 130 percent with border and
                        // blur 6; the second animation brings it back to 100 percent, border 2 and
                        // blur 2 by the end of the event.
                        highlightAss.append(AssTags.animate(0, 100, AssTags.outlineColor("FFFFFF") + AssTags.fontScale(130)));
                        // Lifetime in cs times 10; a 100 cs lifetime gives 1000 ms.
                        int highlightDurationMs = (int) (effectiveDurationCs - syllableStartCs) * 10;
                        highlightAss.append(AssTags.animate(100, highlightDurationMs, AssTags.outlineColor("FFFFFF") + AssTags.fontScale(100) + AssTags.border(2f) + AssTags.blur(2)));
                        Events highlightEvent = EffectUtils.createEvent(2, syllableStartCs, effectiveDurationCs, layerName, "", "0", "0", "0", "", EffectUtils.buildText(highlightAss.toString(), syllableText, "", ""));
                        out.add(highlightEvent);
                        highlightAss.delete(0, highlightAss.length());

                        StringBuilder sparkleAss = new StringBuilder(320);
                        sparkleAss.append(AssTags.alignment(2));
                        sparkleAss.append(AssTags.fontScale(15));
                        sparkleAss.append(AssTags.border(0f));
                        sparkleAss.append(AssTags.shadow(0f));
                        sparkleAss.append(AssTags.primaryColor("FFFFFF"));
                        sparkleAss.append(AssTags.border(0f));
                        // A random angle in [-100, 100) goes into the header shared by this
                        // syllable's sparkles; each sparkle appends its own random angle after it.
                        double rPT200DEG = Math.random() * 200 - 100;
                        sparkleAss.append(AssTags.rotationZ(rPT200DEG));
                        sparkleAss.append(AssTags.outlineColor("FFFFFF"));
                        // Snapshot of the shared tags; the builder is cleared and refilled from it
                        // for each sparkle.
                        String commonSparkleHead = sparkleAss.toString();
                        // The sparkle area spans 1.3 times the syllable width and sits above it;
                        // width 40 at center (500, 600) gives x 474 to 526 and y 540 to 560, and
                        // integer halving makes width 45 give y1 = centerY - 66.
                        int sparkleX1 = (int) (centerX - segmentWidth * 1.3f / 2);
                        int sparkleX2 = (int) (centerX + segmentWidth * 1.3f / 2);
                        // Corners run left-lower, left-upper, right-upper, right-lower, pairing
                        // each x with the y at the same index.
                        int[] sparkleRectX = {sparkleX1, sparkleX1, sparkleX2, sparkleX2};
                        int sparkleY1 = centerY - segmentWidth / 2 * 3;
                        int sparkleY2 = centerY - segmentWidth;
                        int[] sparkleRectY = {sparkleY2, sparkleY1, sparkleY1, sparkleY2};
                        int sparkleBasePosX = -500;
                        int sparkleBasePosY = 0;
                        int sparkleDurationMS = 50;
                        int sparkleEasing = 2000;
                        int sparkleLayer = 5;
                        // Each returned string becomes one sparkle event, so the list size sets
                        // how many sparkles a syllable gets.
                        List<String> sparkleMoveTrajectories = EffectUtils.buildFrames(sparkleRectX, sparkleRectY, sparkleBasePosX, sparkleBasePosY, 1, sparkleDurationMS, sparkleEasing, sparkleLayer);
                        int[] sparkleFadeTimes = {100, 230, 310, 50};
                        for (int sparkleIndex = 0; sparkleIndex < sparkleMoveTrajectories.size(); sparkleIndex++) {
                            sparkleAss.delete(0, sparkleAss.length());
                            // Sparkles appear from 50 cs before the syllable, each 0.8 cs later
                            // than the one before, and end about 150 cs after the syllable start;
                            // with syllable start 300, sparkle 0 runs 249 to 450 and sparkle 5
                            // runs 253 to 454, the casts dropping fractions.
                            long starAppearTimeCs = (long) (syllableStartCs - 50 + (sparkleIndex - 1) * 0.8);
                            // Clamped at 0 for syllables starting within the first 50 cs.
                            long startTimeCs = Math.max((int) starAppearTimeCs, 0);
                            long endTimeCs = (int) (syllableStartCs + sparkleIndex * 0.8 + 150);
                            long startTimeMs = startTimeCs * 10;
                            // Sparkles start before and end after the syllable, so each one can
                            // widen the overall fade bounds.
                            fadeInStartMs = Math.min(fadeInStartMs, startTimeMs);
                            fadeOutEndMs = Math.max(fadeOutEndMs, endTimeCs * 10);
                            sparkleAss.append(commonSparkleHead);
                            double individualRotationAngle = Math.random() * 200 - 100;
                            sparkleAss.append(AssTags.rotationZ(individualRotationAngle));
                            sparkleAss.append(sparkleMoveTrajectories.get(sparkleIndex));
                            int totalDurationMs = (int) (endTimeCs - startTimeCs) * 10;
                            // Picks one of the four blink periods at random; Math.random() * 4
                            // stays below 4, so the index is 0 to 3.
                            int randomSparkleFadeTime = sparkleFadeTimes[(int) (Math.random() * 4)];
                            // Hands the two alpha tags, the lifetime and the picked period to
                            // cycleTransforms, so the sparkle switches between them over its life.
                            sparkleAss.append(EffectUtils.cycleTransforms(totalDurationMs, randomSparkleFadeTime, Arrays.asList(AssTags.alpha(0), AssTags.alpha(255))));
                            sparkleAss.append(AssTags.drawingMode(1));
                            int randomSparkleIndex = (int) (Math.random() * 3);
                            String sparklePath = sparkleShapes[randomSparkleIndex];
                            Events sparkleEvent = EffectUtils.createEvent(2, startTimeCs, endTimeCs, layerName, "", "0", "0", "0", "", EffectUtils.buildText(sparkleAss.toString(), sparklePath, "", ""));
                            out.add(sparkleEvent);
                            sparkleAss.delete(0, sparkleAss.length());
                        }
                    }
                }
            }
            // Reached only when every line parsed and laid out; the widened times and bounds go
            // onto the source event, not onto per-line copies.
            base.setFadeInStartTimeMs(fadeInStartMs);
            base.setFadeOutEndTimeMs(fadeOutEndMs);
            base.setPositionRect(positionRect);
        } catch (Exception err) {
            // Any exception, such as a non-numeric karaoke tag or an empty text list, is printed
            // and dropped, and the caller gets no signal.
            err.printStackTrace();
        }
    }
}
