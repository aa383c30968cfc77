/*
 * Holds translations as a map from language code to a key-to-text map, and offers lookups and
 * pruning over it. Lookups go through getTranslation, which yields null when either the language
 * or the key is absent. getSomeTranslation walks the languages in a preferred order and falls back
 * to the key itself. The retain methods remove whole language entries in place through the entry
 * iterator, and store hands the whole map to Localization.
 */
package pt.beware.common;

import android.support.annotation.Nullable;

import com.renleren.common.utils.CFListUtils;
import com.renleren.common.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class TranslationsJSON extends HashMap<String, HashMap<String, String>> {

    /**
     * Only logs a warning, for a null or empty map; the optional object is appended after "@ " to
     * show where the JSON came from.
     */
    public static void checkTranslations(String tag, @Nullable Object o, TranslationsJSON translations) {
        if (translations == null || translations.isEmpty()) {
            Log.w(tag, "No Translations on JSON " + (o == null ? "" : "@ " + o.toString()));
        }
    }

    /** Calls {@link Localization#storeTranslations(TranslationsJSON)}  */
    public void store() {
        Localization.storeTranslations(this);
    }

    /** Calls {@link Localization#storeTranslations(TranslationsJSON, String)}  */
    public void store(String connection) {
        Localization.storeTranslations(this, connection);
    }

    public String getSomeTranslation(String key) {
        if (!isEmpty()) {
            // Copies the key set so that reordering never touches the map. Calling moveToTop for
            // "pt" and then for "en" tries those languages ahead of the rest, in the order the two
            // calls leave them.
            ArrayList<String> languages = new ArrayList<>();
            languages.addAll(keySet());
            CFListUtils.moveToTop(languages, "pt");
            CFListUtils.moveToTop(languages, "en");

            for (String language : languages) {
                String translation = getTranslation(key, language);
                if (translation != null) return translation;
            }
        }
        // Reached when the map is empty or no language has the key, so the key itself is what gets
        // displayed.
        return key;
    }

    public ArrayList<String> languagesForKey(String key) {
        ArrayList<String> languages = new ArrayList<>();
        for (Entry<String, HashMap<String, String>> en : entrySet()) {
            if (en.getValue().containsKey(key)) languages.add(en.getKey());
        }
        return languages;
    }

    @Nullable
    protected String getTranslation(String key, String language) {
        HashMap<String, String> translations = this.get(language);
        if (translations != null) {
            String rv = translations.get(key);
            if (rv != null) return rv;
        }
        return null;
    }

    /**
     * Removes every language whose map lacks the key, so afterwards each remaining language
     * translates it.
     */
    public void retainLanguagesThatTranslateKey(String nameCode) {
        for (Iterator<Entry<String, HashMap<String, String>>> iter = entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry<String, HashMap<String, String>> en = iter.next();
            if (!en.getValue().containsKey(nameCode)) iter.remove();
        }
    }

    public void retainLanguage(String toKeep) {
        HashSet<String> set = new HashSet<>();
        set.add(toKeep);
        retainLanguages(set);
    }

    public void retainLanguages(Set<String> toKeep) {
        for (Iterator<Entry<String, HashMap<String, String>>> iter = entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry<String, HashMap<String, String>> en = iter.next();
            String language = en.getKey();
            if (!toKeep.contains(language)) {
                // A longer code whose two-letter prefix is kept also survives: with toKeep {"pt"},
                // "pt_BR" stays while "en" is removed. Keeping "pt_BR" does not protect plain
                // "pt".
                if (language.length() > 2 && toKeep.contains(language.substring(0, 2))) continue; // keep
                iter.remove();
            }
        }
    }

    public static class TranslationsContainerJSON {
        public TranslationsJSON translations;
    }
}
