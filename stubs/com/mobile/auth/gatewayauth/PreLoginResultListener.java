/*
 * Stand-in for com.mobile.auth.gatewayauth.PreLoginResultListener of the Aliyun
 * number-authentication (one-key login) SDK, which no registry serves: the answer of
 * accelerateLoginPage (pre-fetching the number).
 */
package com.mobile.auth.gatewayauth;

public interface PreLoginResultListener {

    void onTokenSuccess(String vendor);

    void onTokenFailed(String vendor, String ret);
}
