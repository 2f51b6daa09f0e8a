package eu.beltelix.myava.util;

import eu.beltelix.myava.project._2017.LeistungTyp;
import eu.beltelix.myava.project._2017.MassbuchPosition;
import eu.beltelix.myava.project._2017.MasseBaufortschritt;
import eu.beltelix.myava.project._2017.PositionGruppe;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * Entries of the Massbuch (quantity book) of the Abrechnung.
 */
public class MassbuchUtil {

    public static MassbuchPosition getOrCreateMassbuchPosition(List<MassbuchPosition> massbuch, String idComposed, Boolean neupreis,
            LeistungTyp typ, String arbeitskategorie, List<PositionGruppe> gruppe) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static MassbuchPosition getMassbuchPosition(List<MassbuchPosition> massbuch, String idComposed, Boolean neupreis,
            LeistungTyp typ, String arbeitskategorie, List<PositionGruppe> gruppe) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static List<MassbuchPosition> getMassbuchPositionenOhneGruppe(List<MassbuchPosition> massbuch, String idComposed, boolean neupreis,
            LeistungTyp typ, String arbeitskategorie) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void sortMasseBaufortschritte(List<MasseBaufortschritt> massen) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void updateMassbuchWithAllExpectedMassen(ProjectCache projectCache) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Map<String, BigDecimal> getEinheitspreiseForNeupreise(Project.Abrechnung abrechnung) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void clearEmptyMassenEintraege(Project.Abrechnung abrechnung) {
        throw new UnsupportedOperationException("not written yet");
    }
}
