/*
 * Builds decorative ASS subtitle events for one karaoke lyric and appends them to the context's
 * output list. The lyric's first text line is split on \N into per-line events, each timed back to
 * back from the sum of its \k durations. Each line is then broken into syllables, and layout
 * positions are chained from one syllable to the next. For every non-empty syllable a fixed set of
 * overlay events is emitted: two drawn particles, a zoom-in copy of the text, a highlighted
 * drifting copy, ten scattering marks and a leaf or feather sparkle. While this runs, the earliest
 * start, latest end and a rough bounding rectangle are gathered across all syllables and written
 * back onto the karaoke event. apply is the only entry point.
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
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 动态歌词：为每个歌词段叠加粒子、闪光与飘散图形
 */
public class SparkleLyricEffect extends LyricEffect {

    /**
     * These six fields are ASS vector drawings built from m (move), b (bezier) and l (line)
     * commands. They render as shapes, not letters, because each track that uses one also appends
     * drawingMode(1).
     */
    private final String heartShape = "m 21 21 b 6 -7 46 -7 29 21 b 49 -2 63 34 30 28 b 63 44 31 65 25 32 b 26 65 -12 45 21 29 b -13 38 0 -5 21 21 m 25 22 b 21 22 21 28 25 28 b 29 28 29 22 25 22";
    private final String personShape = "m 20 29 b 24 29 26 30 29 32 b 31 30 33 28 36 28 b 32 27 30 25 30 23 b 31 21 35 19 37 19 b 35 18 34 18 33 17 b 34 14 35 12 38 10 b 36 11 34 11 32 11 b 31 10 31 8 32 7 b 30 9 27 12 25 13 b 25 10 26 7 27 4 b 25 5 24 5 22 5 b 21 2 20 -1 19 -4 b 18 -1 17 2 16 5 b 14 5 13 4 11 3 b 12 6 13 10 13 13 b 10 12 8 9 6 7 b 7 8 7 10 6 11 b 4 11 2 11 0 10 b 2 12 4 15 4 17 b 3 18 2 18 1 18 b 4 19 6 22 8 24 b 7 27 5 29 3 31 b 8 29 13 29 18 29 b 18 32 18 35 17 38 b 15 39 17 42 19 38 b 20 35 20 32 20 29 m 19 27 b 24 26 28 26 32 28 b 28 27 23 26 19 27 m 19 27 b 14 27 10 27 6 29 b 9 28 11 26 19 27 b 17 18 19 9 19 0 b 19 9 18 18 19 27 m 19 27 b 23 21 28 16 34 12 b 28 17 23 22 19 27 b 14 21 9 16 3 12 b 11 16 15 22 19 27";
    private final String crossMarkShape = "m 33 31 b 38 27 30 20 26 24 b 22 29 28 36 33 31 m 27 32 l 9 49 l 26 31 m 33 26 l 51 7 l 32 24 m 34 30 l 49 47 l 33 32 m 27 24 l 10 8 l 26 25";
    private final String dropShape = "m 15 10 b 9 -4 -1 4 0 12 b 2 23 12 22 15 30 b 18 22 28 23 30 12 b 31 4 21 -4 15 10";
    private final String leafShape = "m 22 13 b 22 14 21 14 21 15 b 19 10 15 7 12 4 b 9 2 5 0 3 0 b 0 0 -1 0 0 2 b 1 4 4 7 4 9 b 6 11 7 12 8 15 b 9 18 11 17 13 17 b 11 18 10 19 10 20 b 10 21 13 21 10 22 b 10 23 8 25 11 25 b 9 26 9 28 10 28 b 11 30 9 33 8 35 b 7 36 7 38 7 39 b 9 38 9 37 9 36 b 10 35 10 32 12 32 b 13 33 13 31 14 31 b 14 32 16 32 15 30 b 18 30 18 27 18 26 b 18 23 21 20 21 17 b 22 18 21 19 21 21 b 21 22 21 23 22 23 m 22 13 b 22 14 23 14 23 15 b 25 11 27 8 31 5 b 35 2 37 1 39 0 b 45 -1 44 1 43 3 b 41 5 40 8 38 10 b 37 12 37 13 36 15 b 36 17 33 17 31 17 b 33 18 33 18 34 19 b 36 22 34 21 34 22 b 36 24 35 24 34 24 b 35 26 36 28 34 28 b 34 31 36 34 37 35 b 38 36 38 38 37 38 b 36 38 35 36 35 35 b 35 34 34 32 33 32 b 32 32 31 33 31 31 b 30 32 29 31 29 30 b 27 30 27 28 26 25 b 26 23 23 20 23 17 b 22 18 23 20 23 21 b 23 23 22 23 22 23";
    private final String featherShape = "m 21 15 b 20 13 18 10 16 8 b 14 6 11 4 9 3 b 8 2 6 1 4 1 b 3 1 3 1 0 0 b 3 3 3 3 3 4 b 4 5 5 6 5 7 b 6 8 7 10 8 11 b 8 12 9 12 9 13 b 9 14 10 15 10 16 b 11 16 11 17 12 17 b 13 17 13 17 14 17 b 13 18 13 18 12 19 b 12 19 11 20 11 20 b 12 21 13 20 13 20 b 12 21 12 22 12 23 b 12 23 13 23 13 23 b 13 24 12 25 12 26 b 13 26 13 25 14 25 b 13 26 14 29 8 38 b 13 28 14 29 15 27 b 15 28 15 28 15 29 b 16 28 16 26 17 26 b 17 26 18 26 17 27 b 19 24 20 20 22 18 b 22 17 22 17 22 16 m 23 16 b 24 15 25 13 26 12 b 27 10 29 9 30 7 b 32 6 34 4 36 3 b 37 2 39 2 40 1 b 41 1 41 1 46 -1 b 42 2 41 3 41 4 b 40 5 40 6 39 7 b 38 8 38 10 37 11 b 36 12 36 14 35 15 b 34 16 33 16 32 17 b 32 18 33 18 33 19 b 33 19 34 20 34 20 b 33 20 32 20 31 20 b 32 21 33 22 34 23 b 33 23 33 23 32 23 b 33 24 33 25 34 26 b 33 26 33 25 32 25 b 32 26 33 28 38 38 b 33 28 32 27 31 27 b 31 28 31 27 32 29 b 31 28 31 27 30 26 b 30 27 30 27 30 28 b 29 27 29 26 28 25 b 28 26 28 26 28 27 b 28 26 27 26 27 25 b 26 22 25 20 23 18";

