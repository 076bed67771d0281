/*
 * Stand-in for com.tencent.tauth.UiError of the Tencent QQ Open SDK, which no registry serves:
 * the error handed to IUiListener.onError.
 */
package com.tencent.tauth;

public class UiError {
}
