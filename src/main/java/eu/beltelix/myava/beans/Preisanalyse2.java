/*
 * Wraps one price-analysis row in JavaFX properties for a table. The constructor copies every
 * value out of the row, then attaches listeners that write each edit back into that same row.
 * Masse and Einheitspreis edits also recompute the derived result through getErgebnis, which reads
 * only from the row, so the row has to be updated before the result is recomputed. updateErgebnis
 * is the one place where the result is refreshed and the onChange callback runs, and code outside
 * this class, such as the survey rows, calls it as well.
 */
package eu.beltelix.myava.beans;

import eu.beltelix.myava.project._2017.LanguageString;
import eu.beltelix.myava.project._2017.Masseinheit;
import eu.beltelix.myava.project._2017.Preisanalyse;
import eu.beltelix.myava.util.LanguageStringUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Price analysis bean of a position: one row wrapping a {@link Preisanalyse}; its properties
 * write through to the wrapped row. The row's result is Masse * Einheitspreis.
 */
public class Preisanalyse2 {

    /**
     * Held by reference, not copied: every listener writes into this object, so the caller sees
     * each edit at once.
     */
    public final Preisanalyse pa;

    private final Runnable onChange;

    private final StringProperty kodex = new SimpleStringProperty();
    private final StringProperty typ = new SimpleStringProperty();
    private final StringProperty beschreibungDe = new SimpleStringProperty();
    private final StringProperty beschreibungIt = new SimpleStringProperty();
    private final StringProperty masseinheitDe = new SimpleStringProperty();
    private final StringProperty masseinheitIt = new SimpleStringProperty();
    /**
     * Kept as text so a value with a decimal comma can be entered; getErgebnis parses it.
     */
    private final StringProperty masse = new SimpleStringProperty();
    private final ObjectProperty<BigDecimal> einheitspreis = new SimpleObjectProperty<>();
    /**
     * Derived only; nothing writes this value back into the row.
     */
    private final ObjectProperty<BigDecimal> ergebnis = new SimpleObjectProperty<>();

    /** onChange (may be null) runs after the result changed. */
    public Preisanalyse2(Preisanalyse pa, Runnable onChange) {
        this.pa = pa;
        this.onChange = onChange;
        // All initial values are set before any listener is attached, so loading the row writes
        // nothing back and does not run onChange.
        kodex.set(pa.getKodex());
        typ.set(pa.getTyp());
        beschreibungDe.set(getText("de"));
        beschreibungIt.set(getText("it"));
        masseinheitDe.set(getMasseinheit("de"));
        masseinheitIt.set(getMasseinheit("it"));
        masse.set(pa.getMasse());
        einheitspreis.set(pa.getEinheitspreis());
        ergebnis.set(getErgebnis(pa));
        kodex.addListener((o, a, b) -> pa.setKodex(b));
        typ.addListener((o, a, b) -> pa.setTyp(b));
        beschreibungDe.addListener((o, a, b) -> LanguageStringUtil.retrieveOrInitLanguageString(pa.getBeschreibung(), "de").setValue(b));
        beschreibungIt.addListener((o, a, b) -> LanguageStringUtil.retrieveOrInitLanguageString(pa.getBeschreibung(), "it").setValue(b));
        masseinheitDe.addListener((o, a, b) -> setMasseinheit("de", b));
        masseinheitIt.addListener((o, a, b) -> setMasseinheit("it", b));
        masse.addListener((o, a, b) -> {
            // The row is written first because updateErgebnis computes from the row, not from the
            // property values.
            pa.setMasse(b);
            updateErgebnis();
        });
        einheitspreis.addListener((o, a, b) -> {
            pa.setEinheitspreis(b);
            updateErgebnis();
        });
    }

    /** Masse * Einheitspreis, rounded to 2 decimals; null when either is missing or the Masse is no number. */
    public static BigDecimal getErgebnis(Preisanalyse pa) {
        // A missing or blank input gives null rather than zero, so an incomplete row shows no
        // result.
        if (pa.getEinheitspreis() == null || pa.getMasse() == null || pa.getMasse().isBlank()) {
            return null;
        }
        try {
            String s = pa.getMasse().trim();
            // Decimal comma: "1.234,5"; else a plain number: "1.5"
            BigDecimal m = new BigDecimal(s.contains(",") ? s.replace(".", "").replace(',', '.') : s);
            // Example: Masse "1.234,5" contains a comma, so the dots are dropped and the comma
            // becomes a point, giving 1234.5; with Einheitspreis 2.00 the product 2469.000 is
            // rounded to 2469.00. Masse "1.5" has no comma and is parsed as it stands.
            return m.multiply(pa.getEinheitspreis()).setScale(2, RoundingMode.HALF_UP);
        } catch (NumberFormatException e) {
            // Text such as "2x3" fails to parse and also yields null instead of an error.
            return null;
        }
    }

    private String getText(String lang) {
        // A missing language entry shows as null; the entry is created only when the user edits
        // the text.
        LanguageString ls = LanguageStringUtil.retrieveLanguageString(pa.getBeschreibung(), lang);
        return ls == null ? null : ls.getValue();
    }

    private String getMasseinheit(String lang) {
        if (pa.getMasseinheit() == null) {
            return null;
        }
        // Only the first unit text of the language counts; the result is null when there is none.
        return pa.getMasseinheit().getBeschreibung().stream().filter(b -> lang.equals(b.getLang()))
                .map(Masseinheit.Beschreibung::getValue).findFirst().orElse(null);
    }

    private void setMasseinheit(String lang, String value) {
        if (pa.getMasseinheit() == null) {
            // The unit is created on the first edit so that the localized text has somewhere to
            // go.
            pa.setMasseinheit(new Masseinheit());
        }
        LanguageStringUtil.retrieveOrInitMasseinheitBeschreibung(pa.getMasseinheit().getBeschreibung(), lang).setValue(value);
    }

    public BigDecimal getEinheitspreis() {
        return einheitspreis.get();
    }

    /** Recomputes the result after changes of the market price survey. */
    public void updateErgebnis() {
        // onChange runs on every call, even when the result has not changed.
        ergebnis.set(getErgebnis(pa));
        if (onChange != null) {
            onChange.run();
        }
    }

    public StringProperty kodexProperty() {
        return kodex;
    }

    public StringProperty typProperty() {
        return typ;
    }

    public StringProperty beschreibungDeProperty() {
        return beschreibungDe;
    }

    public StringProperty beschreibungItProperty() {
        return beschreibungIt;
    }

    public StringProperty masseinheitDeProperty() {
        return masseinheitDe;
    }

    public StringProperty masseinheitItProperty() {
        return masseinheitIt;
    }

    public StringProperty masseProperty() {
        return masse;
    }

    public ObjectProperty<BigDecimal> einheitspreisProperty() {
        return einheitspreis;
    }

    public ObjectProperty<BigDecimal> ergebnisProperty() {
        return ergebnis;
    }
}
