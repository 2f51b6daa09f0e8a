/*
 * Lists every end position of a project, with its unit price, quantity, amount and share of the
 * total, largest amount first. The public update methods choose how the unit price is found,
 * either from an Angebot or from the project itself. They then call showRows. showRows flattens
 * the position tree through addRows, sums the amounts, fills in each share, and builds the
 * TableFilter2 used for the export.
 */
package eu.beltelix.myava;

import eu.beltelix.myava.javafx.util.converter.LeistungTypConverter;
import eu.beltelix.myava.javafx.util.converter.MyBigDecimalStringConverter;
import eu.beltelix.myava.javafx.util.table.TableFilter2;
import eu.beltelix.myava.project._2017.Angebot;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Masseinheit;
import eu.beltelix.myava.project._2017.Position;
import eu.beltelix.myava.resource.LanguageResourceBundle;
import eu.beltelix.myava.util.BigDecimalUtil;
import eu.beltelix.myava.util.LanguageStringUtil;
import eu.beltelix.myava.util.AngebotUtil;
import eu.beltelix.myava.util.MassenUtil;
import eu.beltelix.myava.util.PositionUtil;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.function.BiFunction;
import java.util.function.Function;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.TextFieldTableCell;

/**
 * Controller of the analysis view (AnalyseLayout.fxml): the end positions with unit price, amount
 * and share of the total.
 */
public class AnalyseLayoutController implements Initializable {

    /** One end position of the analysis. */
    public record AnalyseRow(String kodex, String beschreibung, String masseinheit, String typ, String arbeitskategorie,
            BigDecimal einheitspreis, BigDecimal masse, BigDecimal betrag, BigDecimal anteil) {
    }

    @FXML
    private TableView<AnalyseRow> tblAnalyse;
    @FXML
    private TableColumn<AnalyseRow, String> colKodex;
    @FXML
    private TableColumn<AnalyseRow, String> colBeschreibung;
    @FXML
    private TableColumn<AnalyseRow, String> colMasseinheit;
    @FXML
    private TableColumn<AnalyseRow, String> colTyp;
    @FXML
    private TableColumn<AnalyseRow, String> colArbeitskategorie;
    @FXML
    private TableColumn<AnalyseRow, BigDecimal> colEinheitspreis;
    @FXML
    private TableColumn<AnalyseRow, BigDecimal> colMasse;
    @FXML
    private TableColumn<AnalyseRow, BigDecimal> colBetrag;
    @FXML
    private TableColumn<AnalyseRow, BigDecimal> colAnteil;
    @FXML
    private Label labelSum;

