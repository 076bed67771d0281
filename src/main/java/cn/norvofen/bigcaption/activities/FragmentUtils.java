/*
 * Adds a fragment to a container view inside one committed transaction.
 */
package cn.norvofen.bigcaption.activities;

import androidx.annotation.NonNull;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.common.base.Preconditions;

public class FragmentUtils {
    /**
     * checkNotNull throws NullPointerException for a null manager or fragment before any
     * transaction begins. commit() schedules the change, so the fragment is not yet attached when
     * this method returns.
     */
    public static void addFragment(@NonNull FragmentManager fm, @NonNull Fragment fragment, int contentId) {
        Preconditions.checkNotNull(fm);
        Preconditions.checkNotNull(fragment);
        FragmentTransaction t = fm.beginTransaction();
        t.add(contentId, fragment);
        t.commit();
    }
}
