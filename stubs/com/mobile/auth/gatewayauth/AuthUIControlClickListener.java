/*
 * Stand-in for com.mobile.auth.gatewayauth.AuthUIControlClickListener of the Aliyun
 * number-authentication (one-key login) SDK, which no registry serves: told of taps on the auth
 * page's controls (code, context, JSON detail).
 */
package com.mobile.auth.gatewayauth;

import android.content.Context;

public interface AuthUIControlClickListener {

    void onClick(String code, Context context, String jsonObj);
}
