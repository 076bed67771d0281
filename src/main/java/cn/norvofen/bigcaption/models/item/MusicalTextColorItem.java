/*
 * Pairs an id with an int colour. The instances are immutable and are built from a colour array by
 * getMusicalTextColors.
 */
package cn.norvofen.bigcaption.models.item;

import java.util.ArrayList;
import java.util.List;

public class MusicalTextColorItem {

    private int id;
    private int color;

    public MusicalTextColorItem(int id, int color) {
        this.id = id;
        this.color = color;
    }

    /**
     * Each colour's id is its index in the array, so {a, b, c} becomes items with ids 0, 1 and 2.
     * An empty array gives an empty list, and a null array throws NullPointerException.
     */
    public static List<MusicalTextColorItem> getMusicalTextColors(int[] textColors) {
        List<MusicalTextColorItem> result = new ArrayList<>();
        for (int i = 0; i < textColors.length; i++) {
            result.add(new MusicalTextColorItem(i, textColors[i]));
        }
        return result;
    }

    public int getColor() {
        return color;
    }

    public int getId() {
        return id;
    }
}
