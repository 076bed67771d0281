/*
 * Runs a one-tap phone-number login through the gateway auth SDK and sends the user to
 * LoginActivity when most steps fail. onCreate builds a blocking loading dialog and asks the
 * backend for an SDK key. The reply, or encodedSecret, goes to initAuthHelper, which sets up
 * PhoneNumberAuthHelper, pre-fetches the number and calls showAuthPage to request a login token. A
 * token with code "600000" goes to performOneKeyLogin, which trades it with the backend and saves
 * the account; fetchUserVipInfo then stores VIP data and finishes the activity. Every callback
 * shares loadingDialog, so initLoadingDialog must run before any request starts.
 */
package cn.norvofen.bigcaption.activities.login;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.core.content.ContextCompat;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.BaseActivity;
import cn.norvofen.bigcaption.api.NorvoFenApiClient;
import cn.norvofen.bigcaption.db.DBManager;
import cn.norvofen.bigcaption.manager.AccountManager;
import cn.norvofen.bigcaption.utils.AppUtils;
import cn.norvofen.bigcaption.utils.WindowUtils;
import cn.norvofen.bigcaption.utils.VipUtil;
import cn.norvofen.bigcaption.utils.WebUrlBuilder;

import com.google.gson.Gson;
import com.mobile.auth.gatewayauth.AuthRegisterXmlConfig;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.AuthUIControlClickListener;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.PreLoginResultListener;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.TokenRet;
import com.mobile.auth.gatewayauth.ui.AbstractPnsViewDelegate;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Activity that owns the SDK helper, its token listener and the one loading dialog that every
 * network step shows and dismisses.
 */
public class OneKeyLoginActivity extends BaseActivity {
    private static final String TAG = "OneKeyLoginActivity";
    /**
     * Stays null until initAuthHelper runs after the key request, which is why dismissAndFinish,
     * switchToLoginActivity and onDestroy check it for null.
     */
    private PhoneNumberAuthHelper authHelper;
    /**
     * The same listener instance is handed to both getInstance and setAuthListener, and onDestroy
     * clears it.
     */
    private TokenResultListener tokenListener;
    /**
     * Callbacks test isShowing before dismissing, so several paths can try to close it without
     * error.
     */
    private Dialog loadingDialog;
    private Dialog extraDialog;

    /**
     * Fallback SDK key, used when the key reply has a non-zero code or no data object, and
     * whenever initAuthHelper gets a null or empty key.
     */
    private final String encodedSecret = "YOUR_PNVS_SECRET_KEY";

