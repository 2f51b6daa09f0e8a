/*
 * Shows the billing's price revisions in a table where date and percentage can be edited, and
 * computes two amounts per row. The billed amount adds every progress quantity dated on or after
 * the revision date, each times a unit price. Those prices come from a map built by walking the
 * service tree. The revision amount is that sum times the percentage over 100. updateData must run
 * before any row is drawn, because the amount columns read projectCache. The add and remove
 * handlers change the billing's list and the table's list together.
 */
package eu.beltelix.myava.abrechnung;

import eu.beltelix.myava.javafx.Cleanable;
import eu.beltelix.myava.javafx.util.converter.MyBigDecimalStringConverter;
import eu.beltelix.myava.project._2017.Angebot;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.LeistungTyp;
import eu.beltelix.myava.project._2017.MassbuchPosition;
import eu.beltelix.myava.project._2017.MasseBaufortschritt;
import eu.beltelix.myava.project._2017.Preisrevision;
import eu.beltelix.myava.util.BigDecimalUtil;
import eu.beltelix.myava.util.LeistungPositionUtil.LeistungUID;
import eu.beltelix.myava.util.AngebotUtil;
import eu.beltelix.myava.util.MassbuchUtil;
import eu.beltelix.myava.util.MassenUtil;
import eu.beltelix.myava.util.PositionUtil;
import eu.beltelix.myava.util.TimeUtil;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.stage.Window;
import javafx.util.converter.LocalDateStringConverter;

/**
 * Controller of the price revisions screen (Preisrevisionen).
 */
public class PreisrevisionenLayoutController implements Cleanable {

    private Window owner;

    @FXML
    TableView<Preisrevision> tblPreisrevisionen;
    @FXML
    TableColumn<Preisrevision, LocalDate> colDatum;
    @FXML
    TableColumn<Preisrevision, BigDecimal> colProzent;
    @FXML
    TableColumn<Preisrevision, BigDecimal> colBetragAbgerechnet;
    @FXML
    TableColumn<Preisrevision, BigDecimal> colBetragRevision;

    private ProjectCache projectCache;

    public void setOwner(Window owner) {
        this.owner = owner;
    }

    @FXML
    void initialize() {
        // The stored date is an XML calendar, so it is converted to a LocalDate for display, and
        // edits are converted back on commit.
        colDatum.setCellValueFactory(f -> new ReadOnlyObjectWrapper<>(TimeUtil.toLocalDate(f.getValue().getDatum())));
        colDatum.setCellFactory(TextFieldTableCell.forTableColumn(new LocalDateStringConverter()));
        colDatum.setOnEditCommit(e -> {
            e.getRowValue().setDatum(TimeUtil.toXMLGregorianCalendar(e.getNewValue()));
            // Both amount columns depend on the date, and their cell values are only recomputed
            // when cells update, so the whole table is refreshed.
            tblPreisrevisionen.refresh();
        });
        colProzent.setCellValueFactory(f -> new ReadOnlyObjectWrapper<>(f.getValue().getProzent()));
        colProzent.setCellFactory(TextFieldTableCell.forTableColumn(new MyBigDecimalStringConverter(" %", 2)));
        colProzent.setOnEditCommit(e -> {
            e.getRowValue().setProzent(e.getNewValue());
            // The revision amount depends on the percentage, hence the refresh.
            tblPreisrevisionen.refresh();
        });
        // Computed again on every cell update, and each computation scans the whole Massbuch and
        // rebuilds the price map.
        colBetragAbgerechnet.setCellValueFactory(f -> new ReadOnlyObjectWrapper<>(getBetragAbgerechnet(f.getValue())));
        colBetragAbgerechnet.setCellFactory(TextFieldTableCell.forTableColumn(new MyBigDecimalStringConverter(" \u20ac", 2)));
        colBetragRevision.setCellValueFactory(f -> new ReadOnlyObjectWrapper<>(getBetragRevision(f.getValue())));
        colBetragRevision.setCellFactory(TextFieldTableCell.forTableColumn(new MyBigDecimalStringConverter(" \u20ac", 2)));
    }

    public void updateData(ProjectCache projectCache) {
        this.projectCache = projectCache;
        // setAll copies the entries into the table's own list, so later changes must be applied to
        // both lists, as the handlers below do.
        tblPreisrevisionen.getItems().setAll(projectCache.getAbrechnung().getPreisrevision());
    }

