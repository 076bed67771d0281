/*
 * Builds a karaoke effect for one subtitle event. First it turns the event text into lines,
 * splitting on \N and giving each line chained start and end times. Then it lays out each syllable
 * and appends a set of styled ASS events to the context's shared output list: a spinning ring of
 * shapes, a fly-in of the text, a grass drawing, a highlighted copy of the text, falling
 * particles, a swaying blade and short sparks. While emitting, it tracks the earliest start, the
 * latest end and a bounding rectangle. It writes these back onto the source event at the end.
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
import java.util.List;
import java.util.Map;

/**
 * Keeps only constant drawing strings in fields, so no per-call state survives between calls; all
 * results go into the context's event list and the source event.
 */
public class GrassWithButteEffect extends LyricEffect {

    private final String effectName = "AssEffectGrassWithButte";

    /**
     * ASS vector drawing commands: m moves the pen, b draws a cubic Bézier through three points
     * and l draws a line; a later m opens a separate subpath. Used for the ten-copy ring and for
     * the fifteen particles after each syllable.
     */
    private final String butteOutline = "m -23 18 b -69 22 -75 65 -55 86 b -29 112 21 107 60 109 b 70 111 66 118 60 119 " +
            "b 22 118 -19 108 -55 136 b -77 161 -71 199 -23 204 b -17 240 3 254 31 248 b 47 247 60 229 65 213 b 73 185 " +
            "68 152 67 124 b 70 116 76 120 75 125 b 77 175 75 219 108 241 b 140 258 172 236 170 201 b 217 198 224 148 " +
            "194 129 b 169 112 117 114 82 118 b 78 117 76 112 82 109 b 114 106 157 114 192 89 b 219 65 206 18 163 18 b" +
            " 159 -23 118 -36 92 -7 b 74 12 75 63 76 102 b 77 109 69 111 66 102 b 68 61 70 7 42 -14 b 13 -34 -19 -18" +
            " -22 17 m 64 214 b 67 205 66 210 64 214";
    /**
     * Drawn once per syllable, scaled to a third of the syllable width plus 5 and tilted by -33
     * degrees.
     */
    private final String grassOutline = "m 0 0 b -48 -6 -62 36 -47 61 b -28 93 24 99 62 108 b 71 112 66 119 60 118 b" +
            " 23 110 -15 91 -58 111 b -84 131 -87 170 -41 186 b -42 222 -26 240 3 241 b 19 243 36 227 44 213 b 59 187" +
            " 61 154 66 125 b 70 117 76 123 74 127 b 66 178 54 221 82 250 b 110 274 146 259 152 224 b 199 231 216 183" +
            " 190 157 b 170 134 118 126 82 122 b 79 120 77 115 84 113 b 117 117 158 134 197 117 b 229 100 228 49 184 " +
            "40 b 189 -2 151 -24 118 0 b 96 15 87 66 80 105 b 79 112 70 112 70 103 b 81 63 94 9 71 -18 b 46 -45 10 -35 " +
            "1 0 m 44 214 b 48 206 46 210 44 214";
    /**
     * grassBladeA and grassBladeB are alternatives; each syllable picks one of them at random for
     * its swaying blade.
     */
    private final String grassBladeA = "m 22 13 b 22 14 21 14 21 15 b 19 10 15 7 12 4 b 9 2 5 0 3 0 b 0 0 -1 0 0 2" +
            " b 1 4 4 7 4 9 b 6 11 7 12 8 15 b 9 18 11 17 13 17 b 11 18 10 19 10 20 b 10 21 13 21 10 22 b 10 23 8 25 " +
            "11 25 b 9 26 9 28 10 28 b 11 30 9 33 8 35 b 7 36 7 38 7 39 b 9 38 9 37 9 36 b 10 35 10 32 12 32 b 13 33 " +
            "13 31 14 31 b 14 32 16 32 15 30 b 18 30 18 27 18 26 b 18 23 21 20 21 17 b 22 18 21 19 21 21 b 21 22 21 23" +
            " 22 23 m 22 13 b 22 14 23 14 23 15 b 25 11 27 8 31 5 b 35 2 37 1 39 0 b 45 -1 44 1 43 3 b 41 5 40 8 " +
            "38 10 b 37 12 37 13 36 15 b 36 17 33 17 31 17 b 33 18 33 18 34 19 b 36 22 34 21 34 22 b 36 24 35 24 34 24" +
            " b 35 26 36 28 34 28 b 34 31 36 34 37 35 b 38 36 38 38 37 38 b 36 38 35 36 35 35 b 35 34 34 32 33 32 b " +
            "32 32 31 33 31 31 b 30 32 29 31 29 30 b 27 30 27 28 26 25 b 26 23 23 20 23 17 b 22 18 23 20 23 21 b 23 23" +
            " 22 23 22 23";
    private final String grassBladeB = "m 21 15 b 20 13 18 10 16 8 b 14 6 11 4 9 3 b 8 2 6 1 4 1 b 3 1 3 1 0 0" +
            " b 3 3 3 3 3 4 b 4 5 5 6 5 7 b 6 8 7 10 8 11 b 8 12 9 12 9 13 b 9 14 10 15 10 16 b 11 16 11 17 12 17 b 13 " +
            "17 13 17 14 17 b 13 18 13 18 12 19 b 12 19 11 20 11 20 b 12 21 13 20 13 20 b 12 21 12 22 12 23 b 12 23 " +
            "13 23 13 23 b 13 24 12 25 12 26 b 13 26 13 25 14 25 b 13 26 14 29 8 38 b 13 28 14 29 15 27 b 15 28 15 28 " +
            "15 29 b 16 28 16 26 17 26 b 17 26 18 26 17 27 b 19 24 20 20 22 18 b 22 17 22 17 22 16 m 23 16 b 24 15 " +
            "25 13 26 12 b 27 10 29 9 30 7 b 32 6 34 4 36 3 b 37 2 39 2 40 1 b 41 1 41 1 46 -1 b 42 2 41 3 41 " +
            "4 b 40 5 40 6 39 7 b 38 8 38 10 37 11 b 36 12 36 14 35 15 b 34 16 33 16 32 17 b 32 18 33 18 33 19 b 33 " +
            "19 34 20 34 20 b 33 20 32 20 31 20 b 32 21 33 22 34 23 b 33 23 33 23 32 23 b 33 24 33 25 34 26 b 33 26 " +
            "33 25 32 25 b 32 26 33 28 38 38 b 33 28 32 27 31 27 b 31 28 31 27 32 29 b 31 28 31 27 30 26 b 30 27 30 " +
            "27 30 28 b 29 27 29 26 28 25 b 28 26 28 26 28 27 b 28 26 27 26 27 25 b 26 22 25 20 23 18";
    /**
     * Used by the first eight of the ten sparks per syllable; the last two use dropPath.
     */
    private final String sparkPath = "m 33 31 b 38 27 30 20 26 24 b 22 29 28 36 33 31 m 27 32 l 9 49 l 26 31 m " +
            "33 26 l 51 7 l 32 24 m 34 30 l 49 47 l 33 32 m 27 24 l 10 8 l 26 25";
    private final String dropPath = "m 15 10 b 9 -4 -1 4 0 12 b 2 23 12 22 15 30 b 18 22 28 23 30 12 b 31 4 21 -4 15 10";

