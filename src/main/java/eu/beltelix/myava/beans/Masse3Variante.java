/*
 * A quantity line of a Variante-aware position row. On top of the base line it keeps the line's
 * Variante number and a second amount priced at the row's Angebot unit price. That amount is
 * recomputed whenever this line's quantity or the row's Angebot price changes. A static check
 * decides whether a line may still be edited in the current Variante.
 */
package eu.beltelix.myava.beans;

import eu.beltelix.myava.project._2017.MasseVariante;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.project._2017.Variante;
import eu.beltelix.myava.util.VarianteUtil;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * One {@link MasseVariante} line of a {@link Leistung3AngebotVariante}; {@code m} is the same
 * object as {@code bm}.
 */
public class Masse3Variante extends Masse3Leistung {

    public final MasseVariante bm;
    public final Leistung3AngebotVariante l3ab;

    private final ObjectProperty<Integer> variante = new SimpleObjectProperty<>();
    private final ObjectProperty<BigDecimal> betragVariante = new SimpleObjectProperty<>();

    public Masse3Variante(MasseVariante bm, Leistung3AngebotVariante l3ab, Project project, ProjectCache projectCache) {
        // The project's Teilabschnitt group is passed on, so the base constructor can resolve the
        // line's Teilabschnitt.
        super(bm, l3ab, project.getInformation().getTeilabschnitt(), projectCache);
        this.bm = bm;
        this.l3ab = l3ab;
        // A project without a billing (Abrechnung) gets an empty Variante list.
        this.varianten = project.getAbrechnung() == null ? List.of() : project.getAbrechnung().getVariante();
        variante.set(bm.getVariante());
        variante.addListener((o, a, v) -> bm.setVariante(v));
        updateBetragVariante();
        // These listeners keep betragVariante in step with later edits; the call just above fills
        // it once at construction.
        ergebnisProperty().addListener((o, a, v) -> updateBetragVariante());
        l3ab.einheitspreisAngebotProperty().addListener((o, a, v) -> updateBetragVariante());
    }

    private final List<Variante> varianten;

    private void updateBetragVariante() {
        BigDecimal ep = l3ab.einheitspreisAngebotProperty().get();
        // Unlike the base amount, this one uses the Angebot price and always rounds half-up to 2
        // decimals.
        betragVariante.set(getErgebnis() == null || ep == null ? null : getErgebnis().multiply(ep).setScale(2, RoundingMode.HALF_UP));
    }

    /** Whether the line belongs to a Variante other than the current one or to a closed one. */
    public boolean isEditableBlocked() {
        return isEditableBlocked(varianten, bm.getVariante());
    }

    /** A line is editable only in the current Variante, the first one not approved (or the next new one). */
    public static boolean isEditableBlocked(List<Variante> varianten, Integer variante) {
        // A line with no Variante number is always blocked.
        return variante == null || variante != VarianteUtil.getCurrentVarianteId(varianten);
    }

    public ObjectProperty<Integer> varianteProperty() {
        return variante;
    }

    public ObjectProperty<BigDecimal> betragVarianteProperty() {
        return betragVariante;
    }
}
