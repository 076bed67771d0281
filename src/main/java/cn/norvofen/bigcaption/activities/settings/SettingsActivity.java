/*
 * Hosts the settings fragment in contentFrame and swaps it for a privacy settings fragment in the
 * same container. onCreate reuses a SettingsFragment restored by the fragment manager, or adds a
 * new one, and then creates a SettingsPresenter for it. onResume gives the fragment a callback
 * that opens the privacy panel by hiding settings and showing privacy. Back reverses that swap
 * while the privacy panel is visible; otherwise it falls through to the normal back behaviour. The
 * toolbar title is switched by hand on each swap.
 */
package cn.norvofen.bigcaption.activities.settings;

import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.BaseActivity;
import cn.norvofen.bigcaption.activities.FragmentUtils;

import java.util.List;

/**
 * @program: BigCaption
 * @description: settings page
 **/
public class SettingsActivity extends BaseActivity {

    private SettingsFragment settingsFragment;
    private TextView titleView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        // After recreation the fragment manager restores its fragments, so the code looks for an
        // existing one before creating another.
        Fragment mainFragment = getSupportFragmentManager().findFragmentById(R.id.contentFrame);

        if (mainFragment != null) {
            if (mainFragment instanceof SettingsFragment) {
                settingsFragment = (SettingsFragment) mainFragment;
            } else {
                // If a different fragment fills the container, every managed fragment is scanned,
                // and the last SettingsFragment found is kept.
                List<Fragment> fragments = getSupportFragmentManager().getFragments();
                for (Fragment fragment : fragments) {
                    if (fragment instanceof SettingsFragment) {
                        settingsFragment = (SettingsFragment) fragment;
                    }
                }
            }
        }

        titleView = findViewById(R.id.toolbar_title);

        if (settingsFragment == null) {
            settingsFragment = SettingsFragment.newInstance();
            FragmentUtils.addFragment(getSupportFragmentManager(), settingsFragment,
                    R.id.contentFrame);
        }

        // The presenter is built for the fragment, but no reference to it is kept here.
        new SettingsPresenter(settingsFragment);

        setPermissionState(false, false, null);
        setCanResume(false);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (settingsFragment != null) {
            // The callback is set again on every resume and ignores its arguments.
            settingsFragment.setViewModel(args -> openPrivacySettings(args));
        }
    }

    private void openPrivacySettings(final Object... args) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Looked up by tag so that repeated opens reuse one instance instead of adding another to
        // the container.
        Fragment privacySettingsFragment = getSupportFragmentManager()
                .findFragmentByTag(PrivacySettingsFragment.TAG);
        if (privacySettingsFragment == null) {
            privacySettingsFragment = new PrivacySettingsFragment();
            transaction.add(R.id.contentFrame, privacySettingsFragment, PrivacySettingsFragment.TAG);
        }
        // commitAllowingStateLoss lets the swap run even after state has been saved; in that case
        // the change can be lost if the activity is later restored.
        transaction.hide(settingsFragment).show(privacySettingsFragment).commitAllowingStateLoss();
        titleView.setText(R.string.text_privacy_settings);
    }

    @Override
    public void onBackPressed() {
        final Fragment privacySettingsFragment = getSupportFragmentManager()
                .findFragmentByTag(PrivacySettingsFragment.TAG);
        // Back returns to the settings list only when the privacy fragment exists and is visible.
        if (privacySettingsFragment != null && !privacySettingsFragment.isHidden()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.show(settingsFragment).hide(privacySettingsFragment).commitAllowingStateLoss();
            titleView.setText(R.string.settings);
        } else {
            super.onBackPressed();
        }
    }
}
