/*
 * Maps each LeistungTyp to a fixed display name, in Italian or in German depending on the locale
 * of the language bundle.
 */
package eu.beltelix.myava.javafx.util.converter;

import eu.beltelix.myava.project._2017.LeistungTyp;
import eu.beltelix.myava.resource.LanguageResourceBundle;

import java.util.Locale;

/**
 * Display names of LeistungTyp in the UI language.
 */
public class LeistungTypConverter {

    public static String getString(LeistungTyp leistungTyp) {
        // The == test matches only the Locale.ITALY constant itself; every other locale gives
        // German. A null type makes the switch throw NullPointerException.
        boolean it = LanguageResourceBundle.getLocalee() == Locale.ITALY;
        return switch (leistungTyp) {
            case NACH_MASS -> it ? "A misura" : "Nach Maß";
            case PAUSCHAL -> it ? "A corpo" : "Pauschal";
            case SICHERHEIT -> it ? "Sicurezza" : "Sicherheit";
        };
    }
}
