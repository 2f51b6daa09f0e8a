/*
 * Wraps one LeistungPosition as a node in an editable tree of JavaFX properties, and writes each
 * edit back into the position. The constructor seeds every property from the position and attaches
 * its write-through listener only afterwards, so building a row leaves the data untouched. Totals
 * flow upward: a leaf computes its amount from quantity and unit price, and a group sums its
 * children. Listeners on the child list and on each row's amount keep the parents current. Group
 * assignments are bound lazily through a map keyed by Gruppe id, and the user-defined number is
 * bound through a replaceable entry.
 */
package eu.beltelix.myava.beans;

import eu.beltelix.myava.project._2017.InfoPositionMerged;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Position;
import eu.beltelix.myava.project._2017.LeistungTyp;
import eu.beltelix.myava.project._2017.RichtpreisPosition;
import eu.beltelix.myava.util.BigDecimalUtil;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.math.BigDecimal;
import eu.beltelix.myava.javafx.util.converter.NumberToFormat;
import eu.beltelix.myava.project._2017.Gruppe;
import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.project._2017.Masseinheit;
import eu.beltelix.myava.project._2017.PositionGruppe;
import eu.beltelix.myava.util.GruppenUtil;
import eu.beltelix.myava.util.LanguageStringUtil;
import eu.beltelix.myava.util.MassenUtil;
import eu.beltelix.myava.util.PositionUtil;

import java.math.RoundingMode;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ObservableValue;

/**
 * One row of the Leistungsverzeichnis tree, wrapping a {@link LeistungPosition}; its properties
 * write through to the wrapped position.
 */
public class Leistung3 extends Position3 {

    /** The wrapped position; null for the root. */
    public final LeistungPosition l;

    /** Marks a row just added, shown highlighted. */
    public boolean recentlyAdded;

    /**
     * The constructor's listener on this list totals added children and re-sums this row, so
     * callers must add children here after constructing them.
     */
    private final ObservableList<Leistung3> subLeistungen = FXCollections.observableArrayList();

    private final StringProperty idComposed = new SimpleStringProperty();
    private final BooleanProperty leaf = new SimpleBooleanProperty();
    private final IntegerProperty level = new SimpleIntegerProperty();
    private final StringProperty nr = new SimpleStringProperty();
    private final ObjectProperty<BigDecimal> betrag = new SimpleObjectProperty<>();
    private final ObjectProperty<BigDecimal> masse = new SimpleObjectProperty<>();
    private final ObjectProperty<BigDecimal> masseDelta = new SimpleObjectProperty<>();
    private final ObjectProperty<Boolean> neupreis = new SimpleObjectProperty<>();
    private final StringProperty neupreisInfo = new SimpleStringProperty();
    private final ObjectProperty<Boolean> eventualPosition = new SimpleObjectProperty<>();
    private final StringProperty eventualPositionInfo = new SimpleStringProperty();
    private final ObjectProperty<BigDecimal> einheitspreis = new SimpleObjectProperty<>();
    private final ObjectProperty<BigDecimal> einheitspreisDelta = new SimpleObjectProperty<>();
    private final ObjectProperty<BigDecimal> einheitspreisWithDelta = new SimpleObjectProperty<>();
    private final StringProperty masseinheitDe = new SimpleStringProperty();
    private final StringProperty masseinheitIt = new SimpleStringProperty();
    private final StringProperty descriptionShortDe = new SimpleStringProperty();
    private final StringProperty descriptionShortIt = new SimpleStringProperty();
    private final StringProperty descriptionLongDe = new SimpleStringProperty();
    private final StringProperty descriptionLongIt = new SimpleStringProperty();
    private final StringProperty zusatzinfoDe = new SimpleStringProperty();
    private final StringProperty zusatzinfoIt = new SimpleStringProperty();
    private final ObjectProperty<LeistungTyp> typ = new SimpleObjectProperty<>();
    private final StringProperty arbeitskategorie = new SimpleStringProperty();
    private final StringProperty massenReferenzInOut = new SimpleStringProperty();
    private final BooleanProperty bild = new SimpleBooleanProperty();
    /**
     * Filled lazily by gruppeProperty. Each Gruppe id gets one property that is reused, so its
     * write-through listener is attached only once.
     */
    private final Map<String, StringProperty> gruppen = new HashMap<>();

