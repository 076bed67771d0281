/*
 * Sets up the shared look and permission flow for this app's activities. onCreate sets the
 * defaults: storage permissions are required, finishOnDeny is true, and needFinish is true when
 * Application.appPath is not allowed. A subclass can change these after super.onCreate through
 * setPermissionState, initPermissionState or setCanResume. Each onStart then runs
 * requestRequiredPermissions. The static pending flags are shared by every instance, so a denial
 * in one activity changes how later activities react until resetPermissionFlags runs or all
 * permissions are found granted. The setContentView override wires the toolbar for layouts that
 * are set after super.onCreate.
 */
package cn.norvofen.bigcaption.activities;

import androidx.annotation.Nullable;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.manager.AccountManager;
import cn.norvofen.bigcaption.permission.Permission;
import cn.norvofen.bigcaption.permission.PermissionDelegate;
import cn.norvofen.bigcaption.permission.PermissionManager;
import cn.norvofen.bigcaption.utils.AppUtils;
import cn.norvofen.bigcaption.utils.Logger;

/**
 * Common base: status bar and toolbar setup, permission requests on every onStart, and finishing
 * on resume when AccountManager.userId is negative.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Used only as the tag of the denial debug log.
     */
    private final String TAG = BaseActivity.class.getSimpleName();

    /**
     * Static, so the state is shared across all subclasses. It is cleared when a storage
     * permission is denied and set back to true by resetPermissionFlags or when every required
     * permission is granted.
     */
    private static boolean storagePermissionPending = true;
    /**
     * Cleared when READ_PHONE_STATE is denied and set back to true by resetPermissionFlags.
     */
    private static boolean phonePermissionPending = true;

    /**
     * Checked only when READ_PHONE_STATE is denied, to decide whether the activity finishes.
     */
    private boolean needFinish;
    /**
     * A null value makes requestRequiredPermissions return at once, so no permission is checked or
     * requested.
     */
    private String[] requiredPermissions;
    private boolean finishOnDeny;
    /**
     * Gates the userId check in onResume, so a subclass can turn off finish-on-resume.
     */
    private boolean canResume;

    /**
     * Checks each required permission and asks for the missing ones in a single system request, or
     * finishes the activity when asking is no longer allowed.
     */
    private void requestRequiredPermissions() {
        if (requiredPermissions == null) return;
        PermissionManager.PermissionCallback callback = new PermissionManager.PermissionCallback() {
            @Override
            public void onAllGranted() {
            }

            @Override
            public void onPermissionDenied(Permission permission) {
                // A phone-state denial finishes the activity only when needFinish is set. Other
                // denials never finish from this callback.
                if ("android.permission.READ_PHONE_STATE".equals(permission.name)) {
                    if (needFinish) finish();
                    phonePermissionPending = false;
                } else if ("android.permission.WRITE_EXTERNAL_STORAGE".equals(permission.name) || "android.permission.READ_EXTERNAL_STORAGE".equals(permission.name)) {
                    // After this, later onStart calls stop asking for missing permissions and take
                    // the finishOnDeny branch instead.
                    storagePermissionPending = false;
                }
                Logger.debug(TAG, "user denied permission, permission = " + permission);
                // Shown for every denied permission, including the phone-state case.
                showToast(getResources().getString(R.string.tips_need_permission));
            }
        };
        List<String> missingPermissions = new ArrayList<>();
        boolean allGranted = true;
        for (String permission : requiredPermissions) {
            PermissionDelegate permissionChecker = PermissionDelegate.getInstance(this);
            // Missing permissions are collected and requested together while
            // storagePermissionPending is true.
            if (!permissionChecker.isGranted(permission)) {
                allGranted = false;
                // Example: storage is denied once, so the flag becomes false. On the next onStart
                // the permission is still missing, so with finishOnDeny true the activity finishes
                // instead of asking again.
                if (storagePermissionPending) {
                    missingPermissions.add(permission);
                    continue;
                } else {
                    if (finishOnDeny) finish();
                    continue;
                }
            }
        }
        // When every entry is granted, storagePermissionPending is set back to true.
        if (allGranted) storagePermissionPending = true;
        // Nothing is requested when the list is empty, which covers both the all-granted case and
        // the no-longer-pending case.
        if (!missingPermissions.isEmpty()) {
            PermissionManager.getInstance().requestPermissions(this, callback, missingPermissions.toArray(new String[0]));
        }
    }

    public void resetPermissionFlags() {
        storagePermissionPending = true;
        phonePermissionPending = true;
    }

    /**
     * onCreate overwrites these fields, so this must be called after super.onCreate and before
     * onStart to take effect.
     */
    public void setPermissionState(boolean needFinish, boolean finishOnDeny, String[] requiredPermissions) {
        this.needFinish = needFinish;
        this.finishOnDeny = finishOnDeny;
        this.requiredPermissions = requiredPermissions;
    }

    public void initPermissionState()
    {
        // A null permission list turns off the onStart request entirely, and finishOnDeny is
        // false.
        setPermissionState(!AppUtils.isPathAllowed(Application.appPath), false, null);
    }

    public void setCanResume(boolean canResume) {
        this.canResume = canResume;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorBackground));
        View contentView = getWindow().getDecorView();
        // Clearing the light-status-bar flag gives light status icons over the background color.
        contentView.setSystemUiVisibility(contentView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // This finds a toolbar only if the layout was already set before this point. Layouts set
        // later are handled by the setContentView override.
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // These are defaults that a subclass may replace after calling super.onCreate.
        requiredPermissions = AppUtils.storagePermissions;
        needFinish = !AppUtils.isPathAllowed(Application.appPath);
        finishOnDeny = true;
        canResume = true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // When enabled, a negative user id makes the activity close each time it resumes.
        if(canResume && AccountManager.userId < 0L)
        {
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        requestRequiredPermissions();
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        // Unlike onCreate, this also makes the toolbar navigation icon act as the back button.
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle("");
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }
            toolbar.setNavigationOnClickListener(v -> onBackPressed());
        }
    }

    public void showToast(String msg) {
        // This uses the application context rather than the activity.
        Toast.makeText(Application.appContext, msg, Toast.LENGTH_SHORT).show();
    }
}
