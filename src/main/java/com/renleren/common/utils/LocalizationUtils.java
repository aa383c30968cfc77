package com.renleren.common.utils;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renleren.common.CFApp;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LocalizationUtils {

    /**
     * A language code such as "pt", "pt_BR" or "pt-BR" as a Locale.
     */
    public static Locale getLocale(String code) {
        String[] parts = code.split("[-_]");
        if (parts.length >= 2) return new Locale(parts[0], parts[1]);
        return new Locale(parts[0]);
    }

    /**
     * The device's locale (not changed by setSystemLanguage).
     */
    public static Locale getSystemLocale() {
        return Resources.getSystem().getConfiguration().locale;
    }

    /**
     * Makes the language the app's default and the locale of its resources.
     */
    @SuppressWarnings("deprecation")
    public static void setSystemLanguage(String code) {
        Locale locale = getLocale(code);
        Locale.setDefault(locale);
        Resources resources = CFApp.getContext().getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * The language's name in itself ("português", "English"); null for an unknown code.
     */
    @Nullable
    public static String languageOwnName(String code) {
        Locale locale = getLocale(code);
        String name = locale.getDisplayLanguage(locale);
        if (name.isEmpty() || name.equalsIgnoreCase(locale.getLanguage())) return null;
        return name;
    }

    /**
     * A language of the app, shown by its own name.
     */
    public static class Lang implements Comparable<Lang> {

        public static final Comparator<Lang> CODE_COMPARATOR = new Comparator<Lang>() {
            @Override
            public int compare(Lang a, Lang b) {
                return a.code.compareTo(b.code);
            }
        };

        private final String code;
        private final Locale locale;
        private boolean showRegion;

        public Lang(String code) {
            this.code = code;
            this.locale = LocalizationUtils.getLocale(code);
        }

        public String getCode() {
            return code;
        }

        public Locale getLocale() {
            return locale;
        }

        /**
         * Marks the languages that are in the list in more than one region, so that their names
         * tell the regions apart.
         */
        public static void setShowRegions(List<Lang> langs) {
            Map<String, Integer> counts = new HashMap<>();
            for (Lang lang : langs) {
                String language = lang.locale.getLanguage();
                Integer count = counts.get(language);
                counts.put(language, count == null ? 1 : count + 1);
            }
            for (Lang lang : langs) {
                lang.showRegion = counts.get(lang.locale.getLanguage()) > 1 && !lang.locale.getCountry().isEmpty();
            }
        }

        /**
         * The first language that matches one of the locales, tried in order (nulls skipped): the
         * same language and region, or else the same language. Null when none matches.
         */
        @Nullable
        public static Lang getBest(List<Lang> langs, Locale... locales) {
            for (Locale wanted : locales) {
                if (wanted == null) continue;
                Lang sameLanguage = null;
                for (Lang lang : langs) {
                    if (!lang.locale.getLanguage().equals(wanted.getLanguage())) continue;
                    if (lang.locale.getCountry().equalsIgnoreCase(wanted.getCountry())) return lang;
                    if (sameLanguage == null) sameLanguage = lang;
                }
                if (sameLanguage != null) return sameLanguage;
            }
            return null;
        }

        /**
         * By name.
         */
        @Override
        public int compareTo(@NonNull Lang other) {
            return toString().compareToIgnoreCase(other.toString());
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Lang && code.equals(((Lang) o).code);
        }

        @Override
        public int hashCode() {
            return code.hashCode();
        }

        /**
         * The name in the language itself, with the region when showRegion ("português (Brasil)").
         */
        @Override
        public String toString() {
            return showRegion ? locale.getDisplayName(locale) : locale.getDisplayLanguage(locale);
        }
    }
}
