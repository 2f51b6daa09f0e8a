package eu.beltelix.myava.beans;

import java.util.Collection;
import java.util.Comparator;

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
            throw new UnsupportedOperationException("not written yet");
        }
    }
}
