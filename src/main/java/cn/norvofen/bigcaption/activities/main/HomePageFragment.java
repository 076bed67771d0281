/*
 * Drives the app's home tab: it wires the video-import and course entries, fills a banner carousel
 * from the server and shows prompts for privacy consent, app updates, unread feedback and
 * membership expiry. Banner and membership requests start in onCreateView, while onResume gates
 * the background start-up work behind the privacy agreement and polls for unread feedback.
 * Start-up work sets the device token on an IO thread, then checks for updates back on the main
 * thread. Each reminder dialog is throttled by timestamps and counters kept in AppPreferences, so
 * reopening the screen does not repeat it on every visit.
 */
package cn.norvofen.bigcaption.activities.main;

import androidx.annotation.NonNull;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.AppUpdateActivity;
import cn.norvofen.bigcaption.activities.VipActivity;
import cn.norvofen.bigcaption.activities.choosevideo.ChooseVideoActivity;
import cn.norvofen.bigcaption.activities.login.OneKeyLoginActivity;
import cn.norvofen.bigcaption.activities.webview.BannerWebViewActivity;
import cn.norvofen.bigcaption.activities.webview.FeedbackWebViewActivity;
import cn.norvofen.bigcaption.activities.webview.WebViewActivity;
import cn.norvofen.bigcaption.api.NorvoFenApiClient;
import cn.norvofen.bigcaption.checker.UpdateChecker;
import cn.norvofen.bigcaption.models.BannerEntity;
import cn.norvofen.bigcaption.models.VipUserInfoEntity;
import cn.norvofen.bigcaption.utils.AppUtils;
import cn.norvofen.bigcaption.utils.WindowUtils;
import cn.norvofen.bigcaption.utils.DisplayUtils;
import cn.norvofen.bigcaption.utils.LogUtils;
import cn.norvofen.bigcaption.utils.AppPreferences;
import cn.norvofen.bigcaption.utils.StringUtils2;
import cn.norvofen.bigcaption.utils.TimeUtils;
import cn.norvofen.bigcaption.utils.WebUrlBuilder;
import cn.norvofen.bigcaption.utils.VipUtil;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.stx.xhb.xbanner.XBanner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Emitter;
import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Home tab fragment; it inherits storage-permission checks and requests from
 * BasePermissionFragment, which onImportVideoClick relies on.
 */
public class HomePageFragment extends BasePermissionFragment {

