package com.renleren.common.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.renleren.common.CFApp;

/**
 * Drop-in for android.util.Log. Records go to logcat while the app is debuggable (or inside
 * force), and every record at or above the remote level also goes to the remote logger, if one is
 * set.
 */
public final class Log {

    public static final int VERBOSE = android.util.Log.VERBOSE;

    /**
     * Receives the records that Log hands on (crash reporting).
     */
    public interface RemoteLogger {
        void log(int priority, String tag, String msg);

        void logException(Throwable throwable);

        void put(String key, String value);
    }

    private static final String TEST_TAG = "TEST";

    private static RemoteLogger remoteLogger;
    private static int remoteLevel = android.util.Log.ASSERT;
    private static Boolean debuggable;
    private static int forced = 0;

    private Log() {
    }

    public static void setRemoteLogger(RemoteLogger logger, int level) {
        remoteLogger = logger;
        remoteLevel = level;
    }

    /**
     * Runs the runnable with logcat output on, even in a build that is not debuggable.
     */
    public static synchronized void force(Runnable runnable) {
        forced++;
        try {
            runnable.run();
        } finally {
            forced--;
        }
    }

    // region levels

    public static void v(String msg) {
        log(android.util.Log.VERBOSE, callerTag(), msg, null);
    }

    public static void v(String tag, String msg) {
        log(android.util.Log.VERBOSE, tag, msg, null);
    }

    /**
     * Logs the calling method.
     */
    public static void d() {
        log(android.util.Log.DEBUG, callerTag(), callerMethod(0), null);
    }

    public static void d(String msg) {
        log(android.util.Log.DEBUG, callerTag(), msg, null);
    }

    public static void d(String tag, String msg) {
        log(android.util.Log.DEBUG, tag, msg, null);
    }

    /**
     * The message is a String.format pattern for the arguments.
     */
    public static void d(String tag, String format, Object... args) {
        log(android.util.Log.DEBUG, tag, String.format(format, args), null);
    }

    public static void i(String msg) {
        log(android.util.Log.INFO, callerTag(), msg, null);
    }

    public static void i(String tag, String msg) {
        log(android.util.Log.INFO, tag, msg, null);
    }

    public static void w(String tag, String msg) {
        log(android.util.Log.WARN, tag, msg, null);
    }

    public static void w(String tag, Throwable tr) {
        log(android.util.Log.WARN, tag, String.valueOf(tr), tr);
    }

    public static void w(String tag, String msg, Throwable tr) {
        log(android.util.Log.WARN, tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        log(android.util.Log.ERROR, tag, msg, null);
    }

    /**
     * Without a tag: the calling class names the record.
     */
    public static void e(String msg, Throwable tr) {
        log(android.util.Log.ERROR, callerTag(), msg, tr);
    }

    public static void e(String tag, String msg, Throwable tr) {
        log(android.util.Log.ERROR, tag, msg, tr);
    }

    public static void wtf(String tag, String msg) {
        log(android.util.Log.ASSERT, tag, msg, null);
    }

    public static void wtf(String tag, Throwable tr) {
        log(android.util.Log.ASSERT, tag, String.valueOf(tr), tr);
    }

    /**
     * Test traces (e.g. the simulated location line).
     */
    public static void t(String msg) {
        log(android.util.Log.DEBUG, TEST_TAG, msg, null);
    }

    // endregion

    // region remote keys

    public static void put(String key, Object value) {
        String s = String.valueOf(value);
        log(android.util.Log.DEBUG, "put", key + " = " + s, null);
        if (remoteLogger != null) remoteLogger.put(key, s);
    }

    public static void put(String tag, String key, Object value) {
        String s = String.valueOf(value);
        log(android.util.Log.DEBUG, tag, key + " = " + s, null);
        if (remoteLogger != null) remoteLogger.put(key, s);
    }

    // endregion

    /**
     * "Caller.method -> Self.method", where Self is the method that calls this one.
     */
    public static String tagParentAndSelf() {
        return callerMethod(1) + " -> " + callerMethod(0);
    }

    private static void log(int priority, String tag, String msg, Throwable tr) {
        if (isEnabled()) {
            String text = (tr == null) ? msg : msg + '\n' + android.util.Log.getStackTraceString(tr);
            android.util.Log.println(priority, tag, String.valueOf(text));
        }

        RemoteLogger logger = remoteLogger;
        if (logger != null && priority >= remoteLevel) {
            logger.log(priority, tag, msg);
            if (tr != null) logger.logException(tr);
        }
    }

    private static boolean isEnabled() {
        if (forced > 0) return true;
        if (debuggable == null) {
            Context context = CFApp.getContext();
            // Before the application is created there is nothing to ask, so logging stays on.
            if (context == null) return true;
            debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }
        return debuggable;
    }

    /**
     * The stack frame of the method that called into Log, "up" frames further out.
     */
    private static StackTraceElement callerFrame(int up) {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        int i = 0;
        while (i < trace.length && trace[i].getClassName().equals(Log.class.getName())) i++;
        i += up;
        return (i < trace.length) ? trace[i] : null;
    }

    private static String callerTag() {
        StackTraceElement frame = callerFrame(0);
        return (frame == null) ? "Log" : shortClassName(frame.getClassName());
    }

    private static String callerMethod(int up) {
        StackTraceElement frame = callerFrame(up);
        return (frame == null) ? "?" : shortClassName(frame.getClassName()) + "." + frame.getMethodName();
    }

    private static String shortClassName(String className) {
        return className.substring(className.lastIndexOf('.') + 1);
    }
}
