package eu.beltelix.myava.util;

/**
 * Null-safe string comparison.
 */
public class StringUtil {

    public static int compare(String s1, String s2) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int compare(String s1, String s2, boolean b) {
        throw new UnsupportedOperationException("not written yet");
    }
}