    /**
     * Not final because _updateProject replaces it, and updateBetrag and findGruppe read the
     * current value. It may be null: updateBetrag then rounds to two decimals and findGruppe finds
     * no Gruppe.
     */
    private ProjectCache projectCache;
    private InfoPositionMerged infoPositionMerged;

    /** Callers add the new row to the parent's sub list themselves. */
    public Leistung3(Leistung3 parent, LeistungPosition l, ProjectCache projectCache) {
        super(parent, l);
        this.l = l;
        this.projectCache = projectCache;
        // A row's total follows its children: an added row is totalled, and an added, removed or
        // re-totalled child re-sums its parent. A row whose last child left is a leaf again.
        subLeistungen.addListener((ListChangeListener<Leistung3>) c -> {
            while (c.next()) {
                // Each new child is totalled before this row sums. Otherwise the sum would miss
                // children whose amount was never computed.
                c.getAddedSubList().forEach(Leistung3::updateBetrag);
            }
            if (l != null) {
                // Leaf state comes from the model's child list, not from subLeistungen. A group
                // whose model list still has entries stays a group.
                leaf.set(l.getLeistung().isEmpty());
            }
            // Runs after every change has been processed, removals included, so a removed child's
            // amount drops out of the sum.
            sumChildren();
        });
        // A changed amount makes the parent re-sum, which sets the parent's amount and so
        // continues upward through the same listener. JavaFX fires change listeners only for an
        // unequal value, so the cascade stops at the first ancestor whose sum does not change.
        betrag.addListener((o, a, v) -> {
            if (getParent() instanceof Leistung3 p) {
                p.sumChildren();
            }
        });
        // The root has no position. It gets only the total-keeping listeners, and its level stays
        // 0.
        if (l == null) {
            return;
        }
        // For example, parent "01.02" with own id "3" gives "01.02.3". A row directly under the
        // root, or with no parent, takes just its own id.
        idComposed.set(parent == null || parent.l == null ? l.getId() : parent.getIdComposed() + "." + l.getId());
        // A row under the root gets level 0 + 1 = 1, because the root never sets its level. Each
        // generation below adds one.
        level.set(parent == null ? 1 : parent.getLevel() + 1);
        leaf.set(l.getLeistung().isEmpty());
        // A new child marks its parent as a group at once, even before the caller adds it to the
        // parent's sub list.
        if (parent != null && parent.l != null) {
            parent.leaf.set(false);
        }
        // These lookups may return null, in which case the texts start as null. The writers
        // instead go through beschreibung, which creates the language entry on the first edit.
        Position.Beschreibung de = LanguageStringUtil.retrieveBeschreibung(l.getBeschreibung(), "de");
        Position.Beschreibung it = LanguageStringUtil.retrieveBeschreibung(l.getBeschreibung(), "it");
        bindText(descriptionShortDe, de == null ? null : de.getKurztext(), v -> beschreibung("de").setKurztext(v));
        bindText(descriptionShortIt, it == null ? null : it.getKurztext(), v -> beschreibung("it").setKurztext(v));
        bindText(descriptionLongDe, de == null ? null : de.getLangtext(), v -> beschreibung("de").setLangtext(v));
        bindText(descriptionLongIt, it == null ? null : it.getLangtext(), v -> beschreibung("it").setLangtext(v));
        bindText(zusatzinfoDe, de == null ? null : de.getZusatzinfo(), v -> beschreibung("de").setZusatzinfo(v));
        bindText(zusatzinfoIt, it == null ? null : it.getZusatzinfo(), v -> beschreibung("it").setZusatzinfo(v));
        // The measurement unit works the same way. masseinheit only reads, while
        // masseinheitBeschreibung creates the Masseinheit and its language entry on the first
        // write.
        bindText(masseinheitDe, masseinheit("de"), v -> masseinheitBeschreibung("de").setValue(v));
        bindText(masseinheitIt, masseinheit("it"), v -> masseinheitBeschreibung("it").setValue(v));
        bindText(arbeitskategorie, l.getArbeitskategorie(), l::setArbeitskategorie);
        typ.set(l.getTyp());
        typ.addListener((o, a, v) -> l.setTyp(v));
        neupreis.set(l.isNeupreis());
        // isNeupreis reads the position, so the flag is stored before the marker is refreshed.
        neupreis.addListener((o, a, v) -> {
            l.setNeupreis(v);
            updateNeupreisInfo();
        });
        updateNeupreisInfo();
        eventualPosition.set(l.isEventualPosition());
        eventualPosition.addListener((o, a, v) -> {
            l.setEventualPosition(v);
            // Only TRUE shows "E". Both null and false show nothing.
            eventualPositionInfo.set(Boolean.TRUE.equals(v) ? "E" : "");
        });
        eventualPositionInfo.set(Boolean.TRUE.equals(l.isEventualPosition()) ? "E" : "");
        einheitspreis.set(l.getEinheitspreis());
        einheitspreisDelta.set(l.getEinheitspreisDelta());
        masseDelta.set(l.getMasseDelta());
        // Has no listener of its own. Apart from this seed, it is refreshed only in updateBetrag.
        einheitspreisWithDelta.set(PositionUtil.getEinheitspreisIncludingDelta(l));
        // The model is written first because updateBetrag reads prices and deltas from the
        // position, not from these properties.
        einheitspreis.addListener((o, a, v) -> {
            l.setEinheitspreis(v);
            updateBetragUpwards();
        });
        einheitspreisDelta.addListener((o, a, v) -> {
            l.setEinheitspreisDelta(v);
            updateBetragUpwards();
        });
        masseDelta.addListener((o, a, v) -> {
            l.setMasseDelta(v);
            updateBetragUpwards();
        });
        bild.set(!l.getBild().isEmpty());
        massenReferenzInOut.set(massenReferenzInfo());
    }

