/*
 * Stand-in for com.mobile.auth.gatewayauth.TokenResultListener of the Aliyun number-authentication
 * (one-key login) SDK, which no registry serves. Each call carries a TokenRet as a JSON string.
 */
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {

    void onTokenSuccess(String ret);

    void onTokenFailed(String ret);
}
