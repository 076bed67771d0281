/*
 * Wraps android.util.Log with a global on/off switch, a minimum level and a fixed tag prefix
 * shared by every method. Each logging method returns at once unless enabled has been set. It then
 * writes only when the configured level is at or below the message's priority, formatting
 * arguments with String.format and no locale. The collection helpers turn a collection into text
 * for such messages.
 */
package cn.norvofen.bigcaption.utils;

import android.util.Log;

import java.util.Collection;

/**
 * Log 管理工具类
 */
public final class Logger {
    /**
     * Minimum priority that gets written. A message passes when this value is at or below its Log
     * priority, so VERBOSE lets everything through.
     */
    private static int logLevel = Log.VERBOSE;
    private static String tagPrefix = "norvofen-test--";
    /**
     * Defaults to false, so nothing is logged until setEnabled(true) is called.
     */
    public static boolean enabled;

    public static void debug(String tag, String content) {
        if (!enabled) return;
        if (logLevel <= Log.DEBUG) {
            // A null message is replaced with placeholder text before it reaches Log.d.
            if (content == null) {
                content = " msg == null";
            }
            Log.d(tagPrefix + tag, content);
        }
    }

    public static void debugFormat(String tag, String format, Object... args) {
        if (!enabled) return;
        if (logLevel <= Log.DEBUG) {
            // With no arguments the format is logged as plain text, so a literal % in it is not
            // parsed as a format specifier.
            if (args.length == 0) {
                debug(tag, format);
                return;
            }
            Log.d(tagPrefix + tag, String.format(null, format, args));
        }
    }

    public static void error(String tag, String format, Object... args) {
        if (!enabled) return;
        if (logLevel <= Log.ERROR) {
            Log.e(tagPrefix + tag, String.format(null, format, args));
        }
    }


    public static <T> String collectionToString(Collection<T> arr) {
        return appendCollection(arr, new Converter<T>() {
            @Override
            public String convert(T t) {
                return t.toString();
            }
        });
    }

    /**
     * Writes each element followed by a comma, writes nulls as null without calling the converter,
     * and ends with the size. For example, ["x", null] gives [x,null,size=2], and a null
     * collection gives NULL.
     */
    public static <T> String appendCollection(Collection<T> arr, Converter<T> converter) {
        StringBuilder builder = new StringBuilder();

        if (arr == null) {
            return builder.append("NULL").toString();
        }
        builder.append("[");
        for (T e : arr) {
            if (e == null){
                builder.append("null,");
            }else {
                builder.append(converter.convert(e));
                builder.append(",");
            }
        }
        return builder.append("size=").append(arr.size()).append("]").toString();
    }

    public static void info(String tag, String format, Object... args) {
        if (!enabled) return;
        if (logLevel <= Log.INFO) {
            Log.i(tagPrefix + tag, String.format(null, format, args));
        }
    }

    /**
     * Logs the object's simple class name, the method name of every frame on the current thread's
     * stack joined by commas, and then the message. A null object logs nothing.
     */
    public static void logWithCaller(Object object, String tag, String str) {
        if (enabled) {
            if (object != null) {
                StackTraceElement[] stackElements = Thread.currentThread()
                        .getStackTrace();
                StringBuilder builder = new StringBuilder();
                if (stackElements != null) {
                    for (int i = 0; i < stackElements.length; ++i) {
                        StackTraceElement stackElement = stackElements[i];
                        builder.append(stackElement.getMethodName());
                        builder.append(",  ");
                    }
                }
                Log.d(tagPrefix + tag, object.getClass().getSimpleName() + "  [[" + builder.toString() + "]] "
                        + str);
            }
        }

    }

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    /**
     * Clamps the level into the VERBOSE to ERROR range; for example, a value above ERROR is stored
     * as ERROR.
     */
    public static void setLogLevel(int level) {
        if (level < Log.VERBOSE) {
            logLevel = Log.VERBOSE;
        } else if (level > Log.ERROR) {
            logLevel = Log.ERROR;
        } else {
            logLevel = level;
        }
    }


    public static void verbose(String tag, String format, Object... args) {
        if (!enabled) return;
        if (logLevel <= Log.VERBOSE) {
            Log.v(tagPrefix + tag, String.format(null, format, args));

        }
    }

    public static void warn(String tag, String format, Object... args) {
        if (!enabled) return;
        if (logLevel <= Log.WARN) {
            Log.w(tagPrefix + tag, String.format(null, format, args));

        }
    }

    /**
     * Turns one non-null element into its text for appendCollection.
     */
    public abstract static class Converter<T> {
        public abstract String convert(T obj);
    }
}
