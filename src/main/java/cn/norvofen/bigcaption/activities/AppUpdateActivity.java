package cn.norvofen.bigcaption.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.utils.AppPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本更新提示。
 * The extra "app-update-info" is the data object of app/check-app-update as a JSON string:
 * isForceUpdate (1 = forced), versionName, updateContent and downloadUrl. "Update" opens the
 * download address, or the app store page when there is none. A forced update has no "later"
 * button and cannot be closed with back.
 */
public class AppUpdateActivity extends BaseActivity {

    public static final String EXTRA_APP_UPDATE_INFO = "app-update-info";

    private boolean forceUpdate;
    private String downloadUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_update);

        JSONObject info;
        try {
            String json = getIntent().getStringExtra(EXTRA_APP_UPDATE_INFO);
            info = new JSONObject(json == null ? "{}" : json);
        } catch (JSONException e) {
            info = new JSONObject();
        }
        forceUpdate = info.optInt("isForceUpdate") == 1;
        downloadUrl = info.optString("downloadUrl");

        TextView versionText = findViewById(R.id.tv_app_update_version);
        String versionName = info.optString("versionName");
        if (TextUtils.isEmpty(versionName)) {
            versionText.setVisibility(View.GONE);
        } else {
            versionText.setText(getString(R.string.app_update_version, versionName));
        }
        ((TextView) findViewById(R.id.tv_app_update_content)).setText(info.optString("updateContent"));

        findViewById(R.id.tv_app_update_now).setOnClickListener(v -> openDownload());
        View laterButton = findViewById(R.id.tv_app_update_later);
        if (forceUpdate) {
            laterButton.setVisibility(View.GONE);
        } else {
            laterButton.setOnClickListener(v -> finish());
            // 非强制更新提示的显示时间，首页据此三天内不再提示
            AppPreferences.getInstance(this).setLastNoForcedAppUpdateDialogShowTime(System.currentTimeMillis());
        }
        setFinishOnTouchOutside(!forceUpdate);

        setPermissionState(false, false, null);
        setCanResume(false);
    }

    private void openDownload() {
        Uri uri = TextUtils.isEmpty(downloadUrl)
                ? Uri.parse("market://details?id=" + getPackageName())
                : Uri.parse(downloadUrl);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.app_update_no_app, Toast.LENGTH_SHORT).show();
            return;
        }
        // A forced update stays on screen until the new version is installed
        if (!forceUpdate) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (!forceUpdate) {
            super.onBackPressed();
        }
    }
}
