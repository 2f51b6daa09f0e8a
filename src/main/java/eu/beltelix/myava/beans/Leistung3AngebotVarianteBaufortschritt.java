/*
 * A row of the subcontracting billing tree that works out, per position, a unit price, a billed
 * quantity and an amount. Leaves read their price from a Neupreis map, the chosen Angebot or the
 * position itself, and read their quantity from a MassbuchPosition given through
 * setMassbuchPosition. Categories carry no price or quantity of their own and only sum their
 * children's amounts. Callers must refresh prices (updateBetragAngebot) or quantities
 * (updateMasseChildren) before calling updateBetragAngebotVariante, because that method only
 * multiplies and sums values already stored in the properties.
 */
package eu.beltelix.myava.beans;

import eu.beltelix.myava.project._2017.Angebot;
import eu.beltelix.myava.project._2017.AusschreibungTyp;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.MassbuchPosition;
import eu.beltelix.myava.project._2017.ProjectContact;
import eu.beltelix.myava.util.AbrechnungUtil;
import eu.beltelix.myava.util.AngebotUtil;
import eu.beltelix.myava.util.MassenUtil;
import eu.beltelix.myava.util.PositionUtil;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * One Abrechnung row with Angebot, Variante and Baufortschritt values (subcontracting view): the
 * unit price of the chosen Angebot (a Neupreis's own price), the billed quantity of the Massbuch
 * and its amount, summed up over the categories.
 */
public class Leistung3AngebotVarianteBaufortschritt extends Leistung3 {

    /** The Massbuch record of this position; null until set. */
    public MassbuchPosition bf;

    /** The same list as getSubLeistungen(), so that clearing either clears the tree. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private final List<Leistung3AngebotVarianteBaufortschritt> subLeistungenAngebotBaufortschritt = (List) getSubLeistungen();

    /**
     * Only setMassbuchPosition sets this, so it holds the size of the Weitervergabe list at that
     * call and does not follow later changes to the list.
     */
    private final IntegerProperty weitervergabeCount = new SimpleIntegerProperty();
    private final StringProperty bietergemeinschaftInfo = new SimpleStringProperty();
    /**
     * These three properties stay null for categories and for leaves that lack an input; null, not
     * zero, means "no value" throughout.
     */
    private final ObjectProperty<BigDecimal> einheitspreisAngebot = new SimpleObjectProperty<>();
    private final ObjectProperty<BigDecimal> masseVariante = new SimpleObjectProperty<>();
    private final ObjectProperty<BigDecimal> betragAngebotVariante = new SimpleObjectProperty<>();

    private final ProjectCache projectCache;
    private final Map<String, BigDecimal> einheitspreiseForNeupreise;
    private Angebot angebot;

    /** @param baufortschritt not used: the rows show the quantity lines of the project they are given */
    public Leistung3AngebotVarianteBaufortschritt(Leistung3AngebotVarianteBaufortschritt parent, LeistungPosition l,
            ProjectCache projectCache, Angebot angebot, Map<String, BigDecimal> einheitspreiseForNeupreise,
            Integer baufortschritt) {
        super(parent, l, projectCache);
        this.projectCache = projectCache;
        this.angebot = angebot;
        // A null map becomes an empty immutable one, so the lookups in updateEinheitspreisAngebot
        // need no null check.
        this.einheitspreiseForNeupreise = einheitspreiseForNeupreise == null ? Map.of() : einheitspreiseForNeupreise;
        // The price is known at construction, but the quantity and amount stay null until
        // setMassbuchPosition and updateBetragAngebotVariante run.
        updateEinheitspreisAngebot();
    }

    public void setMassbuchPosition(MassbuchPosition bf) {
        this.bf = bf;
        // bf must not be null here; unlike setBietergemeinschaft, this method has no guard.
        weitervergabeCount.set(bf.getWeitervergabe().size());
        updateBietergemeinschaftInfo();
        updateMasse();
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
        if (bf != null) {
            bf.setBietergemeinschaft(index);
            updateBietergemeinschaftInfo();
        }
    }

    /** The name of the leaf's main contractor, the first company unless another is set. */
    private void updateBietergemeinschaftInfo() {
        List<ProjectContact> contacts = projectCache.getAbrechnung().getProjectContact();
        // A missing index falls back to 0, the first contact; an index past the list gives an
        // empty name, e.g. index 2 with two contacts shows "".
        int index = bf.getBietergemeinschaft() == null ? 0 : bf.getBietergemeinschaft();
        bietergemeinschaftInfo.set(index < contacts.size() ? AbrechnungUtil.getProjectContactName(contacts.get(index), index) : "");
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
        this.angebot = angebot;
        updateEinheitspreisAngebot();
    }

    /** The unit price of a leaf: a Neupreis's own, else the chosen Angebot's (the Ausschreibung's without one). */
    private void updateEinheitspreisAngebot() {
        // A position with child positions is a category and gets no unit price; the root wrapper
        // (l == null) gets none either.
        if (l == null || !l.getLeistung().isEmpty()) {
            einheitspreisAngebot.set(null);
            return;
        }
        String kodex = getIdComposed();
        // Lookup order: the Neupreis map by composed Kodex, then the position's own price
        // including its delta when no Angebot is chosen, else the Angebot's price. containsKey
        // means a key mapped to null yields null rather than falling through.
        einheitspreisAngebot.set(einheitspreiseForNeupreise.containsKey(kodex) ? einheitspreiseForNeupreise.get(kodex) : angebot == null
                ? PositionUtil.getEinheitspreisIncludingDelta(l) : AngebotUtil.getEinheitspreis(projectCache.getInformation(), angebot, kodex, l));
    }

    /** The billed quantity of a leaf, from its Massbuch lines. */
    private void updateMasse() {
        masseVariante.set(bf == null ? null : MassenUtil.getMasse(bf.getMasseBaufortschritt(), Optional.empty(), projectCache));
    }

    public void updateBetragAngebot() {
        updateEinheitspreisAngebot();
        // Only prices are refreshed, down the whole tree; amounts stay stale until
        // updateBetragAngebotVariante runs.
        subLeistungenAngebotBaufortschritt.forEach(Leistung3AngebotVarianteBaufortschritt::updateBetragAngebot);
    }

    /** The amount: billed quantity times unit price for a leaf, the sum of the children for a category. */
    public void updateBetragAngebotVariante() {
        if (l != null && l.getLeistung().isEmpty()) {
            BigDecimal masse = masseVariante.get();
            BigDecimal ep = einheitspreisAngebot.get();
            // Rounded half-up to cents, e.g. quantity 12.5 times price 3.333 gives 41.6625, stored
            // as 41.66.
            betragAngebotVariante.set(masse == null || ep == null ? null : masse.multiply(ep).setScale(2, RoundingMode.HALF_UP));
            return;
        }
        // The sum starts as null, so a category whose children all lack an amount shows null
        // instead of 0.00. Each child is recomputed before it is read, so one call on the root
        // refreshes every level depth-first.
        BigDecimal sum = null;
        for (Leistung3AngebotVarianteBaufortschritt child : subLeistungenAngebotBaufortschritt) {
            child.updateBetragAngebotVariante();
            if (child.getBetragAngebotVariante() != null) {
                sum = sum == null ? child.getBetragAngebotVariante() : sum.add(child.getBetragAngebotVariante());
            }
        }
        betragAngebotVariante.set(sum);
    }

    public void forceUpdateBetragAngebotChildren() {
        // Prices must be refreshed before amounts, because the amounts read the stored price
        // properties.
        updateBetragAngebot();
        updateBetragAngebotVariante();
    }

    public void forceUpdateBetragAngebotVarianteChildren() {
        updateBetragAngebotVariante();
    }

    /** Reads the billed quantities of all leaves again and sums up the amounts. */
    public void forceUpdateBetragAngebotBaufortschrittChildren() {
        updateMasseChildren();
        updateBetragAngebotVariante();
    }

    private void updateMasseChildren() {
        // Only rows with a Massbuch record are reread; the recursion still visits every child, so
        // categories pass the call down.
        if (bf != null) {
            updateMasse();
        }
        subLeistungenAngebotBaufortschritt.forEach(Leistung3AngebotVarianteBaufortschritt::updateMasseChildren);
    }
}
