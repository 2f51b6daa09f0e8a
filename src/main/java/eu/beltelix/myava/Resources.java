package eu.beltelix.myava;

import eu.beltelix.myava.resource.LanguageResourceBundle;

import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Handles of the program's bundled resources (icon, help pages, built-in price lists).
 */
public final class Resources {

    public static final URL IMAGE_MYAVA_ICO = getResource("eu/beltelix/myava/images/myava.png");

    public static final URL HELP_DOCUMENTATION_DE = getResource("eu/beltelix/myava/help/documentation_de.html");
    public static final URL HELP_DOCUMENTATION_IT = getResource("eu/beltelix/myava/help/documentation_it.html");
    public static final URL HELP_TASTATURKURZBEFEHLE_DE = getResource("eu/beltelix/myava/help/tastaturkurzbefehle_de.html");
    public static final URL HELP_TASTATURKURZBEFEHLE_IT = getResource("eu/beltelix/myava/help/tastaturkurzbefehle_it.html");

    /** Built-in price lists; none are bundled yet. */
    public static final List<RichtpreisResource> RICHTPREISE_PROVINZ_BZ = List.of();
    public static final List<RichtpreisResource> RICHTPREISE_PROVINZ_BZ_ALT = List.of();
    public static final List<RichtpreisResource> RICHTPREISE_PROVINZ_TN = List.of();
    public static final List<RichtpreisResource> RICHTPREISE_HERSTELLER = List.of();
    /** Price lists offered in the BIM imports. */
    public static final List<RichtpreisResource> RICHTPREISE_PROVINZ_BZ_DEFAULTS = List.of();

    private Resources() {
    }

    private static URL getResource(String name) {
        return Thread.currentThread().getContextClassLoader().getResource(name);
    }

    /** Localized label of a price list group. */
    public static String getGroupName(GROUP group) {
        boolean it = LanguageResourceBundle.getLocalee() == Locale.ITALY;
        return switch (group) {
            case PROVINZ_BZ_ALT -> it ? "Provincia di Bolzano (anni precedenti)" : "Provinz Bozen (Vorjahre)";
            case PROVINZ_TN -> it ? "Provincia di Trento" : "Provinz Trient";
            case HERSTELLER -> it ? "Produttori" : "Hersteller";
            case BENUTZER_RPV -> it ? "Elenchi prezzi propri" : "Eigene Richtpreisverzeichnisse";
        };
    }

    /** A built-in price list; shown by its name in the UI language. */
    public record RichtpreisResource(URL url, String nameDE, String nameIT) {

        @Override
        public String toString() {
            return LanguageResourceBundle.getLocalee() == Locale.ITALY ? nameIT : nameDE;
        }
    }

    /** Groups of price lists in the menus. */
    public enum GROUP {
        PROVINZ_BZ_ALT,
        PROVINZ_TN,
        HERSTELLER,
        BENUTZER_RPV
    }
}
