/*
 * Shows a dialog that cannot be cancelled, loops a short part of a video and draws a caption
 * effect over it, next to an entry that opens VipActivity. init sizes the dialog from the screen
 * and video dimensions, builds the ExoPlayer and starts a background request for promotion text.
 * updatePreviewAssSub then builds the SubtitleEffectManager at the scaled size. choosePreviewItem
 * adds one caption and sets the loop's start and end, bounded by the duration from setDurTime.
 * show seeks to the start and starts MessageHandler, which every 10 ms wraps playback, renders an
 * effect frame with EffectRenderer and places it over the video; dismissing pauses both, and
 * release frees the player.
 */
package cn.norvofen.bigcaption.extendview;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.VipActivity;
import cn.norvofen.bigcaption.api.NorvoFenApiClient;
import cn.norvofen.bigcaption.ass.effect.SubtitleEffectManager;
import cn.norvofen.bigcaption.models.CaptionConfigEntity;
import cn.norvofen.bigcaption.models.item.CaptionItem;
import cn.norvofen.bigcaption.utils.AppPreferences;
import cn.norvofen.bigcaption.utils.StringUtils2;
import cn.norvofen.bigcaption.utils.DisplayUtils;
import cn.norvofen.bigcaption.utils.FontManager;
import cn.norvofen.bigcaption.utils.WindowUtils;
import cn.norvofen.bigcaption.render.EffectRenderer;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PreviewEffectDialog implements View.OnClickListener {

    private static final String TAG = "PreviewEffectDialog";

    /**
     * Caption text used when the supplied items have no entry long enough to preview.
     */
    private static final int DEFAULT_PREVIEW_STRING_ID = R.string.app_name;
    // 默认的预览的地方时若取字幕时长需要设置一个最小的时间
    private static final int DEFAULT_PREVIEW_DURATION_TIME = 4000;
    /**
     * Start of the fallback preview window in ms; with the 4000 ms duration the fallback window is
     * 1000 to 5000 ms when the video is long enough.
     */
    private static final int DEFAULT_PREVIEW_START_TIME = 1000;
    // 默认的预览的文字一般设置一个最小的长度比较合理一点
    private static final int MIN_PREVIEW_CHARACTER_NUM = 4;
    // 视频的预览框左右两边到dialog的左右两边的距离
    private static final int PLAYER_VIEW_MARGIN_HORIZONTAL_DP = 36;

    /**
     * Message code for the redraw loop in MessageHandler, which sends it to itself again after
     * each frame.
     */
    private static final int UPDATE_CAPTION = 1;

    private Dialog mDialog;
    private TextView mTvBecomeBip;
    private TextView mTvProduct;
    private EffectCaptionTextView mEffectView;
    private FrameLayout mLayoutPreviewVideoView;
    private PlayerView mPlayerView;
    private SimpleExoPlayer mPlayer;
    private MessageHandler mHandler;

    private String mPromotionText;
    /**
     * Set by updatePreviewAssSub and sent with both VIP reports.
     */
    private int mEffectId;
    // 预览播放文字特效的开始时间和结束时间
    private int mStartTime;
    private int mEndTime;
    /**
     * Created anew by each updatePreviewAssSub call; choosePreviewItem and the handler both use
     * it, so it must exist before either runs.
     */
    private SubtitleEffectManager mAssSubPreviewManager;
    /**
     * Video duration in ms from setDurTime; it caps the preview end time and decides the fallback
     * window.
     */
    private int mDurTime;
    /**
     * Pixel size of the video inside the dialog, computed in init and also used as the render size
     * for effect frames and for the subtitle manager.
     */
    private int mVideoWidthShow;
    private int mVideoHeightShow;
    // Dialog中展示的视频高度与视频实际高度的比例
    private double mScaleRatio;

    /**
     * 初始化视频
     */
    public void init(Context context, Uri dataSource, int videoWidth, int videoHeight) {
        // A second init on the same instance returns here once a dialog exists.
        if (context == null || mDialog != null) return;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams")
        View layout = inflater.inflate(R.layout.dialog_effect_preview, null);
        mDialog = new Dialog(context, R.style.TransparentDialog);
        mDialog.setContentView(layout);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);
        // Dismissing only pauses and stops the redraw loop; the player stays prepared, so show can
        // start it again.
        mDialog.setOnDismissListener(dialog -> {
            if (mPlayer != null) mPlayer.setPlayWhenReady(false);
            if (mHandler != null) mHandler.removeCallbacksAndMessages(null);
            EffectRenderer.reset();
        });

        // 初始化视频的时候需要根据屏幕的尺寸设置适当的Dialog中的视频的大小
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Example on a 1080x2340 screen with a 1920x1080 video: dialog width 864, no padding
        // because the video is landscape, shown size 864x486, scale ratio 0.45.
        final int dialogWidthPx = (int) (dm.widthPixels * 0.8F);
        // Portrait or square videos get 36 dp of padding on each side, so they are shown narrower
        // than the dialog.
        int paddingPx = DisplayUtils.dpToPx(videoWidth > videoHeight ? 0 : PLAYER_VIEW_MARGIN_HORIZONTAL_DP);
        mVideoWidthShow = dialogWidthPx - paddingPx * 2;
        mVideoHeightShow = (int) (videoHeight * 1.0f * mVideoWidthShow / videoWidth);
        // Height is capped at 55% of the screen and the width is recomputed from the aspect ratio;
        // a 720x1600 video on a 1080x1920 screen where 36 dp is 108 px goes from 648x1440 to
        // 476x1056, the +1 following the truncation of 475.2.
        if (mVideoHeightShow > dm.heightPixels * 0.55F) {
            mVideoHeightShow = (int) (dm.heightPixels * 0.55F);
            mVideoWidthShow = (int) (videoWidth * 1.0f * mVideoHeightShow / videoHeight) + 1;
        }
        // updatePreviewAssSub multiplies font size and padding by this ratio so the caption keeps
        // its proportion at the reduced size.
        mScaleRatio = (mVideoHeightShow * 1.0) / videoHeight;

        mLayoutPreviewVideoView = layout.findViewById(R.id.dialog_player_parent);
        ViewGroup.LayoutParams params = mLayoutPreviewVideoView.getLayoutParams();
        // The parent spans the whole dialog width, while only its height follows the video.
        params.width = dialogWidthPx;
        params.height = mVideoHeightShow;
        mLayoutPreviewVideoView.setLayoutParams(params);

        mPlayerView = layout.findViewById(R.id.dialog_preview_player);
        params = mPlayerView.getLayoutParams();
        params.height = mVideoHeightShow;
        mPlayerView.setLayoutParams(params);

        TextView tvConfirm = layout.findViewById(R.id.bt_cancel);
        tvConfirm.setOnClickListener(this);
        layout.findViewById(R.id.layout_become_vip).setOnClickListener(this);
        // 封面背景处的关闭按钮
        ImageView imgClose = layout.findViewById(R.id.bt_image_cancel);
        imgClose.setOnClickListener(this);
        // vip弹框处的"立即成为vip"文字控件
        mTvBecomeBip = layout.findViewById(R.id.tv_become_vip);
        // vip弹框处的"立即成为vip"文字下面的文本信息控件
        mTvProduct = layout.findViewById(R.id.tv_product_info);
        // 该方法会在开通vip按钮下显示优惠的文案信息
        getProductMsg();

        mEffectView = layout.findViewById(R.id.ev_preview_text_view);
        mHandler = new MessageHandler();
        // Prepared here but paused until show sets play-when-ready.
        mPlayer = new SimpleExoPlayer.Builder(context).build();
        mPlayer.setMediaItem(MediaItem.fromUri(dataSource));
        mPlayer.prepare();
        mPlayerView.setPlayer(mPlayer);
        mPlayerView.setUseController(false);
    }

    /**
     * 用视频文件路径初始化视频
     */
    public void init(Context context, String videoPath, int videoWidth, int videoHeight) {
        // Wraps the path as a file URI and defers to the Uri overload.
        init(context, Uri.fromFile(new File(videoPath)), videoWidth, videoHeight);
    }

    /**
     * True only between init and release, since release clears mPlayer.
     */
    public boolean hasData() {
        return mPlayer != null;
    }

    public void show() {
        // Needs init, updatePreviewAssSub and choosePreviewItem to have run, for mPlayer,
        // mEffectId, mStartTime and the subtitle manager used by the handler; a second call while
        // showing does nothing.
        if (mDialog != null && mDialog.isShowing()) return;
        // vip相关的上报
        WindowUtils.reportVipDynamicWin(mEffectId);
        // EffectRenderer is reset before the loop starts, as it also is on dismiss.
        EffectRenderer.reset();
        mPlayer.setPlayWhenReady(true);
        mPlayer.seekTo(mStartTime);
        mDialog.show();
        // Starts the redraw loop.
        mHandler.sendEmptyMessage(UPDATE_CAPTION);
    }

    public void release() {
        // Dismissing first runs the dismiss listener, which pauses the player and clears messages
        // before the player is released.
        if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Both close buttons only dismiss; the dismiss listener does the pausing.
            case R.id.bt_cancel:
            case R.id.bt_image_cancel:
                if (mDialog != null) mDialog.dismiss();
                break;
            case R.id.layout_become_vip:
                if (mDialog != null) {
                    WindowUtils.reportVipFromDynamic(mEffectId);
                    Intent intent = new Intent();
                    // The extra names this dialog as the source page for VipActivity.
                    intent.putExtra("extra_source_page", "effect_preview_dialog");
                    intent.setClass(view.getContext(), VipActivity.class);
                    view.getContext().startActivity(intent);
                    mDialog.dismiss();
                }
                break;
        }
    }

    /**
     * Bound to the main looper, so frames are built and views changed on the UI thread whichever
     * thread creates the handler.
     */
    public class MessageHandler extends Handler {
        public MessageHandler() {
            super(Looper.getMainLooper());
        }

        /**
         * Shifts the {@link EffectCaptionTextView}'s margin start and top margin by half the gap
         * between the player area and the rendered video surface, so the effect lines up with the video.
         */
        private void adjustEffectViewLocation() {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mEffectView.getLayoutParams();
            // Example: an 864 px wide parent with a 648 px wide surface adds 108 px to the effect
            // view's own left position.
            params.setMarginStart(mEffectView.getViewPositionLeft()
                    + (mLayoutPreviewVideoView.getWidth() - mPlayerView.getVideoSurfaceView().getWidth()) / 2);
            params.topMargin = mEffectView.getViewPositionTop()
                    + (mPlayerView.getHeight() - mPlayerView.getVideoSurfaceView().getHeight()) / 2;
            mEffectView.setLayoutParams(params);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == UPDATE_CAPTION) {
                // Wraps playback so the window from mStartTime to mEndTime repeats.
                if (mPlayer.getCurrentPosition() >= mEndTime)
                    mPlayer.seekTo(mStartTime);
                // The manager is given the current position before its effect string is read for
                // rendering.
                mAssSubPreviewManager.notifyCurrentTimeChange((int) (mPlayer.getCurrentPosition()));
                int[] pixels = EffectRenderer.renderFrame(
                        mVideoWidthShow, mVideoHeightShow,
                        mAssSubPreviewManager.getEffectString(), (int) mPlayer.getCurrentPosition()
                );
                if (pixels != null) {
                    int width = EffectRenderer.getBitmapWidth();
                    int height = EffectRenderer.getBitmapHeight();
                    // Returning here skips the reschedule at the end, so the loop stays stopped
                    // until show or stopOrRecoverPlayer sends UPDATE_CAPTION again.
                    if (width <= 0 || height <= 0) return;
                    Bitmap bm = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
                    // The line and bitmap position are set before the bitmap, and
                    // adjustEffectViewLocation then adds the offset of the centred video surface.
                    mEffectView.setLineAndBitmapPosition(mAssSubPreviewManager.getPositionRect(),
                            EffectRenderer.getLeft(), EffectRenderer.getTop());
                    mEffectView.setBitmap(bm);
                    adjustEffectViewLocation();
                } else mEffectView.setBitmapPixels(null, 0, 0);
                // Next frame in about 10 ms, as long as the handler's messages are not removed.
                sendEmptyMessageDelayed(UPDATE_CAPTION, 10);
            }
        }
    }

    /**
     * @param promotionText 是通过 {@link #getProductMsg} 接口获得的。
     */
    private void setProductText(int type, String promotionText) {
        // getProductMsg only passes 0; each branch also sets the VIP title size from a different
        // dimension resource, so the title size follows whether the product line is shown.
        if (type == 8 || StringUtils2.isEmpty(promotionText)) {
            mTvProduct.setVisibility(View.GONE);
            mTvBecomeBip.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTvBecomeBip.getResources().getDimensionPixelSize(R.dimen.size_dialog_title_common));
        } else {
            mTvProduct.setText(promotionText);
            mTvProduct.setVisibility(View.VISIBLE);
            mTvBecomeBip.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTvBecomeBip.getResources().getDimensionPixelSize(R.dimen.size_text_normal_three));
        }

    }

    private void getProductMsg() {
        String userToken = AppPreferences.getInstance(Application.appContext).getUserToken();
        Call<ResponseBody> call = NorvoFenApiClient.getInstance().getVipProductList(userToken);
        // enqueue sends the request without blocking init and calls back later.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() != null) {
                    try {
                        JSONObject obj = new JSONObject(response.body().string());
                        int code = obj.optInt("code", -1);
                        JSONArray dataA = obj.optJSONArray("data");
                        // Only entries whose promotionText1 is neither null nor empty count; the
                        // first one is shown and the loop ends. With none, an error or a failed
                        // call, the views are left unchanged.
                        if (code == 0 && dataA.length() > 0) {
                            for (int i = 0; i < dataA.length(); i++) {
                                JSONObject jSonData = (JSONObject) dataA.get(i);
                                String promotionText = null;
                                if (!jSonData.isNull("promotionText1")) {
                                    String s = jSonData.optString("promotionText1");
                                    promotionText = s;
                                }
                                //有效产品文案
                                if (!StringUtils2.isEmpty(promotionText)) {
                                    setProductText(0, promotionText);
                                    return;
                                }

                            }
                        }

                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * 根据传进来的 {@code CaptionItem} 列表找出合适的用来预览的字幕条目
     *
     * @param originalItems 候选的 {@code CaptionItem} 列表
     */
    public void choosePreviewItem(Context context, List<CaptionItem> originalItems, boolean isTranslation) {
        int startTime = 0;
        int endTime = 0;
        CaptionItem itemToBeUsed = null;
        // Only the first item is considered.
        if (originalItems != null && originalItems.size() != 0) {
            CaptionItem temp = originalItems.get(0);
            startTime = temp.getStartTime();
            endTime = temp.getEndTime();
            // isTranslation makes the length check use getT instead of getS.
            String text = isTranslation ? temp.getT() : temp.getS();
            // 判断该字幕条目的长度是否太短
            if (endTime - startTime >= DEFAULT_PREVIEW_DURATION_TIME
                    && text != null && text.toCharArray().length >= MIN_PREVIEW_CHARACTER_NUM) {
                itemToBeUsed = new CaptionItem(originalItems.get(0));
                startTime = itemToBeUsed.getStartTime();
                endTime = itemToBeUsed.getEndTime();
            }
        }
        if (itemToBeUsed == null) {
            String text = context.getResources().getString(DEFAULT_PREVIEW_STRING_ID);
            startTime = DEFAULT_PREVIEW_START_TIME;
            endTime = startTime + DEFAULT_PREVIEW_DURATION_TIME;
            // 避免视频过短共产生越界的情况
            if (mDurTime < endTime) {
                startTime = 0;
                endTime = mDurTime >= 5000 ? 5000 : mDurTime;
            }
            itemToBeUsed = new CaptionItem(-1, startTime, endTime, text, text);
        }
        // Uses the manager from updatePreviewAssSub, so that call must come first.
        mAssSubPreviewManager.addCaption(itemToBeUsed);
        mStartTime = (itemToBeUsed.getStartTime() > 0) ? itemToBeUsed.getStartTime() : startTime;
        mEndTime = itemToBeUsed.getEndTime() > 0 ? itemToBeUsed.getEndTime() : endTime;
        // The end is capped by the duration, so setDurTime must run first; with a duration of 0
        // the end becomes 0.
        if (mEndTime > mDurTime) mEndTime = mDurTime;
    }

    /**
     * 停止或恢复背景视频的播放
     *
     * @param stop 是否停止背景视频
     */
    public void stopOrRecoverPlayer(boolean stop) {
        // Does nothing before init or after release.
        if (mPlayer == null) return;
        if (stop) {
            mPlayer.setPlayWhenReady(false);
            mHandler.removeCallbacksAndMessages(null);
        } else if (mDialog.isShowing()) {
            mPlayer.setPlayWhenReady(true);
            mHandler.sendEmptyMessage(UPDATE_CAPTION);
        }
    }

    public void setDurTime(int durTime) {
        mDurTime = durTime;
    }

    public void updatePreviewAssSub(CaptionConfigEntity captionConfig, CaptionConfigEntity defaultConfig, int mBackgroundPadding, int effectId, long fontFamilyId) {
        mAssSubPreviewManager = new SubtitleEffectManager(true);
        SubtitleEffectManager.SetupBuilder setupBuilder = new SubtitleEffectManager.SetupBuilder();
        CaptionConfigEntity copyConfig = new CaptionConfigEntity();
        // With no caption config, or one that is not shown, the default config is used, and
        // translation is turned on for the manager below.
        if (captionConfig == null || !captionConfig.isShown()) copyConfig.copyValuesFrom(defaultConfig);
        else copyConfig.copyValuesFrom(captionConfig);
        mEffectId = effectId;
        // Example: font size 40 with a scale ratio of 0.45 becomes 18; init must run first, as the
        // ratio is 0 until then.
        float fontSize = (float) (copyConfig.getFontSize() * mScaleRatio);
        copyConfig.setFontSize(fontSize);
        copyConfig.setEffectTypeId(3);
        copyConfig.setDynamicLyricId(effectId);
        // Only a positive id overrides the font, and its name is looked up through FontManager.
        if (fontFamilyId > 0) {
            copyConfig.setFontFamilyId(fontFamilyId);
            copyConfig.setFontFamilyName(FontManager.getInstance().getFontItem(Application.appContext, fontFamilyId).getName());
        }
        // The item list starts empty; choosePreviewItem adds the preview caption later, and the
        // padding is scaled by the same ratio as the font.
        setupBuilder.setConfig(copyConfig)
                .setItems(new ArrayList<>())
                .setStartTimeMs(0L)
                .setEffectType(3)
                .setTextPadding((int) (mBackgroundPadding * mScaleRatio))
                .setVideoHeight(mVideoHeightShow)
                .setVideoWidth(mVideoWidthShow)
                .setUseTranslation(captionConfig == null || !captionConfig.isShown());
        mAssSubPreviewManager.configure(setupBuilder, true);
    }
}
