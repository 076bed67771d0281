/*
 * Runs one export on a background thread: it builds the ffmpeg arguments for a
 * ProjectExportRequest or ClipExportJob, runs them in a session that reports progress, and then
 * passes the session to the complete callback. It stores a return code and a command log for the
 * caller to read afterwards.
 */
package app.export;

import android.os.AsyncTask;
import android.os.Build;

import cn.norvofen.bigcaption.utils.Logger;
import cn.norvofen.bigcaption.utils.StringUtils2;

import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback;
import com.arthenica.ffmpegkit.StatisticsCallback;

public class FfmpegExportTask extends AsyncTask<ExportTask, FFmpegSession, FFmpegSession> {

    private FFmpegSessionCompleteCallback callback;
    private StatisticsCallback progressCallback;
    private String commandLog;
    private FFmpegSession session;
    private int returnCode;

    public FfmpegExportTask(FFmpegSessionCompleteCallback completeCallback, StatisticsCallback progressCallback) {
        this.callback = completeCallback;
        this.progressCallback = progressCallback;
        // Until a command is built, getLog returns the literal "null".
        commandLog = "null";
    }

    /**
     * Clearing the callback first means a late onPostExecute cannot deliver a result. The running
     * session and the AsyncTask are then cancelled.
     */
    public void cancel() {
        callback = null;
        if (session != null) {
            session.cancel();
        }
        cancel(true);
    }

    @Override
    public FFmpegSession doInBackground(ExportTask... tasks) {
        FfmpegCommandBuilder ffmpegCommandBuilder = null;
        String[] splitCommands = null;
        // Only the first task is used. Any other type leaves splitCommands null and ends with a
        // null session.
        if (tasks[0] instanceof ProjectExportRequest) {
            ffmpegCommandBuilder = new FfmpegCommandBuilder();
            splitCommands = ffmpegCommandBuilder.prepareProjectArgs((ProjectExportRequest) tasks[0]);
        } else if (tasks[0] instanceof ClipExportJob) {
            ffmpegCommandBuilder = new FfmpegCommandBuilder();
            splitCommands = ffmpegCommandBuilder.buildAllInOneArgs((ClipExportJob) tasks[0]);
        }

        if (splitCommands == null)
            return null;

        StringBuilder stringBuilder = new StringBuilder();
        // Joins the arguments with spaces only for logging. The array itself is what gets
        // executed.
        for (String commandSegment : splitCommands) {
            stringBuilder.append(commandSegment);
            stringBuilder.append(" ");
        }
        commandLog = stringBuilder.toString();
        Logger.debug("bpvg", "cmd = " + commandLog);
        // The session has no complete or log callback of its own. Progress goes to
        // progressCallback, and completion is handled by onPostExecute.
        session = new FFmpegSession(splitCommands, null, null, progressCallback);
        FFmpegKitConfig.ffmpegExecute(session);
        // ffmpegExecute runs the session on this thread before returning. A missing return code is
        // recorded as ERROR_CODE_UNKNOWN.
        returnCode = session.getReturnCode() != null ? session.getReturnCode().getValue() : ExportConstants.ERROR_CODE_UNKNOWN;
        try {
            // On API 30 and above, when the return code is an error, the session log is appended to the command log.
            // A "Permission denied" line in it overrides the code with
            // ERROR_CODE_PERMISSION_DENIED.
            if (session.getReturnCode().isValueError() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                String log = session.getOutput();
                commandLog += ("  log = " + log);
                if (!StringUtils2.isEmpty(log) && log.contains("Permission denied"))
                    returnCode = ExportConstants.ERROR_CODE_PERMISSION_DENIED;
            }
        } catch (Throwable throwable) {
            // 读取日志失败时保留已有的返回码
        }

        return session;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public String getLog() {
        return commandLog;
    }

    @Override
    public void onPostExecute(FFmpegSession session) {
        // Receives null when no command could be built. Nothing is delivered after cancel has
        // cleared the callback.
        if (callback != null) {
            callback.apply(session);
        }
    }
}
