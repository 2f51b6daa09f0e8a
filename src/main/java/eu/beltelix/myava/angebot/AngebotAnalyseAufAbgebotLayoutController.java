/*
 * Compares the offers against the tender. updateData sums the tender's amount over all end
 * positions, then builds one table row per Angebot from the summary AngebotUtil computes against
 * the same ProjectCache. initialize must have run first, since it stores the bundle used for the
 * heading and sets up the column formatting. clean empties the rows.
 */
package eu.beltelix.myava.angebot;

import eu.beltelix.myava.javafx.Cleanable;
import eu.beltelix.myava.javafx.util.converter.MyBigDecimalStringConverter;
import eu.beltelix.myava.project._2017.Angebot;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.AngebotUtil;
import eu.beltelix.myava.util.LeistungPositionUtil;
import eu.beltelix.myava.util.MassenUtil;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.math.BigDecimal;
import java.net.URL;
import java.util.ResourceBundle;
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
 * Controller of the offer analysis by markup/discount (Auf-/Abgebot): each Angebot's percentage
 * and the total it gives.
 */
public class AngebotAnalyseAufAbgebotLayoutController implements Cleanable, Initializable {

    /** One Angebot with its total and the delta against the tender. */
    public record AngebotZeile(String name, BigDecimal prozent, BigDecimal betrag, BigDecimal delta) {
    }

    @FXML
    private Label labelAusschreibung;
    @FXML
    private TableView<AngebotZeile> tblAngebote;
    @FXML
    private TableColumn<AngebotZeile, String> colName;
    @FXML
    private TableColumn<AngebotZeile, BigDecimal> colProzent;
    @FXML
    private TableColumn<AngebotZeile, BigDecimal> colBetrag;
    @FXML
    private TableColumn<AngebotZeile, BigDecimal> colDelta;

    /**
     * Kept from initialize for the tender heading written in updateData.
     */
    private ResourceBundle resources;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.resources = resources;
        colName.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().name()));
        // Percentages and amounts are shown with two decimals and their unit after the number.
        setupColumn(colProzent, AngebotZeile::prozent, " %");
        setupColumn(colBetrag, AngebotZeile::betrag, " €");
        setupColumn(colDelta, AngebotZeile::delta, " %");
    }

    private static void setupColumn(TableColumn<AngebotZeile, BigDecimal> column, Function<AngebotZeile, BigDecimal> value, String suffix) {
        // The cell value is read from the row on each request, so the row record itself is never
        // changed.
        column.setCellValueFactory(cd -> new SimpleObjectProperty<>(value.apply(cd.getValue())));
        column.setCellFactory(TextFieldTableCell.forTableColumn(new MyBigDecimalStringConverter(suffix, 2)));
    }

    public void updateData(Project project) {
        // One cache serves both the tender sum and every Angebot summary.
        ProjectCache projectCache = new ProjectCache(project);
        // A one-element array, because the lambda below cannot assign a local variable.
        BigDecimal[] sum = {BigDecimal.ZERO};
        LeistungPositionUtil.forEachLeaf(projectCache.getLeistungenAllMergedAndSorted(), null,
                (kodex, lp) -> sum[0] = sum[0].add(LeistungPositionUtil.getBetrag(lp, MassenUtil.getMasse(lp.getMasse(), projectCache))));
        labelAusschreibung.setText(resources.getString("lbl.ausschreibung") + ": " + new MyBigDecimalStringConverter(" €", 2).toString(sum[0]));
        // The rows are rebuilt on every call rather than added to the previous ones.
        tblAngebote.getItems().clear();
        for (Angebot a : project.getAngebot()) {
            AngebotUtil.AngebotSummary summary = AngebotUtil.getAngebotSummary(projectCache, a);
            tblAngebote.getItems().add(new AngebotZeile(a.getName(), a.getProzent(), summary.sumGesamt, summary.deltaGesamt));
        }
    }

    @Override
    public void clean() {
        tblAngebote.getItems().clear();
    }
}
