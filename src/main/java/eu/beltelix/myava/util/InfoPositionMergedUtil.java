package eu.beltelix.myava.util;

import eu.beltelix.myava.project._2017.InfoPositionMerged;

import java.util.List;

/**
 * Helpers for the user-defined numbers of merged positions.
 */
public class InfoPositionMergedUtil {

    /** Finds the entry of the position, or creates and adds it. */
    public static InfoPositionMerged getOrCreateInfoPosition(List<InfoPositionMerged> infoPositions,
            LeistungPositionUtil.LeistungUID leistungUID) {
        throw new UnsupportedOperationException("not written yet");
    }
}
