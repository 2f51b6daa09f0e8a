package eu.beltelix.myava.beans;

import eu.beltelix.myava.project._2017.InfoPositionMerged;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.LeistungTyp;
import eu.beltelix.myava.project._2017.RichtpreisPosition;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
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

    private final List<Leistung3> subLeistungen = new ArrayList<>();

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

    /** Callers add the new row to the parent's sub list themselves. */
    public Leistung3(Leistung3 parent, LeistungPosition l, ProjectCache projectCache) {
        super(parent, l);
        throw new UnsupportedOperationException("not written yet");
    }

    /** Re-attaches the project cache. */
    public void _updateProject(ProjectCache projectCache) {
        throw new UnsupportedOperationException("not written yet");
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
        throw new UnsupportedOperationException("not written yet");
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
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public void updateBetrag() {
        throw new UnsupportedOperationException("not written yet");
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
        throw new UnsupportedOperationException("not written yet");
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
        throw new UnsupportedOperationException("not written yet");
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
        throw new UnsupportedOperationException("not written yet");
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
        throw new UnsupportedOperationException("not written yet");
    }

    public StringProperty massenReferenzInOutProperty() {
        return massenReferenzInOut;
    }

    public void updateMassenReferenzInfo() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Whether the position has a picture. */
    public BooleanProperty bildProperty() {
        return bild;
    }

    public List<byte[]> getBilder() {
        return l.getBild();
    }

    public ObservableValue<String> rpvVergleichProperty(Map<String, RichtpreisPosition> richtpreise, boolean ignoreKodexPrefix) {
        throw new UnsupportedOperationException("not written yet");
    }
}
