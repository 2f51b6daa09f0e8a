package eu.beltelix.myava.beans;

import eu.beltelix.myava.project._2017.MasseVariante;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.project._2017.Variante;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.math.BigDecimal;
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
        super(bm, l3ab, project.getInformation().getTeilabschnitt(), projectCache);
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether the line belongs to a Variante other than the current one or to a closed one. */
    public boolean isEditableBlocked() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean isEditableBlocked(List<Variante> varianten, Integer variante) {
        throw new UnsupportedOperationException("not written yet");
    }

    public ObjectProperty<Integer> varianteProperty() {
        return variante;
    }

    public ObjectProperty<BigDecimal> betragVarianteProperty() {
        return betragVariante;
    }
}
