/*
 * Runs the VIP membership purchase screen: it loads the user's VIP state, the products for sale
 * and the values shown in the rights grid, lets the user pick a product and a payment channel, and
 * turns the choice into a server order paid through the WeChat or Alipay SDK. onCreate builds the
 * dialogs and views and requests the rights config, and every onStart checks the login token, then
 * refreshes the user's VIP info and the product list. A purchase goes from startPay to
 * payWithWechat or payWithAlipay, which create the order. The SDK result comes back through
 * onNewIntent for WeChat or payHandler for Alipay. From there orderStatusHandler polls the order
 * state every two seconds, and on success fetchUserVipInfo(true) posts VipSuccessEvent and shows
 * the success dialog. The selected product id and price, the WeChat order id and the shared
 * loading dialog link these steps; the loading dialog's dismiss listener also re-enables the pay
 * button.
 */
package cn.norvofen.bigcaption.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.login.OneKeyLoginActivity;
import cn.norvofen.bigcaption.activities.webview.WebViewActivity;
import cn.norvofen.bigcaption.alipay.PayResult;
import cn.norvofen.bigcaption.api.NorvoFenApiClient;
import cn.norvofen.bigcaption.event.VipSuccessEvent;
import cn.norvofen.bigcaption.manager.AccountManager;
import cn.norvofen.bigcaption.manager.VipRightManager;
import cn.norvofen.bigcaption.models.VipProductInfoEntity;
import cn.norvofen.bigcaption.models.VipRight;
import cn.norvofen.bigcaption.models.VipUserInfoEntity;
import cn.norvofen.bigcaption.utils.AppPreferences;
import cn.norvofen.bigcaption.utils.StringUtils2;
import cn.norvofen.bigcaption.utils.DisplayUtils;
import cn.norvofen.bigcaption.utils.TimeUtils;
import cn.norvofen.bigcaption.utils.WindowUtils;
import cn.norvofen.bigcaption.utils.WebUrlBuilder;
import cn.norvofen.bigcaption.utils.VipUtil;

import com.alipay.sdk.app.PayTask;
import com.androidnetworking.widget.ANImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The fields below are shared by the click listeners, the two handlers and the network callbacks,
 * so a value set in one step, such as vipProductId or orderId, is what a later step sends or
 * reports.
 */
public class VipActivity extends BaseActivity {
  public static final String TAG = "VipActivity";

  /**
   * Intent extra key read once in onCreate; the value is copied into VipSuccessEvent.type and used
   * for the purchase-success report.
   */
  public static final String EXTRA_SOURCE_PAGE = "extra_source_page";
  /**
   * payHandler gets MSG_PAY_RESULT with the Alipay result map in obj and the order id in arg1, and
   * orderStatusHandler gets the other two codes.
   */
  private static final int MSG_PAY_RESULT = 1;
  private static final int MSG_CHECK_PAY_STATUS = 2;
  /**
   * Carries ready-made error text in obj, so the Alipay order callback can route its failure
   * dialog through orderStatusHandler.
   */
  private static final int MSG_SHOW_ERROR = 3;

  /**
   * Null when the starting intent has no EXTRA_SOURCE_PAGE; the success report checks for empty
   * before using it.
   */
  private String sourcePage;
  private Dialog secretCodeDialog;
  private TextView verifyButton;
  private EditText secretCodeInput;
  private int pendingAmount;
  /**
   * Price of the currently selected product in the units that formatPrice divides by 100; it is
   * set for the first row by renderProductList and on each tap by productClickListener, and
   * reported divided by 100.0 when an order succeeds.
   */
  private int discountPrice;
  /**
   * Null until the first successful product load; each load replaces it with a new list that holds
   * only products whose end time is unset or not yet passed.
   */
  private List<VipProductInfoEntity> productList;

  /**
   * One progress dialog reused by payment, polling, redeem-code and info refresh; every dismiss
   * runs onLoadingDialogDismiss, which makes the pay button clickable again.
   */
  private Dialog loadingDialog;
  /**
   * Last VIP info parsed from the server; null until fetchUserVipInfo succeeds, and read by
   * updateVipStatusUi and the success dialog.
   */
  private VipUserInfoEntity userInfo;
  /**
   * The two channel boxes are kept so that one is checked and the other is not; startPay picks the
   * channel from whichever is checked.
   */
  private CheckBox wechatCheckBox;
  private CheckBox alipayCheckBox;
  private TextView payButton;
  private LinearLayout secretCodeEntry;

  // view of active products;
  private LinearLayout productListLayout;

  // views in user info card
  private TextView userNameView;
  private ImageView userIcon;
  private TextView userInfoView;
  private TextView beVipView;
  private TextView payAmountView;
  private TextView titleView;
  private TextView vipBadgeView;
  private TextView timerView;
  private TextView protocolView;

  /**
   * Id of the selected product, sent as appVipId when an order is created and included in the
   * success report.
   */
  private long vipProductId;
  /**
   * Order id saved from the WeChat order response and read by onNewIntent to start polling; the
   * Alipay path instead carries its order id inside the message it posts.
   */
  private long orderId;
  /**
   * User id captured in onCreate; onStart compares it with AccountManager.userId and finishes the
   * screen if the account changed in the meantime.
   */
  private long sessionStamp;

  // vip right related
  private List<VipRight> rightsList;
  /**
   * These two entries of rightsList get their bottom values overwritten by the config response,
   * then the grid is redrawn.
   */
  private VipRight freeSongRight;
  private VipRight freeTimeRight;
  private BaseAdapter rightsAdapter;

  // vip discount related
  private long saleEndTime;
  /**
   * Created at most once by renderProductList, for a product with a banner image, and replaced in
   * onStart by a fresh timer. onStop cancels it; it is never set back to null.
   */
  private CountDownTimer saleCountDownTimer;

  /**
   * Built on first use by showWarmTipsDialog and reused after that.
   */
  private Dialog warmTipsDialog;

