/*
 * Shows a template store page in a WebView and lets the page install template packages. Navigating
 * to bpcts.html records the template id from the link. When that page finishes, changeBpctsState
 * tells it whether TemplateManager already holds the package. A huiying link with a package
 * address and id starts a DownloadTemplateTask, which downloads, unpacks and reloads templates off
 * the main thread, then reports the outcome to the page. On leaving, the caller gets RESULT_OK
 * with an ID extra holding the last successfully downloaded id, or null.
 */
package cn.norvofen.bigcaption.activities.webview;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.BaseActivity;
import cn.norvofen.bigcaption.models.RemoteTemplatePackage;
import cn.norvofen.bigcaption.utils.TemplateFiles;
import cn.norvofen.bigcaption.utils.TemplateManager;
import cn.norvofen.bigcaption.utils.WebViewHelper;

import java.io.File;

public class TemplateWebViewActivity extends BaseActivity {
    
    public static final String URL_KEY = "URL";
    public static final String BPCTS_PAGE_NAME = "bpcts.html";

    private String url;

    /**
     * Id of the bpcts.html page being navigated to; cleared by any other http(s) navigation and
     * read in onPageFinished.
     */
    private String templateId = null;
    /**
     * Set together with downloadedTemplateId only after a successful download; returnResult sends
     * the id only while this is true.
     */
    private boolean templateDownloaded = false;
    private String downloadedTemplateId = null;

    private WebView webView;
    private Dialog loadingDialog;
    private TextView titleView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template_web_view);
        
        getWindow().setStatusBarColor(ContextCompat.getColor(TemplateWebViewActivity.this, R.color.colorCaptionBlack));
        
        url = getIntent().getStringExtra(URL_KEY);
        titleView = (TextView) findViewById(R.id.toolbar_title);

        loadingDialog = new Dialog(TemplateWebViewActivity.this);
        loadingDialog.setContentView(R.layout.dialog_loading_with_black_bg);
        loadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Cancelable, so the user can dismiss it during a slow load; the next page start shows it
        // again.
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(true);

        webView = (WebView) findViewById(R.id.webview);
        webView.setWebViewClient(webViewClient);
        WebViewHelper.configureWebView(webView);
        webView.setBackgroundColor(ContextCompat.getColor(TemplateWebViewActivity.this, android.R.color.black));
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);
        webView.loadUrl(url);
    }
    
    @Override
    public void onDestroy() {
        // The content is blanked, history cleared and the view detached from its parent before
        // destroy. The field is then nulled, which the download task checks before touching the
        // page.
        if(webView != null) {
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();

            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        // Dismissed whether or not it is showing, before super.onDestroy.
        loadingDialog.dismiss();
        super.onDestroy();
    }

    /**
     * The result is always RESULT_OK; ID is null unless a download succeeded, and a second success
     * overwrites the first id.
     */
    private void returnResult() {
        Intent intent = new Intent();
        intent.putExtra("ID", templateDownloaded ? downloadedTemplateId : null);
        setResult(RESULT_OK, intent);
    }

    @Override
    public void onBackPressed() {
        // Back walks web history first; only with no history left is the result set and the
        // activity finished.
        if(webView.canGoBack()) {
            webView.goBack();
        } else {
            returnResult();
            finish();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up finishes at once, even with web history, still setting the result.
        returnResult();
        finish();
        return true;
    }

    private WebViewClient webViewClient = new WebViewClient() {

        // Returning false lets the WebView load the page; returning true consumes the link.
        private boolean handleUrl(Uri uri) {
            String scheme = uri.getScheme();
            String path = uri.getLastPathSegment();

            // startsWith("http") matches both http and https.
            if(scheme.startsWith("http")) {
                if(path != null && path.equals(BPCTS_PAGE_NAME)) {
                    templateId = uri.getQueryParameter("id");
                } else {
                    templateId = null;
                }
                return false;
            } else if(scheme.startsWith("huiying")) {
                // huiying://<package address>&id=<template id>
                String downloadTemplateInfo = uri.toString().substring("huiying://".length());
                String strId = downloadTemplateInfo.substring(downloadTemplateInfo.lastIndexOf("&id=") + "&id=".length());
                downloadTemplateInfo = "http://" + downloadTemplateInfo.substring(0, downloadTemplateInfo.lastIndexOf("&id="));
                RemoteTemplatePackage remoteTemplatePackage = new RemoteTemplatePackage();
                // Integer.valueOf accepts only digits; other text throws NumberFormatException out
                // of this callback.
                remoteTemplatePackage.setId(Integer.valueOf(strId));
                remoteTemplatePackage.setUrl(downloadTemplateInfo);
                DownloadTemplateTask downloadTask = new DownloadTemplateTask(remoteTemplatePackage);
                // downloadId is kept as the original string and becomes the returned ID on
                // success.
                downloadTask.downloadId = strId;
                downloadTask.execute();

                return true;
            }
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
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

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if(!isFinishing()) {
                loadingDialog.show();
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Toolbar title follows the page's own title on every finish.
            titleView.setText(view.getTitle());
            if(!isFinishing()) {
                loadingDialog.dismiss();
            }
            // '1' tells the page the package is already installed, '0' that it is not; pages other
            // than bpcts.html get no call.
            if(templateId != null) {
                if(TemplateManager.getInstance().hasPackage(templateId)) {
                    view.loadUrl("javascript:changeBpctsState('1')");
                } else {
                    view.loadUrl("javascript:changeBpctsState('0')");
                }
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
        }
    };

    /**
     * One task per huiying link. Downloads run in parallel with the page, and each reports to the
     * same WebView.
     */
    public class DownloadTemplateTask extends AsyncTask<String, String, Boolean> {

        private RemoteTemplatePackage remoteTemplatePackage;
        private String downloadId;

        public DownloadTemplateTask(RemoteTemplatePackage templatePackage) {
            this.remoteTemplatePackage = templatePackage;
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public Boolean doInBackground(String... params) {
            // Runs on a worker thread; a missing file or a failed unpack returns false, and the
            // template list is reloaded only after a successful unpack.
            File bpktsFile = TemplateFiles.downloadTemplate(remoteTemplatePackage);
            if(bpktsFile != null && bpktsFile.exists()) {
                boolean success = TemplateFiles.unpackTemplate(bpktsFile.getAbsolutePath());
                if(success) {
                    TemplateManager.getInstance().loadTemplates();
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onPostExecute(Boolean success) {
            // Skips the page update when the activity was destroyed during the download.
            if(webView == null) {
                return;
            }
            if(success) {
                // The flags are updated before the page is told, so a later back or up returns
                // this id.
                templateDownloaded = true;
                downloadedTemplateId = downloadId;
                webView.loadUrl("javascript:changeBpctsState('1')");
            } else {
                webView.loadUrl("javascript:changeBpctsState('0')");
                Toast.makeText(TemplateWebViewActivity.this, getString(R.string.tips_template_download_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
