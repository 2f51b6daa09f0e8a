package eu.beltelix.myava.reports;

import eu.beltelix.myava.Language;
import eu.beltelix.myava.project._2017.Baufortschritt;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.LeistungPositionUtil;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.beans.property.ObjectProperty;

/**
 * Prints the reports of a project.
 */
public class PrintManager {

    /** Keys of the print options. */
    public enum PrintOptionsKey {
        TITLE_DE, TITLE_IT, WITH_EINHEITSPREIS, WITH_GESAMTBETRAG, WITH_MASSENBERECHNUNG,
        ABRECHNUNG_AUFMASSDATUM, ABRECHNUNG_ZUSAMMENFASSUNG, WITH_REGIELISTEN, ABRECHNUNG_BAUFORTSCHRITT
    }

    /** The options chosen for a print, each held in a property. */
    public static class PrintOptions extends HashMap<PrintOptionsKey, ObjectProperty<?>> {
    }

    /** The report parameters (titles, project data, languages) for the given options. */
    public static Map<String, Object> getDefaultParameters(Project project, PrintOptions printOptions,
            Language.Language1 language1, Language.Language2 language2) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Prepares the rows of the Abrechnung report. positionen (null = all), bauteilUUID (null = all
     * building parts) and bisDatum (null = no limit) narrow the rows.
     */
    public static List<MassenAbrechnungBean> prepareAbrechnung0(Map<String, Object> parameters, ProjectCache projectCache,
            Set<LeistungPositionUtil.LeistungUID> positionen, boolean summingUp,
            boolean option5, boolean option6, boolean option7, String bauteilUUID,
            Language.Language1 language1, Language.Language2 language2,
            boolean option11, boolean option12, boolean option13, boolean option14, boolean option15,
            boolean option16, boolean option17, boolean option18, boolean option19,
            LocalDate bisDatum, Baufortschritt baufortschritt) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** File name proposed for a report of the project, in language lang ("de" or "it"). */
    public static String getFileName(Project project, String lang, String label) {
        throw new UnsupportedOperationException("not written yet");
    }
}