    /**
     * The value is set before the listener is added, so the initial load does not call the writer.
     */
    private void bindText(StringProperty property, String value, Consumer<String> writer) {
        property.set(value);
        property.addListener((o, a, v) -> writer.accept(v));
    }

    private Position.Beschreibung beschreibung(String lang) {
        return LanguageStringUtil.retrieveOrInitBeschreibung(l.getBeschreibung(), lang);
    }

    private String masseinheit(String lang) {
        if (l.getMasseinheit() == null) {
            return null;
        }
        for (Masseinheit.Beschreibung b : l.getMasseinheit().getBeschreibung()) {
            if (lang.equals(b.getLang())) {
                return b.getValue();
            }
        }
        return null;
    }

    private Masseinheit.Beschreibung masseinheitBeschreibung(String lang) {
        if (l.getMasseinheit() == null) {
            l.setMasseinheit(new Masseinheit());
        }
        return LanguageStringUtil.retrieveOrInitMasseinheitBeschreibung(l.getMasseinheit().getBeschreibung(), lang);
    }

    /** Re-totals this row and its ancestors up to the root. */
    void updateBetragUpwards() {
        // Walks from this row to the root. Only this row is recomputed from its data, and each
        // ancestor merely re-sums, which avoids re-totalling whole subtrees. Every ancestor is
        // cast to Leistung3, so every ancestor must be one.
        for (PositionAbstract3 p3 = this; p3 != null; p3 = p3.getParent()) {
            if (p3 == this) {
                updateBetrag();
            } else {
                ((Leistung3) p3).sumChildren();
            }
        }
    }

    /** Re-attaches the project cache. */
    public void _updateProject(ProjectCache projectCache) {
        this.projectCache = projectCache;
    }

    public List<Leistung3> getSubLeistungen() {
        return subLeistungen;
    }

    @Override
    public String getIdComposed() {
        return idComposed.get();
    }

    public StringProperty idComposedProperty() {
        return idComposed;
    }

    /** The own Kodex segment. */
    public String getId() {
        return l == null ? null : l.getId();
    }

    @Override
    public boolean isLeaf() {
        return leaf.get();
    }

