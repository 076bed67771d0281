// Stand-in for ffmpeg-kit's ReturnCode (com.arthenica ffmpeg-kit is served by no registry). Holds
// the exit code of the ffmpeg or ffprobe process a session ran.
package com.arthenica.ffmpegkit;

public class ReturnCode {
    public static final int SUCCESS = 0;
    /** Reported when the session was cancelled, whatever the killed process returned. */
    public static final int CANCEL = 255;

    private final int value;

    public ReturnCode(int value) {
        this.value = value;
    }

    public static boolean isSuccess(ReturnCode returnCode) {
        return returnCode != null && returnCode.value == SUCCESS;
    }

    public int getValue() {
        return value;
    }

    public boolean isValueSuccess() {
        return value == SUCCESS;
    }

    /** Neither success nor cancel. */
    public boolean isValueError() {
        return value != SUCCESS && value != CANCEL;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
