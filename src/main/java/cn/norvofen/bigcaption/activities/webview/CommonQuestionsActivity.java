package cn.norvofen.bigcaption.activities.webview;

import android.os.Bundle;

import cn.norvofen.bigcaption.utils.WebUrlBuilder;

/**
 * 常见问题：在 WebViewActivity 中打开问答页面。
 */
public class CommonQuestionsActivity extends WebViewActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // WebViewActivity reads the address from the intent in onCreate
        getIntent().putExtra(EXTRA_URL, WebUrlBuilder.getQaUrl());
        super.onCreate(savedInstanceState);
    }
}
