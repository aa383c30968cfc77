/*
 * Translates string keys into the user's chosen language using LocalizationEntry rows read through
 * an ORMLite DAO, with all state held in static fields. The chosen code is saved in a preferences
 * file. Until the database helper exists, a requested language is parked in sFutureLanguage and
 * applied later by init. Once a language is set, all its entries are loaded into STRINGS_CACHE,
 * which translate consults before deciding whether a database query is allowed. The t, tf, ttf and
 * tOrNull helpers wrap translate with different fallbacks, and storeTranslations and the delete
 * methods maintain rows grouped by a connection string.
 */
package pt.beware.common;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renleren.common.BaseDatabase;
import com.renleren.common.CFApp;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.LocalizationUtils;
import com.renleren.common.utils.Log;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

public final class Localization {
    private static final String TAG = CodeUtils.getTag(Localization.class);
    public static final String KEY_LANGUAGE = "LANGUAGE";

    /**
     * Opened lazily by getUserPreferences; only the KEY_LANGUAGE entry is read or written here.
     */
    private static SharedPreferences s_preferences;
    /**
     * Lower-cased code of the active language. It is null until setLanguageCode succeeds, or after
     * clearCurrentLanguage, and it decides which language STRINGS_CACHE holds.
     */
    private static String sCurrentLang;
    private static Locale sCurrentLocale;
    /**
     * Returned by getLanguageCode when no preference has been saved.
     */
    private static String sDefaultLanguage;
    /**
     * Language requested while BaseDatabase had no helper; init applies it through setLanguage and
     * then clears it.
     */
    private static String sFutureLanguage;
    private static LocalizationUtils.Lang sLang;

    /**
     * When true, translate prefixes every result with "T:", so text that went through it can be
     * told apart on screen.
     */
    public static boolean s_debug = false;

    private Localization() { }

    /**
     * Call this once the database helper is ready, otherwise the code is only parked again. A
     * parked request goes through setLanguage, so it is matched by fixCode and saved; otherwise
     * the saved or default code is applied. With neither of those, setLanguageCode receives null
     * and only logs a warning.
     */
    public static void init() {
        if (sFutureLanguage != null) {
            setLanguage(sFutureLanguage);
            sFutureLanguage = null;
        } else {
            setLanguageCode(getLanguageCode());
        }
    }

    public static void setShowMissing(boolean showMissing) {
        s_showMissing = showMissing;
    }

    private static SharedPreferences getUserPreferences() {
        if (s_preferences == null) {
            s_preferences = CFApp.getUserPreferences("LangPrefs");
        }
        return s_preferences;
    }


    public static void setDefaultLanguage(String lang) {
        sDefaultLanguage = lang;
    }

    public static RuntimeExceptionDao<LocalizationEntry, String> getLocalizationDao() {
        return BaseDatabase.getRTDao(LocalizationEntry.class);
    }

    @Nullable
    public static String getLanguageCode() {
        return getUserPreferences().getString(KEY_LANGUAGE, sDefaultLanguage);
    }

    public static void clearLanguagePreference() {
        getUserPreferences().edit().remove(KEY_LANGUAGE).apply();
    }


    /**
     * Resolves the code against stored languages with fixCode, saves the result and activates it.
     * Before the helper exists, the raw code is kept for init instead.
     */
    public static void setLanguage(@NonNull String languageCode) {
        if (BaseDatabase.getHelper() == null) {
            sFutureLanguage = languageCode;
            return;
        }
        String code = fixCode(languageCode);

        Log.i(TAG, "Setting Language to " + code);
        Log.put("Language", code);

        getUserPreferences().edit().putString(KEY_LANGUAGE, code).apply();
        setLanguageCode(code);
    }

    /**
     * Also resets the default language, so getLanguageCode returns null and translate runs without
     * a current language until a new code is set.
     */
    public static void clearCurrentLanguage() {
        clearCache();
        clearLanguagePreference();

        sDefaultLanguage = sCurrentLang = null;
        sCurrentLocale = null;
        sFutureLanguage = null;
        sLang = null;
    }

