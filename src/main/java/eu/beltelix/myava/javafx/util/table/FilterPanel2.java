/*
 * Reads interface texts from the "controlsfx" resource bundle for the default locale; a missing
 * key throws MissingResourceException.
 */
package eu.beltelix.myava.javafx.util.table;

import java.util.ResourceBundle;

/**
 * The filter panel of a ColumnFilter2 (after ControlsFX's FilterPanel).
 */
public class FilterPanel2 {

    /** A text of ControlsFX's own bundle, e.g. "filterpanel.resetall.button". */
    public static String getString(String key) {
        return ResourceBundle.getBundle("controlsfx").getString(key);
    }
}
