/*
 * Asks a remote endpoint whether a newer build of the app exists and reports the answer through a
 * listener. The lazily created singleton posts a multipart form with the platform, package name
 * and current version code, then parses the JSON reply in the Retrofit callback. A reply with code
 * 0 stores the check time, then either passes its data object to the listener or, when the check
 * is not passive, shows an up-to-date toast. Every other outcome ends in onError.
 */
package cn.norvofen.bigcaption.checker;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.api.NorvoFenApiAtAdminClient;
import cn.norvofen.bigcaption.utils.AppPreferences;

import java.io.IOException;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UpdateChecker {

    /**
     * The listener may be null; each use is guarded, so a null listener simply drops the result.
     */
    public interface UpdateListener {

        void onNeedUpdate(JSONObject data);

        void onError();

    }

    private static UpdateChecker instance;

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized UpdateChecker getInstance() {
        if (instance == null) {
            instance = new UpdateChecker();
        }
        return instance;
    }

    public void checkUpdate(final Context context, final String tag, final boolean passive, final UpdateListener listener) {
        MultipartBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("platform", "2")
                .addFormDataPart("packageName", "cn.norvofen.bigcaption")
                .addFormDataPart("versionCode", "10020")
                .build();

        new NorvoFenApiAtAdminClient(context).checkUpdate(requestBody).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() != null) {
                    try {
                        // A response body can be read only once, so it is consumed straight into
                        // the JSON parser.
                        JSONObject object = new JSONObject(response.body().string());
                        if (object.optInt("code") == 0) {
                            // 记录最近一次更新检查时间
                            AppPreferences.getInstance(context).setLastAppUpdateCheckTime(System.currentTimeMillis());
                            JSONObject data = object.optJSONObject("data");

                            boolean needUpdate = data.optInt("isNeedUpdate") == 1;
                            if (needUpdate) {
                                if (listener != null) {
                                    listener.onNeedUpdate(data);
                                }
                            } else {
                                if (!passive) {
                                    Toast.makeText(context, context.getString(R.string.version_latest), Toast.LENGTH_SHORT).show();
                                }
                            }
                            // Returning here keeps a handled reply from falling through to onError
                            // below.
                            return;
                        }

                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Reached for a missing body, a nonzero code, or a read or parse exception.
                if (listener != null) {
                    listener.onError();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(tag, "onFailure: ", t);
                if (listener != null) {
                    listener.onError();
                }
            }
        });

    }

}