    // 定义草
    private void buildGrassButte(EffectContext context) {
        KaraokeEvents e = context.getKaraokeEvents();
        List<Events> outputEvents = context.getOutputEvents();
        Paint paint = context.getPaint();
        context.getLayerIndex();
        int lineHeight = context.getLineHeight();
        int maxWidth = context.getMaxWidth();
        String text = context.getText();
        int spacing = context.getSpacing();
        // fadeInMs and fadeOutMs feed layout here, not timing: fadeOutMs enters nowGrassColX and
        // fadeInMs is passed to layoutSyllable.
        int fadeInMs = context.getFadeInMs();
        int fadeOutMs = context.getFadeOutMs();
        int originX = context.getOriginX();
        int textLength = context.getTextLength();
        int layer = context.getLayer();
        context.isEnabled();

        try {
            // 利用\\N判断是否为多行歌词
            String[] lineTexts = e.getTextLines().get(0).split("\\\\N");
            List<String> list;
            Events[] karaokeEvents = new Events[lineTexts.length];
            // Keeps the whole seconds times 100 and adds the remainder below 1000 unchanged: a
            // start of 12345 becomes 12*100+345 = 1545. The end is transformed the same way.
            long startTime = (int) (e.getTime().getStart() / 1000) * 100 + (e.getTime().getStart() % 1000);
            long endTime = (int) (e.getTime().getEnd() / 1000) * 100 + (e.getTime().getEnd() % 1000);
            if (lineTexts.length == 1) {
                // A single line reuses the source event itself, so splitSyllables sees its
                // original time.
                karaokeEvents[0] = e;
            } else {
                // t carries across iterations: each line starts where the previous one ended,
                // beginning at the converted start.
                long t = startTime;
                for (int i = 0; i < lineTexts.length; i++) {
                    Events events = new Events();
                    events.setLayer(e.getLayer());
                    events.setEffect(e.getEffect());
                    events.setMarginV(e.getMarginV());
                    events.setMarginR(e.getMarginR());
                    events.setMarginL(e.getMarginL());
                    events.setName(e.getName());
                    String lineText = lineTexts[i];
                    list = new ArrayList<>();
                    list.add(lineText);
                    events.setTextLines(list);
                    // 累加每个卡拉OK标签的时长，得到该行的结束时间
                    String[] strings = lineText.split("\\{\\\\");
                    int kNum = 0;
                    for (int j = 1; j < strings.length; j++) {
                        int kValue = Integer.parseInt(strings[j].split("[}]")[0].substring(1));
                        kNum += kValue;
                    }
                    // The start is formatted before t += kNum runs, so the start gets the old t
                    // and the end gets the new one.
                    events.setTime(new ASSTime(EffectUtils.toAssTime(t), EffectUtils.toAssTime(t += kNum)));
                    karaokeEvents[i] = events;
                }
            }
            // -1 marks an unset edge, and the first syllable with text sets every edge; if no
            // syllable has text, all four sides stay -1.
            Rect r = new Rect(-1, -1, -1, -1);
            // Bounds are held in the converted unit times 10 and are only widened below, starting
            // from the event's own span.
            long minStartTime = startTime * 10;
            long maxEndTime = endTime * 10;
            for (int lineIndex = 0; lineIndex < karaokeEvents.length; lineIndex++) {
                // The map holds index-aligned lists: key 0 has start/end pairs, 1 the syllable
                // text, 2 the measured widths from the paint.
                Map<Integer, Object> objectMap = EffectUtils.splitSyllables(karaokeEvents[lineIndex], paint);
                List<long[]> startTimeList = (List<long[]>) objectMap.get(0);
                List<String> textsList = (List<String>) objectMap.get(1);
                List<Integer> widthList = (List<Integer>) objectMap.get(2);
                // 计算草的位置
                int nowGrassColX = maxWidth - fadeOutMs - (lineTexts.length - 1) * layer;
                int x = 0;
                // x becomes the total width of the line, from which computeStartX picks the line's
                // starting column dx.
                for (int width : widthList) {
                    x += width;
                }

                int dx = EffectUtils.computeStartX(lineHeight, spacing, x, originX);
                // posX and posY are the layout cursor; layoutSyllable returns the advanced cursor
                // in keys 2 and 3, which the next syllable then uses.
                int posX = 0;
                int posY = 0;
                for (int i = 0; i < startTimeList.size(); i++) {
                    long startT = startTimeList.get(i)[0];
                    long endT = startTimeList.get(i)[1];
                    int lineLength = (int) (endT - startT);
                    String text1 = textsList.get(i);
                    int textWidth = widthList.get(i);

                    // An empty syllable produces no events and moves neither the cursor nor the
                    // bounds.
                    if (text1 == null || text1.isEmpty()) {
                        continue;
                    }

                    // Keys 0 and 1 of the result give the syllable's center point.
                    Map<Integer, Integer> posMap = EffectUtils.layoutSyllable(textWidth, layer, posX, posY,
                            dx, 0, textLength, nowGrassColX, fadeInMs, true);
                    // 字的中间坐标：centerX，centerY
                    int centerX = posMap.get(0);
                    // Each line after the first is pushed down by layer units, so lines stack
                    // vertically.
                    int centerY = posMap.get(1) + layer * lineIndex;
                    // Left and right widen by half the syllable width around its center; top and
                    // bottom become centerY minus layer and centerY.
                    if (r.left == -1 || r.left > centerX - textWidth / 2) {
                        r.left = centerX - textWidth / 2;
                    }
                    if (r.right == -1 || r.right < centerX + textWidth / 2) {
                        r.right = centerX + textWidth / 2;
                    }
                    if (r.top == -1 || r.top > centerY - layer / 2) {
                        r.top = centerY - layer;
                    }
                    if (r.bottom == -1 || r.bottom < centerY + layer / 2) {
                        r.bottom = centerY;
                    }

                    posX = posMap.get(2);
                    posY = posMap.get(3);
                    // The ring and grass events outlast the syllable by 20 units; the factor 10
                    // here matches the one used for the animate offsets.
                    long k4EffectEndTime = endT + 20;
                    minStartTime = Math.min(minStartTime, startT * 10);
                    maxEndTime = Math.max(maxEndTime, k4EffectEndTime * 10);

                    // 草丛发射器
                    for (int j = 0; j < 10; j++) {
                        StringBuilder sb = new StringBuilder(160);
                        sb.append(AssTags.position(centerX, centerY - layer / 3));
                        sb.append(AssTags.primaryColor("00F808"));
                        sb.append(AssTags.shadow(0.0F));
                        sb.append(AssTags.outlineAlpha(255));
                        sb.append(AssTags.fontScale(layer / 10));
                        sb.append(AssTags.alignment(2));
                        sb.append(AssTags.origin(centerX, centerY - layer / 2));
                        sb.append(AssTags.rotationZ(j * 36));
                        sb.append(AssTags.animate(0, (int) (k4EffectEndTime - startT) * 10,
                                AssTags.rotationZ((k4EffectEndTime - startT) * 15 / 10 + j * 36)
                        ));
                        sb.append(AssTags.fade(0, 0));
                        sb.append(AssTags.drawingMode(1));
                        sb.append(AssTags.border(2.0F));
                        sb.append(AssTags.blur(5));
                        outputEvents.add(EffectUtils.createEvent(1, startT, k4EffectEndTime, text, "", "0", "0", "0", "", EffectUtils.buildText(sb.toString(), butteOutline, "", "")));
                        sb.delete(0, sb.length());
                    }


                    // 文字飞入
                    StringBuilder sb = new StringBuilder(120);
                    sb.append(AssTags.fade(230, 0));
                    sb.append(AssTags.alignment(2));
                    sb.append(AssTags.outlineColor("FF10F3"));
                    sb.append(AssTags.primaryColor("FFFFFF"));
                    sb.append(AssTags.moveTimed(centerX, centerY - 50, centerX, centerY, 0, 400));
                    sb.append(AssTags.shadow(0.0F));
                    sb.append(AssTags.border(3.0F));
                    sb.append(AssTags.blur(2));
                    sb.append(AssTags.rotationX(-180.0));
                    sb.append(AssTags.animate(0, 400,
                            AssTags.rotationX(0.0)));

                    // Uses the line-level converted start minus 100, staggered by 1.5 per syllable
                    // index, and is clamped at 0. With startTime 1545 and i = 2 it gives
                    // (int)(1445 + 3.0) = 1448.
                    long mainEffectStartT = (int) (startTime - 100 + i * 1.5f);
                    if (mainEffectStartT < 0) {
                        mainEffectStartT = 0;
                    }

                    minStartTime = Math.min(minStartTime, mainEffectStartT * 10);
                    outputEvents.add(EffectUtils.createEvent(1, mainEffectStartT, startT, text, "", "0", "0", "0", "", EffectUtils.buildText(sb.toString(), text1, "", "")));
                    sb.delete(0, sb.length());

                    // The two animate blocks split the span into halves, because span*5 is the
                    // midpoint of span*10. Blur and border swell to 10 and 7, then settle to 4 and
                    // 4.
                    sb = new StringBuilder(180);
                    sb.append(AssTags.alignment(4));
                    sb.append(AssTags.primaryColor("00F808"));
                    sb.append(AssTags.outlineColor("FF"));
                    sb.append(AssTags.outlineAlpha(255));
                    sb.append(AssTags.shadow(0.0F));
                    sb.append(AssTags.blur(2));
                    sb.append(AssTags.border(3.0F));
                    sb.append(AssTags.fontScale(textWidth / 3 + 5));
                    sb.append(AssTags.animate(0, (int) ((k4EffectEndTime - startT) * 5),
                            AssTags.blur(10) +
                                    AssTags.border(7.0F)
                    ));
                    sb.append(AssTags.animate((int) ((k4EffectEndTime - startT) * 5), (int) (k4EffectEndTime - startT) * 10,
                            AssTags.blur(4) +
                                    AssTags.border(4.0F)
                    ));
                    sb.append(AssTags.position(centerX - textWidth / 3, (centerY - layer / 2)));
                    sb.append(AssTags.rotationZ(-33.0));
                    sb.append(AssTags.drawingMode(1));
                    outputEvents.add(EffectUtils.createEvent(1, startT, k4EffectEndTime, text, "", "0", "0", "0", "", EffectUtils.buildText(sb.toString(), grassOutline, "", "")));
                    sb.delete(0, sb.length());

                    // A highlighted copy is shown for exactly the syllable's time. lineLength*5
                    // and lineLength*10 are its midpoint and end, so it grows to 120 percent and
                    // recolors, then returns to 100 and the base colors.
                    sb = new StringBuilder(230);
                    sb.append(AssTags.alignment(2));
                    sb.append(AssTags.position(centerX, centerY));
                    sb.append(AssTags.shadow(0.0F));
                    sb.append(AssTags.alpha(0));
                    sb.append(AssTags.outlineColor("00FF0000"));
                    sb.append(AssTags.primaryColor("00FFFFFF"));
                    sb.append(AssTags.fontScale(100));
                    sb.append(AssTags.animate(0, lineLength * 5,
                            AssTags.outlineColor("00FF10F3") +
                                    AssTags.primaryColor("00FF0000") +
                                    AssTags.fontScale(120) +
                                    AssTags.blur(4) +
                                    AssTags.border(3.0F)));
                    sb.append(AssTags.animate(lineLength * 5, lineLength * 10,
                            AssTags.outlineColor("00FF10F3") +
                                    AssTags.primaryColor("00FFFFFF") +
                                    AssTags.blur(2) +
                                    AssTags.border(2.0F) +
                                    AssTags.fontScale(100) +
                                    AssTags.rotationZ(0.0)
                    ));
                    outputEvents.add(EffectUtils.createEvent(1, startT, endT, text, "", "0", "0", "0", "", EffectUtils.buildText(sb.toString(), text1, "", "")));
                    sb.delete(0, sb.length());

                    // 草丛闪烁
                    long shineEndT = endT + 100;
                    maxEndTime = Math.max(maxEndTime, shineEndT * 10);
                    for (int j = 0; j < 15; j++) {
                        sb = new StringBuilder(160);
                        sb.append(AssTags.alignment(8));
                        sb.append(AssTags.blurEdges(1));
                        sb.append(AssTags.shadow(0.0F));
                        sb.append(AssTags.blur(1));
                        sb.append(AssTags.border(1.0F));
                        sb.append(AssTags.outlineColor("00F808"));
                        sb.append(AssTags.primaryColor("FFFFFF"));
                        sb.append(AssTags.fade(0, 400));
                        // Each particle starts within 10 either side of centerX and up to 30 above
                        // centerY, and ends within 100 either side and 100 to 200 below it.
                        sb.append(AssTags.moveTimed(
                                (int) (centerX + Math.random() * 20 - 10),
                                (int) (centerY - Math.random() * 30),
                                (int) (centerX + Math.random() * 200 - 100),
                                (int) (centerY + Math.random() * 100 + 100), 0, 2000));
                        // Math.random() lies in [0,1), so the scale is 2 or 3.
                        sb.append(AssTags.fontScale((int) (Math.random() + 2.5)));
                        sb.append(AssTags.alpha(0));
                        sb.append(AssTags.animate(0, 1000,
                                AssTags.rotationX((int) (Math.random() * 180 - 90)) +
                                        AssTags.rotationY((int) (Math.random() * 180 - 90)) +
                                        AssTags.rotationZ((int) (Math.random() * 180 - 90))
                        ));
                        sb.append(AssTags.drawingMode(1));
                        outputEvents.add(EffectUtils.createEvent(1, endT, shineEndT, text, "", "0", "0", "0", "", EffectUtils.buildText(sb.toString(), butteOutline, "", "")));
                        sb.delete(0, sb.length());
                    }

                    // 草丛飘动
                    long bladeEndT = endT + 70;
                    sb = new StringBuilder(630);
                    sb.append(AssTags.outlineColor("FFFFFF"));
                    sb.append(AssTags.primaryColor("FFFFFF"));
                    // The blade starts at a random angle between -180 and 180 and straightens by
                    // lineLength*10+200. It then tilts to 45 and fades out while moving 45 left
                    // and 90 up.
                    sb.append(AssTags.rotationZ((int) (Math.random() * 360 - 180)));
                    sb.append(AssTags.animate(0, lineLength * 10 + 200,
                            AssTags.rotationZ(0.0) +
                                    AssTags.alpha(170)
                    ));
                    sb.append(AssTags.animate(lineLength * 10 + 200, lineLength * 10 + 700,
                            AssTags.rotationZ(45.0) +
                                    AssTags.alpha(0)
                    ));
                    sb.append(AssTags.alignment(7));
                    sb.append(AssTags.fade(50, 200));
                    sb.append(AssTags.shadow(0.0F));
                    sb.append(AssTags.fontScale(84));
                    sb.append(AssTags.blur(1));
                    sb.append(AssTags.border(1.0F));
                    sb.append(AssTags.moveTimed(centerX, centerY - layer, centerX - 45, centerY - layer - 90, lineLength * 10 + 200, lineLength * 10 + 700));
                    sb.append(AssTags.drawingMode(1));
                    String layer1 = AssTags.fontScaleX(42) + AssTags.rotationY(20.0);
                    String layer2 = AssTags.fontScaleX(84) + AssTags.rotationY(0.0);
                    // Adds one keyframe per 110 of time, lineLength/11 of them, alternating X
                    // scale 84 and 42 to sway. For example, lineLength 33 gives 0–110, 110–220 and
                    // 220–330 with scales 84, 42, 84. A syllable shorter than 11 gets no
                    // keyframes.
                    for (int j = 0; j < lineLength / 11; j++) {
                        sb.append(AssTags.animate(j * 110, (j + 1) * 110, (j % 2 == 0 ? layer2 : layer1)));
                    }
                    outputEvents.add(EffectUtils.createEvent(1, endT, bladeEndT, text, "", "0", "0", "0", "", EffectUtils.buildText(sb.toString(), Math.random() > 0.5 ? grassBladeA : grassBladeB, "", "")));
                    sb.delete(0, sb.length());

                    // Sparks start 5 apart and each lives 50, so the tenth runs from startT+45 to
                    // startT+95.
                    for (int j = 0; j < 10; j++) {
                        long bloomStartT = startT + j * 5;
                        long bloomEndT = startT + 50 + j * 5;
                        maxEndTime = Math.max(maxEndTime, bloomEndT * 10);
                        sb = new StringBuilder(115);
                        sb.append(AssTags.outlineColor("FFFFFF"));
                        sb.append(AssTags.primaryColor("FFB100"));
                        sb.append(AssTags.border(0.0F));
                        sb.append(AssTags.shadow(0.0F));
                        sb.append(AssTags.alignment(2));
                        // A spark starts within 45 of the center on each axis and ends within 45
                        // horizontally and 85 to 125 above the center.
                        sb.append(AssTags.moveTimed(
                                centerX - (int) (Math.random() * 90 - 45),
                                centerY - (int) (Math.random() * 90 - 45),

                                centerX - (int) (Math.random() * 90 - 45),
                                centerY - (int) (Math.random() * 40 + 85),
                                0, 0));
                        sb.append(AssTags.fade(0, 100));
                        sb.append(AssTags.fontScale(25));
                        sb.append(AssTags.transform(AssTags.rotationZ(Math.random() * 960 - 480)));
                        sb.append(AssTags.drawingMode(1));
                        outputEvents.add(EffectUtils.createEvent(1, bloomStartT, bloomEndT, text, "", "0", "0", "0", "", EffectUtils.buildText(sb.toString(), j < 8 ? sparkPath : dropPath, "", "")));
                        sb.delete(0, sb.length());
                    }

                }
            }
            // These are written only if every line finishes. An exception anywhere skips them, but
            // events already appended stay in the output list.
            e.setFadeInStartTimeMs(minStartTime);
            e.setFadeOutEndTimeMs(maxEndTime);
            e.setPositionRect(r);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void apply(EffectContext context) {
        // Results go into the context's output list and onto its karaoke event; nothing is
        // returned.
        buildGrassButte(context);
    }
}
