/*
 * Lists the documents of the project's Abrechnung, lets the user add one of a chosen type and
 * remove the selected one, and edits each document's date in place. initialize sets up the type
 * picker and the columns. updateData then stores the project and wraps every Dokument in a
 * Dokument2 for display. The add and remove handlers change the Abrechnung's list and the table
 * together, so the two stay in step.
 */
package eu.beltelix.myava.abrechnung;

import eu.beltelix.myava.beans.Dokument2;
import eu.beltelix.myava.project._2017.Dokument;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.DokumentUtil.DokumentModell;
import eu.beltelix.myava.util.DokumentUtil.DokumentTyp;
import eu.beltelix.myava.util.ProjectUtil;

import java.io.File;
import java.time.LocalDate;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.util.StringConverter;

/**
 * Controller of the accounting documents screen (Abrechnung Dokumente).
 */
public class AbrechnungDokumenteLayoutController {

    @FXML
    ResourceBundle resources;
    @FXML
    ComboBox<DokumentTyp> comboTyp;
    @FXML
    TableView<Dokument2> tblDokumente;
    @FXML
    TableColumn<Dokument2, DokumentTyp> colTyp;
    @FXML
    TableColumn<Dokument2, DokumentModell> colModell;
    @FXML
    TableColumn<Dokument2, LocalDate> colDatum;

    /**
     * Set by updateData; the add and remove handlers use it, so they need updateData to have run
     * first.
     */
    private Project project;

    @FXML
    void initialize() {
        // Shows a type through the bundle key "typ." plus the enum name. fromString is never
        // needed, because types are only picked and never typed in.
        StringConverter<DokumentTyp> typName = new StringConverter<>() {
            @Override
            public String toString(DokumentTyp typ) {
                return typ == null ? "" : resources.getString("typ." + typ.name());
            }

            @Override
            public DokumentTyp fromString(String s) {
                return null;
            }
        };
        comboTyp.getItems().setAll(DokumentTyp.values());
        comboTyp.setConverter(typName);
        // A type is preselected, so the add button works without the user choosing one first.
        comboTyp.getSelectionModel().selectFirst();
        colTyp.setCellValueFactory(f -> f.getValue().dokumentTypProperty());
        // The type column shows the same translated names as the combo box.
        colTyp.setCellFactory(c -> new TableCell<>() {
            @Override
            protected void updateItem(DokumentTyp item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty ? null : typName.toString(item));
            }
        });
        colModell.setCellValueFactory(f -> f.getValue().modellProperty());
        colDatum.setCellValueFactory(f -> f.getValue().datumProperty());
        colDatum.setCellFactory(c -> new DatumCell());
    }

    /** Edits the row's date in place; an emptied picker clears it. */
    private static class DatumCell extends TableCell<Dokument2, LocalDate> {

        /**
         * Each cell keeps one picker and reuses it for whatever row it shows.
         */
        private final DatePicker picker = new DatePicker();

        DatumCell() {
            // A changed picker value is written back to the row's Dokument2. A cell that is not
            // yet attached to a row, or whose row is empty, does nothing.
            picker.valueProperty().addListener((o, a, d) -> {
                if (getTableRow() != null && getTableRow().getItem() != null) {
                    getTableRow().getItem().datumProperty().set(d);
                }
            });
        }

        @Override
        protected void updateItem(LocalDate item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty) {
                // Loading the row's date into the picker also fires the listener, which writes the
                // same value back.
                picker.setValue(item);
            }
            // Empty rows show no picker.
            setGraphic(empty ? null : picker);
        }
    }

    /** @param file the project file, may be null */
    public void updateData(Project project, File file) {
        this.project = project;
        // Clears the old rows, then builds a fresh Dokument2 wrapper for each Dokument of the
        // project.
        tblDokumente.getItems().clear();
        for (Dokument dokument : ProjectUtil.getAbrechnung(project).getDokument()) {
            tblDokumente.getItems().add(new Dokument2(dokument));
        }
    }

    @FXML
    void handleAddDokument() {
        if (comboTyp.getValue() != null) {
            Dokument dokument = new Dokument();
            // The type is stored as the enum constant's name.
            dokument.setType(comboTyp.getValue().name());
            // The new Dokument goes into the project and its wrapper into the table, so both lists
            // show it at once.
            ProjectUtil.getAbrechnung(project).getDokument().add(dokument);
            tblDokumente.getItems().add(new Dokument2(dokument));
        }
    }

    @FXML
    void handleRemoveDokument() {
        Dokument2 d2 = tblDokumente.getSelectionModel().getSelectedItem();
        if (d2 != null) {
            // The project list is changed through the wrapped Dokument, and then the wrapper
            // leaves the table.
            ProjectUtil.getAbrechnung(project).getDokument().remove(d2.dokument);
            tblDokumente.getItems().remove(d2);
        }
    }
}
