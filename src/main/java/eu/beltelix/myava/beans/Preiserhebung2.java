package eu.beltelix.myava.beans;

import eu.beltelix.myava.project._2017.Preiserhebung;

import java.math.BigDecimal;
import java.time.LocalDate;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * One row of the market price survey, wrapping a {@link Preiserhebung}; its properties write
 * through to the wrapped row.
 */
public class Preiserhebung2 {

    public final Preiserhebung pe;

    private final ObjectProperty<LocalDate> letzteAenderung = new SimpleObjectProperty<>();
    private final ObjectProperty<LocalDate> version = new SimpleObjectProperty<>();
    private final StringProperty gruppe = new SimpleStringProperty();
    private final StringProperty unternehmen = new SimpleStringProperty();
    private final StringProperty unternehmenSteuernummer = new SimpleStringProperty();
    private final StringProperty kodex = new SimpleStringProperty();
    private final StringProperty bemerkung = new SimpleStringProperty();
    private final StringProperty beschreibungDe = new SimpleStringProperty();
    private final StringProperty beschreibungIt = new SimpleStringProperty();
    private final StringProperty masseinheitDe = new SimpleStringProperty();
    private final StringProperty masseinheitIt = new SimpleStringProperty();
    private final ObjectProperty<BigDecimal> einheitspreis = new SimpleObjectProperty<>();
    private final ObjectProperty<BigDecimal> faktor = new SimpleObjectProperty<>();
    private final ObjectProperty<BigDecimal> einheitspreisDelta = new SimpleObjectProperty<>();
    private final ObjectProperty<BigDecimal> ergebnis = new SimpleObjectProperty<>();
    private final BooleanProperty ignorieren = new SimpleBooleanProperty();

    /** pa2 and updateBetrag may be null. */
    public Preiserhebung2(Preiserhebung pe, Preisanalyse2 pa2, Runnable updateBetrag) {
        throw new UnsupportedOperationException("not written yet");
    }

    public ObjectProperty<LocalDate> letzteAenderungProperty() {
        return letzteAenderung;
    }

    public void setLetzteAenderung(LocalDate letzteAenderung) {
        this.letzteAenderung.set(letzteAenderung);
    }

    public ObjectProperty<LocalDate> versionProperty() {
        return version;
    }

    public StringProperty gruppeProperty() {
        return gruppe;
    }

    public StringProperty unternehmenProperty() {
        return unternehmen;
    }

    public StringProperty unternehmenSteuernummerProperty() {
        return unternehmenSteuernummer;
    }

    public StringProperty kodexProperty() {
        return kodex;
    }

    public StringProperty bemerkungProperty() {
        return bemerkung;
    }

    public StringProperty beschreibungDeProperty() {
        return beschreibungDe;
    }

    public void setBeschreibungDe(String beschreibungDe) {
        this.beschreibungDe.set(beschreibungDe);
    }

    public StringProperty beschreibungItProperty() {
        return beschreibungIt;
    }

    public void setBeschreibungIt(String beschreibungIt) {
        this.beschreibungIt.set(beschreibungIt);
    }

    public StringProperty masseinheitDeProperty() {
        return masseinheitDe;
    }

    public StringProperty masseinheitItProperty() {
        return masseinheitIt;
    }

    public ObjectProperty<BigDecimal> einheitspreisProperty() {
        return einheitspreis;
    }

    public ObjectProperty<BigDecimal> faktorProperty() {
        return faktor;
    }

    /** Delta in percent, e.g. -10.0. */
    public ObjectProperty<BigDecimal> einheitspreisDeltaProperty() {
        return einheitspreisDelta;
    }

    /** The row result in euro. */
    public ObjectProperty<BigDecimal> ergebnisProperty() {
        return ergebnis;
    }

    /** Ignored rows do not count in the average. */
    public BooleanProperty ignorierenProperty() {
        return ignorieren;
    }
}
