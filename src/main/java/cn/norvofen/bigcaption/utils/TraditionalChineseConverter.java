/*
 * Maps each character in a fixed CJK range to a replacement character taken from a table that is
 * loaded once from the classpath resource into a singleton. The table is read when the class
 * initializes, so getInstance returns an instance that is already loaded. Characters outside the
 * range pass through unchanged, and blank input is returned as it is.
 */
package cn.norvofen.bigcaption.utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class TraditionalChineseConverter {

    private static final char CJK_START = 0x4e00;
    private static final char CJK_END = 0x9fa5;
    private static final String RESOURCE_PATH = "/trad.txt";
    private static TraditionalChineseConverter INSTANCE = new TraditionalChineseConverter();
    private char[] charTable = null;

    private TraditionalChineseConverter() {
        try {
            // Lines are joined without their line breaks, so the table is one char array whose
            // position i holds the replacement for CJK_START + i.
            BufferedReader reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(getClass().getResourceAsStream(RESOURCE_PATH)), StandardCharsets.UTF_8));
            String line;
            CharArrayWriter writer = new CharArrayWriter();
            while ((line = reader.readLine()) != null) {
                writer.write(line);
            }

            charTable = writer.toCharArray();

            writer.close();
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private char convertChar(char input) {
        if (input < CJK_START || input > CJK_END) {
            return input;
        } else {
            // The index is the offset from CJK_START, so 0x4e01 reads charTable[1]; the table must
            // hold at least CJK_END - CJK_START + 1 chars.
            int index = input - CJK_START;
            return charTable[index];
        }
    }

    public static TraditionalChineseConverter getInstance() {
        return INSTANCE;
    }

    /**
     * Null, empty and whitespace-only sequences all count as blank.
     */
    public static boolean isBlank(CharSequence str) {
        if (str != null) {
            int strLen = str.length();
            if (strLen != 0) {
                for (int i = 0; i < strLen; i++) {
                    if (!Character.isWhitespace(str.charAt(i))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public String toTraditional(String input) {
        if (isBlank(input)) {
            return input;
        }

        StringBuilder result = new StringBuilder(input.length());

        for (int i = 0; i < input.length(); i++) {
            char convertedChar = convertChar(input.charAt(i));
            result.append(convertedChar);
        }

        return result.toString();
    }

}
