/*
 * Shows the details of one personal-information entry that the list screen passes in as a
 * Serializable intent extra. The activity reads the item and finishes at once if it is missing.
 * Otherwise it fills the toolbar title and each labelled value view from the item's getters. The
 * collection status takes both its text and its colour from isCollected. Up navigation is routed
 * to the normal back action.
 */
package cn.norvofen.bigcaption.activities.settings;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.BaseActivity;
import cn.norvofen.bigcaption.privacy.PersonalInfoItem;

/**
 * 个人信息详情页面
 */
public class PersonalInfoDetailActivity extends BaseActivity {

    /**
     * Intent extra key for the PersonalInfoItem. PersonalInfoListActivity uses this same constant
     * when it starts this screen.
     */
    public static final String EXTRA_PERSONAL_INFO = "extra_personal_info";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_info_detail);
        setPermissionState(false, false, null);
        setCanResume(false);

        // With no item there is nothing to show, so the activity closes before it touches any
        // view.
        PersonalInfoItem item = (PersonalInfoItem) getIntent().getSerializableExtra(EXTRA_PERSONAL_INFO);
        if (item == null) {
            finish();
            return;
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The action bar title is cleared so that only the custom toolbar_title view shows the
            // item name.
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(item.getName());

        setValueText(R.id.tv_personal_info_name_value, item.getName());
        setValueText(R.id.tv_personal_info_purpose_value, item.getPurpose());
        setValueText(R.id.tv_personal_info_scene_value, item.getScene());
        setValueText(R.id.tv_personal_info_types_value, item.getInfoTypes());
        setValueText(R.id.tv_personal_info_collect_method_value, item.getCollectMethod());

        TextView statusView = (TextView) findViewById(R.id.tv_personal_info_collect_status_value);
        statusView.setText(item.isCollected() ? R.string.text_personal_info_collected
                : R.string.text_personal_info_not_collected);
        statusView.setTextColor(androidx.core.content.ContextCompat.getColor(this,
                item.isCollected() ? R.color.colorNorvoFenPink : R.color.colorAboutUsTextGray));

        // Content is shown only for a collected item with non-null, non-empty content. For
        // example, a collected item with empty content, or an uncollected item that has content,
        // both show the no-content string.
        String content = item.isCollected() && item.getContent() != null && !item.getContent().isEmpty()
                ? item.getContent()
                : getString(R.string.text_personal_info_no_content);
        setValueText(R.id.tv_personal_info_content_value, content);
    }

    /**
     * Writes one value into the TextView found by id; the view is looked up again on every call.
     */
    private void setValueText(int id, String value) {
        TextView textView = (TextView) findViewById(id);
        textView.setText(value);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
