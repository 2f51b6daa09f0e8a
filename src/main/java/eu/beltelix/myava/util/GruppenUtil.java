/*
 * Looks up the values of Gruppen: the value a position assigns to a group, then that value's entry
 * in the group's list of values.
 */
package eu.beltelix.myava.util;

import eu.beltelix.myava.project._2017.Gruppe;
import eu.beltelix.myava.project._2017.PositionGruppe;

import java.util.List;

/**
 * Helpers for the Gruppen (groupings) of positions.
 */
public class GruppenUtil {

    /** Reference of the value assigned for the group {@code gruppeId}, or null. */
    public static String getGruppeWertRef(List<PositionGruppe> positionGruppen, String gruppeId) {
        // The first entry whose ref matches wins; a null gruppeId or an empty list gives null.
        for (PositionGruppe pg : positionGruppen) {
            if (gruppeId != null && gruppeId.equals(pg.getRef())) {
                return pg.getWertRef();
            }
        }
        return null;
    }

    public static Gruppe.Wert getWert(Gruppe gruppe, String wertRef) {
        // Compares against each Wert id; a null wertRef, or no match, returns null.
        for (Gruppe.Wert w : gruppe.getWert()) {
            if (wertRef != null && wertRef.equals(w.getId())) {
                return w;
            }
        }
        return null;
    }
}
