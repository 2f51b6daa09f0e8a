/*
 * Extends the tree row with a view comparing tender quantities against the Variante and
 * Baufortschritt quantities of a Massbuch record, priced at the unit price of a chosen offer. It
 * keeps its own child list next to the base one, and its own recalculation. On a leaf,
 * updateBetrag computes quantities and amounts and then re-sums the ancestors through that list;
 * on a group it recurses first. The new-price table and the sumUpMassen choice are fixed at
 * construction, while setProjectAngebot replaces the offer for the whole subtree.
 */
package eu.beltelix.myava.beans;

import eu.beltelix.myava.project._2017.Angebot;
import eu.beltelix.myava.project._2017.AusschreibungTyp;
import eu.beltelix.myava.project._2017.Baufortschritt;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.MassbuchPosition;
import eu.beltelix.myava.project._2017.MasseBaufortschritt;
import eu.beltelix.myava.project._2017.MasseVariante;
import eu.beltelix.myava.project._2017.Preisanalyse;
import eu.beltelix.myava.project._2017.Variante;
import eu.beltelix.myava.util.AngebotUtil;
import eu.beltelix.myava.util.BigDecimalUtil;
import eu.beltelix.myava.util.MassenUtil;
import eu.beltelix.myava.util.PositionUtil;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.datatype.XMLGregorianCalendar;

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

    private Angebot angebot;
    private final Map<String, BigDecimal> einheitspreiseForNeupreise;
    private final boolean sumUpMassen;

    /**
     * Separate from the base sub list. This view's group amounts are summed only from this list,
     * so children must be added here to count.
     */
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
        // Kept here as well, since the base class holds its own copy privately.
        this.projectCache = projectCache;
        this.angebot = angebot;
        this.einheitspreiseForNeupreise = einheitspreiseForNeupreise;
        this.sumUpMassen = sumUpMassen;
        if (l != null) {
            neupreisInfoAngebotVariante.set(Boolean.TRUE.equals(l.isNeupreis()) ? "*" : "");
            // The composed id was already set by the base constructor, so the offer price can be
            // looked up here.
            einheitspreisAngebot.set(getEinheitspreisAngebot());
        }
    }

    private final ProjectCache projectCache;
    private final Map<Integer, ObjectProperty<BigDecimal>> masseVarianten = new HashMap<>();
    private final Map<Integer, ObjectProperty<BigDecimal>> masseBaufortschritte = new HashMap<>();

    /**
     * The offer's unit price of the position; for a new price the one of the Abrechnung's new
     * prices; without an offer the tender unit price with its delta.
     */
    private BigDecimal getEinheitspreisAngebot() {
        // A position flagged Neupreis with an entry under its composed id takes the new-price
        // table's value. Otherwise the offer's price is used, and without an offer or cache, the
        // tender price with its delta.
        if (Boolean.TRUE.equals(l.isNeupreis()) && einheitspreiseForNeupreise != null && einheitspreiseForNeupreise.get(getIdComposed()) != null) {
            return einheitspreiseForNeupreise.get(getIdComposed());
        }
        if (angebot != null && projectCache != null) {
            return AngebotUtil.getEinheitspreis(projectCache.getInformation(), angebot, getIdComposed(), l);
        }
        return PositionUtil.getEinheitspreisIncludingDelta(l);
    }

    public void setMassbuchPosition(MassbuchPosition bf) {
        this.bf = bf;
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

    /** Takes the offer whose unit prices the rows below use, and refreshes them. */
    public void setProjectAngebot(AusschreibungTyp ausschreibungTyp, Angebot angebot) {
        // Refreshes only the unit price down the subtree. Amounts change on the next updateBetrag.
        this.angebot = angebot;
        if (l != null) {
            einheitspreisAngebot.set(getEinheitspreisAngebot());
        }
        for (Leistung3AngebotVariante child : subLeistungenAngebotVariante) {
            child.setProjectAngebot(ausschreibungTyp, angebot);
        }
    }

    /**
     * A leaf takes its tender quantity, the quantities of its Variante lines (in total and per
     * Variante) and of its Baufortschritt lines, and the amounts at the offer's unit price; then
     * its ancestors re-total. A group re-totals its children first.
     */
    @Override
    public void updateBetrag() {
        // Uses the leaf property, unlike the base, which checks the model's child list.
        // super.updateBetrag fills the tender quantity and amount first.
        if (l != null && isLeaf()) {
            super.updateBetrag();
            einheitspreisAngebot.set(getEinheitspreisAngebot());
            List<MasseVariante> lines = bf == null ? List.of() : bf.getMasseVariante();
            // Totals every Variante line, whichever Variante it belongs to. With no Massbuch
            // record the list is empty.
            BigDecimal varianten = MassenUtil.getMasse(lines, Optional.empty(), projectCache);
            BigDecimal masse = getMasse();
            // For example, tender 100 with Variante lines totalling 20 gives 120 when sumUpMassen
            // is set, and 20 otherwise. A null side counts as absent.
            masseVariante.set(sumUpMassen ? add(masse, varianten) : varianten);
            List<Variante> vs = projectCache == null || projectCache.getProject().getAbrechnung() == null ? List.of()
                    : projectCache.getProject().getAbrechnung().getVariante();
            // Per-Variante properties are keyed by position in the Abrechnung's Variante list, not
            // by Variante id. Lines without a Variante count only in the total.
            for (int i = 0; i < vs.size(); i++) {
                int id = vs.get(i).getId();
                masseVarianteProperty(i).set(MassenUtil.getMasse(lines.stream().filter(mv -> mv.getVariante() != null && mv.getVariante() == id).toList(),
                        Optional.empty(), projectCache));
            }
            updateBaufortschritte();
            BigDecimal ep = einheitspreisAngebot.get();
            betragAngebot.set(multiply(masse, ep));
            // For example, tender 100 and Variante 20 at unit price 5 give 500 for the offer, 600
            // with Variante, and a difference of 100.
            betragAngebotVariante.set(multiply(add(masse, varianten), ep));
            betragDifferenzVariante.set(multiply(varianten, ep));
            deltaAngebotVariante.set(BigDecimalUtil.getDelta(betragAngebot.get(), betragAngebotVariante.get()));
            // Each ancestor re-sums from its own list once this leaf is finished, climbing to the
            // root.
            for (Leistung3AngebotVariante p = getParentAngebotVariante(); p != null; p = p.getParentAngebotVariante()) {
                p.sumChildren();
            }
        } else {
            for (Leistung3AngebotVariante child : subLeistungenAngebotVariante) {
                child.updateBetrag();
            }
            sumChildren();
        }
    }

    private void updateBaufortschritte() {
        // Without a Massbuch record every Baufortschritt quantity comes out from an empty line
        // list.
        List<MasseBaufortschritt> lines = bf == null ? List.of() : bf.getMasseBaufortschritt();
        masseAbrechnung.set(MassenUtil.getMasse(lines, Optional.empty(), projectCache));
        List<Baufortschritt> bfs = projectCache == null || projectCache.getProject().getAbrechnung() == null ? List.of()
                : projectCache.getProject().getAbrechnung().getBaufortschritt();
        XMLGregorianCalendar from = null;
        // Runs one past the number of Baufortschritte. With dates D1 and D2, key 1 takes lines
        // dated up to D1, key 2 takes lines after D1 up to D2, and key null takes lines after D2
        // plus undated ones.
        for (int n = 1; n <= bfs.size() + 1; n++) {
            XMLGregorianCalendar to = n <= bfs.size() ? bfs.get(n - 1).getDatum() : null;
            // Copied so the lambda can use the current lower bound.
            XMLGregorianCalendar f = from;
            List<MasseBaufortschritt> inRange = lines.stream().filter(m -> m.getDatum() == null ? to == null
                    : (f == null || m.getDatum().compare(f) > 0) && (to == null || m.getDatum().compare(to) <= 0)).toList();
            masseBaufortschrittProperty(n <= bfs.size() ? n : null).set(MassenUtil.getMasse(inRange, Optional.empty(), projectCache));
            from = to;
        }
    }

    private static BigDecimal add(BigDecimal a, BigDecimal b) {
        // Null counts as absent, not as zero, so the result is null only when both are null.
        return a == null ? b : b == null ? a : a.add(b);
    }

    private static BigDecimal multiply(BigDecimal m, BigDecimal ep) {
        // Rounded to two decimals HALF_UP. For example, 3.333 × 3 = 9.999 becomes 10.00.
        return m == null || ep == null ? null : m.multiply(ep).setScale(2, RoundingMode.HALF_UP);
    }

    /** A group's amounts are the sums of its children's. */
    private void sumChildren() {
        BigDecimal a = null;
        BigDecimal av = null;
        BigDecimal d = null;
        for (Leistung3AngebotVariante child : subLeistungenAngebotVariante) {
            a = add(a, child.betragAngebot.get());
            av = add(av, child.betragAngebotVariante.get());
            d = add(d, child.betragDifferenzVariante.get());
        }
        betragAngebot.set(a);
        betragAngebotVariante.set(av);
        betragDifferenzVariante.set(d);
        // The group delta compares the summed offer amount with the summed amount including
        // Variante.
        deltaAngebotVariante.set(BigDecimalUtil.getDelta(a, av));
    }

    /** Re-totals the offer amounts of the whole subtree. */
    public void forceUpdateBetragAngebotChildren() {
        // Both force methods run the same full recursion through updateBetrag.
        updateBetrag();
    }

    /** Re-totals the amounts with Variante of the whole subtree. */
    public void forceUpdateBetragAngebotVarianteChildren() {
        updateBetrag();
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
        return masseVarianten.computeIfAbsent(varianteIndex, i -> new SimpleObjectProperty<>());
    }

    /** Quantity of one Baufortschritt (1-based number); null = the open one. */
    public ObjectProperty<BigDecimal> masseBaufortschrittProperty(Integer baufortschritt) {
        // A HashMap accepts the null key, which holds the open period after the last
        // Baufortschritt.
        return masseBaufortschritte.computeIfAbsent(baufortschritt, i -> new SimpleObjectProperty<>());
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
