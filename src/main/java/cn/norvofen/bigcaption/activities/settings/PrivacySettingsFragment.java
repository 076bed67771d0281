/*
 * Privacy settings panel that shows the storage permission state and has three click targets. The
 * allow row asks for the storage permission. The detail link opens a web page about permissions.
 * The delete-account row opens an account-destroy web page. onResume refreshes the state text and
 * colour from the inherited mHasStoragePermission flag. It shows the delete-account row only when
 * AppUtils.isPathAllowed accepts Application.appPath and the user id is positive.
 */
package cn.norvofen.bigcaption.activities.settings;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.main.BasePermissionFragment;
import cn.norvofen.bigcaption.activities.webview.WebViewActivity;
import cn.norvofen.bigcaption.manager.AccountManager;
import cn.norvofen.bigcaption.utils.AppUtils;
import cn.norvofen.bigcaption.utils.WindowUtils;
import cn.norvofen.bigcaption.utils.WebUrlBuilder;

public class PrivacySettingsFragment extends BasePermissionFragment implements View.OnClickListener {

    /**
     * Tag that SettingsActivity uses both to add this fragment and to find it again.
     */
    public static final String TAG = "PrivacySettingsFragment";

    private TextView storageStateView;
    private View deleteAccountLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_privacy_settings, container, false);
        bindViews(view);
        return view;
    }

    private void bindViews(final View view) {
        storageStateView = view.findViewById(R.id.tv_storage_permission_state);
        deleteAccountLayout = view.findViewById(R.id.layout_delete_account);

        deleteAccountLayout.setOnClickListener(this);
        view.findViewById(R.id.layout_allow_storage).setOnClickListener(this);
        view.findViewById(R.id.tv_check_tv_check_detail_storage).setOnClickListener(this);

        // The first matching state wins: a selected view takes the first colour, and the empty
        // state set matches every other case. onResume later replaces this with a single resolved
        // colour.
        int[][] states = new int[][]{new int[]{android.R.attr.state_selected}, new int[]{}};
        ColorStateList colorStateList = new ColorStateList(states,
                new int[]{R.color.colorNorvoFenPink, R.color.colorTextGrayThirteen});
        storageStateView.setTextColor(colorStateList);
    }

    @Override
    public void onClick(View view) {
        // Clicks that arrive while no activity is attached are dropped, because each branch needs
        // the activity as the intent's context.
        if (getActivity() == null) {
            return;
        }

        final int id = view.getId();
        // One Intent is built up front and filled in by whichever branch matches; for an id that
        // matches no branch it stays unused.
        Intent intent = new Intent();

        if (id == R.id.layout_allow_storage) {
            requestStoragePermission();
        } else if (id == R.id.tv_check_tv_check_detail_storage) {
            intent.setClass(getActivity(), WebViewActivity.class);
            // The page address goes under "URL" and the heading under "title", the same keys used
            // by the other web launches in these screens.
            intent.putExtra("URL", WebUrlBuilder.getPermissionsDetailUrl());
            intent.putExtra("title", getString(R.string.text_read_storage_and_write_storage));
            startActivity(intent);
        } else if (id == R.id.layout_delete_account) {
            WindowUtils.ignoreIfEmpty("clickCancellationOfAccount");
            intent.setClass(getActivity(), WebViewActivity.class);
            intent.putExtra("URL", WebUrlBuilder.getAccountDestroyUrl());
            intent.putExtra("title", getString(R.string.text_delete_account));
            // Only the account-deletion launch adds the DEFAULT_METHOD flag.
            intent.putExtra("DEFAULT_METHOD", true);
            startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the label follows the inherited permission flag each time the
        // fragment comes back into view.
        storageStateView.setSelected(mHasStoragePermission);

        storageStateView.setText(
                mHasStoragePermission ? R.string.text_have_granted : R.string.text_to_setting_permission);
        storageStateView.setTextColor(mHasStoragePermission
                ? getResources().getColor(R.color.colorNorvoFenPink)
                : getResources().getColor(R.color.colorTextGrayThirteen));

        // Both conditions must hold. For example, a user id of 0 hides the row even when the path
        // check passes.
        if (AppUtils.isPathAllowed(Application.appPath) && AccountManager.userId > 0L) {
            deleteAccountLayout.setVisibility(View.VISIBLE);
        } else {
            deleteAccountLayout.setVisibility(View.GONE);
        }
    }
}