    /**
     * Kept from initialize for the labels set later.
     */
    private ResourceBundle resources;
    /**
     * Null until showRows has run once; handleExportTable needs it.
     */
    private TableFilter2<AnalyseRow> tableFilter;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.resources = resources;
        colKodex.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().kodex()));
        colBeschreibung.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().beschreibung()));
        colMasseinheit.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().masseinheit()));
        colTyp.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().typ()));
        colArbeitskategorie.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().arbeitskategorie()));
        // Money columns show two decimals with a " €" suffix; for example, 12.5 is shown with the
        // euro sign.
        setupColumn(colEinheitspreis, AnalyseRow::einheitspreis, new MyBigDecimalStringConverter(" €", 2));
        setupColumn(colMasse, AnalyseRow::masse, new MyBigDecimalStringConverter("", 2));
        setupColumn(colBetrag, AnalyseRow::betrag, new MyBigDecimalStringConverter(" €", 2));
        setupColumn(colAnteil, AnalyseRow::anteil, new MyBigDecimalStringConverter(" %", 2));
    }

    /**
     * Wraps the record value in a property and formats it with the converter through a text field
     * cell.
     */
    private static void setupColumn(TableColumn<AnalyseRow, BigDecimal> column, Function<AnalyseRow, BigDecimal> value,
            MyBigDecimalStringConverter converter) {
        column.setCellValueFactory(cd -> new SimpleObjectProperty<>(value.apply(cd.getValue())));
        column.setCellFactory(TextFieldTableCell.forTableColumn(converter));
    }

    /** The positions priced with the unit prices of the Angebot. */
    public void updateDataForAngebot(ProjectCache projectCache, Angebot angebot) {
        // Prices each position by the Angebot's unit price for its full dotted kodex, using the
        // project information.
        showRows(projectCache, (kodex, lp) -> AngebotUtil.getEinheitspreis(projectCache.getInformation(), angebot, kodex, lp));
    }

    public void updateDataForProject(ProjectCache projectCache) {
        // Uses the position's own unit price including its delta; the kodex is not used.
        showRows(projectCache, (kodex, lp) -> PositionUtil.getEinheitspreisIncludingDelta(lp));
    }

    /** fromAbrechnungExport: the data is the Abrechnung exported as an Ausschreibung. */
    public void updateDataForProject(ProjectCache projectCache, boolean fromAbrechnungExport) {
        // Only renames the amount column. A later call with false does not restore the header
        // here.
        if (fromAbrechnungExport) {
            colBetrag.setText(resources.getString("tbl.column.betragAbrechnung"));
        }
        updateDataForProject(projectCache);
    }

    /** Fills the table with the end positions, priced by einheitspreis, largest amount first. */
    private void showRows(ProjectCache projectCache, BiFunction<String, LeistungPosition, BigDecimal> einheitspreis) {
        // Italian texts are used only for Locale.ITALY; every other locale reads the German texts.
        String lang = LanguageResourceBundle.getLocalee() == Locale.ITALY ? "it" : "de";
        List<AnalyseRow> rows = new ArrayList<>();
        addRows(rows, projectCache.getLeistungenAllMergedAndSorted(), null, projectCache, einheitspreis, lang);
        // The total of all row amounts; amounts are never null because addRows falls back to zero.
        BigDecimal sum = rows.stream().map(AnalyseRow::betrag).reduce(BigDecimal.ZERO, BigDecimal::add);
        // Share = amount × 100 / total, rounded half up to 2 decimals; for example, 250 of 1000
        // gives 25.00. A zero total leaves every share null instead of dividing by zero.
        rows.replaceAll(r -> new AnalyseRow(r.kodex(), r.beschreibung(), r.masseinheit(), r.typ(), r.arbeitskategorie(),
                r.einheitspreis(), r.masse(), r.betrag(), sum.signum() == 0 ? null
                : r.betrag().multiply(BigDecimalUtil.BIG_DECIMAL_100).divide(sum, 2, RoundingMode.HALF_UP)));
        // Sorted descending by amount.
        rows.sort((a, b) -> b.betrag().compareTo(a.betrag()));
        tblAnalyse.getItems().setAll(rows);
        // A new filter is built for each refresh, so the export reflects the current rows.
        tableFilter = new TableFilter2<>(tblAnalyse, false);
        labelSum.setText("∑ " + resources.getString("lbl.gesamt") + ": " + new MyBigDecimalStringConverter(" €", 2).toString(sum));
    }

    /**
     * Walks the tree depth first and adds one row per leaf in tree order. parentKodex is null at
     * the top level.
     */
    private static void addRows(List<AnalyseRow> rows, List<LeistungPosition> leistungen, String parentKodex,
            ProjectCache projectCache, BiFunction<String, LeistungPosition, BigDecimal> einheitspreis, String lang) {
        for (LeistungPosition lp : leistungen) {
            // Builds the dotted kodex; for example, parent "01.02" and id "3" give "01.02.3".
            String kodex = parentKodex == null ? lp.getId() : parentKodex + "." + lp.getId();
            // A position with children is a group: it gets no row of its own, and only its leaves
            // are listed.
            if (!lp.getLeistung().isEmpty()) {
                addRows(rows, lp.getLeistung(), kodex, projectCache, einheitspreis, lang);
                continue;
            }
            Position.Beschreibung b = LanguageStringUtil.retrieveBeschreibung(lp.getBeschreibung(), lang);
            // Unit text in the chosen language; null when the position has no unit or no text in
            // that language.
            String me = lp.getMasseinheit() == null ? null : lp.getMasseinheit().getBeschreibung().stream()
                    .filter(m -> lang.equals(m.getLang())).map(Masseinheit.Beschreibung::getValue).findFirst().orElse(null);
            BigDecimal ep = einheitspreis.apply(kodex, lp);
            BigDecimal masse = MassenUtil.getMasse(lp.getMasse(), projectCache);
            // A missing price or quantity makes the amount zero, so the row is still listed. For
            // example, 12.345 × 2 = 24.690, which is stored as 24.69.
            BigDecimal betrag = ep == null || masse == null ? BigDecimal.ZERO : ep.multiply(masse).setScale(2, RoundingMode.HALF_UP);
            // The share is left null here; showRows fills it in once the total is known.
            rows.add(new AnalyseRow(kodex, b == null ? null : b.getKurztext(), me,
                    lp.getTyp() == null ? null : LeistungTypConverter.getString(lp.getTyp()), lp.getArbeitskategorie(), ep, masse, betrag, null));
        }
    }

    @FXML
    private void handleExportTable() {
        // Exports through the filter under the name "Analyse"; this fails if showRows has never
        // run.
        tableFilter.exportAsXLS(tblAnalyse.getScene().getWindow(), "Analyse");
    }
}
