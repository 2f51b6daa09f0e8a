/*
 * Sorts position rows by their dotted composed Kodex, with Neupreis entries optionally grouped
 * after all others. Kodexe are compared segment by segment, as whole numbers when numeric sorting
 * is on, otherwise as text. A shorter Kodex that matches the start of a longer one comes first.
 */
package eu.beltelix.myava.beans;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Comparator;
import java.util.Objects;

/**
 * Holds the comparator that orders position rows by their composed Kodex.
 */
public class Position3View {

    /** Orders rows by composed Kodex; the Neupreis ids place the Neupreis entries. */
    public static class Position3Comparator implements Comparator<PositionAbstract3> {

        private final boolean kodexSortingNumeric;
        private final Collection<String> neupreisIds;

        public Position3Comparator() {
            this(false, null);
        }

        public Position3Comparator(boolean kodexSortingNumeric, Collection<String> neupreisIds) {
            this.kodexSortingNumeric = kodexSortingNumeric;
            this.neupreisIds = neupreisIds;
        }

        @Override
        public int compare(PositionAbstract3 o1, PositionAbstract3 o2) {
            String k1 = o1.getIdComposed(), k2 = o2.getIdComposed();
            // Rows without a Kodex sort before all others; two such rows are equal.
            if (k1 == null || k2 == null) {
                return k1 == null ? (k2 == null ? 0 : -1) : 1;
            }
            String[] s1 = k1.split("\\."), s2 = k2.split("\\.");
            // Whether a row is a Neupreis is decided by its first segment only; Neupreis rows sort
            // after the rest, and within each group the Kodex order applies.
            if (neupreisIds != null && neupreisIds.contains(s1[0]) != neupreisIds.contains(s2[0])) {
                return neupreisIds.contains(s1[0]) ? 1 : -1;
            }
            return compareKodex(k1, k2, kodexSortingNumeric);
        }

        /** Compares dotted Kodexe segment by segment; a parent comes before its children. */
        public static int compareKodex(String k1, String k2, boolean kodexSortingNumeric) {
            // Null Kodexe are treated as empty strings here, so this static method never throws on
            // null.
            String[] s1 = Objects.toString(k1, "").split("\\."), s2 = Objects.toString(k2, "").split("\\.");
            for (int i = 0; i < Math.min(s1.length, s2.length); i++) {
                int c = compareSegment(s1[i], s2[i], kodexSortingNumeric);
                if (c != 0) {
                    return c;
                }
            }
            // All shared segments are equal, so the shorter Kodex wins, e.g. "1.2" before "1.2.3".
            return Integer.compare(s1.length, s2.length);
        }

        /** Numeric sorting orders segments that are whole numbers by value ("2" before "10"). */
        private static int compareSegment(String a, String b, boolean kodexSortingNumeric) {
            // BigInteger avoids overflow on long digit runs. Equal values such as "02" and "2"
            // fall through to the text compare, which puts "02" first. Without numeric sorting,
            // "10" sorts before "2".
            if (kodexSortingNumeric && a.matches("\\d+") && b.matches("\\d+")) {
                int c = new BigInteger(a).compareTo(new BigInteger(b));
                if (c != 0) {
                    return c;
                }
            }
            return a.compareTo(b);
        }
    }
}
