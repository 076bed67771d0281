/*
 * Inspects every HTTP response body as JSON and reacts to a few business error codes in it: -1001
 * clears the local session and opens the login screen, -1003 runs an update check that may open
 * the update screen, and -1004 shows the server's message in a dialog. The response itself is
 * handed back to the caller as received, so these reactions run alongside normal response
 * handling. What each branch can do depends on the kind of context given at construction.
 */
package cn.norvofen.bigcaption.api.interceptor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.AppUpdateActivity;
import cn.norvofen.bigcaption.activities.login.OneKeyLoginActivity;
import cn.norvofen.bigcaption.activities.main.MainActivity;
import cn.norvofen.bigcaption.activities.splash.SplashActivity;
import cn.norvofen.bigcaption.checker.UpdateChecker;
import cn.norvofen.bigcaption.extendview.CommonDialog;
import cn.norvofen.bigcaption.manager.AccountManager;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenExpiredInterceptor implements Interceptor {

    private static final String TAG = "TokenExpiredInterceptor";

    /**
     * Used to start activities and, when it is an Activity, to finish it or reach its UI thread;
     * only the -1001 branch checks it for null.
     */
    private Context mContext;

    public TokenExpiredInterceptor(Context context) {
        this.mContext = context;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);

        // peekBody reads a copy without consuming the real body, so callers can still read it;
        // Long.MAX_VALUE buffers the whole body in memory.
        ResponseBody responseBody = response.peekBody(Long.MAX_VALUE);
        String body = responseBody.string();
        try {
            JSONObject result = new JSONObject(body);
            // A missing or non-integer "code" gives -1, which matches no branch, so the response
            // passes through untouched; a non-JSON body throws and is only logged below.
            int code = result.optInt("code", -1);
            final String msg = result.optString("message", "");

            if (code == -1001) {
                if (mContext != null) {
                    AccountManager.getInstance().clearLocalSession(mContext);

                    // 跳转到登录界面
                    Intent intent = new Intent(mContext, OneKeyLoginActivity.class);
                    // NEW_TASK lets the start succeed when mContext is not an Activity, such as an
                    // application context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);

                    // The current screen is closed so the user lands on login, except
                    // MainActivity, which stays open underneath.
                    if (mContext instanceof Activity && !(mContext instanceof MainActivity)) {
                        ((Activity) mContext).finish();
                    }
                }
            }
            // 版本更新
            else if (code == -1003) {
                // No update check is started from here while the context is the splash screen.
                if (!(mContext instanceof SplashActivity)) {
                    UpdateChecker.getInstance().checkUpdate(mContext, TAG, false, new UpdateChecker.UpdateListener() {
                        @Override
                        public void onNeedUpdate(JSONObject data) {
                            // 提醒升级
                            Intent i = new Intent(mContext, AppUpdateActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            // The update data travels as a JSON string, so the receiving activity
                            // must parse it back.
                            i.putExtra("app-update-info", data.toString());
                            mContext.startActivity(i);
                        }

                        @Override
                        public void onError() {
                        }
                    });
                }
            }
            // 显示服务端返回的提示信息
            else if (code == -1004) {
                // Interceptors run on a network thread, so the dialog is built through
                // runOnUiThread; with a non-Activity context no dialog is shown.
                if (mContext instanceof Activity) {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final CommonDialog dialog = new CommonDialog(mContext, R.layout.dialog_common);
                            dialog.setContent(msg);
                            dialog.setRightText(R.string.i_know);
                            dialog.hideLeftButton();
                            dialog.setRightOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.setLeftOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.setDeleteOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        }
                    });
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returned unmodified in every branch, including after a JSON parse failure.
        return response;
    }
}
