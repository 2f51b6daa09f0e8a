/*
 * Small helpers on single positions: the unit price with its percentage delta applied, presence
 * checks for a unit-price calculation, a market price survey and a price analysis, and the choice
 * of the next free sibling id when a position is added.
 */
package eu.beltelix.myava.util;

import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Position;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

/**
 * Helpers for single positions.
 */
public class PositionUtil {

    public static boolean isNeupreis(LeistungPosition lp) {
        return lp.isNeupreis();
    }

    /** The unit price changed by its delta in percent, rounded to cents; null without a unit price. */
    public static BigDecimal getEinheitspreisIncludingDelta(Position p) {
        BigDecimal ep = p.getEinheitspreis();
        if (ep == null || p.getEinheitspreisDelta() == null) {
            return ep;
        }
        // Example: 12.50 with delta 10 gives 12.50 * 10 = 125.00, moved two places left 1.2500,
        // added 13.7500, rounded 13.75; a null delta returns the price unchanged.
        return ep.add(ep.multiply(p.getEinheitspreisDelta()).movePointLeft(2)).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * The next free id among the siblings: after {@code selectedId} when given, else after the
     * highest one. Numeric ids keep their width (at least two digits: "01", "02", …); letter ids
     * go on with the next letter. Without a selection a numeric id wins over the others. {@code level} is the level of the new position (1 = category).
     */
    public static String getNextId(List<String> siblingIds, String selectedId, int level) {
        String from = selectedId;
        // Example: siblings "01", "02", "A" without selection: from starts at "A", then "01"
        // replaces it because "A" is not numeric, then "02" because it is higher, so the result is
        // "03".
        if (from == null && !siblingIds.isEmpty()) {
            from = siblingIds.getLast();
            for (String id : siblingIds) {
                if (id != null && id.matches("\\d+") && (!from.matches("\\d+") || Integer.parseInt(id) > Integer.parseInt(from))) {
                    from = id;
                }
            }
        }
        // A single letter counts up, skipping letters already taken: from "B" with "C" taken gives
        // "D".
        if (from != null && from.length() == 1 && Character.isLetter(from.charAt(0))) {
            char c = from.charAt(0);
            do {
                c++;
            } while (siblingIds.contains(String.valueOf(c)) && Character.isLetter(c));
            return String.valueOf(c);
        }
        int width = Math.max(2, from == null ? 2 : from.length());
        int next = 1;
        if (from != null) {
            try {
                // An id that is not a whole number, such as "1a", falls back to the number of
                // siblings plus one.
                next = Integer.parseInt(from.trim()) + 1;
            } catch (NumberFormatException e) {
                next = siblingIds.size() + 1;
            }
        }
        // The zero padding keeps the width of from, so "001" gives "002"; if the formatted id is
        // already taken, the number rises until a free one is found.
        String id = String.format("%0" + width + "d", next);
        while (siblingIds.contains(id)) {
            id = String.format("%0" + width + "d", ++next);
        }
        return id;
    }

    public static boolean hasEinheitspreisBerechnung(Position p) {
        return p != null && p.getEinheitspreisBerechnung() != null && !p.getEinheitspreisBerechnung().isBlank();
    }

    public static boolean hasMarktpreisErhebung(Position p) {
        // The survey must exist and hold at least one Preiserhebung row.
        return p != null && p.getMarktpreisErhebung() != null && !p.getMarktpreisErhebung().getPreiserhebung().isEmpty();
    }

    public static boolean hasPreisanalyse(Position p) {
        return p instanceof LeistungPosition lp && !lp.getPreisanalyse().isEmpty();
    }
}
