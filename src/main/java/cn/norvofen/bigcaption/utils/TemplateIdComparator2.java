/*
 * Orders TemplateItem objects by their id strings parsed as long values, so "9" sorts before "10",
 * unlike string order. An id that is not numeric makes compare throw NumberFormatException.
 */
package cn.norvofen.bigcaption.utils;

import cn.norvofen.bigcaption.models.item.TemplateItem;

import java.util.Comparator;

public class TemplateIdComparator2 implements Comparator {

    @Override
    public int compare(Object arg0, Object arg1) {
        TemplateItem cataLog0 = (TemplateItem) arg0;
        TemplateItem cataLog1 = (TemplateItem) arg1;
        int flag = 0;
        long id0 = Long.parseLong(cataLog0.getId());
        long id1 = Long.parseLong(cataLog1.getId());
        if (id0 < id1) {
            flag = -1;
        } else if (id0 > id1) {
            flag = 1;
        } else {
            flag = 0;
        }
        return flag;
    }
}
