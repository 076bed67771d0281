/*
 * Writes to the Android log, with plain messages at info level and throwables at error level as
 * one formatted text block. The block lists the throwable and its stack frames, then one level of
 * cause with its frames; deeper causes are not followed.
 */
package cn.norvofen.bigcaption.utils;

import android.util.Log;

public class LogUtils {

    private static final String DOUBLE_NEWLINE = "\n\n";
    private static final String NEWLINE = "\n";

    private static String buildStackTrace(Throwable throwable) {
        // A null throwable yields fixed text instead of throwing, so both throwable-logging
        // methods accept null.
        if (throwable == null) {
            return "not trace";
        }

        StackTraceElement[] stacks = throwable.getStackTrace();
        StringBuffer stackTraceBuffer = new StringBuffer(throwable.toString());
        stackTraceBuffer.append(DOUBLE_NEWLINE);
        stackTraceBuffer.append("--------- Stack trace ---------\n\n");

        for (int i = 0; i < stacks.length; i++) {
            stackTraceBuffer.append("    ");
            stackTraceBuffer.append(stacks[i].toString());
            stackTraceBuffer.append(NEWLINE);
        }

        stackTraceBuffer.append("-------------------------------\n\n");

        stackTraceBuffer.append("--------- Cause ---------\n\n");
        Throwable cause = throwable.getCause();
        // The Cause header is written even when there is no cause, in which case the block ends
        // right after it.
        if (cause != null) {
            stackTraceBuffer.append(cause.toString());
            stackTraceBuffer.append(DOUBLE_NEWLINE);
            StackTraceElement[] causeStacks = cause.getStackTrace();
            for (int i = 0; i < causeStacks.length; i++) {
                stackTraceBuffer.append("    ");
                stackTraceBuffer.append(causeStacks[i].toString());
                stackTraceBuffer.append(NEWLINE);
            }
        }

        return stackTraceBuffer.toString();
    }

    public static void logMessage(String tag, String msg) {
        // String.valueOf turns a null message into the text null.
        Log.i(tag, String.valueOf(msg));
    }

    public static void logThrowable(String tag, Throwable throwable) {
        Log.e(tag, buildStackTrace(throwable));
    }

    public static void logThrowableWithMessage(String tag, Throwable throwable, String msg) {
        Log.e(tag, msg + NEWLINE + buildStackTrace(throwable));
    }

}
