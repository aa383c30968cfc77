package com.renleren.common.logging;

import android.content.Context;

import com.renleren.common.utils.Log;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The remote logger that Log hands its records to. The crash-reporting service itself is not part
 * of this build, so the wrapper keeps what a crash report carries (the custom keys and the latest
 * log lines) and reports each logged exception together with them.
 */
public class CrashlyticsWrapper implements Log.RemoteLogger {

    private static final String TAG = "CrashlyticsWrapper";
    private static final int MAX_LINES = 200;

    private final String appName;
    private final Map<String, String> keys = new LinkedHashMap<>();
    private final ArrayDeque<String> lines = new ArrayDeque<>();

    public CrashlyticsWrapper(Context context) {
        appName = context.getPackageName();
    }

    @Override
    public synchronized void log(int priority, String tag, String msg) {
        if (lines.size() == MAX_LINES) lines.removeFirst();
        lines.addLast(priority + "/" + tag + ": " + msg);
    }

    @Override
    public synchronized void logException(Throwable throwable) {
        StringBuilder report = new StringBuilder("Non-fatal in ").append(appName).append('\n');
        for (Map.Entry<String, String> entry : keys.entrySet()) {
            report.append(entry.getKey()).append(" = ").append(entry.getValue()).append('\n');
        }
        for (String line : lines) {
            report.append(line).append('\n');
        }
        report.append(android.util.Log.getStackTraceString(throwable));
        android.util.Log.println(android.util.Log.WARN, TAG, report.toString());
    }

    @Override
    public synchronized void put(String key, String value) {
        keys.put(key, value);
    }
}
