/*
 * Runs as a JavaFX background task that reads the configuration once through ConfigurationUtil and
 * publishes the result in a static field that any class can read after the task has finished.
 */
package eu.beltelix.myava.task;

import eu.beltelix.myava.configuration._2017.Configuration;
import eu.beltelix.myava.util.ConfigurationUtil;

import javafx.concurrent.Task;

/**
 * Loads the configuration file (ConfigurationUtil.CONFIGURATION_FILE) at start-up and holds it.
 */
public class ConfigurationTask extends Task<Void> {

    /** The loaded configuration; null while none is loaded or the file cannot be read. */
    public static Configuration configuration;

    @Override
    protected Void call() {
        configuration = ConfigurationUtil.loadConfigurationAndSilentlyIgnoreAnyIssues();
        return null;
    }
}
