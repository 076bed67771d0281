/*
 * Serializable bundle of caption style values whose public fields are read and written directly,
 * with no checks; the margins are doubles and the font size is a float.
 */
package cn.norvofen.bigcaption.models;

import java.io.Serializable;

public class AssEffectSettings implements Serializable {
    public boolean centerHorizontal;
    public int colorBottom;
    public int colorTop;
    public int musicalColor;
    public int musicalDownColor;
    public int musicalId;

    /**
     * 字库ID.
     */
    public long fontId;

    /**
     * 字体名称.
     */
    public String fontFamilyName;

    /**
     * 字体大小.
     */
    public float fontSize;

    /**
     * 水平边距.
     */
    public double marginH;

    /**
     * 垂直边距.
     */
    public double marginV;


}
