/*
 * Handles one response to the translation status poll. With code 0 and state 1, the first entry of
 * dsts goes to onTranslated. With state 0, a RetryRunnable thread polls the same transKey after
 * 100 ms, so polling continues as long as the server reports state 0. Any other state, an empty or
 * non-string result, or unparsable JSON shows a failure toast, while a non-zero code is only
 * logged and network failures are ignored.
 */
package cn.norvofen.bigcaption.activities.batchedit;

import cn.norvofen.bigcaption.models.item.CaptionItem;
import cn.norvofen.bigcaption.utils.Logger;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

 class TranslationQueryCallback implements Callback<ResponseBody> {
    public final CaptionItem item;

    /**
     * Holds the third constructor argument, which queryTranslationStatus fills with the user
     * token; RetryRunnable passes it back as the token.
     */
    public final String workId;

    public final String transKey;

    public final BatchEditPresenter presenter;

    public TranslationQueryCallback(BatchEditPresenter presenter, CaptionItem item, String workId, String transKey) {
        this.presenter = presenter;
        this.item = item;
        this.workId = workId;
        this.transKey = transKey;
    }


    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        if (response.body() != null) {
            try {
                JSONObject jsonObject = new JSONObject(response.body().string());
                int code = jsonObject.optInt("code", -1);
                String msg = jsonObject.optString("message", "");
                String paramsStr = jsonObject.optString("data", "");
                if (code == 0) {
                    JSONObject dataJson = new JSONObject(paramsStr);
                    int state = dataJson.optInt("state");
                    if (state == 1) {

                        // getJSONArray throws when dsts is missing, which reaches the
                        // JSONException handler and its toast.
                        JSONArray dsts = dataJson.getJSONArray("dsts");
                        if (dsts == null || dsts.length() == 0) {
                            presenter.getView().showToast("翻译失败");
                        } else {
                            // Only the first translated text is used, and only if it is a string.
                            if (dsts.get(0) instanceof String) {
                                String content = (String) dsts.get(0);
                                presenter.getView().onTranslated(item, content, true);
                            } else {
                                presenter.getView().showToast("翻译失败");
                            }
                        }

                    } else if (state == 0) {
                        Thread thread = new Thread(new RetryRunnable(this));
                        thread.start();

                    } else {
                        presenter.getView().showToast("翻译失败");
                    }
                } else {
                    Logger.error("BatchEditPresenter", msg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                presenter.getView().showToast("翻译失败");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {

    }
}
