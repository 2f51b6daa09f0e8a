/*
 * Adapts one quantity line (Masse) of a position row to JavaFX properties for an editable table.
 * Edits to the A–F expressions, the descriptions and the Teilabschnitt are written straight back
 * into the wrapped Masse through listeners. Every expression edit recomputes this line's quantity,
 * formula text and amount, then asks the owning Leistung3 row to re-total its amounts up the tree.
 * The referenced position's Kodex is found by a recursive search over the project's positions.
 */
package eu.beltelix.myava.beans;

import eu.beltelix.myava.project._2017.Gruppe;
import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.util.cache.ProjectCache;

import eu.beltelix.myava.project._2017.LanguageString;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.util.LanguageStringUtil;
import eu.beltelix.myava.util.MassenUtil;
import eu.beltelix.myava.util.PositionUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.function.Consumer;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * One row of the Massen table, wrapping a {@link Masse} line of a {@link Leistung3}; its
 * properties write through to the wrapped line.
 */
public class Masse3Leistung {

    /**
     * The wrapped line and its owning row; l3 may be null, in which case id and amount stay null
     * and no re-totalling happens.
     */
    public final Masse m;
    public final Leistung3 l3;

    /**
     * Derived values, filled only by update; they are not written back to m.
     */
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

    private final ProjectCache projectCache;

    /** The A-F expressions and the description write through to m; a changed expression re-totals l3. */
    public Masse3Leistung(Masse m, Leistung3 l3, Gruppe teilabschnittGruppe, ProjectCache projectCache) {
        this.m = m;
        this.l3 = l3;
        this.projectCache = projectCache;
        // Each expression property gets its value before its listener is attached, so building the
        // row writes nothing back and triggers no re-totalling.
        bind(a, m.getA(), m::setA);
        bind(b, m.getB(), m::setB);
        bind(c, m.getC(), m::setC);
        bind(d, m.getD(), m::setD);
        bind(e, m.getE(), m::setE);
        bind(f, m.getF(), m::setF);
        LanguageString de = LanguageStringUtil.retrieveLanguageString(m.getBeschreibung(), "de");
        LanguageString it = LanguageStringUtil.retrieveLanguageString(m.getBeschreibung(), "it");
        beschreibungDe.set(de == null ? null : de.getValue());
        beschreibungIt.set(it == null ? null : it.getValue());
        // Reading uses retrieveLanguageString, which may return null, while writing uses
        // retrieveOrInitLanguageString, so the first edit creates the language entry if it is
        // missing.
        beschreibungDe.addListener((o, old, v) -> LanguageStringUtil.retrieveOrInitLanguageString(m.getBeschreibung(), "de").setValue(v));
        beschreibungIt.addListener((o, old, v) -> LanguageStringUtil.retrieveOrInitLanguageString(m.getBeschreibung(), "it").setValue(v));
        // The loop does not stop at a match, so if several Werte share the id, the last one wins;
        // an unknown id leaves the Teilabschnitt null.
        if (teilabschnittGruppe != null && m.getTeilabschnitt() != null) {
            for (Gruppe.Wert w : teilabschnittGruppe.getWert()) {
                if (m.getTeilabschnitt().equals(w.getId())) {
                    teilabschnitt.set(new Teilabschnitt(w));
                }
            }
        }
        // Attached after the initial set, for the same reason as in bind; clearing the selection
        // stores null on the line.
        teilabschnitt.addListener((o, old, t) -> m.setTeilabschnitt(t == null ? null : t.getWert().getId()));
        id.set(l3 == null ? null : l3.getIdComposed());
        // Resolved once at construction; a later change to the reference id is not reflected here.
        massenReferenz.set(m.getMassenReferenzId() == null ? null : findKodex(projectCache.getProject().getLeistung(), null, m.getMassenReferenzId()));
        update();
    }

    private void bind(StringProperty property, String value, Consumer<String> writer) {
        property.set(value);
        property.addListener((o, old, v) -> {
            writer.accept(v);
            // The line is refreshed before the parent's totals, so that the parent re-total runs
            // after this line's own values are current.
            update();
            if (l3 != null) {
                l3.updateBetragUpwards();
            }
        });
    }

    /** Quantity, formula and amount of this line; a subtotal line is filled by the table. */
    private void update() {
        // Subtotal lines are skipped: their quantity, formula and amount are left for the table to
        // fill.
        if (isZwischensumme()) {
            return;
        }
        ergebnis.set(MassenUtil.getMasse(m, projectCache));
        formel.set(MassenUtil.getFormel(m, projectCache));
        // The price comes from the position itself, including its delta, not from an Angebot. The
        // scale is the project's quantity-amount precision, rounded half-up.
        BigDecimal ep = l3 == null || l3.l == null ? null : PositionUtil.getEinheitspreisIncludingDelta(l3.l);
        betrag.set(ergebnis.get() == null || ep == null ? null
                : ergebnis.get().multiply(ep).setScale(projectCache.getMassenAmountPrecision().precision, RoundingMode.HALF_UP));
    }

    /** The composed Kodex of the position that carries the reference id, or null. */
    private static String findKodex(List<LeistungPosition> leistungen, String parentKodex, String massenReferenzId) {
        for (LeistungPosition lp : leistungen) {
            // Walks the tree depth-first and builds dotted Kodexe on the way, e.g. child "02"
            // under "01" becomes "01.02". A parent is checked before its children, and the first
            // match wins.
            String kodex = parentKodex == null ? lp.getId() : parentKodex + "." + lp.getId();
            if (massenReferenzId.equals(lp.getMassenReferenzId())) {
                return kodex;
            }
            String found = findKodex(lp.getLeistung(), kodex, massenReferenzId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public boolean isZwischensumme() {
        // A null flag counts as not a subtotal.
        return Boolean.TRUE.equals(m.isZwischensumme());
    }

    public boolean isMassenReferenz() {
        return MassenUtil.isMassenReferenz(m);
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
