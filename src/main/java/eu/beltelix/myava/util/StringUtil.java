/*
 * Compares strings with nulls ordered first, either plainly or in natural order where runs of
 * digits compare as numbers.
 */
package eu.beltelix.myava.util;

import java.math.BigInteger;

/**
 * Null-safe string comparison.
 */
public class StringUtil {

    public static int compare(String s1, String s2) {
        return compare(s1, s2, false);
    }

    /** With numeric, runs of digits compare by their value ("2" before "10"); null comes first. */
    public static int compare(String s1, String s2, boolean numeric) {
        if (s1 == null || s2 == null) {
            // Null sorts first: (null, "x") gives 0 - 1 = -1, and two nulls compare equal.
            return (s1 == null ? 0 : 1) - (s2 == null ? 0 : 1);
        }
        if (!numeric) {
            return s1.compareTo(s2);
        }
        int i = 0, j = 0;
        while (i < s1.length() && j < s2.length()) {
            char c1 = s1.charAt(i), c2 = s2.charAt(j);
            if (Character.isDigit(c1) && Character.isDigit(c2)) {
                int ei = i, ej = j;
                while (ei < s1.length() && Character.isDigit(s1.charAt(ei))) ei++;
                while (ej < s2.length() && Character.isDigit(s2.charAt(ej))) ej++;
                // BigInteger keeps digit runs of any length from overflowing; "a2" against "a10"
                // compares 2 with 10 and returns a negative result.
                int c = new BigInteger(s1.substring(i, ei)).compareTo(new BigInteger(s2.substring(j, ej)));
                if (c != 0) {
                    return c;
                }
                i = ei;
                j = ej;
            } else {
                if (c1 != c2) {
                    return Character.compare(c1, c2);
                }
                i++;
                j++;
            }
        }
        // The string with more characters left over sorts later; when the values tie, as with
        // "007" and "7", plain compareTo decides and puts "007" first.
        int c = (s1.length() - i) - (s2.length() - j);
        return c != 0 ? c : s1.compareTo(s2);
    }
}
