/*
 * Loads the target languages from the font/languages.json asset once and keeps them in a lazily
 * created singleton, while findLangById searches any list it is given by numeric id.
 */
package cn.norvofen.bigcaption.utils;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.models.style.DstLang;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DstLangUtil {

    private static DstLangUtil mInst;

    public static final int TYPE_SRC = 1;
    public static final int TYPE_DST = 2;

    private List<DstLang> langList;

    /**
     * Synchronized so two threads calling at the same time cannot each create an instance;
     * getDstLangList itself is not synchronized.
     */
    public synchronized static DstLangUtil getInstance() {
        if (mInst == null) {
            mInst = new DstLangUtil();
        }
        return mInst;
    }

    /**
     * Linear scan that returns the first entry whose id matches, or null for a null or empty list
     * or when nothing matches.
     */
    public DstLang findLangById(int langId, List<DstLang> fontLanguageList) {
        if (fontLanguageList == null || fontLanguageList.size() == 0) {
            return null;
        }
        for (int i = 0; i < fontLanguageList.size(); i++) {
            if (fontLanguageList.get(i).getId() == langId) {
                return fontLanguageList.get(i);
            }
        }
        return null;
    }


    /**
     * An empty cached list counts as not loaded, so a missing asset or a failure before the first
     * entry makes the next call read the file again, while a failure after some entries keeps that
     * partial list.
     */
    public List<DstLang> getDstLangList() {
        if (langList == null || langList.size() == 0) {
            langList = new ArrayList<>();
            try {
                String result = FileUtil.readAssetAsString(Application.appContext, "font/languages.json");
                if (result == null) {
                    LogUtils.logMessage("DstLangUtil", "getDstLangList = null");
                    return langList;
                }
                //解析json
                JSONObject jsonObject = new JSONObject(result);
                // optJSONArray returns null when the key is absent, so length() then throws and
                // the catch leaves the list empty.
                JSONArray languagesArray = jsonObject.optJSONArray("languages");
                for (int i = 0; i < languagesArray.length(); i++) {
                    JSONObject languageObject = languagesArray.getJSONObject(i);
                    DstLang dstLang = new Gson().fromJson(languageObject.toString(), DstLang.class);
                    langList.add(dstLang);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return langList;
    }
}