    public BooleanProperty leafProperty() {
        return leaf;
    }

    public int getLevel() {
        return level.get();
    }

    public IntegerProperty levelProperty() {
        return level;
    }

    /** Whether this row shows while the given ancestor is unfolded. */
    public boolean isVisible(PositionAbstract3 unfoldedAncestor) {
        // Checks ancestors up to, but not including, the given one, so folding at or above it is
        // ignored. With null, every ancestor up to the root must be showing its children.
        for (PositionAbstract3 p3 = getParent(); p3 != null && p3 != unfoldedAncestor; p3 = p3.getParent()) {
            if (!p3.isShowingChildren()) {
                return false;
            }
        }
        return true;
    }

    /**
     * A leaf's amount is its quantity (with the quantity delta in percent) times the unit price
     * with delta; a group sums its children after they have been re-totalled.
     */
    @Override
    public void updateBetrag() {
        // A leaf is judged by the model's child list, as in the constructor.
        if (l != null && l.getLeistung().isEmpty()) {
            // The quantity property holds the value before the quantity delta is applied.
            BigDecimal m = MassenUtil.getMasse(l.getMasse(), projectCache);
            masse.set(m);
            BigDecimal ep = PositionUtil.getEinheitspreisIncludingDelta(l);
            einheitspreisWithDelta.set(ep);
            if (m != null && getMasseDelta() != null) {
                // The delta is in percent. For example, quantity 200 with delta 10 gives 200 + 200
                // × 10 / 100 = 220.
                m = m.add(m.multiply(getMasseDelta()).divide(BigDecimalUtil.BIG_DECIMAL_100));
            }
            // For example, 220 × 12.345 = 2715.900, which rounds to 2715.90 at scale 2.
            int scale = projectCache == null ? 2 : projectCache.getMassenAmountPrecision().precision;
            betrag.set(m == null || ep == null ? null : m.multiply(ep).setScale(scale, RoundingMode.HALF_UP));
        } else {
            // Each child whose amount changes already makes this row re-sum through its listener.
            // The final sumChildren also covers the case where no child's amount changed.
            for (Leistung3 child : subLeistungen) {
                child.updateBetrag();
            }
            sumChildren();
        }
    }

    private void sumChildren() {
        // Children without an amount are skipped. The sum stays null when no child has one, so an
        // empty group shows null rather than zero.
        BigDecimal sum = null;
        for (Leistung3 child : subLeistungen) {
            if (child.getBetrag() != null) {
                sum = sum == null ? child.getBetrag() : sum.add(child.getBetrag());
            }
        }
        betrag.set(sum);
    }

    public BigDecimal getBetrag() {
        return betrag.get();
    }

    public ObjectProperty<BigDecimal> betragProperty() {
        return betrag;
    }

    public BigDecimal getMasse() {
        return masse.get();
    }

    public ObjectProperty<BigDecimal> masseProperty() {
        return masse;
    }

    public BigDecimal getMasseDelta() {
        return masseDelta.get();
    }

    public void setMasseDelta(BigDecimal masseDelta) {
        this.masseDelta.set(masseDelta);
    }

    public ObjectProperty<BigDecimal> masseDeltaProperty() {
        return masseDelta;
    }

    public Boolean getNeupreis() {
        return neupreis.get();
    }

    public void setNeupreis(Boolean neupreis) {
        this.neupreis.set(neupreis);
    }

    public ObjectProperty<Boolean> neupreisProperty() {
        return neupreis;
    }

    public void updateNeupreisInfo() {
        // The marker is "*" when PositionUtil.isNeupreis accepts the position, and empty for the
        // root.
        neupreisInfo.set(l != null && PositionUtil.isNeupreis(l) ? "*" : "");
    }

    public StringProperty neupreisInfoProperty() {
        return neupreisInfo;
    }

    public Boolean getEventualPosition() {
        return eventualPosition.get();
    }

    public void setEventualPosition(Boolean eventualPosition) {
        this.eventualPosition.set(eventualPosition);
    }

    public StringProperty eventualPositionInfoProperty() {
        return eventualPositionInfo;
    }

