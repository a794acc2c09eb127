package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.LocaleList;

import java.util.Locale;
import java.util.Set;

import kotlin.collections.builders.c_2;
import kotlin.text.q_2;
import kotlin.text.r_2;

public abstract class LocaleHelper {

    /**
     * Only these codes are accepted; anything else resolves to "en".
     */
    public static final Set SUPPORTED_LANGUAGES = com.bumptech.glide.c_2.K(new String[]{
            "ar", "zh", "de", "en", "es", "fr", "it", "nl",
            "pl", "pt", "ro", "ru", "tr"
    });

    public static Context applyLocale(Context baseContext, String language) {
        Locale locale = new Locale(language);
        // This changes the JVM-wide default locale, not only the returned Context.
        Locale.setDefault(locale);

        Configuration configuration = new Configuration(baseContext.getResources().getConfiguration());
        configuration.setLocale(locale);

        // Sets left-to-right or right-to-left layout from the locale, which matters for "ar".
        configuration.setLayoutDirection(locale);
        Context context = baseContext.createConfigurationContext(configuration);
        c_2.i(context);
        return context;
    }

    public static Context setAppLocale(Context context) {
        c_2.l(context, "context");
        String language = resolveLanguage(context);
        String message = "LocaleHelper -> setLocale: Applied ".concat(language);
        c_2.l(message, "message");
        return applyLocale(context, language);
    }

    public static String resolveLanguage(Context context) {
            c_2.l(context, "context");

            SharedPreferences prefs =
                    context.getSharedPreferences(
                    "settings", 0);

            String savedLanguage =
                    prefs.getString("language", null);

            String resolved;

            // A saved value wins; otherwise the first device locale is used, then
            // Locale.getDefault().
            if (savedLanguage != null && !q_2.U(savedLanguage)) {
                resolved = normalizeLanguage(savedLanguage);
            } else {
                LocaleList localeList = LocaleList.getDefault();
                // An empty LocaleList yields null here, which falls through to
                // Locale.getDefault().
                Locale deviceLocale = localeList.size() > 0 ? localeList.get(0) : null;
                String languageTag = deviceLocale != null ? deviceLocale.toLanguageTag() : null;
                if (languageTag == null) {
                    languageTag = Locale.getDefault().toLanguageTag();
                }
                c_2.i(languageTag);
                resolved = normalizeLanguage(languageTag);
            }
            String message = "LocaleHelper -> getResolvedLanguage: saved="
                    + (savedLanguage != null ? savedLanguage : "-")
                    + " device=" + Locale.getDefault()
                    + " resolved=" + resolved;
            c_2.l(message, "message");
            return resolved;
        }

    public static String normalizeLanguage(String rawLanguage) {
        String language = r_2.p0(rawLanguage).toString();
        Locale locale = Locale.US;
        c_2.k(locale, "US");
        // Locale.US keeps lowercasing stable under locales with special casing rules, such as
        // Turkish.
        String languageTag = language.toLowerCase(locale);
        c_2.k(languageTag, "toLowerCase(...)");
        String normalized = r_2.o0(r_2.o0(languageTag, '-'), '_');
        // Returns a supported code, or "en" when the normalized text is not in
        // SUPPORTED_LANGUAGES.
        return SUPPORTED_LANGUAGES.contains(normalized) ? normalized : "en";
    }
}
