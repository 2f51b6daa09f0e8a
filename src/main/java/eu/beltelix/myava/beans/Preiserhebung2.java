/*
 * Wraps one market-price survey row in JavaFX properties that copy their values from the row and
 * write edits back to it through listeners. Edits to the Einheitspreis, Faktor, delta and ignore
 * flag all go through one update runnable. It recomputes this row's result via PreisanalyseUtil,
 * then refreshes the owning price analysis, and finally the position amount, so a change travels
 * upward in that order. Dates are converted between LocalDate and the row's calendar values
 * through TimeUtil, and LocalDate.MIN acts as the value that clears a date.
 */
package eu.beltelix.myava.beans;

import eu.beltelix.myava.project._2017.LanguageString;
import eu.beltelix.myava.project._2017.Masseinheit;
import eu.beltelix.myava.project._2017.Preiserhebung;
import eu.beltelix.myava.util.LanguageStringUtil;
import eu.beltelix.myava.util.PreisanalyseUtil;
import eu.beltelix.myava.util.TimeUtil;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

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

    /**
     * Held by reference; every listener writes into this object directly.
     */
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
        this.pe = pe;
        // Values are loaded before any listener exists, so construction writes nothing back and
        // triggers no recomputation.
        letzteAenderung.set(TimeUtil.toLocalDate(pe.getLetzteAenderung()));
        version.set(TimeUtil.toLocalDate(pe.getVersion()));
        gruppe.set(pe.getGruppe());
        unternehmen.set(pe.getUnternehmen());
        unternehmenSteuernummer.set(pe.getUnternehmenSteuernummer());
        kodex.set(pe.getKodex());
        bemerkung.set(pe.getBemerkung());
        beschreibungDe.set(getText(pe.getBeschreibung(), "de"));
        beschreibungIt.set(getText(pe.getBeschreibung(), "it"));
        masseinheitDe.set(getMasseinheit("de"));
        masseinheitIt.set(getMasseinheit("it"));
        einheitspreis.set(pe.getEinheitspreis());
        faktor.set(pe.getFaktor());
        einheitspreisDelta.set(pe.getEinheitspreisDelta());
        // The stored flag may be null. Only TRUE reads as ignored; null and FALSE both show as
        // unticked.
        ignorieren.set(Boolean.TRUE.equals(pe.isIgnorieren()));
        ergebnis.set(PreisanalyseUtil.getErgebnis(pe));

        // LocalDate.MIN (the date dialog left empty) clears the date.
        letzteAenderung.addListener((o, a, b) -> {
            // Setting null here re-enters this listener with null. MIN does not equal null, so
            // that second call takes the else branch and writes the cleared date into the row.
            if (LocalDate.MIN.equals(b)) {
                letzteAenderung.set(null);
            } else {
                pe.setLetzteAenderung(TimeUtil.toXMLGregorianCalendar(b));
            }
        });
        version.addListener((o, a, b) -> {
            // Same clearing path as the date above: MIN becomes null, and that null is then
            // written to the row.
            if (LocalDate.MIN.equals(b)) {
                version.set(null);
            } else {
                pe.setVersion(TimeUtil.toXMLGregorianCalendar(b));
            }
        });
        // An empty or blank group is stored as null, so emptying the cell removes the group.
        gruppe.addListener((o, a, b) -> pe.setGruppe(b == null || b.isBlank() ? null : b));
        unternehmen.addListener((o, a, b) -> pe.setUnternehmen(b));
        unternehmenSteuernummer.addListener((o, a, b) -> pe.setUnternehmenSteuernummer(b));
        kodex.addListener((o, a, b) -> pe.setKodex(b));
        bemerkung.addListener((o, a, b) -> pe.setBemerkung(b));
        beschreibungDe.addListener((o, a, b) -> LanguageStringUtil.retrieveOrInitLanguageString(pe.getBeschreibung(), "de").setValue(b));
        beschreibungIt.addListener((o, a, b) -> LanguageStringUtil.retrieveOrInitLanguageString(pe.getBeschreibung(), "it").setValue(b));
        masseinheitDe.addListener((o, a, b) -> setMasseinheit("de", b));
        masseinheitIt.addListener((o, a, b) -> setMasseinheit("it", b));
        // The order matters: this row's result is recomputed first, then pa2 recomputes its own
        // result and runs its callback, then the amount is updated. Either of the last two steps
        // is skipped when its reference is null.
        Runnable update = () -> {
            ergebnis.set(PreisanalyseUtil.getErgebnis(pe));
            if (pa2 != null) {
                pa2.updateErgebnis();
            }
            if (updateBetrag != null) {
                updateBetrag.run();
            }
        };
        einheitspreis.addListener((o, a, b) -> {
            // The row is written before update runs, because the result is computed from pe.
            pe.setEinheitspreis(b);
            update.run();
        });
        faktor.addListener((o, a, b) -> {
            pe.setFaktor(b);
            update.run();
        });
        einheitspreisDelta.addListener((o, a, b) -> {
            pe.setEinheitspreisDelta(b);
            update.run();
        });
        ignorieren.addListener((o, a, b) -> {
            // Unticking stores null rather than FALSE, so an unticked row carries no flag at all;
            // on reading, null counts as not ignored.
            pe.setIgnorieren(b ? Boolean.TRUE : null);
            update.run();
        });
    }

    private static String getText(List<LanguageString> list, String lang) {
        // Returns null when the language has no entry; the beschreibung listeners create the entry
        // only on an edit.
        LanguageString ls = LanguageStringUtil.retrieveLanguageString(list, lang);
        return ls == null ? null : ls.getValue();
    }

    private String getMasseinheit(String lang) {
        if (pe.getMasseinheit() == null) {
            return null;
        }
        // When several entries share the language, the first one wins.
        return pe.getMasseinheit().getBeschreibung().stream().filter(b -> lang.equals(b.getLang()))
                .map(Masseinheit.Beschreibung::getValue).findFirst().orElse(null);
    }

    private void setMasseinheit(String lang, String value) {
        if (pe.getMasseinheit() == null) {
            // The unit is created lazily, the first time a unit text is stored.
            pe.setMasseinheit(new Masseinheit());
        }
        LanguageStringUtil.retrieveOrInitMasseinheitBeschreibung(pe.getMasseinheit().getBeschreibung(), lang).setValue(value);
    }

    public ObjectProperty<LocalDate> letzteAenderungProperty() {
        return letzteAenderung;
    }

    public void setLetzteAenderung(LocalDate letzteAenderung) {
        // Goes through the property, so the row is updated and LocalDate.MIN clears the date just
        // as in the listener.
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
        // Goes through the property, so the text is also written into the row's description.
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
