package cn.norvofen.bigcaption.utils;

import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebViewHelper {

    /**
     * The settings the app's web pages need: JavaScript and DOM storage on, the page laid out to
     * the view's width.
     */
    public static void configureWebView(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
    }
}
