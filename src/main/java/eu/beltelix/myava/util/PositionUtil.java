package eu.beltelix.myava.util;

import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Position;

import java.math.BigDecimal;
import java.util.List;

/**
 * Helpers for single positions.
 */
public class PositionUtil {

    public static boolean isNeupreis(LeistungPosition lp) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static BigDecimal getEinheitspreisIncludingDelta(Position p) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String getNextId(List<String> siblingIds, String selectedId, int level) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean hasEinheitspreisBerechnung(Position p) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean hasMarktpreisErhebung(Position p) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean hasPreisanalyse(Position p) {
        throw new UnsupportedOperationException("not written yet");
    }
}
