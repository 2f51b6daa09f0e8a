/*
 * A row of the Neupreis table that is marked locked when the new-price log holds an approved entry
 * for the row's composed Kodex. The lock is decided once, in the constructor; later approvals do
 * not change it.
 */
package eu.beltelix.myava.beans;

import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.NeupreisProtokoll;
import eu.beltelix.myava.util.VarianteUtil;
import eu.beltelix.myava.util.cache.ProjectCache;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * One row of the Neupreis table, wrapping a Neupreis {@link LeistungPosition}. A new price
 * approved in the new-price log is locked.
 */
public class Leistung3Neupreis extends Leistung3 {

    private final BooleanProperty locked = new SimpleBooleanProperty();

    /** Does not add itself to the parent's sub list. */
    public Leistung3Neupreis(Leistung3Neupreis parent, LeistungPosition l, ProjectCache projectCache) {
        super(parent, l, projectCache);
        // Without a position, a cache or a billing (Abrechnung), the check is skipped and the row
        // stays unlocked, the property's default of false.
        if (l != null && projectCache != null && projectCache.getProject().getAbrechnung() != null) {
            NeupreisProtokoll np = VarianteUtil.getNeupreisProtokoll(projectCache.getProject().getAbrechnung(), getIdComposed());
            // A log entry that exists but is not approved leaves the row editable.
            locked.set(np != null && np.isGenehmigt());
        }
    }

    public boolean isLocked() {
        return locked.get();
    }

    public BooleanProperty lockedProperty() {
        return locked;
    }
}
