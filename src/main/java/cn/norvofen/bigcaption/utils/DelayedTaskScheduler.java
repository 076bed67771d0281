/*
 * Runs delayed tasks on the main thread and groups the tasks posted under the same string key, so
 * that one cancel call drops them all. postDelayed gets a shared TaskKey from pendingTokens,
 * raises its refCount, and uses it as the Handler token. The wrapping runnable releases the key
 * after the task runs, and the entry leaves the map when the count reaches zero. cancel removes
 * the entry and every queued message that carries that token. An empty key posts the task without
 * a token.
 */
package cn.norvofen.bigcaption.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

public final class DelayedTaskScheduler {
    private final static Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(final Message msg) {

            if (msg.getCallback() != null) {
                msg.getCallback().run();
                release((TaskKey) msg.obj);
            } else {
                super.handleMessage(msg);
            }
        }
    };
    /**
     * Maps each key string to its live TaskKey. Every read and write holds this map's own lock.
     */
    private final static Map<String, TaskKey> pendingTokens = new HashMap<>();

    private DelayedTaskScheduler() {
    }

    // decrement the reference count, if 0, remove it in pendingTokens
    public static void release(final TaskKey key) {
        decrementAndRemove(key);
    }

    public static void cancel(final String taskKey) {
        final TaskKey realKey;
        synchronized (pendingTokens) {
            realKey = pendingTokens.remove(taskKey);
        }
        if (realKey == null) return;
        // Messages are matched by token identity, so tasks posted after the remove get a new
        // TaskKey and stay queued.
        mainHandler.removeCallbacksAndMessages(realKey);
    }

    private static void decrementAndRemove(final TaskKey key) {
        synchronized (pendingTokens) {
            if (--key.refCount == 0) {
                final String keyStr = key.key;
                final TaskKey realKey = pendingTokens.remove(keyStr);
                // Puts back whatever entry belonged to another TaskKey, such as one created after
                // a cancel.
                if (realKey != key) {
                    pendingTokens.put(keyStr, realKey);
                }
            }
        }
    }

    // create and increment the reference count of a TaskKey
    private static TaskKey acquire(final String key) {
        synchronized (pendingTokens) {
            TaskKey ret = pendingTokens.get(key);
            if (ret == null) {
                ret = new TaskKey(key);
                pendingTokens.put(key, ret);
            }
            ++ret.refCount;
            return ret;
        }
    }

    public static void postDelayed(final String key, final Runnable task, final long delayMillis) {
        if ("".equals(key)) {
            mainHandler.postDelayed(task, delayMillis);
            return;
        }
        final long uptimeMillis = SystemClock.uptimeMillis() + delayMillis;
        final TaskKey token = acquire(key);
        mainHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    // This runs in finally, so the count drops even when the task throws.
                    release(token);
                }
            }
        }, token, uptimeMillis);
    }

    static public final class TaskKey {
        public final String key;
        public int refCount = 0;

        private TaskKey(final String key) {
            this.key = key;
        }
    }
}
