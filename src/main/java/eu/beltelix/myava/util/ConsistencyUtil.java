package eu.beltelix.myava.util;

import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Project;

import java.util.List;

/**
 * Keeps positions with the same Kodex consistent.
 */
public class ConsistencyUtil {

    /** All positions with this composed Kodex. */
    public static List<LeistungPosition> getMatchingPositions(Project project, String kodex) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Copies prices, units, texts and Zusatzinfo of {@code source} to the matching positions. */
    public static void updateMatchingPositions(Project project, String kodex, LeistungPosition source) {
        throw new UnsupportedOperationException("not written yet");
    }
}
