package com.renleren.common;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import com.renleren.common.utils.CodeUtils;

/**
 * Application base. Holds the application context for static use and calls init once per process
 * with the current version code and the one stored by the previous run (-1 on a first install).
 */
public abstract class CFApp extends Application {

    private static final String PREFERENCES_NAME = "CFApp";
    private static final String VERSION_CODE = "VERSION_CODE";

    protected static Context context;
    private static CFApp instance;

    public static Context getContext() {
        return context;
    }

    public static SharedPreferences getUserPreferences(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * True for a debuggable build or when the app says it runs as a test.
     */
    public static boolean isTestDevice() {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                || (instance != null && instance.isTest());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        instance = this;

        SharedPreferences preferences = getUserPreferences(PREFERENCES_NAME);
        int previousVersion = preferences.getInt(VERSION_CODE, -1);
        int currentVersion = CodeUtils.getAppVersionCode();

        init(currentVersion, previousVersion);

        // Stored after init, so an init that fails sees the same upgrade again on the next start.
        if (previousVersion != currentVersion) {
            preferences.edit().putInt(VERSION_CODE, currentVersion).apply();
        }
    }

    protected abstract boolean isTest();

    /**
     * Called once per process from onCreate.
     *
     * @param currentVersion  the installed version code
     * @param previousVersion the version code of the last run, -1 if there was none
     */
    protected abstract void init(int currentVersion, int previousVersion);
}
