/*
 * Stand-in for com.mobile.auth.gatewayauth.ui.AbstractPnsViewDelegate of the Aliyun
 * number-authentication (one-key login) SDK, which no registry serves: PhoneNumberAuthHelper hands
 * it the view built from the app's own layout for the auth page; findViewById looks in that view.
 */
package com.mobile.auth.gatewayauth.ui;

import android.view.View;

public abstract class AbstractPnsViewDelegate {
    private View rootView;

    public abstract void onViewCreated(View view);

    /** called by PhoneNumberAuthHelper once the view is built */
    public void onInit(View view) {
        rootView = view;
        onViewCreated(view);
    }

    public View findViewById(int id) {
        return rootView.findViewById(id);
    }
}
