/*
 * Shows the creator cooperation page from WebUrlBuilder.getCreatorUrl in a WebView on a white
 * background. A loading dialog that cannot be cancelled stays up until a page finishes. The
 * WebView is destroyed when the activity ends.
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

public class VideoProductorCooperationActivity extends BaseActivity {

    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_productor_co);

        getWindow().setStatusBarColor(ContextCompat.getColor(VideoProductorCooperationActivity.this, R.color.colorBackgroundWhite));

        // Kept local and captured by the client, so only onPageFinished can dismiss it.
        final Dialog loadingDialog = new Dialog(VideoProductorCooperationActivity.this);
        loadingDialog.setContentView(R.layout.dialog_loading);
        loadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();

        webView = (WebView) findViewById(R.id.webview_video_productor_co);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                loadingDialog.dismiss();
            }
        });
        // A plain WebChromeClient is set alongside the client that dismisses the loading dialog.
        webView.setWebChromeClient(new WebChromeClient());
        WebViewHelper.configureWebView(webView);
        webView.setBackgroundColor(ContextCompat.getColor(VideoProductorCooperationActivity.this, android.R.color.white));
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);

        webView.loadUrl(WebUrlBuilder.getCreatorUrl());

        setPermissionState(false, false, null);
        setCanResume(false);
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed after super.onDestroy and the field is cleared.
        super.onDestroy();
        webView.destroy();
        webView = null;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
