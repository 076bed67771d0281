/*
 * Copies caption display settings from a JSON string into an existing CaptionConfigEntity, reading
 * every key with opt* defaults so that absent keys do not throw. A null entity makes the call a
 * no-op, and an empty or null string only marks the entity as an empty config. Some raw values are
 * remapped before they are stored. Malformed JSON is printed and leaves the entity unchanged,
 * because all setters run after parsing succeeds.
 */
package cn.norvofen.bigcaption.utils;

import android.text.TextUtils;

import cn.norvofen.bigcaption.models.CaptionConfigEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class CaptionConfigParser {

    public static void applyJsonConfig(String json, CaptionConfigEntity config) {
        if (config == null) {
            return;
        }

        if (TextUtils.isEmpty(json)) {
            config.setEmptyConfig(true);
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(json);
            // optDouble returns NaN for a missing key, so fontSize, marginH, marginV and
            // marginTop2Top become NaN rather than 0 when they are absent.
            float fontSize = (float) jsonObject.optDouble("fontSize");
            int fontFamilyId = jsonObject.optInt("fontFamilyId");
            String fontFamilyName = jsonObject.optString("fontFamilyName");
            int themeId = jsonObject.optInt("themeId");

            boolean centerHorizontal = jsonObject.optBoolean("centerHorizontal");
            double marginH = jsonObject.optDouble("marginH");
            double marginV = jsonObject.optDouble("marginV");

            int fontSizeOnVideoWidth = jsonObject.optInt("fontSizeOnVideoWidth");
            final int effectTypeId = jsonObject.optInt("effectId", 0);
            int lang = jsonObject.optInt("lang");
            boolean isShown = jsonObject.optBoolean("isShown");
            final int musicalId = jsonObject.optInt("musicalId", 0);
            final int karaokeId = jsonObject.optInt("karaokeId", 0);
            final int musicalColorId = jsonObject.optInt("musicalColor", 1375283);
            final int musicalDownColorId = jsonObject.optInt("musicalDownColor", 16590887);
            int dynamicLyricId = jsonObject.optInt("dynamicLyricId", 0);
            // Only for effect type 3, dynamic lyric ids 1001 and 1002 are rewritten to 2000 and
            // 2004; any other id passes through unchanged.
            if(effectTypeId == 3) {
                if(dynamicLyricId == 1001){
                    dynamicLyricId = 2000;
                }else if(dynamicLyricId == 1002){
                    dynamicLyricId = 2004;
                }
            }

            // optBoolean gives false for a missing key, so an absent isShown is forced to true,
            // while an explicit false is kept.
            if (!jsonObject.has("isShown")) {
                isShown = true;
            }

            int famillyLocal =fontFamilyId;
            int effectTypeIdWithKey = effectTypeId;
            int karaokeIdWithKey = karaokeId;
            // Without a musicalId key, a nonzero effectId is treated as a karaoke id: effectId 5
            // stores karaokeId 5 and effectTypeId 1. The dynamic lyric remap above still uses the
            // raw effectId.
            if (!jsonObject.has("musicalId") && effectTypeId != 0) {
                karaokeIdWithKey = effectTypeId;
                effectTypeIdWithKey = 1;
            }
            // Font family ids 1310 through 1360 inclusive are all stored as 1370.
            if(1310 <= famillyLocal && famillyLocal <= 1360){
                famillyLocal = 1370;
            }
            double marginTop2Top = jsonObject.optDouble("marginTop2Top");
            config.setFontSize(fontSize);
            config.setFontFamilyId(famillyLocal);
            config.setFontFamilyName(fontFamilyName);
            config.setThemeId(themeId);
            config.setCenterHorizontal(centerHorizontal);
            config.setMarginH(marginH);
            config.setMarginV(marginV);
            config.setFontSizeOnVideoWidth(fontSizeOnVideoWidth);
            config.setEmptyConfig(false);
            config.setEffectTypeId(effectTypeIdWithKey);
            config.setLang(lang);
            config.setShown(isShown);
            config.setMarginTop2Top(marginTop2Top);
            config.setMusicalId(musicalId);
            config.setKaraokeId(karaokeIdWithKey);
            config.setMusicalColor(musicalColorId);
            config.setMusicalDownColor(musicalDownColorId);
            config.setDynamicLyricId(dynamicLyricId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
