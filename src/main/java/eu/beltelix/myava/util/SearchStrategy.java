/*
 * Supplies the case-insensitive prefix test used by table filters, taking the search text first
 * and the value second.
 */
package eu.beltelix.myava.util;

import java.util.function.BiPredicate;

/**
 * Search strategies for the table filters.
 */
public class SearchStrategy {

    /** Tests (search text, value text): the value starts with the search text, ignoring case. */
    public static BiPredicate<String, String> getLeadingSearchStrategy() {
        // A null value never matches; a null search text matches every non-null value.
        return (input, value) -> value != null && value.toLowerCase().startsWith(input == null ? "" : input.toLowerCase());
    }
}
