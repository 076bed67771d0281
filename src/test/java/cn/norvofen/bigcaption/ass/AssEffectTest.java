package cn.norvofen.bigcaption.ass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;

import cn.norvofen.bigcaption.AppTestBase;
import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.activities.clipvideo.Project;
import cn.norvofen.bigcaption.ass.effect.dynamiclyric.EffectContext;
import cn.norvofen.bigcaption.ass.effect.dynamiclyric.EffectDispatcher;
import cn.norvofen.bigcaption.ass.subtitle.ass.ASSSub;
import cn.norvofen.bigcaption.ass.subtitle.ass.ASSTime;
import cn.norvofen.bigcaption.ass.subtitle.ass.Events;
import cn.norvofen.bigcaption.ass.subtitle.ass.KaraokeEvents;
import cn.norvofen.bigcaption.ass.subtitle.ass.ScriptInfo;
import cn.norvofen.bigcaption.ass.subtitle.ass.V4Style;
import cn.norvofen.bigcaption.utils.DynamicLyricUtil;
import cn.norvofen.bigcaption.utils.KaraokeUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class AssEffectTest extends AppTestBase {

    /** A caption line as ExportVideoActivity.AssExportTask makes it: times in its s*1000 + cs form. */
    static KaraokeEvents line(int startMs, int endMs, String text, Paint paint) {
        KaraokeEvents e = new KaraokeEvents();
        e.getTime().setStart(startMs / 1000 * 1000 + startMs % 1000 / 10);
        e.getTime().setEnd(endMs / 1000 * 1000 + endMs % 1000 / 10);
        e.setTextLines(new ArrayList<>(Collections.singletonList(
                KaraokeUtil.buildKaraokeText(2, paint, 307, text, startMs, endMs, new ArrayList<>()))));
        return e;
    }

    @Test
    public void dynamicLyricScriptRendersWithFfmpeg() throws Exception {
        Project.firstLaunch();
        DynamicLyricUtil.getInstance().loadDynamicLyricItems(Application.appContext);
        Paint paint = new Paint();
        paint.setTextSize(24);
        ASSSub ass = new ASSSub();
        ScriptInfo info = new ScriptInfo();
        info.setScriptType("v4.00+");
        info.setPlayResX(320);
        info.setPlayResY(240);
        ass.setScriptInfo(info);
        V4Style style = new V4Style();
        style.setFontname("DejaVu Serif");
        style.setFontsize(24);
        ass.setStyle(Collections.singletonList(style));
        StringBuilder script = new StringBuilder(ass.toString());
        // Built as AssExportTask builds it for a 320x240 export, centred.
        EffectContext.Builder context = new EffectContext.Builder().setPaint(paint).setRatio(0.8)
                .setLineHeight(320).setMaxWidth(240).setText("Default").setSpacing(2).setFadeInMs(0)
                .setFadeOutMs(24).setTextLength(2).setFontName("FFFFFF").setStyle("FFFFFF")
                .setEffectName("000000").setTag("000000").setLayer(24).setEnabled(true);
        int lines = 0;
        for (KaraokeEvents caption : new KaraokeEvents[]{line(100, 900, "第一句", paint), line(1000, 1800, "第二句", paint)}) {
            List<Events> out = new ArrayList<>();
            EffectDispatcher.apply(2004, context.setKaraokeEvents(caption).setOutputEvents(out).build());
            for (Events e : out) {
                script.append(e).append('\n');
                lines++;
            }
        }
        assertTrue(lines >= 2);
        File file = new File(Application.appContext.getCacheDir(), "effect.ass");
        Files.write(file.toPath(), script.toString().getBytes(StandardCharsets.UTF_8));
        File frame = new File(Application.appContext.getCacheDir(), "frame.png");
        Process p = new ProcessBuilder("ffmpeg", "-hide_banner", "-v", "error", "-y", "-f", "lavfi",
                "-i", "color=c=black:s=320x240:d=2", "-ss", "0.5", "-vf", "ass=" + file.getPath(),
                "-frames:v", "1", frame.getPath()).redirectErrorStream(true).start();
        String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(log, 0, p.exitValue());
        assertEquals("", log.trim());
        assertTrue(frame.length() > 0);
    }

    @Test
    public void assTimesAtTheirEdges() {
        // Values hold whole seconds in the thousands and hundredths below them.
        assertEquals("0:00:00.00", ASSTime.format(0));
        assertEquals("0:00:00.00", ASSTime.format(-5));
        assertEquals("0:00:00.01", ASSTime.format(1));
        assertEquals("0:00:59.99", ASSTime.format(59099));
        assertEquals("0:01:00.00", ASSTime.format(60000));
        assertEquals("0:59:59.99", ASSTime.format(3599099));
        assertEquals("1:00:00.00", ASSTime.format(3600000));
        assertEquals("10:00:00.50", ASSTime.format(36000050));
        Events e = new Events("Default", new ASSTime(12034, 13000), Collections.singletonList("a"));
        assertEquals("Dialogue: 0,0:00:12.34,0:00:13.00,Default,,0,0,0,,a", e.toString());
    }
}
