/*
 * Finds, or creates and appends, the InfoPositionMerged that holds the user-defined values for one
 * position of the Abrechnung.
 */
package eu.beltelix.myava.util;

import eu.beltelix.myava.project._2017.InfoPositionMerged;

import java.util.List;
import java.util.Objects;

/**
 * Helpers for the user-defined numbers of merged positions.
 */
public class InfoPositionMergedUtil {

    /** Finds the entry of the position, or creates and adds it. */
    public static InfoPositionMerged getOrCreateInfoPosition(List<InfoPositionMerged> infoPositions,
            LeistungPositionUtil.LeistungUID leistungUID) {
        for (InfoPositionMerged ipm : infoPositions) {
            // The entry matches on the same four fields that LeistungUID compares, so a key and
            // its entry correspond one to one.
            if (Objects.equals(ipm.getLeistungId(), leistungUID.idComposed) && ipm.isNeupreis() == leistungUID.neupreis
                    && ipm.getTyp() == leistungUID.ltyp && Objects.equals(ipm.getArbeitskategorie(), leistungUID.arbeitskategorie)) {
                return ipm;
            }
        }
        InfoPositionMerged ipm = new InfoPositionMerged();
        ipm.setLeistungId(leistungUID.idComposed);
        ipm.setNeupreis(leistungUID.neupreis);
        ipm.setTyp(leistungUID.ltyp);
        ipm.setArbeitskategorie(leistungUID.arbeitskategorie);
        // The new entry is appended to the caller's list, so the next lookup for the same key
        // returns it rather than creating a duplicate.
        infoPositions.add(ipm);
        return ipm;
    }
}
