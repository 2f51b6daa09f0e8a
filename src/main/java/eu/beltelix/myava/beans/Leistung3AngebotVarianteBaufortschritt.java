package eu.beltelix.myava.beans;

import eu.beltelix.myava.project._2017.Angebot;
import eu.beltelix.myava.project._2017.AusschreibungTyp;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.MassbuchPosition;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * One Abrechnung row with Angebot, Variante and Baufortschritt values (subcontracting view).
 */
public class Leistung3AngebotVarianteBaufortschritt extends Leistung3 {

    /** The Massbuch record of this position; null until set. */
    public MassbuchPosition bf;

    private final List<Leistung3AngebotVarianteBaufortschritt> subLeistungenAngebotBaufortschritt = new ArrayList<>();

    private final IntegerProperty weitervergabeCount = new SimpleIntegerProperty();
    private final StringProperty bietergemeinschaftInfo = new SimpleStringProperty();
    private final ObjectProperty<BigDecimal> einheitspreisAngebot = new SimpleObjectProperty<>();
    private final ObjectProperty<BigDecimal> masseVariante = new SimpleObjectProperty<>();
    private final ObjectProperty<BigDecimal> betragAngebotVariante = new SimpleObjectProperty<>();

    public Leistung3AngebotVarianteBaufortschritt(Leistung3AngebotVarianteBaufortschritt parent, LeistungPosition l,
            ProjectCache projectCache, Angebot angebot, Map<String, BigDecimal> einheitspreiseForNeupreise,
            Integer baufortschritt) {
        super(parent, l, projectCache);
        throw new UnsupportedOperationException("not written yet");
    }

    public void setMassbuchPosition(MassbuchPosition bf) {
        throw new UnsupportedOperationException("not written yet");
    }

    public List<Leistung3AngebotVarianteBaufortschritt> getSubLeistungenAngebotBaufortschritt() {
        return subLeistungenAngebotBaufortschritt;
    }

    public int getWeitervergabeCount() {
        return weitervergabeCount.get();
    }

    public IntegerProperty weitervergabeCountProperty() {
        return weitervergabeCount;
    }

    public StringProperty bietergemeinschaftInfoProperty() {
        return bietergemeinschaftInfo;
    }

    /** Sets the main-contractor index of a leaf. */
    public void setBietergemeinschaft(int index) {
        throw new UnsupportedOperationException("not written yet");
    }

    public ObjectProperty<BigDecimal> einheitspreisAngebotProperty() {
        return einheitspreisAngebot;
    }

    public ObjectProperty<BigDecimal> masseVarianteProperty() {
        return masseVariante;
    }

    public ObjectProperty<BigDecimal> betragAngebotVarianteProperty() {
        return betragAngebotVariante;
    }

    public BigDecimal getBetragAngebotVariante() {
        return betragAngebotVariante.get();
    }

    public void setProjectAngebot(AusschreibungTyp ausschreibungTyp, Angebot angebot) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void updateBetragAngebot() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void updateBetragAngebotVariante() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void forceUpdateBetragAngebotChildren() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void forceUpdateBetragAngebotVarianteChildren() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void forceUpdateBetragAngebotBaufortschrittChildren() {
        throw new UnsupportedOperationException("not written yet");
    }
}
