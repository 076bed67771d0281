/*
 * Holds the app's shared constants: numeric codes, delays and timeouts in milliseconds, feature
 * and page keys, channel names, action strings, and the package and activity names of other
 * Android apps. Interface fields are implicitly public static final, so any class can read them by
 * name or by implementing the interface. Several names share one value; for example CODE_L and
 * CODE_T0 are both 5, so code that switches on the value alone cannot tell such constants apart.
 */
package cn.norvofen.bigcaption.utils;

public interface AppConstants {
    int CODE_A = 10; int CODE_A0 = 9;
    float SHADOW_RATIO = 0.04f;
    int CODE_B = 20; int CODE_B0 = 10;
    int CACHE_DAY_MS = 1;
    int CODE_C = 40; int CODE_C0 = 11; int MODE_C1 = 2;
    int CODE_D = 41; int CODE_D0 = 12; int CODE_D1_999 = 999;
    int CODE_E = 42; String PAGE_HOME_BANNER = "homePageBanner";
    int CODE_F = 43; String FEATURE_SPEECH_RECOGNITION = "SpeechRecognition";
    int CODE_G = 0; String FEATURE_MUSIC_RECOGNITION = "MusicRecognition";
    int CODE_H = 1; String FEATURE_NO_MARK_EXPORT = "NoMarkExport";
    int CODE_I = 2; String PAGE_EDIT_TOP_BUTTON = "editPageTOPBtn";
    int CODE_J = 3; String PAGE_PERSONAL = "PersonalPage";
    int CODE_K = 4; String SOURCE_ALL = "AllSource";
    int CODE_L = 5; String DIALOG_EFFECT_PREVIEW = "effect_preview_dialog";
    int CODE_M = 8; String KEY_TRANSLATE_LANGUAGE = "translate_language";
    int CODE_N = 9; String EXTRA_PURPOSE = "EXTRA_PURPOSE";
    int CODE_O = 0; int CODE_O0 = 0;
    int CODE_P = 1; int CODE_P0 = 1;
    int CODE_Q = 20; int CODE_Q0 = 2;
    String CODE_R0 = "YOUR_WECHAT_APP_ID"; int CODE_R0_UNUSED = 3;
    String QQ_APP_ID = "YOUR_QQ_APP_ID";
    int CODE_S0 = 4;
    int CODE_T = 0; int CODE_T0 = 5;
    int CODE_U_NEG1001 = -1001; int CODE_U0 = 1;
    int CODE_V_NEG1000 = -1000; int CODE_V0 = 2;
    int CODE_W_NEG1003 = -1003; int CODE_W0 = 1;
    int CODE_X_NEG1004 = -1004; int CODE_X0 = 2;
    int CODE_Y = 2; int DELAY_Y0_300 = 300;
    int CODE_Z = 7; int CODE_Z0 = 25;

    /**
     * The CHANNEL_ strings are lowercase names, except CHANNEL_360, which is digits; they are
     * interleaved with unrelated numeric codes on the same lines.
     */
    String CHANNEL_INNER = "inner"; int CODE_A_LOW0 = 0;
    int DELAY_A1_300 = 300; String CHANNEL_360 = "360";
    /**
     * ONE_DAY_MS is 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
     */
    int CODE_B_LOW0 = 1; long ONE_DAY_MS = 86400000L;
    String CHANNEL_YINGYONGBAO = "yingyongbao"; int CODE_C_LOW0 = 2;
    int CODE_C1_ZERO = 0; String CHANNEL_ALI = "ali";
    int CODE_D_LOW0 = -1; int CODE_D1_ONE = 1;
    String CHANNEL_GOOGLE = "google"; int CODE_E_LOW0 = 1;
    int CODE_E1_TWO = 2; String ACTION_UPDATE = "update";
    int CODE_F_LOW0 = 2; int CODE_F1_THREE = 3;
    String CHANNEL_VIVO = "vivo"; int CODE_G_LOW0 = 3;
    int CODE_G1_ONE = 1; String CHANNEL_JULIANG_PARENT = "juliang_parent";
    int CODE_H_LOW0 = 1; int CODE_H1_ZERO = 0;
    String CHANNEL_HUAWEI = "huawei"; int CODE_I_LOW0 = 2;
    int CODE_I1_ONE = 1; String CHANNEL_HUIYING = "huiying";
    int CODE_J_LOW0 = 3; int CODE_J1_TWO = 2;
    String URL_SCHEME_SEPARATOR = "://"; int CODE_K_LOW0 = 4;


    long CACHE_30_MIN_MS = 1800L; String ACTION_OPEN_QQ = "openQQ";
    /**
     * The PACKAGE_ values are Android application package names, and the ACTIVITY_ values below
     * are fully qualified activity class names inside those packages, in the form an explicit
     * Intent component takes.
     */
    int CODE_L_LOW0 = 5; String PACKAGE_WECHAT = "com.tencent.mm";
    String ACTION_OPEN_COURSE = "openCourse";
    int CODE_M_LOW1 = 1; String PACKAGE_QQ = "com.tencent.mobileqq";
    String ACTION_FEEDBACK_UPLOAD_FILE = "feedBackUploadFile";
    int CODE_N_LOW2 = 2; String PACKAGE_DOUYIN = "com.ss.android.ugc.aweme";
    String ACTION_FEEDBACK_SUCCESS = "feedBackSuccess";
    int CODE_O_LOW3 = 3; String PACKAGE_KUAISHOU = "com.smile.gifmaker";
    String PAGE_ERROR = "pageError";
    int CODE_P_LOW5 = 5; String ACTIVITY_QQ_JUMP = "com.tencent.mobileqq.activity.JumpActivity";
    String ACTION_OPEN_VIP = "openVip";
    int CODE_Q_LOW6 = 6; String ACTIVITY_WECHAT_SHARE_IMG = "com.tencent.mm.ui.tools.ShareImgUI";
    long CACHE_60_SECONDS = 60L;
    int CODE_R1_ONE = 1; String ACTION_CLOSE_WEB_VIEW = "closeWebView";
    int CODE_S0_ONE = 1; int CODE_S1_ZERO = 0;
    String ACTION_SHARE = "share";
    /**
     * Any match against the ACTION_ strings with String.equals is case-sensitive, so openUrl and
     * openurl differ.
     */
    int CODE_T0_TWO = 2; int TIMEOUT_3000_MS = 3000;
    String ACTION_OPEN_INVITATION = "openInvitation";
    int CODE_U0_THREE = 3; int TIMEOUT_5000_MS = 5000;
    String ACTION_UPLOAD_FILE = "uploadFile";
    int CODE_V0_FOUR = 4; int DELAY_5000_MS = 5000;
    String ACTION_OPEN_EXPORT_VIDEO_PAGE = "openExportVideoPage";
    int CODE_W0_FIVE = 5; int CODE_W1_ZERO = 0;
    String ACTION_OPEN_URL = "openUrl";
    int CODE_X0_SIX = 6; int CODE_X1_ONE = 1;
    String ACTION_BACK_PAGE = "backPage";
    int CODE_Y0_SEVEN = 7; int CODE_Y1_TWO = 2;
    String ACTION_OPEN_WEB_VIEW_PAGE = "openWebViewPage";
    int CODE_Z0_EIGHT = 8; int CODE_Z1_THREE = 3;
    String ACTION_DESTROY_PAGE = "destroyPage";
}