  /**
   * The order of setup matters. initLoadingDialog needs the content view for view_loading, and
   * initVipRights has to fill freeSongRight, freeTimeRight and rightsAdapter before
   * loadVipConfig's callback writes into them.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_vip);
    // getStringExtra returns null when the extra is absent, so sourcePage can be null for the rest
    // of the activity's life.
    sourcePage = getIntent().getStringExtra(EXTRA_SOURCE_PAGE);
    // Captured before any network work, so a later account switch can be detected in onStart.
    sessionStamp = AccountManager.userId;
    WindowUtils.ignoreIfEmpty("showVipPage");
    initLoadingDialog();
    initViews();
    initSecretCodeDialog();
    // Must stay ahead of loadVipConfig, whose response dereferences freeSongRight, freeTimeRight
    // and rightsAdapter.
    initVipRights();
    loadVipConfig();
    setPermissionState(false, false, null);
  }

  /**
   * The no-argument Handler binds to the looper of the thread that builds the activity, so
   * messages posted here from the Alipay worker thread are handled on that thread. This handler
   * only turns the SDK result into either a status poll or a failure dialog.
   */
  @SuppressLint("HandlerLeak")
  private Handler payHandler = new Handler() {
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case MSG_PAY_RESULT:
          // msg.obj is the map that PayTask.payV2 returned in payWithAlipay's worker thread.
          PayResult result = new PayResult((Map<String, String>) msg.obj);
          String resultInfo = result.getResult();// 同步返回需要验证的信息
          String resultStatus = result.getResultStatus();
          // 判断resultStatus 为9000则代表支付成功
          if (TextUtils.equals(resultStatus, "9000")) {
            // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
            int orderId = msg.arg1;
            // Polling starts two seconds later on orderStatusHandler with the same order id. The
            // loading dialog shown next stays up until a final state or an error dismisses it.
            Message msg2 = new Message();
            msg2.what = MSG_CHECK_PAY_STATUS;
            msg2.arg1 = orderId;
            orderStatusHandler.sendMessageDelayed(msg2, 2000);
            // 显示等待支付结果中进度
            loadingDialog.show();
          } else {
            // 支付失败按失败处理
            showPayResultDialog(false, getString(R.string.pay_failed), null);
          }
          break;
      }
    }
  };

  /**
   * Polls checkVipPayStatus for one order. Each MSG_CHECK_PAY_STATUS makes one request, and while
   * payState is 10 the response sends the same message again after two seconds. The loop therefore
   * ends only on another state, on a failed request, or when onDestroy clears the queue.
   */
  @SuppressLint("HandlerLeak")
  private Handler orderStatusHandler = new Handler() {
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case MSG_CHECK_PAY_STATUS:
          int orderId = msg.arg1;
          // Builds a JSON body of the form {"orderId": 12345} from the int order id carried in
          // arg1.
          Map<String, Object> params = new HashMap<>();
          params.put("orderId", orderId);
          RequestBody requestBody =
              RequestBody.create(
                  MediaType.parse("application/json"),
                  new JSONObject(params).toString());
          NorvoFenApiClient.getInstance()
              .checkVipPayStatus(
                  AppPreferences.getInstance(getApplicationContext()).getUserToken(), requestBody)
              .enqueue(
                  new retrofit2.Callback<ResponseBody>() {
                    @Override
                    public void onResponse(
                        Call<ResponseBody> call, Response<ResponseBody> response) {
                      // A null body, which Retrofit gives for a non-2xx response, is handled the
                      // same way as a network failure.
                      if (response.body() != null) {
                        try {
                          JSONObject jsonObject = new JSONObject(response.body().string());
                          int code = jsonObject.optInt("code", -1);
                          String message = jsonObject.optString("message");
                          JSONObject data = jsonObject.optJSONObject("data");

                          // A response without a data object cannot give a payState, so polling
                          // stops and the generic failure alert is shown.
                          if (data == null) {
                            onPayStatusCheckFailed();
                            return;
                          }
                          int orderStatus = data.optInt("payState"); // 10-支付中，20-支付成功，40-支付失败
                          if (orderStatus == 10) {
                            // Retry to check pay status.
                            Message msg2 = new Message();
                            msg2.what = MSG_CHECK_PAY_STATUS;
                            msg2.arg1 = orderId;
                            orderStatusHandler.sendMessageDelayed(msg2, 2000);
                          } else if (orderStatus == 20) {
                            // Will refresh user vip info to check whether now is vip later.
                            if (!StringUtils2.isEmpty(sourcePage)
                                && !"effect_preview_dialog".equals(sourcePage)) {
                              // Event-VIP购买-支付成功，按来源统计
                              WindowUtils.reportVipBuySuccess(sourcePage);
                            }
                            // Event-VIP购买-支付成功，统计订单参数
                            WindowUtils.reportPaymentFinished(
                                AccountManager.userId,
                                orderId,
                                vipProductId,
                                discountPrice / 100.0);
                            // Event-VIP购买-所有渠道充值成功
                            WindowUtils.ignoreIfEmpty("VIP_buy_success_All");
                            // Passing true makes the refresh post VipSuccessEvent and show the
                            // success dialog once the new VIP info arrives; that refresh also
                            // dismisses the loading dialog that has been up since the pay result.
                            fetchUserVipInfo(true);
                          } else if (orderStatus == 40) {
                            // payState 40 ends polling with the failure dialog;
                            // showPayResultDialog also reloads the product list.
                            loadingDialog.dismiss();
                            showPayResultDialog(false, getString(R.string.pay_failed), null);
                          } else {
                            // Pay successfully but refund.
                            loadingDialog.dismiss();
                            showPayResultDialog(
                                false, getString(R.string.tips_pay_success_but_refund), null);
                          }
                        } catch (IOException e) {
                          // IOException comes from reading the body stream and JSONException from
                          // parsing it; both end polling through onPayStatusCheckFailed.
                          e.printStackTrace();
                          onPayStatusCheckFailed();
                        } catch (JSONException e) {
                          e.printStackTrace();
                          onPayStatusCheckFailed();
                        }
                      } else {
                        onPayStatusCheckFailed();
                      }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                      Log.e(TAG, " onFailure: ", t);
                      onPayStatusCheckFailed();
                    }
                  });
          break;
        // Shows the text that payWithAlipay prepared, as a failure dialog.
        case MSG_SHOW_ERROR:
          showPayResultDialog(false, (String) msg.obj, null);
          break;
      }
    }
  };

  /**
   * Ends a poll attempt. Dismissing the loading dialog re-enables the pay button, and no further
   * check message is queued, so polling stops here.
   */
  private void onPayStatusCheckFailed() {
    loadingDialog.dismiss();
    showMessage(VipActivity.this, getString(R.string.failed));
  }

  @Override
  public void onDestroy() {
    // Clearing both queues drops any pending two-second poll or pay result, so neither handler
    // runs after the activity is gone; requests already enqueued are not cancelled here.
    orderStatusHandler.removeCallbacksAndMessages(null);
    payHandler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  /** Receives the pay result extras. */
  @Override
  public void onNewIntent(Intent intent) {
    // Handles WeChat payment results that reach this activity as a new intent carrying
    // responseType and responseErrCode extras; both default to -1 when missing.
    super.onNewIntent(intent);
    // Replaces the stored intent so later getIntent calls see these extras rather than the ones
    // that started the activity.
    setIntent(intent);
    int responseType = intent.getIntExtra("responseType", -1);
    int responseErrCode = intent.getIntExtra("responseErrCode", -1);
    // Only responseType 5 is acted on; any other value, or a missing extra, leaves the screen as
    // it is.
    if (responseType == 5) {
      // For error code 0, polling uses the orderId field that payWithWechat saved, because the
      // intent itself carries no order id.
      if (responseErrCode == 0) {
        // 支付成功
        loadingDialog.show();
        // The worker thread only queues a delayed message; orderStatusHandler still runs the poll
        // on its own looper two seconds later.
        Runnable payRunnable =
            new Runnable() {
              @Override
              public void run() {
                // arg1 holds an int, so the long orderId is narrowed here, and the poll body reads
                // it back as an int.
                Message msg = new Message();
                msg.what = MSG_CHECK_PAY_STATUS;
                msg.arg1 = (int) orderId;
                orderStatusHandler.sendMessageDelayed(msg, 2000);
              }
            };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
      } else if (responseErrCode == -1) {
        // 支付失败
        showPayResultDialog(false, getString(R.string.pay_failed), null);
      } else {
        // 支付取消
        showPayResultDialog(false, getString(R.string.pay_canceled), null);
      }
    }
  }

  /**
   * Runs on every return to the screen, such as after login or after a payment app, so user info
   * and products are reloaded each time.
   */
  @Override
  public void onStart() {
    // When the logged-in user differs from the one seen in onCreate, the screen closes.
    // super.onStart is still called because Android requires the call even while finishing.
    if (sessionStamp != AccountManager.userId) {
      finish();
      super.onStart();
      return;
    }
    // The dialog is shown before the token check. On the login path it is not dismissed here and
    // stays up until the next onStart refresh dismisses it.
    loadingDialog.show();
    String token =
        AppPreferences.getInstance(getApplicationContext()).getUserToken(); // 进行客户端的登录态判断
    // A null or blank token means the client is not logged in, so the login screen opens instead
    // of loading data.
    if (token == null || token.trim().isEmpty()) {
      Intent intent = new Intent(this, OneKeyLoginActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Create a new task to start.
      startActivity(intent);
    } else {
      // Both requests run in parallel. A failure in either one shows the load-failed alert and
      // closes the screen when the alert is dismissed.
      fetchUserVipInfo(false);
      loadProductList();
      // A timer exists only if a sale product was rendered before, and onStop cancelled it. The
      // new timer runs for up to 24 hours, but onTick computes the time left from saleEndTime, so
      // this length only limits how long ticks keep coming.
      if (null != saleCountDownTimer) {
        startSaleCountdown(24 * 60 * 60 * 1000);
      }
    }
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
    // Stops the per-second text updates while the screen is not visible; onStart starts a new
    // timer.
    if (null != saleCountDownTimer) {
      saleCountDownTimer.cancel();
    }
  }

  /**
   * Divides by 100 and prints with no decimals, so 2500 gives "25", and 1990 gives 19.9, which
   * %.0f rounds to "20".
   */
  private String formatPrice(int price) {
    return String.format("%.0f", price / 100.0f);
  }

  /**
   * Linear search by id. It returns null when the list has not loaded yet or holds no product with
   * that id.
   */
  private VipProductInfoEntity findProductById(long productId) {
    if (null != productList) {
      for (int i = 0; i < productList.size(); i++) {
        if (productList.get(i).getId() == productId) {
          return productList.get(i);
        }
      }
    }
    return null;
  }

  /**
   * isFromPayListener is true only when a poll reports payState 20. In that case the refresh also
   * announces the purchase through EventBus and shows the success dialog; any failure shows the
   * load-failed alert and closes the screen.
   */
  private void fetchUserVipInfo(boolean isFromPayListener) {
    // The dialog may already be up from onStart or polling, so it is shown only if it is hidden,
    // and never once the activity is finishing.
    if (!isFinishing() && !loadingDialog.isShowing()) {
      loadingDialog.show();
    }
    String token = AppPreferences.getInstance(getApplicationContext()).getUserToken();
    NorvoFenApiClient.getInstance()
        .getUserVipInfo(token)
        .enqueue(
            new Callback<ResponseBody>() {
              @Override
              public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() != null) {
                  try {
                    JSONObject jsonObject = new JSONObject(response.body().string());

                    int code = jsonObject.optInt("code", -1);
                    JSONObject data = jsonObject.optJSONObject("data");
                    // Both code 0 and a data object are required. Anything else falls through to
                    // showLoadFailedAndExit, just as an exception caught below does.
                    if (code == 0 && null != data) {
                      // Update user vip info.
                      if (loadingDialog.isShowing() && !isFinishing()) {
                        loadingDialog.dismiss();
                      }
                      // Gson maps the data object onto VipUserInfoEntity, which updateVipStatusUi
                      // and the success dialog then read.
                      userInfo =
                          new Gson().fromJson(String.valueOf(data), VipUserInfoEntity.class);
                      VipUtil.saveVipInfo(data.toString());
                      // The event carries sourcePage, which may be null, as its type and is posted
                      // before the success dialog is shown.
                      if (isFromPayListener) {
                        VipSuccessEvent event = new VipSuccessEvent();
                        event.type = sourcePage;
                        EventBus.getDefault().post(event);
                        if (!isFinishing()) {
                          showPayResultDialog(true, userInfo.getAppVipText(), null);
                        }
                      }
                      if (!isFinishing()) {
                        updateVipStatusUi();
                      }
                      return;
                    }
                  } catch (Exception e) {
                    e.printStackTrace();
                  }
                }
                // In case of getting user vip info failed, finish the activity directly.
                showLoadFailedAndExit();
              }

              @Override
              public void onFailure(Call<ResponseBody> call, Throwable t) {
                showLoadFailedAndExit();
              }
            });
  }

  /**
   * Fills the rights grid with server limits. Any failure, including a missing data object that
   * throws inside the try, is ignored, and the rights keep the values they already had.
   */
  private void loadVipConfig() {
    NorvoFenApiClient.getInstance()
        .getConfig()
        .enqueue(
            new Callback<ResponseBody>() {
              @Override
              public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() != null) {
                  try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    int code = jsonObject.optInt("code", -1);

                    if (code == 0) {
                      JSONObject data = jsonObject.optJSONObject("data");
                      // Missing keys default to 0.
                      freeSongRight.setBottomData(data.optInt("appVipMaxFreeSong", 0));
                      // The server value is divided by 60 with integer division, so 1800 shows as
                      // 30 and 90 shows as 1.
                      freeTimeRight.setBottomData(data.optInt("appVipMaxFreeTime", 0) / 60);
                      // The grid reads bottomData in getView, so it must be redrawn to show the
                      // new values.
                      rightsAdapter.notifyDataSetChanged();
                    }
                  } catch (Exception e) {
                    e.printStackTrace();
                  }
                }
              }

              // A failed config request is ignored on purpose; the grid stays usable with its
              // existing values.
              @Override
              public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Do nothing.
              }
            });
  }

  /**
   * Called from onStart and from every showPayResultDialog call, so the list is refreshed after
   * each payment outcome as well.
   */
  private void loadProductList() {
    String token = AppPreferences.getInstance(getApplicationContext()).getUserToken();
    NorvoFenApiClient.getInstance()
        .getVipProductList(token)
        .enqueue(
            new Callback<ResponseBody>() {
              @Override
              public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() != null) {
                  try {
                    JSONObject jsonObject = new JSONObject(response.body().string());

                    int code = jsonObject.optInt("code", -1);
                    JSONArray array = jsonObject.optJSONArray("data");
                    // Needs code 0 and a non-empty array. An empty array falls through to the exit
                    // path, and a missing array throws on length(), which the catch below routes
                    // to that same path.
                    if (code == 0 && array.length() > 0) {
                      // A fresh list replaces the old one, so findProductById only sees the
                      // products from the latest load.
                      productList = new ArrayList<>();
                      for (int i = 0; i < array.length(); i++) {
                        VipProductInfoEntity product =
                            new Gson()
                                .fromJson(
                                    String.valueOf(array.getJSONObject(i)),
                                    VipProductInfoEntity.class);
                        // Only show products without an end time or not yet expired.
                        if (product.getEndTime() <= 0
                            || product.getEndTime() >= System.currentTimeMillis()) {
                          productList.add(product);
                        }
                      }
                      // If every product was filtered out as expired, nothing is rendered and
                      // vipProductId keeps its previous value.
                      renderProductList();
                      return;
                    }
                  } catch (Exception e) {
                    e.printStackTrace();
                  }
                }
                // In case of getting product list failed, show warning and finish the
                // activity.
                showLoadFailedAndExit();
              }

              @Override
              public void onFailure(Call<ResponseBody> call, Throwable t) {
                // In case of getting product list failed, show warning and finish the activity
                // directly.
                showLoadFailedAndExit();
              }
            });
  }

  /**
   * The dialog cannot be cancelled by back or by an outside touch, so only code dismisses it while
   * an order or poll is in flight.
   */
  private void initLoadingDialog() {
    loadingDialog = new Dialog(this);
    loadingDialog.setContentView(R.layout.dialog_loading_with_tips);
    Window dialogWindow = loadingDialog.getWindow();
    dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
    // Without these two calls a back press could dismiss it and re-enable the pay button in the
    // middle of a payment.
    loadingDialog.setCancelable(false);
    loadingDialog.setCanceledOnTouchOutside(false);

    // view_loading comes from the activity layout, not the dialog. initViews makes it visible, and
    // the first dismiss of the dialog hides it.
    View loadingView = findViewById(R.id.view_loading);
    loadingDialog.setOnDismissListener(
        (dialog) -> onLoadingDialogDismiss(loadingView, dialog));
  }

  /**
   * Runs on every dismiss. It makes the pay button clickable again after startPay disabled it,
   * resets the dialog's progress text, and hides the placeholder loading view.
   */
  private void onLoadingDialogDismiss(View loadingView, DialogInterface dialog) {
    payButton.setClickable(true);
    ((TextView) loadingDialog.findViewById(R.id.tv_progress_action))
        .setText(R.string.text_wait_to_pay);
    loadingView.setVisibility(View.GONE);
  }

  /**
   * Shows the avatar and badge from the locally stored VIP state until fetchUserVipInfo brings the
   * server state.
   */
  private void initViews() {
    userNameView = (TextView) findViewById(R.id.tv_user_name);
    // The nickname comes from stored preferences and is not refreshed by the VIP info response.
    userNameView.setText(AppPreferences.getInstance(getApplicationContext()).getUserNickName());
    userIcon = (ImageView) findViewById(R.id.iv_user_icon);
    userInfoView = (TextView) findViewById(R.id.tv_user_info);
    beVipView = (TextView) findViewById(R.id.tv_be_vip);
    vipBadgeView = (TextView) findViewById(R.id.tv_vip);
    productListLayout = findViewById(R.id.layout_product_list);
    // Stays visible until the loading dialog is dismissed for the first time.
    findViewById(R.id.view_loading).setVisibility(View.VISIBLE);
    // Local VIP state decides the first avatar layout; updateVipStatusUi may change it once the
    // server answers.
    boolean isVip = VipUtil.isVip();
    updateUserAvatar(isVip);
    vipBadgeView.setVisibility(isVip ? View.VISIBLE : View.GONE);
    wechatCheckBox = (CheckBox) findViewById(R.id.cb_wechat);
    wechatCheckBox.setFocusable(true);
    // WeChat starts checked and Alipay unchecked, so a channel is chosen before the user touches
    // either box.
    wechatCheckBox.setChecked(true);
    wechatCheckBox.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // The box has already toggled when onClick runs, so each listener sets the other box
            // to the opposite state. Tapping a checked WeChat box unchecks it and checks Alipay,
            // which keeps the two boxes opposite.
            if (wechatCheckBox.isChecked()) {
              alipayCheckBox.setChecked(false);
            } else {
              alipayCheckBox.setChecked(true);
            }
          }
        });
    alipayCheckBox = (CheckBox) findViewById(R.id.cb_alipay);
    alipayCheckBox.setFocusable(true);
    alipayCheckBox.setChecked(false);
    alipayCheckBox.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            if (alipayCheckBox.isChecked()) {
              wechatCheckBox.setChecked(false);
            } else {
              wechatCheckBox.setChecked(true);
            }
          }
        });

    payButton = (TextView) findViewById(R.id.tv_pay_immediately);
    payButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Uses the local VIP state: VIP users get the renewal confirmation dialog first, and
            // its continue button calls startPay.
            if (VipUtil.isVip()) {
              showWarmTipsDialog();
            } else {
              // 非会员可直接支付
              startPay();
            }
          }
        });

    secretCodeEntry = findViewById(R.id.btn_vip_secret_code);
    secretCodeEntry.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // The dialog exists by the time any click can arrive, because onCreate calls
            // initSecretCodeDialog right after initViews.
            secretCodeDialog.show();
          }
        });

    payAmountView = (TextView) findViewById(R.id.tv_pay_amount_value);

    titleView = (TextView) findViewById(R.id.toolbar_title);

    protocolView = (TextView) findViewById(R.id.tv_protocol);
    // Sets the underline flag on the paint, which drops the paint's other flags.
    protocolView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
    protocolView.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Intent intent = new Intent(VipActivity.this, WebViewActivity.class);
            intent.putExtra("URL", WebUrlBuilder.getMemberServiceUrl());
            startActivity(intent);
          }
        });
  }

  /**
   * Deselects every product row so that only the row tapped next shows as selected.
   */
  private void clearProductSelection() {
    for (int i = 0; i < productListLayout.getChildCount(); i++) {
      productListLayout.getChildAt(i).setSelected(false);
    }
  }

  /**
   * For VIP users it shows the VIP background, centres the user info block and loads the avatar
   * over the VIP icon background. Otherwise it hides the background, drops the centring rule and
   * loads the avatar with a placeholder over a circle background.
   */
  private void updateUserAvatar(boolean isVip) {
    String headImageUrl = AppPreferences.getInstance(VipActivity.this).getHeadImageUrl();
    ViewGroup layoutUserInfoInner = (ViewGroup) findViewById(R.id.layout_user_info_inner);
    RelativeLayout.LayoutParams params =
        (RelativeLayout.LayoutParams) layoutUserInfoInner.getLayoutParams();
    if (isVip) {
      // 如果是VIP真实用户，显示VIP图标
      userIcon.setBackgroundResource(R.drawable.icon_vip);
      findViewById(R.id.iv_vip_background).setVisibility(View.VISIBLE);
      Glide.with(VipActivity.this).load(headImageUrl).into(userIcon);
      params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
    } else {
      findViewById(R.id.iv_vip_background).setVisibility(View.GONE);
      ((RequestBuilder) Glide.with(VipActivity.this)
          .load(headImageUrl)
          .placeholder(
              ContextCompat.getDrawable(
                  VipActivity.this, R.drawable.common_head_icon_without_circle)))
          .into(userIcon);
      userIcon.setBackgroundResource(R.drawable.shape_circle_common_radius_30dp);
      params.removeRule(RelativeLayout.CENTER_HORIZONTAL);
    }
    // Setting the modified params back on the view applies the added or removed centring rule to
    // the layout.
    layoutUserInfoInner.setLayoutParams(params);
  }

  @Override
  public boolean onSupportNavigateUp() {
    onBackPressed();
    return true;
  }

  /**
   * Shows a confirm-only alert with no dismiss callback.
   */
  private void showMessage(Context context, String message) {
    showAlert(context, message, null);
  }

  private void showAlert(
      Context context, String message, DialogInterface.OnDismissListener onDismiss) {
    // Skips the dialog while the activity is finishing, so no alert is shown on a closing window;
    // in that case the onDismiss callback never runs either.
    if (isFinishing()) {
      return;
    }
    new AlertDialog.Builder(context)
        .setMessage(message)
        .setPositiveButton(R.string.confirm, null)
        .setOnDismissListener(onDismiss)
        .show();
  }

  /**
   * Unlike the loading dialog, this one can be dismissed by back or by an outside touch, which
   * simply abandons the code entry.
   */
  private void initSecretCodeDialog() {
    secretCodeDialog = new Dialog(this);
    secretCodeDialog.setContentView(R.layout.dialog_verify_vip_secret_code);
    Window dialogWindow = secretCodeDialog.getWindow();
    dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
    secretCodeDialog.setCancelable(true);
    secretCodeDialog.setCanceledOnTouchOutside(true);

    secretCodeInput = (EditText) secretCodeDialog.findViewById(R.id.et_code);
    verifyButton = (TextView) secretCodeDialog.findViewById(R.id.btn_verify_code);
    verifyButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The input dialog closes first, so only the loading dialog, or the empty-code alert,
            // stays on screen.
            secretCodeDialog.dismiss();
            verifySecretCode();
          }
        });
  }

  private void verifySecretCode() {
    // Only a completely empty field is rejected; whitespace is sent to the server as typed.
    if (secretCodeInput.getText().toString().isEmpty()) {
      showMessage(VipActivity.this, getString(R.string.tips_secret_code_is_empty));
      return;
    }
    // 显示等待结果中进度
    if (!loadingDialog.isShowing()) {
      loadingDialog.show();
    }
    String token = AppPreferences.getInstance(getApplicationContext()).getUserToken();
    Map<String, String> params = new HashMap<>();
    // The body has the form {"redeemCode": "<typed text>"}.
    params.put("redeemCode", secretCodeInput.getText().toString());
    RequestBody requestBody =
        RequestBody.create(
            MediaType.parse("application/json"), new JSONObject(params).toString());

    NorvoFenApiClient.getInstance()
        .verifyRedeemCode(token, requestBody)
        .enqueue(
            new Callback<ResponseBody>() {
              @Override
              public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The loading dialog is dismissed before the result is parsed, so it is down on
                // every outcome, success or failure.
                if (loadingDialog.isShowing()) {
                  loadingDialog.dismiss();
                }
                if (response.body() != null) {
                  try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    int code = jsonObject.optInt("code", -1);
                    if (code == 0) {
                      JSONObject data = jsonObject.optJSONObject("data");
                      // State 1 clears the input and refreshes VIP info. The server's tips text is
                      // shown for any code 0 response, whatever the state. A missing data object
                      // throws here, and the catch shows the generic failure alert.
                      if (data.optInt("state") == 1) {
                        // 激活码验证成功
                        secretCodeInput.setText("");
                        // This refresh uses false, so no success event or success dialog follows.
                        // If the refresh fails, the load-failed alert closes the screen.
                        fetchUserVipInfo(false);
                      }
                      showMessage(VipActivity.this, data.optString("tips"));
                    } else {
                      // Use failed.
                      showMessage(VipActivity.this, getString(R.string.failed));
                    }
                  } catch (Exception e) {
                    e.printStackTrace();
                    showMessage(VipActivity.this, getString(R.string.failed));
                  }
                } else {
                  showMessage(VipActivity.this, getString(R.string.failed));
                }
              }

              @Override
              public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (loadingDialog.isShowing()) {
                  loadingDialog.dismiss();
                }
                // 网络不通，连接服务器失败
                showMessage(VipActivity.this, getString(R.string.failed));
              }
            });
  }

  /**
   * Shows either the success layout with the message as user info, or the failure layout with the
   * message in pink. Every call first reloads the product list, and a failed reload closes the
   * screen.
   */
  private void showPayResultDialog(
      boolean isSuccess, String message, DialogInterface.OnDismissListener onDismiss) {
    // The reload runs for failures too, so the rows and the default selection are rebuilt after
    // each payment outcome.
    loadProductList();
    AlertDialog.Builder builder = new AlertDialog.Builder(VipActivity.this);
    builder.setTitle(null);
    builder.setCancelable(true);
    // The success and failure layouts hold different views, so the branches below each look up
    // only the ids of their own layout.
    View dialogView =
        ((LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE))
            .inflate(
                isSuccess ? R.layout.dialog_vip_pay_success : R.layout.dialog_vip_pay_result,
                null);
    builder.setView(dialogView);
    AlertDialog dialog = builder.create();
    Window dialogWindow = dialog.getWindow();
    if (null != dialogWindow) {
      dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
    }

    if (isSuccess) {
      ((TextView) dialogView.findViewById(R.id.tv_user_info)).setText(message);
    } else {
      ImageView payResultIcon = (ImageView) dialogView.findViewById(R.id.iv_pay_result_icon);
      TextView payResultTitle = (TextView) dialogView.findViewById(R.id.tv_pay_result_title);
      TextView payResultTips = (TextView) dialogView.findViewById(R.id.vip_pay_result_tips);
      payResultIcon.setImageResource(R.drawable.icon_pay_failed);
      payResultTitle.setVisibility(View.GONE);
      payResultTitle.setText(R.string.pay_failed);
      payResultTitle.setTextColor(getResources().getColor(R.color.colorNorvoFenPink));
      payResultTips.setText(message);
      payResultTips.setTextColor(getResources().getColor(R.color.colorNorvoFenPink));
    }

    TextView okButtonView = (TextView) dialogView.findViewById(R.id.btn_pay_result_ok);
    okButtonView.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            dialog.dismiss();
          }
        });

    // The dialog is built either way, but shown only while the activity is alive.
    if (!isFinishing() && !isDestroyed()) {
      dialog.show();
    }
  }

  /**
   * Builds the rights grid from VipRightManager's list; the adapter reads the list directly, so
   * changes to its entries show after notifyDataSetChanged.
   */
  private void initVipRights() {
    GridView gridview = (GridView) findViewById(R.id.gridview_vip_rights);
    // The list is used as returned and not copied, so setBottomData changes the entries the
    // adapter draws.
    rightsList = VipRightManager.getInstance().getRights();
    rightsAdapter =
        new BaseAdapter() {
          public int getCount() {
            return rightsList.size();
          }

          public Object getItem(int i) {
            return rightsList.get(i);
          }

          public long getItemId(int i) {
            return i;
          }

          // Rows are recycled: a convertView is reused, and every field is reset below, so no text
          // from an earlier right carries over.
          public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
              view =
                  LayoutInflater.from(VipActivity.this)
                      .inflate(R.layout.layout_vip_right_item, viewGroup, false);
            }
            VipRight vipRight = rightsList.get(i);
            ((ImageView) view.findViewById(R.id.tv_right_image)).setImageResource(vipRight.getIconImage());
            ((TextView) view.findViewById(R.id.tv_text_top)).setText(vipRight.getTextLineTop());
            TextView tvLineFour = (TextView) view.findViewById(R.id.tv_text_bottom);
            // A bottom line is shown only when the right has a string resource id above 0. A
            // bottomData of 0 or more is formatted into that string, so 30 fills its placeholder
            // with 30, while a negative value shows the raw string.
            if (vipRight.getTextLineBottom() > 0) {
              if (vipRight.getBottomData() >= 0) {
                tvLineFour.setText(getString(vipRight.getTextLineBottom(), vipRight.getBottomData()));
              } else {
                tvLineFour.setText(vipRight.getTextLineBottom());
              }
              tvLineFour.setVisibility(View.VISIBLE);
            } else {
              // INVISIBLE keeps the row's height, so cells with and without a bottom line stay
              // aligned in the grid.
              tvLineFour.setVisibility(View.INVISIBLE);
            }
            view.setTag(vipRight);
            return view;
          }
        };
    gridview.setAdapter(rightsAdapter);

    // Needs at least two rights, or get throws. Index 1 receives the free-song count and index 0
    // the free-time value from the config.
    freeSongRight = rightsList.get(1);
    freeTimeRight = rightsList.get(0);
  }

  /**
   * Rebuilds the product rows. A product with an image URL becomes a banner row with a countdown,
   * and any other product becomes a price card. The first product becomes the default selection,
   * whichever kind it is.
   */
  private void renderProductList() {
    // Old rows are removed so that a reload does not add duplicates next to them.
    productListLayout.removeAllViewsInLayout();
    for (int i = 0; i < productList.size(); i++) {
      VipProductInfoEntity product = productList.get(i);
      // A null or empty image URL picks the price-card layout.
      if (null != product.getImageUrl() && !product.getImageUrl().isEmpty()) {
        RelativeLayout productLayout =
            (RelativeLayout)
                LayoutInflater.from(this)
                    .inflate(R.layout.item_vip_sale_product, productListLayout, false);

        // The tag stores the product id as a boxed Long; productClickListener casts it back to
        // find the product.
        productLayout.setTag(product.getId());

        // Every banner product overwrites saleEndTime, so with several banners the timer counts
        // down to the last one's end time.
        saleEndTime = product.getEndTime();

        productLayout.setOnClickListener(productClickListener);
        ((ANImageView) productLayout.findViewById(R.id.iv_banner))
            .setImageUrl(product.getImageUrl());
        timerView = (TextView) productLayout.findViewById(R.id.tv_timer);
        timerView.setVisibility(View.VISIBLE);

        // The timer is created only once per activity. Later renders reuse it, and timerView now
        // points at the newest banner row, which is where the text goes.
        if (null == saleCountDownTimer) {
          startSaleCountdown(saleEndTime - System.currentTimeMillis());
        }

        productListLayout.addView(productLayout);
        // The first row starts selected, matching the defaults set at the end of this loop.
        if (i == 0) {
          productLayout.setSelected(true);
        }
      } else {
        RelativeLayout productLayout =
            (RelativeLayout)
                LayoutInflater.from(this)
                    .inflate(R.layout.item_vip_product, productListLayout, false);

        productLayout.setTag(product.getId());

        ImageView discountIcon = (ImageView) productLayout.findViewById(R.id.iv_discount);
        TextView productName = (TextView) productLayout.findViewById(R.id.tv_product_name);
        TextView productDiscountPrice = (TextView) productLayout.findViewById(R.id.tv_product_price);
        RelativeLayout layoutPriceBefore =
            (RelativeLayout) productLayout.findViewById(R.id.layout_price_before);
        TextView productTagPrice =
            (TextView) productLayout.findViewById(R.id.tv_product_price_before);
        TextView productInfo = (TextView) productLayout.findViewById(R.id.tv_product_info);

        productName.setText(product.getName());
        productDiscountPrice.setText(formatPrice(product.getDiscountPrice()));
        productTagPrice.setText(
            String.format(
                getResources().getString(R.string.label_product_tag_price),
                formatPrice(product.getTagPrice())));
        productInfo.setText(product.getDiscountInfo());

        // When the tag price equals the discount price, the discount icon and the struck price are
        // hidden. INVISIBLE keeps the card's layout the same as discounted cards.
        if (product.getTagPrice() == product.getDiscountPrice()) {
          discountIcon.setVisibility(View.GONE);
          layoutPriceBefore.setVisibility(View.INVISIBLE);
        } else {
          discountIcon.setVisibility(View.VISIBLE);
          layoutPriceBefore.setVisibility(View.VISIBLE);
        }

        productLayout.setOnClickListener(productClickListener);
        productListLayout.addView(productLayout);
        if (i == 0) {
          productLayout.setSelected(true);
        }
      }

      // Sets the defaults that startPay uses if the user never taps a row: vipProductId,
      // discountPrice and the total text. A discount price of 2500 shows as "25" inside
      // text_total_amount.
      if (i == 0) {
        vipProductId = product.getId();
        discountPrice = product.getDiscountPrice();
        String formattedPrice = formatPrice(product.getDiscountPrice());
        payAmountView.setText(String.format(getString(R.string.text_total_amount), formattedPrice));
      }
    }
  }

  /**
   * millisInFuture only decides how long ticks keep coming, once a second. Each tick recomputes
   * the time left from saleEndTime, so a restarted timer still shows the real remaining time.
   */
  private void startSaleCountdown(long millisInFuture) {
    long interval = 1000;
    saleCountDownTimer =
        new CountDownTimer(millisInFuture, interval) {
          @Override
          public void onTick(long millisUntilFinished) {
            // Taken from the wall clock each tick rather than from millisUntilFinished, and passed
            // on as whole seconds.
            long millisToEnd = saleEndTime - System.currentTimeMillis();
            String text =
                String.format(
                    getString(R.string.label_sale_vip_product),
                    TimeUtils.formatTimeWithSeparator(millisToEnd / 1000));
            // The formatted time is taken to hold parts separated by the three-character " : " and
            // to follow a line break. The first and last separators and the newline mark where the
            // digits start and end.
            int firstColonIndex = text.indexOf(" : ");
            int secondColonIndex = text.lastIndexOf(" : ");
            int secondLineStartIndex = text.indexOf("\n");

            final Spannable spannableString = new SpannableString(text);

            // Equal indices mean a single separator. For text such as "A\n05 : 30", the newline is
            // at 1 and the separator at 4, so the digits at [2,4) and [7,9) get red text on white.
            if (firstColonIndex == secondColonIndex) {
              // Only one separator.
              spannableString.setSpan(
                  new ForegroundColorSpan(Color.RED),
                  secondLineStartIndex + 1,
                  firstColonIndex,
                  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
              spannableString.setSpan(
                  new BackgroundColorSpan(Color.WHITE),
                  secondLineStartIndex + 1,
                  firstColonIndex,
                  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

              spannableString.setSpan(
                  new ForegroundColorSpan(Color.RED),
                  secondColonIndex + 3,
                  text.length(),
                  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
              spannableString.setSpan(
                  new BackgroundColorSpan(Color.WHITE),
                  secondColonIndex + 3,
                  text.length(),
                  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
              // Two separators give three digit groups. For "A\n01 : 05 : 30", the spans cover
              // [2,4), [7,9) and [12,14).
              spannableString.setSpan(
                  new ForegroundColorSpan(Color.RED),
                  secondLineStartIndex + 1,
                  firstColonIndex,
                  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
              spannableString.setSpan(
                  new BackgroundColorSpan(Color.WHITE),
                  secondLineStartIndex + 1,
                  firstColonIndex,
                  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

              spannableString.setSpan(
                  new ForegroundColorSpan(Color.RED),
                  firstColonIndex + 3,
                  secondColonIndex,
                  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
              spannableString.setSpan(
                  new BackgroundColorSpan(Color.WHITE),
                  firstColonIndex + 3,
                  secondColonIndex,
                  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

              spannableString.setSpan(
                  new ForegroundColorSpan(Color.RED),
                  secondColonIndex + 3,
                  text.length(),
                  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
              spannableString.setSpan(
                  new BackgroundColorSpan(Color.WHITE),
                  secondColonIndex + 3,
                  text.length(),
                  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Writes to the timerView last assigned by renderProductList, that is, the newest
            // banner row.
            timerView.setText(spannableString);
          }

          @Override
          public void onFinish() {
            // Nothing to do.
          }
        };
    saleCountDownTimer.start();
  }

  /**
   * isAppVip 1 switches the card, pay button and title to the renewal layout. 2 and 3 share the
   * purchase layout through fall-through, and any other value leaves the views unchanged. The
   * expiry-dialog counter is reset in every case.
   */
  private void updateVipStatusUi() {
    switch (userInfo.getIsAppVip()) {
      case 1:
        updateUserAvatar(true);
        userInfoView.setTextColor(getResources().getColor(R.color.colorVipTime));
        userInfoView.setText(userInfo.getAppVipText());
        userNameView.setTextColor(getResources().getColor(R.color.colorBackgroundNormalOne));
        payButton.setText(R.string.label_immediately_renew);
        beVipView.setText(getText(R.string.label_tips_longer_vip));
        titleView.setText(R.string.label_my_vip);
        vipBadgeView.setVisibility(View.VISIBLE);
        break;
      // Case 2 has no break and runs the same code as case 3.
      case 2:
      // Return to non-vip.
      case 3:
        updateUserAvatar(false);
        userInfoView.setTextColor(getResources().getColor(R.color.colorTextGraySixteen));
        userInfoView.setText(userInfo.getAppVipText());
        userNameView.setTextColor(getResources().getColor(R.color.colorBackgroundWhite));
        payButton.setText(R.string.label_commit_pay_vip_order);
        beVipView.setText(getText(R.string.label_tips_buy_vip));
        titleView.setText(R.string.label_buy_vip);
        vipBadgeView.setVisibility(View.GONE);
        break;
      // Any other isAppVip value leaves the views unchanged; the counter reset below still runs.
      default:
        // Nothing to do.
    }
    // Reset vip expire dialog show times.
    AppPreferences.getInstance(Application.appContext).resetVipHasExpiredShowTimes();
  }

  /**
   * Moves the selection to the tapped row and sets vipProductId, discountPrice and the total text
   * from that row's product.
   */
  private View.OnClickListener productClickListener =
      new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Cancel other view's selection.
          clearProductSelection();
          // Select current view.
          view.setSelected(true);
          // The tag holds a boxed Long from renderProductList, and the cast unboxes it.
          vipProductId = (long) view.getTag();
          VipProductInfoEntity product = findProductById(vipProductId);
          // The stored price is what the success report uses once an order completes.
          discountPrice = product.getDiscountPrice();
          String price = formatPrice(product.getDiscountPrice());
          payAmountView.setText(String.format(getString(R.string.text_total_amount), price));
        }
      };

  /**
   * Creates the order with payType 1 and hands the returned payInfo to the WeChat SDK. The saved
   * orderId is what onNewIntent polls once the result comes back; the loading dialog is dismissed
   * when this response arrives.
   */
  private void payWithWechat() {
    // The body has the form {"appVipId": <selected id>, "payType": 1}.
    Map<String, Object> params = new HashMap<>();
    params.put("appVipId", vipProductId);
    params.put("payType", 1); // 1：微信支付，2：支付宝
    RequestBody requestBody =
        RequestBody.create(
            MediaType.parse("application/json"), new JSONObject(params).toString());
    NorvoFenApiClient.getInstance()
        .buyVip(
            AppPreferences.getInstance(getApplicationContext()).getUserToken(), requestBody)
        .enqueue(
            new Callback<ResponseBody>() {
              @Override
              public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Parsing needs a body and a live activity. With a body on a finishing activity,
                // nothing is shown and only the loading dialog is dismissed below.
                if (response.body() != null && !isFinishing() && !isDestroyed()) {
                  try {
                    JSONObject jsonObject = new JSONObject(response.body().string());

                    int code = jsonObject.optInt("code", -1);
                    String message = jsonObject.optString("message");
                    JSONObject data = jsonObject.optJSONObject("data");

                    if (code == 0) {
                      JSONObject payInfo = data.optJSONObject("payInfo");
                      // Saved in the field, not passed along, because the WeChat result reaches
                      // onNewIntent without an order id.
                      orderId = data.optLong("orderId");

                      // get("appId") throws JSONException when the key is missing, and the catch
                      // below shows the failure dialog.
                      IWXAPI api = WXAPIFactory.createWXAPI(VipActivity.this, payInfo.get("appId").toString(), true);
                      // A missing WeChat app only produces a toast; registration and sendReq still
                      // run afterwards.
                      if (!api.isWXAppInstalled()) {
                        Toast.makeText(
                                VipActivity.this, R.string.tips_check_wechat, Toast.LENGTH_SHORT)
                            .show();
                      }
                      api.registerApp(payInfo.optString("appId"));

                      // Each PayReq field is copied from the payInfo object by the same name; a
                      // missing key becomes an empty string through optString.
                      PayReq request = new PayReq();
                      request.appId = payInfo.optString("appId");
                      request.partnerId = payInfo.optString("partnerId");
                      request.prepayId = payInfo.optString("prepayId");
                      request.packageValue = payInfo.optString("packageValue");
                      request.nonceStr = payInfo.optString("nonceStr");
                      request.timeStamp = payInfo.optString("timeStamp");
                      request.sign = payInfo.optString("sign");
                      request.extData = "payForVip"; // optional
                      // Hands the request to WeChat; the result is handled later by onNewIntent,
                      // which is where this activity reads the WeChat result extras.
                      api.sendReq(request);
                    } else {
                      // The text joins pay_failed, the server message and the code, for example
                      // "<pay_failed>: <message>(<pay_error_code>3)".
                      showPayResultDialog(
                          false, getString(R.string.pay_failed)
                              + ": " + message + "(" + getString(R.string.pay_error_code) + code + ")",
                          null);
                    }
                  } catch (IOException e) {
                    e.printStackTrace();
                    showPayResultDialog(false, getString(R.string.pay_failed), null);
                  } catch (JSONException e) {
                    e.printStackTrace();
                    showPayResultDialog(false, getString(R.string.pay_failed), null);
                  }
                } else if (response.body() == null) {
                  showPayResultDialog(false, getString(R.string.pay_failed), null);
                }
                // Runs after every onResponse path, so the pay button is clickable again while
                // WeChat handles the payment.
                loadingDialog.dismiss();
              }

              @Override
              public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure is only logged and the dialog dismissed; the user sees no
                // failure dialog on this path.
                Log.e(getLocalClassName(), "appToPay onFailure: ", t);
                loadingDialog.dismiss();
              }
            });
  }

  /**
   * call alipay sdk pay. 调用SDK支付
   */
  private void payWithAlipay() {
    // Creates the order with payType 2, then runs the Alipay SDK on a worker thread with the
    // returned payInfo string. The result goes to payHandler, and errors go through
    // orderStatusHandler's MSG_SHOW_ERROR.
    Map<String, Object> params = new HashMap<>();
    params.put("appVipId", vipProductId);
    params.put("payType", 2); // 1：微信支付，2：支付宝

    RequestBody requestBody =
        RequestBody.create(
            MediaType.parse("application/json"), new JSONObject(params).toString());

    NorvoFenApiClient.getInstance()
        .buyVip(
            AppPreferences.getInstance(getApplicationContext()).getUserToken(), requestBody)
        .enqueue(
            new Callback<ResponseBody>() {
              @Override
              public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() != null) {
                  try {
                    JSONObject jsonObject = new JSONObject(response.body().string());

                    int code = jsonObject.optInt("code", -1);
                    String message = jsonObject.optString("message");
                    JSONObject data = jsonObject.optJSONObject("data");

                    if (code == 0) {
                      // The pay info is an opaque string passed unchanged to PayTask.payV2.
                      String payInfo = data.optString("payInfo");
                      // Held in a local so the runnable can put it in the message; the orderId
                      // field is not used on this path.
                      long payOrderId = data.optLong("orderId");
                      Runnable payRunnable =
                          new Runnable() {
                            @Override
                            public void run() {
                              // payV2 blocks until the user leaves the Alipay flow, which is why
                              // it runs on its own thread.
                              PayTask alipay = new PayTask(VipActivity.this);
                              Map<String, String> result = alipay.payV2(payInfo, true);
                              Message msg = new Message();
                              msg.what = MSG_PAY_RESULT;
                              msg.obj = result;
                              msg.arg1 = (int) payOrderId;
                              // Posting hands the result to payHandler, so all handling of it runs
                              // on that handler's looper.
                              payHandler.sendMessage(msg);
                            }
                          };

                      // 必须异步调用
                      Thread payThread = new Thread(payRunnable);
                      payThread.start();
                    } else {
                      // Failure dialogs are routed through the handler with the same
                      // message-and-code format as the WeChat path.
                      Message msg = new Message();
                      msg.what = MSG_SHOW_ERROR;
                      msg.obj = getString(R.string.pay_failed)
                          + ": " + message + "(" + getString(R.string.pay_error_code) + code + ")";
                      orderStatusHandler.sendMessage(msg);
                    }
                  } catch (IOException e) {
                    e.printStackTrace();
                    orderStatusHandler
                        .obtainMessage(MSG_SHOW_ERROR, getString(R.string.pay_failed))
                        .sendToTarget();
                  } catch (JSONException e) {
                    e.printStackTrace();
                    orderStatusHandler
                        .obtainMessage(MSG_SHOW_ERROR, getString(R.string.pay_failed))
                        .sendToTarget();
                  }
                } else {
                  orderStatusHandler
                      .obtainMessage(MSG_SHOW_ERROR, getString(R.string.pay_failed))
                      .sendToTarget();
                }
                // The loading dialog goes down as soon as the order response is handled, before
                // the SDK result; payHandler shows it again when the status is 9000.
                loadingDialog.dismiss();
              }

              @Override
              public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, "appToPay onFailure: ", t);
                loadingDialog.dismiss();
              }
            });
  }

  /**
   * Disables the pay button until the loading dialog's next dismiss, so repeated taps cannot
   * create more orders while one is being set up.
   */
  private void startPay() {
    // onLoadingDialogDismiss is the only place that makes the button clickable again.
    payButton.setClickable(false);
    loadingDialog.show();
    if (wechatCheckBox.isChecked()) {
      payWithWechat();
    } else if (alipayCheckBox.isChecked()) {
      payWithAlipay();
    }
  }

  /**
   * Cancel and close both just dismiss the dialog, without paying.
   */
  private void onWarmTipsCancel(View v) {
    warmTipsDialog.dismiss();
  }

  private void onWarmTipsClose(View v) {
    warmTipsDialog.dismiss();
  }

  /**
   * Starts the payment before dismissing, so the loading dialog from startPay is already up when
   * this dialog closes.
   */
  private void onWarmTipsContinue(View v) {
    startPay();
    warmTipsDialog.dismiss();
  }

  /**
   * The dialog is built on first use and then reused; its texts and listeners are set only once.
   */
  private void showWarmTipsDialog() {
    // A null check keeps later calls from building a second dialog.
    if (null == warmTipsDialog) {
      warmTipsDialog = new Dialog(this);
      warmTipsDialog.setCanceledOnTouchOutside(false);
      View view = LayoutInflater.from(this).inflate(R.layout.dialog_warm_tips_with_cancel, null);

      warmTipsDialog.setContentView(view);
      TextView warmTipsView = (TextView) view.findViewById(R.id.tv_warm_tip_content);
      warmTipsView.setTextColor(getResources().getColor(R.color.colorTextNormalTwo));
      warmTipsView.setTextSize(
          TypedValue.COMPLEX_UNIT_PX,
          getResources().getDimensionPixelSize(R.dimen.size_text_normal_four));

      String titleTips = getString(R.string.text_already_vip_user);
      // The content is the title line, a newline, then the renewal text; the spans below style
      // only the title part.
      String contentTips = titleTips + "\n" + getString(R.string.text_renew_vip_will_add_vip_duration);

      SpannableString spannableString = new SpannableString(contentTips);
      // The gold colour and larger size cover [0, titleTips.length()), which is exactly the first
      // line.
      spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorVipGold)), 0,
          titleTips.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      spannableString.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.size_text_normal_three)),
          0, titleTips.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      warmTipsView.setText(spannableString);
      TextView title = view.findViewById(R.id.tv_warning_title);
      // The title size is given in dp and converted to pixels, so it scales with screen density.
      title.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtils.dpToPxFloat(19.3f));
      TextView negBtn = view.findViewById(R.id.tv_btn_neg);

      negBtn.setText(R.string.cancel);
      negBtn.setOnClickListener((v) -> onWarmTipsCancel(v));
      View closeBtn = view.findViewById(R.id.iv_dialog_delete);
      closeBtn.setOnClickListener((v) -> onWarmTipsClose(v));
      TextView posBtn = view.findViewById(R.id.tv_btn_pos);
      posBtn.setText(R.string.text_continue_recharge);
      posBtn.setOnClickListener((v) -> onWarmTipsContinue(v));

      Window window = warmTipsDialog.getWindow();
      if (null != window) {
        window.setBackgroundDrawableResource(android.R.color.transparent);
      }
    }
    warmTipsDialog.show();
  }

  /**
   * Used by the user-info and product-list loads. It dismisses the loading dialog, shows the
   * network-failure alert, and closes the activity when that alert is dismissed.
   */
  public void showLoadFailedAndExit() {
    loadingDialog.dismiss();
    // If the activity is already finishing, showAlert shows nothing, so this callback never runs
    // and finish is not called a second time.
    showAlert(
        this,
        getString(R.string.tips_get_info_from_network_failed),
        new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialog) {
            finish();
          }
        });
  }
}
