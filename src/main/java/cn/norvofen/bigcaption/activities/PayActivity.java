package cn.norvofen.bigcaption.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.song.SongLyricActivity;
import cn.norvofen.bigcaption.activities.song.SongSearchActivity;
import cn.norvofen.bigcaption.activities.webview.HuiYingWebActivity;
import cn.norvofen.bigcaption.alipay.PayResult;
import cn.norvofen.bigcaption.api.NorvoFenApiClient;
import cn.norvofen.bigcaption.db.DBManager;
import cn.norvofen.bigcaption.db.OcrCaptionArea;
import cn.norvofen.bigcaption.db.VideoWorks;
import cn.norvofen.bigcaption.db.Works;
import cn.norvofen.bigcaption.event.DeleteFileEvent;
import cn.norvofen.bigcaption.extendview.TipsDialog;
import cn.norvofen.bigcaption.manager.SysDatManager;
import cn.norvofen.bigcaption.models.CaptionResultEntity;
import cn.norvofen.bigcaption.models.ContentField;
import cn.norvofen.bigcaption.models.MediaFile;
import cn.norvofen.bigcaption.models.OrderEntity;
import cn.norvofen.bigcaption.models.item.CaptionItem;
import cn.norvofen.bigcaption.models.style.DstLang;
import cn.norvofen.bigcaption.utils.Logger;
import cn.norvofen.bigcaption.utils.AppPreferences;
import cn.norvofen.bigcaption.utils.StringUtils2;
import cn.norvofen.bigcaption.utils.DstLangUtil;
import cn.norvofen.bigcaption.utils.FileUtil;
import cn.norvofen.bigcaption.utils.TimeUtils;
import cn.norvofen.bigcaption.utils.WindowUtils;
import cn.norvofen.bigcaption.utils.VipUtil;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.apache.commons.io.FileUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PayActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extra keys read in onCreate. EXTRA_RECOGNITION_TYPE defaults to 1 when absent; the
     * file id, duration and the two size extras default to 0. The recognition types handled below
     * are 1, 2, 5 and 6, plus 3, which is sent only for the empty-original order.
     */
    public final static String EXTRA_RECOGNITION_TYPE = "extra_recognition_type";
    public static final String EXTRA_ORDER_ENTITY_JSON = "orderEntityJsonStr";
    /**
     * The file id taken from this extra is sent in the create-order, price and estimated-time
     * requests. onDestroy posts a DeleteFileEvent for it when the screen closes without an order
     * that has a positive id.
     */
    public final static String EXTRA_FILE_ID = "extra_file_id";
    public final static String EXTRA_VIDEO_IS_PORTRAIT = "extra_video_is_portrait";
    public final static String EXTRA_VIDEO_NAME = "extra_video_name";
    /**
     * Key for the MediaFile parcelable. Its path becomes videoPathInApp, or only the file name
     * without extension for clip orders, and its file length is sent as videoIdentifer.
     */
    public final static String EXTRA_VIDEO_FILE = "extra_video_file";
    /**
     * The md5 and meta strings under this key and the next are passed unchanged into both
     * create-order bodies.
     */
    public final static String EXTRA_VIDEO_MD5 = "extra_video_md5";
    public final static String EXTRA_VIDEO_META = "extra_video_meta";
    /**
     * Duration in seconds. It is compared with the free time, with backgroundMinDuration and with
     * 1800 for the web-intro banner, and it drives the price and estimated-time maths.
     */
    public final static String EXTRA_VIDEO_DURATION = "extra_video_duration";
    /**
     * Doubles as the JSON key of the pay-state request body in recognitionHandler.
     */
    public static final String EXTRA_ORDER_ID = "orderId";
    public final static String EXTRA_IS_HORIZONTAL_VIDEO = "is_horizontal_video";
    public final static String EXTRA_VIDEO_ID = "extra_video_id";// 视频剪辑传过来的 id
    /**
     * Read only inside saveWork, and only when the order comes from a clip (clipId > 0); otherwise
     * null is stored.
     */
    public final static String EXTRA_AUDIO_PATH = "extra_audio_path";

    /**
     * 8000 ms between tip rotations. With the four tips loaded in initLoadingWithTipsDialog, the
     * same tip returns every 32 seconds.
     */
    private static final int PROGRESS_INTERVAL_MS = 8 * 1000;

    /**
     * Message codes shared by three Handlers, each reading only its own: 1 goes to payHandler, 2
     * and 3 to recognitionHandler, 4 and 5 to orderPollHandler.
     */
    private static final int MSG_ALI_PAY_RESULT = 1;
    private static final int MSG_CHECK_PAY_STATE = 2;
    private static final int MSG_PAY_ERROR = 3;
    // 识别进度的
    private static final int MSG_ORDER_POLL = 4;// 识别进度轮询
    /**
     * Queued once by finishRecognition as the foreground timeout. requestOrderDetail removes it
     * when a result path arrives.
     */
    private static final int MSG_ORDER_POLL_DONE = 5;// 识别结束

    public static final String TAG = PayActivity.class.getSimpleName();

    /**
     * Shows a server-supplied message when order creation returns code -1000 (see showErrorTip).
     */
    private TipsDialog tipsDialog;
    /**
     * Holds the busy dialog built in showBusyDialog. requestOrderDetail checks whether it is
     * showing before it schedules another poll.
     */
    private Dialog commonDialog;
    /**
     * Non-cancelable spinner, shown before most network chains. It is closed only through
     * hideLoadingDialog.
     */
    private Dialog loadingDialog;
    /**
     * Shown during recognition by startProgressTips; progressHandler rewrites its
     * tv_progress_action text.
     */
    private Dialog loadingWithTipsDialog;
    private Dialog languageDialog;
    private Dialog contentFieldDialog;
    private Dialog wordLimitDialog;
    /**
     * Only one of this dialog and the next is built in onCreate, chosen by VipUtil.isVip(). Both
     * init methods assign the same shared view fields, so those fields point into whichever one
     * was built.
     */
    private Dialog vipRecognitionDialog;
    private Dialog recognitionFreeOrVipDialog;// 免费识别或vip识别弹窗
    /**
     * Built lazily by showPayResultDialog on first use and reused afterwards; only its message
     * text and dismiss listener change between uses.
     */
    private AlertDialog payResultDialog;
    private TextView viewDetailText;
    private CheckBox singleLineCheck;
    private CheckBox multiLinesCheck;
    private CheckBox simplifiedCheck;
    private CheckBox traditionalCheck;

    private RelativeLayout contentFieldLayout;

    private LinearLayout wordLimitLayout;
    private LinearLayout wordLimitLayoutVip;

    /**
     * Type 5 writes the chosen language name into the second view and other types into this one.
     * onClick matches that visible name to preselect the list row.
     */
    private TextView recLanguageText;
    private TextView recOcrLanguageText;

    private LinearLayout languageLayout;
    private LinearLayout contentFieldChooseLayout;
    private LinearLayout webIntroLayout;
    private LinearLayout payImmediatelyLayout;// App内立即支付（并提交）
    private TextView payImmediatelyText;// App内立即支付（并提交）的文字
    private TextView editImmediatelyButton;//立即编辑原文（并提交空原文的订单）
    private LinearLayout buyVipImmediatelyLayout;//购买vip
    private LanguageListAdapter languageAdapter;
    private ContentFieldAdapter contentFieldAdapter;
    private LinearLayout orderSettingsLayout;
    /**
     * Visible only while single-line is checked and the language id is 1. Hidden when multi-line
     * is chosen or another language is confirmed.
     */
    private View wordLimitContainer;//最大字符数
    private TextView wordLimitValueText;// 最大字符的显示文本
    private TextView selectedFieldText;
    private ImageView freeRecognitionIcon;
    private TextView freeRecognitionText;
    private TextView freeMealPerDayText;
    private TextView remainingFreeMealLabel;
    private TextView remainingFreeMealValue;
    private TextView timeToPayText;
    private TextView payAmountValue;
    private TextView payAmountTitle;
    private TextView paidUnitPriceText;
    private TextView paidUnitPriceTagText;
    private TextView paidTotalPriceText;
    private TextView wordLimitOption14;
    private TextView wordLimitOption16;
    private TextView wordLimitOption18;
    private TextView wordLimitOption20;
    private LinearLayout customRangeLayout;
    private EditText customWordLimitEdit;

    private ImageView vipTagIcon;
    private ImageView thunderIcon;

    private TextView commonRecognitionTips;
    private TextView vipRecognitionTips;
    private TextView btnNextStep;

    /**
     * The selection state of these two rows decides asrType (1 or 2) when the dialog's next-step
     * button is pressed.
     */
    private LinearLayout commonRecognitionLayout;
    private LinearLayout vipRecognitionLayout;// vip 的（或vip免费用）

    private LinearLayout wechatPayLayout;
    private LinearLayout aliPayLayout;
    private LinearLayout freeMealTipsLayout;
    private LinearLayout payLayout;
    private LinearLayout buyVipLayout;

    /**
     * Hidden at dialog build time and shown by requestFreeFastAsr once the remaining count is
     * known.
     */
    private TextView freeVipRecoTimesText;// 用于显示剩余免费vip识别次数
    private TextView wordLimitNumberText;// 单行字数的文本显示

    /**
     * Shown or hidden together with the word-limit and content-field rows by refreshViewsByMode
     * according to the language id.
     */
    private View lineCountContainer;
    private View simplifiedTraditionalContainer;

    /**
     * 0 when the extra is missing. onDestroy posts the delete event only for a positive id.
     */
    private long fileId;// fileId
    private MediaFile mediaFile;
    private String videoMd5;
    private String videoMeta;
    /**
     * Server id of the VideoWorks row when EXTRA_VIDEO_ID is positive, else -1. A positive value
     * sends only the file name as videoPathInApp, adds clipOrderId, marks the saved Works as a
     * clip and updates that VideoWorks row's caption order id.
     */
    private long clipId;
    private int isPortraitVideo;//视频宽度（extra_video_is_portrait 传来的是宽）
    private int isHorizontalVideo; // 视频高度（is_horizontal_video 传来的是高）

    /**
     * Example: 400 compared with backgroundMinDuration 300 sends a type-1 order down the normal
     * path after a notice; 2000 exceeds 1800 and shows the web intro.
     */
    private long videoDuration;// 单位秒
    /**
     * Replaced by serverTime from requestConfig, and left unchanged when that key is missing. It
     * is the key passed to SysDatManager for lyric and speech counts.
     */
    private long startTimeMillis = System.currentTimeMillis();// 服务器时间
    /**
     * A type-1, language-1 video at or under this many seconds gets asrType 2. With the default
     * 300, a 240 s video goes fast and a 400 s one goes normal after showSyncDurationLimitDialog.
     */
    private int backgroundMinDuration = 300;// 快速识别支持的最长视频时长（秒），支持云控
    /**
     * finishRecognition multiplies this by 1000 for the poll timeout: 25 gives 25000 ms before the
     * busy dialog appears.
     */
    private int foregroundMaxDuration = 25;// 前台轮询识别结果的最长时长（秒），支持云控
    /**
     * Set true in onCreate, then replaced from config. When it is false, requestConfig turns type
     * 6 into type 2.
     */
    private boolean altSwitchEnabled;
    /**
     * From the intent, default 1. requestConfig may change 6 to 2, and startSyncRecognition
     * changes it to 1, so later branches see the updated value.
     */
    private int recognitionType;

    /**
     * Committed word limit, sent as wordMaxCnt for single-line orders with language id 1. It is
     * changed only by the word-limit dialog's confirm button.
     */
    private int wordMaxCount;
    /**
     * The four preset values: 6/8/10/12 for a portrait video, 14/16/18/20 otherwise.
     */
    private int wordLimitOption1Value;
    private int wordLimitOption2Value;
    private int wordLimitOption3Value;
    private int wordLimitOption4Value;
    /**
     * Pending preset picked in the word-limit dialog. It becomes wordMaxCount only when confirm is
     * pressed with the custom field unfocused.
     */
    private int currentWordLimit;
    /**
     * handleOrderCreated replaces it with the server order's asrType after starting the pay
     * request. Those callbacks run later on the main thread, so they see the server value.
     */
    private int asrType;// 语音识别类型：1=普通识别，2=快速识别（前台轮询结果）
    /**
     * When true, onStart skips the loading dialog and the config refresh, so returning to the
     * screen does not disturb a running recognition.
     */
    private boolean isProcessing;// 表示当前任务是否在处理中
    /**
     * Loaded per user and video size in onCreate. Its getCropInfo value is sent as cropInfo in
     * create-order bodies and in OCR updates.
     */
    private OcrCaptionArea ocrCaptionArea;
    /**
     * Index into languageList, set by item clicks in the language dialog. onStart reads the entry
     * at this index to choose between the multi-language and config requests.
     */
    private int selectedLanguageIndex;
    /**
     * Id of the confirmed language. 1 enables line-count, word-limit, content-field and
     * simplified/traditional options; ids above 2 use multi-language time and price.
     */
    private int languageId = 1;
    /**
     * showBusyDialog falls back to the built-in string when this is empty.
     */
    private String busyMessage;//系统繁忙时的提示信息，支持云控

    /**
     * 剩余免费识别时长（秒）
     */
    private int freeTimeRemaining;
    /**
     * 是否还有剩余的免费时长
     */
    private boolean hasFreeTimeLeft = false;
    /**
     * Set by requestFreeSong. Zero hides the pay button and shows the edit button, plus the
     * buy-VIP button for non-VIP users.
     */
    private int remainingFreeSongs;
    private int vipRemainingTimes;// 剩余vip快速识别次数
    private int remainingMultiTime;// 剩余免费多语言识别时长（秒）
    /**
     * Minutes, computed by requestConfig as seconds / 60. Shown in the multi-language per-day
     * text.
     */
    private int maxMultiFreeTime;
    private int vipMaxMultiFreeTime;
    /**
     * Minutes taken from appVipMaxFreeTime / 60 for type 1; also used in the VIP tip.
     */
    private int maxFreeAsrMinutes;
    /**
     * Song counts are used as received; OCR values are seconds / 60, for example 1800 becomes 30
     * minutes.
     */
    private int vipMaxFreeSong;
    private int maxFreeSong;
    private int vipMaxOcrFreeMinutes;
    private int maxOcrFreeMinutes;

    /**
     * Filled once with four strings. progressHandler indexes it modulo its size.
     */
    private List<String> progressTips;
    /**
     * Rotation position, reset to 0 in initLoadingWithTipsDialog.
     */
    private int tipIndex;
    /**
     * Null until an order is created or updated. showErrorTip resets it to null, so the next
     * submit creates a new order instead of updating. Most pay, save and poll paths dereference
     * it.
     */
    private OrderEntity orderEntity = null;

    /**
     * Filled by loadLanguages in initViews. The language dialog and onStart read it afterwards.
     */
    private List<DstLang> languageList;

    /**
     * The ids run 1 to 10 in array order. getContentFieldIndex sends position + 1, which equals
     * the id only while this order is kept.
     */
    private ContentField[] contentFields = new ContentField[]{
            new ContentField(1, R.string.label_content_field_education),
            new ContentField(2, R.string.label_content_field_game),
            new ContentField(3, R.string.label_content_field_medical),
            new ContentField(4, R.string.label_content_field_news),
            new ContentField(5, R.string.label_content_field_science),
            new ContentField(6, R.string.label_content_field_television),
            new ContentField(7, R.string.label_content_field_tour),
            new ContentField(8, R.string.label_content_field_history),
            new ContentField(9, R.string.label_content_field_life),
            new ContentField(10, R.string.label_content_field_other)
    };

    /**
     * -1 means no field chosen. Cancel and close both reset it.
     */
    private int selectedContentFieldIndex = -1;

    /**
     * Handles message code 0 only. Each message advances the tip and posts the next one, so the
     * loop runs until stopProgress or onDestroy removes it. Example with four tips: index 3
     * becomes 4 % 4 = 0.
     */
    @SuppressLint("HandlerLeak")
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            tipIndex++;
            tipIndex = tipIndex % progressTips.size();
            TextView tipsText = loadingWithTipsDialog.findViewById(R.id.tv_progress_action);
            tipsText.setText(progressTips.get(tipIndex));

            // Reposts itself, which keeps the tips rotating every 8 seconds.
            progressHandler.sendEmptyMessageDelayed(0, PROGRESS_INTERVAL_MS);
            super.handleMessage(msg);
        }
    };

    /**
     * 查询支付状态及处理支付错误
     */
    @SuppressLint("HandlerLeak")
    private Handler recognitionHandler = new Handler() {
        // Pay-state polling and pay-error display. The check request always reads the order id
        // from orderEntity; arg1 and arg2 are only carried into the next poll message.
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_CHECK_PAY_STATE:
                    // Copied out so a pending state can requeue the same values and so the payType
                    // reaches finishWithResult.
                    final int orderId = msg.arg1;
                    final int payType = msg.arg2;
                    Map<String, Object> orderMap = new HashMap<>();
                    orderMap.put(EXTRA_ORDER_ID, orderEntity.getOrderId());
                    JSONObject jsonObject = new JSONObject(orderMap);
                    String jsonStr = jsonObject.toString();
                    // The body is {"orderId": id}, keyed by the EXTRA_ORDER_ID string.
                    RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), jsonStr);
                    String token = AppPreferences.getInstance(getApplicationContext()).getUserToken();
                    NorvoFenApiClient.getInstance().payState(token, requestBody)
                            .enqueue(new retrofit2.Callback<ResponseBody>() {
                                @Override
                                public void onFailure(Call<ResponseBody> call, Throwable t) {
                                    Log.e(TAG, " onFailure: ", t);
                                    // A failed request ends the polling: showFailedToast hides the
                                    // loading dialog and nothing is requeued.
                                    showFailedToast();
                                }

                                @Override
                                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                    if (response.body() != null) {
                                        try {
                                            String jsonStr = response.body().string();
                                            JSONObject object = new JSONObject(jsonStr);
                                            int code = object.optInt("code", -1);
                                            String message = object.optString("message");
                                            JSONObject dataObject = object.optJSONObject("data");
                                            // A response without a data object also ends polling,
                                            // with a failure toast.
                                            if (dataObject == null) {
                                                showFailedToast();
                                                return;
                                            }
                                            // Values handled: 10 repeats the check after 2000 ms;
                                            // 20 hides loading and continues by type; 40 shows the
                                            // result dialog with no message; anything else shows
                                            // the refund text. For 40 and other values the screen
                                            // finishes once the dialog is dismissed.
                                            final int payState = dataObject.optInt("payState");
                                            if (payState == 10) {
                                                // 支付结果还没同步到服务端上，继续轮询
                                                Message msgNew = new Message();
                                                // A new Message is needed for the requeue; the
                                                // handled message belongs to the Looper and cannot
                                                // be sent again.
                                                msgNew.what = MSG_CHECK_PAY_STATE;
                                                msgNew.arg1 = orderId;
                                                msgNew.arg2 = payType;
                                                recognitionHandler.sendMessageDelayed(msgNew, 2000);
                                            } else if (payState == 20) {
                                                // 服务端确认支付成功
                                                hideLoadingDialog();
                                                // Only types 1 and 5 continue here; any other type
                                                // stops after the loading dialog is hidden.
                                                switch (recognitionType) {
                                                    case 1:// 语音识别
                                                        finishRecognition();
                                                        break;
                                                    case 5:// ocr识别
                                                        // The payType passed through the messages (1, 2, 8
                                                        // or 9) is stored as the Works payState.
                                                        finishWithResult(payType);
                                                        break;
                                                }
                                            } else if (payState == 40) {
                                                hideLoadingDialog();
                                                // A null message leaves the failure dialog's text
                                                // empty.
                                                showPayResultDialog(null, new DialogInterface.OnDismissListener() {
                                                    @Override
                                                    public void onDismiss(DialogInterface dialog) {
                                                        finish();
                                                    }
                                                });
                                            } else {
                                                hideLoadingDialog();
                                                showPayResultDialog(getString(R.string.tips_pay_success_but_refund), new DialogInterface.OnDismissListener() {
                                                    @Override
                                                    public void onDismiss(DialogInterface dialog) {
                                                        finish();
                                                    }
                                                });
                                            }

                                        } catch (IOException e) {
                                            // IO and JSON errors end polling with a toast, like a
                                            // missing body.
                                            e.printStackTrace();
                                            showFailedToast();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            showFailedToast();
                                        }
                                    } else {
                                        showFailedToast();
                                    }
                                }
                            });
                    break;
                case MSG_PAY_ERROR:
                    // The string comes from requestAliPay when the pay endpoint returns a non-zero
                    // code.
                    String arg = (String) msg.obj;
                    showPayFailureDialog(arg);
                    break;
            }
        }
    };

    /**
     * Receives the Alipay SDK result on the main thread. On success it hands off to
     * recognitionHandler's pay-state polling instead of trusting the client result alone.
     */
    @SuppressLint("HandlerLeak")
    private Handler payHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (msg.what == MSG_ALI_PAY_RESULT) {
                // msg.obj is the result map returned by PayTask.payV2 on the worker thread.
                Map<String, String> payResultMap = (Map<String, String>) msg.obj;
                PayResult payResult = new PayResult(payResultMap);
                String resultInfo = payResult.getResult();
                String resultStatus = payResult.getResultStatus();
                //判断resultStatus 为“9000”则代表支付成功
                if (TextUtils.equals(resultStatus, "9000")) {
                    final int orderId = msg.arg1;
                    final int payType = msg.arg2;
                    // 发送订单支付状态请求，检查是否支付成功
                    Message msgNew = new Message();
                    // First server check after 2 seconds; recognitionHandler repeats it every 2
                    // seconds while the state stays 10.
                    msgNew.what = MSG_CHECK_PAY_STATE;
                    msgNew.arg1 = orderId;
                    msgNew.arg2 = payType;
                    recognitionHandler.sendMessageDelayed(msgNew, 2000);
                    // Stays visible until a pay-state response moves past the pending state or a
                    // failure hides it.
                    loadingDialog.show();
                } else {
                    // 支付失败
                    showPayFailureDialog(null);
                }
            }
        }
    };

    /**
     * Foreground result polling. Code 4 starts one detail request, whose response decides whether
     * to queue the next one; code 5 is the timeout.
     */
    @SuppressLint("HandlerLeak")
    private Handler orderPollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ORDER_POLL:
                    // The next poll is queued from the response in requestOrderDetail, so requests
                    // do not pile up faster than replies.
                    requestOrderDetail();
                    break;
                case MSG_ORDER_POLL_DONE:
                    // Clears queued polls before the busy dialog. A request already in flight is
                    // kept from requeueing by requestOrderDetail's commonDialog check.
                    orderPollHandler.removeMessages(MSG_ORDER_POLL);
                    showBusyDialog();
                    break;
            }
        }
    };

    /**
     * The only button dismisses the dialog. It can also be cancelled by back press or an outside
     * touch.
     */
    private void initTipsDialog() {
        tipsDialog = new TipsDialog(this, R.layout.dialog_tips_i_ikow);
        tipsDialog.setRightOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipsDialog.dismiss();
            }
        });
        tipsDialog.setCancelable(true);
        tipsDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Not cancelable, so back press cannot close it mid-request; hideLoadingDialog is the only
     * path that dismisses it.
     */
    private void initLoadingDialog() {
        loadingDialog = new Dialog(this);
        loadingDialog.setContentView(R.layout.dialog_loading);
        loadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Loads four tip strings and shows the first at once; progressHandler moves on to the next
     * after 8 seconds.
     */
    private void initLoadingWithTipsDialog() {
        loadingWithTipsDialog = new Dialog(this);
        loadingWithTipsDialog.setContentView(R.layout.dialog_loading_with_tips);
        loadingWithTipsDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        loadingWithTipsDialog.setCancelable(false);
        loadingWithTipsDialog.setCanceledOnTouchOutside(false);
        progressTips = new ArrayList<>();
        progressTips.add(getString(R.string.tips_recognizing_0));
        progressTips.add(getString(R.string.tips_recognizing_1));
        progressTips.add(getString(R.string.tips_recognizing_2));
        progressTips.add(getString(R.string.tips_recognizing_3));
        tipIndex = 0;
        TextView tipsText = loadingWithTipsDialog.findViewById(R.id.tv_progress_action);
        tipsText.setText(progressTips.get(tipIndex));
    }

    /**
     * Builds the word-limit dialog, picks portrait or landscape presets from the width/height
     * extras and starts with the third preset. It must run before initViews and the recognition
     * dialogs, which read wordMaxCount and these views.
     */
    private void initWordLimitDialog() {
        wordLimitDialog = new Dialog(this);
        wordLimitDialog.setContentView(R.layout.dialog_word_limit);
        wordLimitDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        wordLimitDialog.setCanceledOnTouchOutside(false);

        wordLimitDialog.findViewById(R.id.iv_dialog_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wordLimitDialog.dismiss();
            }
        });

        wordLimitDialog.findViewById(R.id.tv_confirm_word_limit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Focus in the custom field means the user typed a value; otherwise the preset
                // chosen through applyWordLimitOption is committed.
                if (customWordLimitEdit.isFocused()) {
                    // 获取自定义字数的值
                    int wordLimit;
                    // Non-numeric or empty input parses as 0, which the range check then rejects.
                    try {
                        wordLimit = Integer.parseInt(customWordLimitEdit.getText().toString());
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        wordLimit = 0;
                    }
                    // Accepted range is 6 to 40 inclusive. For example "5", "41" or "abc" show the
                    // toast and the dialog stays open, while "12" is committed.
                    if (wordLimit > 40 || wordLimit < 6) {
                        // 输入错误，提示用户输入错误的原因
                        Toast.makeText(PayActivity.this, getString(R.string.word_limit_range_error), Toast.LENGTH_SHORT).show();
                    } else {
                        // Commits the value, refreshes the summary text and reports it before
                        // closing.
                        wordMaxCount = wordLimit;
                        wordLimitValueText.setText(String.format(
                                getString(R.string.single_line_word_limit_format), wordMaxCount));
                        WindowUtils.reportWordLimitConfirm("" + wordMaxCount);
                        wordLimitDialog.dismiss();
                    }
                } else {
                    // Commits the pending preset, 18 for a landscape video when nothing else was
                    // tapped.
                    wordMaxCount = currentWordLimit;
                    wordLimitValueText.setText(String.format(
                            getString(R.string.single_line_word_limit_format), wordMaxCount));
                    WindowUtils.reportWordLimitConfirm("" + wordMaxCount);
                    wordLimitDialog.dismiss();
                }
            }
        });

        wordLimitOption14 = wordLimitDialog.findViewById(R.id.tv_dialog_14);
        wordLimitOption16 = wordLimitDialog.findViewById(R.id.tv_dialog_16);
        wordLimitOption18 = wordLimitDialog.findViewById(R.id.tv_dialog_18);
        wordLimitOption20 = wordLimitDialog.findViewById(R.id.tv_dialog_20);
        customWordLimitEdit = wordLimitDialog.findViewById(R.id.et_dialog_custom_range);
        customRangeLayout = wordLimitDialog.findViewById(R.id.layout_dialog_custom_range);
        // The two extras carry the width and height, so a portrait video is narrower than tall.
        boolean isPortrait = isPortraitVideo < isHorizontalVideo;
        // Example: width 1080 and height 1920 give a portrait video, so the four views show 6, 8,
        // 10 and 12; a 1920 by 1080 video gets 14 to 20.
        if (isPortrait) {
            wordLimitOption14.setText(R.string.word_limit_6);
            wordLimitOption16.setText(R.string.word_limit_8);
            wordLimitOption18.setText(R.string.word_limit_10);
            wordLimitOption20.setText(R.string.word_limit_12);
            wordLimitOption1Value = 6;
            wordLimitOption2Value = 8;
            wordLimitOption3Value = 10;
            wordLimitOption4Value = 12;
        } else {
            wordLimitOption14.setText(R.string.word_limit_14);
            wordLimitOption16.setText(R.string.word_limit_16);
            wordLimitOption18.setText(R.string.word_limit_18);
            wordLimitOption20.setText(R.string.word_limit_20);
            wordLimitOption1Value = 14;
            wordLimitOption2Value = 16;
            wordLimitOption3Value = 18;
            wordLimitOption4Value = 20;
        }
        // Default is the third preset, 10 for portrait and 18 otherwise. Committed and pending
        // values start equal.
        wordMaxCount = wordLimitOption3Value;
        currentWordLimit = wordMaxCount;

        // The view names keep the landscape numbers but hold whichever preset set was chosen
        // above; each passes its index to applyWordLimitOption.
        wordLimitOption14.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyWordLimitOption(0);
            }
        });

        wordLimitOption16.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyWordLimitOption(1);
            }
        });

        wordLimitOption18.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyWordLimitOption(2);
            }
        });

        wordLimitOption20.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyWordLimitOption(3);
            }
        });

        // Preset taps move focus to this layout. When the user then taps into the custom field the
        // layout loses focus and index 4 is passed, which matches no case: all four highlights are
        // cleared and currentWordLimit is left as it was.
        customRangeLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    applyWordLimitOption(4);
                }
            }
        });
    }

    /**
     * VIP variant of the recognition choice: it opens with the fast option selected, shows the
     * word-limit row only under the common option, and the next-step button sets asrType 1 or 2
     * before calling submitRecognition.
     */
    private void initVipRecognitionDialog() {
        vipRecognitionDialog = new Dialog(this);
        vipRecognitionDialog.setContentView(R.layout.dialog_recognition_for_vip);
        wordLimitLayoutVip = vipRecognitionDialog.findViewById(R.id.word_limit_layout);
        vipRecognitionDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        vipRecognitionDialog.setCanceledOnTouchOutside(false);
        vipRecognitionDialog.setCancelable(false);
        // Reuses the shared word-limit dialog, so a confirmed value also updates wordMaxCount for
        // the main screen.
        vipRecognitionDialog.findViewById(R.id.word_limit_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wordLimitDialog.show();
            }
        });

        // These assignments set the shared fields; requestFreeFastAsr and
        // requestOrderEstimatedTime later write into whichever dialog was built.
        commonRecognitionTips = vipRecognitionDialog.findViewById(R.id.tips_common_recognition);
        vipRecognitionTips = vipRecognitionDialog.findViewById(R.id.tips_vip_recognition);
        LinearLayout btnNextStepLayout = vipRecognitionDialog.findViewById(R.id.layout_next_step);
        thunderIcon = vipRecognitionDialog.findViewById(R.id.iv_thunder);
        btnNextStep = vipRecognitionDialog.findViewById(R.id.btn_next_step);
        commonRecognitionLayout = vipRecognitionDialog.findViewById(R.id.layout_common_recognition);
        commonRecognitionLayout.setSelected(false);
        vipRecognitionLayout = vipRecognitionDialog.findViewById(R.id.layout_vip_recognition);
        vipRecognitionLayout.setSelected(true);
        commonRecognitionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commonRecognitionLayout.setSelected(true);
                vipRecognitionLayout.setSelected(false);
                // The word limit applies only to the common option, so its row is shown here and
                // hidden for the fast option.
                wordLimitLayoutVip.setVisibility(View.VISIBLE);
                btnNextStep.setText(getString(R.string.start_common_recognition));
                thunderIcon.setVisibility(View.GONE);
            }
        });
        vipRecognitionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commonRecognitionLayout.setSelected(false);
                vipRecognitionLayout.setSelected(true);
                wordLimitLayoutVip.setVisibility(View.GONE);
                btnNextStep.setText(getString(R.string.label_use_speed_recognition));
                thunderIcon.setVisibility(View.VISIBLE);
            }
        });

        ImageView closeWindowImage = vipRecognitionDialog.findViewById(R.id.btn_close_window);
        closeWindowImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vipRecognitionDialog.dismiss();
            }
        });

        // The row selection is read at the moment of the tap; the dialog is dismissed before
        // submitting so the loading dialog can appear.
        btnNextStepLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (commonRecognitionLayout.isSelected()) {
                    // 普通识别
                    vipRecognitionDialog.dismiss();
                    // 1 asks for the normal path, in which finishRecognition closes the screen
                    // without polling.
                    asrType = 1;
                    submitRecognition();
                } else if (vipRecognitionLayout.isSelected()) {
                    vipRecognitionDialog.dismiss();
                    // vip 快速识别
                    asrType = 2;
                    // 2 asks for the fast path, in which finishRecognition polls the order detail
                    // in the foreground.
                    submitRecognition();
                }
            }
        });

        freeVipRecoTimesText = vipRecognitionDialog.findViewById(R.id.tv_free_vip_reco_times);
        freeVipRecoTimesText.setVisibility(View.GONE);
        wordLimitNumberText = vipRecognitionDialog.findViewById(R.id.word_limit_number);
        // Formatted once with the default wordMaxCount; later confirms do not rewrite this text.
        wordLimitNumberText.setText(String.format(getString(R.string.single_line_word_limit_format), wordMaxCount));
    }

    /**
     * Non-VIP variant: the fast option spends a remaining free fast recognition when
     * vipRemainingTimes is positive and otherwise sends the user to VipActivity.
     */
    private void initRecognitionFreeOrVipDialog() {
        recognitionFreeOrVipDialog = new Dialog(this);
        recognitionFreeOrVipDialog.setContentView(R.layout.dialog_recognition_free_or_vip);
        recognitionFreeOrVipDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        recognitionFreeOrVipDialog.setCanceledOnTouchOutside(false);
        recognitionFreeOrVipDialog.setCancelable(false);

        commonRecognitionTips = recognitionFreeOrVipDialog.findViewById(R.id.tips_common_recognition);
        vipRecognitionTips = recognitionFreeOrVipDialog.findViewById(R.id.tips_vip_recognition);
        LinearLayout btnNextStepLayout = recognitionFreeOrVipDialog.findViewById(R.id.layout_next_step);
        thunderIcon = recognitionFreeOrVipDialog.findViewById(R.id.iv_thunder);
        btnNextStep = recognitionFreeOrVipDialog.findViewById(R.id.btn_next_step);
        commonRecognitionLayout = recognitionFreeOrVipDialog.findViewById(R.id.layout_common_recognition);
        commonRecognitionLayout.setSelected(false);
        vipRecognitionLayout = recognitionFreeOrVipDialog.findViewById(R.id.layout_vip_recognition);
        vipRecognitionLayout.setSelected(true);
        commonRecognitionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commonRecognitionLayout.setSelected(true);
                vipRecognitionLayout.setSelected(false);
                btnNextStep.setText(getString(R.string.start_common_recognition));
                thunderIcon.setVisibility(View.GONE);
            }
        });
        vipRecognitionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commonRecognitionLayout.setSelected(false);
                vipRecognitionLayout.setSelected(true);
                // The button label tracks the remaining count; 0 turns the fast option into a
                // purchase prompt.
                if (vipRemainingTimes > 0) {
                    btnNextStep.setText(getString(R.string.try_vip_recognition));
                    thunderIcon.setVisibility(View.VISIBLE);
                } else {
                    btnNextStep.setText(getString(R.string.label_buy_vip));
                    thunderIcon.setVisibility(View.GONE);
                }
            }
        });

        ImageView closeWindowImage = recognitionFreeOrVipDialog.findViewById(R.id.btn_close_window);
        closeWindowImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recognitionFreeOrVipDialog.dismiss();
            }
        });

        btnNextStepLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (commonRecognitionLayout.isSelected()) {
                    // 普通识别
                    recognitionFreeOrVipDialog.dismiss();
                    asrType = 1;
                    submitRecognition();
                } else if (vipRecognitionLayout.isSelected()) {
                    recognitionFreeOrVipDialog.dismiss();
                    // The count is read at tap time, so it reflects the latest requestFreeFastAsr
                    // result.
                    if (vipRemainingTimes > 0) {
                        // 剩余vip快速识别次数 > 0，正常走识别流程
                        asrType = 2;
                        submitRecognition();
                    } else {
                        // 次数为0，跳到购买页
                        Intent intent = new Intent();
                        // No order is submitted on this path; onStart refreshes the quotas when
                        // the user returns.
                        intent.setClass(PayActivity.this, VipActivity.class);
                        startActivity(intent);
                    }
                }
            }
        });

        freeVipRecoTimesText = recognitionFreeOrVipDialog.findViewById(R.id.tv_free_vip_reco_times);
        freeVipRecoTimesText.setVisibility(View.GONE);
    }

    /**
     * Builds the language picker over languageList, which initViews must already have loaded.
     * Confirm stores languageId and refreshes quotas and options for non-OCR types.
     */
    private void initLanguageDialog() {
        languageDialog = new Dialog(this, R.style.common_dialog);
        languageDialog.setContentView(R.layout.dialog_recognize_language_list);
        // Starts at the first list entry, which onStart also reads before anything is confirmed.
        selectedLanguageIndex = 0;

        ListView lvLanguageList = languageDialog.findViewById(R.id.lv_language_list_view);
        // The adapter holds the same list object as the field, so both see the same entries.
        languageAdapter = new LanguageListAdapter(languageList);
        lvLanguageList.setAdapter(languageAdapter);
        lvLanguageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 选中该item
                languageAdapter.setSelectedPosition(position);
                // Redraws the check mark; confirmation happens only through the positive button.
                languageAdapter.notifyDataSetChanged();
                selectedLanguageIndex = position;
            }
        });

        // OCR reuses this dialog with its own title and an extra tip row.
        if (recognitionType == 5) {
            languageDialog.findViewById(R.id.tv_ocr_tips).setVisibility(View.VISIBLE);
            ((TextView) languageDialog.findViewById(R.id.tv_dialog_title)).setText(R.string.text_dialog_ocr_language_title);
        }
        languageDialog.findViewById(R.id.tv_btn_pos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads selectedLanguageIndex, set by the latest item click; opening the dialog
                // only moves the adapter highlight.
                DstLang dstLang = languageList.get(selectedLanguageIndex);
                TextView textView = recLanguageText;
                if (recognitionType == 5) {
                    textView = recOcrLanguageText;
                }
                textView.setText(dstLang.getName());

                // languageId drives getWordMaxCnt, getContentFieldIndex, getLangDisplayType and
                // the price branch.
                languageId = dstLang.getId();
                languageAdapter.setSelectedPosition(selectedLanguageIndex);
                languageAdapter.notifyDataSetChanged();
                // The simplified/traditional choice is offered only for language id 1.
                if (dstLang.getId() == 1) {
                    simplifiedTraditionalContainer.setVisibility(View.VISIBLE);
                } else {
                    simplifiedTraditionalContainer.setVisibility(View.GONE);
                }
                // OCR skips refreshViewsByMode, so changing the OCR language fetches no new quota
                // or price.
                if (recognitionType != 5) {
                    refreshViewsByMode();
                }
                languageDialog.dismiss();
            }
        });
        languageDialog.findViewById(R.id.tv_btn_neg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (languageDialog != null) {
                    languageDialog.dismiss();
                }
            }
        });
        languageDialog.findViewById(R.id.iv_dialog_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (languageDialog != null) {
                    languageDialog.dismiss();
                }
            }
        });
    }

    /**
     * Builds the content-field picker over contentFields. The chosen name is written into
     * selectedFieldText, which getContentFieldIndex later matches.
     */
    private void initContentFieldDialog() {
        contentFieldDialog = new Dialog(this, R.style.common_dialog);
        contentFieldDialog.setContentView(R.layout.dialog_choose_content_field);
        // Not cancelable, so the user leaves through confirm, cancel or the close icon, each
        // handled below.
        contentFieldDialog.setCancelable(false);
        contentFieldDialog.setCanceledOnTouchOutside(false);
        contentFieldAdapter = new ContentFieldAdapter(contentFields);

        ListView lvFieldList = contentFieldDialog.findViewById(R.id.lv_language_list_view);
        lvFieldList.setAdapter(contentFieldAdapter);
        lvFieldList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 选中该item
                ((ImageView) view.findViewById(R.id.iv_check_item)).setVisibility(View.VISIBLE);
                // Item clicks only move the highlight and the index; the visible label changes on
                // confirm.
                contentFieldAdapter.setSelectedPosition(position);
                contentFieldAdapter.notifyDataSetChanged();
                selectedContentFieldIndex = position;
            }
        });

        contentFieldDialog.findViewById(R.id.tv_btn_pos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 is reported when confirm is pressed with nothing selected, and the label is
                // left untouched.
                int contentId = -1;
                if (selectedContentFieldIndex > -1) {
                    ContentField field = contentFields[selectedContentFieldIndex];
                    selectedFieldText.setText(getString(field.getNameStrResId()));
                    contentFieldAdapter.setSelectedPosition(selectedContentFieldIndex);
                    contentFieldAdapter.notifyDataSetChanged();
                    contentId = field.getId();
                }
                // The analytics value is the field's id (1 to 10), not its list position.
                WindowUtils.reportWithLongValue("clickDefineOnContentArea", "contentId", contentId);
                contentFieldDialog.dismiss();
            }
        });
        contentFieldDialog.findViewById(R.id.tv_btn_neg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the index and highlight only; the label keeps its last confirmed name,
                // and getContentFieldIndex reads the label, so that earlier field stays in effect.
                selectedContentFieldIndex = -1;
                contentFieldAdapter.setSelectedPosition(selectedContentFieldIndex);
                contentFieldDialog.dismiss();
            }
        });
        contentFieldDialog.findViewById(R.id.iv_dialog_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedContentFieldIndex = -1;
                contentFieldAdapter.setSelectedPosition(selectedContentFieldIndex);
                contentFieldDialog.dismiss();
            }
        });
    }

    /**
     * Binds the main screen views and listeners and loads languageList. It must run after
     * initWordLimitDialog, because it formats wordMaxCount and calls applyWordLimitOption, which
     * touches that dialog's views.
     */
    private void initViews() {
        // The language row under this id is hidden for every type; language picks go through
        // layout_language and layout_ocr_language instead.
        findViewById(R.id.layout_recognize_language).setVisibility(View.GONE);
        wordLimitContainer = findViewById(R.id.container_word_limit);// 字符上限
        wordLimitValueText = (TextView) findViewById(R.id.tv_word_limit_value);// 字符上限值
        // Shows the default limit from initWordLimitDialog, for example 18 for a landscape video.
        wordLimitValueText.setText(String.format(getString(R.string.single_line_word_limit_format), wordMaxCount));
        TextView tvVideoTimeValue = (TextView) findViewById(R.id.tv_video_time_value);
        // Example: a duration of 125 seconds is formatted by TimeUtils.formatShortTime.
        tvVideoTimeValue.setText(TimeUtils.formatShortTime(videoDuration));// 时长
        TextView tvVideoNameValue = (TextView) findViewById(R.id.tv_video_name_value);
        tvVideoNameValue.setText(getIntent().getStringExtra(EXTRA_VIDEO_NAME));// 视频名

        orderSettingsLayout = (LinearLayout) findViewById(R.id.layout_order_settings);
        // Order settings appear only for type 1; type 5 gets its own settings block with an OCR
        // language row, and types 2 and 6 get neither.
        if (recognitionType == 1) {// 语音识别
            orderSettingsLayout.setVisibility(View.VISIBLE);
        } else {
            if (recognitionType == 5) {//长视频ocr识别
                findViewById(R.id.layout_ocr_order_settings).setVisibility(View.VISIBLE);
                findViewById(R.id.layout_ocr_language).setOnClickListener(this);
            }
            orderSettingsLayout.setVisibility(View.GONE);
        }

        freeRecognitionIcon = findViewById(R.id.iv_free_recognition);
        freeRecognitionText = findViewById(R.id.tv_free_recognition);
        wordLimitLayout = findViewById(R.id.layout_word_limit);// 最大字数说明
        wordLimitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowUtils.ignoreIfEmpty("showWordLimitModify");
                wordLimitDialog.show();
            }
        });
        // Highlights the third preset so the dialog opens in step with the default wordMaxCount.
        applyWordLimitOption(2);

        freeMealTipsLayout = findViewById(R.id.layout_free_meal_tips);
        freeMealPerDayText = findViewById(R.id.tv_free_meal_per_day);
        remainingFreeMealLabel = findViewById(R.id.tv_remaining_free_meal);
        remainingFreeMealValue = findViewById(R.id.tv_remaining_free_meal_value);

        vipTagIcon = findViewById(R.id.iv_vip_tag);
        buyVipLayout = findViewById(R.id.layout_buy_vip);
        buyVipLayout.setOnClickListener(this);

        payLayout = findViewById(R.id.layout_pay);
        // Hidden until requestOrderPrice finds the free time short of the video duration.
        payLayout.setVisibility(View.GONE);
        timeToPayText = findViewById(R.id.tv_time_need_to_pay);
        wechatPayLayout = findViewById(R.id.layout_wechat_pay);
        // WeChat is preselected; submitRecognition reads this selection to choose payType 1 or 2.
        wechatPayLayout.setSelected(true);// 默认是微信支付
        wechatPayLayout.setOnClickListener(this);
        aliPayLayout = findViewById(R.id.layout_ali_pay);
        aliPayLayout.setOnClickListener(this);
        payAmountValue = findViewById(R.id.tv_pay_amount_value);
        payAmountTitle = findViewById(R.id.tv_pay_amount_title);

        // App内支付模式视图
        payImmediatelyLayout = findViewById(R.id.layout_pay_immediately);
        // The main action button; its label changes between start and pay once the quota or price
        // responses arrive.
        payImmediatelyLayout.setVisibility(View.VISIBLE);
        payImmediatelyLayout.setOnClickListener(this);
        payImmediatelyText = findViewById(R.id.tv_pay_immediately);

        editImmediatelyButton = findViewById(R.id.btn_edit_immediately);
        // The edit and buy-VIP buttons stay hidden until requestFreeSong sees a free song count of
        // 0.
        editImmediatelyButton.setVisibility(View.GONE);
        editImmediatelyButton.setOnClickListener(this);
        buyVipImmediatelyLayout = findViewById(R.id.btn_buy_vip_immediately);
        buyVipImmediatelyLayout.setVisibility(View.GONE);
        buyVipImmediatelyLayout.setOnClickListener(this);

        paidUnitPriceTagText = findViewById(R.id.tv_paid_reco_tag_unit_price);
        // Adds the strike-through flag on top of the existing paint flags.
        paidUnitPriceTagText.setPaintFlags(paidUnitPriceTagText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);// 设置中划线
        paidUnitPriceText = findViewById(R.id.tv_paid_reco_unit_price);
        paidTotalPriceText = findViewById(R.id.tv_paid_reco_total_price);

        languageLayout = findViewById(R.id.layout_language);
        languageLayout.setOnClickListener(this);
        recLanguageText = findViewById(R.id.tv_rec_language);
        recOcrLanguageText = findViewById(R.id.tv_rec_ocr_language);
        // Loaded here, so initLanguageDialog, which builds its adapter from this list, must run
        // afterwards.
        languageList = loadLanguages();
        selectedFieldText = findViewById(R.id.tv_selected_field);
        contentFieldChooseLayout = findViewById(R.id.layout_content_filed_choose);
        contentFieldChooseLayout.setOnClickListener(this);
        contentFieldLayout = findViewById(R.id.layout_content_filed);
        webIntroLayout = findViewById(R.id.layout_web_intro);
        // Example: a 2000-second video, or any OCR order, shows the web-intro banner; a
        // 1200-second speech video does not.
        if (videoDuration > 1800L || recognitionType == 5) {
            showWebIntro();
        }

        // Must follow the wordLimitContainer lookup above, because the line-count setup changes
        // its visibility.
        initLineCountViews();
    }

    /**
     * The checkboxes are made non-clickable, and the surrounding rows set both boxes of a pair on
     * each tap, which keeps single/multi-line and simplified/traditional mutually exclusive.
     */
    private void initLineCountViews() {
        singleLineCheck = findViewById(R.id.cb_single_line);
        singleLineCheck.setClickable(false);
        multiLinesCheck = findViewById(R.id.cb_multi_lines);
        multiLinesCheck.setClickable(false);
        lineCountContainer = findViewById(R.id.container_line_cnt);
        simplifiedCheck = findViewById(R.id.cb_text_simplified);
        traditionalCheck = findViewById(R.id.cb_text_traditional);
        simplifiedCheck.setClickable(false);
        traditionalCheck.setClickable(false);
        simplifiedTraditionalContainer = findViewById(R.id.container_chinese_simplified_traditional);
        // The two extras carry the width and height, so this holds for a landscape video (wider
        // than tall). Type 2 always starts as multi-line with the word limit hidden.
        if (isPortraitVideo > isHorizontalVideo && recognitionType != 2) {
            singleLineCheck.setChecked(true);
            multiLinesCheck.setChecked(false);
            wordLimitContainer.setVisibility(View.VISIBLE);
        } else {
            singleLineCheck.setChecked(false);
            multiLinesCheck.setChecked(true);
            wordLimitContainer.setVisibility(View.GONE);
        }
        // Picking single-line reveals the word limit; getWordMaxCnt then sends wordMaxCount
        // instead of -1.
        findViewById(R.id.layout_single_line).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowUtils.ignoreIfEmpty("clickSingleLine");
                singleLineCheck.setChecked(true);
                multiLinesCheck.setChecked(false);
                wordLimitContainer.setVisibility(View.VISIBLE);
            }
        });
        findViewById(R.id.layout_multi_lines).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowUtils.ignoreIfEmpty("clickMultiLine");
                singleLineCheck.setChecked(false);
                multiLinesCheck.setChecked(true);
                wordLimitContainer.setVisibility(View.GONE);
            }
        });
        findViewById(R.id.layout_simplified).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowUtils.ignoreIfEmpty("clickSimplified");
                simplifiedCheck.setChecked(true);
                traditionalCheck.setChecked(false);
            }
        });
        findViewById(R.id.layout_traditional).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowUtils.ignoreIfEmpty("clickTraditional");
                simplifiedCheck.setChecked(false);
                traditionalCheck.setChecked(true);
            }
        });
    }

    /**
     * 加载可选的识别语言列表，ocr只保留支持ocr的语言
     *
     * @return
     */
    private List<DstLang> loadLanguages() {
        // Type 5 keeps only entries with isSupportOcr, in source order. Both branches return a new
        // ArrayList, so the list the dialog edits is separate from the DstLangUtil list.
        List<DstLang> source = DstLangUtil.getInstance().getDstLangList();
        if (recognitionType == 5) {
            List<DstLang> target = new ArrayList<>();
            for (DstLang dstLang : source) {
                if (dstLang.isSupportOcr()) {
                    target.add(dstLang);
                }
            }
            return new ArrayList<>(target);
        }
        return new ArrayList<>(source);
    }

    /**
     * Reads a pay result delivered as intent extras. responseType 5 with errCode 0 starts
     * pay-state polling; -1 shows the failure dialog without text; any other code shows the
     * cancelled message.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the intent that later getIntent calls return.
        setIntent(intent);
        //从intent获取微信支付结果
        int responseType = intent.getIntExtra("responseType", -1);
        int errCode = intent.getIntExtra("responseErrCode", -1);
        if (responseType == 5) {
            if (errCode == 0) {
                // 发送订单支付状态请求，检查是否支付成功
                loadingDialog.show();
                // The thread only queues a delayed message, so the pay-state check itself still
                // runs on the main thread through recognitionHandler.
                final Runnable payRunnable = new Runnable() {
                    @Override
                    public void run() {
                        final int orderId = orderEntity.getOrderId().intValue();
                        // 8 when partial free time exists and 1 otherwise, the same rule
                        // requestWechatPay used when it started the payment.
                        final int payType = hasFreeTimeLeft ? 8 : 1;
                        Message msgNew = new Message();
                        msgNew.what = MSG_CHECK_PAY_STATE;
                        msgNew.arg1 = orderId;
                        msgNew.arg2 = payType;
                        recognitionHandler.sendMessageDelayed(msgNew, 2000);
                    }
                };
                new Thread(payRunnable).start();
            } else if (errCode == -1) {
                // 支付错误
                showPayFailureDialog(null);
            } else {
                // Codes other than 0 and -1 fall here.
                showPayFailureDialog(getString(R.string.pay_canceled));
            }
        }
    }

    /**
     * Runs every time the screen becomes visible, including returns from VipActivity or a payment
     * app, so quotas and prices are refetched; it is skipped while a recognition is processing.
     */
    @Override
    public void onStart() {
        super.onStart();
        // isProcessing is set by startProgressTips and cleared by stopProgress.
        if (isProcessing == false) {
            // 没有在处理，显示加载中
            loadingDialog.show();
            // Ids above 2 need only the multi-language free time; ids 1 and 2 go through
            // requestConfig, which continues into refreshModeViews.
            if (languageList.get(selectedLanguageIndex).getId() > 2) {
                requestMultiFreeTime();
            } else {
                requestConfig();
            }
        }
    }

    /**
     * Helper for the delayed re-enable of the pay button in onClick.
     */
    private static void enableClickable(View target) {
        target.setClickable(true);
    }

    /**
     * Single dispatcher for the views registered with this listener in initViews and showWebIntro,
     * switched on the view id.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_buy_vip_immediately: {
                // 购买会员
                Intent intent = new Intent();
                intent.setClass(PayActivity.this, VipActivity.class);
                startActivity(intent);
            }
            break;
            // The edit button appears only when no free song counts remain (see requestFreeSong).
            case R.id.btn_edit_immediately:
                // 编辑原文
                if (orderEntity == null) {
                    // With no order yet, a type-3 order with an empty caption result is created
                    // and the screen closes. With an order and a clip it just closes with
                    // RESULT_OK; with an order and no clip nothing happens.
                    requestCreateOrderType3();
                } else {
                    if (clipId > 0) {
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                }
                break;
            case R.id.layout_ali_pay:
                wechatPayLayout.setSelected(false);
                aliPayLayout.setSelected(true);
                break;
            case R.id.layout_buy_vip: {
                // Types 2 and 6 count as song recognition; the check is made once for the event
                // name and again for the source-page extra, with the same result.
                boolean isSong = recognitionType == 6 || recognitionType == 2;
                WindowUtils.ignoreIfEmpty(isSong ? "clickIncrease30num" : "clickIncrease60Min");
                // 购买会员
                Intent intent = new Intent();
                intent.setClass(PayActivity.this, VipActivity.class);
                isSong = recognitionType == 2 || recognitionType == 6;
                intent.putExtra("extra_source_page", isSong ? "MusicRecognition" : "SpeechRecognition");
                startActivity(intent);
            }
            break;
            case R.id.layout_content_filed_choose:
                // Preselects the row whose name equals the current label; if none matches, the
                // previous highlight stays.
                for (int k = 0; k < contentFields.length; k++) {
                    ContentField field = contentFields[k];
                    String fieldNameStr = getString(field.getNameStrResId());
                    if (selectedFieldText.getText().equals(fieldNameStr)) {
                        contentFieldAdapter.setSelectedPosition(k);
                        break;
                    }
                }
                WindowUtils.ignoreIfEmpty("showContentArea");
                contentFieldDialog.show();
                break;
            case R.id.layout_language:
            case R.id.layout_ocr_language: {
                // Type 5 reads the OCR label; other types read the speech label.
                TextView textView = recLanguageText;
                if (recognitionType == 5) {
                    textView = recOcrLanguageText;
                }
                // Matches by display name, so two entries sharing a name would highlight the
                // first.
                for (int p = 0; p < languageList.size(); p++) {
                    DstLang lang = languageList.get(p);
                    if (lang.getName().equals(textView.getText().toString())) {
                        languageAdapter.setSelectedPosition(p);
                        break;
                    }
                }
                languageDialog.show();
            }
            break;
            case R.id.layout_pay_immediately:
                // Disabled for 10 ms, so a second tap arriving in that window is ignored.
                view.setClickable(false);
                switch (recognitionType) {
                    case 1:// 语音识别
                        // Type 1 with language id 1 chooses between fast and normal recognition by
                        // duration; other languages go straight to the normal path.
                        if (languageId == 1) {
                            // 中文
                            if (videoDuration <= backgroundMinDuration) {
                                // Example: 240 s against the default 300 gives asrType 2 and
                                // submits at once; 400 s shows a notice whose dismissal submits
                                // with asrType 1.
                                asrType = 2;
                                submitRecognition();
                            } else {
                                asrType = 1;
                                showSyncDurationLimitDialog();
                            }
                        } else {
                            asrType = 1;
                            submitRecognition();
                        }
                        break;
                    case 2:
                    case 6:// 歌词识别
                        // Song orders are submitted with payType 5, updating the order if one
                        // already exists.
                        if (orderEntity != null) {
                            updateOrder(5);
                        } else {
                            requestCreateOrder(5);
                        }
                        break;
                    case 5:// ocr识别
                        // OCR uses the normal path; submitRecognition still picks the pay type
                        // from the pay layout's visibility.
                        asrType = 1;
                        submitRecognition();
                        break;
                }
                // Re-enables the same view 10 ms later through the static helper.
                view.postDelayed(() -> enableClickable(view), 10L);
                break;
            case R.id.layout_wechat_pay:
                wechatPayLayout.setSelected(true);
                aliPayLayout.setSelected(false);
                break;
            case R.id.tv_view_detail:
                // OCR opens the web page with recognition type 5; other types open it without
                // extras.
                if (recognitionType == 5) {
                    startActivity(new Intent(this, HuiYingWebActivity.class).putExtra("extra_recognition_type", 5));
                    break;
                }
                startActivity(new Intent(this, HuiYingWebActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * 根据识别语言刷新视图
     */
    private void refreshViewsByMode() {
        // Language id 1 shows the line-count and content-field rows and refetches config; id 2
        // refetches config but hides them; higher ids fetch multi-language time without showing
        // the loading dialog first.
        if (languageId == 1) {// 中文
            loadingDialog.show();
            lineCountContainer.setVisibility(View.VISIBLE);
            // The word limit comes back only if single-line was already checked.
            if (singleLineCheck.isChecked()) {
                wordLimitContainer.setVisibility(View.VISIBLE);
            }
            contentFieldLayout.setVisibility(View.VISIBLE);
            requestConfig();
        } else {
            if (languageId == 2) {
                loadingDialog.show();
                requestConfig();
            } else {
                // The response handler hides the loading dialog whether or not it was shown.
                requestMultiFreeTime();// 请求免费多语言识别时长
            }
            lineCountContainer.setVisibility(View.GONE);
            wordLimitContainer.setVisibility(View.GONE);
            contentFieldLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 根据识别类型刷新免费额度相关视图
     */
    private void refreshModeViews() {
        // Called after a successful config response. Each branch sets the VIP badge and labels,
        // then starts the quota request whose response ends the loading state.
        switch (recognitionType) {
            case 1:// 语音识别
                orderSettingsLayout.setVisibility(View.VISIBLE);
                // VIP users get the badge; others get the buy-VIP row instead.
                if (VipUtil.isVip()) {
                    vipTagIcon.setVisibility(View.VISIBLE);
                    buyVipLayout.setVisibility(View.GONE);
                } else {
                    vipTagIcon.setVisibility(View.GONE);
                    buyVipLayout.setVisibility(View.VISIBLE);
                }
                remainingFreeMealLabel.setText(getString(R.string.remaining_free_time));
                // Continues into price and estimated-time requests when the free time is short or
                // the user is not VIP.
                requestFreeTime();
                break;
            case 2:
            case 6:// 歌词识别
                orderSettingsLayout.setVisibility(View.GONE);
                // Song orders are free here: the pay section is hidden and only the remaining
                // count matters.
                freeRecognitionIcon.setImageResource(R.drawable.mianfei);
                freeRecognitionText.setText(getString(R.string.recognition_free));
                freeMealTipsLayout.setVisibility(View.VISIBLE);
                payLayout.setVisibility(View.GONE);
                payAmountValue.setVisibility(View.GONE);
                payAmountTitle.setVisibility(View.GONE);
                if (VipUtil.isVip()) {
                    vipTagIcon.setVisibility(View.VISIBLE);
                    buyVipLayout.setVisibility(View.GONE);
                } else {
                    vipTagIcon.setVisibility(View.GONE);
                    buyVipLayout.setVisibility(View.VISIBLE);
                }
                remainingFreeMealLabel.setText(getString(R.string.remaining_free_song_request_times));
                // The first call only stores freeTimeRemaining, later read by handleNoSongInfo;
                // the second updates the buttons and hides the loading dialog.
                requestFreeTimeSimple();
                requestFreeSong();
                break;
            case 5:// ocr识别
                if (VipUtil.isVip()) {
                    vipTagIcon.setVisibility(View.VISIBLE);
                    buyVipLayout.setVisibility(View.GONE);
                } else {
                    vipTagIcon.setVisibility(View.GONE);
                    buyVipLayout.setVisibility(View.VISIBLE);
                }
                remainingFreeMealLabel.setText(getString(R.string.remaining_free_time));
                // OCR free time needs no user token in this request.
                requestOcrFreeTime();
                break;
        }
    }

    /**
     * 弹出支付宝支付
     */
    private void requestAliPay() {
        // Starts an Alipay payment for the current order. The server returns the signed order
        // string, the SDK runs on a worker thread, and its result goes to payHandler.
        Map<String, Object> orderMap = new HashMap<>();
        orderMap.put("orderId", orderEntity.getOrderId());
        // 9 when partial free time exists and 2 otherwise; payHandler gets the same value through
        // msg.arg2.
        final int payType = hasFreeTimeLeft ? 9 : 2;
        orderMap.put("payType", payType);
        JSONObject jsonObject = new JSONObject(orderMap);
        String jsonStr = jsonObject.toString();
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), jsonStr);
        String token = AppPreferences.getInstance(getApplicationContext()).getUserToken();
        NorvoFenApiClient.getInstance().appPay(token, requestBody)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Log.e(TAG, "appToPay onFailure: ", t);
                    }

                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.body() != null) {
                            try {
                                String jsonStr = response.body().string();
                                JSONObject object = new JSONObject(jsonStr);
                                int code = object.optInt("code", -1);
                                String message = object.optString("message");
                                // The data field is passed to the SDK unchanged as its order
                                // string.
                                final String payData = object.optString("data");
                                if (code == 0) {
                                    Runnable payRunnable = new Runnable() {

                                        @Override
                                        public void run() {
                                            PayTask alipay = new PayTask(PayActivity.this);
                                            // payV2 blocks until the payment flow ends, which is
                                            // why this runs on its own thread instead of the main
                                            // thread.
                                            Map<String, String> result = alipay.payV2(payData, true);
                                            android.os.Message msg = new Message();
                                            msg.what = MSG_ALI_PAY_RESULT;
                                            msg.obj = result;
                                            // The long order id is narrowed to int to fit into
                                            // Message.arg1.
                                            msg.arg1 = (int) orderEntity.getOrderId().longValue();
                                            msg.arg2 = hasFreeTimeLeft ? 9 : 2;
                                            // Moves the result back to the main thread, where
                                            // payHandler may touch views.
                                            payHandler.sendMessage(msg);
                                        }
                                    };

                                    // 必须异步调用
                                    Thread payThread = new Thread(payRunnable);
                                    payThread.start();
                                } else {
                                    // 返回错误的原因
                                    android.os.Message msg = new Message();
                                    // Builds the error text from the server message and code, for
                                    // example "<failed>: busy(<code>5)", and shows it through
                                    // recognitionHandler.
                                    msg.what = MSG_PAY_ERROR;
                                    msg.obj = getString(R.string.pay_failed) + ": " + message + "(" +
                                            getString(R.string.pay_error_code) + code + ")";
                                    recognitionHandler.sendMessage(msg);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * 免费（不需要支付）的订单提交
     */
    private void requestFreePay() {
        // Submits an order that needs no payment. On code 0 it continues by type: type 1 finishes,
        // type 2 runs song recognition, type 5 saves and closes, and type 6 polls for the result.
        loadingDialog.show();
        Map<String, Object> orderMap = new HashMap<>();
        orderMap.put("orderId", orderEntity.getOrderId());
        orderMap.put("recoType", recognitionType);
        // The language id is sent only for ids above 2.
        if (languageId > 2) {
            orderMap.put("lang", languageId);
        }
        JSONObject jsonObject = new JSONObject(orderMap);
        String jsonStr = jsonObject.toString();
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), jsonStr);
        String token = AppPreferences.getInstance(getApplicationContext()).getUserToken();
        NorvoFenApiClient.getInstance().freePay(token, requestBody)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Log.e(getLocalClassName(), "freePay onFailure: ", t);
                        hideLoadingDialog();
                    }

                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.body() != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.body().string());
                                int code = jsonObject.optInt("code", -1);
                                String data = jsonObject.optString("data");
                                if (code == 0) {
                                    // Other types do nothing after a success here.
                                    switch (recognitionType) {
                                        case 1:// 语音识别
                                            finishRecognition();
                                            break;
                                        case 2:// 歌词识别
                                            // Records the lyric use locally before the song
                                            // request starts.
                                            SysDatManager.getInstance().recordLyric(startTimeMillis);
                                            requestSongRecognition();
                                            break;
                                        case 5:// ocr识别
                                            // Stores payState 5 for the free OCR order before
                                            // closing.
                                            finishWithResult(5);
                                            break;
                                        case 6:
                                            // Type 6 is forced onto the foreground polling path
                                            // whatever asrType the order carried.
                                            asrType = 2;
                                            finishRecognition();
                                            break;
                                    }
                                } else {
                                    // The server's data string is shown as the error message in a
                                    // plain dialog.
                                    showMessageDialog(PayActivity.this, data);
                                }
                            } catch (IOException | JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Runs after every response, including success; the progress dialogs
                        // opened by later steps are separate from this one.
                        hideLoadingDialog();
                    }
                });
    }

    /**
     * Reached only from requestFreeTime for non-VIP users. It stores the remaining free fast
     * recognitions, updates the recognition dialog, and continues into requestOrderEstimatedTime,
     * which hides the loading dialog.
     */
    private void requestFreeFastAsr() {
        NorvoFenApiClient.getInstance().freeFastAsr(AppPreferences.getInstance(getApplicationContext()).getUserToken())
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        hideLoadingDialog();
                        Toast.makeText(PayActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.body() != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.body().string());
                                int code = jsonObject.optInt("code", -1);
                                if (code == 0) {
                                    // The data field is read as a plain integer count.
                                    vipRemainingTimes = jsonObject.optInt("data");
                                    freeVipRecoTimesText.setVisibility(View.VISIBLE);
                                    if (vipRemainingTimes > 0) {
                                        // 剩余次数 > 0
                                        freeVipRecoTimesText.setText(String.format(
                                                getString(R.string.tips_vip_recognition_times_left), vipRemainingTimes));
                                    } else {
                                        // No fast uses left, so the dialog is switched to the
                                        // common option and its label.
                                        commonRecognitionLayout.setSelected(true);
                                        vipRecognitionLayout.setSelected(false);
                                        btnNextStep.setText(getString(R.string.start_common_recognition));
                                        thunderIcon.setVisibility(View.GONE);
                                        freeVipRecoTimesText.setText(
                                                getString(R.string.tips_vip_recognition_timeless));
                                    }
                                    // Each error path below hides the loading dialog itself,
                                    // because the chain stops there.
                                    requestOrderEstimatedTime();
                                } else {
                                    hideLoadingDialog();
                                    Toast.makeText(PayActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                hideLoadingDialog();
                                Toast.makeText(PayActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                hideLoadingDialog();
                                Toast.makeText(PayActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            hideLoadingDialog();
                            Toast.makeText(PayActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Fetches the remaining free song recognitions, passing the locally recorded lyric count for
     * startTimeMillis, and shows either the start button or the edit/buy buttons.
     */
    private void requestFreeSong() {
        // Depends on startTimeMillis having been updated by requestConfig first.
        int lyricCount = SysDatManager.getInstance().getLyricCount(startTimeMillis);
        NorvoFenApiClient.getInstance().freeSong(AppPreferences.getInstance(getApplicationContext()).getUserToken(), lyricCount)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        hideLoadingDialog();
                        Toast.makeText(PayActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.body() != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.body().string());
                                int code = jsonObject.optInt("code", -1);
                                if (code == 0) {
                                    remainingFreeSongs = jsonObject.optInt("data");
                                    remainingFreeMealValue.setText(String.format(getString(R.string.format_count),
                                            remainingFreeSongs));
                                    // Any positive count allows a free start; for example 1 shows
                                    // the start button.
                                    if (remainingFreeSongs > 0) {
                                        payImmediatelyText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                                getResources().getDimension(R.dimen.text_size_btn_free_pay));
                                        payImmediatelyText.setText(getString(R.string.start_recognition));
                                        payImmediatelyLayout.setVisibility(View.VISIBLE);
                                        editImmediatelyButton.setVisibility(View.GONE);
                                        buyVipImmediatelyLayout.setVisibility(View.GONE);
                                    } else {
                                        // No count left: the pay button is replaced by the edit
                                        // button, and non-VIP users also see buy-VIP.
                                        payImmediatelyLayout.setVisibility(View.GONE);
                                        editImmediatelyButton.setVisibility(View.VISIBLE);
                                        if (!VipUtil.isVip()) {
                                            buyVipImmediatelyLayout.setVisibility(View.VISIBLE);
                                        }
                                    }
                                    hideLoadingDialog();
                                } else {
                                    hideLoadingDialog();
                                    Toast.makeText(PayActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
                                }
                            } catch (IOException e) {
                                hideLoadingDialog();
                                Toast.makeText(PayActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            } catch (JSONException e) {
                                hideLoadingDialog();
                                Toast.makeText(PayActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        } else {
                            hideLoadingDialog();
                            Toast.makeText(PayActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Fetches the remaining free speech seconds, passing the local speech count, then either marks
     * the order free or asks for a price, and finishes with the estimated-time requests.
     */
    private void requestFreeTime() {
        // The count is recorded by finishRecognition through addSpeech for the same
        // startTimeMillis key.
        int speechCount = SysDatManager.getInstance().getSpeechCount(startTimeMillis);
        NorvoFenApiClient.getInstance().freeTime(AppPreferences.getInstance(getApplicationContext()).getUserToken(), speechCount)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        hideLoadingDialog();
                        Toast.makeText(PayActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.body() != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.body().string());
                                int code = jsonObject.optInt("code", -1);
                                if (code == 0) {
                                    freeTimeRemaining = jsonObject.optInt("data");
                                    remainingFreeMealValue.setText(TimeUtils.formatHms(freeTimeRemaining));
                                    // Example: a 600 s video with 900 s free is free; with 300 s
                                    // free it is paid, hasFreeTimeLeft becomes true and the price
                                    // covers the other 300 s.
                                    if (freeTimeRemaining >= videoDuration) {
                                        // 剩余时长够识别全音频的
                                        freeRecognitionIcon.setImageResource(R.drawable.mianfei);
                                        freeRecognitionText.setText(getString(R.string.recognition_free));
                                        freeMealTipsLayout.setVisibility(View.VISIBLE);
                                        payLayout.setVisibility(View.GONE);
                                        payAmountValue.setVisibility(View.GONE);
                                        payAmountTitle.setVisibility(View.GONE);
                                        payImmediatelyText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                                getResources().getDimension(R.dimen.text_size_btn_free_pay));
                                        payImmediatelyText.setText(getString(R.string.start_recognition));
                                    } else {
                                        // Zero free time leaves this false, so plain pay types 1
                                        // and 2 are used.
                                        hasFreeTimeLeft = freeTimeRemaining > 0;
                                        freeRecognitionIcon.setImageResource(R.drawable.fufei);
                                        freeRecognitionText.setText(getString(R.string.title_not_enough_free_time));
                                        requestOrderPrice();
                                    }

                                    // VIP users skip the free fast-count request; non-VIP users go
                                    // through requestFreeFastAsr, which hides the loading dialog
                                    // later.
                                    if (VipUtil.isVip()) {
                                        requestOrderEstimatedTime();
                                        hideLoadingDialog();
                                    } else {
                                        requestFreeFastAsr();
                                    }
                                } else {
                                    hideLoadingDialog();
                                    Toast.makeText(PayActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
                                }
                            } catch (IOException e) {
                                hideLoadingDialog();
                                Toast.makeText(PayActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            } catch (JSONException e) {
                                hideLoadingDialog();
                                Toast.makeText(PayActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        } else {
                            hideLoadingDialog();
                            Toast.makeText(PayActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * OCR counterpart of requestFreeTime with the same free-or-price decision, but without the
     * estimated-time follow-up; it hides the loading dialog itself.
     */
    private void requestOcrFreeTime() {
        NorvoFenApiClient.getInstance().ocrFreeTime()
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        hideLoadingDialog();
                        Toast.makeText(PayActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.body() != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.body().string());
                                int code = jsonObject.optInt("code", -1);
                                if (code == 0) {
                                    // The OCR quota shares freeTimeRemaining with speech, so
                                    // requestOrderPrice's non-multi branch bills against it.
                                    freeTimeRemaining = jsonObject.optInt("data");
                                    remainingFreeMealValue.setText(TimeUtils.formatHms(freeTimeRemaining));
                                    if (freeTimeRemaining >= videoDuration) {
                                        // 剩余时长够识别全音频的
                                        freeRecognitionIcon.setImageResource(R.drawable.mianfei);
                                        freeRecognitionText.setText(getString(R.string.recognition_free));
                                        freeMealTipsLayout.setVisibility(View.VISIBLE);
                                        payLayout.setVisibility(View.GONE);
                                        payAmountValue.setVisibility(View.GONE);
                                        payAmountTitle.setVisibility(View.GONE);
                                        payImmediatelyText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                                getResources().getDimension(R.dimen.text_size_btn_free_pay));
                                        payImmediatelyText.setText(getString(R.string.start_recognition));
                                    } else {
                                        hasFreeTimeLeft = freeTimeRemaining > 0;
                                        freeRecognitionIcon.setImageResource(R.drawable.fufei);
                                        freeRecognitionText.setText(getString(R.string.title_not_enough_free_time));
                                        requestOrderPrice();
                                    }
                                    hideLoadingDialog();
                                } else {
                                    hideLoadingDialog();
                                    Toast.makeText(PayActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException | IOException e) {
                                e.printStackTrace();
                                hideLoadingDialog();
                                Toast.makeText(PayActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
    }

    /**
     * Fetches the remaining multi-language free seconds for language ids above 2 and applies the
     * same free-or-price decision against the video duration.
     */
    private void requestMultiFreeTime() {
        String token = AppPreferences.getInstance(this).getUserToken();
        NorvoFenApiClient.getInstance().multiFreeTime(token)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        hideLoadingDialog();
                        Toast.makeText(PayActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.body() != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.body().string());
                                int code = jsonObject.optInt("code", -1);
                                if (code == 0) {
                                    // Stored separately so requestOrderPrice's multi branch
                                    // subtracts this value.
                                    remainingMultiTime = jsonObject.optInt("data");

                                    // maxMultiFreeTime and vipMaxMultiFreeTime hold the minutes
                                    // set by the latest requestConfig.
                                    freeMealPerDayText.setText(String.format(
                                            getString(R.string.text_multi_recognize_per_day), maxMultiFreeTime));
                                    ((TextView) findViewById(R.id.tv_tips_vip)).setText(String.format(
                                            getString(R.string.label_speech_asr_free_time_limit_vip), vipMaxMultiFreeTime));

                                    remainingFreeMealValue.setText(TimeUtils.formatHms(remainingMultiTime));
                                    // Example: 1200 s remaining covers a 900 s video; 600 s
                                    // remaining leads to requestOrderPrice.
                                    if (remainingMultiTime >= videoDuration) {
                                        // 剩余时长够识别全音频的
                                        freeRecognitionIcon.setImageResource(R.drawable.mianfei);
                                        freeRecognitionText.setText(getString(R.string.recognition_free));

                                        freeMealTipsLayout.setVisibility(View.VISIBLE);

                                        payLayout.setVisibility(View.GONE);
                                        payAmountValue.setVisibility(View.GONE);
                                        payAmountTitle.setVisibility(View.GONE);

                                        payImmediatelyText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                                getResources().getDimension(R.dimen.text_size_btn_free_pay));
                                        payImmediatelyText.setText(getString(R.string.start_recognition));
                                    } else {
                                        hasFreeTimeLeft = freeTimeRemaining > 0;
                                        freeRecognitionIcon.setImageResource(R.drawable.fufei);
                                        freeRecognitionText.setText(getString(R.string.title_not_enough_free_time));

                                        requestOrderPrice();
                                    }

                                    hideLoadingDialog();
                                } else {
                                    hideLoadingDialog();
                                    Toast.makeText(PayActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * Asks the server for unit prices for the file and fills the pay section. Prices arrive in fen
     * (hundredths of a yuan) and are billed per started minute of the time the free quota does not
     * cover.
     */
    private void requestOrderPrice() {
        Map<String, Object> orderMap = new HashMap<>();
        orderMap.put("fileId", fileId);
        JSONObject jsonObject = new JSONObject(orderMap);
        String jsonStr = jsonObject.toString();
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), jsonStr);
        String token = AppPreferences.getInstance(getApplicationContext()).getUserToken();
        NorvoFenApiClient.getInstance().orderPrice(token, requestBody)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {

                    }

                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.body() != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.body().string());
                                int code = jsonObject.optInt("code", -1);
                                if (code == 0) {
                                    JSONObject dataObject = jsonObject.optJSONObject("data");

                                    // Ids above 2 use the multi-language price and remaining multi
                                    // time; the rest use unitPrice and freeTimeRemaining.
                                    if (languageId > 2) {
                                        // 多语言识别
                                        int multiUnitPrice = dataObject.optInt("multiUnitPrice");
                                        // Example: 30 fen becomes " 0.30".
                                        String multiUnitPriceYuanText = String.format(Locale.getDefault(), " %.2f", (multiUnitPrice / 100.0));
                                        paidUnitPriceText.setText(String.format(
                                                getResources().getString(R.string.unit_price_format), multiUnitPriceYuanText));

                                        long needPaidRemaining = videoDuration - remainingMultiTime;// 需要支付的时长
                                        // Example: 900 s video with 600 s free gives 300 s, then
                                        // (5 + 1) × 30 = 180 fen, shown as " 1.80".
                                        long needPaidTotalPrice = ((int) (needPaidRemaining / 60) + 1) * multiUnitPrice;// 需要支付的总费用
                                        String needPaidTotalPriceYuan = String.format(Locale.getDefault(), " %.2f", (needPaidTotalPrice / 100.0));
                                        timeToPayText.setText(TimeUtils.formatHms(needPaidRemaining));
                                        paidTotalPriceText.setText(String.format(
                                                getString(R.string.total_price_format), needPaidTotalPriceYuan));

                                        payAmountValue.setText(String.format(
                                                getString(R.string.text_total_amount), needPaidTotalPriceYuan));
                                    } else {
                                        // Example unitPrice 50 shows as " 0.50".
                                        int unitPrice = dataObject.optInt("unitPrice");// 单位为分
                                        String unitPriceYuan = String.format(Locale.getDefault(), " %.2f", (unitPrice / 100.0));
                                        paidUnitPriceText.setText(String.format(
                                                getResources().getString(R.string.unit_price_format), unitPriceYuan));

                                        long needPaidRemaining = videoDuration - freeTimeRemaining;// 需要支付的时长
                                        // Example: 700 s video with 300 s free gives 400 s; 400 /
                                        // 60 = 6, plus 1 is 7 minutes, and 7 × 50 = 350 fen, shown
                                        // as " 3.50". An exact 120 s still counts 3 minutes.
                                        long needPaidTotalPrice = ((int) (needPaidRemaining / 60) + 1) * unitPrice;// 需要支付的总费用
                                        String needPaidTotalPriceYuan = String.format(Locale.getDefault(), " %.2f", (needPaidTotalPrice / 100.0));
                                        timeToPayText.setText(TimeUtils.formatHms(needPaidRemaining));
                                        paidTotalPriceText.setText(String.format(
                                                getString(R.string.total_price_format), needPaidTotalPriceYuan));

                                        payAmountValue.setText(String.format(
                                                getString(R.string.text_total_amount), needPaidTotalPriceYuan));
                                    }

                                    // From here the pay section replaces the free tips, and
                                    // submitRecognition will pick payType 1 or 2 because payLayout
                                    // is visible.
                                    payAmountValue.setVisibility(View.VISIBLE);
                                    payAmountTitle.setVisibility(View.VISIBLE);

                                    payImmediatelyText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                            getResources().getDimension(R.dimen.text_size_btn_cash_pay));
                                    payImmediatelyText.setText(getString(R.string.pay_immediately));

                                    freeMealTipsLayout.setVisibility(View.GONE);
                                    payLayout.setVisibility(View.VISIBLE);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * Highlights one preset and stores its value as the pending limit. Indexes 0 to 3 map to the
     * first to fourth preset; any other index only clears the highlights.
     */
    private void applyWordLimitOption(int index) {
        wordLimitOption14.setSelected(false);
        wordLimitOption16.setSelected(false);
        wordLimitOption18.setSelected(false);
        wordLimitOption20.setSelected(false);

        // The case order does not matter; each case sets one value and one highlight.
        switch (index) {
            case 0:
                currentWordLimit = wordLimitOption1Value;
                wordLimitOption14.setSelected(true);
                // Moving focus off the custom field makes the confirm button take the preset
                // branch.
                customWordLimitEdit.clearFocus();
                customRangeLayout.requestFocus();
                break;
            case 2:
                currentWordLimit = wordLimitOption3Value;
                wordLimitOption18.setSelected(true);
                customWordLimitEdit.clearFocus();
                customRangeLayout.requestFocus();
                break;
            case 3:
                currentWordLimit = wordLimitOption4Value;
                wordLimitOption20.setSelected(true);
                customWordLimitEdit.clearFocus();
                customRangeLayout.requestFocus();
                break;
            case 1:
                currentWordLimit = wordLimitOption2Value;
                wordLimitOption16.setSelected(true);
                customWordLimitEdit.clearFocus();
                customRangeLayout.requestFocus();
                break;
        }
    }

    /**
     * List adapter for the language picker. It draws a check mark on selectedPosition, which
     * starts at -1 so no row is checked.
     */
    public class LanguageListAdapter extends BaseAdapter {
        /**
         * Public and also set through setSelectedPosition; notifyDataSetChanged must follow a
         * change to redraw.
         */
        public int selectedPosition = -1;
        private List<DstLang> languages;

        public LanguageListAdapter(List<DstLang> languages) {
            this.languages = languages;
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        @Override
        public int getCount() {
            return languages.size();
        }

        @Override
        public Object getItem(int position) {
            return languages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each row shows getDisplayName, while the dialogs and onClick compare getName.
            DstLang language = languages.get(position);
            // Recycled rows are reused, so the check mark is set on every call rather than only at
            // inflation.
            if (convertView == null) { // 为空才进行填充
                convertView = LayoutInflater.from(PayActivity.this).inflate(R.layout.layout_select_rec_language_item, parent, false);
            }

            ImageView iconCheckItem = convertView.findViewById(R.id.iv_check_item);
            if (position == selectedPosition) {
                iconCheckItem.setVisibility(View.VISIBLE);
            } else {
                iconCheckItem.setVisibility(View.GONE);
            }

            TextView languageText = convertView.findViewById(R.id.tv_language_text);
            languageText.setText(language.getDisplayName());
            return convertView;
        }
    }

    /**
     * List adapter for the content-field picker. The selected row gets a check mark and a
     * different background colour.
     */
    public class ContentFieldAdapter extends BaseAdapter {
        private int selectedPosition = -1;
        private ContentField[] fields;

        public ContentFieldAdapter(ContentField[] fields) {
            this.fields = fields;
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        @Override
        public int getCount() {
            return fields.length;
        }

        @Override
        public Object getItem(int position) {
            return fields[position];
        }

        @Override
        public long getItemId(int position) {
            // Returns the name string resource id rather than the position.
            return fields[position].getNameStrResId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) { // 为空才进行填充
                convertView = LayoutInflater.from(PayActivity.this).inflate(R.layout.layout_select_content_field_item, parent, false);
            }

            TextView languageText = convertView.findViewById(R.id.tv_language_text);
            languageText.setText(getString(fields[position].getNameStrResId()));
            ImageView iconCheckItem = convertView.findViewById(R.id.iv_check_item);
            // Both the icon and the background are reset for unselected rows, because recycled
            // views keep their last state.
            if (position == selectedPosition) {
                iconCheckItem.setVisibility(View.VISIBLE);
                convertView.setBackgroundColor(getResources().getColor(R.color.colorTextGraySeventeen));
            } else {
                iconCheckItem.setVisibility(View.GONE);
                convertView.setBackgroundColor(getResources().getColor(R.color.colorDialogBackground));
            }
            return convertView;
        }
    }

    /**
     * Fetches the cloud config: server time, duration thresholds, busy text, the type-6 switch and
     * per-type free limits. It then calls refreshModeViews, which starts the quota requests.
     */
    private void requestConfig() {
        NorvoFenApiClient.getInstance().getConfig()
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        hideLoadingDialog();
                        Toast.makeText(PayActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.body() != null) {
                            try {
                                String jsonStr = response.body().string();
                                JSONObject jsonObject = new JSONObject(jsonStr);
                                int code = jsonObject.optInt("code", -1);
                                // Read before the code check, so the server time is updated even
                                // when the config itself fails.
                                startTimeMillis = jsonObject.optLong("serverTime", System.currentTimeMillis());
                                JSONObject data = jsonObject.optJSONObject("data");
                                // Any failure leaves the 300 and 25 defaults and the built-in busy
                                // text in place.
                                if (code == 0 && data != null) {
                                    // Missing keys fall back to the same defaults as the fields.
                                    backgroundMinDuration = data.optInt("asrBackgroundMinDuration", 300);
                                    foregroundMaxDuration = data.optInt("asrForegroundMaxDuration", 25);
                                    busyMessage = data.optString("asrBackgroundTip", getString(R.string.tips_system_asr_busy));
                                    altSwitchEnabled = data.optInt("altSwitch", 0) == 1;
                                    // Must precede the switch below, so a demoted type 6 takes the
                                    // type-2 branch and every later type check.
                                    if (!altSwitchEnabled && recognitionType == 6) {
                                        recognitionType = 2;
                                    }
                                    switch (recognitionType) {
                                        case 5:// ocr长视频识别
                                            // Seconds become whole minutes: 1800 gives 30 and 1799
                                            // gives 29.
                                            vipMaxOcrFreeMinutes = data.optInt("appVipMaxOcrFreeTime") / 60;
                                            if (VipUtil.isVip()) {
                                                maxOcrFreeMinutes = vipMaxOcrFreeMinutes;
                                            } else {
                                                maxOcrFreeMinutes = data.optInt("appMaxOcrFreeTime") / 60;
                                            }
                                            freeMealPerDayText.setText(String.format(
                                                    getString(R.string.text_free_ocr_times_per_day), maxOcrFreeMinutes));
                                            ((TextView) findViewById(R.id.tv_tips_vip)).setText(String.format(
                                                    getString(R.string.label_speech_asr_free_time_limit_vip), vipMaxOcrFreeMinutes));
                                            break;
                                        case 2:
                                        case 6:// 歌曲识别次数
                                            vipMaxFreeSong = data.optInt("appVipMaxFreeSong");
                                            if (VipUtil.isVip()) {
                                                maxFreeSong = vipMaxFreeSong;
                                            } else {
                                                maxFreeSong = data.optInt("appMaxFreeSong");
                                            }
                                            freeMealPerDayText.setText(String.format(
                                                    getString(R.string.text_free_song_request_times_per_day), maxFreeSong));
                                            ((TextView) findViewById(R.id.tv_tips_vip)).setText(String.format(
                                                    getString(R.string.label_song_asr_free_times_limit_vip), vipMaxFreeSong));
                                            break;
                                        case 1:// 语音识别
                                            // appVipMaxFreeTime sets both the VIP per-day text and
                                            // the VIP tip for all users.
                                            maxFreeAsrMinutes = data.optInt("appVipMaxFreeTime") / 60;
                                            vipMaxMultiFreeTime = data.optInt("appVipMaxMultiFreeTime") / 60;
                                            if (VipUtil.isVip()) {
                                                // vip 时长
                                                maxMultiFreeTime = vipMaxMultiFreeTime;
                                                freeMealPerDayText.setText(String.format(
                                                        getString(R.string.text_free_asr_time_per_day), maxFreeAsrMinutes));
                                            } else {
                                                // Non-VIP users see appMaxFreeTime / 60 minutes per
                                                // day.
                                                maxMultiFreeTime = data.optInt("appMaxMultiFreeTime") / 60;
                                                freeMealPerDayText.setText(String.format(
                                                        getString(R.string.text_free_asr_time_per_day), data.optInt("appMaxFreeTime") / 60));
                                            }
                                            ((TextView) findViewById(R.id.tv_tips_vip)).setText(String.format(
                                                    getString(R.string.label_speech_asr_free_time_limit_vip), maxFreeAsrMinutes));
                                            break;
                                    }
                                    // Runs only after the type-specific limits are set, because
                                    // the quota responses format with them.
                                    refreshModeViews();
                                } else {
                                    hideLoadingDialog();
                                    Toast.makeText(PayActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                // Any exception in parsing or view updates ends the chain with a
                                // toast and the loading dialog hidden.
                                hideLoadingDialog();
                                Toast.makeText(PayActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * 根据支付方式提交或更新订单
     */
    private void submitRecognition() {
        // Chooses the pay type (1 WeChat, 2 Alipay, 5 free) from the pay section's visibility and
        // the selected method, then updates the existing order or creates a new one.
        int payType;
        if (payLayout.getVisibility() == View.VISIBLE) {
            // With the pay section visible, WeChat selected gives 1 and Alipay gives 2.
            payType = wechatPayLayout.isSelected() ? 1 : 2;
        } else {
            payType = 5;
        }
        // An order left from an earlier attempt is updated instead of duplicated; showErrorTip
        // clears it to force a new one.
        if (orderEntity != null) {
            updateOrder(payType);
        } else {
            requestCreateOrder(payType);
        }
    }

    private void updateOrder(int payType) {
        Map<String, Object> orderMap = new HashMap<>();
        orderMap.put("orderId", orderEntity.getOrderId());
        // Example: language id 1 in single-line mode with limit 18 sends 18; multi-line or another
        // language sends -1.
        orderMap.put("wordMaxCnt", getWordMaxCnt());
        orderMap.put("langDisplay", getLangDisplayType());
        // Type 1 sends the language; type 5 sends the crop info; other types send neither.
        switch (recognitionType) {
            case 1:// 语音识别
                orderMap.put("lang", languageId);
                break;
            case 5:
                orderMap.put("cropInfo", ocrCaptionArea.getCropInfo());
                break;
        }

        int contentFieldIndex = getContentFieldIndex();
        // The field is sent only while its row is visible, which refreshViewsByMode ties to
        // language id 1.
        if (contentFieldIndex > -1 && contentFieldLayout.getVisibility() == View.VISIBLE) {
            orderMap.put("contentField", contentFieldIndex);//内容领域
        }
        JSONObject jsonObject = new JSONObject(orderMap);
        String jsonStr = jsonObject.toString();
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), jsonStr);
        // This update is sent without the user token that createOrder passes.
        NorvoFenApiClient.getInstance().updateOrder(requestBody)
                .enqueue(new Callback<ResponseBody>() {

                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.body() != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.body().string());
                                int code = jsonObject.optInt("code", -1);
                                if (code == 0) {
                                    JSONObject dataObject = jsonObject.optJSONObject("data");
                                    String order = dataObject.optString("order");
                                    // The updated order goes through the same handling as a newly
                                    // created one.
                                    handleOrderCreated(payType, order);
                                } else {
                                    showFailedToast();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                showFailedToast();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                showFailedToast();
                            }
                        } else {
                            showFailedToast();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        showFailedToast();
                    }
                });
    }

    private void requestCreateOrderType3() {
        // Types 6 and 2 report a music submission; other types report a speech submission.
        if (recognitionType == 6 || recognitionType == 2) {
            // 音视频识别歌词（统计源视频类型）
            WindowUtils.reportSubmitMusicRecognition(recognitionType);
        } else {
            WindowUtils.ignoreIfEmpty("submitSpeechRecognition");
        }
        loadingDialog.show();
        Map<String, Object> orderMap = new HashMap<>();
        orderMap.put("fileId", fileId);
        orderMap.put("wordMaxCnt", getWordMaxCnt());
        // Clip orders send only the file name without extension; other orders send the full path.
        orderMap.put("videoPathInApp", (clipId > 0) ? FileUtil.getFileNameWithoutExtension(mediaFile.getPath()) : mediaFile.getPath());
        orderMap.put("deviceToken", Application.deviceToken);
        orderMap.put("videoMd5", videoMd5);
        orderMap.put("videoMeta", videoMeta);
        // Always recoType 3 with no language, whatever recognitionType is.
        orderMap.put("recoType", 3);
        orderMap.put("langDisplay", getLangDisplayType());
        orderMap.put("cropInfo", ocrCaptionArea.getCropInfo());
        orderMap.put("videoIdentifer", FileUtil.getFileLength(mediaFile.getPath()));
        if (clipId > 0) {
            orderMap.put("clipOrderId", clipId);
        }
        JSONObject jsonObject = new JSONObject(orderMap);
        String jsonStr = jsonObject.toString();
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), jsonStr);
        String token = AppPreferences.getInstance(getApplicationContext()).getUserToken();
        NorvoFenApiClient.getInstance().createOrder(token, requestBody)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Log.e(TAG, "createOrder onFailure: ", t);
                        showFailedToast();
                    }

                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.body() != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.body().string());
                                int code = jsonObject.optInt("code", -1);
                                if (code == 0) {
                                    // On success the order is stored, saved locally with payState
                                    // 0, given an empty caption file and the screen closes.
                                    hideLoadingDialog();
                                    JSONObject dataObject = jsonObject.optJSONObject("data");
                                    String order = dataObject.optString("order");
                                    orderEntity = new Gson().fromJson(order, OrderEntity.class);

                                    // saveWork must come before uploadEmptyCaptionResult, because
                                    // writeCaptionFile's saveSrtJsonPath looks up the Works row by
                                    // this order id.
                                    saveWork(recognitionType, 0);
                                    uploadEmptyCaptionResult();

                                    setResult(Activity.RESULT_OK);
                                    finish();
                                } else {
                                    // -1000 with a non-empty message shows that message and clears
                                    // orderEntity; other failures show the generic toast.
                                    if (code == -1000) {
                                        String message = jsonObject.optString("message");
                                        if (!StringUtils2.isEmpty(message)) {
                                            showErrorTip(message);
                                            return;
                                        }
                                    }
                                    showFailedToast();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                showFailedToast();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                showFailedToast();
                            }
                        } else {
                            showFailedToast();
                        }
                    }
                });
    }

    public void uploadJsonResult(String jsonResult, String filename) {
        // Wraps the JSON text as a multipart file part named "file" with a URL-encoded file name,
        // attached to the current order id.
        RequestBody responseBodyRequest = RequestBody.create(MediaType.parse("multipart/form-data"), jsonResult);
        MultipartBody.Part requestBodyFile = MultipartBody.Part.createFormData("file", StringUtils2.urlEncode(filename), responseBodyRequest);
        String token = AppPreferences.getInstance(getApplicationContext()).getUserToken();
        NorvoFenApiClient.getInstance().uploadJsonResult(token, orderEntity.getOrderId(), requestBodyFile)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.body() != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.body().string());
                                // The response code is read but not acted on.
                                jsonObject.optInt("code", -1);
                            } catch (IOException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Log.e("BPCP", "uploadEditedFileToServer onFailure: ", t);
                    }
                });
    }

    private void handleOrderCreated(int payType, String orderStr) {
        // Stores the server order, then starts the matching payment or free submission.
        hideLoadingDialog();
        orderEntity = new Gson().fromJson(orderStr, OrderEntity.class);
        // Type 2 skips the pay-type switch and is submitted free.
        if (recognitionType != 2) {
            switch (payType) {
                case 1:
                    // 发起微信支付请求
                    requestWechatPay();
                    break;
                case 2:
                    // 发起支付宝支付请求
                    requestAliPay();
                    break;
                case 5:
                    // 免费提交
                    requestFreePay();
                    break;
            }
            // Set after starting the request; the request callbacks run later on the main thread
            // and therefore see this server value.
            asrType = orderEntity.getAsrType();
        } else {
            requestFreePay();
        }
    }

    @Override
    public void onDestroy() {
        // True when no order exists or its id is not positive; the uploaded file is then deleted
        // through the event bus.
        boolean fileIdValid = orderEntity == null || orderEntity.getOrderId() <= 0;// 存在文件id，但还没有订单
        if (fileIdValid && fileId > 0) {
            EventBus.getDefault().post(new DeleteFileEvent(fileId));
        }
        // Clears pending tips, polls and pay checks so none run against a destroyed screen.
        progressHandler.removeCallbacksAndMessages(null);
        orderPollHandler.removeCallbacksAndMessages(null);
        recognitionHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the intent extras, loads the clip id and crop area, then builds dialogs and views
        // in a fixed order.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);

        // Default busy text until requestConfig supplies asrBackgroundTip.
        busyMessage = getString(R.string.tips_system_asr_busy);

        recognitionType = getIntent().getIntExtra(EXTRA_RECOGNITION_TYPE, 1);
        fileId = getIntent().getLongExtra(EXTRA_FILE_ID, 0);
        // Width and height extras used for the portrait tests and the crop-area lookup.
        isPortraitVideo = getIntent().getIntExtra(EXTRA_VIDEO_IS_PORTRAIT, 0);
        mediaFile = getIntent().getParcelableExtra(EXTRA_VIDEO_FILE);
        videoMd5 = getIntent().getStringExtra(EXTRA_VIDEO_MD5);
        videoMeta = getIntent().getStringExtra(EXTRA_VIDEO_META);
        videoDuration = getIntent().getLongExtra(EXTRA_VIDEO_DURATION, 0);
        isHorizontalVideo = getIntent().getIntExtra(EXTRA_IS_HORIZONTAL_VIDEO, 0);

        // A positive id is looked up as a VideoWorks row whose server id becomes clipId; otherwise
        // clipId is -1.
        long id = getIntent().getLongExtra(EXTRA_VIDEO_ID, -1);
        if (id > 0) {
            VideoWorks videoWorks = DBManager.getInstance().queryVideoWorksByLocalId(id);
            clipId = videoWorks.getServerId();
        } else {
            clipId = -1;
        }

        long userId = AppPreferences.getInstance(this).getUserId();
        // Crop area saved for this user and video size; a missing row is logged only for type 5.
        ocrCaptionArea = DBManager.getInstance().queryOcrCaptionArea(userId, isPortraitVideo, isHorizontalVideo);
        if (ocrCaptionArea == null) {
            if (recognitionType == 5) {
                Logger.error(TAG, "error, not find OCRCaptionArea from DataBase");
            }
            // Fallback area built from fixed values, so getCropInfo can still be called in every
            // order request.
            ocrCaptionArea = new OcrCaptionArea(0L, userId, 0, 0, 0.0f, 0.0f, 1.0f, 1.0f);
        }

        // Both start in their default state before any network response arrives.
        isProcessing = false;
        altSwitchEnabled = true;

        // Order matters: the word-limit dialog sets wordMaxCount for the recognition dialogs and
        // initViews, and initViews loads the list that initLanguageDialog uses.
        initTipsDialog();
        initLoadingDialog();
        initLoadingWithTipsDialog();
        initWordLimitDialog();
        // VIP and non-VIP users get different recognition dialogs bound to the same fields.
        if (VipUtil.isVip()) {
            initVipRecognitionDialog();
        } else {
            initRecognitionFreeOrVipDialog();
        }
        initViews();
        initLanguageDialog();
        initContentFieldDialog();
        // Types 2 and 6 report the music page view; other types report the speech page.
        boolean isSong = recognitionType == 2 || recognitionType == 6;
        WindowUtils.ignoreIfEmpty(isSong ? "showsubmitMusicRecognition" : "showSubmitSpeechRecognition");
    }

    /**
     * 开始任务，更新UI
     */
    private void startProgressTips() {
        // Marks processing so onStart will not refresh, shows the tips dialog and schedules the
        // first rotation 8 seconds later.
        isProcessing = true;
        loadingWithTipsDialog.show();

        // 启动handler，轮换提示语
        progressHandler.sendEmptyMessageDelayed(0, PROGRESS_INTERVAL_MS);
    }

    /**
     * 停止任务
     */
    private void stopProgress() {
        // Clears processing, closes the tips dialog and removes queued rotations.
        isProcessing = false;
        loadingWithTipsDialog.dismiss();

        progressHandler.removeMessages(0);
    }

    private void startSyncRecognition() {
        // 歌词识别转为语音识别
        recognitionType = 1;// 语音识别
        // Switches to type 1, then picks fast or normal by duration: with the default 300, a 200 s
        // video gets asrType 2 at once and a 500 s one sees a notice first.
        if (videoDuration <= backgroundMinDuration) {
            asrType = 2;
            // 18 characters when height is below width, otherwise 10.
            requestLyricToVoiceOrder(orderEntity.getOrderId(), isHorizontalVideo < isPortraitVideo ? 18 : 10);
        } else {
            asrType = 1;
            showSyncLimitDialogAndRecognize();
        }
    }

    private void requestLyricToVoiceOrder(long lyricOrderId, int wordMaxCount) {
        // Turns the lyric order into a speech order on the server, replaces orderEntity with the
        // result and continues into finishRecognition.
        loadingDialog.show();
        Map<String, Object> orderMap = new HashMap<>();
        orderMap.put("orderId", lyricOrderId);
        orderMap.put("wordMaxCnt", wordMaxCount);
        JSONObject jsonObject = new JSONObject(orderMap);
        String jsonStr = jsonObject.toString();
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), jsonStr);
        String token = AppPreferences.getInstance(getApplicationContext()).getUserToken();
        NorvoFenApiClient.getInstance().createLyric2VoiceOrder(token, requestBody)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        hideLoadingDialog();
                        showFailedToast();
                    }

                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Hidden before parsing; finishRecognition then opens the tips dialog.
                        hideLoadingDialog();
                        if (response.body() != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.body().string());
                                int code = jsonObject.optInt("code", -1);
                                if (code == 0) {
                                    JSONObject dataObject = jsonObject.optJSONObject("data");
                                    String order = dataObject.optString("order");
                                    // Later saves and polls use this new order, not the lyric
                                    // order.
                                    orderEntity = new Gson().fromJson(order, OrderEntity.class);
                                    finishRecognition();
                                } else {
                                    showFailedToast();
                                }
                            } catch (IOException | JSONException e) {
                                e.printStackTrace();
                                showFailedToast();
                            }
                        } else {
                            showFailedToast();
                        }
                    }
                });
    }

    /**
     * Shows the over-duration notice; any dismissal, by button or back press, creates the speech
     * order with asrType 1.
     */
    private void showSyncLimitDialogAndRecognize() {
        Dialog noticeDialog = new Dialog(this);
        noticeDialog.setContentView(R.layout.dialog_common);
        noticeDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        noticeDialog.setCancelable(true);
        noticeDialog.setCanceledOnTouchOutside(false);
        // The listener is what carries on, so closing the dialog by any means still submits.
        noticeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                asrType = 1;
                requestLyricToVoiceOrder(orderEntity.getOrderId(), isHorizontalVideo < isPortraitVideo ? 18 : 10);
            }
        });

        TextView title = noticeDialog.findViewById(R.id.tv_dialog_title);
        title.setText(getString(R.string.tips_exceed_max_sync_reco_duration));

        TextView noText = noticeDialog.findViewById(R.id.tv_cancel);
        noText.setVisibility(View.GONE);

        TextView yesText = noticeDialog.findViewById(R.id.tv_confirm);
        yesText.setText(getString(R.string.i_know));
        yesText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noticeDialog.dismiss();
            }
        });

        noticeDialog.show();
    }

    /**
     * Same notice as the lyric path, but dismissal runs submitRecognition with asrType 1 for the
     * current order.
     */
    private void showSyncDurationLimitDialog() {
        Dialog noticeDialog = new Dialog(this);
        noticeDialog.setContentView(R.layout.dialog_common);
        noticeDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        noticeDialog.setCancelable(true);
        noticeDialog.setCanceledOnTouchOutside(false);
        // asrType is set again here in case it changed while the notice was open.
        noticeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                asrType = 1;
                submitRecognition();
            }
        });

        TextView title = noticeDialog.findViewById(R.id.tv_dialog_title);
        title.setText(getString(R.string.tips_exceed_max_sync_reco_duration));

        TextView noText = noticeDialog.findViewById(R.id.tv_cancel);
        noText.setVisibility(View.GONE);

        TextView yesText = noticeDialog.findViewById(R.id.tv_confirm);
        yesText.setText(getString(R.string.i_know));
        yesText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noticeDialog.dismiss();
            }
        });

        noticeDialog.show();
    }

    /**
     * Offered when no song was identified but free speech time covers the video: manual song
     * search, or switching to speech recognition.
     */
    private void showSongRecoToSpeechDialog() {
        Dialog songToSpeechDialog = new Dialog(this);
        songToSpeechDialog.setContentView(R.layout.dialog_song_reco_to_speech_reco);
        songToSpeechDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        songToSpeechDialog.setCanceledOnTouchOutside(false);
        songToSpeechDialog.setCancelable(false);
        songToSpeechDialog.findViewById(R.id.tv_btn_neg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowUtils.ignoreIfEmpty("clickSearchSongsManually");
                songToSpeechDialog.dismiss();
                // Saves the order as payState 5 before the search screen opens.
                saveWork(recognitionType, 5);
                // 手动搜索歌曲
                Intent intent = new Intent(PayActivity.this, SongSearchActivity.class);
                // Manual search is flagged as not coming from automatic recognition.
                intent.putExtra("extra_order_id", orderEntity.getOrderId());
                intent.putExtra("extra_from_auto_reco", false);
                startActivity(intent);
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
        songToSpeechDialog.findViewById(R.id.tv_btn_pos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowUtils.ignoreIfEmpty("clickJumpVoiceRecognition");
                // Closing before startSyncRecognition keeps only its own notice or loading dialog
                // on screen.
                songToSpeechDialog.dismiss();
                // 转为语音识别
                startSyncRecognition();
            }
        });
        songToSpeechDialog.show();
        WindowUtils.ignoreIfEmpty("showJumpVoiceRecognition");
    }

    /**
     * Timeout notice for foreground recognition; dismissing it closes the screen with RESULT_OK,
     * leaving the order to finish later.
     */
    private void showBusyDialog() {
        // Skipped while finishing, so no dialog is added to a closing screen.
        if (isFinishing()) {
            return;
        }
        commonDialog = new Dialog(this);
        commonDialog.setContentView(R.layout.dialog_common);
        commonDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        commonDialog.setCancelable(true);
        commonDialog.setCanceledOnTouchOutside(false);
        // Any dismissal closes the screen with RESULT_OK.
        commonDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        TextView title = commonDialog.findViewById(R.id.tv_dialog_title);
        // An empty cloud text falls back to the built-in busy string.
        title.setText(TextUtils.isEmpty(busyMessage) ? getString(R.string.tips_system_asr_busy) : busyMessage);

        commonDialog.findViewById(R.id.tv_cancel).setVisibility(View.GONE);

        TextView yesText = commonDialog.findViewById(R.id.tv_confirm);
        yesText.setText(getString(R.string.i_know));
        yesText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commonDialog.dismiss();
            }
        });

        commonDialog.show();
        // The tips dialog is dismissed directly, so isProcessing stays set and queued tip messages
        // remain until onDestroy clears them.
        if (loadingWithTipsDialog != null && loadingWithTipsDialog.isShowing()) {
            loadingWithTipsDialog.dismiss();
        }
    }

    /**
     * Shows the web-recommendation banner and binds its detail link to onClick.
     */
    private void showWebIntro() {
        webIntroLayout.setVisibility(View.VISIBLE);
        viewDetailText = findViewById(R.id.tv_view_detail);
        // OCR orders get their own banner title.
        if (recognitionType == 5) {
            ((TextView) findViewById(R.id.tv_web_title)).setText(R.string.text_long_video_ocr_suggest_web);
        }
        viewDetailText.setOnClickListener(this);
    }

    /**
     * Returns the 1-based position of the field whose name matches the visible label, or -1 when
     * the language id is not 1 or nothing matches. Example: the news label is at index 3 and
     * returns 4.
     */
    private int getContentFieldIndex() {
        if (languageId == 1) {
            for (int i = 0; i < contentFields.length; i++) {
                // Matches by displayed text, so the label, not selectedContentFieldIndex, decides
                // the value.
                if (getString(contentFields[i].getNameStrResId()).equals(selectedFieldText.getText().toString())) {
                    return i + 1;
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * Returns the single-line character limit for language id 1 or -1 for multi-line and other
     * languages.
     */
    private int getWordMaxCnt() {
        int wordMaxCnt = -1;
        // Example: language id 2 returns -1 even when single-line is checked.
        if (languageId == 1) {
            // 中文
            wordMaxCnt = multiLinesCheck.isChecked() ? -1 : this.wordMaxCount;
        }
        return wordMaxCnt;
    }

    /**
     * 字幕显示方式：0=默认，1=简体，2=繁体
     */
    private int getLangDisplayType() {
        // Type 5 is fixed at 1; type 1 with language id 1 returns 2 for traditional and 1
        // otherwise; everything else returns 0.
        if (recognitionType == 5) {
            return 1;
        }
        if (recognitionType == 1 && languageId == 1) {
            if (traditionalCheck.isChecked()) {
                return 2;
            }
            return 1;
        }
        return 0;
    }

    /**
     * 请求创建订单
     */
    private void requestCreateOrder(int payType) {
        // Builds the full create-order body from the intent data and the current settings, posts
        // it with the user token, and hands a successful order to handleOrderCreated with the
        // given pay type.
        boolean isSong = recognitionType == 6 || recognitionType == 2;
        if (isSong) {
            // 音视频识别歌词（统计源视频类型）
            WindowUtils.reportSubmitMusicRecognition(recognitionType);
        } else {
            WindowUtils.ignoreIfEmpty("submitSpeechRecognition");
        }
        loadingDialog.show();
        Map<String, Object> orderMap = new HashMap<>();
        orderMap.put("fileId", fileId);
        orderMap.put("wordMaxCnt", getWordMaxCnt());
        // Same clip rule as the type-3 order: a clip sends only the file name without extension.
        orderMap.put("videoPathInApp", (clipId > 0) ? FileUtil.getFileNameWithoutExtension(mediaFile.getPath()) : mediaFile.getPath());
        orderMap.put("deviceToken", Application.deviceToken);
        orderMap.put("videoMd5", videoMd5);
        orderMap.put("videoMeta", videoMeta);
        // Sends the current recognitionType, which requestConfig may have changed from 6 to 2.
        orderMap.put("recoType", recognitionType);
        orderMap.put("langDisplay", getLangDisplayType());
        orderMap.put("cropInfo", ocrCaptionArea.getCropInfo());
        orderMap.put("lang", languageId);//dst 语言
        orderMap.put("videoIdentifer", FileUtil.getFileLength(mediaFile.getPath()));
        // asrType is sent only for type 1; other types leave it to the server order.
        if (recognitionType == 1) {
            orderMap.put("asrType", asrType);
        }

        int contentFieldIndex = getContentFieldIndex();
        if (contentFieldIndex > -1 && contentFieldLayout.getVisibility() == View.VISIBLE) {
            orderMap.put("contentField", contentFieldIndex);//内容领域
        }
        if (clipId > 0) {
            orderMap.put("clipOrderId", clipId);
        }
        JSONObject jsonObject = new JSONObject(orderMap);
        String jsonStr = jsonObject.toString();
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), jsonStr);
        String token = AppPreferences.getInstance(getApplicationContext()).getUserToken();
        NorvoFenApiClient.getInstance().createOrder(token, requestBody)
                .enqueue(new Callback<ResponseBody>() {

                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.body() != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.body().string());
                                int code = jsonObject.optInt("code", -1);
                                if (code == 0) {
                                    JSONObject dataObject = jsonObject.optJSONObject("data");
                                    String order = dataObject.optString("order");
                                    handleOrderCreated(payType, order);// 处理创建后
                                } else {
                                    if (code == -1000) {
                                        String message = jsonObject.optString("message");
                                        if (!StringUtils2.isEmpty(message)) {
                                            showErrorTip(message);
                                            return;
                                        }
                                    }
                                    showFailedToast();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                showFailedToast();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                showFailedToast();
                            }
                        } else {
                            showFailedToast();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        showFailedToast();
                    }
                });
    }

    /**
     * Hides the loading dialog before the toast, and uses the application context for the toast.
     */
    private void showFailedToast() {
        hideLoadingDialog();
        Toast.makeText(Application.appContext, getString(R.string.failed), Toast.LENGTH_SHORT).show();
    }

    /**
     * Clearing orderEntity makes the next submit create a fresh order rather than update the
     * rejected one.
     */
    private void showErrorTip(String message) {
        hideLoadingDialog();
        orderEntity = null;
        tipsDialog.setContent(message);
        tipsDialog.show();
    }

    /**
     * Skips dismissing when the screen is finishing or destroyed, so a late callback does not
     * touch a window that is going away.
     */
    private void hideLoadingDialog() {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Shows the failure dialog without a dismiss action.
     */
    private void showPayFailureDialog(String errorMsg) {
        showPayResultDialog(errorMsg, null);
    }

    /**
     * Builds the failure dialog once and later only changes its message and dismiss listener. A
     * null listener makes dismissal just close it; callers pass finish() when the screen should
     * close.
     */
    private void showPayResultDialog(String errorMsg, DialogInterface.OnDismissListener listener) {
        if (isFinishing()) {
            return;
        }

        // Icon, title and colours are set only on first build and stay in failure style.
        if (payResultDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(null);
            builder.setCancelable(true);
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.dialog_vip_pay_result, null);
            builder.setView(view);
            payResultDialog = builder.create();
            Window dialogWindow = payResultDialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
            }
            ImageView resultImage = view.findViewById(R.id.iv_pay_result_icon);
            TextView resultTitle = view.findViewById(R.id.tv_pay_result_title);
            TextView resultText = view.findViewById(R.id.vip_pay_result_tips);
            resultImage.setImageResource(R.drawable.icon_pay_failed);
            resultTitle.setText(R.string.pay_failed);
            resultTitle.setTextColor(getResources().getColor(R.color.colorNorvoFenPink));
            resultText.setText(errorMsg);
            resultText.setTextColor(getResources().getColor(R.color.colorNorvoFenPink));
            TextView okTextView = view.findViewById(R.id.btn_pay_result_ok);
            okTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    payResultDialog.dismiss();
                }
            });
        } else {
            // Reuse path: only the message text changes.
            TextView resultText = payResultDialog.findViewById(R.id.vip_pay_result_tips);
            resultText.setText(errorMsg);
        }
        payResultDialog.setOnDismissListener(listener);
        payResultDialog.show();
    }

    /**
     * Plain alert with an OK button that dismisses it.
     */
    private void showMessageDialog(Context context, String content) {
        new AlertDialog.Builder(context)
                .setMessage(content)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * Starts the tips dialog, records local usage, saves the order with payState 5, then either
     * closes at once (asrType 1) or polls for the result with a timeout (asrType 2).
     */
    private void finishRecognition() {
        startProgressTips();
        // 记录识别的次数或时长
        if (recognitionType == 6) {
            SysDatManager.getInstance().recordLyric(startTimeMillis);
        } else {
            SysDatManager.getInstance().addSpeech(startTimeMillis, videoDuration);
        }
        // The Works row must exist before requestOrderDetail updates its remote path.
        saveWork(recognitionType, 5);

        // Any other asrType leaves the tips dialog showing with no poll started.
        if (asrType == 1) {
            // 不需要轮询，直接结束当前页面
            stopProgress();
            setResult(Activity.RESULT_OK);
            finish();// 将当前页面结束
        } else if (asrType == 2) {
            // 需要轮询检测识别结果
            requestOrderDetail();
            // The timeout runs in parallel with the polls; example foregroundMaxDuration 25 gives
            // 25000 ms.
            orderPollHandler.sendEmptyMessageDelayed(MSG_ORDER_POLL_DONE, foregroundMaxDuration * 1000L);
        }
    }

    /**
     * Saves the order with the given value as payState, then closes with RESULT_OK.
     */
    private void finishWithResult(int payState) {
        saveWork(recognitionType, payState);
        stopProgress();
        setResult(Activity.RESULT_OK);
        finish();// 将当前页面结束
    }

    /**
     * 将当前的订单信息保存到本地数据库
     *
     * @param payState
     */
    private void saveWork(int recoType, int payState) {
        // Builds the local Works row from the server order. The video identifier string is parsed
        // as a long with 0 as fallback, the second-to-last argument is 2 for clip orders and 1
        // otherwise, and the audio path extra is passed only for clips.
        Works works = new Works(orderEntity.getOrderId(),
                orderEntity.getUserId(),
                orderEntity.getVideoPathInApp(),
                orderEntity.getDuration(),
                StringUtils2.parseLongOrDefault(orderEntity.getVideoIdentifer(), 0L).longValue(),
                orderEntity.getCreateDate().longValue(),
                -1L,
                false,
                "",
                "",
                payState,
                orderEntity.getWordMaxCnt(),
                null,
                recoType,
                clipId > 0 ? 2 : 1,
                clipId > 0 ? getIntent().getStringExtra(PayActivity.EXTRA_AUDIO_PATH) : null);
        // Inserted before any later lookup by order id, such as saveSrtJsonPath or
        // requestOrderDetail.
        DBManager.getInstance().insertWork(works);
        // For clips the matching VideoWorks row is linked to this order; a missing row is only
        // logged.
        if (clipId > 0) {
            // 更新剪辑工程对应的orderId
            VideoWorks videoWorks = DBManager.getInstance().queryVideoWorksByServiceId(clipId);
            if (videoWorks != null) {
                videoWorks.setCaptionOrderId(orderEntity.getOrderId());
                DBManager.getInstance().updateVideoWorks(videoWorks);
            } else {
                Logger.debug(TAG, "speechRecognitionSuccess error, not find mVideoWorksId");
            }
        }
    }

    /**
     * 发起微信支付
     */
    private void requestWechatPay() {
        // Asks the server to prepare a WeChat payment and sends the returned fields to the WeChat
        // open SDK as a PayReq. The outcome is handled in onNewIntent.
        Map<String, Object> orderMap = new HashMap<>();
        orderMap.put("orderId", orderEntity.getOrderId());
        // 8 with partial free time, otherwise 1; onNewIntent rebuilds the same value for polling.
        orderMap.put("payType", hasFreeTimeLeft ? 8 : 1);
        JSONObject jsonObject = new JSONObject(orderMap);
        String jsonStr = jsonObject.toString();
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), jsonStr);
        String token = AppPreferences.getInstance(getApplicationContext()).getUserToken();
        NorvoFenApiClient.getInstance().appPay(token, requestBody)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Log.e(getLocalClassName(), "appToPay onFailure: ", t);
                    }

                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.body() != null) {
                            try {
                                String jsonStr = response.body().string();
                                JSONObject jsonObject = new JSONObject(jsonStr);
                                int code = jsonObject.optInt("code", -1);
                                String message = jsonObject.optString("message");
                                JSONObject dataObject = jsonObject.optJSONObject("data");
                                if (code == 0) {
                                    // The app id comes from the server response rather than from
                                    // local config.
                                    IWXAPI api = WXAPIFactory.createWXAPI(PayActivity.this, dataObject.get("appId").toString(), true);
                                    // A missing WeChat app only triggers a toast; registerApp and
                                    // sendReq still run.
                                    if (!api.isWXAppInstalled()) {
                                        Toast.makeText(PayActivity.this, R.string.tips_check_wechat, Toast.LENGTH_SHORT).show();
                                    }
                                    api.registerApp(dataObject.optString("appId"));
                                    PayReq req = new PayReq();
                                    req.appId = dataObject.optString("appId");
                                    req.partnerId = dataObject.optString("partnerId");
                                    req.prepayId = dataObject.optString("prepayId");
                                    req.packageValue = dataObject.optString("packageValue");
                                    req.nonceStr = dataObject.optString("nonceStr");
                                    req.timeStamp = dataObject.optString("timeStamp");
                                    req.sign = dataObject.optString("sign");
                                    // Fixed extData tag attached to the request.
                                    req.extData = "payForAsr";
                                    api.sendReq(req);
                                } else {
                                    // 提示错误信息
                                    showPayFailureDialog(getString(R.string.pay_error_code) + code);
                                }
                            } catch (IOException | JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * Asks the server to identify the song of the current order. The first match opens the lyric
     * screen, a name-only match opens song search, and anything else goes to handleNoSongInfo.
     */
    private void requestSongRecognition() {
        if (orderEntity == null) {
            showMessageDialog(this, getString(R.string.failed));
            return;
        }
        // Shows the tips dialog; both callbacks stop it before they branch.
        startProgressTips();
        String token = AppPreferences.getInstance(getApplicationContext()).getUserToken();
        NorvoFenApiClient.getInstance().songRecognition(token, orderEntity.getOrderId())
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        stopProgress();
                        handleNoSongInfo();
                    }

                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        stopProgress();
                        if (response.body() != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.body().string());
                                int code = jsonObject.optInt("code", -1);
                                if (code == 0) {
                                    JSONObject root = jsonObject.optJSONObject("data");
                                    // Missing songs or acrInfo raise an exception here, which the
                                    // catch below routes to handleNoSongInfo.
                                    JSONArray songs = root.optJSONArray("songs");
                                    int songSize = songs.length();
                                    if (songSize > 0) {
                                        // Only the first match is used; its artists are joined
                                        // with trailing spaces, for example "A B ".
                                        JSONObject song = songs.getJSONObject(0);// 此处取第一个
                                        String songId = song.optString("id");
                                        String songName = song.optString("name");
                                        JSONArray artists = song.optJSONArray("artists");
                                        StringBuilder artistsInfo = new StringBuilder();
                                        for (int i = 0; i < artists.length(); i++) {
                                            JSONObject artist = artists.getJSONObject(i);
                                            artistsInfo.append(artist.optString("name"));
                                            artistsInfo.append(" ");
                                        }
                                        // A match without an id is treated as no song information.
                                        if (songId == null || songId.isEmpty()) {
                                            // 没有得到具体的songId
                                            handleNoSongInfo();
                                        } else {
                                            // 跳转到歌词结果界面
                                            startSongLyricActivity(songId, songName, artistsInfo.toString());
                                        }
                                    } else {
                                        // Fallback when no song matched: the recognised name is
                                        // used for a search.
                                        JSONObject acrInfo = root.optJSONObject("acrInfo");
                                        String songName = acrInfo.optString("songName");
                                        JSONArray artistNames = acrInfo.optJSONArray("artistNames");
                                        if (songName == null || songName.isEmpty()) {
                                            handleNoSongInfo();
                                        } else {
                                            // 跳转到歌曲搜索，使用歌名+第一个歌手
                                            if (artistNames.length() > 0) {
                                                // Example: "Hello" with artists ["Adele"] searches
                                                // for "Hello Adele".
                                                songName += " " + artistNames.get(0);
                                            }
                                            startSongSearchWithName(songName);
                                        }
                                    }
                                } else {
                                    handleNoSongInfo();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                handleNoSongInfo();
                            }
                        }
                    }
                });
    }

    /**
     * When the free speech time covers the video, the user may switch to speech recognition;
     * otherwise the order is saved and song search opens.
     */
    private void handleNoSongInfo() {
        // 没有有效歌曲信息
        WindowUtils.ignoreIfEmpty("NoSongInformationEvent");
        // Uses freeTimeRemaining stored by requestFreeTimeSimple; example 600 free against a 300 s
        // video offers the switch.
        if (freeTimeRemaining >= videoDuration) {
            showSongRecoToSpeechDialog();
        } else {
            saveWork(recognitionType, 5);
            Intent intent = new Intent(PayActivity.this, SongSearchActivity.class);
            intent.putExtra("extra_order_id", orderEntity.getOrderId());
            intent.putExtra("extra_from_auto_reco", true);
            startActivity(intent);
            setResult(Activity.RESULT_OK);
            finish();// 将当前页面结束
        }
    }

    /**
     * Saves the order, then opens song search pre-filled with the recognised name and flagged as
     * automatic.
     */
    private void startSongSearchWithName(String songName) {
        WindowUtils.ignoreIfEmpty("ExistSongInformationNoLyricsEvent");
        saveWork(recognitionType, 5);
        Intent intent = new Intent(PayActivity.this, SongSearchActivity.class);
        intent.putExtra("extra_song_name", songName);
        intent.putExtra("extra_order_id", orderEntity.getOrderId());
        intent.putExtra("extra_from_auto_reco", true);
        startActivity(intent);
        setResult(Activity.RESULT_OK);
        finish();// 将当前页面结束
    }

    /**
     * Saves the order, then opens the lyric screen for the matched song.
     */
    private void startSongLyricActivity(String songId, String songName, String artistsInfo) {
        // 跳转到歌词结果界面
        WindowUtils.ignoreIfEmpty("BothSongInformationAndLyricsExist");
        saveWork(recognitionType, 5);
        Intent intent = new Intent(PayActivity.this, SongLyricActivity.class);
        intent.putExtra("extra_song_id", songId);
        // The name extra joins song and artists with a dash, for example "Hello-Adele ".
        intent.putExtra("extra_song_name", songName + "-" + artistsInfo);
        intent.putExtra("extra_order_id", orderEntity.getOrderId());
        intent.putExtra("extra_start_from_tmp_file", false);
        intent.putExtra("extra_start_from_auto_reco", true);
        startActivity(intent);
        setResult(Activity.RESULT_OK);
        finish();// 将当前页面结束
    }

    /**
     * One poll of the order detail. A non-empty remote result path stops the timeout, stores the
     * path and downloads the file; otherwise the next poll is queued after 2000 ms unless the busy
     * dialog is up.
     */
    private void requestOrderDetail() {
        Map<String, Object> orderMap = new HashMap<>();
        orderMap.put("orderId", orderEntity.getOrderId());
        JSONObject jsonObject = new JSONObject(orderMap);
        String jsonStr = jsonObject.toString();
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), jsonStr);
        String token = AppPreferences.getInstance(getApplicationContext()).getUserToken();
        NorvoFenApiClient.getInstance().orderDetail(token, requestBody)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        failAndFinish();
                    }

                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.body() != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.body().string());
                                int code = jsonObject.optInt("code", -1);
                                if (code == 0) {
                                    JSONObject dataObject = jsonObject.optJSONObject("data");
                                    String order = dataObject.optString("order");
                                    // 解析字符串
                                    Gson gson = new Gson();
                                    // A local variable shadowing the field; the field is read
                                    // explicitly through PayActivity.this below.
                                    OrderEntity orderEntity = gson.fromJson(order, OrderEntity.class);
                                    if (!"".equals(orderEntity.getRemoteAsrJsonPath())) {
                                        orderPollHandler.removeMessages(MSG_ORDER_POLL_DONE);
                                        // The row saved by finishRecognition is needed; without it
                                        // the screen closes with a failure toast.
                                        Works works = DBManager.getInstance().queryWorksById(PayActivity.this.orderEntity.getOrderId());
                                        if (works != null) {
                                            // The remote path is stored before the download
                                            // starts, so the row keeps it even if the download
                                            // fails.
                                            works.setSrtRasrJsonRemotePath(orderEntity.getRemoteAsrJsonPath());
                                            DBManager.getInstance().updateWork(works);
                                            // 下载识别结果json文件
                                            new JsonDownloadTask().execute(orderEntity.getRemoteAsrJsonPath());
                                        } else {
                                            failAndFinish();
                                        }
                                    } else {
                                        // Stops repolling once the timeout has shown the busy
                                        // dialog, even when this request left before the timeout
                                        // removed the queued polls.
                                        if (commonDialog == null || !commonDialog.isShowing()) {
                                            // 继续轮询
                                            orderPollHandler.sendEmptyMessageDelayed(MSG_ORDER_POLL, 2000);
                                        }
                                    }
                                } else {
                                    failAndFinish();
                                }
                            } catch (IOException | JSONException e) {
                                e.printStackTrace();
                                failAndFinish();
                            }
                        } else {
                            failAndFinish();
                        }
                    }
                });
    }

    /**
     * Fetches the remaining free speech seconds for song orders and stores them without touching
     * the layout or the loading dialog.
     */
    private void requestFreeTimeSimple() {
        int speechCount = SysDatManager.getInstance().getSpeechCount(startTimeMillis);
        NorvoFenApiClient.getInstance().freeTime(AppPreferences.getInstance(getApplicationContext()).getUserToken(), speechCount)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Toast.makeText(PayActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.body() != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.body().string());
                                int code = jsonObject.optInt("code", -1);
                                if (code == 0) {
                                    freeTimeRemaining = jsonObject.optInt("data");
                                } else {
                                    Toast.makeText(PayActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                Toast.makeText(PayActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        } else {
                            Toast.makeText(PayActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Fetches estimated durations for both recognition options and writes them into the
     * recognition dialog's tips; it also hides the loading dialog for the requestFreeTime chain.
     */
    private void requestOrderEstimatedTime() {
        String token = AppPreferences.getInstance(getApplicationContext()).getUserToken();
        NorvoFenApiClient.getInstance().getOrderEstimatedTime(token, fileId)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        hideLoadingDialog();
                        Toast.makeText(PayActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        hideLoadingDialog();
                        if (response.body() != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.body().string());
                                int code = jsonObject.optInt("code", -1);
                                if (code == 0) {
                                    JSONObject dataObject = jsonObject.optJSONObject("data");
                                    String commonRecognitionTipsValue = dataObject.optString("text1");
                                    String vipRecognitionTipsValue = dataObject.optString("text2");

                                    if (VipUtil.isVip()) {
                                        vipRecognitionTips.setText(vipRecognitionTipsValue);
                                    } else {
                                        commonRecognitionTips.setText(commonRecognitionTipsValue);
                                        vipRecognitionTips.setText(vipRecognitionTipsValue);
                                    }
                                } else {
                                    // 按视频时长估算识别耗时
                                    int commonRecognitionTipsValue = (int) (videoDuration / 60) + 2;
                                    // Local fallback when the server code is not 0. Example: a 600
                                    // s video gives 600 / 60 + 2 = 12 for common and 600 / 10 + 10
                                    // = 70 for fast.
                                    int vipRecognitionTipsValue = (int) (videoDuration / 10) + 10;
                                    if (VipUtil.isVip()) {
                                        vipRecognitionTips.setText(String.format(
                                                getString(R.string.label_recognition_speed_vip_tips), vipRecognitionTipsValue));
                                    } else {
                                        commonRecognitionTips.setText(String.format(
                                                getString(R.string.label_recognition_speed_common_tips), commonRecognitionTipsValue));
                                        vipRecognitionTips.setText(String.format(
                                                getString(R.string.label_recognition_speed_vip_tips), vipRecognitionTipsValue));
                                    }
                                }
                            } catch (IOException e) {
                                Toast.makeText(PayActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
                            } catch (JSONException e) {
                                Toast.makeText(PayActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(PayActivity.this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Builds an empty caption result with version 3, writes it locally as "<orderId>.json" and
     * uploads the same text to the server.
     */
    private void uploadEmptyCaptionResult() {
        CaptionResultEntity captionResultEntity = new CaptionResultEntity();
        ArrayList<CaptionItem> allItems = new ArrayList<>();
        captionResultEntity.setVersion(3);
        captionResultEntity.setResults(allItems);
        String content = new Gson().toJson(captionResultEntity);
        InputStream inputStream = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
        // The local write also stores its path in the Works row, which saveWork must already have
        // inserted.
        writeCaptionFile(inputStream, orderEntity.getOrderId() + ".json");

        uploadJsonResult(content, orderEntity.getOrderId() + ".json");
    }

    /**
     * Failure exit: toast, stop the tips, and close with RESULT_OK; skipped if already finishing,
     * so repeated failures do not toast twice.
     */
    private void failAndFinish() {
        if (isFinishing()) {
            return;
        }
        Toast.makeText(this, getString(R.string.failed), Toast.LENGTH_SHORT).show();
        stopProgress();
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Success exit after the download: stops the tips and closes with RESULT_OK, skipped if
     * already finishing.
     */
    private void finishAfterError() {
        if (isFinishing()) {
            return;
        }
        stopProgress();
        setResult(Activity.RESULT_OK);
        finish();// 将当前页面结束
    }

    /**
     * Copies the stream into "<name>" in the app's external files directory and records the path
     * on the Works row. Returns null when the name is null or the copy fails.
     */
    private File writeCaptionFile(InputStream inputStream, String name) {
        if (name != null) {
            try {
                // getExternalFilesDir(null) can return null when external storage is unavailable.
                File dir = new File(getApplicationContext().getExternalFilesDir(null).getAbsolutePath());
                File captionFile = new File(dir, name);

                FileUtils.copyInputStreamToFile(inputStream, captionFile);
                //将字幕路径放入work中
                saveSrtJsonPath(captionFile.getAbsolutePath());

                return captionFile;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Looks up the Works row by the current order id and stores the local caption path on it.
     */
    private void saveSrtJsonPath(String absolutePath) {
        Works works = DBManager.getInstance().queryWorksById(orderEntity.getOrderId());
        works.setSrtJsonLocalPath(absolutePath);
        DBManager.getInstance().updateWork(works);
    }

    /**
     * Downloads the recognition result JSON to "<orderId>.json" in the app files directory and
     * closes the screen on success or failure.
     */
    public class JsonDownloadTask extends AsyncTask<String, String, File> {

        private JsonDownloadTask() {
        }

        @Override
        public File doInBackground(String... strings) {
            HttpURLConnection connection = null;
            try {
                // strings[0] is the remote path stored by requestOrderDetail.
                URL url = new URL(strings[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                // The file name uses the field orderEntity, so the download and the Works lookup
                // target the same order.
                File file = FileUtil.saveStreamToFile(connection.getInputStream(), Application.appContext.getExternalFilesDir(null).getAbsolutePath() + File.separatorChar + orderEntity.getOrderId() + ".json");
                if (file != null) {
                    saveSrtJsonPath(file.getAbsolutePath());
                } else {
                    return null;
                }
                return file;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        public void onPostExecute(File file) {
            super.onPostExecute(file);
            // A null file means the download or save failed, and the screen closes through
            // failAndFinish.
            if (file != null) {
                finishAfterError();
            } else {
                // 失败
                failAndFinish();
            }
        }
    }
}
