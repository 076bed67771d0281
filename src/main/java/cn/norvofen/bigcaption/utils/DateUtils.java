/*
 * Formats times as text with SimpleDateFormat in the device's default locale.
 */
package cn.norvofen.bigcaption.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    public static final String DEFAULT_PATTERN = "yyyyMMdd";

    /**
     * The date in the default pattern, e.g. "20240131".
     */
    public static String formatDate(Date date) {
        // A null date throws NullPointerException.
        return formatDate(date.getTime(), DEFAULT_PATTERN);
    }

    public static String formatDate(long timeMs, String pattern) {
        // A new formatter per call means none is shared between threads, since SimpleDateFormat is
        // not thread-safe. An invalid pattern throws IllegalArgumentException.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timeMs));
    }
}
