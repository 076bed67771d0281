/*
 * Keeps a fixed table of karaoke colour pairs looked up by id, builds karaoke-timed subtitle
 * markup from caption text, and converts Android colours into the blue-green-red hex order that
 * markup uses. The table is filled once in the static block and then mirrored into a map keyed by
 * id. buildKaraokeText wraps the text by pixel width, puts a {\K…} timing tag before every
 * character and joins lines with \N.
 */
package cn.norvofen.bigcaption.utils;

import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;

import cn.norvofen.bigcaption.models.item.KaraokeItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KaraokeUtil {

    /**
     * Milliseconds of caption span above which a further 300 ms is trimmed before the time is
     * split over characters.
     */
    public static final int MAX_DELAY = 300;
    public static final int DEFAULT_ITEM_ID = 1;
    /**
     * Id 0 has empty colours and ids 1 to 31 follow in order. getItems returns this same list, so
     * callers share one instance.
     */
    private static List<KaraokeItem> karaokeItems = new ArrayList<>();
    private static Map<Integer, KaraokeItem> itemsById = new HashMap<>(); // 根据id快速索引到item

    static {
        karaokeItems.add(new KaraokeItem(0, "", ""));
        karaokeItems.add(new KaraokeItem(1, "#75C4FD", "#FFFFFF"));
        karaokeItems.add(new KaraokeItem(2, "#0000CD", "#FFFFFF"));
        karaokeItems.add(new KaraokeItem(3, "#8240E0", "#FFFFFF"));
        karaokeItems.add(new KaraokeItem(4, "#66F9CF", "#FFFFFF"));
        karaokeItems.add(new KaraokeItem(5, "#F03C14", "#FFFFFF"));
        karaokeItems.add(new KaraokeItem(6, "#FFA500", "#FFFFFF"));
        karaokeItems.add(new KaraokeItem(7, "#FDE390", "#FFFFFF"));
        karaokeItems.add(new KaraokeItem(8, "#E30027", "#FFFFFF"));
        karaokeItems.add(new KaraokeItem(9, "#FF1493", "#FFFFFF"));
        karaokeItems.add(new KaraokeItem(10, "#EE39DC", "#FFFFFF"));
        karaokeItems.add(new KaraokeItem(11, "#219903", "#FFFFFF"));
        karaokeItems.add(new KaraokeItem(12, "#0BE30E", "#FFFFFF"));
        karaokeItems.add(new KaraokeItem(13, "#55FF80", "#FFFFFF"));
        karaokeItems.add(new KaraokeItem(14, "#F5FF19", "#FFFFFF"));
        karaokeItems.add(new KaraokeItem(15, "#8B0000", "#FFFFFF"));

        karaokeItems.add(new KaraokeItem(16, "#0000CD", "#FFA500"));
        karaokeItems.add(new KaraokeItem(17, "#FF1493", "#FDE390"));
        karaokeItems.add(new KaraokeItem(18, "#F03C14", "#0BE30E"));
        karaokeItems.add(new KaraokeItem(19, "#0BE30E", "#75C4FD"));
        karaokeItems.add(new KaraokeItem(20, "#FF1493", "#55FF80"));
        karaokeItems.add(new KaraokeItem(21, "#66F9CF", "#FDE390"));
        karaokeItems.add(new KaraokeItem(22, "#FFA500", "#0000CD"));
        karaokeItems.add(new KaraokeItem(23, "#FDE390", "#E30027"));
        karaokeItems.add(new KaraokeItem(24, "#EE39DC", "#F03C14"));
        karaokeItems.add(new KaraokeItem(25, "#55FF80", "#8240E0"));

        karaokeItems.add(new KaraokeItem(26, "#E30027", "#0000CD"));
        karaokeItems.add(new KaraokeItem(27, "#F5FF19", "#797BFF"));
        karaokeItems.add(new KaraokeItem(28, "#FF79F7", "#E066FF"));
        karaokeItems.add(new KaraokeItem(29, "#551A8B", "#698B22"));
        karaokeItems.add(new KaraokeItem(30, "#FF7F00", "#551A8B"));
        karaokeItems.add(new KaraokeItem(31, "#A020F0", "#FF4040"));

        // Ids in the table are unique, so each map entry holds one item; a repeated id would let
        // the later item win.
        for(KaraokeItem item : karaokeItems) {
            itemsById.put(item.getId(), item);
        }
    }

    /**
     * Returns null for any id outside 0 to 31.
     */
    public static KaraokeItem getItemById(int id) {
        return itemsById.get(id);
    }

    public static List<KaraokeItem> getItems() {
        return karaokeItems;
    }

    /**
     * Times are in milliseconds and tag values in hundredths of a second, hence the division by
     * 10. Example: start 1000, end 3300, content "abcd": 2300 exceeds 300 so it becomes 2000, and
     * 2000 / 4 / 10 gives 50, so each character gets {\K50}. If the per-character share rounds to
     * 0, the plain text comes back untagged.
     */
    public static String buildKaraokeText(int styleId, Paint paint, int contentTextSize, String content, int startTime, int endTime, List<Integer> wordDurations) {
        StringBuffer karaokeContent = new StringBuffer();
        if(TextUtils.isEmpty(content))  return "";
        // Empty content returned early above, so wordCount is at least 1 for the division below.
        int wordCount = content.length();
        int duration = endTime - startTime;
        if(duration > MAX_DELAY) {
            duration -= 300;
        }
        int keDuration = duration / wordCount / 10;
        if(keDuration <= 0) return content;

        // Given durations are used only when there is one for every character of content;
        // otherwise every character gets the even share.
        boolean useDefaultKeDuration = wordDurations == null || content.length() != wordDurations.size();
        // 按宽度换行
        List<String> lines = TextWrapper.wrapText(paint, contentTextSize, content);
        int lineCount = lines.size();
        // Offset of the current line's first character within content, so k + wordIndex indexes
        // wordDurations across wrapped lines.
        int wordIndex = 0;
        for(int i = 0; i < lineCount; ++i) {
            String line = lines.get(i);
            for(int k = 0; k < line.length(); ++k) {
                String word = line.substring(k, k + 1);
                // 单独处理一下"{"和"\\"
                if(word.equals("{")) {
                    // A literal brace is escaped so it is not read as the start of a tag.
                    word = "\\{";
                }
                if(word.equals("\\")) {
                    // A zero-width space follows a backslash so it cannot join the next character
                    // into an escape sequence.
                    word = "\\\u200B";
                }
                karaokeContent.append("{");
                int wordDuration;
                if(useDefaultKeDuration) {
                    wordDuration = keDuration;
                } else {
                    // Given durations are milliseconds too, divided by 10 into tag units.
                    wordDuration = wordDurations.get(k + wordIndex) / 10;
                }
                // 时长为负时使用默认时长
                if (wordDuration < 0) {
                    wordDuration = keDuration;
                }
                karaokeContent.append("\\K");
                karaokeContent.append(wordDuration);
                karaokeContent.append("}");
                karaokeContent.append(word);
            }
            wordIndex += line.length();
            // No line break follows the last line.
            if(i != lineCount - 1) {
                karaokeContent.append("\\N");
            }
        }
        return karaokeContent.toString();
    }

    /**
     * Produces "&H" plus two-digit blue, green and red hex, ignoring alpha; 0xFF112233 (red 0x11,
     * green 0x22, blue 0x33) gives "&H332211".
     */
    public static String toAssColor(int color) {
        StringBuffer assColorBuilder = new StringBuffer();
        String red = Integer.toHexString(Color.red(color));
        String green = Integer.toHexString(Color.green(color));
        String blue = Integer.toHexString(Color.blue(color));
        // Pads single hex digits so each channel is always two characters, e.g. 5 becomes "05".
        red = red.length() == 1 ? "0" + red : red;
        green = green.length() == 1 ? "0" + green : green;
        blue = blue.length() == 1 ? "0" + blue : blue;
        assColorBuilder.append("&H");
        assColorBuilder.append(blue);
        assColorBuilder.append(green);
        assColorBuilder.append(red);

        return assColorBuilder.toString();
    }

    /**
     * Same blue-green-red hex as toAssColor, without the "&H" prefix.
     */
    public static String toAssColorNoAlpha(int color) {
        StringBuffer assColorBuilder = new StringBuffer();
        String red = Integer.toHexString(Color.red(color));
        String green = Integer.toHexString(Color.green(color));
        String blue = Integer.toHexString(Color.blue(color));
        red = red.length() == 1 ? "0" + red : red;
        green = green.length() == 1 ? "0" + green : green;
        blue = blue.length() == 1 ? "0" + blue : blue;
        assColorBuilder.append(blue);
        assColorBuilder.append(green);
        assColorBuilder.append(red);

        return assColorBuilder.toString();
    }

    /**
     * Packs blue into the high byte and red into the low byte, dropping alpha; 0xFF112233 gives
     * 0x332211.
     */
    public static int toBgrValue(int color) {
        // BGR格式
        int rValue = Color.red(color);
        int gValue = Color.green(color);
        int bValue = Color.blue(color);
        return  (bValue << 16) | rValue | (gValue << 8);
    }
}
