package eu.beltelix.myava.util;

import eu.beltelix.myava.project._2017.Gruppe;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;

/**
 * Quantity arithmetic; Massen references are resolved through the cache.
 */
public class MassenUtil {

    public static BigDecimal getMasse(List<Masse> massen, ProjectCache projectCache) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static BigDecimal getMasse(Masse masse, ProjectCache projectCache) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static BigDecimal getMasse(List<? extends Masse> massen, Optional<String> teilabschnittId, ProjectCache projectCache) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean isAllUnset(Masse masse) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean isMassenReferenz(Masse masse) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String getFormel(Masse masse, ProjectCache projectCache) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void setupMassenReferenzId(ProjectCache projectCache, LeistungPosition target, String bauteilUUID, Masse newMasse) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void fixUnknownTeilabschnitte(List<Masse> massen, List<Gruppe.Wert> teilabschnitte, boolean b) {
        throw new UnsupportedOperationException("not written yet");
    }
}
