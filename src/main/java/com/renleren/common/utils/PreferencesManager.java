/*
 * Every getter and setter resolves the context to the application's default SharedPreferences and
 * reads or writes one key.
 */
package com.renleren.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import com.renleren.common.CFApp;

/**
 * Reads and writes the app's default SharedPreferences. A null context means the application's.
 */
public class PreferencesManager {

    public static SharedPreferences getSharedPreferences() {
        return getSharedPreferences(null);
    }

    private static SharedPreferences getSharedPreferences(@Nullable Context context) {
        // A null context falls back to the application context, so callers without one can still
        // use it.
        return PreferenceManager.getDefaultSharedPreferences(context == null ? CFApp.getContext() : context);
    }

    public static String getParameter(@Nullable Context context, String key, String defaultValue) {
        // getString throws ClassCastException if the key holds a value of another type.
        return getSharedPreferences(context).getString(key, defaultValue);
    }

    public static int getParameter(@Nullable Context context, String key, int defaultValue) {
        return getSharedPreferences(context).getInt(key, defaultValue);
    }

    public static void setParameter(@Nullable Context context, String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background.
        getSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static void setParameter(@Nullable Context context, String key, int value) {
        getSharedPreferences(context).edit().putInt(key, value).apply();
    }
}
