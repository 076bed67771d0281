/*
 * Shared base for screens that show a web page in a WebView. A subclass sets its layout, then
 * calls initViews with the ids of its error layout, title view and web view. That call reads the
 * URL extra, builds the loading dialog, and wires the WebView so each received page title is
 * copied into the title view. Helper methods read the bar, page and destroy query parameters of an
 * incoming Uri and open ToolbarWebViewActivity with the extra keys defined here. Lifecycle
 * overrides pause and resume the WebView timers and tear the WebView down on destroy; each of them
 * tolerates a null webView.
 */
package cn.norvofen.bigcaption.activities.webview;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.BaseActivity;
import cn.norvofen.bigcaption.utils.WebViewHelper;
import cn.norvofen.bigcaption.utils.WebUrlBuilder;

public abstract class BaseWebViewActivity extends BaseActivity {
    private static final String TAG = "BaseWebViewActivity";

    /**
     * Intent extra keys. UriRouter writes the same string values when it opens
     * ToolbarWebViewActivity.
     */
    public static final String EXTRA_URL = "URL";
    public static final String EXTRA_TOOLBAR_STATE = "toolbar_state";
    public static final String EXTRA_START_SRC = "start_src";

    /**
     * Values for the bar query parameter and the toolbar-state extra; getBarParam falls back to
     * BAR_STATE_DEFAULT.
     */
    public static final String BAR_STATE_NONE = "0";
    public static final String BAR_STATE_DEFAULT = "1";
    public static final String BAR_STATE_OTHER = "2";

    /**
     * updateDestroyFlag compares FLAG_ON, as its decimal string, with the destroy query parameter.
     */
    public static final int FLAG_OFF = 0;
    public static final int FLAG_ON = 1;

    public static final int MODE_ON = 1;
    public static final int MODE_OFF = 0;

    public String url;
    /**
     * Written only by updateDestroyFlag.
     */
    public boolean shouldDestroyWebView;

    public TextView titleView;
    public ViewGroup errorLayout;
    public Dialog loadingDialog;

    public WebView webView;

    /**
     * Touching outside does not cancel the dialog. Nothing in this class shows it.
     */
    private void initLoadingDialog() {
        loadingDialog = new Dialog(this);
        loadingDialog.setContentView(R.layout.dialog_loading);
        loadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        loadingDialog.setCanceledOnTouchOutside(false);
    }

    private void initWebView() {
        // Forwarding onReceivedTitle keeps the title view matched to whatever page is loaded. A
        // layout without a title view skips this.
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (titleView != null) {
                    titleView.setText(title);
                }
                super.onReceivedTitle(view, title);
            }
        });

        WebViewHelper.configureWebView(webView);

        webView.setBackgroundColor(ContextCompat.getColor(this, android.R.color.black));
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);
    }

    /**
     * Returns the bar parameter, or BAR_STATE_DEFAULT when it is absent. For example, ?bar=0 gives
     * "0", and a Uri without bar gives "1". Other strings pass through unchecked.
     */
    public String getBarParam(Uri uri) {
        String barParam = uri.getQueryParameter("bar");

        if (barParam == null) {
            barParam = BAR_STATE_DEFAULT;
        }

        return barParam;
    }

    /**
     * Maps the page parameter to a feedback URL. When the parameter is missing, a failure toast is
     * shown and null is returned, which openToolbarPage then ignores.
     */
    public String getPageParam(Uri uri) {
        String s = uri.getQueryParameter("page");

        if (s == null) {
            Toast.makeText(this, R.string.failed, Toast.LENGTH_SHORT).show();
            return null;
        }

        return WebUrlBuilder.getFeedbackUrlFor(s);
    }

    /**
     * Must run after the subclass sets its content view, because every view is looked up with
     * findViewById. A layout without a web view leaves webView null and skips its setup. The URL
     * is stored here but not loaded.
     */
    public void initViews(int errorLayoutRes, int titleViewRes, int webViewRes) {
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorBackground));

        url = getIntent().getStringExtra(EXTRA_URL);

        titleView = findViewById(titleViewRes);

        webView = findViewById(webViewRes);

        errorLayout = findViewById(errorLayoutRes);

        initLoadingDialog();
        if (webView != null) {
            initWebView();
        }

        setPermissionState(false, false, null);
    }

    /**
     * A true default wins only when a WebView exists; otherwise destroy=1 sets the flag, again
     * only with a WebView. Example: default false, ?destroy=1 and a WebView gives true. The same
     * case with a null webView gives false, and any other destroy value also gives false.
     */
    public void updateDestroyFlag(Uri uri, boolean shouldDestroyByDefault) {
        if (shouldDestroyByDefault) {
            if (webView != null) {
                shouldDestroyWebView = true;
                return;
            }
        }

        String destroyString = uri.getQueryParameter("destroy");
        if (destroyString != null && destroyString.equals(String.valueOf(FLAG_ON))) {
            if (webView != null) {
                shouldDestroyWebView = true;
                return;
            }
        }

        shouldDestroyWebView = false;
    }

    /**
     * A null url, such as getPageParam returns on failure, starts nothing.
     */
    public void openToolbarPage(String url, String barParam) {
        if (url == null) {
            return;
        }
        Intent intent = new Intent(this, ToolbarWebViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_TOOLBAR_STATE, barParam);
        startActivity(intent);
    }

    public void loadPage(String url) {
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    /**
     * Back first steps through the page history and leaves the activity only when no history
     * remains.
     */
    @Override
    public void onBackPressed(){
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Teardown runs before super and nulls the field, so any later call that checks webView
        // does nothing.
        if (webView != null) {
            webView.clearHistory();
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (webView != null) {
            // WebView timers are process-wide, so this also pauses JavaScript timers in any other
            // WebView of the app.
            webView.pauseTimers();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (webView != null) {
            webView.resumeTimers();
        }
        super.onResume();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves like back, so the toolbar arrow also walks the web history.
        onBackPressed();
        return true;
    }
}
