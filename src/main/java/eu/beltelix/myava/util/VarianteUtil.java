package eu.beltelix.myava.util;

import eu.beltelix.myava.project._2017.MasseVariante;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.project._2017.Variante;

import java.util.List;
import java.util.Map;

/**
 * Variants (Varianten) of the Abrechnung.
 */
public class VarianteUtil {

    public static void clearEmptyNeupreisProtokolle(Project project) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void clearEmptyVarianten(Project project) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Project getProjectCopyForVariante(Project project, Variante variante) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Project getProjectCopyUpdateFromVariante(Project project, Variante variante) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int getCurrentVarianteId(Project.Abrechnung abrechnung) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Map<LeistungPositionUtil.LeistungUID, List<MasseVariante>> getMassenFromTo(Project.Abrechnung abrechnung, int fromVId, int toVId) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static MasseVariante createMasseVariante(Project.Abrechnung abrechnung) {
        throw new UnsupportedOperationException("not written yet");
    }
}
