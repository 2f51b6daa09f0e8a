package eu.beltelix.myava.beans;

import eu.beltelix.myava.project._2017.Gruppe;

import javafx.collections.ObservableList;
import javafx.util.StringConverter;

/**
 * Combo box value wrapping one Teilabschnitt value (a {@link Gruppe.Wert}).
 */
public class Teilabschnitt {

    private final Gruppe.Wert wert;

    public Teilabschnitt(Gruppe.Wert wert) {
        this.wert = wert;
    }

    /** The list starts with null, meaning "no Teilabschnitt", shown empty. */
    public static StringConverter<Teilabschnitt> getTeilabschnittConverter(ObservableList<Teilabschnitt> teilabschnitte) {
        throw new UnsupportedOperationException("not written yet");
    }
}
