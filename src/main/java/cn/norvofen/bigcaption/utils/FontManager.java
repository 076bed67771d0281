/*
 * Loads the font list from the asset on first use into an ordered map keyed by id, recording for
 * each entry whether its file is already on disk, and answers lookups by font id and by language
 * from that one shared map. All access goes through the lazily created singleton. getFontPath and
 * isFontReady check the disk on every call, so a font file that appears after loading is found
 * without reloading the list. measureFontHeight and the progress/size conversions use the
 * application context, so that context must be set before they are called.
 */
package cn.norvofen.bigcaption.utils;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.models.item.FontItem;
import cn.norvofen.bigcaption.models.style.DstLang;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 字体管理：字体列表来自 asset font/fonts.json，字体文件位于 filesDir/font/<id>.ttf
 * （启动时从 asset 复制，其余的按 fontFileUrl 下载到同一位置）。
 */
public class FontManager {
    private static final String TAG = "FontManager";
    public static final String FONT_DIR = "font";
    public static final String FONT_LIST_JSON = "font/fonts.json";
    /**
     * 繁体字体。旧配置里的 1310~1360 已由 CaptionConfigParser 换成它。
     */
    public static final long TRADITIONAL_FONT_ID = 1370;
    /**
     * Returned by getDefaultFontId for an unknown language.
     */
    public static final long DEFAULT_FONT_ID = 0;
    /**
     * 字号进度条的最小值，与 CaptionFontModel.getMinFontSize 一致（进度 0 对应 9）。
     */
    private static final int MIN_FONT_SIZE = 9;

    /**
     * Created by the first getInstance call and kept for the life of the process.
     */
    private static FontManager mInst;

    /**
     * 按 id 保存的字体，保持 fonts.json 中的顺序。同一个对象交给所有调用者，下载状态随之共享。
     */
    private Map<Long, FontItem> fonts;

    /**
     * Synchronized on the class, so concurrent first calls still share a single instance.
     */
    public synchronized static FontManager getInstance() {
        if (mInst == null) {
            mInst = new FontManager();
        }
        return mInst;
    }

    /**
     * 字体在 ASS 中使用的字号：按该字体的字形度量计算的行高（descent - ascent）。
     */
    public static float measureFontHeight(Paint paint, long fontId) {
        // Works on a copy, so the caller's paint keeps its typeface while its text size is still
        // used for the measurement.
        Paint measurePaint = new Paint(paint);
        String fontPath = getInstance().getFontPath(Application.appContext, fontId);
        // An unknown id or a font file not yet on disk leaves the copied typeface in place.
        if (fontPath != null) {
            measurePaint.setTypeface(Typeface.createFromFile(fontPath));
        }
        Paint.FontMetrics fm = measurePaint.getFontMetrics();
        // ascent is negative, so the difference is the full line height; ascent -28 and descent 7
        // give 35.
        return fm.descent - fm.ascent;
    }

    private synchronized Map<Long, FontItem> getFonts(Context context) {
        // An empty map, such as one left when the very first entry fails, is loaded again on the
        // next call.
        if (fonts == null || fonts.size() == 0) {
            fonts = new LinkedHashMap<>();
            if (context == null) {
                context = Application.appContext;
            }
            try {
                String json = FileUtil.readAssetAsString(context, FONT_LIST_JSON);
                // A missing "fonts" key gives a null array, which fails on length() and ends in
                // the catch with an empty map.
                JSONArray array = new JSONObject(json).optJSONArray("fonts");
                for (int i = 0; i < array.length(); i++) {
                    FontItem item = new Gson().fromJson(array.getJSONObject(i).toString(), FontItem.class);
                    File file = new File(getFontSavePath(item));
                    // 未下载的字体本地路径为 null
                    item.setFontFileLocalPath(file.exists() ? file.getAbsolutePath() : null);
                    // A repeated id replaces the earlier entry's value but keeps that entry's
                    // original position in the map.
                    fonts.put(item.getId(), item);
                }
            } catch (Exception e) {
                Logger.debug(TAG, "load font list failed");
                e.printStackTrace();
            }
        }
        return fonts;
    }

    /**
     * 未知的 id 返回 null。
     */
    public FontItem getFontItem(Context context, long fontId) {
        return getFonts(context).get(fontId);
    }

    /**
     * 字体文件存在时返回其路径，否则返回 null。
     */
    public String getFontPath(Context context, long fontId) {
        FontItem item = getFontItem(context, fontId);
        if (item == null) {
            return null;
        }
        // The path is rebuilt from the id rather than taken from the stored local path, so the
        // answer reflects the disk right now.
        File file = new File(getFontSavePath(item));
        return file.exists() ? file.getAbsolutePath() : null;
    }

    public boolean isFontReady(long fontId) {
        return getFontPath(Application.appContext, fontId) != null;
    }

    public String getFontSavePath(FontItem item) {
        // Depends only on the id: id 1370 gives <filesDir>/font/1370.ttf.
        return Application.appContext.getFilesDir().getAbsolutePath() + "/" + FONT_DIR + "/" + item.getId() + ".ttf";
    }

    /**
     * 繁体字体显示的字幕需要转换为繁体字。
     */
    public boolean isTraditionalFont(Context context, long fontId) {
        // Only the id is compared; the context is not used.
        return fontId == TRADITIONAL_FONT_ID;
    }

    /**
     * 语言的默认字体；语言不在列表中时用默认字体 0。
     */
    public long getDefaultFontId(int langId, List<DstLang> langs) {
        DstLang lang = DstLangUtil.getInstance().findLangById(langId, langs);
        if (lang == null) {
            return DEFAULT_FONT_ID;
        }
        return lang.getDefaultFontID();
    }

    /**
     * 语言可选的字体，顺序与 languages.json 中该语言的 fonts 相同；未知语言返回 null。
     */
    public List<FontItem> getFontList(int langId) {
        DstLang lang = DstLangUtil.getInstance().findLangById(langId, DstLangUtil.getInstance().getDstLangList());
        if (lang == null || lang.getFonts() == null) {
            return null;
        }
        List<FontItem> list = new ArrayList<>();
        // Ids that have no entry in the font list are skipped, so the result can be shorter than
        // the language's list, or empty.
        for (long fontId : lang.getFonts()) {
            FontItem item = getFontItem(Application.appContext, fontId);
            if (item != null) {
                list.add(item);
            }
        }
        return list;
    }

    /**
     * 字号（像素）与进度条位置的换算。进度条的数字是 dp，进度 0 对应 9。
     */
    public float progressToSize(int progress) {
        float density = Application.appContext.getResources().getDisplayMetrics().density;
        // At density 2, progress 0 gives 18 px and progress 11 gives 40 px.
        return (progress + MIN_FONT_SIZE) * density;
    }

    public int sizeToProgress(float size) {
        float density = Application.appContext.getResources().getDisplayMetrics().density;
        // Inverse with rounding: 40 px at density 2 gives 20 - 9 = 11, and sizes below 9 dp give a
        // negative progress.
        return Math.round(size / density) - MIN_FONT_SIZE;
    }
}
