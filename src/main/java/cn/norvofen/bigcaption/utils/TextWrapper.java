/*
 * Splits one string into display lines that fit within a pixel width measured by the given Paint.
 */
package cn.norvofen.bigcaption.utils;

import android.graphics.Paint;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class TextWrapper {
    /**
     * Text containing newline characters is split on them only, with no width checks. Otherwise
     * words separated by single spaces are added to a line until its measured width goes over
     * maxWidth, which closes the line before that word. Empty text or a non-positive width gives
     * an empty list.
     */
    public static List<String> wrapText(Paint paint, int maxWidth, String text){
        List<String> lines = new ArrayList<>();
        if(TextUtils.isEmpty(text)){
            return lines;
        }
        if(text.contains("\n")){
            return StringUtils2.splitString(text, "\n");
        }
        if(maxWidth <= 0){
            return lines;
        }
        if(paint.measureText(text) <= maxWidth){
            lines.add(text);
            return lines;
        }
        String[] words = text.split(" ");
        StringBuilder lineBuilder = new StringBuilder();
        for(String word : words){
            // A word wider than maxWidth on its own is broken character by character. When a
            // character pushes the line past maxWidth, the line is emitted without it and that
            // character starts the next line; e.g. with 10 px characters and maxWidth 25, abcd
            // gives ab and cd.
            if(paint.measureText(word) > maxWidth){
                //单词本身就大于maxWidth时，逐个字符添加
                for (int i = 0; i < word.length(); ++i) {
                    lineBuilder.append(word.substring(i, i + 1));
                    if (paint.measureText(lineBuilder.toString()) > maxWidth) {
                        lines.add(lineBuilder.subSequence(0, lineBuilder.length() - 1).toString());
                        lineBuilder.delete(0, lineBuilder.length() - 1);
                    }
                }
            }else{
                lineBuilder.append(word);
                if(paint.measureText(lineBuilder.toString()) > maxWidth){
                    lines.add(lineBuilder.subSequence(0, lineBuilder.length() - word.length()).toString());
                    lineBuilder.delete(0, lineBuilder.length() - word.length());
                }
            }
            lineBuilder.append(" ");
        }
        // Drops the separator space that was appended after the last word.
        if(lineBuilder.length() > 0){
            lines.add(lineBuilder.subSequence(0, lineBuilder.length() - 1).toString());
        }
        return lines;
    }

}
