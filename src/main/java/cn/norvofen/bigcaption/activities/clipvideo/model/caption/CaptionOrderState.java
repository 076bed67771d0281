/*
 * Holds the caption language settings for a primary and an alternative track, and fills the
 * primary ones from the server's order detail. loadOrderDetail first needs a local Works record
 * for the order id. It then posts the id with the user token and, on success, stores the language
 * and display mode in the fields. It reports the resulting language, or -1, through the caller's
 * callback. The getters and setLangFor read and write the same fields by the alt flag, and
 * normalizeLang maps the placeholder values to a usable language.
 */
package cn.norvofen.bigcaption.activities.clipvideo.model.caption;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.api.NorvoFenApiClient;
import cn.norvofen.bigcaption.db.DBManager;
import cn.norvofen.bigcaption.db.Works;
import cn.norvofen.bigcaption.models.OrderEntity;
import cn.norvofen.bigcaption.models.style.DstLang;
import cn.norvofen.bigcaption.utils.AppPreferences;
import cn.norvofen.bigcaption.utils.DstLangUtil;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.functions.Action1;

public class CaptionOrderState {
    /**
     * Both languages start at -1, the same value the load callback reports on failure, until a
     * load or setLangFor changes them.
     */
    private int lang = -1;
    private int altLang = -1;
    private int display;
    private int altDisplay;

    public int getDisplayLang(boolean alternative) {
        return alternative ? altDisplay : display;
    }

    public List<DstLang> getDstLangs() {
        return DstLangUtil.getInstance().getDstLangList();
    }

    public int getLangFor(boolean alt) {
        return alt ? altLang : lang;
    }

    /**
     * If no Works record exists for orderId, this returns without calling action at all, so a
     * caller must not rely on the callback to stop waiting.
     */
    public void loadOrderDetail(long orderId, Action1<Integer> action) {
        Map m = new HashMap<>();
        m.put("orderId", orderId);
        Works works = DBManager.getInstance().queryWorksById(orderId);
        if (works == null) {
            return;
        }
        // The request body is the JSON object {"orderId": <orderId>} built from the map above.
        RequestBody rb = RequestBody.create(MediaType.parse("application/json"), new JSONObject(m).toString());
        NorvoFenApiClient.getInstance().orderDetail(AppPreferences.getInstance(Application.appContext).getUserToken(), rb).enqueue(new Callback<ResponseBody>() {
            @Override // retrofit2.Callback
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        int code = jsonObject.optInt("code", -1);
                        if (code == 0) {
                            String order = jsonObject.getJSONObject("data").optString("order");
                            OrderEntity orderEntity = new Gson().fromJson(order, OrderEntity.class);
                            if (orderEntity == null) {
                                throw new JSONException("order is empty");
                            }
                            // 999 is the language kept unless recoType is 1 or 5; normalizeLang
                            // later turns 999 into 1.
                            int lang = 999;
                            if (orderEntity.getRecoType() == 1 || orderEntity.getRecoType() == 5) {
                                lang = orderEntity.getLang();
                            }
                            int sub = orderEntity.getLangDisplay();
                            // Any lastEditTime of zero or more overrides the server's display
                            // value with 1; for example, a lastEditTime of 0 still forces sub = 1.
                            if (works.getLastEditTime() >= 0) {
                                sub = 1;
                            }
                            // Only the primary lang and display are written here; the alternative
                            // fields keep whatever they held.
                            CaptionOrderState.this.lang = lang;
                            CaptionOrderState.this.display = sub;
                            action.call(CaptionOrderState.this.lang);
                            return;
                        }
                    } catch (IOException | JSONException | JsonParseException e) {
                        e.printStackTrace();
                    }
                }
                // Reached when the body is null, the code is not 0, or reading or parsing failed.
                action.call(-1);
            }

            @Override // retrofit2.Callback
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                action.call(-1);
            }
        });
    }

    public void setLangFor(int lang, boolean alt) {
        if (alt) {
            this.altLang = lang;
        } else {
            this.lang = lang;
        }
    }

    /**
     * Maps the placeholders 999 and 0 to 1 and passes every other value through: 999 gives 1, 0
     * gives 1, 3 gives 3.
     */
    public int normalizeLang(int lang) {
        if (lang == 999 || lang == 0) {
            return 1;
        }
        return lang;
    }
}
