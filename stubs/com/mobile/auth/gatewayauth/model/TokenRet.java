/*
 * Stand-in for com.mobile.auth.gatewayauth.model.TokenRet of the Aliyun number-authentication
 * (one-key login) SDK, which no registry serves: the result the listeners get as JSON ("code",
 * "msg", "token", "vendorName"); OneKeyLoginActivity reads it back with Gson.
 */
package com.mobile.auth.gatewayauth.model;

public class TokenRet {
    private String code;
    private String msg;
    private String token;
    private String vendorName;

    public TokenRet(String code, String msg, String token, String vendorName) {
        this.code = code;
        this.msg = msg;
        this.token = token;
        this.vendorName = vendorName;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getToken() {
        return token;
    }
}
