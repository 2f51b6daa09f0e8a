/*
 * Lists every new-price leaf of the project's Abrechnung in a table and writes the user's edits
 * back into its NeupreisProtokoll entries. updateData builds one NeupreisZeile per leaf, and each
 * row reads its existing entry by kodex. initialize wires the date picker and the checkbox to the
 * row's properties, whose listeners find or create the matching entry and store the value. FXML
 * runs initialize, which must happen before updateData fills the table.
 */
package eu.beltelix.myava.variante;

import eu.beltelix.myava.javafx.util.converter.NumberToFormat;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.NeupreisProtokoll;
import eu.beltelix.myava.project._2017.Position;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.resource.LanguageResourceBundle;
import eu.beltelix.myava.util.TimeUtil;
import eu.beltelix.myava.util.VarianteUtil;

import java.time.LocalDate;
import java.util.Locale;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;

/**
 * Controller of the new-price log screen (Neupreisprotokolle): one row per new price with the
 * date of its log entry and whether it is approved; an approved new price is locked.
 */
public class NeupreisProtokolleLayoutController {

    /** One new price with its log entry, written through to the Abrechnung. */
    public static class NeupreisZeile {
        final String kodex;
        final LeistungPosition l;
        final ObjectProperty<LocalDate> datum = new SimpleObjectProperty<>();
        final BooleanProperty genehmigt = new SimpleBooleanProperty();

        NeupreisZeile(Project.Abrechnung abrechnung, String kodex, LeistungPosition l) {
            this.kodex = kodex;
            this.l = l;
            // Existing values are copied in before the listeners are attached, so loading a row
            // never writes back into its entry.
            NeupreisProtokoll np = VarianteUtil.getNeupreisProtokoll(abrechnung, kodex);
            if (np != null) {
                datum.set(TimeUtil.toLocalDate(np.getDatum()));
                genehmigt.set(np.isGenehmigt());
            }
            // Every change goes through getOrCreate, so the first edit of a row without an entry
            // adds one to the Abrechnung.
            datum.addListener((o, a, b) -> getOrCreate(abrechnung).setDatum(TimeUtil.toXMLGregorianCalendar(b)));
            genehmigt.addListener((o, a, b) -> getOrCreate(abrechnung).setGenehmigt(b));
        }

        /**
         * Looks the entry up by kodex on each call rather than keeping it, so an entry created by
         * an earlier edit is found again and no duplicate is added.
         */
        private NeupreisProtokoll getOrCreate(Project.Abrechnung abrechnung) {
            NeupreisProtokoll np = VarianteUtil.getNeupreisProtokoll(abrechnung, kodex);
            if (np == null) {
                np = new NeupreisProtokoll();
                np.setLeistungId(kodex);
                abrechnung.getNeupreisProtokoll().add(np);
            }
            return np;
        }
    }

    @FXML
    TableView<NeupreisZeile> tblNeupreise;
    @FXML
    TableColumn<NeupreisZeile, String> colKodex;
    @FXML
    TableColumn<NeupreisZeile, String> colKurztext;
    @FXML
    TableColumn<NeupreisZeile, String> colEinheitspreis;
    @FXML
    TableColumn<NeupreisZeile, LocalDate> colDatum;
    @FXML
    TableColumn<NeupreisZeile, Boolean> colGenehmigt;

    @FXML
    void initialize() {
        // Only Locale.ITALY selects the Italian short texts; every other locale shows the German
        // ones.
        String lang = LanguageResourceBundle.getLocalee() == Locale.ITALY ? "it" : "de";
        colKodex.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().kodex));
        // Takes the short text of the first description in the chosen language; a position without
        // one gets null and an empty cell.
        colKurztext.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().l.getBeschreibung().stream()
                .filter(b -> lang.equals(b.getLang())).map(Position.Beschreibung::getKurztext).findFirst().orElse(null)));
        // A position without a unit price shows an empty cell instead of a formatted amount with
        // the euro sign.
        colEinheitspreis.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().l.getEinheitspreis() == null ? null
                : NumberToFormat.format2(c.getValue().l.getEinheitspreis()) + " \u20ac"));
        colDatum.setCellValueFactory(c -> c.getValue().datum);
        // Each update builds a fresh DatePicker for the row; its value flows into the row's datum,
        // whose listener stores it in the NeupreisProtokoll.
        colDatum.setCellFactory(c -> new TableCell<>() {
            @Override
            protected void updateItem(LocalDate item, boolean empty) {
                super.updateItem(item, empty);
                // Empty cells and cells not yet attached to a row with an item show no picker, so
                // no listener is made without a row to write to.
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setGraphic(null);
                } else {
                    DatePicker dp = new DatePicker(item);
                    NeupreisZeile z = getTableRow().getItem();
                    // The listener is added after the picker got its start value, so only a user's
                    // choice reaches the row.
                    dp.valueProperty().addListener((o, a, b) -> z.datum.set(b));
                    setGraphic(dp);
                }
            }
        });
        // CheckBoxTableCell binds its checkbox to this property in both directions, so a click
        // sets the row's genehmigt and its listener stores it in the entry.
        colGenehmigt.setCellValueFactory(c -> c.getValue().genehmigt);
        colGenehmigt.setCellFactory(CheckBoxTableCell.forTableColumn(colGenehmigt));
        // The checkbox cells accept clicks only while the table is editable.
        tblNeupreise.setEditable(true);
    }

    public void updateData(Project project) {
        Project.Abrechnung abrechnung = project.getAbrechnung();
        // The old rows go first, so a project without an Abrechnung leaves the table empty rather
        // than showing the previous project.
        tblNeupreise.getItems().clear();
        if (abrechnung == null) {
            return;
        }
        for (Map.Entry<String, LeistungPosition> e : VarianteUtil.getNeupreisLeaves(abrechnung).entrySet()) {
            tblNeupreise.getItems().add(new NeupreisZeile(abrechnung, e.getKey(), e.getValue()));
        }
    }
}
