package com.renleren.common.utils;

import bolts.AggregateException;
import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import java.util.concurrent.CancellationException;

/**
 * Helpers for bolts tasks: logging their failures and passing results on.
 */
public class TaskUtils {

    private static final String TAG = CodeUtils.getTag(TaskUtils.class);

    /**
     * The end of a chain: logs a failure or cancellation, and yields null.
     */
    @SuppressWarnings("rawtypes")
    public static final Continuation LogErrorContinuation = new Continuation<Object, Void>() {
        @Override
        public Void then(Task<Object> task) throws Exception {
            logTaskError(task);
            return null;
        }
    };

    /**
     * Like LogErrorContinuation, with the given tag and message.
     */
    public static <T> Continuation<T, Void> getLogErrorContinuation(final String tag, final String msg) {
        return new Continuation<T, Void>() {
            @Override
            public Void then(Task<T> task) throws Exception {
                hasErrors(tag, msg, task);
                return null;
            }
        };
    }

    public static <T> Continuation<T, T> getPassThruLogErrorContinuation() {
        return getPassThruLogErrorContinuation(TAG, "Task failed");
    }

    /**
     * Logs a failure and passes the task's outcome on unchanged (its result, or its error).
     */
    public static <T> Continuation<T, T> getPassThruLogErrorContinuation(final String tag, final String msg) {
        return new Continuation<T, T>() {
            @Override
            public T then(Task<T> task) throws Exception {
                hasErrors(tag, msg, task);
                if (task.isFaulted()) throw task.getError();
                if (task.isCancelled()) throw new CancellationException();
                return task.getResult();
            }
        };
    }

    /**
     * Whether the task failed or was cancelled; logs which, with the message.
     */
    public static boolean hasErrors(String tag, String msg, Task<?> task) {
        if (task.isFaulted()) {
            Log.e(tag, msg, task.getError());
            if (task.getError() instanceof AggregateException) logAggregateException(task.getError());
            return true;
        } else if (task.isCancelled()) {
            Log.w(tag, msg + " (cancelled)");
            return true;
        }
        return false;
    }

    public static boolean logTaskError(Task<?> task) {
        return hasErrors(TAG, "Task failed", task);
    }

    /**
     * Logs each error inside an AggregateException (or the exception itself).
     */
    public static void logAggregateException(Exception error) {
        if (error instanceof AggregateException) {
            for (Throwable inner : ((AggregateException) error).getInnerThrowables()) {
                Log.e(TAG, "Inner error", inner);
            }
        } else {
            Log.e(TAG, "Error", error);
        }
    }

    /**
     * Completes the source with the task's outcome when it finishes.
     */
    public static <T> void feedTaskToSource(Task<T> task, final TaskCompletionSource<T> source) {
        task.continueWith(new Continuation<T, Void>() {
            @Override
            public Void then(Task<T> task) throws Exception {
                if (task.isFaulted()) source.setError(task.getError());
                else if (task.isCancelled()) source.setCancelled();
                else source.setResult(task.getResult());
                return null;
            }
        });
    }

    /**
     * A task that completes (with null) when the given one finishes, whatever its outcome; a
     * failure is only logged.
     */
    public static <T> Task<Void> ignoreTask(Task<T> task) {
        return task.continueWith(new Continuation<T, Void>() {
            @Override
            public Void then(Task<T> task) throws Exception {
                logTaskError(task);
                return null;
            }
        });
    }
}
