/*
 * Static helpers that move locale lists between Android Configuration objects and the app's own
 * locale list type, converting through language tag strings.
 */
package unnamed;

import android.content.res.Configuration;
import android.os.LocaleList;

public abstract class LocaleUtils {
    public static void copyLocalesIfChanged(Configuration configuration, Configuration configuration2, Configuration configuration3) {
        LocaleList locales = configuration.getLocales();
        LocaleList locales2 = configuration2.getLocales();
        // Only when the first two configurations' locale lists differ are the second's locales and
        // primary locale copied into the third; when they match, the third is left untouched.
        if (locales.equals(locales2)) {
            return;
        }
        configuration3.setLocales(locales2);
        configuration3.locale = configuration2.locale;
    }

    public static AppLocaleList getAppLocales(Configuration configuration) {
        // Each conversion joins the list into a comma-separated tag string and parses it again, so
        // the result is a new list built from those tags.
        return AppLocaleList.forLanguageTags(configuration.getLocales().toLanguageTags());
    }

    public static void setDefaultLocales(AppLocaleList appLocaleList) {
        LocaleList.setDefault(LocaleList.forLanguageTags(appLocaleList.localeList.toLanguageTags()));
    }

    public static void applyLocales(Configuration configuration, AppLocaleList appLocaleList) {
        configuration.setLocales(LocaleList.forLanguageTags(appLocaleList.localeList.toLanguageTags()));
    }
}
