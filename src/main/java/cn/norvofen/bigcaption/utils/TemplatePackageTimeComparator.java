/*
 * Orders template packages by download time, newest first: times 100 and 200 compare as 1, so 200
 * sorts ahead, and the casts throw for anything that is not a package.
 */
package cn.norvofen.bigcaption.utils;

import cn.norvofen.bigcaption.models.TemplatePackage;

import java.util.Comparator;

public class TemplatePackageTimeComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        long time1 = ((TemplatePackage)o1).getDownloadMsTime();
        long time2 = ((TemplatePackage)o2).getDownloadMsTime();

        if (time1 < time2) {
            return 1;
        } else if (time1 > time2) {
            return -1;
        } else {
            return 0;
        }
    }
}