    public BigDecimal getEinheitspreis() {
        return einheitspreis.get();
    }

    public void setEinheitspreis(BigDecimal einheitspreis) {
        this.einheitspreis.set(einheitspreis);
    }

    public ObjectProperty<BigDecimal> einheitspreisProperty() {
        return einheitspreis;
    }

    /** Delta in percent points; null = no delta. */
    public BigDecimal getEinheitspreisDelta() {
        return einheitspreisDelta.get();
    }

    public void setEinheitspreisDelta(BigDecimal einheitspreisDelta) {
        this.einheitspreisDelta.set(einheitspreisDelta);
    }

    public ObjectProperty<BigDecimal> einheitspreisDeltaProperty() {
        return einheitspreisDelta;
    }

    public ObjectProperty<BigDecimal> getEinheitspreisWithDeltaProperty() {
        return einheitspreisWithDelta;
    }

    /** Default true for SICHERHEIT, else false. */
    public Boolean getEinheitspreisFest() {
        // A stored flag wins. Without one, only the SICHERHEIT type counts as a fixed price.
        if (l != null && l.isEinheitspreisFest() != null) {
            return l.isEinheitspreisFest();
        }
        return getTyp() == LeistungTyp.SICHERHEIT;
    }

    public String getMasseinheitDe() {
        return masseinheitDe.get();
    }

    public void setMasseinheitDe(String masseinheitDe) {
        this.masseinheitDe.set(masseinheitDe);
    }

    public StringProperty masseinheitDeProperty() {
        return masseinheitDe;
    }

    public String getMasseinheitIt() {
        return masseinheitIt.get();
    }

    public void setMasseinheitIt(String masseinheitIt) {
        this.masseinheitIt.set(masseinheitIt);
    }

    public StringProperty masseinheitItProperty() {
        return masseinheitIt;
    }

    public String getDescriptionShortDe() {
        return descriptionShortDe.get();
    }

    public void setDescriptionShortDe(String descriptionShortDe) {
        this.descriptionShortDe.set(descriptionShortDe);
    }

    public StringProperty descriptionShortDeProperty() {
        return descriptionShortDe;
    }

    public String getDescriptionShortIt() {
        return descriptionShortIt.get();
    }

    public void setDescriptionShortIt(String descriptionShortIt) {
        this.descriptionShortIt.set(descriptionShortIt);
    }

    public StringProperty descriptionShortItProperty() {
        return descriptionShortIt;
    }

    public StringProperty descriptionLongDeProperty() {
        return descriptionLongDe;
    }

    public StringProperty descriptionLongItProperty() {
        return descriptionLongIt;
    }

    public StringProperty zusatzinfoDeProperty() {
        return zusatzinfoDe;
    }

    public StringProperty zusatzinfoItProperty() {
        return zusatzinfoIt;
    }

    public LeistungTyp getTyp() {
        return typ.get();
    }

    public void setTyp(LeistungTyp typ) {
        this.typ.set(typ);
    }

    public ObjectProperty<LeistungTyp> typProperty() {
        return typ;
    }

    public String getArbeitskategorie() {
        return arbeitskategorie.get();
    }

    public void setArbeitskategorie(String arbeitskategorie) {
        this.arbeitskategorie.set(arbeitskategorie);
    }

    public StringProperty arbeitskategorieProperty() {
        return arbeitskategorie;
    }

    /** The Wert name of this row in the given Gruppe. */
    public String getGruppe(String gruppeId) {
        return gruppeProperty(gruppeId).get();
    }

    /** An empty name clears the assignment. */
    public void setGruppe(String gruppeId, String wertName) {
        gruppeProperty(gruppeId).set(wertName);
    }

