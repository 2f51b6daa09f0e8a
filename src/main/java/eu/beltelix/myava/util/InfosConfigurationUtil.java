package eu.beltelix.myava.util;

import eu.beltelix.myava.configuration._2017.Infos;

/**
 * Key-value access to the Infos of the configuration.
 */
public class InfosConfigurationUtil {

    /** May return null. */
    public static String getString(Infos infos, String key) {
        throw new UnsupportedOperationException("not written yet");
    }
}
