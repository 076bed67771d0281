package cn.norvofen.bigcaption.permission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * Checks runtime permissions and requests them through ShadowActivity. Each requested permission
 * gets one Permission in the returned Observable when ShadowActivity hands the result back; the
 * Observable completes once all of them have arrived.
 */
public class PermissionDelegate {
    private static PermissionDelegate instance;

    private final Context context;
    private final Map<String, PublishSubject<Permission>> pending = new HashMap<>();

    private PermissionDelegate(Context context) {
        this.context = context;
    }

    /**
     * Keeps the application context, so an activity passed in is not held.
     */
    public static synchronized PermissionDelegate getInstance(Context context) {
        if (instance == null) {
            instance = new PermissionDelegate(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public Observable<Permission> requestEach(String... permissions) {
        List<Observable<Permission>> results = new ArrayList<>();
        for (String permission : permissions) {
            PublishSubject<Permission> subject = PublishSubject.create();
            pending.put(permission, subject);
            results.add(subject);
        }
        Intent intent = new Intent(context, ShadowActivity.class);
        intent.putExtra("permissions", permissions);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return Observable.merge(results);
    }

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (int i = 0; i < permissions.length; i++) {
            PublishSubject<Permission> subject = pending.remove(permissions[i]);
            if (subject != null) {
                subject.onNext(new Permission(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED));
                subject.onCompleted();
            }
        }
    }
}
