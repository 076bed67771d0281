/*
 * Shows one fixed web page full screen: the OCR page when the extra_recognition_type extra is 5,
 * otherwise the intro page. A loading dialog that cannot be cancelled covers the screen until the
 * first page finishes. The WebView is destroyed when the activity ends.
 */
package cn.norvofen.bigcaption.activities.webview;

import android.app.Dialog;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.BaseActivity;
import cn.norvofen.bigcaption.utils.WebViewHelper;
import cn.norvofen.bigcaption.utils.WebUrlBuilder;

public class HuiYingWebActivity extends BaseActivity {

    private WebView webView;
    private Dialog loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hui_ying_web);

        getWindow().setStatusBarColor(ContextCompat.getColor(HuiYingWebActivity.this, R.color.colorFullBlack));

        // Not cancelable by back or outside touch, so it disappears only when a page finishes or
        // in onDestroy.
        loadingDialog = new Dialog(HuiYingWebActivity.this);
        loadingDialog.setContentView(R.layout.dialog_loading);
        loadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();

        webView = (WebView) findViewById(R.id.wv_web_huiying);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                loadingDialog.dismiss();
            }
        });
        webView.setWebChromeClient(new WebChromeClient());
        WebViewHelper.configureWebView(webView);
        webView.setBackgroundColor(ContextCompat.getColor(HuiYingWebActivity.this, android.R.color.black));
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);
        // Any value other than 5, including the default 0 when the extra is missing, loads the
        // intro page.
        int type = getIntent().getIntExtra("extra_recognition_type", 0);
        if(type == 5) {
            webView.loadUrl(WebUrlBuilder.getOcrUrl());
        } else {
            webView.loadUrl(WebUrlBuilder.getIntroUrl());
        }

        setCanResume(false);
    }

    @Override
    public void onDestroy() {
        // The dialog is dismissed before super.onDestroy, so no showing dialog outlives the
        // activity window.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
        // The WebView is destroyed after super.onDestroy and the field is cleared, so the view is
        // not used again.
        webView.destroy();
        webView = null;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
