/*
 * Static helpers that take a FooterWrapperAdapter.FooterCallback: createFooterView always returns
 * null, and bindFooterView leaves the holder and position untouched.
 */
package cn.norvofen.bigcaption.adapters.footwrapper;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public final class FooterCallbackKt {
    public static View createFooterView(FooterWrapperAdapter.FooterCallback callback, ViewGroup parent) {
        return null;
    }

    public static void bindFooterView(FooterWrapperAdapter.FooterCallback callback, RecyclerView.ViewHolder holder, int position) {
    }
}