    /** The amount billed (quantity of the progress lines times the unit price the billing uses) from the revision's date on. */
    BigDecimal getBetragAbgerechnet(Preisrevision revision) {
        LocalDate ab = TimeUtil.toLocalDate(revision.getDatum());
        // Without a date there is no cutoff, so both amount columns stay blank for this row.
        if (ab == null) {
            return null;
        }
        // Unit prices keyed by service id, type, new-price flag and work category, the same key
        // that is built from each Massbuch position below.
        Map<LeistungUID, BigDecimal> preise = new HashMap<>();
        // The selected offer wins, else the first offer, else null when the project has none; with
        // null the prices come from the positions themselves.
        Angebot angebot = projectCache.getProject().getAngebot().stream().filter(Angebot::isAusgewaehlt).findFirst()
                .orElse(projectCache.getProject().getAngebot().isEmpty() ? null : projectCache.getProject().getAngebot().getFirst());
        einheitspreise(projectCache.getLeistungenAllSortedAbrechnung(), null, preise, angebot,
                MassbuchUtil.getEinheitspreiseForNeupreise(projectCache.getAbrechnung()));
        BigDecimal sum = BigDecimal.ZERO;
        for (MassbuchPosition mp : projectCache.getAbrechnung().getMassbuch()) {
            // If no price matches this key, ep stays null and all of this position's progress
            // lines are skipped.
            BigDecimal ep = preise.get(new LeistungUID(mp.getLeistungId(), mp.getTyp(), mp.isNeupreis(), mp.getArbeitskategorie()));
            for (MasseBaufortschritt mb : mp.getMasseBaufortschritt()) {
                LocalDate datum = TimeUtil.toLocalDate(mb.getDatum());
                BigDecimal masse = MassenUtil.getMasse(mb, projectCache);
                // The cutoff is inclusive, so a line dated on the revision day counts. Example:
                // quantity 12.5 at 8.40 adds 105.000.
                if (ep != null && masse != null && datum != null && !datum.isBefore(ab)) {
                    sum = sum.add(masse.multiply(ep));
                }
            }
        }
        // Rounded once after summing, so 105.004 becomes 105.00.
        return sum.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Only leaves get prices; group nodes recurse with a dotted path id, for example child "02"
     * under "01" becomes "01.02". New prices by id take precedence, then the offer's price, or the
     * position's own price including delta when there is no offer.
     */
    private void einheitspreise(List<LeistungPosition> leistungen, String parent, Map<LeistungUID, BigDecimal> preise, Angebot angebot,
            Map<String, BigDecimal> neupreise) {
        for (LeistungPosition lp : leistungen) {
            String id = parent == null ? lp.getId() : parent + "." + lp.getId();
            if (lp.getLeistung().isEmpty()) {
                // A missing type is keyed as NACH_MASS.
                LeistungTyp typ = lp.getTyp() == null ? LeistungTyp.NACH_MASS : lp.getTyp();
                preise.put(new LeistungUID(id, typ, lp.isNeupreis(), lp.getArbeitskategorie()), neupreise.containsKey(id) ? neupreise.get(id)
                        : angebot == null ? PositionUtil.getEinheitspreisIncludingDelta(lp)
                        : AngebotUtil.getEinheitspreis(projectCache.getInformation(), angebot, id, lp));
            } else {
                einheitspreise(lp.getLeistung(), id, preise, angebot, neupreise);
            }
        }
    }

    /** The revision's percentage of the amount billed from its date on. */
    BigDecimal getBetragRevision(Preisrevision revision) {
        // Example: 1000.00 billed at 3.5 % gives 3500.000 / 100 = 35.00, rounded HALF_UP to cents.
        BigDecimal betrag = getBetragAbgerechnet(revision);
        return betrag == null || revision.getProzent() == null ? null
                : betrag.multiply(revision.getProzent()).divide(BigDecimalUtil.BIG_DECIMAL_100, 2, RoundingMode.HALF_UP);
    }

    @FXML
    void handleAddPreisrevision() {
        // A new revision starts today at 0 % and is appended to the model and the table so both
        // stay in step.
        Preisrevision revision = new Preisrevision();
        revision.setDatum(TimeUtil.toXMLGregorianCalendar(LocalDate.now()));
        revision.setProzent(BigDecimal.ZERO);
        projectCache.getAbrechnung().getPreisrevision().add(revision);
        tblPreisrevisionen.getItems().add(revision);
    }

    @FXML
    void handleRemovePreisrevision() {
        Preisrevision revision = tblPreisrevisionen.getSelectionModel().getSelectedItem();
        // With no row selected, nothing is removed.
        if (revision != null) {
            projectCache.getAbrechnung().getPreisrevision().remove(revision);
            tblPreisrevisionen.getItems().remove(revision);
        }
    }

    @Override
    public void clean() {
        // Clears the rows before dropping the cache, so no amount cell is computed without one.
        tblPreisrevisionen.getItems().clear();
        projectCache = null;
        owner = null;
    }
}
