/*
 * Hosts the feedback pages in a WebView and connects them to native code through javascript: calls
 * and huiying-scheme links. Page loads show and hide a loading dialog. When the feedback list or
 * feedback form finishes loading, the page gets the app info string, a fixed '2' and the user
 * token; the message page also gets the feedback id and start source, and a keyboard listener is
 * attached to it. A video chosen in ChooseVideoActivity comes back in onActivityResult and is
 * passed to the page. An upload id that is still positive at destroy time is deleted through a
 * DeleteFileEvent, unless the page reported success first.
 */
package cn.norvofen.bigcaption.activities.webview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.choosevideo.ChooseVideoActivity;
import cn.norvofen.bigcaption.activities.login.OneKeyLoginActivity;
import cn.norvofen.bigcaption.event.DeleteFileEvent;
import cn.norvofen.bigcaption.utils.AppPreferences;
import cn.norvofen.bigcaption.utils.AppUtils;
import cn.norvofen.bigcaption.utils.TextTruncator;
import cn.norvofen.bigcaption.utils.WebUrlBuilder;

import org.greenrobot.eventbus.EventBus;

public class FeedbackWebViewActivity extends BaseWebViewActivity {

    private static final String TAG = "FeedbackWebViewActivity";
    public static final String FEEDBACK_ID_KEY = "feedback_id";
    /**
     * Id of the video handed to the page; onDestroy deletes only ids above zero, so 0 (extra
     * missing) and -1 are kept.
     */
    private long uploadFileId;
    /**
     * Read from the start_src extra, default 0. While it is 1, a back press with no history goes
     * to the page's back() instead of closing. It is reset to 0 after that, or when history is
     * cleared.
     */
    private int startSrc;
    /**
     * When true, onActivityResult ignores every result.
     */
    private boolean activityRestored = false;
    /**
     * Set only by the feedBackSuccess link; keeps onDestroy from deleting the upload.
     */
    private boolean feedbackSubmitted = false;
    /**
     * Sent to the message page; starts as the intent extra and is replaced by the id parameter of
     * an openWebViewPage link.
     */
    private String feedbackId;
    /**
     * Last keyboard state sent to the page, so changeWindowSize runs only when the state changes.
     */
    private boolean keyboardVisible;
    /**
     * Kept so a later registration can remove the previous listener.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener;

    /**
     * A non-empty token, or a null one since "".equals(null) is false, opens the video picker with
     * request code 8, which onActivityResult checks for. Only an empty token opens the login
     * screen in a new task, with no result expected.
     */
    private void chooseVideoOrLogin() {
        if(!"".equals(AppPreferences.getInstance(getApplicationContext()).getUserToken())) {
            Intent intent = new Intent(FeedbackWebViewActivity.this, ChooseVideoActivity.class);
            intent.putExtra("EXTRA_PURPOSE", 1);
            startActivityForResult(intent, 8);
        } else {
            Intent intent = new Intent(FeedbackWebViewActivity.this, OneKeyLoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Takes the reference height once, when the message page finishes, and switches the window to
     * resize mode so the visible frame shrinks with the keyboard. Example: height 2000 px and
     * visible bottom 1200 px give 800; if dp_60 resolves to 180 px, the page gets
     * changeWindowSize('1'). A later bottom of 2000 gives 0 and sends '0'.
     */
    private void registerKeyboardListener() {
        final View decorView = getWindow().getDecorView();
        final int decorViewOriginHeight = decorView.getHeight();

        // Reset so the first keyboard opening on a freshly loaded page is reported.
        keyboardVisible = false;

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // onPageFinished calls this on every load of the message page; removing the old listener
        // stops listeners piling up and each sending its own script.
        if (keyboardListener != null) {
            decorView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
        }
        keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Nothing is sent while webView is null.
                if(webView == null) return;

                // 判断窗口可见区域大小
                Rect rect = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                // 如果窗口原高度与可见区域底部的差值大于 dp_60，则表示软键盘显示中，否则软键盘为隐藏状态。
                int heightDifference = decorViewOriginHeight - rect.bottom;
                boolean onlyKeyboardIsVisible = (heightDifference > getResources().getDimension(R.dimen.dp_60));
                if(onlyKeyboardIsVisible) {
                    if (!keyboardVisible) {
                        keyboardVisible = true;
                        webView.loadUrl("javascript:changeWindowSize('1')");
                    }
                } else {
                    if (keyboardVisible) {
                        keyboardVisible = false;
                        webView.loadUrl("javascript:changeWindowSize('0')");
                    }
                }
            }
        };
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 8 with RESULT_OK is handled.
        if(!activityRestored) {
            if (requestCode == 8) {
                if (resultCode == RESULT_OK) {
                    uploadFileId = data.getLongExtra("extra_file_id", 0);
                    String fileName = data.getStringExtra("extra_video_name");
                    // escape backslashes and quotes so the name stays one JavaScript string
                    String escapedName = fileName == null ? null : fileName.replace("\\", "\\\\").replace("'", "\\'");

                    // Backslashes are doubled before quotes are escaped, so the backslash added
                    // for a quote is not doubled again: it's becomes it\'s and a\b becomes a\\b.
                    // The id is sent as a quoted string too.
                    webView.loadUrl("javascript:setFeedBackUploadFileInfo('" + uploadFileId + "', '" + escapedName + "')");

                    // a negative id keeps onDestroy from deleting the uploaded file
                    if (webView.getUrl() == null || webView.getUrl().equals(WebUrlBuilder.getMessageUrl())) {
                        uploadFileId = -1;
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Fires only once per start: startSrc is cleared, so the next back press with no history
        // closes the activity.
        if(startSrc == 1 && webView != null && webView.canGoBack() == false) {
            webView.loadUrl("javascript:back()");
            startSrc = 0;
            loadingDialog.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_webview);

        // A fresh start keeps activityRestored false.
        if(savedInstanceState != null) {
            activityRestored = savedInstanceState.getBoolean("ACTIVITY_RESTORED");
        }

        initViews(-1, -1, R.id.webview_qa);

        // Read after initViews and before the first load, so onPageFinished can forward both
        // values to the message page.
        startSrc = getIntent().getIntExtra("start_src", 0);
        feedbackId = getIntent().getStringExtra(FEEDBACK_ID_KEY);

        webView.loadUrl(url);
        webView.setWebViewClient(webViewClient);
        loadingDialog.show();

        setCanResume(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Upload is kept after a successful submit; otherwise any positive id is posted for
        // deletion on the default EventBus.
        if(!feedbackSubmitted) {
            if (uploadFileId > 0) {
                EventBus.getDefault().post(new DeleteFileEvent(uploadFileId));
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if(!isFinishing()) {
                loadingDialog.show();
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if(!isFinishing()) {
                loadingDialog.dismiss();
            }

            String appVersion = AppUtils.getInfoQuery(Application.appContext);
            String token = AppPreferences.getInstance(getApplicationContext()).getUserToken();
            // Exact string comparison with the builder's addresses; any other page gets no header
            // script.
            if(url.equals(WebUrlBuilder.getFeedbackListUrl()) || url.equals(WebUrlBuilder.getFeedbackUrl())) {
                String javascript = "javascript:setRequestHeader('" + appVersion + "', '2', '" + token + "')";
                webView.loadUrl(javascript);
            } else if(url.equals(WebUrlBuilder.getMessageUrl())) {
                // Runs on every finish of the message page, which also refreshes the reference
                // height.
                registerKeyboardListener();
                String javascript = "javascript:setRequestHeader('" + appVersion + "', '2', '" + token + "', '" + feedbackId + "', '" + startSrc + "')";
                webView.loadUrl(javascript);
            }
            // Clears history once after the load that follows the inherited flag being set, so
            // canGoBack turns false and onBackPressed takes the closing path. The flag is reset so
            // later loads keep their history.
            if(shouldDestroyWebView) {
                webView.clearHistory();
                startSrc = 0;
                shouldDestroyWebView = false;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Both overloads feed the same handleUrl, so a link is treated the same whichever one
            // the platform calls.
            if(handleUrl(Uri.parse(url))) {
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if(handleUrl(request.getUrl())) {
                return true;
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

        // UriRouter gets the first chance. A link without a scheme is left to the WebView, and
        // non-huiying schemes return false so the WebView loads them.
        private boolean handleUrl(Uri uri) {
            if (UriRouter.handleUri(FeedbackWebViewActivity.this, uri)) {
                return true;
            }

            String scheme = uri.getScheme();
            if (scheme == null) {
                return false;
            }

            // Every huiying link is consumed and never loaded, unknown commands included; those
            // show the version-too-low tip.
            if (scheme.startsWith("huiying")) {
                String schema = TextTruncator.stripTenChars(uri.toString());

                if (schema.startsWith("feedBackSuccess")) {
                    Toast.makeText(FeedbackWebViewActivity.this, getString(R.string.submit_success), Toast.LENGTH_SHORT).show();
                    // Set before finish so the onDestroy that follows keeps the upload.
                    feedbackSubmitted = true;
                    finish();
                } else if (schema.startsWith("pageError")) {
                    // page errors are ignored here
                } else if (schema.startsWith("backPage")) {
                    onBackPressed();
                } else if (schema.startsWith("openWebViewPage")) {
                    // The id parameter may be absent, leaving feedbackId null for the next message
                    // page.
                    feedbackId = uri.getQueryParameter("id");
                    loadPage(getPageParam(uri));
                    loadingDialog.show();
                    updateDestroyFlag(uri, false);
                } else {
                    Toast.makeText(FeedbackWebViewActivity.this, R.string.tips_app_version_lower, Toast.LENGTH_SHORT).show();
                }
                return true;
            }
            return false;
        }
    };
}
