/*
 * True only for non-empty text made solely of U+4E00–U+9FA5 ideographs, punctuation, spaces,
 * numbers, symbols or newlines.
 */
package cn.norvofen.bigcaption.utils;

public class CjkTextChecker {
    //中文、标点符号、各种空格符、数字、符号、换行
    public static boolean isChineseText(String text){
        return text != null && text.matches("[\\u4E00-\\u9FA5\\p{P}\\p{Z}\\p{N}\\p{S}\\n]+");
    }
}
