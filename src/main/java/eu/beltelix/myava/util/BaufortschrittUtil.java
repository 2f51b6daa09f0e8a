package eu.beltelix.myava.util;

import eu.beltelix.myava.javafx.RangeDatePicker;
import eu.beltelix.myava.project._2017.Baufortschritt;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.util.List;

/**
 * Helpers for the Baufortschritte (progress / billing stages) of a project.
 */
public class BaufortschrittUtil {

    /** Project copy holding the given Baufortschritte; a null entry stands for the open one. */
    public static Project getProjectCopyForBaufortschritte(ProjectCache projectCache,
            List<Baufortschritt> baufortschritte, boolean flag) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Project copy for one Baufortschritt; null stands for the open state. */
    public static Project getProjectCopyForBaufortschritt(ProjectCache projectCache, Baufortschritt baufortschritt,
            boolean flag) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Baufortschritt createBaufortschritt() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** 1-based display number of the Baufortschritt. */
    public static Integer getBaufortschrittId(Project.Abrechnung abrechnung, Baufortschritt baufortschritt) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static RangeDatePicker.DateRange getMinMaxRange(Project project) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Range of dates allowed for measuring. */
    public static RangeDatePicker.DateRange getPossibleRange(Project.Abrechnung abrechnung) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Fills id and texts of the default root category. */
    public static void initRootLeistungPosition(LeistungPosition root) {
        throw new UnsupportedOperationException("not written yet");
    }
}
