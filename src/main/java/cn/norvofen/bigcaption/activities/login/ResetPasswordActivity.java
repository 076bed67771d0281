/*
 * Runs the password-reset screen: the user enters a mobile number, gets an SMS verification code,
 * and submits a new password. Tapping the send button first asks the server through
 * getGraphicCodeKey whether an image code is needed. If none is needed, the SMS is sent at once.
 * If one is needed, the image is shown and a second tap sends the SMS with the typed code and the
 * stored key. A 60-second lock on the send button is kept across visits through a send timestamp
 * in AppPreferences. onResume rebuilds the timer from that timestamp and onStop cancels it.
 */
package cn.norvofen.bigcaption.activities.login;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.BaseActivity;
import cn.norvofen.bigcaption.api.NorvoFenApiClient;
import cn.norvofen.bigcaption.utils.AppPreferences;
import cn.norvofen.bigcaption.utils.WindowUtils;
import cn.norvofen.bigcaption.utils.Md5Utils;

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

public class ResetPasswordActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Log tag used by each network failure handler in this class.
     */
    private static final String tag = ResetPasswordActivity.class.getSimpleName();

    public static String getTag() {
        return tag;
    }

    /**
     * These static accessors let the anonymous Callback and CountDownTimer classes below reach the
     * private fields and methods of the given instance.
     */
    public static ConstraintLayout getGraphicCodeLayout(ResetPasswordActivity resetPasswordActivity) {
        return resetPasswordActivity.graphicCodeLayout;
    }

    /**
     * Writes the shared static key rather than a per-instance field, and returns the same value it
     * was given.
     */
    public static String setGraphicCodeKey(String key) {
        ResetPasswordActivity.graphicCodeKey = key;
        return key;
    }

    public static EditText getGraphicCodeEdit(ResetPasswordActivity resetPasswordActivity) {
        return resetPasswordActivity.graphicCodeEdit;
    }

    public static void callSendVerificationCode(ResetPasswordActivity resetPasswordActivity) {
        resetPasswordActivity.sendVerificationCode();
    }

    public static void callLoadGraphicCode(ResetPasswordActivity resetPasswordActivity) {
        resetPasswordActivity.loadGraphicCode();
    }

    public static ImageView getGraphicCodeImage(ResetPasswordActivity resetPasswordActivity) {
        return resetPasswordActivity.graphicCodeImage;
    }

    public static TextView getSendCodeButton(ResetPasswordActivity resetPasswordActivity) {
        return resetPasswordActivity.sendCodeButton;
    }

    private EditText mobileNumberEdit;

    private EditText graphicCodeEdit;

    private EditText verificationCodeEdit;

    private EditText newPasswordEdit;

    private EditText confirmPasswordEdit;

    private ImageView graphicCodeImage;

    private ConstraintLayout graphicCodeLayout;

    private TextView resetPasswordButton;

    private TextView sendCodeButton;

    /**
     * Holds at most one live timer: startCountdown cancels and replaces it, and onStop cancels it.
     */
    private CountDownTimer countDownTimer;

    /**
     * Static, so it is shared by every instance of this activity in the process. It is sent as
     * imgKey with the SMS request. It stays empty until the server returns a key, and it is reset
     * to empty when no image code is required.
     */
    private static String graphicCodeKey = "";

    /**
     * Asks whether this mobile number needs an image code. sendOnSuccess matters only when none is
     * needed: then the SMS goes out right away. When an image code is needed, this method only
     * shows and loads the image, and the user must type the code and tap send again. The image tap
     * passes false, so it just fetches a fresh key and image.
     */
    private void requestGraphicCode(final boolean sendOnSuccess) {
        NorvoFenApiClient.getInstance().getGraphicCodeKey(mobileNumberEdit.getText().toString()).enqueue(new Callback<ResponseBody>() {
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(ResetPasswordActivity.getTag(), "checkIsNeededGraphicCode onFailure: ", t);
                Toast.makeText(ResetPasswordActivity.this, ResetPasswordActivity.this.getString(R.string.failed), Toast.LENGTH_SHORT).show();
            }

            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() != null) {
                    try {
                        JSONObject json = new JSONObject(response.body().string());
                        // The response envelope is code, message and data. A missing code defaults
                        // to -1, so it is handled like a server error and its message is shown.
                        int code = json.optInt("code", -1);
                        String message = json.optString("message", "");
                        String data = json.optString("data", "");
                        if (code == 0) {
                            // A data value of "-1" means no image code is required. The key and
                            // the typed code are cleared so that a stale pair is not sent with the
                            // SMS request.
                            if (data.equals("-1")) {
                                ResetPasswordActivity.getGraphicCodeLayout(ResetPasswordActivity.this).setVisibility(View.GONE);
                                ResetPasswordActivity.setGraphicCodeKey("");
                                ResetPasswordActivity.getGraphicCodeEdit(ResetPasswordActivity.this).setText("");
                                if (sendOnSuccess)
                                    ResetPasswordActivity.callSendVerificationCode(ResetPasswordActivity.this);
                            } else {
                                ResetPasswordActivity.getGraphicCodeLayout(ResetPasswordActivity.this).setVisibility(View.VISIBLE);
                                // Any other data value becomes the key, used both to fetch the
                                // image and later as imgKey.
                                ResetPasswordActivity.setGraphicCodeKey(data);
                                ResetPasswordActivity.callLoadGraphicCode(ResetPasswordActivity.this);
                            }
                        } else {
                            Toast.makeText(ResetPasswordActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(ResetPasswordActivity.this, ResetPasswordActivity.this.getString(R.string.failed), Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(ResetPasswordActivity.this, ResetPasswordActivity.this.getString(R.string.failed), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(ResetPasswordActivity.this, ResetPasswordActivity.this.getString(R.string.failed), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Resumes the send-button lock from the stored timestamp. For example, if the last send was
     * 15,000 ms ago, 15,000 < 60,000, so the countdown restarts with 45,000 ms left. Once 60
     * seconds have passed, the button is re-enabled with its normal label.
     */
    private void restoreCountdown() {
        if (System.currentTimeMillis() - AppPreferences.getInstance(getApplicationContext()).getLastSendSmsCodeTime() < 60000L) {
            startCountdown(60000L - (System.currentTimeMillis() - AppPreferences.getInstance(getApplicationContext()).getLastSendSmsCodeTime()));
        } else {
            sendCodeButton.setText(getString(R.string.send_verification_code));
            sendCodeButton.setEnabled(true);
        }
    }

    /**
     * Fetches the image for the current static key and decodes the raw body into a Bitmap. The
     * body is closed once decoding is done. BitmapFactory returns null for undecodable data, which
     * leaves the view with no image. A null body is ignored without a toast.
     */
    private void loadGraphicCode() {
        NorvoFenApiClient.getInstance().getGraphicCode(graphicCodeKey).enqueue(new Callback<ResponseBody>() {
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(ResetPasswordActivity.getTag(), "getGraphicCode onFailure: ", t);
                Toast.makeText(ResetPasswordActivity.this, ResetPasswordActivity.this.getString(R.string.failed), Toast.LENGTH_SHORT).show();
            }

            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() != null) {
                    Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                    response.body().close();
                    ResetPasswordActivity.getGraphicCodeImage(ResetPasswordActivity.this).setImageBitmap(bitmap);
                }
            }
        });
    }

    /**
     * Views are looked up inside the layout_reset_password container, so setContentView must have
     * run first. The password hints and the button label are set here in code. The activity itself
     * handles all clicks through onClick.
     */
    private void bindViews() {
        View view = findViewById(R.id.layout_reset_password);
        this.mobileNumberEdit = view.findViewById(R.id.et_mobile_number);
        this.graphicCodeEdit = view.findViewById(R.id.et_graphic_code);
        this.verificationCodeEdit = view.findViewById(R.id.et_verification_code);
        this.newPasswordEdit = view.findViewById(R.id.et_reset_password);
        this.newPasswordEdit.setHint(R.string.setup_new_password);
        this.confirmPasswordEdit = view.findViewById(R.id.et_confirm_password);
        this.confirmPasswordEdit.setHint(R.string.confirm_new_password);
        this.graphicCodeImage = view.findViewById(R.id.iv_graphic_code);
        this.graphicCodeLayout = view.findViewById(R.id.layout_graphic_code);
        this.resetPasswordButton = view.findViewById(R.id.tv_reset_password);
        this.resetPasswordButton.setText(R.string.reset_password);
        this.resetPasswordButton.setOnClickListener(this);
        this.graphicCodeImage.setOnClickListener(this);
        this.sendCodeButton = view.findViewById(R.id.tv_send_verification_code);
        this.sendCodeButton.setOnClickListener(this);
        view.findViewById(R.id.iv_graphic_code).setOnClickListener(this);
    }

    /**
     * Checks run in this order: mobile number, SMS code, then the new password. The password must
     * be non-empty and equal to the confirmation, and an empty password also gets the
     * password_not_consistent toast. The image code is not checked here.
     */
    private void resetPassword() {
        if (this.mobileNumberEdit.getText().toString().isEmpty()) {
            Toast.makeText(this, getString(R.string.mobile_number_empty), Toast.LENGTH_SHORT).show();
        } else if (this.verificationCodeEdit.getText().toString().isEmpty()) {
            Toast.makeText(this, getString(R.string.verification_code_empty), Toast.LENGTH_SHORT).show();
        } else {
            if (!this.newPasswordEdit.getText().toString().isEmpty() && this.newPasswordEdit.getText().toString().equals(this.confirmPasswordEdit.getText().toString())) {
                // JSONObject(Map) turns these entries into a flat JSON body with the keys
                // loginMobile, newPwd and verifyCode.
                HashMap<Object, Object> hashMap = new HashMap<>();
                hashMap.put("loginMobile", this.mobileNumberEdit.getText().toString());
                // Only the Md5Utils.encryptTwice result is sent. The typed password never goes
                // into the request.
                hashMap.put("newPwd", Md5Utils.encryptTwice(this.newPasswordEdit.getText().toString()));
                hashMap.put("verifyCode", this.verificationCodeEdit.getText().toString());
                RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), (new JSONObject(hashMap)).toString());
                NorvoFenApiClient.getInstance().resetPassword(requestBody).enqueue(new Callback<ResponseBody>() {
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Log.e(ResetPasswordActivity.getTag(), "onFailure: ", t);
                        Toast.makeText(ResetPasswordActivity.this, ResetPasswordActivity.this.getString(R.string.failed), Toast.LENGTH_SHORT).show();
                    }

                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.body() != null) {
                            try {
                                JSONObject json = new JSONObject(response.body().string());
                                int code = json.optInt("code", -1);
                                String message = json.optString("message", "");
                                if (code == 0) {
                                    Toast.makeText(ResetPasswordActivity.this, ResetPasswordActivity.this.getString(R.string.reset_password_success), Toast.LENGTH_SHORT).show();
                                    // On success the activity closes and returns to whatever
                                    // screen opened it.
                                    ResetPasswordActivity.this.finish();
                                } else {
                                    Toast.makeText(ResetPasswordActivity.this, message, Toast.LENGTH_SHORT).show();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                Toast.makeText(ResetPasswordActivity.this, ResetPasswordActivity.this.getString(R.string.failed), Toast.LENGTH_SHORT).show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(ResetPasswordActivity.this, ResetPasswordActivity.this.getString(R.string.failed), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(ResetPasswordActivity.this, ResetPasswordActivity.this.getString(R.string.failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                Toast.makeText(this, getString(R.string.password_not_consistent), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends the SMS request with type 1, the typed image code and the stored key. Both the code
     * and the key are empty when no image code is needed.
     */
    private void sendVerificationCode() {
        Map<String, Object> hashMap = new HashMap<>();
        hashMap.put("mobile", this.mobileNumberEdit.getText().toString());
        hashMap.put("type", Integer.valueOf(1));
        hashMap.put("inputImgCode", this.graphicCodeEdit.getText().toString());
        hashMap.put("imgKey", graphicCodeKey);
        // The lock starts before the request is sent and does not wait for a reply, so a failed
        // request still blocks the button for 60 seconds. The isEnabled check stops a running
        // countdown from being restarted or its timestamp being overwritten.
        if (this.sendCodeButton.isEnabled()) {
            AppPreferences.getInstance(getApplicationContext()).setLastSendSmsCodeTime(System.currentTimeMillis());
            startCountdown(60000L);
        }
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), (new JSONObject(hashMap)).toString());
        NorvoFenApiClient.getInstance().sendSMS(requestBody).enqueue(new Callback<ResponseBody>() {
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(ResetPasswordActivity.getTag(), "sendSMS onFailure: ", t);
                Toast.makeText(ResetPasswordActivity.this, ResetPasswordActivity.this.getString(R.string.failed), Toast.LENGTH_SHORT).show();
            }

            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() != null) {
                    try {
                        JSONObject json = new JSONObject(response.body().string());
                        int code = json.optInt("code", -1);
                        String message = json.optString("message", "");
                        // The data field is read and discarded. On success nothing is shown, and
                        // the countdown on the button is the only feedback.
                        json.optString("data", "");
                        if (code != 0)
                            Toast.makeText(ResetPasswordActivity.this, message, Toast.LENGTH_SHORT).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(ResetPasswordActivity.this, ResetPasswordActivity.this.getString(R.string.failed), Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(ResetPasswordActivity.this, ResetPasswordActivity.this.getString(R.string.failed), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(ResetPasswordActivity.this, ResetPasswordActivity.this.getString(R.string.failed), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Disables the button and replaces any running timer, so two timers never write the label at
     * the same time. The label shows whole seconds left, and the integer division truncates:
     * 44,999 ms shows 44. onFinish restores the normal label and enables the button.
     */
    private void startCountdown(long millis) {
        this.sendCodeButton.setEnabled(false);
        if (this.countDownTimer != null)
            this.countDownTimer.cancel();
        this.countDownTimer = new CountDownTimer(millis, 1000L) {
            public void onFinish() {
                ResetPasswordActivity.getSendCodeButton(ResetPasswordActivity.this).setText(ResetPasswordActivity.this.getString(R.string.send_verification_code));
                ResetPasswordActivity.getSendCodeButton(ResetPasswordActivity.this).setEnabled(true);
            }

            public void onTick(long millisUntilFinished) {
                ResetPasswordActivity.getSendCodeButton(ResetPasswordActivity.this).setText(ResetPasswordActivity.this.getString(R.string.send_again) + (millisUntilFinished / 1000L));
            }
        }.start();
    }

    /**
     * An image tap refreshes the key and image. A reset tap runs resetPassword.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_graphic_code:
                requestGraphicCode(false);
                return;
            case R.id.tv_reset_password:
                WindowUtils.ignoreIfEmpty("clickResetPwd");
                resetPassword();
                return;
            // If the image-code row is already visible, the user has the image and must type its
            // code before the SMS is sent. Otherwise the server is asked first, with sendOnSuccess
            // true, so a number that needs no image code gets its SMS in one tap.
            case R.id.tv_send_verification_code:
                if (this.mobileNumberEdit.getText().toString().isEmpty()) {
                    Toast.makeText(this, getString(R.string.mobile_number_empty), Toast.LENGTH_SHORT).show();
                } else if (this.graphicCodeLayout.getVisibility() == View.VISIBLE) {
                    if (this.graphicCodeEdit.getText().toString().isEmpty()) {
                        Toast.makeText(this, getString(R.string.toast_empty_graphic_code), Toast.LENGTH_SHORT).show();
                    } else {
                        sendVerificationCode();
                    }
                } else {
                    requestGraphicCode(true);
                }
                return;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before bindViews looks up views inside it.
        setContentView(R.layout.activity_reset_password);
        WindowUtils.ignoreIfEmpty("showResetPwdPage");
        setPermissionState(false, false, null);
        setCanResume(false);
        bindViews();
    }

    @Override
    public void onResume() {
        // Runs on every return to the screen because onStop drops the timer. The stored timestamp
        // lets the countdown continue with the correct time left.
        restoreCountdown();
        super.onResume();
    }

    @Override
    public void onStop() {
        // Stops the ticks from updating the button while the screen is not visible.
        if (this.countDownTimer != null)
            this.countDownTimer.cancel();
        super.onStop();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Treats the toolbar up arrow like the back key. Returning true marks the navigation as
        // handled.
        onBackPressed();
        return true;
    }
}
