/*
 * Shows a URL in a WebView under a toolbar, with the toolbar style chosen by the toolbar_state
 * extra. The client lets only http and https links load and consumes any other scheme. The loading
 * dialog shown at start is dismissed when a page finishes.
 */
package cn.norvofen.bigcaption.activities.webview;

import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import cn.norvofen.bigcaption.R;

public class ToolbarWebViewActivity extends BaseWebViewActivity {

    /**
     * True only for toolbar state "2"; up then closes the activity instead of going back.
     */
    private boolean showCloseIcon;

    private void initWebView() {
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Dismissed on every page finish; this class shows the dialog only once, in
                // onCreate.
                loadingDialog.dismiss();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The default implementation forwards to the String overload, so the scheme filter
                // below also applies here.
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A null URL is left to the WebView.
                if (url == null) {
                    return false;
                }
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    return super.shouldOverrideUrlLoading(view, url);
                }
                // Any non-web scheme is consumed and not loaded.
                return true;
            }
        });
    }

    /**
     * A null state counts as "0", which hides the layout. "2" puts a close icon on the toolbar
     * inside that layout and routes it to onSupportNavigateUp. Any other value leaves the layout
     * visible with its default icon.
     */
    private void applyToolbarState(String type) {
        showCloseIcon = false;
        if(errorLayout != null)
            errorLayout.setVisibility(View.VISIBLE);
        if(type == null) {
            type = "0";
        }
        if(!type.equals("0")) {
            if(type.equals("2")) {
                if (errorLayout != null) {
                    Toolbar toolbar = (Toolbar) errorLayout.findViewById(R.id.toolbar);
                    toolbar.setNavigationIcon(R.drawable.popup_cancel);
                    toolbar.setNavigationOnClickListener(v -> onSupportNavigateUp());
                    errorLayout.setVisibility(View.VISIBLE);
                    showCloseIcon = true;
                }
            }
        } else {
            if(errorLayout != null) {
                errorLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar_web_view_activtiy);

        String type = getIntent().getStringExtra("toolbar_state");
        initViews(R.id.layout_toolbar, R.id.toolbar_title, R.id.webview_my_feedback);
        // The client is set before loadUrl, so the first page's finish dismisses the loading
        // dialog.
        initWebView();
        applyToolbarState(type);

        webView.loadUrl(url);

        loadingDialog.show();

        setPermissionState(false, false, null);

        setCanResume(false);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // With the close icon, up finishes directly; otherwise it behaves like back.
        if(showCloseIcon) {
            finish();
        } else {
            onBackPressed();
        }
        return true;
    }
}
