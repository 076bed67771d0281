/*
 * Shows a promotional web page in a WebView and optionally lets the user share its address as
 * plain text. The toolbar title is the ACTIVITY_NAME extra when given, otherwise the page title
 * that BaseWebViewActivity fills in. A WebViewClient shows loadingDialog while a page loads, and
 * once a page on the same host as the starting url finishes, it calls the page's setRequestHeader
 * JavaScript function with the device info query and the user token. Every intercepted link is
 * offered first to UriRouter together with vipParams, so onCreate fills vipParams and sets the
 * client before loading url.
 */
package cn.norvofen.bigcaption.activities.webview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.utils.AppPreferences;
import cn.norvofen.bigcaption.utils.AppUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 活动页（首页轮播图、开屏广告、邀请页）。
 * Extras: URL, ACTIVITY_NAME (toolbar title; the page title when absent), share_shown (shows the
 * share button) and vip_source (the source page sent to VipActivity when the page opens it).
 */
public class BannerWebViewActivity extends BaseWebViewActivity {

    public static final String EXTRA_SHARE_SHOWN = "share_shown";
    public static final String EXTRA_VIP_SOURCE = "vip_source";
    public static final String EXTRA_ACTIVITY_NAME = "ACTIVITY_NAME";

    /**
     * Holds the ACTIVITY_NAME extra; it is both the fixed toolbar title and the share subject, and
     * null or empty means neither is used.
     */
    private String activityName;
    /**
     * Sent to UriRouter with every intercepted link; it stays empty when no vip_source extra was
     * given, so the router then gets no source page.
     */
    private final Map<String, String> vipParams = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banner_web_view);

        activityName = getIntent().getStringExtra(EXTRA_ACTIVITY_NAME);
        // Without a name the page title is shown, which BaseWebViewActivity sets on titleView
        initViews(View.NO_ID, TextUtils.isEmpty(activityName) ? R.id.toolbar_title : View.NO_ID,
                R.id.webview_banner);
        // The fixed name is set here because initViews received View.NO_ID as the title view in
        // this case and will not overwrite it.
        if (!TextUtils.isEmpty(activityName)) {
            ((TextView) findViewById(R.id.toolbar_title)).setText(activityName);
        }

        String vipSource = getIntent().getStringExtra(EXTRA_VIP_SOURCE);
        if (vipSource != null) {
            vipParams.put("extra_source_page", vipSource);
        }

        View shareButton = findViewById(R.id.iv_banner_share);
        if (getIntent().getBooleanExtra(EXTRA_SHARE_SHOWN, false)) {
            shareButton.setVisibility(View.VISIBLE);
            shareButton.setOnClickListener(v -> sharePage());
        } else {
            shareButton.setVisibility(View.GONE);
        }

        // The client is installed before loadUrl so the first page already gets the loading dialog
        // and the setRequestHeader call.
        webView.setWebViewClient(webViewClient);
        if (url != null) {
            webView.loadUrl(url);
        }

        setCanResume(false);
    }

    /**
     * 以文字分享活动页的地址
     */
    private void sharePage() {
        // Prefers the WebView's current address because the user may have followed links away from
        // the starting url; when both are null nothing is shared.
        String pageUrl = webView != null && webView.getUrl() != null ? webView.getUrl() : url;
        if (pageUrl == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // With a name the text is the name, a newline, then the address; without one the text is
        // only the address and no subject is set.
        if (!TextUtils.isEmpty(activityName)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, activityName);
            intent.putExtra(Intent.EXTRA_TEXT, activityName + "\n" + pageUrl);
        } else {
            intent.putExtra(Intent.EXTRA_TEXT, pageUrl);
        }
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow acts exactly like the back button.
        onBackPressed();
        return true;
    }

    private final WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // No dialog is shown or dismissed once the activity is finishing, since its window is
            // going away.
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
            // 活动页（如邀请页）需要登录信息; a page on another host does not get it
            if (!TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(BannerWebViewActivity.this.url).getHost())) {
                // TextUtils.equals also counts two null hosts as equal, so two host-less addresses
                // still reach the JavaScript call below.
                return;
            }
            // The page receives three string arguments in order: the info query, the constant '2'
            // and the stored token.
            String infoQuery = AppUtils.getInfoQuery(Application.appContext);
            String token = AppPreferences.getInstance(getApplicationContext()).getUserToken();
            view.loadUrl("javascript:setRequestHeader('" + infoQuery + "', '2', '" + token + "')");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A true result from UriRouter stops the WebView from loading the address; otherwise
            // the default handling decides.
            return UriRouter.handleUriWithParams(BannerWebViewActivity.this, Uri.parse(url), vipParams)
                    || super.shouldOverrideUrlLoading(view, url);
        }

        // Both overloads route the same way, so WebView versions that call either one behave
        // alike.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return UriRouter.handleUriWithParams(BannerWebViewActivity.this, request.getUrl(), vipParams)
                    || super.shouldOverrideUrlLoading(view, request);
        }
    };
}