    public StringProperty gruppeProperty(String gruppeId) {
        // On first request the property is seeded with the Wert name the position holds for that
        // Gruppe. Without a position or a known Gruppe it gets no listener, so edits stay in the
        // property only.
        return gruppen.computeIfAbsent(gruppeId, id -> {
            Gruppe gruppe = findGruppe(id);
            StringProperty property = new SimpleStringProperty();
            if (l == null || gruppe == null) {
                return property;
            }
            Gruppe.Wert wert = GruppenUtil.getWert(gruppe, GruppenUtil.getGruppeWertRef(l.getGruppe(), id));
            property.set(wert == null ? null : wert.getName());
            // Each change first removes every assignment for this Gruppe, then adds one for the
            // first Wert whose name matches. A null, empty or unknown name leaves the position
            // unassigned.
            property.addListener((o, a, name) -> {
                l.getGruppe().removeIf(pg -> id.equals(pg.getRef()));
                for (Gruppe.Wert w : gruppe.getWert()) {
                    if (name != null && !name.isEmpty() && name.equals(w.getName())) {
                        PositionGruppe pg = new PositionGruppe();
                        pg.setRef(id);
                        pg.setWertRef(w.getId());
                        l.getGruppe().add(pg);
                        break;
                    }
                }
            });
            return property;
        });
    }

    private Gruppe findGruppe(String gruppeId) {
        if (projectCache != null) {
            for (Gruppe g : projectCache.getInformation().getGruppe()) {
                if (gruppeId.equals(g.getId())) {
                    return g;
                }
            }
        }
        return null;
    }

    public String getNr() {
        return nr.get();
    }

    public void setNr(String nr) {
        this.nr.set(nr);
    }

    public StringProperty nrProperty() {
        return nr;
    }

    /** Binds the number to a user-defined number entry; null for groups. */
    public void setNrUserdefined(InfoPositionMerged infoPositionMerged) {
        // Clearing the field first makes listeners from earlier bindings skip the following set,
        // so the previous entry is not overwritten with the new number.
        this.infoPositionMerged = null;
        nr.set(infoPositionMerged == null ? null : infoPositionMerged.getNr());
        this.infoPositionMerged = infoPositionMerged;
        if (infoPositionMerged != null) {
            // Listeners from earlier bindings stay attached, but each writes only while its own
            // entry is still the current one.
            nr.addListener((o, a, v) -> {
                if (this.infoPositionMerged == infoPositionMerged) {
                    infoPositionMerged.setNr(v);
                }
            });
        }
    }

    public StringProperty massenReferenzInOutProperty() {
        return massenReferenzInOut;
    }

    /** "→" when a quantity line refers to another position, "←" when lines elsewhere may refer to this one; re-totals the row. */
    public void updateMassenReferenzInfo() {
        if (l != null) {
            massenReferenzInOut.set(massenReferenzInfo());
            // a changed reference changes the quantity it brings in
            updateBetragUpwards();
        }
    }

    private String massenReferenzInfo() {
        // A row that both refers to others and has a reference id shows "←→": the incoming arrow
        // comes first.
        boolean out = l.getMasse().stream().anyMatch(MassenUtil::isMassenReferenz);
        boolean in = l.getMassenReferenzId() != null && !l.getMassenReferenzId().isEmpty();
        return (in ? "\u2190" : "") + (out ? "\u2192" : "");
    }

    /** Whether the position has a picture. */
    public BooleanProperty bildProperty() {
        return bild;
    }

    /**
     * Returns the model's own list.
     */
    public List<byte[]> getBilder() {
        return l.getBild();
    }

    /** Unit price of the price-list entry with this row's Kodex, empty when the list has none. */
    public ObservableValue<String> rpvVergleichProperty(Map<String, RichtpreisPosition> richtpreise, boolean ignoreKodexPrefix) {
        String kodex = getIdComposed();
        // Strips everything up to the first underscore, but only when the underscore is not the
        // first character. For example, "A_01.02" becomes "01.02", while "_01" is kept as it is.
        if (kodex != null && ignoreKodexPrefix && kodex.indexOf('_') > 0) {
            kodex = kodex.substring(kodex.indexOf('_') + 1);
        }
        RichtpreisPosition rp = kodex == null ? null : richtpreise.get(kodex);
        // Returns a fixed value computed at call time. It does not follow later changes to the
        // price list or the Kodex.
        return new ReadOnlyStringWrapper(rp == null || rp.getEinheitspreis() == null ? "" : NumberToFormat.format2(rp.getEinheitspreis()));
    }
}