    /**
     * Every syllable event is appended straight into the shared output list. The start and end
     * times and the rectangle are stored on the karaoke event only after all lines finish. If an
     * exception is thrown midway, the events already appended stay in the list and nothing is
     * written back.
     */
    private void generateEffect(EffectContext context) {
        /* 1. 获取对应上下文参数 */
        KaraokeEvents karaokeEvents = context.getKaraokeEvents();           // 卡拉OK字幕原始事件

        List<Events> outputEvents = context.getOutputEvents();              // 生成的返回数据
        Paint paint = context.getPaint();                                   // 画笔
        int lineHeight = context.getLineHeight();                           // 行高
        int maxWidth = context.getMaxWidth();                               // 最大宽度
        // Passed unchanged as the same argument to every createEvent call below.
        String randomSeed = context.getText();
        int horizonRange = context.getSpacing();                            // 水平范围
        int fadeIn = context.getFadeInMs();                                 // 淡入
        int fadeOut = context.getFadeOutMs();                               // 淡出
        int horizonOffset = context.getOriginX();                           // 水平偏移（原点X坐标）
        int numberSpacing = context.getTextLength();                        // 数字间距（文本长度）
        int layer = context.getLayer();                                     // 层级
        context.isEnabled();

        /* 2. 主要逻辑 */
        try {
            // The regex matches the literal two-character ASS hard break \N. Only the first entry
            // of getTextLines is read.
            String[] lines = karaokeEvents.getTextLines().get(0).split("\\\\N");
            int lineNum = lines.length;
            Events[] karaokeEventsList = new Events[lineNum];

            // Keeps the whole-thousands part scaled by 100 plus the remainder below 1000. For
            // example, a start of 12345 gives 12*100 + 345 = 1545. Every later time in this method
            // is on this scale, and values are multiplied by 10 wherever an ASS tag or the
            // write-back needs them.
            long startTime = (int) (karaokeEvents.getTime().getStart() / 1000) * 100 + karaokeEvents.getTime().getStart() % 1000;
            long endTime = (int) (karaokeEvents.getTime().getEnd() / 1000) * 100 + karaokeEvents.getTime().getEnd() % 1000;

            // A single line reuses the original event with its own timing. Only multi-line lyrics
            // are rebuilt, with back-to-back times.
            if (lineNum == 1) {
                karaokeEventsList[0] = karaokeEvents;
            } else {
                // Running cursor, so each line starts where the previous one ended.
                long lastEndTime = startTime;
                for (int i = 0; i < lineNum; i++) {
                    // Only layer, effect, margins and name are copied from the source. Text and
                    // time are set from this line below.
                    Events currentEvent = new Events();

                    currentEvent.setLayer(karaokeEvents.getLayer());          // 从原始事件复制基本属性
                    currentEvent.setEffect(karaokeEvents.getEffect());
                    currentEvent.setMarginV(karaokeEvents.getMarginV());
                    currentEvent.setMarginL(karaokeEvents.getMarginL());
                    currentEvent.setMarginR(karaokeEvents.getMarginR());
                    currentEvent.setName(karaokeEvents.getName());

                    String line = lines[i];
                    List<String> lineList = new ArrayList<>();
                    lineList.add(line);
                    currentEvent.setTextLines(lineList);

                    // For example, "{\k20}ab{\k35}cd" splits into "", "k20}ab" and "k35}cd". The
                    // loop then adds 20 and 35, giving a line total of 55.
                    String[] segments = line.split("\\{\\\\");               // 解析歌词内容为歌词段
                    int totalDuration = 0;

                    for (int j = 1; j < segments.length; j++) {              // 从1开始跳过第一个标签之前的部分
                        String segment = segments[j];
                        String[] parts = segment.split("[}]");
                        String durationStr = parts[0].substring(1);          // 去除开头的'k'
                        // A tag whose text after its first character is not an integer throws
                        // here, and the catch at the end of the method abandons the whole effect.
                        int duration = Integer.parseInt(durationStr);
                        totalDuration += duration;
                    }

                    // With a start of 1545 and line totals of 55 and 40, the lines get 1545–1600
                    // and 1600–1640.
                    ASSTime time = new ASSTime(EffectUtils.toAssTime(lastEndTime), EffectUtils.toAssTime(lastEndTime + totalDuration));
                    lastEndTime += totalDuration;
                    currentEvent.setTime(time);

                    karaokeEventsList[i] = currentEvent;
                }
            }

            /* 歌词范围矩形, 用于指示歌词的大致位置 */
            Rect positionRect = new Rect(-1, -1, -1, -1);

            /* 整条歌词的出现和消失时间 */
            long fadeInStartTime = 10 * (startTime);
            // Both bounds start from the whole lyric's span scaled by 10. Each syllable below can
            // only widen them.
            long fadeOutEndTime = 10 * (endTime);

            /* 粒子的随机颜色 */
            String[] randomColors = new String[] {"&H0000FF&", "&H00B4FF&", "&H00FFFF&", "&H8EFFE6&"};

            // Syllable times, texts and pixel widths come from splitSyllables under map keys 0, 1
            // and 2. The three lists are read in parallel by index.
            for (int k = 0; k < lineNum; k++) {
                Map<Integer, Object> tmp = EffectUtils.splitSyllables(karaokeEventsList[k], paint);
                List<long[]> timeList = (List<long[]>) tmp.get(0);         // 单个词起始和结束时间(相对于歌词持续时间)
                List<String> textList = (List<String>) tmp.get(1);         // 所有的歌词段
                List<Integer> textWidthList = (List<Integer>) tmp.get(2);  // 所有歌词段的长度（像素）

                // Computed once per line from the width, the fade-out value, the line count and
                // the layer value, then handed unchanged to layoutSyllable for every syllable of
                // that line.
                int lastXAxis = maxWidth - fadeOut - (lineNum - 1) * layer;
                int allWordLength = 0;                                            // 歌词总长度
                for (int width : textWidthList) {
                    allWordLength += width;
                }
                // The start X depends on this line's total syllable width, so lines of different
                // length get different starting points.
                int startXAxis = EffectUtils.computeStartX(lineHeight, horizonRange, allWordLength, horizonOffset);

                // Reset for each line. layoutSyllable receives the previous syllable's returned
                // state through these.
                int lastY = 0, lastX = 0;

                for (int i = 0; i < timeList.size(); i++) {
                    long t1 = timeList.get(i)[0];
                    long t2 = timeList.get(i)[1];
                    int wordDuration = (int) (t2 - t1);
                    String textWord = textList.get(i);
                    int wordLength = textWidthList.get(i);

                    // An empty syllable is skipped before layout, so it does not advance lastX or
                    // lastY and produces no events.
                    if (textWord == null || textWord.isEmpty()) {
                        continue;
                    }

                    /* 效果一 */
                    {
                        /* 计算这段歌词的位置 */
                        Map<Integer, Integer> temp = EffectUtils.layoutSyllable(wordLength, layer, lastX, lastY,
                                startXAxis, 0, numberSpacing, lastXAxis, fadeIn, true);
                        // Keys 0 and 1 are the syllable's position. Keys 2 and 3 are carried into
                        // the next layoutSyllable call. Each extra line k shifts Y down by layer *
                        // k.
                        int wordXAxisLastPos = temp.get(0);
                        int wordYAxisPos = temp.get(1) + layer * k;
                        lastX = temp.get(2);
                        lastY = temp.get(3);

                        /* 将每个歌词的位置范围记录, 最后计算得到大致覆盖所有歌词的矩形 */
                        if (positionRect.left == -1 || positionRect.left > wordXAxisLastPos - wordLength / 2) {
                            positionRect.left = wordXAxisLastPos - wordLength / 2;
                        }
                        if (positionRect.right == -1 || positionRect.right < wordXAxisLastPos + wordLength / 2) {
                            positionRect.right = wordXAxisLastPos + wordLength / 2;
                        }
                        if (positionRect.top == -1 || positionRect.top > wordYAxisPos - layer / 2) {
                            positionRect.top = wordYAxisPos - layer;
                        }
                        if (positionRect.bottom == -1 || positionRect.bottom < wordYAxisPos + layer / 2) {
                            positionRect.bottom = wordYAxisPos;
                        }

                        /* 魔法粒子效果 */
                        float randomScalex = 40f;
                        // Sizes scale with syllable width. An 80 px syllable gives 2.0, and with
                        // randomXScale at 0.8 the heart starts at fontScale 20*2*0.8 = 32.
                        float randomScale = wordLength / randomScalex;
                        float randomXScale = (float) Math.random() * 0.4f + 0.6f;

                        /* 动画开始的时间 */
                        long startTime100 = Math.max(0, startTime - 90 + i * 2);
                        long timeLast = t2 + 20;                    // 特效结束时间
                        // These are snapshots taken before fadeInStartTime and fadeOutEndTime are
                        // updated later in this iteration. As a result, the final values are the
                        // running minimum and maximum over every candidate time of every syllable.
                        long minStart = Math.min(startTime100 * 10, fadeInStartTime);
                        long maxEnd = Math.max(timeLast * 10, fadeOutEndTime);

                        /* 主轨 */
                        StringBuilder sp1 = new StringBuilder(135);
                        // Math.random() * 4.0 truncates to an index from 0 to 3, picking one of
                        // the four listed colors.
                        sp1.append(AssTags.primaryColor(randomColors[(int) (Math.random() * 4.0)]))
                           .append(AssTags.fade(0, 100))
                           .append(AssTags.border(0.0f))
                           .append(AssTags.fontScale((int) (20 * randomScale * randomXScale)))
                           .append(AssTags.alignment(5))
                           .append(AssTags.rotationZ(Math.random() * -100.0))
                           .append(AssTags.moveTimed(wordXAxisLastPos, wordYAxisPos - layer / 2, wordXAxisLastPos - (int) (Math.random() * 100.0 - 50.0),
                           (int) (wordYAxisPos - layer / 2 + Math.random() * 60.0 - 30.0), 0, 0));

                        // The cast applies to the time difference before the scaling by 10, giving
                        // the animation length used by both particle tracks.
                        int duration = (int) (timeLast - startTime100) * 10;
                        sp1.append(AssTags.fade(230, 0))
                           .append(AssTags.animate(0, duration, AssTags.rotationZ(Math.random() * 250.0 + 50.0) + AssTags.fontScale((int) (70 * randomScale * randomXScale))))
                           .append(AssTags.drawingMode(1));
                        String effect = EffectUtils.buildText(sp1.toString(), heartShape, "", "");
                        // The first createEvent argument is 0 for this track, 1 for the person,
                        // scatter and sparkle tracks, and 2 for the two text tracks.
                        outputEvents.add(EffectUtils.createEvent(0, startTime100, timeLast, randomSeed, "", "0", "0", "0", "", effect));

                        /* 辅助1 */
                        StringBuilder sp2 = new StringBuilder(135);
                        sp2.append(AssTags.primaryColor("00CF93")).append(AssTags.fade(0, 100)).append(AssTags.border(0.0f)).append(AssTags.fontScale((int) (20 * randomScale)))
                           .append(AssTags.alignment(2)).append(AssTags.rotationZ(Math.random() * -100.0))
                           .append(AssTags.moveTimed(wordXAxisLastPos, wordYAxisPos - layer / 2, wordXAxisLastPos - (int) (Math.random() * 100.0 - 50.0),
                           (int) (wordYAxisPos - layer / 2 + Math.random() * 60.0 - 30.0), 0, 0))
                           .append(AssTags.fade(230, 0));

                        sp2.append(AssTags.animate(0, duration, AssTags.rotationZ(Math.random() * 250.0 + 50.0) + AssTags.fontScale((int) (70 * randomScale))))
                           .append(AssTags.drawingMode(1));
                        effect = EffectUtils.buildText(sp2.toString(), personShape, "", "");
                        outputEvents
                                .add(EffectUtils.createEvent(1, startTime100, timeLast, randomSeed, "", "0", "0", "0", "", effect));
                        sp2.delete(0, sp2.length());

                        /* 辅助2 */
                        long timeBeginLast = Math.max(0, (int) (startTime - 40 + i * 3.5f));
                        fadeInStartTime = Math.min(timeBeginLast * 10, minStart);
                        StringBuilder sp3 = new StringBuilder(140);

                        sp3.append(AssTags.rotationX(Math.random() * 100.0 - 50.0)).append(AssTags.rotationY(Math.random() * 100.0 - 50.0))
                           .append(AssTags.rotationZ(Math.random() * 100.0 - 50.0)).append(AssTags.fontScale(0)).append(AssTags.alignment(5))
                           .append(AssTags.border(3.0f)).append(AssTags.blur(1)).append(AssTags.outlineColor("FFFFFF"))
                           .append(AssTags.position(wordXAxisLastPos, wordYAxisPos - layer / 2)).append(AssTags.primaryColor("FF10F3"))
                           .append(AssTags.fade(230, 0));
                        // The zoom-in always takes 400, independent of the syllable's length.
                        duration = 400;

                        // Scale grows from 0 to 100 while the random X, Y and Z rotations set
                        // above settle back to 0.
                        sp3.append(AssTags.animate(0, duration, AssTags.fontScale(100) + AssTags.rotationX(0.0) + AssTags.rotationY(0.0) + AssTags.rotationZ(0.0)));

                        effect = EffectUtils.buildText(sp3.toString(), textWord, "", "");
                        outputEvents.add(EffectUtils.createEvent(2, timeBeginLast, t1, randomSeed, "", "0", "0", "0", "", effect));
                        // Clearing here is required because sp3 is reused for the next text track.
                        // Without it, both tag sets would be concatenated.
                        sp3.delete(0, sp3.length());

                        /* 主轨道 */
                        long worldLastTime = t2 + 30;
                        // The text flashes a thick white blurred outline over the first 33. It
                        // then thins the border and sets the primary alpha to 255 until
                        // worldLastTime, while drifting left and down by random amounts.
                        sp3.append(AssTags.alignment(2)).append(AssTags.primaryColor("FF10F3"))
                           .append(AssTags.moveTimed(wordXAxisLastPos, wordYAxisPos, (int) (wordXAxisLastPos + Math.random() * -30.0 - 10.0), (int) (wordYAxisPos + Math.random() * 40.0 + 10.0), 0, 0))
                           .append(AssTags.animate(0, 33, AssTags.outlineColor("FFFFFF") + AssTags.border(7.0f) + AssTags.blur(3)))
                           .append(AssTags.animate(33, (int) (worldLastTime - t1) * 10, AssTags.border(1.0f) + AssTags.primaryAlpha(255) + AssTags.blur(1)))
                           .append(AssTags.fade(0, 800))
                           .append(AssTags.animate(0, (int) (worldLastTime - t1) * 10, AssTags.rotationZ(Math.random() * 100.0 - 50.0)));

                        effect = EffectUtils.buildText(sp3.toString(), textWord, "", "");
                        outputEvents.add(EffectUtils.createEvent(2, t1, worldLastTime, randomSeed, "", "0", "0", "0", "", effect));
                        sp3.delete(0, sp3.length());

                        /* 魔法粒子2(飘散) */
                        for (int j = 0; j < 10; j++) {
                            int deltaTime = j * 5;
                            long timeBasea = t1 + deltaTime;
                            long timeLasta = t1 + 50 + deltaTime;

                            StringBuilder sp4 = new StringBuilder(120);
                            sp4.append(AssTags.primaryColor("FFFFFF"))
                               .append(AssTags.outlineColor("FFB100"))
                               .append(AssTags.border(0.0f))
                               .append(AssTags.shadow(0.0f))
                               .append(AssTags.alignment(5))
                               .append(AssTags.moveTimed((int) (wordXAxisLastPos - Math.random() * 90.0 + 45.0), (int) (wordYAxisPos - Math.random() * 90.0 + 45.0), (int) (wordXAxisLastPos - Math.random() * 90.0 + 45.0), (int) (wordYAxisPos - Math.random() * 40.0 - 85.0), 0, 0))
                               .append(AssTags.fade(0, 100))
                               .append(AssTags.fontScale((int) (25.0f * randomScale)));

                            duration = (int) (timeLasta - timeBasea) * 10;
                            sp4.append(AssTags.animate(0, duration, AssTags.rotationZ(Math.random() * 960.0 - 480.0)))
                               .append(AssTags.drawingMode(1));

                            // The first seven particles use the cross mark and the last three use
                            // the drop.
                            effect = EffectUtils.buildText(sp4.toString(), j < 7 ? crossMarkShape : dropShape, "", "");
                            outputEvents.add(EffectUtils.createEvent(1, timeBasea, timeLasta, randomSeed, "", "0", "0", "0", "", effect));

                            sp4.delete(0, sp4.length());
                        }

                        /* BLING */
                        timeLast = t2 + 70;
                        fadeOutEndTime = Math.max(timeLast * 10, maxEnd);
                        // Hue steps by 57 degrees per syllable index and wraps at 360. For
                        // example, i = 1 gives 57 and i = 7 gives 399 % 360 = 39.
                        int hue = i * 57 % 360;

                        // HSVToColor returns an ARGB int. The mask drops alpha, and %06X formats
                        // the remaining channels as six hex digits.
                        String randomColor = String.format("%06X", Color.HSVToColor(
                                new float[]{ hue, 1.0f, 1.0f }) & 0xFFFFFF);
                        StringBuilder sp = new StringBuilder(150);
                        sp.append(AssTags.outlineColor(randomColor))
                           .append(AssTags.primaryColor("FFFFFF"))
                           .append(AssTags.rotationZ(Math.random() * 360.0 - 180.0))
                           .append(AssTags.animate(0, wordDuration * 10 + 200, AssTags.rotationZ(0.0) + AssTags.alpha(170)))
                           .append(AssTags.animate(wordDuration * 10 + 200, wordDuration * 10 + 700, AssTags.rotationZ(45.0) + AssTags.alpha(0)))
                           .append(AssTags.alignment(7))
                           .append(AssTags.fade(50, 200))
                           .append(AssTags.shadow(0.0f))
                           .append(AssTags.fontScaleX((int) (100.0f * randomScale)))
                           .append(AssTags.fontScaleY((int) (100.0f * randomScale)))
                           .append(AssTags.blur(1))
                           .append(AssTags.border(1.0f))
                           .append(AssTags.moveTimed(wordXAxisLastPos, wordYAxisPos - layer / 2, wordXAxisLastPos - 45, wordYAxisPos - layer / 2 - 90, wordDuration * 10 + 200, wordDuration * 10 + 700))
                           .append(EffectUtils.cycleTransforms((int) (timeLast - t1) * 10, 110,
                                   Arrays.asList(AssTags.fontScaleY((int) (60.0f * randomScale)) + AssTags.rotationY(20.0), AssTags.fontScaleY((int) (100.0f * randomScale)) + AssTags.rotationY(0.0))));

                        sp.append(AssTags.drawingMode(1));

                        // Even syllable indices get the leaf and odd ones get the feather.
                        effect = EffectUtils.buildText(sp.toString(), i % 2 == 0 ? leafShape : featherShape, "", "");

                        outputEvents.add(EffectUtils.createEvent(1, t1, timeLast, randomSeed, "", "0", "0", "0", "", effect));
                        sp.delete(0, sp.length());
                    }
                }
            }

            // If no line yielded a syllable, these stay at 10 times the lyric's own start and end,
            // and the rectangle keeps -1 on every side.
            karaokeEvents.setFadeInStartTimeMs(fadeInStartTime);
            karaokeEvents.setFadeOutEndTimeMs(fadeOutEndTime);
            karaokeEvents.setPositionRect(positionRect);

        } catch (Exception e) {
            // Any exception, including a parse failure or a missing map key, is only printed. The
            // events already appended remain in the output.
            e.printStackTrace();
        }
    }

    /**
     * Delegates directly to generateEffect with the same context.
     */
    @Override
    public void apply(EffectContext subtitle) {
        generateEffect(subtitle);
    }
}
