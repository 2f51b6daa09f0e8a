/*
 * Reads the program configuration from configuration.xml in the user folder, and treats a missing
 * or unreadable file the same way: as no configuration.
 */
package eu.beltelix.myava.util;

import eu.beltelix.myava.Constants;
import eu.beltelix.myava.configuration._2017.Configuration;

import jakarta.xml.bind.JAXB;

import java.io.File;

/**
 * Loading of the program configuration, the XML of Configuration (xsd/configuration.xsd) in the
 * user folder of the program.
 */
public class ConfigurationUtil {

    public static final File CONFIGURATION_FILE = new File(Constants.USER_FOLDER, "configuration.xml");

    /** Returns null when the configuration cannot be read. */
    public static Configuration loadConfigurationAndSilentlyIgnoreAnyIssues() {
        try {
            // No file gives null without parsing; JAXB.unmarshal reports its errors as runtime
            // exceptions, which the catch turns into null as well.
            return CONFIGURATION_FILE.isFile() ? JAXB.unmarshal(CONFIGURATION_FILE, Configuration.class) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
