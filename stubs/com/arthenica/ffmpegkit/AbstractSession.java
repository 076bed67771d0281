// Stand-in for ffmpeg-kit's AbstractSession (com.arthenica ffmpeg-kit is served by no registry).
// A session runs Debian's /usr/bin/ffmpeg or /usr/bin/ffprobe as a child process on the same
// arguments the app would give ffmpeg-kit, keeps its stderr as the session output and its exit
// code as the return code. Cancelling destroys the process.
package com.arthenica.ffmpegkit;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class AbstractSession {
    protected final String[] arguments;
    private final LogCallback logCallback;
    private final StringBuffer output = new StringBuffer();
    private volatile ReturnCode returnCode;
    private Process process;
    private boolean cancelled;

    protected AbstractSession(String[] arguments, LogCallback logCallback) {
        this.arguments = arguments;
        this.logCallback = logCallback;
    }

    /** Everything the process wrote to stderr so far. */
    public String getOutput() {
        return output.toString();
    }

    /** Null until the session has ended. */
    public ReturnCode getReturnCode() {
        return returnCode;
    }

    public void cancel() {
        synchronized (this) {
            cancelled = true;
            if (process != null) {
                process.destroy();
            }
        }
    }

    /** The program and the options it gets before the session's own arguments. */
    protected abstract List<String> commandPrefix();

    /** Reads the process's stdout until it closes. */
    protected abstract void readStdout(InputStream in) throws IOException;

    /** Runs the process on the calling thread until it exits. */
    void execute() {
        List<String> command = new ArrayList<>(commandPrefix());
        command.addAll(Arrays.asList(arguments));
        ProcessBuilder builder = new ProcessBuilder(command);
        FFmpegKitConfig.applyEnvironment(builder.environment());
        Process started;
        try {
            synchronized (this) {
                if (cancelled) {
                    returnCode = new ReturnCode(ReturnCode.CANCEL);
                    return;
                }
                process = builder.start();
                started = process;
            }
            started.getOutputStream().close();
            Thread errReader = new Thread(() -> readLines(started.getErrorStream()), "ffmpeg-stderr");
            errReader.start();
            readStdout(started.getInputStream());
            int code = started.waitFor();
            errReader.join();
            synchronized (this) {
                returnCode = new ReturnCode(cancelled ? ReturnCode.CANCEL : code);
            }
        } catch (IOException | InterruptedException e) {
            output.append(e).append('\n');
            synchronized (this) {
                returnCode = new ReturnCode(cancelled ? ReturnCode.CANCEL : 1);
            }
        }
    }

    /** Splits stderr into lines at \n or \r (ffmpeg ends its status line with \r). */
    private void readLines(InputStream in) {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = reader.read()) != -1) {
                if (c == '\n' || c == '\r') {
                    if (line.length() > 0) {
                        addLog(line.toString());
                        line.setLength(0);
                    }
                } else {
                    line.append((char) c);
                }
            }
            if (line.length() > 0) {
                addLog(line.toString());
            }
        } catch (IOException ignored) {
            // the process was destroyed
        }
    }

    private void addLog(String line) {
        output.append(line).append('\n');
        if (logCallback != null) {
            logCallback.apply(new Log());
        }
    }
}
