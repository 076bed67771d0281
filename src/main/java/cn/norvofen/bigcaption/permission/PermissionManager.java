/*
 * Process-wide helper that checks and requests Android runtime permissions through
 * PermissionDelegate and counts user-facing events. requestPermissions filters out permissions
 * already granted, records events for the rest, subscribes to the delegate's per-permission
 * results and, on completion, rechecks the full list before calling onAllGranted. Each result is
 * passed to trackEvent, which increments a preference counter unless WindowUtils.isDebug() is
 * true.
 */
package cn.norvofen.bigcaption.permission;

import android.content.Context;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.utils.AppPreferences;
import cn.norvofen.bigcaption.utils.WindowUtils;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action0;
import rx.functions.Action1;

public class PermissionManager {
    /**
     * The holder class is initialized only on the first getInstance call, so the single instance
     * is created lazily and just once under the JVM's class initialization rules.
     */
    public static final class SingletonHolder {
        public static final PermissionManager INSTANCE = new PermissionManager();

        private SingletonHolder() {
        }
    }

    /**
     * onPermissionDenied fires once for each denied result the delegate emits, and onAllGranted
     * fires at most once per request, only when every requested permission ends up granted.
     */
    public interface PermissionCallback {
        void onAllGranted();

        void onPermissionDenied(Permission permission);
    }

    public static PermissionManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Only storage and phone-state permissions are recorded here; a list holding both read and
     * write storage still records the storage event once.
     */
    private void showPermissionWindows(List<String> list) {
        if (list.contains("android.permission.READ_PHONE_STATE")) {
            trackEvent("showGetDeviceIDWin", "showGetDeviceIDWin");
        }
        if (list.contains("android.permission.WRITE_EXTERNAL_STORAGE") || list.contains("android.permission.READ_EXTERNAL_STORAGE")) {
            trackEvent("showFileStoreWin", "showFileStoreWin");
        }
    }

    /**
     * Read and write storage share one event name, and any other permission gives null.
     */
    public String getClickEventName(String permission, boolean granted) {
        switch (permission) {
            case "android.permission.READ_EXTERNAL_STORAGE":
            case "android.permission.WRITE_EXTERNAL_STORAGE":
                return granted ? "clickAgreeFileStore" : "clickOpposeFileStore";
            case "android.permission.READ_PHONE_STATE":
                return granted ? "clickAgreeGetDeviceID" : "clickOpposeGetDeviceID";
            default:
                return null;
        }
    }

    /**
     * Returns the same strings as getClickEventName for every input, so trackEvent receives
     * identical label and counter name.
     */
    public String getClickEventLabel(String permission, boolean granted) {
        switch (permission) {
            case "android.permission.READ_EXTERNAL_STORAGE":
            case "android.permission.WRITE_EXTERNAL_STORAGE":
                return granted ? "clickAgreeFileStore" : "clickOpposeFileStore";
            case "android.permission.READ_PHONE_STATE":
                return granted ? "clickAgreeGetDeviceID" : "clickOpposeGetDeviceID";
            default:
                return null;
        }
    }

    public boolean hasPermissions(Context context, String... permissions) {
        // Stops at the first permission not granted; with no arguments the loop never runs and the
        // result is true.
        for (int i = 0; i < permissions.length; i++) {
            if (!PermissionDelegate.getInstance(context).isGranted(permissions[i])) {
                return false;
            }
        }
        return true;
    }

    public void requestPermissions(final Context context, final PermissionCallback permissionCallback, final String... permissions) {
        final List<String> missing = new ArrayList<>();
        int length = permissions.length;
        int i = 0;
        for (int j = 0; j < length; j++) {
            if (!PermissionDelegate.getInstance(context).isGranted(permissions[j])) {
                missing.add(permissions[j]);
            }
        }
        // An empty permissions array also lands here, so onAllGranted fires at once without asking
        // the delegate.
        if (missing.size() == 0) {
            if (permissionCallback != null) {
                permissionCallback.onAllGranted();
                return;
            }
            return;
        }
        showPermissionWindows(missing);
        String[] toRequest = new String[missing.size()];
        while (i < toRequest.length) {
            toRequest[i] = missing.get(i);
            i++;
        }

        PermissionDelegate.getInstance(context).requestEach(toRequest).subscribe(new Action1<Permission>() {
            @Override
            public void call(Permission permission) {
                // A denial is reported to the callback first, then every non-null result, granted
                // or not, is counted through trackEvent.
                if (permission != null) {
                    if (!permission.granted && permissionCallback != null) {
                        permissionCallback.onPermissionDenied(permission);
                    }
                    PermissionManager permissionManager = PermissionManager.this;
                    permissionManager.trackEvent(permissionManager.getClickEventLabel(permission.name, permission.granted), PermissionManager.this.getClickEventName(permission.name, permission.granted));
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                throwable.printStackTrace();
            }
        }, new Action0() {
            @Override
            public void call() {
                // Report success only if every originally asked permission is now granted
                int i = 0;
                // The loop advances only while each permission is granted, so reaching the last
                // index proves all are; for [A, B] with B denied it stops at i = 1 and calls
                // nothing.
                while (i < permissions.length && PermissionDelegate.getInstance(context).isGranted(permissions[i])) {
                    if (i == permissions.length - 1 && permissionCallback != null) {
                        permissionCallback.onAllGranted();
                    }
                    i++;
                }
            }
        });
    }

    public void trackEvent(String debugEvent, String counterName) {
        // With isDebug true only debugEvent is used; otherwise only counterName is used, as the
        // key passed to AppPreferences.incrementLongCounter.
        if (WindowUtils.isDebug()) {
            WindowUtils.ignoreIfEmpty(debugEvent);
        } else {
            AppPreferences.getInstance(Application.appContext).incrementLongCounter(counterName);
        }
    }
}
