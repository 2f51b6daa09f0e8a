/*
 * Wraps a Gruppe.Wert so it can be shown and chosen in a combo box. The converter maps values to
 * their names and back, and equality follows the identity of the wrapped object.
 */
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
        return new StringConverter<>() {
            @Override
            public String toString(Teilabschnitt t) {
                // A null item, the "no Teilabschnitt" entry, is shown as empty text.
                return t == null ? "" : t.wert.getName();
            }

            @Override
            public Teilabschnitt fromString(String name) {
                // Linear search over the list: with duplicate names the first one wins, and an
                // unknown or empty name gives null.
                for (Teilabschnitt t : teilabschnitte) {
                    if (t != null && t.wert.getName().equals(name)) {
                        return t;
                    }
                }
                return null;
            }
        };
    }

    public Gruppe.Wert getWert() {
        return wert;
    }

    @Override
    public boolean equals(Object o) {
        // Two wrappers are equal only when they hold the very same Wert instance, even if the
        // names match; hashCode uses the identity hash to stay consistent with this.
        return o instanceof Teilabschnitt t && t.wert == wert;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(wert);
    }

    @Override
    public String toString() {
        return wert.getName();
    }
}
