/*
 * Standalone screen that loads the URL from its intent into a WebView behind a loading dialog,
 * with a network-error layout and retry. onCreate shows the dialog and starts the load. When
 * progress reaches 100 or the page finishes, showWebView hides the dialog and reveals the page,
 * unless a main-frame host-lookup failure has set hasError and brought up the error layout. The
 * retry button reloads the page and clears the flag. An optional title extra fixes the toolbar
 * title. The DEFAULT_METHOD extra makes the finished start page receive a JavaScript call carrying
 * the info query and the user token.
 */
package cn.norvofen.bigcaption.activities.webview;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.BaseActivity;
import cn.norvofen.bigcaption.utils.AppPreferences;
import cn.norvofen.bigcaption.utils.AppUtils;
import cn.norvofen.bigcaption.utils.WebViewHelper;

public class WebViewActivity extends BaseActivity {
    private static final String TAG = "WebViewActivity";

    public static final String EXTRA_URL = "URL";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_DEFAULT_METHOD = "DEFAULT_METHOD";

    private String url;
    private WebView webView;
    private ViewGroup errorLayout;

    private TextView titleView;

    /**
     * While this is true, showWebView leaves the error layout in front even if progress later
     * reaches 100.
     */
    private boolean hasError = false;
    /**
     * True when the caller supplied a fixed title; that title then takes precedence over page
     * titles.
     */
    private boolean hasTitleExtra;
    private Dialog loadingDialog;
    private boolean useDefaultMethod;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorCaptionBlack));

        url = getIntent().getStringExtra(EXTRA_URL);
        titleView = findViewById(R.id.toolbar_title);

        loadingDialog = new Dialog(this);
        loadingDialog.setContentView(R.layout.dialog_loading);
        loadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();
        errorLayout = findViewById(R.id.layout_network_error);
        errorLayout.setVisibility(View.GONE);
        // Retry reloads the start URL and clears hasError before the next finish, so showWebView
        // can reveal the page again.
        findViewById(R.id.tv_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.loadUrl(url);
                errorLayout.setVisibility(View.GONE);
                hasError = false;
            }
        });

        webView = findViewById(R.id.webview_qa);
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Reaching 100 percent reveals the page just as onPageFinished does, whichever
                // comes first; the second call repeats the same visibility changes.
                if (newProgress == 100) {
                    showWebView(view);
                }
            }
        });
        WebViewHelper.configureWebView(webView);
        webView.setBackgroundColor(ContextCompat.getColor(this, android.R.color.black));
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);
        // hasTitleExtra and useDefaultMethod are assigned after loading starts. The page callbacks
        // arrive later on the main thread, after onCreate returns, so they see the final values.
        webView.loadUrl(url);
        webView.clearHistory();
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                showWebView(view);

                // Runs only when the finished URL exactly equals the start URL, so redirects and
                // later navigations skip it. It calls the page's setRequestHeader function with
                // the info query, a fixed second argument and the stored token.
                if (useDefaultMethod && url.equals(WebViewActivity.this.url)) {
                    String action = AppUtils.getInfoQuery(Application.appContext);
                    String testToken = AppPreferences.getInstance(getApplicationContext()).getUserToken();
                    webView.loadUrl("javascript:setRequestHeader('" + action + "', '2', '" + testToken + "')");
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only a DNS failure of the main document switches to the error screen. Other
                // errors and subresource failures leave the page showing.
                if (request.isForMainFrame() && error.getErrorCode() == WebViewClient.ERROR_HOST_LOOKUP) {
                    hasError = true;
                    loadingDialog.dismiss();
                    webView.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        if (getIntent().hasExtra(EXTRA_TITLE)) {
            hasTitleExtra = true;
            titleView.setText(getIntent().getStringExtra(EXTRA_TITLE));
        } else {
            hasTitleExtra = false;
        }

        // The extra's presence alone turns the behaviour on; its value is never read.
        useDefaultMethod = getIntent().hasExtra(EXTRA_DEFAULT_METHOD);

        setPermissionState(false, false, null);
        setCanResume(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        webView.destroy();
        webView = null;
    }

    @Override
    public void onPause(){
        // Timers pause for every WebView in the process, not just this one.
        if (webView!=null){
            webView.pauseTimers();
        }
        super.onPause();
    }

    @Override
    public void onResume(){
        if (webView!=null){
            webView.resumeTimers();
        }
        super.onResume();
    }

    /**
     * Does nothing while hasError is set. Otherwise it dismisses the dialog, shows the page title
     * unless a fixed title was given, and puts the WebView in front of the error layout.
     */
    private void showWebView(WebView view) {
        if (!hasError) {
            loadingDialog.dismiss();
            if (!hasTitleExtra) {
                titleView.setText(view.getTitle());
            }
            webView.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed(){
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
