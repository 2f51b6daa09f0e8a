package eu.beltelix.myava.beans;

import eu.beltelix.myava.project._2017.Angebot;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleObjectProperty;

/**
 * One row of the Angebot comparison (Einheitspreis), with the values of each Angebot.
 */
public class Leistung3Analyse extends Leistung3 {

    private final List<Leistung3Analyse> subLeistungenAnalyse = new ArrayList<>();

    public Leistung3Analyse(Leistung3Analyse parent, LeistungPosition rp, ProjectCache projectCache) {
        super(parent, rp, projectCache);
        throw new UnsupportedOperationException("not written yet");
    }

    public List<Leistung3Analyse> getSubLeistungenAnalyse() {
        return subLeistungenAnalyse;
    }

    /** Null when the Angebot has no value. */
    public SimpleObjectProperty<BigDecimal> einheitspreisAngebotProperty(Angebot angebot) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Null when the Angebot has no value. */
    public SimpleObjectProperty<BigDecimal> betragAngebotProperty(Angebot angebot) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Delta in percent (25 = +25 %); null when the Angebot has no value. */
    public SimpleObjectProperty<BigDecimal> deltaAngebotProperty(Angebot angebot) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void forceUpdateCalculationsChildren() {
        throw new UnsupportedOperationException("not written yet");
    }
}