    /**
     * Unlike setLanguage, this saves the code without fixCode matching and clears the cache even
     * when the language is unchanged. setLanguageCode then refills the cache only on a change;
     * otherwise translate refills the empty cache on its next call.
     */
    public static void setCorrectLanguage(String correctLanguage) {
        if (BaseDatabase.getHelper() == null) {
            sFutureLanguage = correctLanguage;
            return;
        }
        clearCache();
        getUserPreferences().edit().putString(KEY_LANGUAGE, correctLanguage).apply();
        setLanguageCode(correctLanguage);
    }

    /**
     * Picks the stored language that best matches the request, using the distinct lang values. An
     * exact match wins at once. Otherwise the first lang that starts with the request is used:
     * "pt" becomes "pt-br" when only "pt-br" rows exist. With no match, or on a query error, the
     * input comes back unchanged. Both comparisons are case-sensitive, and which prefix match
     * comes first depends on the order of the grouped query.
     */
    public static String fixCode(String languageCode) {
        String tmpLang = null;
        String code = languageCode;

        RuntimeExceptionDao<LocalizationEntry, String> localizationEntryDao = getLocalizationDao();
        try {
            QueryBuilder<LocalizationEntry, String> queryBuilder = localizationEntryDao.queryBuilder();
            queryBuilder.groupBy("lang");
            for (LocalizationEntry localizationEntry : queryBuilder.query()) {
                if (localizationEntry.lang.equals(languageCode)) {
                    code = localizationEntry.lang;
                    return code;
                } else if (tmpLang == null && localizationEntry.lang.startsWith(languageCode)) {
                    tmpLang = localizationEntry.lang;
                }
            }
        } catch (SQLException e) {
            Log.e(TAG, "Exception", e);
        }

        if (tmpLang == null) {
            Log.w(TAG, "Could not match Lang " + languageCode);
        } else {
            code = tmpLang;
        }
        return code;
    }

    /**
     * Applies a code without matching or saving it. The code is lower-cased for comparison and
     * caching, while setSystemLanguage receives it as given. Repeating the current code does
     * nothing, so the cache is reloaded only on a real change.
     */
    private static void setLanguageCode(@NonNull String languageCode) {
        // Needed despite @NonNull, because getLanguageCode returns null when neither a preference
        // nor a default exists.
        if (languageCode == null) {
            Log.w(TAG, "setLanguageCode(null) does nothing…");
            return;
        }

        if (BaseDatabase.getHelper() == null) {
            sFutureLanguage = languageCode;
            return;
        }

        String code = languageCode.toLowerCase();

        Log.i(TAG, "Setting Language Code: " + code);
        if (!code.equals(sCurrentLang)) {
            LocalizationUtils.setSystemLanguage(languageCode);

            sCurrentLang = code;
            sCurrentLocale = LocalizationUtils.getLocale(code);
            // Cleared so that getCurrentLang rebuilds its Lang for the new code.
            sLang = null;

            clearCache();
            fillCache();
        }
    }

    @Nullable
    public static String getCurrentLanguage() {
        // Lazily applies the saved language. The result can still be null when nothing is saved or
        // the database helper is not ready, since setLanguageCode then only parks the code.
        if (sCurrentLang == null) {
            String languageCode = getLanguageCode();
            if (languageCode != null) setLanguageCode(languageCode);
        }
        return sCurrentLang;
    }

    @Nullable
    public static Locale getCurrentLocale() {
        if (sCurrentLocale == null) {
            String currentLanguage = getCurrentLanguage();
            if (currentLanguage != null) sCurrentLocale = LocalizationUtils.getLocale(currentLanguage);
        }
        return sCurrentLocale;
    }

    @Nullable
    public static LocalizationUtils.Lang getCurrentLang() {
        // Built once per language. clearCurrentLanguage and a language change in setLanguageCode reset it.
        if (sLang == null) {
            String code = getCurrentLanguage();
            if (code != null) sLang = new LocalizationUtils.Lang(code);
        }
        return sLang;
    }

