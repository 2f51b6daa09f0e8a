/*
 * Holds the UI locale as one of two fixed constants. It starts from the JVM default language, and
 * setLocale maps any locale to one of the constants and makes it the JVM default as well.
 */
package eu.beltelix.myava.resource;

import java.util.List;
import java.util.Locale;

/**
 * The UI language. Only the constants Locale.GERMANY and Locale.ITALY are returned, so callers
 * may compare with ==.
 */
public class LanguageResourceBundle {

    private static Locale localee = getLocalee(Locale.getDefault().getLanguage());

    public static Locale getLocalee() {
        return localee;
    }

    /** The locale of a project language code ("de", "it"). */
    public static Locale getLocalee(String lang) {
        // Any other code, including null or "en", maps to GERMANY; "IT" gives ITALY because case
        // is ignored.
        return "it".equalsIgnoreCase(lang) ? Locale.ITALY : Locale.GERMANY;
    }

    public static Iterable<Locale> getAvailableLocales() {
        return List.of(Locale.GERMANY, Locale.ITALY);
    }

    /** Sets the UI language; bundles loaded afterwards follow it through the default locale. */
    public static void setLocale(Locale locale) {
        // The locale must not be null; getLanguage is called on it directly.
        localee = getLocalee(locale.getLanguage());
        // Locale.setDefault changes the default locale for the whole JVM, not only for this class.
        Locale.setDefault(localee);
    }
}
