/*
 * Shows a share sheet for a bundled app image. onCreate styles the status bar and toolbar, creates
 * the loading dialog and wires the five buttons. prepareShareImage then shows the dialog, and a
 * worker thread decodes the drawable into shareImage and makes sure a JPEG copy exists in the
 * external cache. The worker posts MSG_DISMISS when done. The QQ and WeChat buttons share
 * shareImage only when that app is installed, "more" sends shareFile through the system chooser,
 * and cancel finishes.
 */
package cn.norvofen.bigcaption.activities.share;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.BaseActivity;
import cn.norvofen.bigcaption.utils.FileUtil;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import cn.norvofen.bigcaption.listener.DefaultShareListener;

/**
 * 现在可分享方式：QQ、微信、朋友圈、更多
 */

public class ShareAppActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Sent once by the preparation thread when the image and file are ready or saving failed.
     */
    private final int MSG_DISMISS = 1;

    // 用于加载图片的进度框
    private Dialog loadingDialog;

    /**
     * Null until the preparation thread assigns it.
     */
    private UMImage shareImage;

    private Bitmap appBitmap;

    private String logTag = "ShareAppActivity";

    /**
     * Null until preparation ends, and still null if saving failed; the "more" button does nothing
     * while it is null.
     */
    private File shareFile;

    private String shareFileName = "share_app.jpg";

    private UMShareListener shareListener = new DefaultShareListener();

    @SuppressLint("HandlerLeak")
    private Handler dismissHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DISMISS:
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                // MSG_DISMISS falls through into default, which only breaks.
                default:
                    break;
            }
        }
    };

    /**
     * Builds the dialog but does not show it; prepareShareImage calls show(). It must run first,
     * or prepareShareImage would call show() on a null dialog.
     */
    private void showLoadingDialog() {
        loadingDialog = new Dialog(this, R.style.common_dialog);
        loadingDialog.setContentView(R.layout.dialog_loading);
        // The dialog cannot be cancelled by the user; it closes only through MSG_DISMISS.
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
    }

    private void setupShareButtons() {
        findViewById(R.id.iv_qq_share).setOnClickListener(this);
        findViewById(R.id.iv_wx_share).setOnClickListener(this);
        findViewById(R.id.iv_friend_circle).setOnClickListener(this);
        findViewById(R.id.iv_more).setOnClickListener(this);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        // Image preparation starts as soon as the buttons are wired.
        prepareShareImage();
    }

    private void prepareShareImage() {
        loadingDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                appBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.share_app);
                shareImage = new UMImage(ShareAppActivity.this, appBitmap);
                UMImage thumb = new UMImage(ShareAppActivity.this, appBitmap);
                shareImage.setThumb(thumb);

                // Same location that the output_path and shareFileName below produce when the file
                // is saved.
                String shareFileFullName = getExternalCacheDir().getAbsolutePath() + "/" + shareFileName;
                // An existing cached file is reused as is and not rewritten from the drawable.
                if (!FileUtil.isExistingFile(shareFileFullName)) {
                    String output_path = getExternalCacheDir().getAbsolutePath();
                    try {
                        shareFile = saveBitmapToFile(appBitmap, output_path, shareFileName);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    shareFile = new File(shareFileFullName);
                }
                // Sent on every path, including a failed save, so the dialog always closes.
                dismissHandler.sendEmptyMessage(MSG_DISMISS);
            }
        }).start();
    }

    public File saveBitmapToFile(Bitmap bmp, String filePath, String fileName) throws IOException {
        File file = new File(filePath);
        // 文件夹不存在，则创建它
        if (!file.exists()) {
            file.mkdir();
        }
        File sdCardDir = new File(filePath, fileName);

        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(sdCardDir));
        try {
            // JPEG at quality 100, the highest setting.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
        } finally {
            bos.close();
        }
        return sdCardDir;
    }

    /**
     * Sends the URI as EXTRA_STREAM with type image/jpeg through a chooser titled shareTitle.
     */
    public void shareImage(Context context, Uri uri, String shareTitle) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("image/jpeg");
        context.startActivity(Intent.createChooser(intent, shareTitle));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_app);

        // Black status bar, and clearing SYSTEM_UI_FLAG_LIGHT_STATUS_BAR keeps its icons light so
        // they stay visible on black.
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorFullBlack));
        View decor = getWindow().getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar bar = getSupportActionBar();
        // An empty title leaves only the up arrow, which onSupportNavigateUp turns into a back
        // press.
        bar.setTitle("");
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayShowHomeEnabled(true);

        // The dialog must be created before setupShareButtons, which reaches loadingDialog.show()
        // through prepareShareImage.
        showLoadingDialog();
        setupShareButtons();

        setPermissionState(false, false, null);
        setCanResume(false);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_qq_share: {
                Tencent mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
                // Shares only when QQ is installed; otherwise it shows the not-found message.
                if (mTencent.isQQInstalled(this)) {
                    new ShareAction(this).setPlatform(SHARE_MEDIA.QQ)
                            .withMedia(shareImage).setCallback(shareListener).share();
                } else {
                    Toast.makeText(this, R.string.text_not_to_find_app, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.iv_wx_share: {
                IWXAPI wxapi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
                // The WeChat check also guards the moments share below.
                if (wxapi.isWXAppInstalled()) {
                    new ShareAction(this).setPlatform(SHARE_MEDIA.WEIXIN)
                            .withMedia(shareImage).setCallback(shareListener).share();
                } else {
                    Toast.makeText(this, R.string.text_not_to_find_app, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.iv_friend_circle: {
                IWXAPI wxapi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
                if (wxapi.isWXAppInstalled()) {
                    new ShareAction(this).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                            .withMedia(shareImage).setCallback(shareListener).share();
                } else {
                    Toast.makeText(this, R.string.text_not_to_find_app, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.iv_more: {
                if (shareFile == null) {
                    break;
                }
                Uri imageUri;
                if (Build.VERSION.SDK_INT >= 24) {
                    imageUri = FileProvider.getUriForFile(
                            getApplicationContext(),
                            getApplicationContext().getPackageName() + ".provider",
                            shareFile);
                } else {
                    imageUri = Uri.fromFile(shareFile);
                }
                shareImage(ShareAppActivity.this, imageUri, "分享到：");
                break;
            }
            case R.id.tv_cancel: {
                finish();
                break;
            }
            default:
                break;
        }
    }
}
