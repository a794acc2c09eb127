/*
 * Picks the UI language and builds a Context that uses it. resolveLanguage prefers a non-blank
 * "language" value in the "settings" preferences, otherwise the device's first locale.
 * normalizeLanguage reduces either one to a code in SUPPORTED_LANGUAGES, or to "en". applyLocale
 * then sets that locale as the JVM default and returns a new context built from a copied
 * configuration.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.LocaleList;

import java.util.Locale;
import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;

public abstract class LocaleHelper {

    public static final Set SUPPORTED_LANGUAGES = SetsKt.setOf(new String[]{
            "ar", "zh", "de", "en", "es", "fr", "it", "nl",
            "pl", "pt", "ro", "ru", "tr"
    });

    public static Context applyLocale(Context baseContext, String language) {
        Locale locale = new Locale(language);
        // Setting the process-wide default also changes what Locale.getDefault() returns to code
        // that formats text without an explicit locale.
        Locale.setDefault(locale);

        Configuration configuration = new Configuration(baseContext.getResources().getConfiguration());
        configuration.setLocale(locale);

        // Layout direction follows the locale, so "ar" gives a right-to-left layout.
        configuration.setLayoutDirection(locale);
        return baseContext.createConfigurationContext(configuration);
    }

    public static Context setAppLocale(Context context) {
        String language = resolveLanguage(context);
        return applyLocale(context, language);
    }

    public static String resolveLanguage(Context context) {
            SharedPreferences prefs =
                    context.getSharedPreferences(
                    "settings", Context.MODE_PRIVATE);

            String savedLanguage =
                    prefs.getString("language", null);

            String resolved;

            if (savedLanguage != null && !StringsKt.isBlank(savedLanguage)) {
                resolved = normalizeLanguage(savedLanguage);
            } else {
                LocaleList localeList = LocaleList.getDefault();
                Locale deviceLocale = localeList.size() > 0 ? localeList.get(0) : null;
                String languageTag = deviceLocale != null ? deviceLocale.toLanguageTag() : null;
                // Falls back to Locale.getDefault() when the locale list is empty.
                if (languageTag == null) {
                    languageTag = Locale.getDefault().toLanguageTag();
                }
                resolved = normalizeLanguage(languageTag);
            }
            return resolved;
        }

    public static String normalizeLanguage(String rawLanguage) {
        String language = StringsKt.trim(rawLanguage).toString();
        String languageTag = language.toLowerCase(Locale.US);
        String base = StringsKt.substringBefore(languageTag, '-', languageTag);
        String normalized = StringsKt.substringBefore(base, '_', base);
        // For example, " pt-BR " is trimmed and lowercased to "pt-br", then cut to "pt", which is
        // kept; "zh_TW" becomes "zh"; "ja" is not listed and becomes "en".
        return SUPPORTED_LANGUAGES.contains(normalized) ? normalized : "en";
    }
}
