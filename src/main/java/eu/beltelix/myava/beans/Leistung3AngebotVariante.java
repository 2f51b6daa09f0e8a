package eu.beltelix.myava.beans;

import eu.beltelix.myava.project._2017.Angebot;
import eu.beltelix.myava.project._2017.AusschreibungTyp;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.MassbuchPosition;
import eu.beltelix.myava.project._2017.Preisanalyse;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * One row of the Variante quantity view, with Angebot, Variante and Abrechnung amounts.
 */
public class Leistung3AngebotVariante extends Leistung3 {

    /** The Massbuch record of this position; null until set. */
    public MassbuchPosition bf;

    private final Angebot angebot;
    private final Map<String, BigDecimal> einheitspreiseForNeupreise;
    private final boolean sumUpMassen;

    private final List<Leistung3AngebotVariante> subLeistungenAngebotVariante = new ArrayList<>();

    private final StringProperty neupreisInfoAngebotVariante = new SimpleStringProperty();
    private final ObjectProperty<BigDecimal> einheitspreisAngebot = new SimpleObjectProperty<>();
    private final ObjectProperty<BigDecimal> masseVariante = new SimpleObjectProperty<>();
    private final ObjectProperty<BigDecimal> masseAbrechnung = new SimpleObjectProperty<>();
    private final ObjectProperty<BigDecimal> betragAngebot = new SimpleObjectProperty<>();
    private final ObjectProperty<BigDecimal> betragAngebotVariante = new SimpleObjectProperty<>();
    private final SimpleObjectProperty<BigDecimal> deltaAngebotVariante = new SimpleObjectProperty<>();
    private final ObjectProperty<BigDecimal> betragDifferenzVariante = new SimpleObjectProperty<>();

    /** Does not add itself to the parent's sub list. */
    public Leistung3AngebotVariante(Leistung3AngebotVariante parent, LeistungPosition l, ProjectCache projectCache,
            Angebot angebot, Map<String, BigDecimal> einheitspreiseForNeupreise, boolean sumUpMassen) {
        super(parent, l, projectCache);
        throw new UnsupportedOperationException("not written yet");
    }

    public void setMassbuchPosition(MassbuchPosition bf) {
        throw new UnsupportedOperationException("not written yet");
    }

    public List<Leistung3AngebotVariante> getSubLeistungenAngebotVariante() {
        return subLeistungenAngebotVariante;
    }

    public Leistung3AngebotVariante getParentAngebotVariante() {
        return (Leistung3AngebotVariante) getParent();
    }

    public Angebot getAngebot() {
        return angebot;
    }

    public Map<String, BigDecimal> getEinheitspreiseForNeupreise() {
        return einheitspreiseForNeupreise;
    }

    public boolean getSumUpMassen() {
        return sumUpMassen;
    }

    public void setProjectAngebot(AusschreibungTyp ausschreibungTyp, Angebot angebot) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void forceUpdateBetragAngebotChildren() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void forceUpdateBetragAngebotVarianteChildren() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Ausschreibung plus Variante quantity. */
    public BigDecimal getMasseVariante() {
        return masseVariante.get();
    }

    public BigDecimal getBetragAngebotVariante() {
        return betragAngebotVariante.get();
    }

    public List<Preisanalyse> getPreisanalyse() {
        return l.getPreisanalyse();
    }

    public StringProperty neupreisInfoAngebotVarianteProperty() {
        return neupreisInfoAngebotVariante;
    }

    public ObjectProperty<BigDecimal> einheitspreisAngebotProperty() {
        return einheitspreisAngebot;
    }

    public ObjectProperty<BigDecimal> masseVarianteProperty() {
        return masseVariante;
    }

    /** Quantity of one Variante (0-based index). */
    public ObjectProperty<BigDecimal> masseVarianteProperty(int varianteIndex) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Quantity of one Baufortschritt (1-based number); null = the open one. */
    public ObjectProperty<BigDecimal> masseBaufortschrittProperty(Integer baufortschritt) {
        throw new UnsupportedOperationException("not written yet");
    }

    public ObjectProperty<BigDecimal> masseAbrechnungProperty() {
        return masseAbrechnung;
    }

    public ObjectProperty<BigDecimal> betragAngebotProperty() {
        return betragAngebot;
    }

    public ObjectProperty<BigDecimal> betragAngebotVarianteProperty() {
        return betragAngebotVariante;
    }

    public SimpleObjectProperty<BigDecimal> deltaAngebotVarianteProperty() {
        return deltaAngebotVariante;
    }

    public ObjectProperty<BigDecimal> betragDifferenzVarianteProperty() {
        return betragDifferenzVariante;
    }
}
