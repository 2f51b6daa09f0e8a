package eu.beltelix.myava.javafx.util.converter;

import eu.beltelix.myava.project._2017.LeistungTyp;

/**
 * Display names of LeistungTyp in the UI language.
 */
public class LeistungTypConverter {

    public static String getString(LeistungTyp leistungTyp) {
        throw new UnsupportedOperationException("not written yet");
    }
}
