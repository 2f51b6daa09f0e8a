package eu.beltelix.myava.beans;

import eu.beltelix.myava.project._2017.Gruppe;
import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.math.BigDecimal;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * One row of the Massen table, wrapping a {@link Masse} line of a {@link Leistung3}; its
 * properties write through to the wrapped line.
 */
public class Masse3Leistung {

    public final Masse m;
    public final Leistung3 l3;

    private final ObjectProperty<BigDecimal> ergebnis = new SimpleObjectProperty<>();
    private final ObjectProperty<BigDecimal> betrag = new SimpleObjectProperty<>();
    private final StringProperty a = new SimpleStringProperty();
    private final StringProperty b = new SimpleStringProperty();
    private final StringProperty c = new SimpleStringProperty();
    private final StringProperty d = new SimpleStringProperty();
    private final StringProperty e = new SimpleStringProperty();
    private final StringProperty f = new SimpleStringProperty();
    private final StringProperty formel = new SimpleStringProperty();
    private final StringProperty massenReferenz = new SimpleStringProperty();
    private final StringProperty id = new SimpleStringProperty();
    private final StringProperty beschreibungDe = new SimpleStringProperty();
    private final StringProperty beschreibungIt = new SimpleStringProperty();
    private final ObjectProperty<Teilabschnitt> teilabschnitt = new SimpleObjectProperty<>();

    public Masse3Leistung(Masse m, Leistung3 l3, Gruppe teilabschnittGruppe, ProjectCache projectCache) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isZwischensumme() {
        return Boolean.TRUE.equals(m.isZwischensumme());
    }

    public boolean isMassenReferenz() {
        throw new UnsupportedOperationException("not written yet");
    }

    public BigDecimal getErgebnis() {
        return ergebnis.get();
    }

    public ObjectProperty<BigDecimal> ergebnisProperty() {
        return ergebnis;
    }

    public BigDecimal getBetrag() {
        return betrag.get();
    }

    public ObjectProperty<BigDecimal> betragProperty() {
        return betrag;
    }

    public StringProperty aProperty() {
        return a;
    }

    public StringProperty bProperty() {
        return b;
    }

    public StringProperty cProperty() {
        return c;
    }

    public StringProperty dProperty() {
        return d;
    }

    public StringProperty eProperty() {
        return e;
    }

    public StringProperty fProperty() {
        return f;
    }

    public StringProperty formelProperty() {
        return formel;
    }

    public StringProperty massenReferenzProperty() {
        return massenReferenz;
    }

    public StringProperty idProperty() {
        return id;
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

    public Teilabschnitt getTeilabschnitt() {
        return teilabschnitt.get();
    }

    /** Null = no Teilabschnitt. */
    public void setTeilabschnitt(Teilabschnitt teilabschnitt) {
        this.teilabschnitt.set(teilabschnitt);
    }

    public ObjectProperty<Teilabschnitt> teilabschnittProperty() {
        return teilabschnitt;
    }
}
