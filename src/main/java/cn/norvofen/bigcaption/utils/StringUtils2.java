/*
 * Static string helpers: a null-or-empty test used across the utilities, number parsing that falls
 * back to a default instead of throwing, regex splitting into a list, UTF-8 URL encoding and an
 * audio test by file extension.
 */
package cn.norvofen.bigcaption.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StringUtils2 {

    /**
     * Only null and zero length count as empty; a string of spaces does not.
     */
    public static boolean isEmpty(String content){
        return null == content||content.length()==0;
    }
    /**
     * str 转为 float ，若出现异常，则返回默认值
     */
    public static final float parseFloatOrDefault(String str, float defaultValue) {
        // Null or malformed input falls back to defaultValue.
        float target;
        try {
            target = Float.parseFloat(str);
        } catch (Exception e) {
            target = defaultValue;
        }

        return target;
    }

    /**
     * str 转为 int ，若出现异常，则返回默认值
     */
    public static final Integer parseIntOrDefault(String str, Integer defaultValue) {
        Integer target;
        try {
            // Null or malformed input makes parseInt throw NumberFormatException, which is caught;
            // defaultValue may itself be null, so the result can be null.
            target = Integer.parseInt(str);
        } catch (Exception e) {
            target = defaultValue;
        }

        return target;
    }

    /**
     * str 转为 Long ，为空或出现异常时返回默认值
     */
    public static final Long parseLongOrDefault(String content ,long defaultValue) {

        // Null or empty input returns the default without parsing; text beyond the long range,
        // such as "9223372036854775808", also falls back.
        if (isEmpty(content)) {
            return defaultValue;
        }

        try {
            return Long.parseLong(content);
        } catch (Exception e) {
            return defaultValue;
        }
    }
    public  static   List<String> splitString(String longStr, String specialRegex) {
        List basicAnswer = new ArrayList();
        // String.split drops trailing empty strings: "a,,b," split on "," gives [a, "", b].
        String[] answerArr = longStr.split(specialRegex);
        for(int i=0;i<answerArr.length;i++){
            basicAnswer.add(answerArr[i]);
        }
        return basicAnswer;
    }

    public static String urlEncode(String s) {
        String result = "";
        try {
            // Spaces become "+", not "%20"; if the encoding were unsupported, "" would be
            // returned.
            result = URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static final String[] AUDIO_EXTENSIONS = {".mp3", ".wav", ".aac", ".m4a", ".flac", ".ogg", ".amr", ".wma"};

    /**
     * Decided by the file extension, case-insensitively.
     */
    public static boolean isAudioFile(String path) {
        if (isEmpty(path)) {
            return false;
        }
        // Locale.ROOT keeps the lowercasing independent of the device language; "Clip.MP3" matches
        // ".mp3".
        String lower = path.toLowerCase(Locale.ROOT);
        for (String ext : AUDIO_EXTENSIONS) {
            if (lower.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }
}
