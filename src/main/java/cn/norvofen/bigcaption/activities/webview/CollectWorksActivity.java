/*
 * Opens the works-collection page in a WebView and uploads the just-exported video when the page
 * asks for it. onCreate reads the video path, creates an UploadController with a listener,
 * installs the WebViewClient and loads WebUrlBuilder.getCollectUrl(). Intercepted links go through
 * handleUrl: the upload request starts uploadVideo, anything else goes to UriRouter. When the
 * controller reports completion, onUploaded parses the response into a FileInfoEntity and hands
 * its id and the escaped file name to the page's setFeedBackUploadFileInfo; each failure along the
 * way shows a toast. After pages on the collection host finish loading, setRequestHeader receives
 * the info query and user token, and onDestroy unregisters the controller's receiver.
 */
package cn.norvofen.bigcaption.activities.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.models.FileInfoEntity;
import cn.norvofen.bigcaption.service.upload.UploadController;
import cn.norvofen.bigcaption.service.upload.UploadListener;
import cn.norvofen.bigcaption.service.upload.UploadReceiver;
import cn.norvofen.bigcaption.utils.AppPreferences;
import cn.norvofen.bigcaption.utils.AppUtils;
import cn.norvofen.bigcaption.utils.TextTruncator;
import cn.norvofen.bigcaption.utils.WebUrlBuilder;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;

/**
 * 官方作品征集页。
 * The extra videoUriStr is the path of the video just exported. When the page asks for the file
 * (huiying://feedBackUploadFile, as on the feedback page) that video is uploaded and the page gets
 * setFeedBackUploadFileInfo(fileId, name); other page actions go through UriRouter.
 */
public class CollectWorksActivity extends BaseWebViewActivity {

    public static final String EXTRA_VIDEO_URI_STR = "videoUriStr";

    /**
     * Passed as the last argument of startUpload for every upload from this page.
     */
    private static final int CHUNK_SIZE_MB = 500;

    private String videoPath;
    /**
     * Created in onCreate and used until onDestroy, so it exists before the page can request an
     * upload.
     */
    private UploadController uploadController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banner_web_view);

        initViews(View.NO_ID, R.id.toolbar_title, R.id.webview_banner);
        // The layout is shared with the banner page; its share button is hidden because this page
        // has no share action.
        findViewById(R.id.iv_banner_share).setVisibility(View.GONE);
        videoPath = getIntent().getStringExtra(EXTRA_VIDEO_URI_STR);

        uploadController = new UploadController(this);
        uploadController.setCallback(new UploadListener() {
            @Override
            public void onStatusChanged(int status, String responseInfo) {
                // Only completed and failed statuses act; any other status, a cancel or a progress
                // update is ignored here.
                if (status == UploadReceiver.STATUS_COMPLETED) {
                    onUploaded(responseInfo);
                } else if (status == UploadReceiver.STATUS_FAILED) {
                    Toast.makeText(CollectWorksActivity.this, R.string.failed, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onProgress(int progress) {
            }
        });

        webView.setWebViewClient(webViewClient);
        webView.loadUrl(WebUrlBuilder.getCollectUrl());

        setCanResume(false);
    }

    private void uploadVideo() {
        // A missing extra or a file deleted since export gives a failure toast instead of an
        // upload attempt.
        if (videoPath == null || !new File(videoPath).exists()) {
            Toast.makeText(this, R.string.failed, Toast.LENGTH_SHORT).show();
            return;
        }
        uploadController.startUpload(this, videoPath, 1, CHUNK_SIZE_MB);
    }

    private void onUploaded(String fileInfoJson) {
        // The dialog is dismissed first so it closes on success and on an unusable response alike.
        uploadController.dismissDialog();
        FileInfoEntity fileInfo;
        try {
            // A null response and malformed JSON both end as null, which, like a parsed entity
            // without an id, leads to the toast below.
            fileInfo = fileInfoJson == null ? null : new Gson().fromJson(fileInfoJson, FileInfoEntity.class);
        } catch (JsonSyntaxException e) {
            fileInfo = null;
        }
        if (fileInfo == null || fileInfo.getId() == null || webView == null) {
            Toast.makeText(this, R.string.failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // escape backslashes and quotes so the name stays one JavaScript string
        String name = new File(videoPath).getName().replace("\\", "\\\\").replace("'", "\\'");
        // For example a file named it's.mp4 reaches the page as 'it\'s.mp4', keeping the call's
        // string intact.
        webView.loadUrl("javascript:setFeedBackUploadFileInfo('" + fileInfo.getId() + "', '" + name + "')");
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered before super.onDestroy so no upload status reaches the
        // destroyed activity.
        uploadController.unregisterReceiver(this);
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private boolean handleUrl(Uri uri) {
        // The scheme must be huiying and the string left after TextTruncator.stripTenChars must
        // start with feedBackUploadFile; returning true keeps the WebView from trying to load this
        // custom address.
        if ("huiying".equals(uri.getScheme())
                && TextTruncator.stripTenChars(uri.toString()).startsWith("feedBackUploadFile")) {
            uploadVideo();
            return true;
        }
        // Any other address goes to UriRouter; a false result falls through to the default WebView
        // handling.
        return UriRouter.handleUri(this, uri);
    }

    private final WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!isFinishing()) {
                loadingDialog.show();
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (!isFinishing()) {
                loadingDialog.dismiss();
            }
            // a page on another host does not get the login information
            if (!TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(WebUrlBuilder.getCollectUrl()).getHost())) {
                return;
            }
            // The host check above compares with the collection url itself, so pages on other
            // hosts never get the token.
            String infoQuery = AppUtils.getInfoQuery(Application.appContext);
            String token = AppPreferences.getInstance(getApplicationContext()).getUserToken();
            view.loadUrl("javascript:setRequestHeader('" + infoQuery + "', '2', '" + token + "')");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(Uri.parse(url)) || super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overloads share handleUrl so WebView versions calling either one route links
            // the same way.
            return handleUrl(request.getUrl()) || super.shouldOverrideUrlLoading(view, request);
        }
    };
}
