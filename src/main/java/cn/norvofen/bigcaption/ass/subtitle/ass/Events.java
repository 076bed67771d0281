/*
 * Holds the ten fields of an ASS Dialogue line and writes them in the order of
 * ASSSub.EVENTS_FORMAT. The defaults are layer 0, style Default, an empty name and effect, margins
 * "0", a zero ASSTime and no text. Times are formatted through ASSTime.format. The setters and the
 * constructor keep the objects they are given, so a caller that later changes a passed list or
 * ASSTime also changes this event.
 */
package cn.norvofen.bigcaption.ass.subtitle.ass;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One line of the [Events] section; toString gives the Dialogue line.
 */
public class Events implements Serializable {
    private static final long serialVersionUID = 1L;

    private int layer;
    private ASSTime time = new ASSTime();
    private String style = "Default";
    private String name = "";
    /**
     * Margins are kept as strings and written unchanged; in ASS an event margin of 0 falls back to
     * the style's margin.
     */
    private String marginL = "0";
    private String marginR = "0";
    private String marginV = "0";
    private String effect = "";
    private List<String> textLines = new ArrayList<>();

    public Events() {
    }

    /**
     * Layer, name, margins and effect keep their defaults; time is used as given and must not be
     * null, because toString reads it.
     */
    public Events(String style, ASSTime time, List<String> textLines) {
        this.style = style;
        this.time = time;
        this.textLines = textLines;
    }

    public int getLayer() {
        return layer;
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    public ASSTime getTime() {
        return time;
    }

    public void setTime(ASSTime time) {
        this.time = time;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMarginL() {
        return marginL;
    }

    public void setMarginL(String marginL) {
        this.marginL = marginL;
    }

    public String getMarginR() {
        return marginR;
    }

    public void setMarginR(String marginR) {
        this.marginR = marginR;
    }

    public String getMarginV() {
        return marginV;
    }

    public void setMarginV(String marginV) {
        this.marginV = marginV;
    }

    public String getEffect() {
        return effect;
    }

    public void setEffect(String effect) {
        this.effect = effect;
    }

    /**
     * The text with its override tags; several entries are joined with the hard break \N.
     */
    public List<String> getTextLines() {
        return textLines;
    }

    public void setTextLines(List<String> textLines) {
        this.textLines = textLines;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        // A null list writes an empty text field instead of failing.
        if (textLines != null) {
            for (int i = 0; i < textLines.size(); i++) {
                if (i > 0) {
                    text.append("\\N");
                }
                text.append(textLines.get(i));
            }
        }
        // Text is the last field, so commas inside it survive, but the earlier fields must not
        // hold commas. For example, layer 1 with start 12034 and end 15000 gives "Dialogue:
        // 1,0:00:12.34,0:00:15.00,Default,,0,0,0,,text".
        return "Dialogue: " + layer + "," + ASSTime.format(time.getStart()) + "," + ASSTime.format(time.getEnd())
                + "," + style + "," + name + "," + marginL + "," + marginR + "," + marginV + "," + effect + "," + text;
    }
}
