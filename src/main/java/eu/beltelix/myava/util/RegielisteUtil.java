package eu.beltelix.myava.util;

import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.project._2017.Regieliste;
import eu.beltelix.myava.util.cache.ProjectCache;

/**
 * Day-work lists (Regielisten) of the Abrechnung.
 */
public class RegielisteUtil {

    /** A Regieliste offered for selection. */
    public static class RegielisteWahl {

        public final Regieliste regieliste;

        public RegielisteWahl(Regieliste regieliste, ProjectCache projectCache, int nr, boolean selected) {
            throw new UnsupportedOperationException("not written yet");
        }
    }

    public static Regieliste createAndAddRegieliste(Project project) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void setRandomID(Regieliste regieliste) {
        throw new UnsupportedOperationException("not written yet");
    }
}
