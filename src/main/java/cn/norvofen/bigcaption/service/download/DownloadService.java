/*
 * Downloads URLs to file paths one at a time in a background IntentService, reporting start,
 * progress, success, error and completion to each task's listener. Callers queue work through
 * enqueue or enqueueTask, which return an id, and then call start, which sends an intent only when
 * the shared static queue holds something. onHandleIntent drains that queue through processQueue,
 * which applies pending cancellations under the class lock before taking each task, and download
 * streams each response body to disk while a network interceptor wraps the body to report
 * percentages. The queue, cancellation list, id counter and current task are static, so every
 * caller and service instance shares them.
 */
package cn.norvofen.bigcaption.service.download;

import androidx.annotation.Nullable;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import cn.norvofen.bigcaption.utils.DelayedTaskScheduler;
import cn.norvofen.bigcaption.utils.FileUtil;
import cn.norvofen.bigcaption.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class DownloadService extends IntentService {
    private static final String TAG = "DownloadService";

    private static final String ACTION_START_DOWNLOAD = "start_download";
    /**
     * Built during class initialisation, when HTTP_CLIENT is still null, so getHttpClient always
     * takes the buildHttpClient branch here.
     */
    private static final OkHttpClient HTTP_CLIENT = getHttpClient();
    private static volatile Queue<DownloadTask> pendingTasks;
    /**
     * Ids asked to be cancelled while their task is still queued; created lazily and only read or
     * changed under the class lock.
     */
    private static List<Integer> cancelIds;
    /**
     * Read and incremented only inside the synchronized enqueueTask, so ids are unique and run 0,
     * 1, 2 and so on per process.
     */
    private static int nextId = 0;
    /**
     * The task currently being downloaded, or the last one taken until the queue drains; cancel
     * compares its id to decide whether to flag it directly.
     */
    private static volatile DownloadTask currentTask;

    public DownloadService() {
        super("DownloadService");
    }

    /**
     * Queues with uiThread set to true; it does not start the service, so start must be called
     * afterwards.
     */
    public static int enqueue(String url, String path, DownloadListener listener) {
        return enqueueTask(url, path, listener, true);
    }

    public static synchronized int enqueueTask(String url, String path, DownloadListener listener, boolean uiThread) {
        if (pendingTasks == null) {
            pendingTasks = new ConcurrentLinkedQueue<>();
        }
        // A null listener is replaced by one that forwards every callback to the matching
        // DownloadListeners static method, so later code never needs a null check.
        listener = listener == null ? new DownloadListener() {
            @Override
            public void onError(String msg) {
                DownloadListeners.onError(this, msg);
            }

            @Override
            public void onProgress(int progress) {
                DownloadListeners.onProgress(this, progress);
            }

            @Override
            public void onSuccess(String path) {
                DownloadListeners.onSuccess(this, path);
            }

            @Override
            public void onComplete() {
                DownloadListeners.onComplete(this);
            }

            @Override
            public void onStart() {
                DownloadListeners.onStart(this);
            }
        } : listener;
        // The id is taken before the task is offered, so the value returned here is the one cancel
        // expects.
        int id = nextId++;
        pendingTasks.offer(new DownloadTask(url, path, listener, uiThread, id));
        return id;
    }

    private final int STATE_START = 1;
    private final int STATE_SUCCESS = 2;
    private final int STATE_COMPLETE = 3;
    private final int STATE_ERROR = 4;
    private final int STATE_PROGRESS = 5;


    /**
     * With uiThread set, the callback is wrapped and handed to DelayedTaskScheduler with zero
     * delay instead of running on the worker thread; otherwise it runs right away on the calling
     * thread.
     */
    private void dispatch(int state, String logMsg, DownloadListener listener, boolean uiThread) {
        if (uiThread) {
            Runnable r = () -> {
                deliver(state, logMsg, listener);
            };
            DelayedTaskScheduler.postDelayed("", r, 0);
        } else {
            notifyListener(state, logMsg, listener);
        }
    }

    private void deliver(int state, String logMsg, DownloadListener listener) {
        notifyListener(state, logMsg, listener);
    }

    /**
     * Unknown states fall through the switch without a callback; logMsg carries the path for
     * success, the message for error and the percentage as text for progress.
     */
    private void notifyListener(int state, String logMsg, DownloadListener listener) {
        switch (state) {
            case STATE_START:
                listener.onStart();
                break;
            case STATE_SUCCESS:
                listener.onSuccess(logMsg);
                break;
            case STATE_COMPLETE:
                listener.onComplete();
                break;
            case STATE_ERROR:
                listener.onError(logMsg);
                break;
            case STATE_PROGRESS:
                // Progress travels as a string so one dispatch signature serves every state;
                // onProgress always builds it from an int, so parsing it back does not fail.
                listener.onProgress(Integer.parseInt(logMsg));
                break;
        }
    }

    /**
     * 第一个参数id从enqueue中得到然后这里传入就可以取消下载，
     * 如果调用这个方法的时候正在下载那么正在下载的任务会被取消，
     * 否则把清除这个任务
     */
    public static synchronized void cancel(int id) {
        // A running task is only flagged; the download loop notices the flag. Any other id is
        // recorded only while the queue is non-empty, and it takes effect before the next task is
        // polled.
        if (currentTask != null && DownloadTask.getId(currentTask) == id) {
            currentTask.cancel();
        } else if (pendingTasks != null && pendingTasks.size() != 0) {
            if (cancelIds == null) {
                cancelIds = new ArrayList<>();
            }
            cancelIds.add(id);
        }
    }

    private void download(DownloadTask task) {
        // Tasks cancelled while queued are still polled by processQueue and end here, before any
        // onStart is sent.
        if (task.isCancelled())
            return;
        DownloadListener listener = DownloadTask.getListener(task);
        String url = DownloadTask.getUrl(task);
        String path = DownloadTask.getPath(task);
        boolean uiThread = DownloadTask.isMainThread(task);

        //开始下载
        dispatch(STATE_START, null, listener, uiThread);

        //获取请求和响应并写到文件中
        Request request = new Request.Builder().url(url). get().build();
        // newBuilder keeps the shared client's connection pool and timeouts, adding an interceptor
        // bound to this task's listener and thread choice.
        OkHttpClient client = HTTP_CLIENT.newBuilder()
                .addNetworkInterceptor(chain -> interceptProgress(listener, uiThread, chain))
                .build();

        try {
            Call call = client.newCall(request);
            Response response = call.execute();
            // If cancelled while the request ran, the call is dropped and no success, error or
            // complete callback follows the onStart already sent.
            if (task.isCancelled()) {
                call.cancel();
                return;
            }
            if (response.isSuccessful() && response.body() != null) {
                int len;
                byte[] buff = new byte[2048];
                InputStream is = null;
                FileOutputStream os = null;

                try {
                    is = response.body().byteStream();
                    // The path is split at its last slash: "/sdcard/app/b.apk" gives the directory
                    // "/sdcard/app/" and the file name "b.apk".
                    int pos = path.lastIndexOf('/') + 1;
                    String filePath = path.substring(0, pos);
                    File directory = new File(filePath);

                    //如果文件夹不存在就创建
                    if (!directory.exists() || !directory.isDirectory()) {
                        directory.mkdirs();
                    }
                    String fileName = path.substring(pos);
                    File file = new File(filePath, fileName);
                    os = new FileOutputStream(file);
                    // The cancel flag is checked after every 2048-byte read, so a cancel stops the
                    // copy within one buffer.
                    while ((len = is.read(buff)) != -1 && !task.isCancelled()) {
                        os.write(buff, 0, len);
                    }
                    os.flush();
                    // A cancelled download leaves a partial file, which is deleted; neither
                    // success nor error is reported for it.
                    if (task.isCancelled()) {
                        //在完成写文件的时候会把没下载完成的任务取消并删除文件
                        File f = new File(path);
                        f.delete();
                        call.cancel();
                    } else {
                        dispatch(STATE_SUCCESS, path, listener, uiThread);
                    }
                } catch (Exception e) {
                    // Any failure while creating the directory or file, or while reading or
                    // writing, is reported with the same fixed message.
                    dispatch(STATE_ERROR, "down load error", listener, uiThread);
                } finally {
                    FileUtil.closeQuietly(is);
                    FileUtil.closeQuietly(os);
                }
            } else {
                // An unsuccessful status or a missing body is reported as an error; a body that
                // exists is closed first.
                if (response.body() != null) {
                    response.body().close();
                }
                dispatch(STATE_ERROR, "down load error", listener, uiThread);
            }
        } catch (IOException e) {
            e.printStackTrace();
            dispatch(STATE_ERROR, "down load error", listener, uiThread);
        }
    }

    /**
     * A negative total means the response length is unknown, so no progress is sent; the done flag
     * is not used here.
     */
    private void onProgress(DownloadListener listener, boolean uiThread, long progress, long total, boolean done) {
        if (total < 0)
            return;
        int[] result = new int[1];
        // Rounds the share of bytes read to a whole percent: 512 of 2048 bytes gives round(25.0) =
        // 25, and 1 of 3 gives round(33.33) = 33.
        result[0] = (int)Math.round(((double) progress * 100) / ((double) total));
        dispatch(STATE_PROGRESS, String.valueOf(result[0]), listener, uiThread);
    }

    private Response interceptProgress(DownloadListener listener, boolean uiThread, Interceptor.Chain chain) throws IOException {
        // As a network interceptor it wraps the body before download reads it, so each read of the
        // body stream reports progress.
        Response originalResponse = chain.proceed(chain.request());
        return originalResponse.newBuilder()
                .body(new ProgressResponseBody(originalResponse.body(),
                        (progress, total, done) -> onProgress(listener, uiThread, progress, total, done)))
                .build();
    }

    /**
     * Runs on the IntentService worker thread and keeps taking tasks until peek finds the queue
     * empty, including tasks queued while it runs.
     */
    private void processQueue() {
        if (pendingTasks == null)
            return;

        // poll will return null if the collection is empty
        while (pendingTasks.peek() != null) {
            // Pending ids are applied to the queue before the next task is taken, under the same
            // lock as cancel(), so cancel() can then reach the running task directly.
            synchronized (DownloadService.class) {
                // apply cancellations requested for tasks still in the queue
                if (cancelIds != null && cancelIds.size() != 0) {
                    cancelPending();
                }
                currentTask = pendingTasks.poll();
            }
            // A null poll downloads nothing; the loop re-checks peek.
            if (currentTask == null)
                continue;
            download(currentTask);
        }
        // onComplete goes only to the listener of the last task taken, and only once the queue is
        // empty; clearing cancelIds then discards ids that matched no queued task.
        if (currentTask != null) {
            dispatch(STATE_COMPLETE, null, DownloadTask.getListener(currentTask), DownloadTask.isMainThread(currentTask));
            currentTask = null;
            synchronized (DownloadService.class) {
                if (cancelIds != null) {
                    cancelIds.clear();
                }
            }
        }
    }

    private void cancelPending() {
        for (DownloadTask task : pendingTasks) {
            if (cancelIds.contains(DownloadTask.getId(task))) {
                task.cancel();
                // Integer.valueOf makes this remove the element equal to the id rather than the
                // element at that index; with duplicate ids only one entry is removed per matching
                // task.
                cancelIds.remove(Integer.valueOf(DownloadTask.getId(task)));
            }
        }
    }

    /**
     * Identifies one queued download; its fields are read through static accessors, and only the
     * cancelled flag changes after construction.
     */
    public static class DownloadTask {
        private final String url;
        private final String path;
        private final DownloadListener listener;
        private final int id;

        private boolean mainThread;
        /**
         * Volatile because cancel may set it from a caller's thread while the worker thread polls
         * it in the read loop.
         */
        private volatile boolean cancelled;

        public static int getId(DownloadTask task) {
            return task.id;
        }

        public static DownloadListener getListener(DownloadTask task) {
            return task.listener;
        }

        public static boolean isMainThread(DownloadTask task) {
            return task.mainThread;
        }

        public static String getUrl(DownloadTask task) {
            return task.url;
        }

        public static String getPath(DownloadTask task) {
            return task.path;
        }

        public void cancel() {
            this.cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        private DownloadTask(String url, String path, DownloadListener listener, boolean mainThread, int id) {
            this.url = url;
            this.path = path;
            this.listener = listener;
            this.mainThread = mainThread;
            cancelled = false;
            this.id = id;
        }
    }

    public static void start(Context context){
        // Returns without sending an intent when nothing is queued, so enqueue must come before
        // start.
        if (pendingTasks == null || pendingTasks.size() <= 0) {
            Logger.debug(TAG, "noting can be downloaded");
            return;
        }
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(ACTION_START_DOWNLOAD);
        context.startService(intent);
    }

    @Override
    public void onHandleIntent(@Nullable Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        // The queue is checked again because tasks may have run out between start and the intent
        // being handled.
        if (ACTION_START_DOWNLOAD.equals(action) && (pendingTasks != null && pendingTasks.size() > 0)) {
            processQueue();
        }
    }

    /**
     * Wraps a response body so that each read through source() reports the running byte count to
     * the listener.
     */
    public static class ProgressResponseBody extends ResponseBody {
        private final ResponseBody mResponseBody;
        private final ProgressListener mProgressListener;
        private BufferedSource mBufferedSource;

        public ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
            this.mResponseBody = responseBody;
            this.mProgressListener = progressListener;
        }

        @Override
        public long contentLength() {
            return mResponseBody.contentLength();
        }

        @Override
        public MediaType contentType() {
            return mResponseBody.contentType();
        }

        @Override
        public BufferedSource source() {
            // The wrapped source is built once and cached, so the byte counter lives across reads
            // instead of restarting at zero.
            if (mBufferedSource == null) {
                mBufferedSource = Okio.buffer(source(mResponseBody.source()));
            }
            return mBufferedSource;
        }

        private Source source(Source source) {
            return new ForwardingSource(source) {
                // 当前读取字节数
                public long totalBytesRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // read()返回值表示读取的字节数，-1 表示读完
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    if (mProgressListener != null) {
                        // contentLength is asked on every read and may be -1 when the length is
                        // unknown, which DownloadService.onProgress then ignores.
                        mProgressListener.onProgress(totalBytesRead, mResponseBody.contentLength(), bytesRead == -1);
                    }
                    return bytesRead;
                }
            };
        }
    }

    public interface ProgressListener {
        /**
         * 下载进度
         *
         * @param progress 下载字节数
         * @param total    总字节数
         * @param done     是否下载完成
         */
        void onProgress(long progress, long total, boolean done);
    }

    private static OkHttpClient getHttpClient() {
        return HTTP_CLIENT == null ? buildHttpClient() : HTTP_CLIENT;
    }

    private static OkHttpClient buildHttpClient() {
        OkHttpClient client = null;
        // Sixty-second connect, read and write timeouts apply to every download, because each
        // per-task client is derived from this one.
        client = new OkHttpClient().newBuilder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
        return client;
    }
}
