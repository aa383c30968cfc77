package com.renleren.common.utils;

import android.support.annotation.Nullable;

import java.util.Locale;

/**
 * The measurement system: the user's choice (kept in the preferences) or else the default that
 * the server configuration gives; metric when there is neither.
 */
public class UnitUtils {

    private static final String USER_SYSTEM_KEY = "UnitUtils.system";
    private static final double FEET_PER_METRE = 3.28084;
    private static final double FEET_PER_MILE = 5280;

    public enum System {
        METRIC("C"), IMPERIAL("F");

        private final String temperature;

        System(String temperature) {
            this.temperature = temperature;
        }

        /**
         * The temperature unit letter: "C" or "F".
         */
        public String temperature() {
            return temperature;
        }
    }

    /**
     * Translates the unit labels ("m", "km", "ft", "mi").
     */
    public interface Localizer {
        String translate(String text);
    }

    private static System defaultSystem = System.METRIC;
    @Nullable private static Localizer localizer;

    public static void setLocalizer(@Nullable Localizer localizer) {
        UnitUtils.localizer = localizer;
    }

    public static System getSystem() {
        String user = PreferencesManager.getParameter(null, USER_SYSTEM_KEY, (String) null);
        if (user != null) {
            for (System system : System.values()) {
                if (system.name().equals(user)) return system;
            }
        }
        return defaultSystem;
    }

    /**
     * The user's choice, kept until clearUserPreference.
     */
    public static void setSystem(System system) {
        PreferencesManager.setParameter(null, USER_SYSTEM_KEY, system.name());
    }

    public static void clearUserPreference() {
        PreferencesManager.getSharedPreferences().edit().remove(USER_SYSTEM_KEY).apply();
    }

    /**
     * The server's system name ("metric" / "imperial", any case); null or unknown leaves the
     * default as it is.
     */
    public static void setDefaultSystem(@Nullable String measurementSystem) {
        if (measurementSystem == null) return;
        for (System system : System.values()) {
            if (system.name().equalsIgnoreCase(measurementSystem.trim())) {
                defaultSystem = system;
                return;
            }
        }
    }

    /**
     * "350 m" / "1.2 km", or in imperial "500 ft" / "1.2 mi".
     */
    public static String stringForDistance(float metres) {
        if (getSystem() == System.IMPERIAL) {
            double feet = metres * FEET_PER_METRE;
            if (feet < FEET_PER_MILE / 10) return String.format(Locale.getDefault(), "%d %s", Math.round(feet), unit("ft"));
            return String.format(Locale.getDefault(), "%.1f %s", feet / FEET_PER_MILE, unit("mi"));
        } else {
            if (metres < 1000) return String.format(Locale.getDefault(), "%d %s", Math.round(metres), unit("m"));
            return String.format(Locale.getDefault(), "%.1f %s", metres / 1000, unit("km"));
        }
    }

    private static String unit(String label) {
        return (localizer == null) ? label : localizer.translate(label);
    }
}
