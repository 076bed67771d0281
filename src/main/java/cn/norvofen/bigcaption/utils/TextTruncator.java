/*
 * Drops the first ten characters of strings longer than ten: a 12-character string keeps its last
 * 2.
 */
package cn.norvofen.bigcaption.utils;

public class TextTruncator {
    public static String stripTenChars(final String str) {

        if (str.length() > 10) {
            return str.substring(10);
        } else {
            return str;
        }
    }
}
