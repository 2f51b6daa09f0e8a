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
        throw new UnsupportedOperationException("not written yet");
    }

    public static Gruppe.Wert getWert(Gruppe gruppe, String wertRef) {
        throw new UnsupportedOperationException("not written yet");
    }
}
