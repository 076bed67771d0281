/*
 * Runs the update check for the settings view. The constructor stores the view and registers
 * itself as its presenter. isStorageGranted takes the view's context and asks UpdateChecker for a
 * newer version. On an error it shows a failure toast. When an update is needed it opens
 * AppUpdateActivity with the update info in JSON form.
 */
package cn.norvofen.bigcaption.activities.settings;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.activities.AppUpdateActivity;
import cn.norvofen.bigcaption.checker.UpdateChecker;

import org.json.JSONObject;

public class SettingsPresenter implements PrivacySettingsContract.PrivacySettingsPresenter {
    private static final String TAG = "SettingsPresenter";

    private PrivacySettingsContract.PrivacySettingsView view;

    /**
     * Wires both directions at once: keeps the view and hands it this presenter, so the view needs
     * no separate setup call.
     */
    public SettingsPresenter(PrivacySettingsContract.PrivacySettingsView view) {
        this.view = view;
        this.view.setPresenter(this);
    }

    @Override
    public void start() {
    }

    @Override
    public boolean isStorageGranted() {
        Context context = view.getContext();

        // A null context means the view has no host, so no check is started.
        if (context == null) return false;

        // Checks for a newer app version and opens the update screen if one exists
        UpdateChecker.getInstance().checkUpdate(context, TAG, false, new UpdateChecker.UpdateListener() {
            @Override
            public void onError() {
                Toast.makeText(context, context.getText(R.string.failed), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onNeedUpdate(JSONObject jsonObject) {
                Intent intent = new Intent(context, AppUpdateActivity.class);
                // The JSON is passed as its string form under the key "app-update-info".
                intent.putExtra("app-update-info", jsonObject.toString());
                context.startActivity(intent);
            }
        });
        // The outcome comes back later through the listener, so this return carries no result and
        // is false on every path.
        return false;
    }


}
