/*
 * Orders CaptionItem objects by ascending start time; equal start times compare as 0, so a stable
 * sort keeps those items in their existing relative order.
 */
package cn.norvofen.bigcaption.utils;

import cn.norvofen.bigcaption.models.item.CaptionItem;

import java.util.Comparator;

/**
 * 字幕行按开始时间排序的比较器
 */
public class CaptionItemStartTimeComparator implements Comparator<CaptionItem> {

    @Override
    public int compare(CaptionItem item1, CaptionItem item2) {
        if(item1.getStartTime() < item2.getStartTime()){
            return -1;
        }else if(item1.getStartTime() > item2.getStartTime()){
            return 1;
        }else {
            return 0;
        }
    }

}
