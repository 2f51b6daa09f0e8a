/*
 * Manages the Abrechnung's list of progress stages. The table is bound to that list, and each
 * stage's "from" date is derived from the stage before it. updateData must run first, because it
 * stores the Abrechnung and binds the table and the final-stage check box. Stages are only added
 * after the last one and only the last one is removed. refresh keeps the check box in line with
 * the last stage after every change.
 */
package eu.beltelix.myava.abrechnung;

import eu.beltelix.myava.DialogUtil;
import eu.beltelix.myava.project._2017.Baufortschritt;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.BaufortschrittUtil;
import eu.beltelix.myava.util.TimeUtil;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ResourceBundle;

import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.util.converter.LocalDateStringConverter;

/**
 * Controller of the progress stages screen (Baufortschritte): each stage bills the quantity lines
 * after the previous stage up to its date; a new one is added after the last, and the last can be
 * marked as final (Endstand), which closes the Masseneingabe.
 */
public class BaufortschritteLayoutController {

    @FXML
    TableView<Baufortschritt> tableBaufortschritte;
    @FXML
    TableColumn<Baufortschritt, Integer> colNr;
    @FXML
    TableColumn<Baufortschritt, LocalDate> colVon;
    @FXML
    TableColumn<Baufortschritt, LocalDate> colBis;
    @FXML
    TableColumn<Baufortschritt, Boolean> colEndstand;
    @FXML
    DatePicker datePickerBis;
    @FXML
    CheckBox checkBoxEndstand;
    @FXML
    ResourceBundle resources;

    /**
     * Set by updateData; every handler works on this Abrechnung's Baufortschritt list.
     */
    private Project.Abrechnung abrechnung;

    public void updateData(ProjectCache projectCache) {
        abrechnung = projectCache.getAbrechnung();
        // The table is backed by the Abrechnung's own list, so adding or removing a row here
        // changes the project.
        tableBaufortschritte.setItems(FXCollections.observableList(abrechnung.getBaufortschritt()));
        colNr.setCellValueFactory(cdf -> new ReadOnlyObjectWrapper<>(BaufortschrittUtil.getBaufortschrittId(abrechnung, cdf.getValue())));
        // A stage starts the day after the previous stage's end date, so a previous stage ending
        // on day D gives D+1. The first stage has no start, and neither does a stage that follows
        // one without a date.
        colVon.setCellValueFactory(cdf -> {
            int index = tableBaufortschritte.getItems().indexOf(cdf.getValue());
            LocalDate previous = index == 0 ? null : TimeUtil.toLocalDate(tableBaufortschritte.getItems().get(index - 1).getDatum());
            return new ReadOnlyObjectWrapper<>(previous == null ? null : previous.plusDays(1));
        });
        colBis.setCellValueFactory(cdf -> new ReadOnlyObjectWrapper<>(TimeUtil.toLocalDate(cdf.getValue().getDatum())));
        colEndstand.setCellValueFactory(cdf -> new ReadOnlyBooleanWrapper(cdf.getValue().isEndstand()));
        colEndstand.setCellFactory(CheckBoxTableCell.forTableColumn(colEndstand));
        // Dates are shown as day.month.year with four digits.
        LocalDateStringConverter datum = new LocalDateStringConverter(DateTimeFormatter.ofPattern("dd.MM.yyyy"), null);
        colVon.setCellFactory(TextFieldTableCell.forTableColumn(datum));
        colBis.setCellFactory(TextFieldTableCell.forTableColumn(datum));
        // New stages default to ending today.
        datePickerBis.setValue(LocalDate.now());
        refresh();
        // Ticking the box marks the last stage as final. The comparison skips the write when
        // refresh only echoes the stored value, and does nothing when there are no stages.
        checkBoxEndstand.selectedProperty().addListener((ov, o, n) -> {
            if (!abrechnung.getBaufortschritt().isEmpty() && n != abrechnung.getBaufortschritt().getLast().isEndstand()) {
                abrechnung.getBaufortschritt().getLast().setEndstand(n);
                tableBaufortschritte.refresh();
            }
        });
    }

    private void refresh() {
        // With no stage there is nothing to mark as final, so the box is disabled and cleared.
        checkBoxEndstand.setDisable(abrechnung.getBaufortschritt().isEmpty());
        checkBoxEndstand.setSelected(!abrechnung.getBaufortschritt().isEmpty() && abrechnung.getBaufortschritt().getLast().isEndstand());
        tableBaufortschritte.refresh();
    }

    /** Adds a Baufortschritt up to the chosen date, which must lie after the last one and not after a final one. */
    @FXML
    void handleBaufortschrittHinzufuegen() {
        LocalDate bis = datePickerBis.getValue();
        // von is the first date the next stage may cover, as worked out by BaufortschrittUtil; it
        // is null when there is no lower limit.
        LocalDate von = BaufortschrittUtil.getPossibleRange(abrechnung).getInitialDate();
        // Once the last stage is final, no new stage may follow it.
        boolean endstand = !abrechnung.getBaufortschritt().isEmpty() && abrechnung.getBaufortschritt().getLast().isEndstand();
        // A missing date, a final last stage, or an end date before von is refused. The message
        // explains the final stage when that is the cause, and the date otherwise.
        if (bis == null || endstand || (von != null && bis.isBefore(von))) {
            DialogUtil.showInformationDialog(null, resources.getString(endstand ? "info.endstand" : "info.datum"), null,
                    tableBaufortschritte.getScene().getWindow());
            return;
        }
        Baufortschritt bf = BaufortschrittUtil.createBaufortschritt();
        bf.setDatum(TimeUtil.toXMLGregorianCalendar(bis));
        // Adding through the table puts the stage at the end of the Abrechnung's list, after the
        // last one.
        tableBaufortschritte.getItems().add(bf);
        refresh();
    }

    /** Removes the last Baufortschritt; its quantity lines go back to the open one. */
    @FXML
    void handleLetztenEntfernen() {
        if (!tableBaufortschritte.getItems().isEmpty()) {
            // Removing the last stage may remove the final one, so refresh re-enables and updates
            // the check box.
            tableBaufortschritte.getItems().removeLast();
            refresh();
        }
    }
}
