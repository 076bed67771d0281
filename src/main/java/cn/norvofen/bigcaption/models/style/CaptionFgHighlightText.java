/*
 * Foreground highlight settings holding a color string, a list of Integer indexes, a float random
 * value and an integer type, all stored without checks.
 */
package cn.norvofen.bigcaption.models.style;

import java.util.List;

public class CaptionFgHighlightText {
    private String color;
    private List<Integer> index;
    private float random;
    private int type;

    public String getColor() {
        return color;
    }

    /**
     * Returns the stored list itself, so changes made through the returned list reach this object.
     */
    public List getIndex() {
        return index;
    }

    public float getRandom() {
        return random;
    }

    public int getType() {
        return type;
    }

    public void setColor(String colorValue) {
        color = colorValue;
    }

    public void setIndex(List indexList) {
        index = indexList;
    }

    public void setRandom(float randomValue) {
        random = randomValue;
    }

    public void setType(int typeValue) {
        type = typeValue;
    }
}