    private boolean initialized = false;
    private boolean finished = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one_key_login);
        Window window = getWindow();
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorFullBlack));
        // already logged in
        if (AccountManager.userId != -1L) {
            // A userId other than -1 ends the screen at once, before the dialog or helper exist;
            // dismissAndFinish null-checks both for this case.
            dismissAndFinish();
            return;
        }
        // Must come before fetchSecretCode, which calls isShowing and show on the dialog straight
        // away.
        initLoadingDialog();
        fetchSecretCode();
        setPermissionState(false, false, null);
        setCanResume(false);
    }

    /**
     * Closes the dialog and the SDK page if present, then finishes without opening another screen;
     * used after login, on token-failure code "700000" and when already logged in.
     */
    private void dismissAndFinish() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        if (authHelper != null) {
            authHelper.quitLoginPage();
        }

        finish();
    }

    /**
     * Requests the SDK key. A body with code 0 and a data object passes pnvsSecretKey on; any
     * other parsed code passes encodedSecret; a null body, unreadable JSON or a network failure
     * opens LoginActivity instead.
     */
    private void fetchSecretCode() {
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
        NorvoFenApiClient.getInstance().getOneKeyLoginSecretCode().enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (null != response.body()) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        int code = jsonObject.optInt("code", -1);
                        JSONObject data = jsonObject.optJSONObject("data");
                        if (code == 0 && data != null) {
                            // optString gives "" when the field is missing, and initAuthHelper
                            // then swaps that for encodedSecret.
                            String pnvsSecretKey = data.optString("pnvsSecretKey");
                            // initAuthHelper is posted to the UI thread because it creates the SDK
                            // helper and later shows dialogs and toasts.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    initAuthHelper(pnvsSecretKey);
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    initAuthHelper(encodedSecret);
                                }
                            });
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        switchToLoginActivity();
                    }
                } else {
                    switchToLoginActivity();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                switchToLoginActivity();
            }
        });
    }

    /**
     * Loads VIP info with the account token just saved. Only code 0 with a data object saves
     * anything, but every outcome, including bad JSON or a network failure, ends in
     * dismissAndFinish, so a VIP failure does not undo the login.
     */
    private void fetchUserVipInfo(String token) {
        NorvoFenApiClient api = NorvoFenApiClient.getInstance();
        api.getUserVipInfo(token).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                if (response.body() != null) {
                    try {
                        JSONObject data = new JSONObject(response.body().string());
                        int code = data.optInt("code", -1);
                        JSONObject vipInfo = data.optJSONObject("data");
                        if (code == 0 && vipInfo != null) {
                            // Saves the data object as its raw JSON string.
                            VipUtil.saveVipInfo(vipInfo.toString());
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
                dismissAndFinish();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                dismissAndFinish();
            }
        });
    }

    /**
     * Transparent window background; back press and outside touches cannot close it, so only code
     * paths dismiss it.
     */
    private void initLoadingDialog() {
        loadingDialog = new Dialog(this);
        loadingDialog.setContentView(R.layout.dialog_loading);
        loadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * 初始化免密登陆
     */
    private void initAuthHelper(String secretCode) {
        // Token results arrive as JSON strings and are parsed into TokenRet with Gson. Code
        // "600001" only hides the loading dialog and leaves the auth page up; "600000" hands the
        // token to performOneKeyLogin; any other code hides the dialog and shows the SDK message.
        // Parse errors are printed and otherwise ignored.
        tokenListener = new TokenResultListener() {
            @Override
            public void onTokenSuccess(final String ret) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        logMessage("onTokenSuccess:" + ret);
                        try {
                            TokenRet tokenRet = new Gson().fromJson(ret, TokenRet.class);
                            if (tokenRet != null) {
                                String code = tokenRet.getCode();
                                if (code.equals("600001")) {
                                    if (loadingDialog.isShowing()) {
                                        loadingDialog.dismiss();
                                    }
                                } else if (code.equals("600000")) {
                                    String token = tokenRet.getToken();
                                    performOneKeyLogin(token);
                                } else {
                                    if (loadingDialog.isShowing()) {
                                        loadingDialog.dismiss();
                                    }
                                    showToast(tokenRet.getMsg());
                                }
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onTokenFailed(final String ret) {
                logMessage("onTokenFailed:" + ret);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        // Clears the SDK's own loading indicator on the auth page, separate from
                        // loadingDialog.
                        authHelper.hideLoginLoading();
                        try {
                            TokenRet tokenRet = new Gson().fromJson(ret, TokenRet.class);
                            if (tokenRet != null) {
                                // Only code "700000" finishes without opening LoginActivity; every
                                // other failure code switches to it.
                                if (tokenRet.getCode().equals("700000")) {
                                    dismissAndFinish();
                                } else {
                                    // 其他失败，直接进入登录页
                                    switchToLoginActivity();
                                }
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                });
            }
        };
        // init SDK and send secret, then start login
        authHelper = PhoneNumberAuthHelper.getInstance(this, tokenListener);
        String secretInfo;
        // Example: a reply with code 0 but no pnvsSecretKey field arrives here as "", so the SDK
        // gets encodedSecret.
        if (secretCode == null || secretCode.isEmpty()) {
            secretInfo = encodedSecret;
        } else {
            secretInfo = secretCode;
        }
        authHelper.setAuthSDKInfo(secretInfo);
        authHelper.setAuthListener(tokenListener);

        // The click handler ignores the control code and JSON and only passes a fixed string to
        // WindowUtils.ignoreIfEmpty.
        authHelper.setUIClickListener(new AuthUIControlClickListener() {
            @Override
            public void onClick(String code, Context context, String jsonObj) {
                WindowUtils.ignoreIfEmpty("clickLocalNumOneKeyLogin");
            }
        });
        // 检查运营商网络环境，并检测当前路由是否变化，这一步可预先调用，能够加快授权页面的弹出速度
        if (authHelper.checkEnvAvailable()) {
            // Pre-fetch with a 5000 ms timeout. Both success and failure go on to showAuthPage, so
            // the outcome only changes logging and, for the "inner" channel, a failure toast.
            authHelper.accelerateLoginPage(5000, new PreLoginResultListener() {
                @Override
                public void onTokenSuccess(final String accessCode) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            logMessage(accessCode + "预取号成功！");
                            showAuthPage();
                        }
                    });
                }

                @Override
                public void onTokenFailed(final String vendor, final String ret) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            logMessage(vendor + "预取号失败:\n" + ret);
                            if ("inner".equals(Application.channel)) {
                                showToast("预取号失败:\n" + ret);
                            }
                            showAuthPage();
                        }
                    });
                }
            });
        } else {
            // Without a usable carrier environment the one-tap page is never shown.
            switchToLoginActivity();
        }
    }

    /**
     * Posts {"token": token} as a JSON body. On code 0 it replaces the local login and leaves the
     * dialog up for fetchUserVipInfo, which finishes the activity. A null body, non-zero code, IO
     * or JSON error, or network failure only dismisses the dialog and shows a toast, keeping this
     * screen open.
     */
    private void performOneKeyLogin(String token) {
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
        Map<String, String> parameterMap = new HashMap<>();
        parameterMap.put("token", token);
        JSONObject paramObj = new JSONObject(parameterMap);
        MediaType contentType = MediaType.parse("application/json");
        okhttp3.RequestBody requestBody = okhttp3.RequestBody.create(contentType, paramObj.toString());
        NorvoFenApiClient.getInstance().oneKeyLogin(requestBody).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() == null) {
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    showToast(getString(R.string.failed));
                    return;
                }
                try {
                    JSONObject data = new JSONObject(response.body().string());
                    int code = data.optInt("code", -1);
                    String message = data.optString("message", "");
                    // data is read as text and parsed again below; if it is missing, payload is
                    // "", new JSONObject("") throws JSONException and the generic failure toast is
                    // shown.
                    String payload = data.optString("data", "");

                    if (code == 0) {
                        // Local works are deleted only on a successful response, before the new
                        // account is saved.
                        DBManager.getInstance().deleteAllWorks();
                        JSONObject jsonObject = new JSONObject(payload);
                        String accountToken = jsonObject.optString("token");
                        // optLong returns 0 when userId is missing, and that 0 is saved as is.
                        long userId = jsonObject.optLong("userId");
                        String loginMobile = jsonObject.optString("loginMobile");
                        boolean isNewUser = jsonObject.optBoolean("isNewUser");
                        AccountManager.getInstance().saveLogin(userId, accountToken, loginMobile, null, isNewUser);
                        showToast(getString(R.string.login_success));
                        // RESULT_OK is set before the VIP request, so the caller gets it even if
                        // that request fails.
                        setResult(RESULT_OK);
                        fetchUserVipInfo(accountToken);
                    } else {
                        if (loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        showToast(message);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    showToast(getString(R.string.failed));
                } catch (JSONException exception) {
                    exception.printStackTrace();
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    showToast(getString(R.string.failed));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                showToast(getString(R.string.failed));
            }
        });
    }

    /**
     * Shows the loading dialog, registers a custom layout whose alternate-number view opens
     * LoginActivity, builds the page config, then asks for a login token with a 5000 ms timeout;
     * the result arrives through tokenListener.
     */
    private void showAuthPage() {
        loadingDialog.show();
        authHelper.addAuthRegisterXmlConfig(new AuthRegisterXmlConfig.Builder()
                .setLayout(R.layout.layout_one_key_login, new AbstractPnsViewDelegate() {
            @Override
            public void onViewCreated(View buildView) {
                findViewById(R.id.tv_login_by_another_phone_num).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switchToLoginActivity();
                    }
                });
            }
        }).build());
        AuthUIConfig.Builder config = new AuthUIConfig.Builder();
        config.setAppPrivacyOne(getString(R.string.text_link_user_agreement), WebUrlBuilder.getUserServiceUrl())
                .setAppPrivacyTwo(getString(R.string.text_link_user_privacy), WebUrlBuilder.getPrivacyPolicyUrl())
                .setAppPrivacyColor(getResources().getColor(R.color.colorLabelCaptionStyle), getResources().getColor(R.color.colorTabSelectedPink))
                .setAuthPageActIn("in_activity", "out_activity")
                .setAuthPageActOut("in_activity", "out_activity")
                .setLightColor(false)
                .setLogBtnBackgroundPath("selector_button_gradient_default_corner_21dp")
                .setLogBtnHeight(48)
                .setLogBtnWidth(296)
                .setLogBtnOffsetY(270)
                .setNavReturnImgPath("icon_toolbar_back")
                .setLogBtnTextSizeDp(21)
                .setLogBtnText(getString(R.string.text_one_key_login))
                .setLogBtnTextColor(Color.WHITE)
                .setLogoImgPath("icon_logo")
                .setLogoHidden(true)
                .setNumberColor(Color.WHITE)
                .setNumFieldOffsetY(150)
                .setNumberSizeDp(30)
                .setNavColor(getResources().getColor(R.color.colorFullBlack))
                .setNavTextSizeDp(21)
                .setNavText(getString(R.string.login))
                .setPageBackgroundPath("activity_black_bg")
                .setPrivacyState(false)
                .setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
                .setSloganOffsetY(188)
                .setSloganTextColor(getResources().getColor(R.color.colorLabelCaptionStyle))
                .setSloganTextSizeDp(12)
                .setStatusBarHidden(false)
                .setStatusBarColor(Color.BLACK)
                .setStatusBarUIFlag(View.SYSTEM_UI_FLAG_LOW_PROFILE)
                .setSwitchAccHidden(true)
                .setVendorPrivacyPrefix("《")
                .setVendorPrivacySuffix("》")
                .setWebNavColor(Color.BLACK)
                .setWebViewStatusBarColor(Color.BLACK)
                .setWebNavTextColor(Color.WHITE)
                .setPrivacyOffsetY(400)
                .setCheckboxHidden(false)
                .setCheckedImgPath("icon_checkbox_checked_2")
                .setUncheckedImgPath("icon_checkbox_uncheck_2")
                .setCheckBoxWidth(40)
                .setCheckBoxHeight(40)
                .setPrivacyTextSize(14);
        // Overrides the setPrivacyState(false) in the chain above: the privacy checkbox starts
        // unchecked when AppUtils.isSupported is true and checked otherwise.
        if (AppUtils.isSupported()) {
            config.setPrivacyState(false);
        } else {
            config.setPrivacyState(true);
        }
        authHelper.setAuthUIConfig(config.create());
        // Hands the token request to the SDK with a 5000 ms timeout; its outcome arrives through
        // tokenListener's success or failure method.
        authHelper.getLoginToken(this, 5000);
        // The ignoreIfEmpty call runs only while the activity is not already finishing.
        if (!isFinishing()) {
            WindowUtils.ignoreIfEmpty("showLocalNumOneKeyLoginPage");
        }
    }

    /**
     * Falls back to the ordinary login screen: closes the dialog and SDK page, starts
     * LoginActivity and finishes this one. authHelper may be null when the key request failed
     * before initAuthHelper ran.
     */
    private void switchToLoginActivity() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        if (authHelper != null) {
            authHelper.quitLoginPage();
        }
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Detaches the token listener from the SDK helper before the activity is destroyed.
        if (authHelper != null) {
            authHelper.setAuthListener(null);
        }
        super.onDestroy();
    }

    private void logMessage(String message) {

    }
}
