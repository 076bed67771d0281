/*
 * Holds the header fields of an ASS script and writes them as the [Script Info] section, which
 * ASSSub.build puts first.
 */
package cn.norvofen.bigcaption.ass.subtitle.ass;

import java.io.Serializable;

/**
 * The [Script Info] section. PlayResX/PlayResY set the coordinate space of positions, margins and
 * font sizes.
 */
public class ScriptInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String scriptType = "v4.00+";
    /**
     * Both resolutions stay 0 until set and are written as they are.
     */
    private int playResX;
    private int playResY;

    public void setScriptType(String scriptType) {
        this.scriptType = scriptType;
    }

    public void setPlayResX(int playResX) {
        this.playResX = playResX;
    }

    public void setPlayResY(int playResY) {
        this.playResY = playResY;
    }

    @Override
    public String toString() {
        // Each field ends with a newline, and ASSSub appends one more, which leaves a blank line
        // before [V4+ Styles].
        return "[Script Info]\n"
                + "ScriptType: " + scriptType + "\n"
                + "PlayResX: " + playResX + "\n"
                + "PlayResY: " + playResY + "\n";
    }
}
