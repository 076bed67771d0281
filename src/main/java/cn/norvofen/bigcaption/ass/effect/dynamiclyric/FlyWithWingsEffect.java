/*
 * Turns one karaoke event into a stack of animated ASS subtitle events, one group per syllable.
 * apply hands the context to buildEffect, which splits the karaoke text on \N into per-line events
 * and asks EffectUtils for each line's syllable timings, texts and widths. For every non-empty
 * syllable it lays out a position and emits five events: the glowing syllable, two mirrored
 * flapping note drawings, a ring drawing and a randomly spun wing drawing, plus a lead-in copy of
 * the syllable. Afterwards it writes the overall time span and the union box of all syllables back
 * onto the source karaoke event.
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
 * Effect whose shapes come from the three vector-drawing strings built in the constructor; each is
 * emitted with drawingMode(1), so the renderer draws it as a shape instead of text.
 */
public class FlyWithWingsEffect extends LyricEffect {
    private final String effectName;

    private final String wingPath, ringPath, notePath, accentColor;

    public FlyWithWingsEffect() {
        effectName = "AssEffectFlyWithWings";

        // The path strings use ASS drawing commands (m move, l line, b bezier) in the drawing's
        // own coordinate space. Their scale and placement come from the tags each event puts in
        // front of them.
        wingPath = "m 0 0 l 2 -3 l 9 -7 l 10 -8 l 17 -9 "
                + "b 18 -9 20 -9 20 -6 b 20 -5 19 -5 19 -4 "
                + "b 15 -3 10 -1 6 0 l 0 1 l -3 3";
        ringPath = "m 0 25 b 1 10 50 11 50 25 "
                +         "b 51 40 -1 40 0 25 m 2 23 b -5 38 49 39 49 25 "
                + "b 50 14 6 11 2 23";
        notePath = "m 17 33 b 12 41 6 26 15 24 b 29 25 "
                + "26 50 15 49 b 9 51 -4 41 2 22 b 11 3 28 -2 45 0 "
                + "b 58 3 40 24 31 25 b 52 32 39 42 30 36 b 36 47 31 47 25 40 "
                + "l 25 40 b 26 32 24 22 14 23 b 3 26 11 43 18 35 "
                + "b 18 33 17 33 17 33";

        accentColor = "H00FCFF";
    }

