/*
 * Shared integer codes for alignment and for a mode taking 0, 1 or 2, plus lowercase string names
 * for the four edges left, right, top and bottom.
 */
package cn.norvofen.bigcaption.utils;

public class AlignConstants {
    public static final int ALIGN_NONE = 0;
    public static final int ALIGN_CENTER = 1;
    public static final String POSITION_LEFT = "left";
    public static final String POSITION_RIGHT = "right";
    public static final String POSITION_TOP = "top";
    public static final String POSITION_BOTTOM = "bottom";


    public static final int MODE_NONE = 0;
    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;
}
