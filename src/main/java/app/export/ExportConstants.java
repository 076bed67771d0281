/*
 * Holds the export settings shared by the export classes: the quality levels, the frame rate, the
 * output names and the error codes. Each quality level maps to an x264 CRF, a preset and an output
 * name. A project id maps to its config file path.
 */
package app.export;

import cn.norvofen.bigcaption.Application;

import java.io.File;

public class ExportConstants {

    //高原画质
    public final static int QUALITY_ORIGINAL_LEVEL = 30;
    //高清画质
    public final static int QUALITY_HD_LEVEL = 20;
    //标清画质
    public final static int QUALITY_SD_LEVEL = 10;


    //*************************用于生成视频的参数  start****************************

    /**
     * 编辑页面 图片序列帧率 会影响到相邻两张图片的持续时间(bt)的毫秒数值
     */
    public final static int DEFAULT_FPS = 30;


    /**
     * 高原画质尺寸
     */
    public final static String EXPORT_ORIGINAL_NAME = "OriginalQualityExport";
    /**
     * 高清尺寸输出
     */
    public final static String EXPORT_HD_NAME = "HDExport";

    /**
     * 标清尺寸输出
     */
    public final static String EXPORT_SD_NAME = "SDExport";

    /**
     * 精简版
     */
    public final static int TYPE_PROJECT = 0;
    /**
     * 全量版
     */
    public final static int TYPE_ALL_IN_ONE = 1;
    /**
     * 自定义
     */
    public final static int TYPE_OTHER = 2;

    /**
     * 视频合成失败的默认相应码
     */
    public final static int ERROR_CODE_UNKNOWN = -999999;
    /**
     * 日志中标记为 没有权限的相应码
     */
    public final static int ERROR_CODE_PERMISSION_DENIED = -555555;

    /**
     * With external storage available, project 42 gives "<external files dir>/42.config". When
     * getExternalFilesDir returns null, the result is only the relative name "42.config".
     */
    public static String getConfigPath(long projectId) {
        File f = Application.appContext.getExternalFilesDir(null);
        if (f != null)
            return f.getAbsolutePath() + "/" + projectId + ".config";
        else
            return projectId + ".config";
    }

    /**
     * Builds the same path as getConfigPath, with ".config.tran" added instead, for example
     * "42.config.tran".
     */
    public static String getTransConfigPath(long projectId) {
        File f = Application.appContext.getExternalFilesDir(null);
        if (f != null)
            return f.getAbsolutePath() + "/" + projectId + ".config.tran";
        else
            return projectId + ".config.tran";
    }

    public static String getCrf(int quality_level) {
        // Only the original level gets CRF 18; HD, SD and any unknown level get 23.
        return quality_level == QUALITY_ORIGINAL_LEVEL ? "18" : "23";
    }

    public static String getQualityName(int quality_level) {
        switch (quality_level) {
            case QUALITY_SD_LEVEL:
                return EXPORT_SD_NAME;
            case QUALITY_HD_LEVEL:
                return EXPORT_HD_NAME;
            case QUALITY_ORIGINAL_LEVEL:
                return EXPORT_ORIGINAL_NAME;
        }
        // Any level other than the three constants gives the literal "ERROR".
        return "ERROR";
    }

    public static String getPreset(int quality_level) {
        // The original level gets "ultrafast"; every other value gets "superfast".
        return quality_level == QUALITY_ORIGINAL_LEVEL ? "ultrafast" : "superfast";
    }
}
