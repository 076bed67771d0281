/*
 * Formats durations into subtitle timestamps and clock strings, masks the middle of 11-character
 * phone numbers, and compares two instants by calendar day. Each formatter splits its input by
 * repeated modulo and division. The ASS and SRT forms take milliseconds; the other formatters take
 * seconds.
 */
package cn.norvofen.bigcaption.utils;

import java.util.Calendar;
import java.util.Locale;

public class TimeUtils {

    public final static String SEPARATOR = " : ";

    /**
     * Input is milliseconds, and ms/10 cuts the fraction to centiseconds. For example, 3723456
     * splits into 456 ms, 3 s, 2 min and 1 h, and prints 1:02:03.45. The hour is not zero-padded.
     */
    public static String formatAssTime(int time){
        long ms = time % 1000;
        time = time / 1000;
        long s = time % 60;
        time = time / 60;
        long m = time % 60;
        long h = time / 60;
        return String.format(Locale.getDefault(), "%1d:%02d:%02d.%02d", h, m, s, ms/10);
    }

    /**
     * Same split as the ASS form, but it keeps all three millisecond digits, so 3723456 prints
     * 01:02:03,456.
     */
    public static String formatSrtTime(long time) {
        long ms = time % 1000;
        time = time / 1000;
        long s = time % 60;
        time = time / 60;
        long m = time % 60;
        long h = time / 60;
        return String.format(Locale.getDefault(), "%02d:%02d:%02d,%03d", h, m, s, ms);
    }

    /**
     * Input is seconds, and the hour field appears only when it is nonzero, so 125 prints 02:05
     * and 3725 prints 01:02:05.
     */
    public static String formatShortTime(long time) {
        long s = time % 60;
        time = time / 60;
        long m = time % 60;
        long h = time / 60;
        if (h == 0) {
            return String.format(Locale.getDefault(), "%02d:%02d", m, s);
        } else {
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", h, m, s);
        }
    }

    public static String formatTimeWithSeparator(long time) {
        // Negative input is clamped to zero so the output is never signed. A zero hour is still
        // written as 00, giving "00 : 02 : 05" for 125.
        if (time < 0) {
            time = 0;
        }
        long s = time % 60;
        time = time / 60;
        long m = time % 60;
        long h = time / 60;
        if (h == 0) {
            return String.format(Locale.getDefault(), "00%s%02d%s%02d", SEPARATOR, m, SEPARATOR, s);
        } else {
            return String.format(Locale.getDefault(), "%02d%s%02d%s%02d", h, SEPARATOR, m, SEPARATOR, s);
        }
    }

    /**
     * Unlike formatShortTime, this always prints three fields, so 125 prints 00:02:05.
     */
    public static String formatHms(long time) {
        long s = time % 60;
        time = time / 60;
        long m = time % 60;
        long h = time / 60;
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", h, m, s);
    }

    public static String maskPhoneNumber(String phoneNumber) {
        // Only 11-character strings are touched, and only when all eleven are digits. The middle
        // four digits become asterisks, so 12345678901 becomes 123****8901. Null, other lengths
        // and non-digit strings come back as given.
        if (phoneNumber != null && phoneNumber.length() == 11) {
            return phoneNumber.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
        } else {
            return phoneNumber;
        }
    }

    /**
     * Whether both times fall on the same calendar day in the default time zone.
     */
    public static boolean isSameDay(long time1, long time2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(time1);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(time2);
        // The year must match too, because DAY_OF_YEAR alone repeats every year.
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

}
