/*
 * Turns one karaoke lyric event into ASS subtitle events where each syllable gets a coloured
 * vector bar that jumps up and down, plus an outlined text copy and two karaoke-highlighted
 * copies. apply hands the context to buildEffect, which reads its settings and splits the first
 * text line on \N. For several lines, it gives each line a back-to-back time span from its summed
 * karaoke tag durations. Each line's syllables are measured and placed through EffectUtils, and
 * every non-empty syllable appends four events to the context's output list. The syllables'
 * bounding rectangle and the widened animation start and end are written back onto the karaoke
 * event.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 歌词上下浮动效果
 */
public class LyricUpAndDownEffect extends LyricEffect {

    private final String effectName = "AssEffectLyricUpAndDown";

    /**
     * ASS drawing commands for a rectangle one unit wide and four units tall, stretched later by
     * scale tags.
     */
    private final String drawingPath = "m 0 0 l 0 4 l 1 4 l 1 0";




    private void buildEffect(EffectContext context) {
        // 解析
        KaraokeEvents event = context.getKaraokeEvents();
        List outputEvents = context.getOutputEvents();
        Paint paint = context.getPaint();
        int lineHeight = context.getLineHeight();
        int maxWidth = context.getMaxWidth();
        String text = context.getText();
        int spacing = context.getSpacing();
        int distance = context.getFadeInMs();
        int animOffset = context.getFadeOutMs();
        int originX = context.getOriginX();
        int textLength = context.getTextLength();
        int layer = context.getLayer();
        context.isEnabled();

        // Any exception is printed and ends the build; events already appended stay in the output
        // list and the event's rectangle and times are left unset.
        try {
            //splic每行歌词
            String lyrics = event.getTextLines().get(0);

            String[] lyricLines = lyrics.split("\\\\N");
            int lyricLinesLength = lyricLines.length; // 行数

            Events[] events = new Events[lyricLinesLength];

            long originStart = event.getTime().getStart();
            // Example: originStart 12345 gives 12*100 + 345 = 1545; end is converted the same way
            // and duration is taken from the converted values.
            long start = (int) (originStart / 1000)* 100 + originStart % 1000;

            long originEnd = event.getTime().getEnd();
            long end = (int) (originEnd / 1000) * 100 + originEnd % 1000;

            long duration = (end - start);
            //没有\N
            if (lyricLinesLength == 1) {
                // A single line keeps its own timing and text, so the original event is used as
                // is.
                events[0] = event;
            } else {

                // Lines are timed consecutively, each starting where the previous one ended.
                long adjStart = start;

                //多行歌词需要手动算分配时间
                for (int i = 0; i < lyricLinesLength; i++) {
                    Events e = new Events();
                    e.setLayer(event.getLayer());
                    e.setEffect(event.getEffect());
                    e.setMarginV(event.getMarginV());
                    e.setMarginR(event.getMarginR());
                    e.setMarginL(event.getMarginL());
                    e.setName(event.getName());
                    String thisLine = lyricLines[i];
                    List<String> newEvents = new ArrayList<>();
                    newEvents.add(thisLine);
                    e.setTextLines(newEvents);

                    //需要手动计算每行歌词的时间
                    String[] tag = thisLine.split("\\{\\\\");
                    int timeAddup = 0;

                    // 累加每个卡拉OK标签的时长
                    for (int t = 1; t < tag.length; t++) {
                        String[] subtag = tag[t].split("[}]");
                        int time = Integer.parseInt(subtag[0].substring(1));
                        timeAddup += time;
                    }

                    long adjEnd = adjStart + timeAddup;

                    ASSTime a_time = new ASSTime(EffectUtils.toAssTime(adjStart), EffectUtils.toAssTime(adjEnd));
                    adjStart = adjEnd;
                    //设置时间
                    e.setTime(a_time);
                    //复制唱词
                    events[i] = e;
                }

            }

            // Scale factor for the random heights relative to a 720-wide layout, e.g. maxWidth
            // 1440 gives 2.0.
            float scaleY = maxWidth / 720F;

            // -1 marks each side as not yet set, so the first syllable initialises it.
            Rect positionRect = new Rect(-1, -1, -1, -1);
            // Both bounds start at the converted times multiplied by 10 and only widen below.
            long minAnimStart = start * 10, maxAnimEnd = end * 10;

            for (int eventIndex = 0; eventIndex < lyricLinesLength; eventIndex++) {

                //获取每个event文字
                Map<Integer, Object> stringHashMap = EffectUtils.splitSyllables(events[eventIndex], paint);
                // The map holds parallel per-syllable lists under keys 0 (start/end pair), 1
                // (text) and 2 (pixel width).
                List<long[]> splices = (List<long[]>) stringHashMap.get(0);
                List<String> characters = (List<String>) stringHashMap.get(1); //每个event字符集合
                List<Integer> textWidths = (List<Integer>) stringHashMap.get(2);

                int lineOffset = maxWidth - animOffset - (lyricLinesLength - 1) * layer;

                //获取文字宽
                int stringPixWidth = 0;
                // Total line width feeds computeStartX so the line's start x accounts for its full
                // width.
                Iterator t = textWidths.iterator();
                while (t.hasNext()) {
                    stringPixWidth += (int) t.next();
                }

                int startX = EffectUtils.computeStartX(lineHeight, spacing, stringPixWidth, originX);

                int prevWidth = 0, prevHeight = 0;
                for (int i = 0, len = splices.size(); i < len; i++) {
                    //获取音频时间
                    long startTime = splices.get(i)[0];
                    long endTime = splices.get(i)[1];
                    int timeDura = (int) (endTime - startTime);
                    String _Text = characters.get(i);
                    int _Width = textWidths.get(i);

                    // Empty syllables produce no events and do not advance prevWidth/prevHeight.
                    if( _Text == null || _Text.isEmpty()) continue;

                    //排版
                    Map<Integer, Integer> nextPos = EffectUtils.layoutSyllable(_Width, layer, prevWidth, prevHeight, startX, 0, textLength, lineOffset, distance, true);
                    //获取到实时位置
                    int horizontalOffset = nextPos.get(0);
                    // Each lyric line is pushed down by a further layer units.
                    int verticalOffset = nextPos.get(1) + layer * eventIndex;

                    //获取事件位置
                    int eLeft = horizontalOffset - (_Width / 2);
                    int eRight = horizontalOffset + (_Width / 2);
                    int eTop = verticalOffset - (layer / 2);
                    int eBottom = verticalOffset + (layer / 2);
                    // Unlike left and right, top stores verticalOffset - layer and bottom stores
                    // verticalOffset, not eTop and eBottom.
                    if (positionRect.left == -1 || positionRect.left > eLeft) {
                        positionRect.left = eLeft;
                    }
                    if (positionRect.right == -1 || positionRect.right < eRight) {
                        positionRect.right = eRight;
                    }
                    if (positionRect.top == -1 || positionRect.top > eTop) {
                        positionRect.top = verticalOffset - layer;
                    }
                    if (positionRect.bottom == -1 || positionRect.bottom < eBottom) {
                        positionRect.bottom = verticalOffset;
                    }
                    // Layout state carried to the next syllable's layoutSyllable call.
                    prevWidth = nextPos.get(2);
                    prevHeight = nextPos.get(3);

                    //额外扩展动画时间
                    minAnimStart = Math.min(minAnimStart, (start - 10) * 10);

                    maxAnimEnd = Math.max(maxAnimEnd, end * 10);

                    // Hue spreads evenly over the line, e.g. len 4 gives 0, 90, 180, 270 degrees.
                    float hsv = i * 1.0F / len * 360.0F;
                    StringBuilder cText = new StringBuilder(70);

                    cText.append(AssTags.alignment(2));
                    cText.append(AssTags.position(horizontalOffset, verticalOffset));
                    cText.append(AssTags.border(0));
                    cText.append(AssTags.shadow(0));
                    // X scale of _Width*100 percent stretches the one-unit-wide drawing to the
                    // syllable's width.
                    cText.append(AssTags.fontScaleX(_Width * 100));
                    long timeAddup = 0;
                    //随机纵向缩放，形成上下跳动
                    for (int t1 = 0; t1 < duration * 10; t1 += duration / lyricLinesLength) {
                        // Grows the bar to a random height up to 3000*scaleY percent over the 100
                        // units before t1.
                        cText.append(AssTags.animate(Math.max(0, t1 - 100), t1, AssTags.fontScaleY((int)(Math.random()*3000*scaleY))));
                        timeAddup = t1 + (duration / lyricLinesLength);
                        // A step running past duration*10 gets 500 extra so the last shrink ends
                        // later.
                        int addup = (int) ((timeAddup > duration * 10) ? timeAddup + 500 : timeAddup);
                        // Then shrinks it to a random height up to 500*scaleY percent until the
                        // next step.
                        cText.append(AssTags.animate(t1, addup, AssTags.fontScaleY((int)(Math.random()*500*scaleY))));
                    }
                    //彩色矢量图块
                    outputEvents.add(EffectUtils.createEvent(0, (start - 10), end, text, "", "0", "0", "0", "", EffectUtils.buildText(
                            cText.append(AssTags.primaryColor(String.format("%06X",Color.HSVToColor(new float[]{hsv, 0.7f, 1})& 0x00ffffff)))
                                    .append(AssTags.fade(0, 300))
                                    .append(AssTags.drawingMode(1))
                                    .toString(), drawingPath, "", "")));

                    //描边底层文字
                    outputEvents.add(EffectUtils.createEvent(1, start, end, text, "", "0", "0", "0", "", EffectUtils.buildText(
                            new StringBuilder(65)
                                    .append(AssTags.alignment(2))
                                    .append(AssTags.position(horizontalOffset, verticalOffset))
                                    .append(AssTags.primaryColor("FF10F3"))
                                    .append(AssTags.border(3))
                                    .append(AssTags.outlineColor("FFFFFF"))
                                    .toString(), characters.get(i), "", "")));


                    // The last syllable ends 15 earlier. Bars sit on layer 0 below the three text
                    // events on layer 1.
                    if (i == splices.size() - 1) endTime -= 15;
                    // The karaoke text events run on the syllable's own times, so the end bound
                    // also covers endTime.
                    maxAnimEnd = Math.max(maxAnimEnd, endTime * 10);

                    //正式文字，支持卡拉OK
                    outputEvents.add(EffectUtils.createEvent(1, startTime, endTime, text, "", "0", "0", "0", "", EffectUtils.buildText(
                            new StringBuilder(115)
                                    .append(AssTags.alignment(2))
                                    .append(AssTags.position(horizontalOffset, verticalOffset))
                                    .append(AssTags.primaryColor("FF10F3"))
                                    .append(AssTags.animate(0, 100,
                                            AssTags.primaryColor("FFFFFF") + AssTags.outlineColor("FFFFFF")))
                                    .append(AssTags.animate(100, timeDura * 10,
                                            AssTags.primaryColor("00FF10F3") + AssTags.outlineColor("00FFFFFF")))
                                    .toString(), characters.get(i), "", "")));
                    //正式文字，支持卡拉OK 粗的
                    outputEvents.add(EffectUtils.createEvent(1, startTime, endTime, text, "", "0", "0", "0", "", EffectUtils.buildText(
                            new StringBuilder(115)
                                    .append(AssTags.alignment(2))
                                    .append(AssTags.position(horizontalOffset, verticalOffset))
                                    .append(AssTags.primaryAlpha(255))
                                    .append(AssTags.backAlpha(255))
                                    .append(AssTags.animate(0, 100,
                                            AssTags.outlineColor("FFFFFF") + AssTags.border(6) + AssTags.blur(4)))
                                    .append(AssTags.animate(100, timeDura * 10,
                                            AssTags.border(5) + AssTags.blur(0)))
                                    .toString(), characters.get(i), "", "")));

                }


            }


            // Written back to the input event, not the per-line events, so callers see one box and
            // time range for all lines.
            event.setPositionRect(positionRect);
            event.setFadeInStartTimeMs(minAnimStart);
            event.setFadeOutEndTimeMs(maxAnimEnd);

        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Output goes only into the context's lists and the input event; nothing is returned.
     */
    @Override
    public void apply(EffectContext context) {
        buildEffect(context);
    }
}
