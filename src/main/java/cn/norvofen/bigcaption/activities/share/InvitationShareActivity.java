/*
 * Builds an invitation image and shares it through the channel named by the "share_channel" intent
 * extra. onCreate requests the invitation code and QR-code URL from the API, then inflates an
 * off-screen layout and records the screen size. Retrofit delivers callbacks on the main thread,
 * so the response is handled only after onCreate has set those fields. A worker thread downloads
 * the QR image, fills the layout, renders it to a screen-sized bitmap and saves it as a JPEG in
 * the external cache. It then posts MSG_SHARE, and the handler shares the bitmap or the file.
 * Errors post MSG_TOAST or show a toast directly, and onStop finishes the activity.
 */
package cn.norvofen.bigcaption.activities.share;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.api.NorvoFenApiClient;
import cn.norvofen.bigcaption.utils.DisplayUtils;
import cn.norvofen.bigcaption.utils.AppPreferences;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import cn.norvofen.bigcaption.listener.DefaultShareListener;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InvitationShareActivity extends Activity {

    /**
     * The handler casts msg.obj to String for this message, shows it as a toast and then finishes
     * the activity.
     */
    public final int MSG_TOAST = 1;

    /**
     * Posted only after shareBitmap has been rendered, so the handler can build share media from
     * it straight away.
     */
    public final int MSG_SHARE = 2;

    public String invitationQrUrl;

    public String invitationCode;

    public TextView codeView;

    public ImageView qrImageView;

    public Bitmap qrBitmap;

    public View inviteView;

    /**
     * Screen-sized render of inviteView; the worker thread writes it and the handler reads it when
     * it handles MSG_SHARE.
     */
    public Bitmap shareBitmap;

    /**
     * Stays null if saving failed; the generic-share branch then only finishes.
     */
    public File shareFile;

    public int screenWidth;

    public int screenHeight;

    /**
     * Must hold a decimal integer, because Integer.parseInt throws on null or non-numeric text.
     * "1", "2" and "3" pick SHARE_MEDIA platforms, and any other number opens the system chooser.
     */
    public String shareChannel;

    private UMShareListener shareListener = new DefaultShareListener();

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TOAST:
                    Toast.makeText(InvitationShareActivity.this, (String)msg.obj, Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case MSG_SHARE:
                    // The same bitmap serves as both the shared image and its thumbnail.
                    UMImage shareWxImg = new UMImage(InvitationShareActivity.this, shareBitmap);
                    shareWxImg.setThumb(new UMImage(InvitationShareActivity.this, shareBitmap));
                    // For example, "2" parses to 2 and shares to SHARE_MEDIA.WEIXIN_CIRCLE.
                    switch (Integer.parseInt(shareChannel)) {
                        case 1://微信
                            new ShareAction(InvitationShareActivity.this).setPlatform(SHARE_MEDIA.WEIXIN)
                                    .withMedia(shareWxImg).setCallback(shareListener).share();
                            finish();
                            break;
                        case 2://朋友圈
                            new ShareAction(InvitationShareActivity.this).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                                    .withMedia(shareWxImg).setCallback(shareListener).share();
                            finish();
                            break;
                        case 3://QQ
                            new ShareAction(InvitationShareActivity.this).setPlatform(SHARE_MEDIA.QQ)
                                    .withMedia(shareWxImg).setCallback(shareListener).share();
                            // This branch does not call finish(), so the activity stays open until
                            // onStop ends it.
                            break;
                        default://其他方式分享
                            if (shareFile == null) {
                                finish();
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
                            // Chooser title text, followed by finish() so that this activity does
                            // not stay behind the chooser.
                            shareImage(InvitationShareActivity.this, imageUri, "分享到：");
                            finish();
                            break;
                    }
                    break;
            }
        }
    };

    /**
     * 将View渲染为Bitmap
     */
    public Bitmap renderViewToBitmap(View view, int screenWidth, int screenHeight) {
        // EXACTLY specs force the detached view to the full screen size in pixels. A 1080x1920
        // display yields a 1080x1920 bitmap.
        view.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.EXACTLY));
        // Without layout(), getWidth() and getHeight() stay 0, and createBitmap throws for a zero
        // size.
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        Bitmap mBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(mBitmap);
        // Fills the background white first, so transparent areas come out white in the JPEG, which
        // has no alpha.
        mCanvas.drawColor(Color.WHITE);
        view.draw(mCanvas);
        return mBitmap;
    }

    /**
     * 利用URL下载二维码
     */
    public Bitmap downloadBitmap(String url) {
        // Returns null when the status is not 200 or an IOException occurs, after posting
        // MSG_TOAST, which finishes the activity.
        HttpURLConnection conn = null;
        Bitmap bitmap = null;
        try {
            URL urlPath = new URL(url);
            conn = (HttpURLConnection) urlPath.openConnection();
            conn.setRequestMethod("GET");
            // Only the connect phase is bounded, at 5000 ms; reading the body has no timeout set
            // here.
            conn.setConnectTimeout(5000);
            if (conn.getResponseCode() == 200) {
                InputStream is = conn.getInputStream();
                // decodeStream returns null for data it cannot decode. In that case no toast is
                // posted and nothing is shared.
                bitmap = BitmapFactory.decodeStream(is);
                is.close();
            } else {
                Message msg = new Message();
                msg.what = MSG_TOAST;
                msg.obj = "请求分享码失败，请检查网络连接！";
                handler.sendMessage(msg);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Message msg = new Message();
            msg.what = MSG_TOAST;
            msg.obj = "请求分享码失败，请检查网络连接！";
            handler.sendMessage(msg);
        }
        return bitmap;
    }

    /**
     * 将Bitmap写入SD卡中的一个文件中,并返回写入文件
     */
    public File saveBitmapToFile(Bitmap bmp, String filePath, String fileName) throws IOException {
        File file = new File(filePath);
        // 文件夹不存在，则创建它
        if (!file.exists()) {
            // mkdir() creates only the last directory level and ignores failure; a missing parent
            // then makes the FileOutputStream throw.
            file.mkdir();
        }
        // Fixed file name, so each share overwrites the previous image.
        File sdCardDir = new File(filePath, fileName);

        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(sdCardDir));
        try {
            // JPEG quality 80 of 100.
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            bos.flush();
        } finally {
            // Closing in finally releases the file handle even when compress or flush throws.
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

    @SuppressLint("WrongThread")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invitation_share);

        shareChannel = getIntent().getStringExtra("share_channel");

        // Sends the stored user token, the literal "2" and the device id; the response is handled
        // asynchronously below.
        NorvoFenApiClient.getInstance().getInvitationCode(AppPreferences.getInstance(getApplicationContext()).getUserToken(), "2",
                DisplayUtils.getDeviceId(Application.appContext)).enqueue(
                new Callback<ResponseBody>() {
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // A network failure shows the error text and closes the activity.
                        Toast.makeText(InvitationShareActivity.this, "请求分享码失败，请检查网络连接！", Toast.LENGTH_SHORT).show();
                        finish();
                    }

                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // With a null body, nothing is shown and the activity stays open.
                        if (response.body() == null) return;
                        try {
                            JSONObject jsonResult = new JSONObject(response.body().string());
                            // A missing code becomes -1; only code 0 continues to the download.
                            int code = jsonResult.optInt("code", -1);
                            JSONObject data = jsonResult.optJSONObject("data");
                            if (code == 0) {
                                invitationQrUrl = data.optString("invitationQrCodeUrl");
                                invitationCode = data.optString("invitationCode");
                                if (invitationQrUrl != null && invitationCode != null) {
                                    // The blocking download, the render and the file write all run
                                    // on this thread. Without the QR image nothing is shared;
                                    // otherwise MSG_SHARE is posted whether or not the file was
                                    // saved.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            qrBitmap = downloadBitmap(invitationQrUrl);
                                            if (qrBitmap == null) {
                                                return;
                                            }
                                            // The code and QR image must be set before rendering,
                                            // because the bitmap captures whatever the views hold
                                            // at draw time.
                                            codeView.setText(invitationCode);
                                            qrImageView.setImageBitmap(qrBitmap);
                                            shareBitmap = renderViewToBitmap(inviteView, screenWidth, screenHeight); // 渲染View

                                            // 写入SD卡中
                                            String output_path = getExternalCacheDir().getAbsolutePath();
                                            try {
                                                // On IOException shareFile keeps its previous value,
                                                // usually null.
                                                shareFile = saveBitmapToFile(shareBitmap, output_path, "share.jpg");
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }

                                            Message msg = new Message();
                                            msg.what = MSG_SHARE;
                                            handler.sendMessage(msg);
                                        }
                                    }).start();
                                } else {
                                    Toast.makeText(InvitationShareActivity.this, "请求分享码发生错误！", Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (IOException | JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
        );

        // Inflated with no parent and never attached to a window, so it is measured, laid out and
        // drawn by hand in renderViewToBitmap.
        inviteView = LayoutInflater.from(this).inflate(R.layout.view_invite_draw, null, false); // 读取view_invite_draw.xml布局
        codeView = inviteView.findViewById(R.id.intent_code);
        qrImageView = inviteView.findViewById(R.id.share_QR_code);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(null);
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving for the share target or the chooser stops this activity, and finishing here
        // keeps it from being returned to.
        finish();
    }
}
