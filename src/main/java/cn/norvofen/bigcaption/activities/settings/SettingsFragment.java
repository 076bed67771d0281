/*
 * Builds the settings screen and sends taps on its rows to screens, web pages or collaborators.
 * onCreateView inflates the layout, and setupViews registers this fragment as the click listener
 * for every row and hides the account-only rows when there is no user. onClick picks an action by
 * view id. Most rows start an activity. Check-updates is handed to the presenter, which
 * SettingsPresenter's constructor injects through setPresenter. Privacy-settings is handed to an
 * optional ResultCallback set through setViewModel.
 */
package cn.norvofen.bigcaption.activities.settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.clipvideo.vm.ResultCallback;
import cn.norvofen.bigcaption.activities.login.ResetPasswordActivity;
import cn.norvofen.bigcaption.activities.webview.WebViewActivity;
import cn.norvofen.bigcaption.utils.AppPreferences;
import cn.norvofen.bigcaption.utils.WebUrlBuilder;

public class SettingsFragment extends Fragment implements PrivacySettingsContract.PrivacySettingsView, View.OnClickListener {
    private static final String TAG = "SettingsFragment";

    /**
     * Inflated in onCreateView and read by setupViews to find each row, so it is null until the
     * view has been created.
     */
    private View rootView;

    /**
     * Set by setPresenter; SettingsPresenter's constructor calls that with itself.
     */
    private PrivacySettingsContract.PrivacySettingsPresenter presenter;
    /**
     * Optional; while it is null, tapping the privacy-settings row does nothing.
     */
    private ResultCallback viewModel;

    /**
     * Must run after rootView is inflated. If there is no host activity it returns early and no
     * row gets a listener.
     */
    private void setupViews() {
        if (getActivity() == null) return;

        rootView.findViewById(R.id.cl_personal_reset_password).setOnClickListener(this);
        rootView.findViewById(R.id.cl_personal_user_service).setOnClickListener(this);
        rootView.findViewById(R.id.cl_personal_privacy_policy).setOnClickListener(this);
        rootView.findViewById(R.id.cl_personal_check_updates).setOnClickListener(this);
        rootView.findViewById(R.id.cl_personal_privacy_settings).setOnClickListener(this);
        rootView.findViewById(R.id.cl_personal_info_collect).setOnClickListener(this);
        rootView.findViewById(R.id.cl_app_permission_application).setOnClickListener(this);
        rootView.findViewById(R.id.cl_third_party_info_share).setOnClickListener(this);
        ((TextView) rootView.findViewById(R.id.tv_version_code)).setText("V2.3.13");

        // Hide account-only entries when no user is logged in
        long uid = AppPreferences.getInstance(getContext()).getUserId();
        // A stored user id of zero or below counts as logged out: with uid 0 the user-id and
        // reset-password rows are hidden. With uid 12345 the user-id text shows "12345".
        if (uid <= 0) {
            rootView.findViewById(R.id.cl_personal_user_id).setVisibility(View.GONE);
            rootView.findViewById(R.id.cl_personal_reset_password).setVisibility(View.GONE);
        } else {
            ((TextView) rootView.findViewById(R.id.tv_user_id)).setText(String.valueOf(uid));
        }
    }

    /**
     * Creates the fragment with no arguments bundle; everything it needs is read from
     * AppPreferences or injected later.
     */
    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        return fragment;
    }

    /**
     * Sends the page address and a heading to WebViewActivity under the extra keys "URL" and
     * "title"; does nothing without a host activity.
     */
    private void openWebPage(String url, String title) {
        if (getActivity() == null) return;
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra("URL", url);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        // Chooses the action by comparing the tapped view's id with each row id; any other id
        // falls through and does nothing.
        int id = view.getId();
        if (id == R.id.cl_personal_reset_password) {
            Intent intent = new Intent(getActivity(), ResetPasswordActivity.class);
            startActivity(intent);
        } else if (id == R.id.cl_personal_user_service) {
            // The user-service and privacy-policy pages are sent with only the "URL" extra, unlike
            // openWebPage, which also adds a title.
            Intent intent = new Intent(getActivity(), WebViewActivity.class);
            intent.putExtra("URL", WebUrlBuilder.getUserServiceUrl());
            startActivity(intent);
        } else if (id == R.id.cl_personal_privacy_policy) {
            Intent intent = new Intent(getActivity(), WebViewActivity.class);
            intent.putExtra("URL", WebUrlBuilder.getPrivacyPolicyUrl());
            startActivity(intent);
        } else if(id == R.id.cl_personal_check_updates) {
                // The boolean result is ignored; the presenter runs the update check and reports
                // the outcome itself through a toast or the update screen.
                presenter.isStorageGranted();
        } else if (id == R.id.cl_personal_privacy_settings) {
            if (viewModel != null)
                viewModel.onResult();
        }
        else if(id==R.id.cl_personal_info_collect){
            if (getActivity() == null) return;
            Intent intent = new Intent(getActivity(), PersonalInfoListActivity.class);
            startActivity(intent);
        } else if(id ==R.id.cl_app_permission_application){
            openWebPage(WebUrlBuilder.getPermissionsAppUrl(),getString(R.string.text_app_permission_application));
        } else if(id ==R.id.cl_third_party_info_share){
            if (getActivity() == null) return;
            Intent intent = new Intent(getActivity(), ThirdPartySdkListActivity.class);
            startActivity(intent);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        setupViews();
        return rootView;
    }

    @Override
    public void setPresenter(PrivacySettingsContract.PrivacySettingsPresenter presenter) {
        // Called from SettingsPresenter's constructor, so the presenter is available as soon as it
        // has been built.
        this.presenter = presenter;
    }

    /**
     * The callback set here is what the privacy-settings row triggers.
     */
    public void setViewModel(ResultCallback viewModel) {
        this.viewModel = viewModel;
    }

}
