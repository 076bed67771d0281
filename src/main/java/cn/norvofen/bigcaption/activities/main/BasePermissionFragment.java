/*
 * Tracks whether the fragment holds read and write external storage permission and offers grant
 * and deny hooks that subclasses can override. The flag is refreshed on every resume. The grant or
 * deny hook runs when the refreshed value differs from the previous one, or when a request made
 * through the explanation dialog completes. A separate phone-state request is made only while a
 * stored counter is at or below zero.
 */
package cn.norvofen.bigcaption.activities.main;

import android.Manifest;
import android.view.View;

import androidx.fragment.app.Fragment;

import cn.norvofen.bigcaption.Application;
import cn.norvofen.bigcaption.R;
import cn.norvofen.bigcaption.extendview.CommonDialog;
import cn.norvofen.bigcaption.permission.Permission;
import cn.norvofen.bigcaption.permission.PermissionManager;
import cn.norvofen.bigcaption.utils.AppPreferences;

public abstract class BasePermissionFragment extends Fragment{
    private static final String TAG = "BasePermissionFragment";

    /**
     * Last known storage state, written by checkStoragePermission and by both hooks. It starts
     * false, so a first resume with permission already granted fires onGrantStoragePermission.
     */
    public  boolean mHasStoragePermission = false;

    private CommonDialog commonDialog;

    /**
     * Creates the explanation dialog once and reuses it on later calls. Its right button asks
     * PermissionManager for both storage permissions, routes the outcome to the two hooks, and
     * then closes the dialog.
     */
    private void showCommonDialog() {
        if (commonDialog == null){
            commonDialog = new CommonDialog(getContext(), R.layout.dialog_permission_desc);

            commonDialog.setRightOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PermissionManager.getInstance().requestPermissions(getContext(), new PermissionManager.PermissionCallback() {
                        @Override
                        public void onAllGranted() {
                            onGrantStoragePermission();
                        }

                        @Override
                        public void onPermissionDenied(Permission permission) {
                            onDenyStoragePermission();
                        }
                    }, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    commonDialog.dismiss();
                }
            });
        }
        commonDialog.show();
    }

    public boolean checkPhonePermission(){
        return PermissionManager.getInstance().hasPermissions(getContext(), Manifest.permission.READ_PHONE_STATE);
    }

    public boolean checkStoragePermission() {
        // A detached fragment has no context, so the state is treated as not granted.
        if (getContext() == null){
            mHasStoragePermission = false;
        }else{
            mHasStoragePermission = PermissionManager.getInstance().hasPermissions(
                    getContext(),
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            );
        }
        return mHasStoragePermission;
    }

    public void onDenyStoragePermission() {
        mHasStoragePermission = false;
    }

    public void onGrantStoragePermission() {
        mHasStoragePermission = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keep the old value because checkStoragePermission overwrites the field. For example,
        // false before the user grants access in system settings and true after returning, which
        // calls onGrantStoragePermission.
        boolean oriPermission = mHasStoragePermission;
        checkStoragePermission();
        if (oriPermission != mHasStoragePermission) {
            if (mHasStoragePermission){
                onGrantStoragePermission();
            }else{
                onDenyStoragePermission();
            }
        }
    }

    public void requestPhonePermission(){
        // The counter stored under readPhonePermission is incremented before the request, so once
        // it rises above zero, later calls skip asking.
        if (AppPreferences.getInstance(Application.appContext).getLongValue("readPhonePermission") <= 0){
            AppPreferences.getInstance(Application.appContext).incrementLongCounter("readPhonePermission");
            PermissionManager.getInstance().requestPermissions(getContext(), new PermissionManager.PermissionCallback() {
                @Override
                public void onAllGranted() {
                }

                @Override
                public void onPermissionDenied(Permission permission) {

                }
            }, Manifest.permission.READ_PHONE_STATE);
        }
    }

    public void requestStoragePermission(){
        showCommonDialog();
    }

}
