/*
 * Holds a date range as an immutable pair of LocalDate bounds.
 */
package eu.beltelix.myava.javafx;

import java.time.LocalDate;

/**
 * Date picker for a range of dates.
 */
public class RangeDatePicker {

    /** A range of dates, both bounds inclusive. */
    public static class DateRange {

        private final LocalDate initialDate;
        private final LocalDate endDate;

        /**
         * Both bounds are stored as given, with no null or ordering check.
         */
        public DateRange(LocalDate initialDate, LocalDate endDate) {
            this.initialDate = initialDate;
            this.endDate = endDate;
        }

        public LocalDate getInitialDate() {
            return initialDate;
        }

        public LocalDate getEndDate() {
            return endDate;
        }
    }
}
