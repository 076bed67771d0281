/*
 * Stand-in for com.tencent.tauth.IUiListener of the Tencent QQ Open SDK, which no registry serves.
 * Written from LoginActivity's listeners: the answer of a QQ call comes back through one of these.
 */
package com.tencent.tauth;

public interface IUiListener {

    /** response is a JSONObject holding the answer */
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();

    void onWarning(int code);
}
