/*
 * Defines the scope ids used to group personal-info items and maps each category id to a display
 * label.
 */
package app.privacy;

public final class DataScope {
    public static final String ALL_SCOPE = "all";
    public static final String USER_IDENTITY_SCOPE = "user_identity";
    public static final String USER_USAGE_SCOPE = "user_usage";
    public static final String DEVICE_SCOPE = "device";

    private DataScope() {
    }

    /**
     * Unknown ids, "all" included, fall to the default and get an empty label. A null id throws
     * NullPointerException from the string switch.
     */
    public static String getScopeLabel(String categoryId) {
        switch (categoryId) {
            case USER_IDENTITY_SCOPE:
                return "用户身份信息";
            case USER_USAGE_SCOPE:
                return "用户使用信息";
            case DEVICE_SCOPE:
                return "设备信息";
            default:
                return "";
        }
    }

    public static String[] getAllScopes() {
        return new String[]{ALL_SCOPE, USER_IDENTITY_SCOPE, USER_USAGE_SCOPE, DEVICE_SCOPE};
    }
}
