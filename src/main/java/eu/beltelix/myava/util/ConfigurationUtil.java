package eu.beltelix.myava.util;

import eu.beltelix.myava.configuration._2017.Configuration;

/**
 * Loading of the program configuration.
 */
public class ConfigurationUtil {

    /** Returns null when the configuration cannot be read. */
    public static Configuration loadConfigurationAndSilentlyIgnoreAnyIssues() {
        throw new UnsupportedOperationException("not written yet");
    }
}
