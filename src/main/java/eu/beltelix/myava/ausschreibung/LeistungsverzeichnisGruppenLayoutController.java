package eu.beltelix.myava.ausschreibung;

import eu.beltelix.myava.beans.LeistungsverzeichnisGruppe;
import eu.beltelix.myava.project._2017.Gruppe;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.math.BigDecimal;
import java.util.List;

/**
 * Controller of the summary of the bill of quantities by group.
 */
public class LeistungsverzeichnisGruppenLayoutController {

    /** Stands for the grouping by Kostenkategorie. */
    public static final Gruppe KOSTENKATEGORIE = new Gruppe();

    /**
     * @param gruppe the group to sum up by; null = Arbeitskategorie
     * @param factorOhneSicherheit may be null
     */
    public void updateData(ProjectCache projectCache, Gruppe gruppe, BigDecimal factorOhneSicherheit) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void refreshData() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Shows the given rows instead of those of a group. */
    public void refreshData(List<LeistungsverzeichnisGruppe> gruppen) {
        throw new UnsupportedOperationException("not written yet");
    }
}
