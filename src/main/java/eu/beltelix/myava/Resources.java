/*
 * Resolves fixed classpath resources into URL constants when the class loads, and groups the
 * built-in price lists into lists. Each list has German and Italian labels, and the current UI
 * locale picks which one is shown.
 */
package eu.beltelix.myava;

import eu.beltelix.myava.resource.LanguageResourceBundle;

import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Handles of the program's bundled resources (icon, help pages, built-in price lists).
 */
public final class Resources {

    /**
     * ClassLoader.getResource gives null for a missing resource, so any of these constants can be
     * null.
     */
    public static final URL IMAGE_MYAVA_ICO = getResource("eu/beltelix/myava/images/myava.png");

    public static final URL HELP_DOCUMENTATION_DE = getResource("eu/beltelix/myava/help/documentation_de.html");
    public static final URL HELP_DOCUMENTATION_IT = getResource("eu/beltelix/myava/help/documentation_it.html");
    public static final URL HELP_TASTATURKURZBEFEHLE_DE = getResource("eu/beltelix/myava/help/tastaturkurzbefehle_de.html");
    public static final URL HELP_TASTATURKURZBEFEHLE_IT = getResource("eu/beltelix/myava/help/tastaturkurzbefehle_it.html");

    /** Built-in price lists: small samples (see their top and the README), not official lists. */
    public static final List<RichtpreisResource> RICHTPREISE_PROVINZ_BZ = List.of(
            rpv("richtpreise_bz_2024.rpvx", "Richtpreise Bozen 2024 (Beispiel)", "Prezzi Bolzano 2024 (esempio)"));
    public static final List<RichtpreisResource> RICHTPREISE_PROVINZ_BZ_ALT = List.of(
            rpv("richtpreise_bz_2023.rpvx", "Richtpreise Bozen 2023 (Beispiel)", "Prezzi Bolzano 2023 (esempio)"));
    public static final List<RichtpreisResource> RICHTPREISE_PROVINZ_TN = List.of(
            rpv("richtpreise_tn_2024.rpvx", "Richtpreise Trient 2024 (Beispiel)", "Prezzi Trento 2024 (esempio)"));
    public static final List<RichtpreisResource> RICHTPREISE_HERSTELLER = List.of(
            rpv("richtpreise_hersteller.rpvx", "Herstellerpreise (Beispiel)", "Prezzi produttori (esempio)"));
    /** Price lists offered in the BIM imports. */
    public static final List<RichtpreisResource> RICHTPREISE_PROVINZ_BZ_DEFAULTS = RICHTPREISE_PROVINZ_BZ;
    /** Map of the 2023 codes to the 2024 codes of the Bozen list (old=new), a sample as well. */
    public static final URL KODEX_2023_2024 = getResource("eu/beltelix/myava/rpv/kodex_2023_2024.properties");

    /**
     * Holds constants and static helpers only; it cannot be instantiated.
     */
    private Resources() {
    }

    /**
     * Uses the context class loader of the thread that loads this class.
     */
    private static URL getResource(String name) {
        return Thread.currentThread().getContextClassLoader().getResource(name);
    }

    /**
     * Built-in price list files live under the rpv folder, next to the code map.
     */
    private static RichtpreisResource rpv(String file, String nameDE, String nameIT) {
        return new RichtpreisResource(getResource("eu/beltelix/myava/rpv/" + file), nameDE, nameIT);
    }

    /** Localized label of a price list group. */
    public static String getGroupName(GROUP group) {
        // Italian is used only when getLocalee returns Locale.ITALY itself; any other locale gives
        // German.
        boolean it = LanguageResourceBundle.getLocalee() == Locale.ITALY;
        // The switch covers every GROUP constant, so adding a constant needs a new case here
        // before it compiles.
        return switch (group) {
            case PROVINZ_BZ_ALT -> it ? "Provincia di Bolzano (anni precedenti)" : "Provinz Bozen (Vorjahre)";
            case PROVINZ_TN -> it ? "Provincia di Trento" : "Provinz Trient";
            case HERSTELLER -> it ? "Produttori" : "Hersteller";
            case BENUTZER_RPV -> it ? "Elenchi prezzi propri" : "Eigene Richtpreisverzeichnisse";
        };
    }

    /** A built-in price list; shown by its name in the UI language. */
    public record RichtpreisResource(URL url, String nameDE, String nameIT) {

        /**
         * The menus show a list by this string, so it follows the locale at the time of display.
         */
        @Override
        public String toString() {
            return LanguageResourceBundle.getLocalee() == Locale.ITALY ? nameIT : nameDE;
        }
    }

    /** Groups of price lists in the menus. */
    public enum GROUP {
        /**
         * The order of the constants is the order in which ordinal-based code sees them.
         */
        PROVINZ_BZ_ALT,
        PROVINZ_TN,
        HERSTELLER,
        BENUTZER_RPV
    }
}
