// Stand-in for ffmpeg-kit's FFmpegKitConfig (com.arthenica ffmpeg-kit is served by no registry):
// runs sessions, keeps the running ones for cancel, and hands the font directory to the ffmpeg
// child processes through a fontconfig file, so the ass filter (libass) finds the app's fonts.
package com.arthenica.ffmpegkit;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FFmpegKitConfig {
    private static final Set<AbstractSession> running = ConcurrentHashMap.newKeySet();
    private static final ExecutorService asyncExecutor = Executors.newFixedThreadPool(10, r -> {
        Thread thread = new Thread(r, "ffmpeg-kit-async");
        thread.setDaemon(true);
        return thread;
    });
    private static volatile String fontConfigFile;

    /** Runs the session on the calling thread until ffmpeg ends. */
    public static void ffmpegExecute(FFmpegSession session) {
        running.add(session);
        try {
            session.execute();
        } finally {
            running.remove(session);
        }
    }

    static void asyncFFmpegExecute(FFmpegSession session) {
        asyncExecutor.execute(() -> {
            ffmpegExecute(session);
            FFmpegSessionCompleteCallback callback = session.getCompleteCallback();
            if (callback != null) {
                callback.apply(session);
            }
        });
    }

    static void cancelAll() {
        for (AbstractSession session : running) {
            session.cancel();
        }
    }

    /**
     * Writes cacheDir/fontconfig/fonts.conf naming fontDirectoryPath (and the system fonts) and
     * points later ffmpeg processes at it. fontNameMapping maps a family name the subtitles ask
     * for to a family present in the directory; it may be null.
     */
    public static void setFontDirectory(Context context, String fontDirectoryPath, Map<String, String> fontNameMapping) {
        File dir = new File(context.getCacheDir(), "fontconfig");
        dir.mkdirs();
        File conf = new File(dir, "fonts.conf");
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\"?>\n<!DOCTYPE fontconfig SYSTEM \"fonts.dtd\">\n<fontconfig>\n");
        xml.append("    <dir>").append(escape(fontDirectoryPath)).append("</dir>\n");
        xml.append("    <include ignore_missing=\"yes\">/etc/fonts/fonts.conf</include>\n");
        if (fontNameMapping != null) {
            for (Map.Entry<String, String> entry : fontNameMapping.entrySet()) {
                xml.append("    <match target=\"pattern\"><test qual=\"any\" name=\"family\"><string>")
                        .append(escape(entry.getKey()))
                        .append("</string></test><edit name=\"family\" mode=\"assign\" binding=\"same\"><string>")
                        .append(escape(entry.getValue()))
                        .append("</string></edit></match>\n");
            }
        }
        xml.append("</fontconfig>\n");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(conf), StandardCharsets.UTF_8)) {
            writer.write(xml.toString());
            fontConfigFile = conf.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static void applyEnvironment(Map<String, String> environment) {
        if (fontConfigFile != null) {
            environment.put("FONTCONFIG_FILE", fontConfigFile);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
