package cn.norvofen.bigcaption.activities.settings;

import android.content.Context;

import cn.norvofen.bigcaption.BasePresenter;
import cn.norvofen.bigcaption.BaseView;

/**
 * Pairs a privacy settings view that exposes its Context with a presenter that reports whether
 * storage access is granted.
 */
public class PrivacySettingsContract {
    public interface PrivacySettingsView extends BaseView<PrivacySettingsPresenter> {

        Context getContext();
    }

    public interface PrivacySettingsPresenter extends BasePresenter {

        boolean isStorageGranted();
    }
}
