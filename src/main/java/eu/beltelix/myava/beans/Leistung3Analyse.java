/*
 * Extends the tree row with per-Angebot figures for comparing offers against the tender. For each
 * Angebot a row holds a unit price, an amount and a percentage delta, each in its own property
 * created on first use. The figures are filled only by an explicit recursive recalculation that
 * handles children before their parent, because a parent totals its children's Angebot amounts.
 */
package eu.beltelix.myava.beans;

import eu.beltelix.myava.project._2017.Angebot;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.util.AngebotUtil;
import eu.beltelix.myava.util.BigDecimalUtil;
import eu.beltelix.myava.util.MassenUtil;
import eu.beltelix.myava.util.PositionUtil;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.beans.property.SimpleObjectProperty;

/**
 * One row of the Angebot comparison (Einheitspreis), with the values of each Angebot.
 */
public class Leistung3Analyse extends Leistung3 {

    /**
     * Kept here as well, since the base class holds its own copy privately.
     */
    private final ProjectCache projectCache;
    /**
     * The accessors create entries on first use, so a column can bind before any calculation and
     * sees null until one runs.
     */
    private final Map<Angebot, SimpleObjectProperty<BigDecimal>> einheitspreise = new HashMap<>();
    private final Map<Angebot, SimpleObjectProperty<BigDecimal>> betraege = new HashMap<>();
    private final Map<Angebot, SimpleObjectProperty<BigDecimal>> deltas = new HashMap<>();

    public Leistung3Analyse(Leistung3Analyse parent, LeistungPosition l, ProjectCache projectCache) {
        super(parent, l, projectCache);
        this.projectCache = projectCache;
    }

    /** The children: the sub list of Leistung3, which sums their amounts, seen as analysis rows. */
    @SuppressWarnings("unchecked")
    public List<Leistung3Analyse> getSubLeistungenAnalyse() {
        // Unchecked view over the same list. It holds only as long as every child added is a
        // Leistung3Analyse.
        return (List<Leistung3Analyse>) (List<?>) getSubLeistungen();
    }

    /** Null when the Angebot has no value. */
    public SimpleObjectProperty<BigDecimal> einheitspreisAngebotProperty(Angebot angebot) {
        return einheitspreise.computeIfAbsent(angebot, a -> new SimpleObjectProperty<>());
    }

    /** Null when the Angebot has no value. */
    public SimpleObjectProperty<BigDecimal> betragAngebotProperty(Angebot angebot) {
        return betraege.computeIfAbsent(angebot, a -> new SimpleObjectProperty<>());
    }

    /** Delta in percent (25 = +25 %); null when the Angebot has no value. */
    public SimpleObjectProperty<BigDecimal> deltaAngebotProperty(Angebot angebot) {
        return deltas.computeIfAbsent(angebot, a -> new SimpleObjectProperty<>());
    }

    /**
     * Computes the values of every Angebot, children first: a leaf gets the Angebot's unit price,
     * its amount and the delta of the unit prices; a parent the sum of its children's amounts and
     * the delta of the amounts.
     */
    public void forceUpdateCalculationsChildren() {
        // Children are computed first so their amounts exist when this row sums them. The root
        // recurses but stores nothing itself.
        getSubLeistungenAnalyse().forEach(Leistung3Analyse::forceUpdateCalculationsChildren);
        if (l == null) {
            return;
        }
        for (Angebot a : projectCache.getProject().getAngebot()) {
            // Leaf status here comes from the row's children, not from the model.
            if (getSubLeistungenAnalyse().isEmpty()) {
                BigDecimal ep = AngebotUtil.getEinheitspreis(projectCache.getInformation(), a, getIdComposed(), l);
                BigDecimal masse = MassenUtil.getMasse(l.getMasse(), projectCache);
                einheitspreisAngebotProperty(a).set(ep);
                // Rounded to two decimals here, unlike the base amount, which uses the project's
                // precision.
                betragAngebotProperty(a).set(ep == null || masse == null ? null : ep.multiply(masse).setScale(2, RoundingMode.HALF_UP));
                // Compares the Angebot's unit price with the tender price including its delta.
                deltaAngebotProperty(a).set(ep == null ? null : BigDecimalUtil.getDelta(PositionUtil.getEinheitspreisIncludingDelta(l), ep));
            } else {
                // Children without an amount for this Angebot are skipped. The result is null only
                // when none has one.
                BigDecimal betrag = getSubLeistungenAnalyse().stream().map(c -> c.betragAngebotProperty(a).get())
                        .filter(Objects::nonNull).reduce(BigDecimal::add).orElse(null);
                betragAngebotProperty(a).set(betrag);
                // The group delta compares the tender total kept by the base row with the Angebot
                // total.
                deltaAngebotProperty(a).set(betrag == null ? null : BigDecimalUtil.getDelta(getBetrag(), betrag));
            }
        }
    }
}
