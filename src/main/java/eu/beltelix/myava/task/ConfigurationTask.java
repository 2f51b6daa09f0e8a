package eu.beltelix.myava.task;

import eu.beltelix.myava.configuration._2017.Configuration;

/**
 * Holder of the loaded configuration.
 */
public class ConfigurationTask {

    /** The loaded configuration; null while none is loaded. */
    public static Configuration configuration;
}
