/*
 * Shows one third-party SDK's details from a Serializable intent extra and finishes at once if the
 * extra is missing. Plain fields are written into labelled value views. The website and
 * privacy-policy links are either hidden when empty, or shown as text that opens WebViewActivity
 * with the SDK name as the page title.
 */
package cn.norvofen.bigcaption.activities.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.BaseActivity;
import cn.norvofen.bigcaption.activities.webview.WebViewActivity;
import cn.norvofen.bigcaption.privacy.ThirdPartySdkInfo;

/**
 * 第三方 SDK 详情页面
 */
public class ThirdPartySdkDetailActivity extends BaseActivity {

    /**
     * Intent extra key for the ThirdPartySdkInfo; ThirdPartySdkListActivity uses this same
     * constant when it starts this screen.
     */
    public static final String EXTRA_SDK_INFO = "extra_sdk_info";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_third_party_sdk_detail);
        setPermissionState(false, false, null);
        setCanResume(false);

        // With no info there is nothing to show, so the activity closes before setting up any
        // view.
        ThirdPartySdkInfo info = (ThirdPartySdkInfo) getIntent().getSerializableExtra(EXTRA_SDK_INFO);
        if (info == null) {
            finish();
            return;
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(info.getName());

        setValueText(R.id.tv_sdk_name_value, info.getName());
        setValueText(R.id.tv_sdk_company_value, info.getCompany());
        setValueText(R.id.tv_sdk_purpose_value, info.getPurpose());
        setValueText(R.id.tv_sdk_scene_value, info.getScene());
        setValueText(R.id.tv_sdk_personal_info_value, info.getPersonalInfo());
        setValueText(R.id.tv_sdk_collect_method_value, info.getCollectMethod());

        // Both links pass the SDK name, so the web page heading is the SDK name and not the link
        // address.
        bindLink(R.id.tv_sdk_official_website_value, info.getOfficialWebsiteUrl(), info.getName());
        bindLink(R.id.tv_sdk_privacy_url_value, info.getPrivacyUrl(), info.getName());
    }

    private void setValueText(int id, String value) {
        TextView textView = (TextView) findViewById(id);
        textView.setText(value);
    }

    /**
     * Shows url as clickable text that opens it in WebViewActivity under the "URL" and "title"
     * extras.
     */
    private void bindLink(int id, final String url, final String title) {
        final TextView textView = (TextView) findViewById(id);
        // A null or empty address hides the view entirely and sets no click listener, so it leaves
        // no blank, tappable row.
        if (url == null || url.isEmpty()) {
            textView.setVisibility(View.GONE);
            return;
        }

        textView.setText(url);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ThirdPartySdkDetailActivity.this, WebViewActivity.class);
                intent.putExtra("URL", url);
                intent.putExtra("title", title);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
