/*
 * Stand-in for com.mobile.auth.gatewayauth.AuthUIConfig of the Aliyun number-authentication
 * (one-key login) SDK, which no registry serves: the styling of the SDK's own auth page. The
 * stand-in draws no such page (PhoneNumberAuthHelper answers as the user who confirms), so the
 * builder takes the setters OneKeyLoginActivity calls and keeps none of the values.
 */
package com.mobile.auth.gatewayauth;

public class AuthUIConfig {

    private AuthUIConfig() {
    }

    public static class Builder {
        public Builder setPrivacyState(boolean value) { return this; }
        public Builder setAppPrivacyOne(String first, String second) { return this; }
        public Builder setAppPrivacyTwo(String first, String second) { return this; }
        public Builder setAppPrivacyColor(int first, int second) { return this; }
        public Builder setAuthPageActIn(String first, String second) { return this; }
        public Builder setAuthPageActOut(String first, String second) { return this; }
        public Builder setLightColor(boolean value) { return this; }
        public Builder setLogBtnBackgroundPath(String value) { return this; }
        public Builder setLogBtnHeight(int value) { return this; }
        public Builder setLogBtnWidth(int value) { return this; }
        public Builder setLogBtnOffsetY(int value) { return this; }
        public Builder setNavReturnImgPath(String value) { return this; }
        public Builder setLogBtnTextSizeDp(int value) { return this; }
        public Builder setLogBtnText(String value) { return this; }
        public Builder setLogBtnTextColor(int value) { return this; }
        public Builder setLogoImgPath(String value) { return this; }
        public Builder setLogoHidden(boolean value) { return this; }
        public Builder setNumberColor(int value) { return this; }
        public Builder setNumFieldOffsetY(int value) { return this; }
        public Builder setNumberSizeDp(int value) { return this; }
        public Builder setNavColor(int value) { return this; }
        public Builder setNavTextSizeDp(int value) { return this; }
        public Builder setNavText(String value) { return this; }
        public Builder setPageBackgroundPath(String value) { return this; }
        public Builder setScreenOrientation(int value) { return this; }
        public Builder setSloganOffsetY(int value) { return this; }
        public Builder setSloganTextColor(int value) { return this; }
        public Builder setSloganTextSizeDp(int value) { return this; }
        public Builder setStatusBarHidden(boolean value) { return this; }
        public Builder setStatusBarColor(int value) { return this; }
        public Builder setStatusBarUIFlag(int value) { return this; }
        public Builder setSwitchAccHidden(boolean value) { return this; }
        public Builder setVendorPrivacyPrefix(String value) { return this; }
        public Builder setVendorPrivacySuffix(String value) { return this; }
        public Builder setWebNavColor(int value) { return this; }
        public Builder setWebViewStatusBarColor(int value) { return this; }
        public Builder setWebNavTextColor(int value) { return this; }
        public Builder setPrivacyOffsetY(int value) { return this; }
        public Builder setCheckboxHidden(boolean value) { return this; }
        public Builder setCheckedImgPath(String value) { return this; }
        public Builder setUncheckedImgPath(String value) { return this; }
        public Builder setCheckBoxWidth(int value) { return this; }
        public Builder setCheckBoxHeight(int value) { return this; }
        public Builder setPrivacyTextSize(int value) { return this; }

        /**
         * The object built has no getters, so nothing set on the builder can be read back, unlike
         * the SDK's AuthUIConfig, whose values shape the page it draws.
         */
        public AuthUIConfig create() {
            return new AuthUIConfig();
        }
    }
}
