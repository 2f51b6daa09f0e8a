package eu.beltelix.myava.util;

import eu.beltelix.myava.project._2017.LanguageString;
import eu.beltelix.myava.project._2017.Masseinheit;
import eu.beltelix.myava.project._2017.Position;

import java.util.List;

/**
 * Lookup of the language-dependent entries ("de", "it") of the model.
 */
public class LanguageStringUtil {

    public static LanguageString retrieveLanguageString(List<LanguageString> list, String lang) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static LanguageString retrieveOrInitLanguageString(List<LanguageString> list, String lang) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Position.Beschreibung retrieveBeschreibung(List<Position.Beschreibung> list, String lang) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Position.Beschreibung retrieveOrInitBeschreibung(List<Position.Beschreibung> list, String lang) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Masseinheit.Beschreibung retrieveOrInitMasseinheitBeschreibung(List<Masseinheit.Beschreibung> list, String lang) {
        throw new UnsupportedOperationException("not written yet");
    }
}
