package pt.beware.wdaa.util;

import com.renleren.common.utils.CFListUtils;

import java.util.Arrays;
import java.util.List;

import pt.beware.common.Localization;

public final class LanguageUtils {

    private LanguageUtils() {}

    /**
     * Shortens, in place, entries longer than two characters to their first two, e.g. {"en-US",
     * "pt-PT"} becomes {"en", "pt"}. Stops at the first entry whose prefix another entry shares,
     * leaving it and all later entries unchanged.
     */
    public static void shrink(String[] languages) {
        for (int i = 0; i < languages.length; i++) {
            String lang = languages[i];
            if (lang.length() > 2) {
                String shortLang = lang.substring(0, 2);
                if (hasDup(languages, i, shortLang)) return;
                languages[i] = shortLang;
            }
        }
    }

    /**
     * Every entry needs at least two characters, or substring throws.
     */
    private static boolean hasDup(String[] languages, int index, String look) {
        boolean hasDup = false;
        for (int i = 0; i < languages.length; i++) {
            if (i == index) continue;

            if (look.equalsIgnoreCase(languages[i].substring(0, 2))) {
                hasDup = true;
                break;
            }
        }
        return hasDup;
    }

    /**
     * Checks the current language is in the list of languages as passed, and if not selects the first language.
     *
     * @param languages the list of languages supported
     */
    public static void checkLanguages(final String[] languages) {

        // An empty array leaves the current language untouched.
        final int languageCount = languages.length;
        if (languageCount > 0) {

            List<String> list = Arrays.asList(languages); // array dont have contains()

            final String currentLanguage = Localization.getCurrentLanguage();

            if (!CFListUtils.containsIgnoreCase(list, currentLanguage)) {

                // Try to find the full language version of the 2 letter language
                for (String language : list) {
                    // Case-sensitive prefix match, unlike the check above; e.g. current "pt"
                    // selects "pt-PT".
                    if (language.substring(0, 2).equals(currentLanguage)) {
                        Localization.setLanguage(language);
                        return;
                    }
                }

                // otherwise select first language available
                Localization.setLanguage(list.get(0));
            } else {
                Localization.setLanguage(currentLanguage);
            }
        }
    }
}
