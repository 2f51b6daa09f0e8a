/*
 * Reads one string value by key from the configuration Infos.
 */
package eu.beltelix.myava.util;

import eu.beltelix.myava.configuration._2017.Infos;

/**
 * Key-value access to the Infos of the configuration.
 */
public class InfosConfigurationUtil {

    /** May return null. */
    public static String getString(Infos infos, String key) {
        if (infos == null) {
            return null;
        }
        // A null Infos gives null; otherwise the first matching key wins, and key must be
        // non-null.
        return infos.getInfo().stream().filter(i -> key.equals(i.getKey())).map(Infos.Info::getString).findFirst().orElse(null);
    }
}
