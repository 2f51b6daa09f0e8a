package eu.beltelix.myava.util;

import eu.beltelix.myava.project._2017.Angebot;
import eu.beltelix.myava.project._2017.AusschreibungTyp;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.math.BigDecimal;

/**
 * Helpers for the Angebote (tender offers) of a project.
 */
public class AngebotUtil {

    /** Totals of one Angebot; the deltas are in percent and may be null. */
    public static class AngebotSummary {
        public AusschreibungTyp typ;
        public BigDecimal sumGesamt;
        public BigDecimal deltaGesamt;
        public BigDecimal deltaOhneSicherheit;
    }

    /** Adds a default Angebot when the project has none. */
    public static void makeSureAngebotExists(Project project) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Returns the selected Angebot, creating or selecting one if needed. */
    public static Angebot makeSureAngebotExistsAndIsSelected(Project project) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Copy of the project priced with the Angebot at {@code index}. */
    public static Project createCopyOfProjectWithAngebot(Project project, int index) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static AngebotSummary getAngebotSummary(ProjectCache projectCache, Angebot angebot) {
        throw new UnsupportedOperationException("not written yet");
    }
}
