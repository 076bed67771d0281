/*
 * Sets the toolbar title and a version line built from the version-name format string, and makes
 * the toolbar's up arrow act like back.
 */
package cn.norvofen.bigcaption.activities;

import android.os.Bundle;
import android.widget.TextView;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.utils.AppVersionUtils;

/**
 * 关于我们：应用名称和版本号。
 */
public class AboutUsActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        ((TextView) findViewById(R.id.toolbar_title)).setText(R.string.about_us_title);
        ((TextView) findViewById(R.id.tv_about_us_version)).setText(
                getString(R.string.about_us_version, AppVersionUtils.getVersionName()));

        setPermissionState(false, false, null);
        setCanResume(false);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation reuses the back behaviour, and returning true marks the event as handled.
        onBackPressed();
        return true;
    }
}