    /**
     * Builds and appends every output event in one pass. Any exception, for example a non-numeric
     * tag value in the multi-line split, is printed and swallowed. Events appended before the
     * failure stay in the output, and the fade times and position box are then not written back to
     * kEvent.
     */
    private void buildEffect(EffectContext context) {
        final KaraokeEvents kEvent = context.getKaraokeEvents();
        final List<Events> subtitles = context.getOutputEvents();
        //  文本和渲染画笔
        final Paint textPaint = context.getPaint();
        final int karaokeHeight = context.getLineHeight(),
                totalWidth = context.getMaxWidth();
        final String text = context.getText();
        //  基本样式值
        final int kSpacing = context.getSpacing();
        final int fade_in = context.getFadeInMs(),
                fade_out = context.getFadeOutMs();
        final int keY = context.getOriginX();
        final int Height = context.getTextLength();

        final int layer = context.getLayer();
        context.isEnabled();
        try {
            // Only the first text line is read; any \N hard breaks inside it define the lines.
            String ktext = kEvent.getTextLines().get(0);

            final int lineCount = ktext.split("\\\\N").length;
            Events[] events = new Events[lineCount];
            // Both bounds are remapped as (ms / 1000) * 100 + ms % 1000, so a start of 12345
            // becomes 12 * 100 + 345 = 1545. These values are the base for every later timing in
            // the method.
            long s_time = (int) (kEvent.getTime().getStart()/1000) * 100 + kEvent.getTime().getStart() % 1000,
                    e_time = (int) (kEvent.getTime().getEnd()/1000) * 100 + kEvent.getTime().getEnd() % 1000;

            // A single line reuses the source event as is, so its own timing applies.
            if (lineCount == 1) events[0] = kEvent;
            else {
                // Split multi-line karaoke into one event per line, each timed by the sum of its \k durations
                String[] tempK;
                // Running clock. Each line starts where the previous one ended, so lines play back
                // to back from s_time.
                long tempInt = s_time;
                for (int iu = 0; iu < lineCount; iu++) {
                    Events ss = new Events();
                    ss.setLayer(kEvent.getLayer());
                    ss.setEffect(kEvent.getEffect());
                    ss.setMarginV(kEvent.getMarginV());
                    ss.setMarginR(kEvent.getMarginR());
                    ss.setMarginL(kEvent.getMarginL());
                    ss.setName(kEvent.getName());
                    String temp = ktext.split("\\\\N")[iu];
                    List<String> list = new ArrayList<>();
                    list.add(temp);
                    ss.setTextLines(list);
                    // Splitting "{\k20}ab{\k35}cd" on "{\" gives "", "k20}ab" and "k35}cd". Each
                    // piece after the first has its text up to "}" taken and its first letter
                    // dropped, leaving 20 and 35, so os = 55. A line without tags sums to 0 and
                    // gets a zero-length time.
                    tempK = temp.split("\\{\\\\");
                    int os = 0;
                    for (int p = 1; p < tempK.length; p++)
                        os += Integer.parseInt(tempK[p].split("[}]")[0].substring(1));

                    tempInt += os;
                    ss.setTime(new ASSTime(EffectUtils.toAssTime(tempInt - os), EffectUtils.toAssTime(tempInt)));
                    events[iu] = ss;
                }
            }

            // -1 on an edge means "not set yet". The first syllable overwrites every edge, and
            // later syllables only widen the box.
            Rect tempRect = new Rect(-1,-1,-1,-1);
            // si and ei become the running earliest start and latest end over all emitted events,
            // scaled by 10. They are tightened through t3, t4 and t5 inside the loop.
            long si = s_time * 10,
                ei = e_time * 10;
            for (int xa = 0; xa < lineCount; xa++) {
                // The returned map holds the per-syllable start and end pair at key 0, the
                // syllable strings at key 1 and the widths at key 2. All three lists are indexed
                // by the same syllable position.
                Map<Integer, Object> map = EffectUtils.splitSyllables(events[xa], textPaint);

                final List<long[]> lists = (List<long[]>) map.get(0);
                final List<String> strings = (List<String>) map.get(1);
                final List<Integer> intent_maps = (List<Integer>) map.get(2);
                // Each extra line takes away one layer of vertical room from the layout limit.
                final int TopMargin = totalWidth - fade_out - (lineCount - 1) * layer;
                int qh = 0;
                // qh is the total width of the line and feeds the start offset used to place the
                // line.
                for (Integer integer : intent_maps)
                    qh += integer;
                int start_Y = EffectUtils.computeStartX(karaokeHeight, kSpacing, qh, keY);

                final int szz = lists.size();
                int os = 0, oi = 0;

                for(int pu = 0; pu < szz ; pu++) {
                    final long karaokeTime = lists.get(pu)[0];
                    final long end_semple_Time = lists.get(pu)[1];
                    final int durationCs = (int) (end_semple_Time - karaokeTime);
                    final String text_temp = strings.get(pu);
                    final int textSemple = intent_maps.get(pu);

                    if (text_temp == null || text_temp.isEmpty()) continue;

                    // Entries 2 and 3 of the result are layout cursors, fed back as os and oi for
                    // the next syllable. Empty syllables skip this call, so they take up no room.
                    Map<Integer, Integer> rect = EffectUtils.layoutSyllable(textSemple, layer, os, oi,  start_Y, 0,  Height, TopMargin, fade_in, true);
                    int randomX = rect.get(0);
                    // Each later line sits one layer lower than the one before it.
                    int randomY = rect.get(1) + layer * xa;

                    if(tempRect.left == -1
                            || tempRect.left > randomX - textSemple / 2) tempRect.left = randomX - textSemple / 2;
                    if(tempRect.right == -1
                            || tempRect.right < randomX + textSemple / 2) tempRect.right = randomX + textSemple / 2;
                    if(tempRect.top == -1
                            || tempRect.top > randomY - layer / 2) tempRect.top = randomY - layer;
                    if(tempRect.bottom == -1
                            || tempRect.bottom < randomY + layer / 2) tempRect.bottom = randomY;

                    os = rect.get(2);
                    oi = rect.get(3);
                    // PHI falls from 1 toward 1/szz across the line; with four syllables it is 1,
                    // 0.75, 0.5 and 0.25. Later it makes earlier syllables' wing and lead-in
                    // events start sooner.
                    float PHI = (1 - (pu * 1f / szz));
                    //  Main Drawer
                    StringBuilder store = new StringBuilder(140);
                    store.append(AssTags.alignment(2));
                    store.append(AssTags.primaryColor("FF10F3"));
                    store.append(AssTags.outlineColor("FFFFFF"));
                    store.append(AssTags.border(2));
                    store.append(AssTags.moveTimed(randomX, randomY, randomX - 50, randomY - 50, 0, 0));
                    store.append(AssTags.animate(0,25, AssTags.blur(10) + AssTags.border(3)));
                    // durationCs * 10 turns the syllable length into animation milliseconds, so
                    // the rotation and glow last for the whole syllable.
                    store.append(AssTags.animate(25,durationCs * 10, AssTags.rotationZ(5.0) + AssTags.blur(10) + AssTags.border(5)));
                    // The main syllable shows from 2 before its karaoke time until 50 after its
                    // end. A negative start is clamped to 0 through sign.
                    long st = karaokeTime - 2;
                    long et = end_semple_Time + 50;
                    int sign = st < 0 ? -1 : (st == 0 ? 0 : 1);
                    subtitles.add(EffectUtils.createEvent(2,  sign < 0 ? 0 : st, et, text, "", "0", "0", "0", "",
                            EffectUtils.buildText(store.toString(), strings.get(pu),"","")));

                    store.delete(0,store.length());

                    // Two mirrored notes flapping beside the syllable
                    StringBuilder record = new StringBuilder(790);
                    record.append(AssTags.alignment(1));
                    record.append(AssTags.rotationZ(10.0));
                    record.append(AssTags.fade(0,200));
                    // The right-hand note is anchored at the syllable's right edge, half a layer
                    // above it, and drifts up and left by 50 like the text.
                    record.append(AssTags.moveTimed(randomX + textSemple/2, randomY - layer / 2, randomX + textSemple/2 - 50, randomY - 50 - layer / 2, 0, 0));
                    record.append(AssTags.shadow(1f));
                    record.append(AssTags.blur(0));
                    //  边框样式
                    record.append(AssTags.border(1));
                    record.append(AssTags.outlineColor("000000"));
                    record.append(AssTags.shadowColor("000000"));
                    record.append(AssTags.primaryColor("FFFFFF"));
                    // Scales the note to the syllable width with integer division: a width of 36
                    // gives 36 * 70 / 72 = 35.
                    record.append(AssTags.fontScale(textSemple * 70 / 72));

                    StringBuilder record2 = new StringBuilder(790);
                    record2.append(AssTags.alignment(1));
                    record2.append(AssTags.rotationZ(-10.0));
                    record2.append(AssTags.rotationY(180.0));
                    record2.append(AssTags.fade(0,200));
                    // The left note uses the mirrored anchor at the left edge. Its 180-degree Y
                    // rotation flips the drawing so the two notes face each other.
                    record2.append(AssTags.moveTimed(randomX - textSemple/2, randomY - layer / 2, randomX - textSemple/2 - 50, randomY - 50 - layer / 2, 0, 0));
                    record2.append(AssTags.shadow(1f));
                    record2.append(AssTags.blur(0));
                    //  边框样式
                    record2.append(AssTags.border(1));
                    record2.append(AssTags.outlineColor("000000"));
                    record2.append(AssTags.shadowColor("000000"));
                    record2.append(AssTags.primaryColor("FFFFFF"));
                    record2.append(AssTags.fontScale(textSemple * 70 / 72));

                    // One 100 ms window per 10 units of duration, with the pose alternating each
                    // window to make the flap. A durationCs of 35 gives 3 windows covering 0 to
                    // 300 ms, and a duration under 10 gives no flapping.
                    for(int j = 0; j < durationCs/10; j++) {
                        record.append(AssTags.animate(j * 100,j * 100 + 100, AssTags.rotationY((j % 2 == 0 ? -80.0 : 0.0))));
                        record2.append(AssTags.animate(j * 100,j * 100 + 100, AssTags.rotationY((j % 2 == 0 ? 250.0 : 180.0))));
                    }
                    record2.append(AssTags.drawingMode(1));
                    record.append(AssTags.drawingMode(1));
                    // Widens the overall span with this syllable's main and note events.
                    long t3 = Math.min((sign < 0 ? 0 : st) * 10, si);
                    long t4 = Math.max(et * 10, ei);
                    subtitles.add(EffectUtils.createEvent(1, sign < 0 ? 0 : st, et, text, "", "0", "0", "0", "",
                            EffectUtils.buildText(record.toString(), notePath,"","")));
                    subtitles.add(EffectUtils.createEvent(1, sign < 0 ? 0 : st, et, text, "", "0", "0", "0", "",
                            EffectUtils.buildText(record2.toString(), notePath,"","")));
                    record2.delete(0,record2.length());
                    record.delete(0,record2.length());

                    // Ring above the syllable
                    StringBuilder storeG = new StringBuilder(240);
                    storeG.append(AssTags.rotationZ(5.0));
                    storeG.append(AssTags.fontScaleX(textSemple*100/72));
                    storeG.append(AssTags.fontScaleY(textSemple * 50/72));
                    storeG.append(AssTags.alignment(2));
                    storeG.append(AssTags.border(2));
                    storeG.append(AssTags.fade(0,300));
                    // The ring sits 10 above the top of the syllable box and moves with the same
                    // up-left drift.
                    storeG.append(AssTags.moveTimed(randomX, randomY - layer - 10, randomX - 50,
                            (randomY - layer) - 60, 0, 0));
                    storeG.append(AssTags.blur(1));
                    //  边框样式
                    storeG.append(AssTags.outlineColor("00FCFF"));
                    storeG.append(AssTags.primaryColor("C7FEFF"));
                    storeG.append(AssTags.drawingMode(1));
                    subtitles.add(EffectUtils.createEvent(1, sign < 0 ? 0 : st, et, text, "", "0", "0", "0", "",
                            EffectUtils.buildText(storeG.toString(), ringPath,"","")));
                    storeG.delete(0,storeG.length());

                    // Randomly rotated wing flying into the syllable
                    StringBuilder storeL = new StringBuilder(520);
                    // Math.random makes each run's wing start offset, in the range -50 to 50, and
                    // spin angles, in the range -700 to 700 degrees, different, so output is not
                    // repeatable.
                    double cacEdTurn = -(Math.random() * 100);
                    int mulx = (int) (Math.random() * 100 - 50);
                    int mulY = (int) (Math.random() * 100 - 50);
                    String additional = AssTags.fontScale(90);
                    int turn0 = (int) (Math.random() * 1400 - 700);
                    int turn1 = (int) (Math.random() * 1400 - 700);
                    int turn2 = (int) (Math.random() * 1400 - 700);
                    additional += AssTags.rotationZ(turn0);
                    additional += AssTags.rotationX(turn1);
                    additional += AssTags.rotationY(turn2);
                    additional += AssTags.fade(0,500);
                    storeL.append(AssTags.fade(0,100));
                    storeL.append(AssTags.primaryColor("FFFFFF"));
                    storeL.append(AssTags.blur(1));
                    storeL.append(AssTags.outlineColor("FFFFFF"));
                    //  边框样式
                    storeL.append(AssTags.border(2));
                    storeL.append(AssTags.fontScaleX(50));
                    storeL.append(AssTags.fontScaleY(50));
                    storeL.append(AssTags.alignment(2));
                    storeL.append(AssTags.rotationZ((int) (cacEdTurn)));
                    storeL.append(AssTags.moveTimed(randomX - mulx, randomY - mulY, randomX, randomY, 0, 0));
                    storeL.append(AssTags.fade(230,0));
                    // The spin and fade-out are spread over the whole event's length, (e_time -
                    // s_time) * 10.
                    storeL.append(AssTags.animate(0,((int)(e_time - s_time)) * 10, additional));
                    storeL.append(AssTags.drawingMode(1));
                    // The wing starts before the line's start by up to 90 scaled by PHI and ends
                    // 40 * PHI after the syllable's karaoke time. For s_time 1545 and the first
                    // syllable, that is 1455 to karaokeTime + 40.
                    st = s_time - (int)(90 * PHI);
                    st = st < 0 ? 0 : st;
                    et = karaokeTime + (int)(40 * PHI);
                    long t5 = Math.min(st * 10, t3);
                    ei = Math.max(et * 10, t4);
                    subtitles.add(EffectUtils.createEvent(1, st, et, text, "", "0", "0", "0", "",
                            EffectUtils.buildText(storeL.toString(), wingPath,"","")));
                    storeL.delete(0,storeL.length());

                    // Syllable lead-in before its karaoke time
                    StringBuilder storeK = new StringBuilder(140);
                    storeK.append(AssTags.alignment(2));
                    storeK.append(AssTags.primaryColor("FFFFFF"));
                    storeK.append(AssTags.outlineColor("FFFFFF"));
                    storeK.append(AssTags.shadowColor("FFFFFF"));
                    storeK.append(AssTags.border(1));
                    storeK.append(AssTags.blur(4));
                    // The lead-in copy slides 10 right and down into place, from 100 to 400 ms,
                    // while fading its fill to black. It runs from before the line's start until
                    // the syllable's karaoke time, when the main event takes over.
                    storeK.append(AssTags.moveTimed(randomX + 10, randomY + 10, randomX, randomY, 100, 400));
                    storeK.append(AssTags.fade(230,0));
                    storeK.append(AssTags.animate(0,400, AssTags.border(0) + AssTags.primaryColor("000000")));
                    st = s_time - (int)(40 * PHI);
                    st = st < 0 ? 0 : st;
                    et = karaokeTime;
                    si = Math.min(st * 10, t5);
                    subtitles.add(EffectUtils.createEvent(1, st, et, text, "", "0", "0", "0", "",
                            EffectUtils.buildText(storeK.toString(), strings.get(pu),"","")));
                    storeK.delete(0,storeK.length());
                }
            }
            // Writes back the widest span across all events and the union box. This only happens
            // when no exception was thrown.
            kEvent.setFadeInStartTimeMs(si);
            kEvent.setFadeOutEndTimeMs(ei);
            kEvent.setPositionRect(tempRect);
        }catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Entry point required by LyricEffect. All of the work happens in buildEffect on the given
     * context.
     */
    @Override
    public void apply(EffectContext context) {
        buildEffect(context);
    }
}