    private static final String TAG = "HomePageFragment";
    /**
     * Created lazily by createFeedbackDialog and reused for every unread-feedback prompt
     * afterwards.
     */
    private Dialog feedbackDialog;
    /**
     * 24 * 3600 * 1000 = 86,400,000 ms, which still fits in int arithmetic before widening, so the
     * product does not overflow.
     */
    private final long oneDayMillis = 24 * 3600 * 1000;
    /**
     * Built once on first showPrivacyDialog and kept, so a repeated onResume shows the same
     * instance instead of stacking new ones.
     */
    private Dialog privacyDialog;
    /**
     * Filled only by a successful loadVipInfo response; stays null when the user has no token or
     * the request fails, and checkVipExpiry then does nothing.
     */
    private VipUserInfoEntity vipUserInfo;
    private XBanner banner;
    private ImageView bgImageView;
    /**
     * Backing list handed to the carousel; loadHomeBanners clears and refills it in place.
     */
    private List<BannerEntity> banners = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_homepage, container, false);
        view.findViewById(R.id.layout_home_video_clip).setOnClickListener(this::onImportVideoClick);
        view.findViewById(R.id.layout_video_course).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowUtils.ignoreIfEmpty("click_video_course");
                Intent intent = new Intent();
                intent.setClass(getActivity(), WebViewActivity.class);
                // The course page is opened with a null argument to the URL builder.
                intent.putExtra("URL", WebUrlBuilder.getCourseUrl(null));
                getActivity().startActivity(intent);
            }
        });
        bgImageView = view.findViewById(R.id.iv_bg_image);
        bgImageView.setAlpha(0.6f);
        banner = view.findViewById(R.id.banner);
        // Hidden until loadHomeBanners receives at least one banner, so an empty or failed
        // response leaves no blank carousel on screen.
        banner.setVisibility(View.GONE);
        banner.setOnItemClickListener(new XBanner.OnItemClickListener() {
            @Override
            public void onItemClick(XBanner banner, Object model, View view, int position) {
                BannerEntity entity = (BannerEntity) model;
                Intent intent = new Intent();
                intent.setClass(getActivity(), BannerWebViewActivity.class);
                intent.putExtra("share_shown", true);
                intent.putExtra("vip_source", "homePageBanner");
                intent.putExtra("ACTIVITY_NAME", entity.getName());
                // The banner's H5 URL is passed through appendQuery before loading; the name goes
                // along as the page title extra and the click is reported after the page starts.
                intent.putExtra("URL", WebUrlBuilder.appendQuery(entity.getH5Url()));
                getActivity().startActivity(intent);
                WindowUtils.reportBannerClick(entity.getId());
            }
        });
        // The carousel asks this adapter for each page's image; Glide loads the banner's image URL
        // into the page's ImageView.
        banner.loadImage(new XBanner.XBannerAdapter() {
            @Override
            public void loadBanner(XBanner banner, Object model, View view, int position) {
                BannerEntity entity = (BannerEntity) model;
                Glide.with(getActivity()).load(entity.getImageUrl()).into((ImageView) view);
            }
        });
        // Both requests run asynchronously; their callbacks later touch banner, bgImageView and
        // vipUserInfo, so the views must already be assigned above.
        loadVipInfo();
        loadHomeBanners();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the path check passes, start-up work waits for privacy consent; otherwise it starts
        // at once. In both branches isDebug suppresses it.
        if (AppUtils.isPathAllowed(Application.appPath)) {
            if (!AppPreferences.getInstance(getContext()).isAgreeWithBpPolicy()) {
                showPrivacyDialog();
            } else {
                if (!WindowUtils.isDebug()) initInBackground();
            }
        } else {
            if (!WindowUtils.isDebug()) initInBackground();
        }
        // Runs on every resume, so a feedback reply can surface each time the user returns to this
        // tab.
        fetchUnreadFeedback();
        // Paired with stopAutoPlay in onStop so the carousel only scrolls while the fragment is
        // visible.
        banner.startAutoPlay();
    }

    @Override
    public void onStop() {
        super.onStop();
        banner.stopAutoPlay();
    }

    /**
     * Asks UpdateChecker for an update and opens AppUpdateActivity with the update JSON as a
     * string extra when one is required or enough time has passed.
     */
    private void checkForUpdate() {
        UpdateChecker.getInstance().checkUpdate(getContext(), TAG, true, new UpdateChecker.UpdateListener() {
            @Override
            public void onNeedUpdate(JSONObject info) {
                if (info != null && getActivity() != null) {
                    // isForceUpdate equal to 1 means forced; a missing key reads as 0 through
                    // optInt and is treated as optional.
                    boolean forceUpdate = info.optInt("isForceUpdate") == 1;
                    if (forceUpdate) {
                        // Resetting the last check time to 0 keeps a forced update from being
                        // skipped by a stored timestamp on the next check.
                        AppPreferences.getInstance(Application.appContext).setLastAppUpdateCheckTime(0L);
                        Intent intent = new Intent(getActivity(), AppUpdateActivity.class);
                        intent.putExtra("app-update-info", info.toString());
                        startActivity(intent);
                    } else {
                        long savedTime = AppPreferences.getInstance(Application.appContext).getLastNoForcedAppUpdateDialogShowTime();
                        long now = System.currentTimeMillis();
                        // Optional updates are offered only when at least 3 days (259,200,000 ms)
                        // have passed since the stored show time; e.g. 2 days after it, nothing
                        // opens.
                        if (now - savedTime >= 3 * oneDayMillis) {
                            Intent intent = new Intent(getActivity(), AppUpdateActivity.class);
                            intent.putExtra("app-update-info", info.toString());
                            startActivity(intent);
                        }
                    }
                }
            }

            @Override
            public void onError() {
            }
        });
    }

    /**
     * Requests the first unread feedback message and, on success, forwards its id and text to
     * onUnreadFeedback.
     */
    private void fetchUnreadFeedback() {
        NorvoFenApiClient.getInstance().getFistUnreadFeedbackMsg().enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() == null) return;
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    // A missing code defaults to -1, so only an explicit 0 is accepted.
                    if (json.optInt("code", -1) == 0) {
                        JSONObject data = json.optJSONObject("data");
                        if (data == null) return;
                        JSONObject firstUnreadMsg = data.optJSONObject("firstUnreadMsg");
                        if (firstUnreadMsg != null) {
                            // getInt and getString throw JSONException when a field is missing;
                            // the catch below swallows it and no dialog appears.
                            int feedbackId = firstUnreadMsg.getInt("feedbackId");
                            String msgContent = firstUnreadMsg.getString("msgContent");
                            onUnreadFeedback(feedbackId, msgContent);
                        }
                    }
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                LogUtils.logMessage(TAG, "check unread msg error ");
            }
        });
    }

    /**
     * Chooses a reminder from the membership state: 1 with five or fewer days left warns of
     * expiry, 2 reports it expired, and any other value shows nothing.
     */
    private void checkVipExpiry() {
        if (vipUserInfo == null) return;
        long now = System.currentTimeMillis();
        if (vipUserInfo.getIsAppVip() == 1) {
            // validDays of 0 still qualifies here, and showVipWillExpireDialog shows its "today"
            // wording for it.
            if (vipUserInfo.getValidDays() <= 5) {
                long savedTime = AppPreferences.getInstance(Application.appContext).getLastVipWillExpireDialogShowTime();
                // The time is stored before showing, so at most one warning per day; e.g. shown at
                // T, it can reappear only after T + 86,400,000 ms.
                if (now - savedTime > oneDayMillis) {
                    AppPreferences.getInstance(Application.appContext).setLastVipWillExpireDialogShowTime(now);
                    showVipWillExpireDialog(vipUserInfo.getValidDays());
                }
            }
        } else if (vipUserInfo.getIsAppVip() == 2) {
            //先判断距离上次弹窗是否满一天
            long savedTime = AppPreferences.getInstance(Application.appContext).getLastVipHasExpiresDialogShowTime();
            int alreadyShowTimes = AppPreferences.getInstance(Application.appContext).getVipHasExpiredShowTimes();
            // Both conditions must hold: more than a day since the last prompt and fewer than two
            // prompts so far. The count is incremented on each showing, so this dialog appears at
            // most twice.
            if (now - savedTime > oneDayMillis && alreadyShowTimes < 2) {
                AppPreferences.getInstance(Application.appContext).setLastVipHasExpiredDialogShowTime(now);
                AppPreferences.getInstance(Application.appContext).incrementVipHasExpiredShowTimes();
                showVipExpiredDialog();
            }
        }
    }

    /**
     * Loads the home banner list with the user token and, if any entries arrive, swaps them into
     * the carousel.
     */
    private void loadHomeBanners() {
        NorvoFenApiClient.getInstance().getHomePageBannerList(AppPreferences.getInstance(getContext()).getUserToken()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() == null) return;
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    if (json.optInt("code", -1) == 0) {
                        JSONObject data = json.optJSONObject("data");
                        if (data == null) return;
                        JSONArray bannerList = data.optJSONArray("activityList");
                        // An empty activityList leaves the previous banners and hidden state
                        // untouched.
                        if (bannerList.length() > 0) {
                            // Cleared only once new data is known to exist, so a failed refresh
                            // never empties the carousel.
                            banners.clear();
                            for (int i = 0; i < bannerList.length(); i++) {
                                BannerEntity entity = new Gson().fromJson(bannerList.get(i).toString(), BannerEntity.class);
                                if (entity != null) {
                                    banners.add(entity);
                                }
                            }
                            banner.setVisibility(View.VISIBLE);
                            // Auto-play needs more than one page; a single banner stays still.
                            banner.setAutoPlayAble(banners.size() > 1);
                            banner.setBannerData(banners);
                            // The background image drops from 0.6 to 0.14 alpha once banners are
                            // shown, so the carousel stands out over it.
                            bgImageView.setAlpha(0.14f);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * Fetches membership info for the logged-in user, caches it via VipUtil and then runs the
     * expiry check.
     */
    private void loadVipInfo() {
        String userToken = AppPreferences.getInstance(getContext()).getUserToken();
        // No request without a token, so logged-out users never get membership prompts from this
        // screen.
        if (userToken.isEmpty()) return;
        NorvoFenApiClient.getInstance().getUserVipInfo(userToken).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() == null) return;
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    int code = json.optInt("code", -1);
                    JSONObject data = json.optJSONObject("data");
                    if (code == 0 && data != null) {
                        vipUserInfo = new Gson().fromJson(data.toString(), VipUserInfoEntity.class);
                        // The raw data JSON is saved as well as parsed, and checkVipExpiry runs
                        // only after vipUserInfo is set, since it reads that field.
                        VipUtil.saveVipInfo(data.toString());
                        checkVipExpiry();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * Builds the reusable feedback dialog; both the cancel text and the close icon just dismiss
     * it.
     */
    private void createFeedbackDialog() {
        feedbackDialog = new Dialog(getContext(), R.style.tips_dialog);
        feedbackDialog.setContentView(R.layout.dialog_unread_feedback_msg);
        feedbackDialog.setCancelable(true);
        // The back key can cancel it, but touches outside cannot.
        feedbackDialog.setCanceledOnTouchOutside(false);
        feedbackDialog.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feedbackDialog.dismiss();
            }
        });
        feedbackDialog.findViewById(R.id.iv_dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feedbackDialog.dismiss();
            }
        });
    }

    /**
     * Runs prepareAppData on an IO thread and, when it completes, decides on the main thread
     * whether to check for updates.
     */
    private void initInBackground() {
        // prepareAppData emits only onCompleted, so onNext never fires; errors are dropped by the
        // empty onError.
        Observable.<Boolean>create(emitter -> HomePageFragment.this.prepareAppData(emitter), Emitter.BackpressureMode.ERROR)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onCompleted() {
                        // The update check runs only when the current time falls on a different
                        // day from the last splash fetch time per TimeUtils.
                        boolean isSameDay = TimeUtils.isSameDay(System.currentTimeMillis(), AppPreferences.getInstance(Application.appContext).getLastGetSplashTime());
                        if (!isSameDay) {
                            checkForUpdate();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                    }
                });
    }

    /**
     * Sets Application.deviceToken through a fallback chain: device id, then the stored token,
     * then a new random UUID.
     */
    private void prepareAppData(Emitter emitter) {
        if (getContext() == null) return;
        // Returns early when detached; in that case emitter.onCompleted is never called and the
        // update check does not run.
        Application.deviceToken = DisplayUtils.getDeviceId(getContext());
        if (StringUtils2.isEmpty(Application.deviceToken)) {
            Application.deviceToken = AppPreferences.getInstance(Application.appContext).getDeviceToken();
            if (StringUtils2.isEmpty(Application.deviceToken)) {
                // Only a newly generated UUID is written back, so later launches reuse it when no
                // device id is available.
                Application.deviceToken = UUID.randomUUID().toString();
                AppPreferences.getInstance(Application.appContext).setDeviceToken(Application.deviceToken);
            }
        }
        AppUtils.refreshInfoQuery(getContext());
        emitter.onCompleted();
        WindowUtils.debugEnabled = true;
    }

    /**
     * Import entry: logged-in users go to the video picker once storage permission is granted;
     * others are sent to login.
     */
    private void onImportVideoClick(View view) {
        if (getActivity() == null) return;
        WindowUtils.ignoreIfEmpty("clickImportVideo");
        // An empty user token counts as logged out.
        if (!"".equals(AppPreferences.getInstance(Application.appContext).getUserToken())) {
            if (checkStoragePermission()) {
                Intent intent = new Intent().setClass(getActivity(), ChooseVideoActivity.class);
                // The purpose extra is passed as 3 to ChooseVideoActivity.
                intent.putExtra("EXTRA_PURPOSE", 3);
                // Started through the host activity, so the result with request code 11 arrives in
                // the activity's onActivityResult, not this fragment's.
                getActivity().startActivityForResult(intent, 11);
            } else {
                requestStoragePermission();
            }
        } else {
            Intent keyLoginIntent = new Intent(getActivity(), OneKeyLoginActivity.class);
            // Login is started with FLAG_ACTIVITY_NEW_TASK added.
            keyLoginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(keyLoginIntent);
        }
    }

    /**
     * Declining privacy counts the click and closes the host activity, so the app cannot be used
     * without consent.
     */
    private void onPrivacyRejectClick(View v) {
        privacyDialog.dismiss();
        AppPreferences.getInstance(getContext()).incrementLongCounter("clickOpposePrivacy");
        // getActivity is not checked here; the dialog belongs to the activity, so it is still
        // attached while the button can be pressed.
        getActivity().finish();
    }

    /**
     * Accepting persists the agreement, so the next onResume skips the dialog, and starts the
     * deferred start-up work now.
     */
    private void onPrivacyAgreeClick(View v) {
        privacyDialog.dismiss();
        AppPreferences.getInstance(getContext()).setAgreeWithBpPolicy(true);
        AppPreferences.getInstance(getContext()).incrementLongCounter("clickAgreePrivacy");
        if (!WindowUtils.isDebug()) initInBackground();
    }

    /**
     * Shows the feedback dialog with the server message appended to a fixed prefix string.
     */
    private void onUnreadFeedback(int feedbackId, String msgContent) {
        // Guards against the response arriving after the fragment detached or the activity started
        // finishing, when showing a dialog would fail.
        if (getActivity() == null || getContext() == null || getActivity().isFinishing()) return;
        if (feedbackDialog == null) {
            createFeedbackDialog();
        }
        String content = getResources().getString(R.string.dialog_new_feedback_content_add) + msgContent;
        ((TextView) feedbackDialog.findViewById(R.id.tv_dialog_content)).setText(content);
        // The confirm listener is replaced on every call so it opens the feedback page for the
        // latest feedbackId, passed as a string.
        feedbackDialog.findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), FeedbackWebViewActivity.class);
                intent.putExtra("start_src", 1);
                intent.putExtra("URL", WebUrlBuilder.getFeedbackUrl());
                intent.putExtra("feedback_id", String.valueOf(feedbackId));
                startActivity(intent);
                feedbackDialog.dismiss();
            }
        });
        feedbackDialog.show();
    }

    /**
     * Builds the privacy dialog once, makes its two link phrases clickable and shows it, with no
     * way to dismiss except the two buttons.
     */
    private void showPrivacyDialog() {
        if (getActivity() == null) return;
        // Cancelable and outside-touch are both off, forcing an explicit accept or reject.
        if (privacyDialog == null) {
            privacyDialog = new Dialog(getActivity());
            privacyDialog.setContentView(R.layout.dialog_user_privacy_statement);
            privacyDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            privacyDialog.setCanceledOnTouchOutside(false);
            privacyDialog.setCancelable(false);
            try {
                SpannableString ss = new SpannableString(getString(R.string.privacy_statement_content_2));
                // lastIndexOf finds each link phrase in the statement; if one is missing, start is
                // -1 and setSpan throws, the catch skips the rest of the block, and the layout's
                // own text stays without links.
                int start = getString(R.string.privacy_statement_content_2).lastIndexOf(getString(R.string.text_link_user_agreement));
                ss.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        Intent intent = new Intent(getActivity(), WebViewActivity.class);
                        intent.putExtra("URL", WebUrlBuilder.getUserServiceUrl());
                        HomePageFragment.this.startActivity(intent);
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        ds.setColor(getResources().getColor(R.color.colorTabSelectedPink));
                        ds.setUnderlineText(false);
                    }
                }, start, start + getString(R.string.text_link_user_agreement).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                start = getString(R.string.privacy_statement_content_2).lastIndexOf(getString(R.string.text_link_user_privacy));
                ss.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        Intent intent = new Intent(getActivity(), WebViewActivity.class);
                        intent.putExtra("URL", WebUrlBuilder.getPrivacyPolicyUrl());
                        HomePageFragment.this.startActivity(intent);
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        ds.setColor(getResources().getColor(R.color.colorTabSelectedPink));
                        ds.setUnderlineText(false);
                    }
                }, start, start + getString(R.string.text_link_user_privacy).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                TextView contentView = privacyDialog.findViewById(R.id.tv_privacy_statement_content);
                // LinkMovementMethod is required for the ClickableSpans to receive taps.
                contentView.setMovementMethod(LinkMovementMethod.getInstance());
                contentView.setText(ss);
            } catch (Exception e) {
                e.printStackTrace();
            }
            TextView negativeBtn = privacyDialog.findViewById(R.id.tv_btn_neg);
            TextView positiveBtn = privacyDialog.findViewById(R.id.tv_btn_pos);
            negativeBtn.setOnClickListener(this::onPrivacyRejectClick);
            positiveBtn.setOnClickListener(this::onPrivacyAgreeClick);
        }
        // Counted only when not already visible, so repeated resumes with the dialog open don't
        // inflate the counter.
        if (!privacyDialog.isShowing()) {
            AppPreferences.getInstance(getContext()).incrementLongCounter("showPrivacyWin");
        }
        privacyDialog.show();
    }

    /**
     * Builds a new expired-membership dialog on each call; the positive button opens VipActivity,
     * the negative one just closes.
     */
    private void showVipExpiredDialog() {
        if (getActivity() == null) return;
        Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_vip_has_expired);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        TextView negativeBtn = dialog.findViewById(R.id.tv_btn_neg);
        TextView positiveBtn = dialog.findViewById(R.id.tv_btn_pos);
        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent();
                intent.setClass(getActivity(), VipActivity.class);
                startActivity(intent);
            }
        });
        dialog.show();
    }

    /**
     * Builds a new expiry warning; daysRemained fills the message, e.g. 3 becomes "3" in the
     * formatted text.
     */
    private void showVipWillExpireDialog(int daysRemained) {
        if (getActivity() == null) return;
        Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialog_vip_will_expire);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        TextView tips1 = dialog.findViewById(R.id.vip_will_expire_tips_1);
        // Zero days uses the separate "today" wording rather than formatting 0 into the template.
        if (daysRemained == 0) {
            tips1.setText(getString(R.string.dialog_tips_vip_will_expired_today));
        } else {
            tips1.setText(String.format(
                    getString(R.string.dialog_tips_vip_will_expired_1), String.valueOf(daysRemained)
            ));
        }
        TextView negativeBtn = dialog.findViewById(R.id.tv_btn_neg);
        TextView positiveBtn = dialog.findViewById(R.id.tv_btn_pos);
        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent();
                intent.setClass(getActivity(), VipActivity.class);
                startActivity(intent);
            }
        });
        dialog.show();
    }
}
