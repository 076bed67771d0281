/*
 * Activity that asks the system for the permissions named in its intent's "permissions" string
 * array, hands the answer to PermissionDelegate and then finishes.
 */
package cn.norvofen.bigcaption.permission;

import androidx.annotation.NonNull;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ShadowActivity extends Activity {
    @TargetApi(23)
    private void requestPermissionsFromIntent(Intent intent) {
        String[] stringArrayExtra = intent.getStringArrayExtra("permissions");
        if (stringArrayExtra == null || stringArrayExtra.length == 0) {
            return;
        }
        // Request code 42 comes back in onRequestPermissionsResult and is forwarded unchanged to
        // the delegate.
        requestPermissions(stringArrayExtra, 42);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // A non-null bundle means the activity is being recreated from saved state, so the request
        // is not sent a second time.
        if (bundle == null) {
            requestPermissionsFromIntent(getIntent());
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        requestPermissionsFromIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Any exception from the delegate is dropped so that finish below still runs and the
        // activity closes.
        try {
            PermissionDelegate.getInstance(this).onRequestPermissionsResult(requestCode, permissions, grantResults);
        } catch (Exception ignored) {
        }
        finish();
    }
}
