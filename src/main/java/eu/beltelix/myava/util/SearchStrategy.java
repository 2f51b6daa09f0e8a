package eu.beltelix.myava.util;

import java.util.function.BiPredicate;

/**
 * Search strategies for the table filters.
 */
public class SearchStrategy {

    public static BiPredicate<String, String> getLeadingSearchStrategy() {
        throw new UnsupportedOperationException("not written yet");
    }
}
