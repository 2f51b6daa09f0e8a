/*
 * Program-wide constant values: the settings and user folder locations, the extended mode flag,
 * the person relations, the SOA work categories, and the units of measure offered per language.
 */
package eu.beltelix.myava;

import java.io.File;
import java.util.Collection;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Program-wide constants.
 */
public final class Constants {

    /** Package whose user Preferences node holds the program settings (same node as MyAVAApp.class). */
    public static final Class<?> PREFERENCES_PACKAGE = MyAVAApp.class;

    /** Folder of the program's own files (log, configuration) in the user's home. */
    public static final File USER_FOLDER = new File(System.getProperty("user.home"), ".myava");

    /** Extended mode shows the developer menus; it is off at start. */
    public static final BooleanProperty EXTENDED_MODE = new SimpleBooleanProperty(false);

    /** Contact relations that get their own tab among the project persons. */
    public static final Collection<String> PERSONEN_RELATIONS = List.of(
            "Bauherr", "Projektant", "Bauleiter", "Sicherheitskoordinator", "Verfahrensverantwortlicher");

    /** SOA work categories, general works (OG) and specialised works (OS). */
    public static final List<String> SOAS_OG = List.of(
            "OG1", "OG2", "OG3", "OG4", "OG5", "OG6", "OG7", "OG8", "OG9", "OG10", "OG11", "OG12", "OG13");
    /**
     * Some specialised categories are split into -A and -B entries.
     */
    public static final List<String> SOAS_OS = List.of(
            "OS1", "OS2-A", "OS2-B", "OS3", "OS4", "OS5", "OS6", "OS7", "OS8", "OS9", "OS10", "OS11",
            "OS12-A", "OS12-B", "OS13", "OS14", "OS15", "OS16", "OS17", "OS18-A", "OS18-B", "OS19",
            "OS20-A", "OS20-B", "OS21", "OS22", "OS23", "OS24", "OS25", "OS26", "OS27", "OS28", "OS29",
            "OS30", "OS31", "OS32", "OS33", "OS34", "OS35");

    /** Units of measure offered in the combo cells, per language. */
    public static final ObservableList<String> obsMasseinheitenDe = FXCollections.observableArrayList(
            "m", "m²", "m³", "kg", "t", "St", "h", "psch");
    /**
     * The Italian units are in the same order as the German ones, so the same index gives the same
     * unit. Both are shared observable lists, so a change is seen everywhere they are used.
     */
    public static final ObservableList<String> obsMasseinheitenIt = FXCollections.observableArrayList(
            "m", "m²", "m³", "kg", "t", "cad", "h", "a corpo");

    /**
     * No instances; only the static members are used.
     */
    private Constants() {
    }

    /**
     * A fixed version text, not read from the build.
     */
    public static String getVersionShort() {
        return "2025.10.27";
    }
}
