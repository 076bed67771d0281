/*
 * Sorts TemplateItem objects by ids parsed as longs, ascending, so "9" precedes "10"; a
 * non-numeric id throws NumberFormatException.
 */
package cn.norvofen.bigcaption.utils;

import cn.norvofen.bigcaption.models.item.TemplateItem;

import java.util.Comparator;

public class TemplateIdComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {

        long id1 = Long.parseLong(((TemplateItem) o1).getId());
        long id2 = Long.parseLong(((TemplateItem) o2).getId());
        if (id1 < id2) {
            return -1;
        } else if (id1 > id2) {
            return 1;
        }
        return 0;
    }
}
