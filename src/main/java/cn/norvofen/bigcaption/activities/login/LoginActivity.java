/*
 * Drives the login screen, where a mobile number is logged in with a password or an SMS code, or a
 * QQ or WeChat authorization is turned into a server login; every path ends in a server call whose
 * JSON reply carries the token. On a reply with code 0, each path clears cached works, saves the
 * account through AccountManager, sets RESULT_OK and calls fetchVipInfo, which closes the screen
 * whether or not VIP data arrives. SMS sending is throttled by a 60-second countdown whose start
 * time is persisted in AppPreferences, so refreshSendCodeCountdown can resume it in onResume, and
 * it may require a graphic code whose key is kept in the static graphicCodeKey. QQ login chains
 * SDK callbacks in a fixed order (token, union id, user info, then loginWithQq), while WeChat
 * login waits for a WxLoginEvent on EventBus whose state must equal wxState. Until the privacy
 * checkbox is checked, the login button and both third-party icons only show the privacy tip.
 */
package cn.norvofen.bigcaption.activities.login;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.BaseActivity;
import cn.norvofen.bigcaption.activities.webview.WebViewActivity;
import cn.norvofen.bigcaption.api.NorvoFenApiClient;
import cn.norvofen.bigcaption.db.DBManager;
import cn.norvofen.bigcaption.event.WxLoginEvent;
import cn.norvofen.bigcaption.manager.AccountManager;
import cn.norvofen.bigcaption.utils.AppPreferences;
import cn.norvofen.bigcaption.utils.AppUtils;
import cn.norvofen.bigcaption.utils.WindowUtils;
import cn.norvofen.bigcaption.utils.Logger;
import cn.norvofen.bigcaption.utils.Md5Utils;
import cn.norvofen.bigcaption.utils.StringUtils2;
import cn.norvofen.bigcaption.utils.VipUtil;
import cn.norvofen.bigcaption.utils.WebUrlBuilder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.tencent.connect.UnionInfo;
import com.tencent.connect.UserInfo;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 登录界面，用来做账号和密码的登录 qq 和微信的第三方登录最终都要先调用服务器接口登录成功 才能说算真正登录成功
 *
 * <p>因为服务器返回的数据中包含了我们需要的 token
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = LoginActivity.class.getSimpleName();

    private TextView smsLoginLabel; // 点击切换到手机验证码登录的提示

    private TextView passwordLoginLabel; // 点击切换到密码登录的提示

    private TextView privacyTipsView; // 用户没有勾选隐私政策的提示

    private TextView loginModeTitle; // 登录模式的标题 当前是密码登录还是验证码登录

    private EditText mobileInput; // 输入的手机号，最终是作为登录的账号

    private EditText passwordInput; // 密码登录模式下的密码输入框

    /**
     * At most one timer is live: startCountdown cancels the previous timer before replacing it,
     * and onStop cancels it, leaving the persisted start time so onResume can rebuild it.
     */
    private CountDownTimer countDownTimer; // 短信验证码发送之后开启的倒计时

    private TextView sendCodeButton; // 页面最终的发送验证码的按钮，底层有逻辑开启倒计时

    private TextView forgetPasswordView; // 忘记密码的按钮，所以在密码登录模式的时候才显示，在短信验证码登录的时候需要隐藏

    /**
     * The visibility of this layout is the login mode itself: onClick reads it on the login button
     * to choose between SMS-code login and password login.
     */
    private ViewGroup smsCodeLayout; // 短信验证码的布局 手机验证码登录模式的时候显示

    /**
     * Made visible by checkGraphicCodeNeeded when the server returns a key, hidden when it returns
     * "-1" or when password mode is shown; onClick also reads its visibility to decide whether the
     * send button may call sendSmsCode directly.
     */
    private ViewGroup graphicCodeLayout; // 图形验证码的布局 需要图形验证码时在验证码登录模式下显示

    private EditText verificationCodeInput; // 输入的短信验证码

    private ImageView graphicCodeImage; // 图形验证码的按钮，点击可以刷新验证码

    private EditText graphicCodeInput; // 输入的图形验证码

    private CheckBox privacyCheckBox; // 用户隐私

    private TextView privacyText; // 登录界面 提示用户登录前需要勾选隐私政策

    /**
     * Built in initLoadingDialog and not cancelable by the user, so it only disappears when code
     * dismisses it: each failure branch of a login call does so, and fetchVipInfo does on the
     * success path.
     */
    private Dialog loadingDialog; // 等待对话框，在登录请求和获取vip信息的过程中进行展示

    /**
     * Created once in onCreate; saveQqToken stores the access token and openId on it, and the
     * union-id and user-info requests reuse its QQ token, so it must outlive the whole QQ callback
     * chain.
     */
    private Tencent qqTencent;

    /**
     * Filled by UnionIdListener before fetchQqUserInfo is started, then read when UserInfoListener
     * calls loginWithQq, so the union-id step has to finish first.
     */
    private String qqUnionId;

    /**
     * Written by UserInfoListener from the QQ profile and passed to loginWithQq as the nickname
     * parameter.
     */
    private String qqNickname;

    /**
     * QQ profile picture URL chosen by UserInfoListener; after the server QQ login succeeds it is
     * handed to uploadAvatar.
     */
    private String qqAvatarUrl;

    private IWXAPI wxApi;

    /**
     * Random UUID generated for each WeChat authorization request; onWxLogin acts only on an event
     * carrying this same state, so a reply belonging to any other request is ignored.
     */
    private String wxState;

    /**
     * Static, so the value survives from one LoginActivity instance to the next; onCreate resets
     * it to "" on each entry. A non-empty value is sent as imgKey in sendSmsCode and used by
     * loadGraphicCode to fetch the picture.
     */
    private static String graphicCodeKey = "";

    private ImageView useSmsCodeIcon; // 切换到手机验证码登录的按钮

    private ImageView usePasswordIcon; // 切换到密码登录的按钮

    /** 发送验证码 */
    private void sendSmsCode() {

        // The request carries the typed mobile number, the typed graphic code and the current key;
        // when checkGraphicCodeNeeded has just found that no graphic code is needed, it cleared
        // both, so they go out as empty strings.
        Map<String, Object> params = new HashMap<>();
        params.put("mobile", mobileInput.getText().toString());
        params.put("type", 20);
        params.put("inputImgCode", graphicCodeInput.getText().toString());
        params.put("imgKey", graphicCodeKey);

        // The countdown starts only if the button is still enabled; when this runs from
        // checkGraphicCodeNeeded(true), that method already disabled it and started the timer, so
        // the countdown is not restarted. The timestamp is written before the timer so
        // refreshSendCodeCountdown can resume it later.
        if (sendCodeButton.isEnabled()) {
            AppPreferences.getInstance(getApplicationContext())
                    .setLastSendSmsCodeTime(System.currentTimeMillis());
            startCountdown(60 * 1000);
        }

        // The parameter map is serialized by JSONObject into the JSON body the server call
        // expects.
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), new JSONObject(params).toString());

        // The request runs asynchronously; the callbacks below only report problems through
        // toasts.
        NorvoFenApiClient.getInstance().sendSMS(body).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Logger.error(TAG, "sendSMS onFailure: ", t);
                Toast.makeText(LoginActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // A successful send shows nothing, because the already running countdown is the
                // user's feedback; only a non-zero code shows the server's message.
                if (response.body() != null) {
                    try {
                        // string() reads the whole body in one go, and the result is parsed as the
                        // server's code/message envelope.
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        // A missing code falls back to -1 and is treated like any other failure
                        // code.
                        int code = jsonObject.optInt("code", -1);
                        String msg = jsonObject.optString("message", "");
                        if (code != 0) {
                            Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(LoginActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(LoginActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(LoginActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The toolbar up arrow goes through the same back handling as the system back key.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        // 返回true 表示自己处理返回事件
        return true;
    }

    /**
     * Base listener for the QQ SDK steps: it rejects a null or empty reply with a toast and passes
     * any other reply to onJsonResult, which TokenListener, UnionIdListener and UserInfoListener
     * each override for their own step. onCancel and onWarning do nothing, so a cancelled
     * authorization leaves the screen as it was.
     */
    public class AuthListener implements IUiListener {
        private AuthListener() {}

        @Override
        public void onComplete(Object response) {
            if (null == response) {
                Toast.makeText(LoginActivity.this, "返回为空, 登录失败", Toast.LENGTH_SHORT).show();
                return;
            }
            // The cast relies on the QQ SDK handing back a JSONObject as the completion result.
            JSONObject jsonResponse = (JSONObject) response;
            if (jsonResponse.length() == 0) {
                Toast.makeText(LoginActivity.this, "返回为空, 登录失败", Toast.LENGTH_SHORT).show();
                return;
            }
            Logger.info(TAG, "onComplete: " + "登录成功");
            onJsonResult(jsonResponse);
        }

        /**
         * Empty here; each subclass overrides it to run its step of the QQ chain.
         */
        public void onJsonResult(JSONObject jsonResponse) {

        }

        @Override
        public void onError(UiError uiError) {
            Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onWarning(int i) {

        }
    }

    /**
     * The first call makes the tip visible and wires its click to onClick; any later call while it
     * is visible shakes it horizontally instead, moving through offsets 0, 20, -20 and 0 pixels
     * over 500 ms.
     */
    private void showPrivacyTips() {
        if (privacyTipsView.getVisibility() == View.VISIBLE) {
            ObjectAnimator animator =
                    ObjectAnimator.ofFloat(privacyTipsView, "translationX", 0, 20, -20, 0);
            animator.setDuration(500);
            animator.start();
        } else {
            privacyTipsView.setVisibility(View.VISIBLE);
            // onClick handles a tap on the tip in its tv_notify_check_tips case, which hides the
            // tip and checks the privacy box.
            privacyTipsView.setOnClickListener(this);
        }
    }

    /**
     * 开启发送验证码的倒计时
     *
     * @param mills 倒计时时间，单位毫秒
     */
    private void startCountdown(final long mills) {
        // The button is disabled before anything else so a second tap cannot send another code
        // while the timer runs.
        sendCodeButton.setEnabled(false);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // The timer ticks every 1000 ms, and the label shows the send_again text followed by the
        // whole seconds left; for example 59400 ms left gives 59400 / 1000 = 59 through integer
        // division.
        countDownTimer =
                new CountDownTimer(mills, 1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                        sendCodeButton.setText(
                                getString(R.string.send_again) + millisUntilFinished / 1000);
                    }

                    @Override
                    public void onFinish() {
                        // When time runs out, the label is restored and the button is enabled
                        // again; cancel() does not reach this method, so cancelling callers must
                        // restore the button themselves.
                        sendCodeButton.setText(getString(R.string.send_verification_code));
                        sendCodeButton.setEnabled(true);
                    }
                };
        countDownTimer.start();
    }

    /** 显示密码输入框 */
    private void showPasswordLogin() {
        // Switches to password mode: the password field and forget-password link become visible
        // and the SMS block and graphic-code block are hidden, which is what onClick later reads
        // as password mode.
        WindowUtils.ignoreIfEmpty("showPasswordLoginPage");
        usePasswordIcon.setVisibility(View.GONE);
        useSmsCodeIcon.setVisibility(View.VISIBLE);
        smsCodeLayout.setVisibility(View.GONE);
        passwordInput.setVisibility(View.VISIBLE);
        loginModeTitle.setText(R.string.password);
        forgetPasswordView.setVisibility(View.VISIBLE);
        smsLoginLabel.setVisibility(View.VISIBLE);
        passwordLoginLabel.setVisibility(View.GONE);
        graphicCodeLayout.setVisibility(View.GONE); // 密码登录不需要显示图形验证码
    }

    /** 短信登录 隐藏密码输入框 */
    private void showSmsLogin() {
        // Switches to SMS mode by showing smsCodeLayout, the view onClick checks to pick SMS-code
        // login; the graphic block is not hidden here, it is only shown again when a key is known.
        WindowUtils.ignoreIfEmpty("showVCodeLoginPage");
        usePasswordIcon.setVisibility(View.VISIBLE);
        useSmsCodeIcon.setVisibility(View.GONE);
        smsCodeLayout.setVisibility(View.VISIBLE);
        passwordInput.setVisibility(View.GONE);
        loginModeTitle.setText(R.string.verification_code);
        forgetPasswordView.setVisibility(View.GONE);
        smsLoginLabel.setVisibility(View.GONE);
        passwordLoginLabel.setVisibility(View.VISIBLE);
        // 切换到验证码登录 要根据 graphicCodeKey 的情况来
        if (!StringUtils2.isEmpty(graphicCodeKey)) {
            // 此时要显示图形验证码
            graphicCodeLayout.setVisibility(View.VISIBLE);
        }
    }

    /** 当用户登录成功之后的 需要上传当前用户的头像 */
    private void uploadAvatar(final String headImageUrl) {
        // The token is read before the guard and captured for the upload callback. The guard
        // returns when the activity is finishing or destroyed, since Glide refuses to start a load
        // for a destroyed activity, and when there is no URL to download.
        final String token = AppPreferences.getInstance(getApplicationContext()).getUserToken();
        if (isFinishing() || isDestroyed() || StringUtils2.isEmpty(headImageUrl)) {
            return;
        }
        // Glide downloads the URL into a local file, and once it is ready the file is posted as a
        // multipart part named "file", together with the token and the fixed value 1.
        Glide.with(this)
                .asFile()
                .load(headImageUrl)
                .into(
                        new SimpleTarget<File>() {
                            @Override
                            public void onResourceReady(
                                    @NonNull File file, @Nullable Transition<? super File> transition) {
                                if (file != null) {
                                    RequestBody requestFile =
                                            RequestBody.create(MediaType.parse("image/*"), file);
                                    MultipartBody.Part part =
                                            MultipartBody.Part.createFormData(
                                                    "file", file.getName(), requestFile);
                                    NorvoFenApiClient.getInstance()
                                            .uploadSimpleFile(token, 1, part)
                                            .enqueue(
                                                    new Callback<ResponseBody>() {
                                                        @Override
                                                        public void onFailure(
                                                                Call<ResponseBody> call, Throwable t) {
                                                            Toast.makeText(
                                                                            LoginActivity.this,
                                                                            getString(R.string.failed),
                                                                            Toast.LENGTH_SHORT)
                                                                    .show();
                                                        }

                                                        @Override
                                                        public void onResponse(
                                                                Call<ResponseBody> call,
                                                                Response<ResponseBody> response) {
                                                            // On code 0, data holds JSON whose fileUrl replaces
                                                            // the stored head image URL, so the server-hosted
                                                            // copy supersedes the third-party URL saved earlier;
                                                            // every other outcome is only logged, and only a
                                                            // network failure shows a toast.
                                                            if (response != null && response.body() != null) {
                                                                try {
                                                                    JSONObject jsonObject =
                                                                            new JSONObject(response.body().string());
                                                                    int code = jsonObject.optInt("code", -1);
                                                                    String msg = jsonObject.optString("message", "");
                                                                    // optString returns the text of the data field,
                                                                    // which is parsed again as its own JSONObject on the
                                                                    // next lines.
                                                                    String data = jsonObject.optString("data", "");
                                                                    if (code == 0) {
                                                                        String fileUrl =
                                                                                new JSONObject(data).optString("fileUrl");
                                                                        AppPreferences.getInstance(
                                                                                        getApplicationContext())
                                                                                .setHeadImageUrl(fileUrl);
                                                                    } else {
                                                                        Logger.debug(TAG, msg);
                                                                    }
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                    Logger.debug(
                                                                            TAG, "onResponse: " + e.getMessage());
                                                                } catch (IOException e) {
                                                                    e.printStackTrace();
                                                                    Logger.debug(
                                                                            TAG, "onResponse: " + e.getMessage());
                                                                }
                                                            }
                                                        }
                                                    });
                                } else {
                                    Logger.debug(TAG, "onResourceReady:头像下载失败");
                                }
                            }
                        });
    }

    /**
     * 点击验证码时 需要先判断是否需要图形验证码 不需要就直接使用手机验证码 需要就要先获取图形验证码 反正是都是要发送短信验证码的
     *
     * @param triggerSendCode 是否是在点击发送验证码时触发
     */
    private void checkGraphicCodeNeeded(final boolean triggerSendCode) {
        // 先开启倒计时
        if (sendCodeButton.isEnabled() && triggerSendCode) {
            // With triggerSendCode true, the countdown starts before the server has said whether a
            // graphic code is needed; if one turns out to be required, the branch below undoes it.
            // A refresh (false) never touches the countdown.
            AppPreferences.getInstance(getApplicationContext())
                    .setLastSendSmsCodeTime(System.currentTimeMillis());
            startCountdown(60 * 1000);
        }
        // The server is asked with the mobile number as typed: a data value of "-1" means no
        // graphic code is needed, and any other string is taken as the new key.
        NorvoFenApiClient.getInstance()
                .getGraphicCodeKey(mobileInput.getText().toString())
                .enqueue(
                        new Callback<ResponseBody>() {

                            @Override
                            public void onResponse(
                                    Call<ResponseBody> call, Response<ResponseBody> response) {
                                if (response.body() != null) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(response.body().string());
                                        int code = jsonObject.optInt("code", -1);
                                        String msg = jsonObject.optString("message", "");
                                        final String data = jsonObject.optString("data", "");
                                        if (code == 0) {
                                            // Key and input are cleared here so sendSmsCode sends
                                            // empty imgKey and inputImgCode; the SMS only goes out
                                            // when this was a send request, not an image refresh.
                                            if (data.equals("-1")) {
                                                // 不需要图形验证码
                                                graphicCodeLayout.setVisibility(View.GONE);
                                                graphicCodeKey = "";
                                                graphicCodeInput.setText("");
                                                if (triggerSendCode) {
                                                    sendSmsCode();
                                                }
                                            } else {
                                                // 显示图形验证码
                                                graphicCodeLayout.setVisibility(View.VISIBLE);
                                                // Storing the key and showing the block means the
                                                // next tap on the send button takes onClick's direct
                                                // sendSmsCode branch once the user has typed the
                                                // picture's code.
                                                graphicCodeKey = data;
                                                loadGraphicCode();
                                                // 短信未发出, 停止倒计时, 让用户填图形验证码后发送
                                                if (triggerSendCode && countDownTimer != null) {
                                                    countDownTimer.cancel();
                                                    AppPreferences.getInstance(getApplicationContext())
                                                            .setLastSendSmsCodeTime(0);
                                                    refreshSendCodeCountdown();
                                                }
                                            }
                                        } else {
                                            Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        Toast.makeText(
                                                        LoginActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT)
                                                .show();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Toast.makeText(
                                                        LoginActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                } else {
                                    Toast.makeText(LoginActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                Logger.error(TAG, "checkIsNeededGraphicCode onFailure: ", t);
                                Toast.makeText(LoginActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT)
                                        .show();
                            }
                        });
    }

    /**
     * Rebuilds the SMS lockout from the persisted send time. Example: a code sent 15000 ms ago
     * gives 15000 < 60000, so the timer restarts with about 60000 - 15000 = 45000 ms; a time 60000
     * ms or more in the past, including 0, restores the button instead. onResume calls this, so
     * leaving and returning does not shorten the lockout.
     */
    private void refreshSendCodeCountdown() {
        long currentTimeMillis = System.currentTimeMillis();
        long lastSendSmsCodeTime =
                AppPreferences.getInstance(getApplicationContext()).getLastSendSmsCodeTime();

        if (currentTimeMillis - lastSendSmsCodeTime < 60000) {
            // The remaining time is computed again from a fresh clock reading, so it can be a few
            // milliseconds smaller than the difference just tested.
            startCountdown(
                    60000 - (System.currentTimeMillis() - AppPreferences.getInstance(getApplicationContext())
                            .getLastSendSmsCodeTime()));
        } else {
            sendCodeButton.setText(getString(R.string.send_verification_code));
            sendCodeButton.setEnabled(true);
        }
    }

    /** 加载并显示图形验证码 */
    private void loadGraphicCode() {
        // Fetches the picture for the current graphicCodeKey, so the key must be set before this
        // call.
        NorvoFenApiClient.getInstance()
                .getGraphicCode(graphicCodeKey)
                .enqueue(
                        new Callback<ResponseBody>() {
                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                Logger.error(TAG, "getGraphicCode onFailure: ", t);
                                Toast.makeText(LoginActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT)
                                        .show();
                            }

                            @Override
                            public void onResponse(
                                    Call<ResponseBody> call, Response<ResponseBody> response) {
                                if (response.body() != null) {
                                    // BitmapFactory returns null for bytes it cannot decode, and
                                    // setting a null bitmap clears the image; the body is closed
                                    // after decoding.
                                    Bitmap bm = BitmapFactory.decodeStream(response.body().byteStream());
                                    graphicCodeImage.setImageBitmap(bm);
                                    response.body().close();
                                }
                            }
                        });
    }

    /** 从 qq 获取用户信息 */
    private void fetchQqUserInfo() {
        // Third step of the QQ chain: it reuses the QQ token that saveQqToken stored on qqTencent,
        // and its listener starts the server login.
        UserInfo userInfo = new UserInfo(this, qqTencent.getQQToken());
        IUiListener listener = new UserInfoListener(this);
        userInfo.getUserInfo(listener);
    }

    /**
     * Reads nickname and the figureurl_qq_2 picture, falling back to figureurl_qq_1 when that is
     * empty. getString throws when a key is missing, which ends the chain with only a printed
     * stack trace and no toast.
     */
    private class UserInfoListener extends AuthListener {

        final LoginActivity activity;

        public UserInfoListener(LoginActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onJsonResult(JSONObject jsonResponse) {
            try {
                activity.qqNickname = jsonResponse.getString("nickname");
                activity.qqAvatarUrl = jsonResponse.getString("figureurl_qq_2");
                if ("".equals(activity.qqAvatarUrl)) {
                    activity.qqAvatarUrl = jsonResponse.getString("figureurl_qq_1");
                }
                // The unqualified qqAvatarUrl is the field of the outer activity, the same field
                // just assigned through activity, because fetchQqUserInfo builds this listener
                // with this activity.
                AppPreferences.getInstance(getApplicationContext()).setHeadImageUrl(qqAvatarUrl);
                // Fourth step: the openId comes from the Tencent instance, the union id from the
                // earlier UnionIdListener step.
                activity.loginWithQq(activity.qqTencent.getOpenId(), activity.qqNickname, qqUnionId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 登录成功后获取vip信息 然后关闭等待对话框 finish()
     *
     * @param token 登录接口返回的 token
     */
    private void fetchVipInfo(String token) {
        // Last step of every successful login; the dialog is usually still showing from the login
        // call and is shown again only if it is not. Both callbacks finish the screen, so a failed
        // VIP request never blocks a completed login.
        if (!loadingDialog.isShowing() && !isFinishing()) {
            loadingDialog.show();
        }
        NorvoFenApiClient.getInstance()
                .getUserVipInfo(token)
                .enqueue(
                        new Callback<ResponseBody>() {
                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                if (loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                                LoginActivity.this.finish();
                            }

                            @Override
                            public void onResponse(
                                    Call<ResponseBody> call, Response<ResponseBody> response) {
                                // If the screen is already going away, the callback returns
                                // without touching the dialog or finishing again.
                                if (isFinishing() || isDestroyed()) {
                                    return;
                                }
                                if (loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                                if (response.body() != null) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(response.body().string());
                                        int code = jsonObject.optInt("code", -1);
                                        JSONObject dataJson = jsonObject.optJSONObject("data");
                                        // VIP data is saved only for code 0 with a data object;
                                        // any exception while reading the reply is swallowed and
                                        // the screen still closes.
                                        if (code == 0 && dataJson != null) {
                                            VipUtil.saveVipInfo(dataJson.toString());
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                LoginActivity.this.finish();
                            }
                        });
    }

    /**
     * The dialog ignores the back key and outside touches so the user cannot dismiss it during a
     * login request; the transparent window background leaves only the loading layout visible.
     */
    private void initLoadingDialog() {
        loadingDialog = new Dialog(this);
        loadingDialog.setContentView(R.layout.dialog_loading);
        loadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
    }

    /** qq 第三方登录需要第一步先保存 token 第二步获取 unionId 第三步获取用户信息 第四步服务器登录 */
    private void saveQqToken(JSONObject jsonResponse) {
        // First step of the QQ chain after authorization. A missing field makes getString throw,
        // which is caught and stops the chain; the token is stored only when all three values are
        // non-empty, but fetchQqUnionId runs either way and checks the session itself.
        try {
            String token = jsonResponse.getString("access_token");
            String expires = jsonResponse.getString("expires_in");
            String openId = jsonResponse.getString("openid");
            if (!TextUtils.isEmpty(token)
                    && !TextUtils.isEmpty(expires)
                    && !TextUtils.isEmpty(openId)) {
                qqTencent.setAccessToken(token, expires);
                qqTencent.setOpenId(openId);
            }
            fetchQqUnionId();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Second step: it asks for the union id only while the Tencent session is valid, and otherwise
     * tells the user to log in again.
     */
    private void fetchQqUnionId() {
        IUiListener listener = new UnionIdListener(this);
        if (qqTencent != null && qqTencent.isSessionValid()) {
            UnionInfo unionInfo = new UnionInfo(this, qqTencent.getQQToken());
            unionInfo.getUnionId(listener);
        } else {
            Toast.makeText(this, "请重新登录", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the union id on the activity and then starts the user-info step, which keeps the
     * chain in order.
     */
    private class UnionIdListener extends AuthListener {

        final LoginActivity activity;

        public UnionIdListener(LoginActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onJsonResult(JSONObject jsonResponse) {
            try {
                activity.qqUnionId = jsonResponse.getString("unionid");
                activity.fetchQqUserInfo();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks up every view field and routes each clickable view to this activity's onClick, which
     * tells them apart by id; it must run before any method that touches these fields.
     */
    private void initViews() {
        loginModeTitle = (TextView) findViewById(R.id.tv_password_title);
        mobileInput = (EditText) findViewById(R.id.et_mobile_number);
        passwordInput = findViewById(R.id.et_password);
        findViewById(R.id.tv_login).setOnClickListener(this);

        forgetPasswordView = findViewById(R.id.tv_forget_password);
        forgetPasswordView.setOnClickListener(this);

        smsCodeLayout = findViewById(R.id.layout_msg_sms_code_login);
        graphicCodeLayout = findViewById(R.id.layout_img_sms_code_login);
        graphicCodeInput = findViewById(R.id.et_graphic_code);
        graphicCodeImage = findViewById(R.id.iv_graphic_code);
        graphicCodeImage.setOnClickListener(this);
        verificationCodeInput = findViewById(R.id.et_verification_code);

        sendCodeButton = findViewById(R.id.tv_send_verification_code);
        sendCodeButton.setOnClickListener(this);

        useSmsCodeIcon = findViewById(R.id.iv_login_use_sms_code);
        useSmsCodeIcon.setOnClickListener(this);
        usePasswordIcon = findViewById(R.id.iv_login_use_password);
        usePasswordIcon.setOnClickListener(this);
        findViewById(R.id.iv_qq_login).setOnClickListener(this);
        findViewById(R.id.iv_wx_login).setOnClickListener(this);
        smsLoginLabel = (TextView) findViewById(R.id.tv_login_use_sms_code);
        passwordLoginLabel = (TextView) findViewById(R.id.tv_login_password);
        privacyTipsView = findViewById(R.id.tv_notify_check_tips);

        String tipsText = getString(R.string.tips_please_agree_privacy);
        SpannableString tipsSpan = new SpannableString(tipsText);
        ForegroundColorSpan foregroundColorSpan =
                new ForegroundColorSpan(
                        getResources().getColor(R.color.colorNorvoFenPink)); // 设置前景色
        // Only the first six characters of the tip text get the pink foreground color.
        tipsSpan.setSpan(foregroundColorSpan, 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        privacyTipsView.setText(tipsSpan);

        privacyCheckBox = findViewById(R.id.cb_login_privacy);
        privacyText = findViewById(R.id.tv_privacy_text);

        View extendView = findViewById(R.id.view_login_privacy_extend);
        // 单纯把单选框弄大以方便点击
        extendView.setOnClickListener(this);

        // Everything in this block shares one catch: an exception anywhere is printed and the rest
        // of the privacy text setup is skipped.
        try {
            String privacyTips =
                    getString(R.string.text_login_tips);
            privacyCheckBox.setVisibility(View.VISIBLE);
            extendView.setVisibility(View.VISIBLE);
            privacyCheckBox.setOnCheckedChangeListener(this::onPrivacyCheckChanged);
            // The checkbox starts unchecked when AppUtils.isSupported() is true and pre-checked
            // otherwise; either state fires onPrivacyCheckChanged, because the listener is
            // attached first.
            if (AppUtils.isSupported()) {
                privacyCheckBox.setChecked(false);
            } else {
                privacyCheckBox.setChecked(true);
            }
            SpannableString spannableString = new SpannableString(privacyTips);

            // 用户协议
            int startIndex1 = privacyTips.indexOf(getString(R.string.text_link_user_agreement));
            spannableString.setSpan(
                    new UserAgreementSpan(this),
                    startIndex1,
                    startIndex1 + getString(R.string.text_link_user_agreement).length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // 隐私
            int startIndex2 = privacyTips.indexOf(getString(R.string.text_link_user_privacy));
            // The privacy link opens WebViewActivity with the privacy policy URL in the "URL"
            // extra, drawn pink without an underline like the user agreement link.
            spannableString.setSpan(
                    new ClickableSpan() {
                        @Override
                        public void onClick(@NonNull View view) {
                            Intent privacyIntent = new Intent(LoginActivity.this, WebViewActivity.class);
                            privacyIntent.putExtra("URL", WebUrlBuilder.getPrivacyPolicyUrl());
                            startActivity(privacyIntent);
                        }

                        @Override
                        public void updateDrawState(@NonNull TextPaint ds) {
                            ds.setColor(
                                    getResources().getColor(R.color.colorTabSelectedPink));
                            ds.setUnderlineText(false);
                        }
                    },
                    startIndex2,
                    startIndex2 + getString(R.string.text_link_user_privacy).length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Without LinkMovementMethod, taps on the ClickableSpan ranges would not reach their
            // onClick.
            privacyText.setMovementMethod(LinkMovementMethod.getInstance());
            privacyText.setText(spannableString);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 通过 QQ SDK 直接登录 */
    private void loginWithQqSdk() {
        // The authorization result comes back through onActivityResult, which passes it to
        // qqListener, a TokenListener that starts the chain; without QQ installed, only a toast is
        // shown.
        if (qqTencent.isQQInstalled(this)) {
            qqTencent.login(this, "get_simple_userinfo", qqListener);
        } else {
            Toast.makeText(this, R.string.text_not_to_find_app, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each WeChat request gets a fresh UUID as its state and asks for the snsapi_userinfo scope;
     * onWxLogin later compares the event's state with wxState before logging in.
     */
    private void loginWithWeChat() {
        boolean isWxInstalled = wxApi.isWXAppInstalled();
        if (!isWxInstalled) {
            Toast.makeText(this, R.string.text_not_to_find_app, Toast.LENGTH_SHORT).show();
        } else {
            final SendAuth.Req req = new SendAuth.Req();
            wxState = UUID.randomUUID().toString();
            req.scope = "snsapi_userinfo";
            req.state = wxState;
            wxApi.sendReq(req);
        }
    }

    /**
     * Checking the box hides the tip; unchecking it does not bring the tip back.
     */
    private void onPrivacyCheckChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            privacyTipsView.setVisibility(View.GONE);
        }
    }

    /** 使用手机号和密码登录 */
    private void loginWithPassword(final String mobile, final String password) {
        // The password arrives already hashed by onClick. The login type is recorded before the
        // request, so even a failed attempt makes the next onCreate open in password mode.
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
        AppPreferences.getInstance(getApplicationContext()).setLastLoginType(1);

        Map<String, Object> parms = new HashMap<>();
        parms.put("loginMobile", mobile);
        parms.put("loginPwd", password);
        RequestBody body =
                RequestBody.create(
                        MediaType.parse("application/json"), new JSONObject(parms).toString());
        NorvoFenApiClient.getInstance()
                .login(body)
                .enqueue(
                        new Callback<ResponseBody>() {
                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                Logger.error(TAG, "onFailure: ", t);
                                if (loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                                Toast.makeText(LoginActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT)
                                        .show();
                            }

                            @Override
                            public void onResponse(
                                    Call<ResponseBody> call, Response<ResponseBody> response) {
                                if (response.body() != null) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(response.body().string());
                                        int code = jsonObject.optInt("code", -1);
                                        String msg = jsonObject.optString("message", "");
                                        String data = jsonObject.optString("data", "");
                                        // Success path shared by all login methods: clear cached
                                        // works, save the account, toast, set the result, then
                                        // fetch VIP info, which finishes the screen.
                                        if (code == 0) {
                                            // 用户登录成功之后 要删除所有之前的缓存任务 防止串号
                                            DBManager.getInstance().deleteAllWorks();
                                            // Missing fields do not throw here: optString gives an
                                            // empty token and optLong gives 0 for userId.
                                            JSONObject dataJson = new JSONObject(data);
                                            String token = dataJson.optString("token");
                                            long id = dataJson.optLong("userId");
                                            boolean isNewUser = dataJson.optBoolean("isNewUser");
                                            // Password login stores the mobile number and no
                                            // nickname.
                                            AccountManager.getInstance()
                                                    .saveLogin(id, token, mobile, null, isNewUser);
                                            Toast.makeText(
                                                            LoginActivity.this,
                                                            getString(R.string.login_success),
                                                            Toast.LENGTH_SHORT)
                                                    .show();
                                            // The result is set before fetchVipInfo so the caller
                                            // receives RESULT_OK whichever VIP callback finishes
                                            // the screen.
                                            LoginActivity.this.setResult(RESULT_OK);
                                            // 请求获取vip信息
                                            fetchVipInfo(token);
                                        } else {
                                            // Each failure branch dismisses the dialog so the user
                                            // can correct the input and try again.
                                            if (loadingDialog.isShowing()) {
                                                loadingDialog.dismiss();
                                            }
                                            Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        if (loadingDialog.isShowing()) {
                                            loadingDialog.dismiss();
                                        }
                                        Toast.makeText(LoginActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT)
                                                .show();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        if (loadingDialog.isShowing()) {
                                            loadingDialog.dismiss();
                                        }
                                        Toast.makeText(LoginActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                } else {
                                    if (loadingDialog.isShowing()) {
                                        loadingDialog.dismiss();
                                    }
                                    Toast.makeText(LoginActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }
                        });
    }

    /**
     * Reached at the end of the QQ SDK callback chain, possibly after the screen has begun
     * finishing, so it returns early in that case.
     */
    private void loginWithQq(final String openId, final String nickname, final String unionId) {

        if (isFinishing()) {
            return;
        }

        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("openId", openId);
        paramMap.put("nickname", nickname);
        paramMap.put("unionId", unionId);

        RequestBody body =
                RequestBody.create(
                        MediaType.parse("application/json"), new JSONObject(paramMap).toString());

        NorvoFenApiClient.getInstance()
                .qqLogin(body)
                .enqueue(
                        new Callback<ResponseBody>() {
                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                Logger.error(TAG, "onFailure: ", t);
                                if (loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                                Toast.makeText(LoginActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT)
                                        .show();
                            }

                            @Override
                            public void onResponse(
                                    Call<ResponseBody> call, Response<ResponseBody> response) {
                                if (response.body() != null) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(response.body().string());
                                        int code = jsonObject.optInt("code", -1);
                                        String msg = jsonObject.optString("message", "");
                                        String data = jsonObject.optString("data", "");
                                        if (code == 0) {
                                            // Marks the session as a third-party login before the
                                            // account is saved.
                                            AppPreferences.getInstance(getApplicationContext())
                                                    .setThirdParty(true);
                                            // 用户登录成功之后 要删除所有之前的缓存任务 防止串号
                                            DBManager.getInstance().deleteAllWorks();
                                            JSONObject dataJson = new JSONObject(data);
                                            String token = dataJson.optString("token");
                                            long id = dataJson.optLong("userId");
                                            // This local nickname shadows the parameter, so the
                                            // account is saved with the nickname the server
                                            // returns, not the one QQ returned.
                                            String nickname = dataJson.optString("nickname");
                                            boolean isNewUser = dataJson.optBoolean("isNewUser");
                                            AccountManager.getInstance()
                                                    .saveLogin(id, token, null, nickname, isNewUser);
                                            // Uploads the QQ avatar captured by UserInfoListener;
                                            // on success uploadAvatar replaces the stored head
                                            // image URL with the server's copy.
                                            uploadAvatar(qqAvatarUrl);
                                            Toast.makeText(
                                                            LoginActivity.this,
                                                            getString(R.string.login_success),
                                                            Toast.LENGTH_SHORT)
                                                    .show();
                                            LoginActivity.this.setResult(RESULT_OK);
                                            // 请求getVipInfo接口
                                            fetchVipInfo(token);
                                        } else {
                                            if (loadingDialog.isShowing()) {
                                                loadingDialog.dismiss();
                                            }
                                            Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        if (loadingDialog.isShowing()) {
                                            loadingDialog.dismiss();
                                        }
                                        Toast.makeText(LoginActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT)
                                                .show();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        if (loadingDialog.isShowing()) {
                                            loadingDialog.dismiss();
                                        }
                                        Toast.makeText(LoginActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                } else {
                                    if (loadingDialog.isShowing()) {
                                        loadingDialog.dismiss();
                                    }
                                    Toast.makeText(LoginActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }
                        });
    }

    /**
     * Records login type 0 before the request, so the next onCreate opens in SMS mode whether or
     * not this attempt succeeds.
     */
    private void loginWithSmsCode(final String mobile, final String smsCode) {

        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }

        AppPreferences.getInstance(getApplicationContext()).setLastLoginType(0);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("mobile", mobile);
        paramMap.put("smsCode", smsCode);

        RequestBody body =
                RequestBody.create(
                        MediaType.parse("application/json"), new JSONObject(paramMap).toString());

        NorvoFenApiClient.getInstance()
                .smsCodeLogin(body)
                .enqueue(
                        new Callback<ResponseBody>() {
                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                Logger.error(TAG, "onFailure: ", t);
                                if (loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                                Toast.makeText(LoginActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT)
                                        .show();
                            }

                            @Override
                            public void onResponse(
                                    Call<ResponseBody> call, Response<ResponseBody> response) {
                                if (response.body() != null) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(response.body().string());
                                        int code = jsonObject.optInt("code", -1);
                                        String msg = jsonObject.optString("message", "");
                                        String data = jsonObject.optString("data", "");
                                        if (code == 0) {
                                            // 用户登录成功之后 要删除所有之前的缓存任务 防止串号
                                            DBManager.getInstance().deleteAllWorks();
                                            JSONObject dataJson = new JSONObject(data);
                                            String token = dataJson.optString("token");
                                            long id = dataJson.optLong("userId");
                                            boolean isNewUser = dataJson.optBoolean("isNewUser");
                                            // SMS login, like password login, stores the mobile
                                            // number and no nickname.
                                            AccountManager.getInstance()
                                                    .saveLogin(id, token, mobile, null, isNewUser);
                                            Toast.makeText(
                                                            LoginActivity.this,
                                                            getString(R.string.login_success),
                                                            Toast.LENGTH_SHORT)
                                                    .show();
                                            LoginActivity.this.setResult(RESULT_OK);
                                            // 登录成功之后获取vip信息
                                            fetchVipInfo(token);
                                        } else {
                                            if (loadingDialog.isShowing()) {
                                                loadingDialog.dismiss();
                                            }
                                            Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        if (loadingDialog.isShowing()) {
                                            loadingDialog.dismiss();
                                        }
                                        Toast.makeText(LoginActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT)
                                                .show();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        if (loadingDialog.isShowing()) {
                                            loadingDialog.dismiss();
                                        }
                                        Toast.makeText(LoginActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                } else {
                                    if (loadingDialog.isShowing()) {
                                        loadingDialog.dismiss();
                                    }
                                    Toast.makeText(LoginActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }
                        });
    }

    /**
     * Clickable span for the user agreement link: it opens WebViewActivity with the user service
     * URL in the "URL" extra and draws the text pink without an underline.
     */
    private class UserAgreementSpan extends ClickableSpan {

        final LoginActivity activity;

        public UserAgreementSpan(LoginActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(@NonNull View view) {
            Intent serviceIntent = new Intent(activity, WebViewActivity.class);
            serviceIntent.putExtra("URL", WebUrlBuilder.getUserServiceUrl());
            activity.startActivity(serviceIntent);
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            ds.setColor(activity.getResources().getColor(R.color.colorTabSelectedPink));
            ds.setUnderlineText(false);
        }
    }

    /**
     * qq 授权登录回调
     */
    public IUiListener qqListener = new TokenListener(this);

    /**
     * First link of the QQ chain: it is the listener passed both to the SDK login call and to
     * onActivityResultData, and it saves the authorization JSON through saveQqToken.
     */
    private class TokenListener extends AuthListener {

        final LoginActivity activity;

        public TokenListener(LoginActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onJsonResult(JSONObject jsonResponse) {
            activity.saveQqToken(jsonResponse);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only these two request codes are handed to the QQ SDK together with qqListener; any
        // other result is left to the base class.
        super.onActivityResult(requestCode, resultCode, data);
        // QQ 登录授权的结果交给 QQ SDK 处理
        if (requestCode == 11101
                || requestCode == 10102) {
            Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
        }
    }

    /**
     * Adds nothing to the default back handling; onSupportNavigateUp relies on it.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Views must be bound and the dialog built before the mode methods run, since showSmsLogin
        // and showPasswordLogin touch the view fields.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        initViews();
        initLoadingDialog();
        // 如果是短信登录
        if (AppPreferences.getInstance(getApplicationContext()).getLastLoginType() == 0) {
            showSmsLogin();
        } else {
            showPasswordLogin();
        }
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        // The Tencent instance is created only when none exists yet.
        if (qqTencent == null) {
            qqTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
        }

        setCanResume(false);
        setPermissionState(false, false, null);

        // 每次进入登录页面都要重置 graphicCodeKey
        graphicCodeKey = "";
    }

    /**
     * Central click handler for every view wired in initViews, dispatched by view id.
     */
    @Override
    public void onClick(View v) {
        final int viewId = v.getId();
        switch (viewId) {
            case R.id.iv_wx_login:
                // 跳转微信授权获取 code 然后发送给服务器登录
                if (!privacyCheckBox.isChecked()) {
                    showPrivacyTips();
                } else {
                    WindowUtils.ignoreIfEmpty("clickWechatLogin");
                    loginWithWeChat();
                }
                break;

            case R.id.iv_qq_login:
                // 通过 QQ 授权获取用户信息 然后给服务器登录
                if (!privacyCheckBox.isChecked()) {
                    showPrivacyTips();
                } else {
                    WindowUtils.ignoreIfEmpty("clickQQLogin");
                    loginWithQqSdk();
                }
                break;
            // Asks the server again without sending an SMS: it may return a new key and reload the
            // picture, or hide the block if no graphic code is needed any more.
            case R.id.iv_graphic_code:
                // 重新刷新图形验证码
                checkGraphicCodeNeeded(false);
                break;
            case R.id.tv_send_verification_code:
                // 先检查手机号是否为空
                WindowUtils.ignoreIfEmpty("clickVCodeBtn");
                String mobileNumber = mobileInput.getText().toString();
                // With no mobile number nothing is requested; return leaves onClick at once.
                if (mobileNumber.isEmpty()) {
                    Toast.makeText(this, getString(R.string.mobile_number_empty), Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
                final int graphicCodeLayoutVisibility = graphicCodeLayout.getVisibility();
                // A visible graphic block means a key is already known, so only a typed graphic
                // code is required before sendSmsCode; otherwise checkGraphicCodeNeeded(true) asks
                // the server first and sends the SMS itself when no graphic code is needed.
                if (graphicCodeLayoutVisibility == View.VISIBLE) {
                    String graphicCode = graphicCodeInput.getText().toString();
                    if (graphicCode.isEmpty()) {
                        Toast.makeText(
                                        LoginActivity.this,
                                        getString(R.string.toast_empty_graphic_code),
                                        Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        sendSmsCode();
                    }
                } else {
                    // 点击了发送验证码
                    checkGraphicCodeNeeded(true);
                }
                break;
            case R.id.iv_login_use_password:
                showPasswordLogin();
                break;
            case R.id.iv_login_use_sms_code:
                showSmsLogin();
                break;
            case R.id.tv_login:
                // The keyboard is hidden before the tip is shown so it does not cover the tip.
                if (!privacyCheckBox.isChecked()) {
                    InputMethodManager imm =
                            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                    showPrivacyTips();
                } else {
                    // 此时需要判断手机号和验证码
                    if (smsCodeLayout.getVisibility() == View.VISIBLE) {
                        WindowUtils.ignoreIfEmpty("clickLogin_Vcode");
                        if (mobileInput.getText().toString().isEmpty()) {
                            Toast.makeText(this, getString(R.string.mobile_number_empty), Toast.LENGTH_SHORT)
                                    .show();
                        } else if (verificationCodeInput.getText().toString().isEmpty()) {
                            Toast.makeText(this, getString(R.string.verification_code_empty), Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            loginWithSmsCode(
                                    mobileInput.getText().toString(), verificationCodeInput.getText().toString());
                        }
                    } else {
                        // 密码登录
                        WindowUtils.ignoreIfEmpty("clickLogin_Pwd");
                        if (mobileInput.getText().toString().isEmpty()) {
                            Toast.makeText(this, getString(R.string.mobile_number_empty), Toast.LENGTH_SHORT)
                                    .show();
                        } else if (passwordInput.getText().toString().isEmpty()) {
                            Toast.makeText(this, getString(R.string.password_empty), Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            // The password is hashed with Md5Utils.encryptTwice here, so the
                            // request carries the hashed value, not the typed text.
                            loginWithPassword(
                                    mobileInput.getText().toString(),
                                    Md5Utils.encryptTwice(passwordInput.getText().toString()));
                        }
                    }
                }
                break;
            case R.id.tv_notify_check_tips:
                // Tapping the tip hides it and checks the box, which counts as agreeing.
                privacyTipsView.setVisibility(View.GONE);
                privacyCheckBox.setChecked(true);
                break;
            case R.id.tv_forget_password:
                Intent passwordIntent = new Intent(LoginActivity.this, ResetPasswordActivity.class);
                startActivity(passwordIntent);
                break;
            case R.id.view_login_privacy_extend:
                // The enlarged touch area toggles the box, and the change also runs
                // onPrivacyCheckChanged.
                privacyCheckBox.setChecked(!privacyCheckBox.isChecked());
                break;
        }
    }

    @Override
    public void onResume() {
        // Restores the SMS lockout from the persisted time before the screen is shown again.
        refreshSendCodeCountdown();
        // The check avoids registering twice, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        super.onResume();
    }

    @Override
    public void onStop() {

        // Stops the on-screen timer; the persisted send time remains, so onResume can rebuild the
        // remaining countdown.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        // Balances the registration made in onResume.
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    /** 接收微信授权登录的结果事件 */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWxLogin(WxLoginEvent event) {

        // Delivered on the main thread, so the login call below can show the dialog directly.
        final String code = event.getCode();
        final String lang = event.getLang();

        // An event whose state differs from the latest wxState is dropped without any message.
        if (!event.getState().equals(wxState)) {
            // state 不匹配
            return;
        }

        loginWithWeChatCode(code, lang);
    }

    /**
     * 使用微信登录的 code 登录 使用微信和qq 登录成功之后 AppPreferences 要标记为第三方账号登录 AppPreferences thirdParty
     * 保存这个标记
     */
    private void loginWithWeChatCode(final String code, final String lang) {

        // The server login takes the WeChat authorization code and language from the event.
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("code", code);
        paramMap.put("lang", lang);

        RequestBody body =
                RequestBody.create(
                        MediaType.parse("application/json"), new JSONObject(paramMap).toString());
        NorvoFenApiClient.getInstance()
                .wxLogin(body)
                .enqueue(
                        new Callback<ResponseBody>() {
                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                Logger.error(TAG, "onFailure: ", t);
                                if (loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                }
                                Toast.makeText(LoginActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT)
                                        .show();
                            }

                            @Override
                            public void onResponse(
                                    Call<ResponseBody> call, Response<ResponseBody> response) {
                                // If the screen is already going away, the callback returns
                                // without touching the dialog.
                                if (isFinishing() || isDestroyed()) {
                                    return;
                                }
                                if (response.body() != null) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(response.body().string());
                                        int code = jsonObject.optInt("code", -1);
                                        String msg = jsonObject.optString("message", "");
                                        String data = jsonObject.optString("data", "");

                                        if (code == 0) {
                                            AppPreferences.getInstance(getApplicationContext())
                                                    .setThirdParty(true);
                                            // 用户登录成功之后 要删除所有之前的缓存任务 防止串号
                                            DBManager.getInstance().deleteAllWorks();
                                            JSONObject dataJson = new JSONObject(data);
                                            String token = dataJson.optString("token");
                                            long userId = dataJson.optLong("userId");
                                            boolean isNewUser = dataJson.optBoolean("isNewUser");
                                            String nickname = dataJson.optString("nickname");
                                            // The WeChat avatar URL is saved right away, then
                                            // uploadAvatar may replace it with the server's
                                            // fileUrl once its upload succeeds.
                                            String wxHeadImageUrl = dataJson.optString("wxHeadImageUrl");
                                            // 保存微信头像
                                            AppPreferences.getInstance(getApplicationContext())
                                                    .setHeadImageUrl(wxHeadImageUrl);
                                            // Third-party logins store no mobile number, only the
                                            // nickname from the server.
                                            AccountManager.getInstance()
                                                    .saveLogin(userId, token, null, nickname, isNewUser);
                                            Toast.makeText(
                                                            LoginActivity.this,
                                                            getString(R.string.login_success),
                                                            Toast.LENGTH_SHORT)
                                                    .show();
                                            uploadAvatar(wxHeadImageUrl);
                                            LoginActivity.this.setResult(RESULT_OK);
                                            // 请求getVipInfo接口
                                            fetchVipInfo(token);
                                        } else {
                                            if (loadingDialog.isShowing()) {
                                                loadingDialog.dismiss();
                                            }
                                            Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        if (loadingDialog.isShowing()) {
                                            loadingDialog.dismiss();
                                        }
                                        Toast.makeText(LoginActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT)
                                                .show();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        if (loadingDialog.isShowing()) {
                                            loadingDialog.dismiss();
                                        }
                                        Toast.makeText(LoginActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                } else {
                                    if (loadingDialog.isShowing()) {
                                        loadingDialog.dismiss();
                                    }
                                    Toast.makeText(LoginActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }
                        });
    }
}