    /**
     * Returns the lang of every stored entry with this key, one per row. On any failure it returns
     * an empty list rather than a partial one.
     */
    public static List<String> languagesForKey(String key) {
        final RuntimeExceptionDao<LocalizationEntry, String> localizationEntryDao = getLocalizationDao();
        List<String> list = new ArrayList<>();
        try {
            for (LocalizationEntry entry : localizationEntryDao.queryForEq("key", key)) {
                list.add(entry.lang);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception @ languagesForKey", e);
            list = new ArrayList<>();
        }
        return list;
    }

    // CACHE

    private static final @NonNull Map<String, String> STRINGS_CACHE = new HashMap<>();

    private static void clearCache() {
        Log.v(TAG, "Clearing language cache.");
        STRINGS_CACHE.clear();
    }

    /**
     * Replaces the cache with every entry of the current language. Inside STRINGS_CACHE, a key
     * mapped to null means translate already looked it up without a result. On a query error the
     * old contents stay. Only this clear-and-fill holds the map's lock; other methods read and
     * write the map directly.
     */
    public static void fillCache() {
        if (sCurrentLang == null) return;
        Log.v(TAG, "Will cache localization strings for " + sCurrentLang);

        List<LocalizationEntry> localizationEntries;
        final RuntimeExceptionDao<LocalizationEntry, String> localizationEntryDao = getLocalizationDao();

        try {
            Where<LocalizationEntry, String> where = localizationEntryDao.queryBuilder().where();
            where.eq("lang", sCurrentLang);
            localizationEntries = where.query();
        } catch (SQLException e) {
            Log.e(TAG, "Exception @ setCache", e);
            return;
        }

        synchronized (STRINGS_CACHE) {
            STRINGS_CACHE.clear();
            for (LocalizationEntry ln : localizationEntries) STRINGS_CACHE.put(ln.key, ln.translation);
        }
        Log.v(TAG, "Cached " + STRINGS_CACHE.size() + " strings : " + sCurrentLang);
    }

    /**
     * Off by default. In that state, translate answers keys missing from a non-empty
     * current-language cache with the fallback instead of querying.
     */
    private static boolean s_canHitDb = false;
    /**
     * When true, misses without a fallback return the key itself instead of "", and tf uses
     * "lang:key" as its fallback.
     */
    public static boolean s_showMissing;

    @NonNull
    public static String translate(final String key,
                                   @NonNull String lang,
                                   @Nullable String fallback,
                                   boolean canHitDb) {
        // The logged exception carries a stack trace that shows which caller passed the null key.
        if (key == null) {
            Log.w(TAG, "", new RuntimeException("key is null"));
            return "";
        }

        // Lazy refill, for example after storeTranslations or setCorrectLanguage emptied the
        // cache.
        if (sCurrentLang != null && STRINGS_CACHE.isEmpty()) fillCache();

        // The cache holds only the current language, so it is consulted only for that language.
        boolean useCache = lang == null || lang.equals(sCurrentLang);
        String translation = useCache ? STRINGS_CACHE.get(key) : null;

        if (translation == null) { // Not found in the Cache
            // Example: with canHitDb false, current "pt" and a filled cache,
            // translate("foo","pt",null,false) for an absent key skips the query. It returns ""
            // ("foo" with s_showMissing) and records "foo" as a miss. For lang "en" the database
            // is queried on every call, since other languages never touch the cache.
            if (!(useCache && STRINGS_CACHE.containsKey(key))
                    && (canHitDb || sCurrentLang == null || !lang.equals(sCurrentLang) || STRINGS_CACHE.isEmpty())) {
                // We're allowed to hit the db
                // OR we don't know the current language at the moment
                // OR we're asked for a language we don't have cached
                // OR the cache is empty - somehow the cache is empty
                translation = getTranslation(key, lang, fallback);
            }

            // Misses are cached as a null value, so later calls for the same key skip the query,
            // and each call returns its own fallback, the key (with s_showMissing) or "".
            if (translation == null) {
                // getTranslation already returns the fallback or the key when nothing is found, so
                // this branch runs only when the query was skipped or a stored translation is
                // null.
                translation = (fallback != null) ? fallback : (s_showMissing ? key : "");
                if (useCache) STRINGS_CACHE.put(key, null); // Don't ask again, please.
                Log.v(TAG, "Translation " + lang + ":" + key + " wasn't found. Returning key/fallback.");
            }
        }
        if (s_debug) translation = "T:" + translation;
        return translation;
    }

    /**
     * Makes two lookups. The first matches the id built by makeSearchId(key, lang) with LIKE; if
     * that finds nothing, the second takes the first entry with this key in any language. Returns
     * the translation, else the fallback, else the key. A query error returns the key even when a
     * fallback was given.
     */
    static String getTranslation(@NonNull String key, String lang, @Nullable String fallback) {
        if (lang == null)
            Log.w(TAG, "Please set the current Language!");

        Log.v(TAG, "Hitting the DB for the translation of '" + key + "' to " + lang);
        QueryBuilder<LocalizationEntry, String> queryBuilder;
        final RuntimeExceptionDao<LocalizationEntry, String> localizationEntryDao = getLocalizationDao();
        LocalizationEntry localizationEntry;
        {
            queryBuilder = localizationEntryDao.queryBuilder();
            try {
                queryBuilder.where().like("id", LocalizationEntry.makeSearchId(key, lang));
                localizationEntry = queryBuilder.queryForFirst();
            } catch (SQLException e) {
                Log.e(TAG, "" + e.getMessage(), e);
                return key;
            }

            // This query ignores lang, so a key missing in the requested language can come back in
            // whichever language the database returns first.
            if (localizationEntry == null) {
                try {
                    queryBuilder = localizationEntryDao.queryBuilder();
                    queryBuilder.where().eq("key", key);
                    localizationEntry = queryBuilder.queryForFirst();
                } catch (SQLException e) {
                    Log.e(TAG, "" + e.getMessage(), e);
                    return key;
                }
            }

        }

        if (localizationEntry != null) {
            Log.v(TAG, "Found " + localizationEntry.id);
            key = localizationEntry.translation;
        } else {
            if (fallback != null) key = fallback;
        }
        return key;
    }

    /**
     * Tries each language in the given order and returns the first translation found. Unlike the
     * other overload, it never falls back to a key match in unlisted languages. With no hit it
     * returns the fallback, or the key when the fallback is null; a query error returns the key at
     * once.
     */
    static String getTranslation(@NonNull String key, @Nullable String fallback, String ... langs) {
        Log.v(TAG, "Hitting the DB for the translation of '" + key + "' to " + Arrays.toString(langs));
        QueryBuilder<LocalizationEntry, String> queryBuilder;
        final RuntimeExceptionDao<LocalizationEntry, String> localizationEntryDao = getLocalizationDao();
        LocalizationEntry localizationEntry;
        // ORMLite's where() resets the clause, so this one builder serves each language in turn.
        queryBuilder = localizationEntryDao.queryBuilder();
        for (String lang : langs) {
            try {
                queryBuilder.where().like("id", LocalizationEntry.makeSearchId(key, lang));
                localizationEntry = queryBuilder.queryForFirst();
            } catch (SQLException e) {
                Log.e(TAG, "" + e.getMessage(), e);
                return key;
            }

            if (localizationEntry != null) {
                Log.v(TAG, "Found " + localizationEntry.id);
                key = localizationEntry.translation;
                return key;
            }
        }

        if (fallback != null) key = fallback;
        return key;
    }

    /**
     * Implemented by objects whose translations are stored under a connection string;
     * deleteByConnection reads it.
     */
    public interface Connection {
        String getTranslationConnection();
    }

    public static void storeTranslations(TranslationsJSON translations) {
        storeTranslations(translations, null);
    }

    /**
     * Writes every language, key and value in one DAO batch, tagging each row with connection
     * (null from the one-argument overload). Language codes are lower-cased, and "en-gb" is stored
     * as "en".
     */
    public static void storeTranslations(final TranslationsJSON translations, @Nullable final String connection) {
        final RuntimeExceptionDao<LocalizationEntry, String> localizationEntryDao =
                getLocalizationDao();

        // A one-element array, because the anonymous Callable can change only the contents of a
        // captured final variable. It records whether any written language equals the current one.
        final boolean[] touchesCurrentLang = new boolean[1];
        localizationEntryDao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                int i = 0;
                for (Map.Entry<String, HashMap<String, String>> trans : translations.entrySet()) {
                    String lang = trans.getKey().toLowerCase();
                    if (lang.equals("en-gb")) lang = "en";
                    Log.d(TAG, "Storing translations for lang: " + lang);

                    touchesCurrentLang[0] |= lang.equals(sCurrentLang);

                    for (Map.Entry<String, String> e : trans.getValue().entrySet()) {
                        final LocalizationEntry lEntry = new LocalizationEntry(e.getKey(), lang, e.getValue(), connection);
                        // Sums what store returns, for the log line below.
                        i += lEntry.store(localizationEntryDao);
                    }
                }
                Log.v(TAG, i + " localized texts entered for connection " + connection);
                return null;
            }
        });

        // Clearing only when the current language was written keeps other writes from discarding
        // the cache. translate refills it on next use.
        if (touchesCurrentLang[0]) STRINGS_CACHE.clear();
    }

    public static boolean hasTranslations() {
        return !isEmpty();
    }

    public static boolean isEmpty() {
        // Counts rows of all languages together.
        return getLocalizationDao().countOf() == 0;
    }

    /**
     * Removes rows tagged with this connection. STRINGS_CACHE is left as is, so already cached
     * strings stay until the cache is next cleared.
     */
    public static void deleteTranslationsForConnection(String connection) {
        Log.d(TAG, "DELETING " + connection);
        RuntimeExceptionDao<LocalizationEntry, String> localizationEntryDao =
                getLocalizationDao();
        DeleteBuilder<LocalizationEntry, String> deleteBuilder = localizationEntryDao.deleteBuilder();
        try {
            deleteBuilder.where().eq("connection", connection);
            deleteBuilder.delete();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }

    /**
     * Deletes all listed connections with one IN statement.
     */
    public static void deleteTranslationsForConnection(List<String> collection) {
        Log.d(TAG, "DELETING " + collection);
        RuntimeExceptionDao<LocalizationEntry, String> localizationEntryDao =
                getLocalizationDao();
        DeleteBuilder<LocalizationEntry, String> deleteBuilder = localizationEntryDao.deleteBuilder();
        try {
            deleteBuilder.where().in("connection", collection);
            deleteBuilder.delete();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }


    /// HELPERS


    public static void t(ViewGroup root, int... views) {
        // Uses each view's current text as the key and replaces it with the translation; ids that
        // are not found are skipped. A second call would treat the translated text as a key.
        for (int viewId : views) {
            TextView textView = (TextView) root.findViewById(viewId);
            if (textView != null) textView.setText(t(String.valueOf(textView.getText())));

        }
    }

    public static void t(TextView... views) {
        if (views != null)
            for (TextView textView : views) {
                if (textView != null) textView.setText(t(String.valueOf(textView.getText())));
            }
    }

    /**
     * Uses the current language with no fallback. A miss where the query was skipped yields "" (or
     * the key with s_showMissing); a miss found by querying returns the key.
     */
    public static String t(String key) {
        return translate(key, sCurrentLang, null, s_canHitDb);
    }

    public static String t(String key, String lang) {
        return translate(key, lang, null, s_canHitDb);
    }

    @NonNull
    public static String tf(String key) {
        // Without a current language the key comes back untranslated. The fallback is the key, or
        // "pt:foo" style "lang:key" with s_showMissing.
        return (sCurrentLang != null) ? translate(key, sCurrentLang, s_showMissing ? sCurrentLang + ":" + key : key, s_canHitDb) : key;
    }

    @NonNull
    public static String tOtherLangs(String key) {
        String value = null;
        if (sCurrentLang != null) {
            if (STRINGS_CACHE.isEmpty()) fillCache();
            value = STRINGS_CACHE.get(key);
            if (value != null) return value;

            if (sCurrentLang.length() >= 5) {
                value = getTranslation(key, null, sCurrentLang, sCurrentLang.substring(0, 2), "en", "");
            } else {
                value = getTranslation(key, null, sCurrentLang, "en", "");
            }
        }
        // getTranslation returns the key when nothing matches, so this branch runs only without a
        // current language or for a null stored translation.
        if (value == null) {
            value = getTranslation(key, null, "en", "");
        }
        STRINGS_CACHE.put(key, value);
        return value;
    }

    @NonNull
    public static String tf(String key, @NonNull String fallback) {
        return (sCurrentLang != null) ? translate(key, sCurrentLang, fallback, s_canHitDb) : fallback;
    }

    /**
     * Translates key first. If that is missing or blank, the fallback is itself translated as a
     * key through tf, which returns the fallback text when that also misses.
     */
    public static String ttf(@Nullable String key, @NonNull String fallback) {
        String translation = tOrNull(key);
        if (translation == null) translation = tf(fallback);
        return translation;
    }

    public static String ttf(String key, @NonNull String fallback, @NonNull String noTranslationFallback) {
        String translation = tOrNull(key);
        if (translation == null) translation = tf(fallback, noTranslationFallback);
        return translation;
    }

    /**
     * Passing "" as fallback and stripping to null turns misses and blank translations into null.
     * With s_debug on, the "T:" prefix keeps even misses non-null.
     */
    @Nullable public static String tOrNull(@Nullable String key) {
        return (key == null) ? null : StringUtils.stripToNull(translate(key, sCurrentLang, "", s_canHitDb));
    }

    /**
     * Always allowed to query. With no current language it asks for "en", which bypasses the
     * cache.
     */
    public static String anyTranslation(String key) {
        return translate(key, StringUtils.defaultString(sCurrentLang, "en"), null, true);
    }

    /**
     * Adds to the existing cache without clearing it, overwriting any shared keys, miss markers
     * included.
     */
    public static void cacheConnection(String translationConnection) {
        List<LocalizationEntry> translationsForConnection = getTranslationsForConnection(translationConnection);
        for (LocalizationEntry localizationEntry : translationsForConnection) {
            STRINGS_CACHE.put(localizationEntry.key, localizationEntry.translation);
        }
    }

    @NonNull
    public static List<LocalizationEntry> getTranslationsForConnection(String translationConnection) {
        List<LocalizationEntry> entries;
        try {
            QueryBuilder<LocalizationEntry, String> queryBuilder =
                    getLocalizationDao().queryBuilder();
            // Only rows of the current language are returned.
            queryBuilder.where().eq("connection", translationConnection).and().eq("lang", sCurrentLang);
            entries = queryBuilder.query();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            entries = Collections.emptyList();
        }
        return entries;
    }

    /**
     * findViewById must find a TextView here, or the call throws. tf supplies the key as fallback.
     */
    public static void tfTextView(ViewGroup viewGroup, int viewId, String translationKey) {
        ((TextView) viewGroup.findViewById(viewId)).setText(tf(translationKey));
    }

    public static void tfTextViewHint(ViewGroup viewGroup, int viewId, String translationKey) {
        ((TextView) viewGroup.findViewById(viewId)).setHint(tf(translationKey));
    }

    /**
     * Collects each object's connection string and removes them all in one statement.
     */
    public static void deleteByConnection(Collection<? extends Connection> objects) {
        ArrayList<String> strings = new ArrayList<>();
        for (Connection exhibition : objects) strings.add(exhibition.getTranslationConnection());
        Localization.deleteTranslationsForConnection(strings);
    }

    public static boolean canHitDb() {
        return s_canHitDb;
    }

    /**
     * Enables database queries for keys that are missing from the cache; see translate.
     */
    public static void setCanHitDb(boolean b) {
        s_canHitDb = b;
    }
}
