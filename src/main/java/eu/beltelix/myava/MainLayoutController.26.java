package eu.beltelix.myava;
import eu.beltelix.myava.forms.FormsManager;
import eu.beltelix.myava.javafx.util.table.TableFilter2;
import eu.beltelix.myava.resource.ResourceBundleHelper;
import eu.beltelix.myava.util.ExportUtil;
import eu.beltelix.myava.util.RichtpreisUtil;
import eu.beltelix.myava.util.rpv.BulkOperations;

import jakarta.xml.bind.JAXBException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Logger;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * The window's owner, used for alert dialogs, comes from getOwner(), so alerts from the instance
 * methods are parented to whatever window holds this pane.
 */
public class MainLayoutController extends BorderPane implements Initializable {

    private static final Logger LOGGER = Logger.getLogger(MainLayoutController.class.getName());

    private ResourceBundleHelper resourceBundleHelper;

    /**
     * Runs the company update only after the user presses OK in a confirmation alert. Closing the
     * alert or pressing Cancel leaves the files untouched. This variant passes true to updateRPV,
     * while companyUpdate passes false.
     */
    private static void confirmedCompanyUpdate(Stage newWindow, TextArea textArea, ToggleGroup radioGroup,
                                               RadioButton rbPreisanalyseUnternehmenBezeichnung,
                                               RadioButton rbPreisanalyseUnternehmenSteuernummer,
                                               TextField from, TextField to,
                                               File selectedDirectory, ActionEvent actionEvent) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.initOwner(newWindow);

        // showAndWait blocks until the alert closes. The result is empty when the alert is
        // dismissed without a button.
        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent() && (result.get() == ButtonType.OK)) {

            try {
                textArea.setText("Working...");
                RichtpreisUtil.UPDATE_TYPE updateType;
                // The selected toggle must be one of the two company buttons. Any other toggle, or
                // no selection (null), ends up in the IllegalStateException below, which the catch
                // turns into an error dialog.
                if (radioGroup.getSelectedToggle() == rbPreisanalyseUnternehmenBezeichnung) {
                    updateType = RichtpreisUtil.UPDATE_TYPE.MARKTPREIS_UNTERNEHMEN_BEZEICHNUNG;
                } else if (radioGroup.getSelectedToggle() == rbPreisanalyseUnternehmenSteuernummer) {
                    updateType = RichtpreisUtil.UPDATE_TYPE.MARKTPREIS_UNTERNEHMEN_STEUERNUMMER;
                } else {
                    throw new IllegalStateException("Unexpected value: " + radioGroup.getSelectedToggle());
                }
                // Both text fields are passed as they are, so empty text reaches updateRPV as an
                // empty string.
                RichtpreisUtil.Update update = new RichtpreisUtil.Update(updateType, from.getText(), to.getText());
                System.out.println("Type=" + updateType + ", from=" + update.from() + ", to=" + update.to());
                // The returned report replaces the "Working..." text. If an exception is thrown,
                // the area keeps showing "Working...".
                String sUpdates = BulkOperations.updateRPV(selectedDirectory, update, true);
                textArea.setText(sUpdates);
            } catch (Exception e) {
                DialogUtil.showAlertDialog(e,newWindow);
            }
        }
    }

    /**
     * Same selection and update steps as confirmedCompanyUpdate, but there is no confirmation
     * alert and updateRPV receives false instead of true.
     */
    private static void companyUpdate(TextArea textArea, ToggleGroup radioGroup,
                                      RadioButton rbPreisanalyseUnternehmenBezeichnung,
                                      RadioButton rbPreisanalyseUnternehmenSteuernummer,
                                      TextField from, TextField to, File selectedDirectory, Stage newWindow,
                                      ActionEvent actionEvent) {
        try {
            textArea.setText("Working...");
            RichtpreisUtil.UPDATE_TYPE updateType;
            if (radioGroup.getSelectedToggle() == rbPreisanalyseUnternehmenBezeichnung) {
                updateType = RichtpreisUtil.UPDATE_TYPE.MARKTPREIS_UNTERNEHMEN_BEZEICHNUNG;
            } else if (radioGroup.getSelectedToggle() == rbPreisanalyseUnternehmenSteuernummer) {
                updateType = RichtpreisUtil.UPDATE_TYPE.MARKTPREIS_UNTERNEHMEN_STEUERNUMMER;
            } else {
                throw new IllegalStateException("Unexpected value: " + radioGroup.getSelectedToggle());
            }
            RichtpreisUtil.Update update = new RichtpreisUtil.Update(updateType, from.getText(), to.getText());
            System.out.println("Type=" + updateType + ", from=" + update.from() + ", to=" + update.to());
            String sUpdates = BulkOperations.updateRPV(selectedDirectory, update, false);
            textArea.setText(sUpdates);
        } catch (Exception e) {
            DialogUtil.showAlertDialog(e,newWindow);
        }
    }

    /**
     * Runs the PREISANALYSE_TYP update after an OK confirmation, passing true to updateRPV. This
     * update type takes no from or to value, so both are null.
     */
    private static void confirmedPriceTypeUpdate(Stage newWindow, TextArea textArea, File selectedDirectory,
                                                 ActionEvent actionEvent) {

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.initOwner(newWindow);

        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent() && (result.get() == ButtonType.OK)) {

            try {
                textArea.setText("Working...");
                RichtpreisUtil.UPDATE_TYPE updateType = RichtpreisUtil.UPDATE_TYPE.PREISANALYSE_TYP;
                RichtpreisUtil.Update update = new RichtpreisUtil.Update(updateType, null, null);
                String sUpdates = BulkOperations.updateRPV(selectedDirectory, update, true);
                textArea.setText(sUpdates);
            } catch (Exception e) {
                DialogUtil.showAlertDialog(e, newWindow);
            }
        }
    }

    /**
     * Unconfirmed PREISANALYSE_TYP update. It passes false to updateRPV, with null for from and
     * to.
     */
    private static void priceTypeUpdate(TextArea textArea, File selectedDirectory, Stage newWindow,
                                        ActionEvent actionEvent) {
        try {
            textArea.setText("Working...");
            RichtpreisUtil.UPDATE_TYPE updateType = RichtpreisUtil.UPDATE_TYPE.PREISANALYSE_TYP;
            RichtpreisUtil.Update update = new RichtpreisUtil.Update(updateType, null, null);
            String sUpdates = BulkOperations.updateRPV(selectedDirectory, update, false);
            textArea.setText(sUpdates);
        } catch (Exception e) {
            DialogUtil.showAlertDialog(e, newWindow);
        }
    }

    /**
     * Confirmed unit update. The four unit buttons map one-to-one to four update types. Any other
     * toggle, or no selection, raises IllegalStateException, which is shown as a dialog.
     */
    private static void confirmedUnitUpdate(Stage newWindow, TextArea textArea, ToggleGroup radioGroup,
                                            RadioButton rbMasseinheitDe,
                                            RadioButton rbMasseinheitIt,
                                            RadioButton rbPreisanalyseMasseinheitDe,
                                            RadioButton rbPreisanalyseMasseinheitIt,
                                            TextField from, TextField to, File selectedDirectory,
                                            ActionEvent actionEvent) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.initOwner(newWindow);

        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent() && (result.get() == ButtonType.OK)) {

            try {
                textArea.setText("Working...");
                RichtpreisUtil.UPDATE_TYPE updateType;
                if (radioGroup.getSelectedToggle() == rbMasseinheitDe) {
                    updateType = RichtpreisUtil.UPDATE_TYPE.MASSEINHEIT_DE;
                } else if (radioGroup.getSelectedToggle() == rbMasseinheitIt) {
                    updateType = RichtpreisUtil.UPDATE_TYPE.MASSEINHEIT_IT;
                } else if (radioGroup.getSelectedToggle() == rbPreisanalyseMasseinheitDe) {
                    updateType = RichtpreisUtil.UPDATE_TYPE.PREISANALYSE_MASSEINHEIT_DE;
                } else if (radioGroup.getSelectedToggle() == rbPreisanalyseMasseinheitIt) {
                    updateType = RichtpreisUtil.UPDATE_TYPE.PREISANALYSE_MASSEINHEIT_IT;
                } else {
                    throw new IllegalStateException("Unexpected value: " + radioGroup.getSelectedToggle());
                }
                RichtpreisUtil.Update update = new RichtpreisUtil.Update(updateType, from.getText(), to.getText());
                System.out.println("Type=" + updateType + ", from=" + update.from() + ", to=" + update.to());
                String sUpdates = BulkOperations.updateRPV(selectedDirectory, update, true);
                textArea.setText(sUpdates);
            } catch (Exception e) {
                DialogUtil.showAlertDialog(e, newWindow);
            }
        }
    }

    /**
     * Unconfirmed counterpart of confirmedUnitUpdate. It has the same button-to-type mapping and
     * passes false to updateRPV.
     */
    private static void unitUpdate(TextArea textArea, ToggleGroup radioGroup, RadioButton rbMasseinheitDe,
                                   RadioButton rbMasseinheitIt, RadioButton rbPreisanalyseMasseinheitDe,
                                   RadioButton rbPreisanalyseMasseinheitIt, TextField from, TextField to,
                                   File selectedDirectory, Stage newWindow, ActionEvent actionEvent) {
        try {
            textArea.setText("Working...");
            RichtpreisUtil.UPDATE_TYPE updateType;
            if (radioGroup.getSelectedToggle() == rbMasseinheitDe) {
                updateType = RichtpreisUtil.UPDATE_TYPE.MASSEINHEIT_DE;
            } else if (radioGroup.getSelectedToggle() == rbMasseinheitIt) {
                updateType = RichtpreisUtil.UPDATE_TYPE.MASSEINHEIT_IT;
            } else if (radioGroup.getSelectedToggle() == rbPreisanalyseMasseinheitDe) {
                updateType = RichtpreisUtil.UPDATE_TYPE.PREISANALYSE_MASSEINHEIT_DE;
            } else if (radioGroup.getSelectedToggle() == rbPreisanalyseMasseinheitIt) {
                updateType = RichtpreisUtil.UPDATE_TYPE.PREISANALYSE_MASSEINHEIT_IT;
            } else {
                throw new IllegalStateException("Unexpected value: " + radioGroup.getSelectedToggle());
            }
            RichtpreisUtil.Update update = new RichtpreisUtil.Update(updateType, from.getText(), to.getText());
            System.out.println("Type=" + updateType + ", from=" + update.from() + ", to=" + update.to());
            String sUpdates = BulkOperations.updateRPV(selectedDirectory, update, false);
            textArea.setText(sUpdates);
        } catch (Exception e) {
            DialogUtil.showAlertDialog(e,newWindow);
        }
    }

    /**
     * The raw TableView type is why the unchecked warning is suppressed. The table must hold
     * BulkOperations.FileChanges rows, because the cell-value helpers cast to that type.
     */
    @SuppressWarnings("unchecked")
    private static void refreshChangesTable(TableView tableChanges, File selectedDirectory, ActionEvent actionEvent) {
        tableChanges.getItems().clear();
        // The list is rebuilt from the directory on each refresh rather than merged, so rows for
        // files that no longer exist disappear.
        List<BulkOperations.FileChanges> list2 = BulkOperations.getFileInformation(selectedDirectory);
        ObservableList<BulkOperations.FileChanges> data2 = FXCollections.observableArrayList(list2);
        tableChanges.setItems(data2);
    }

    /**
     * param.getValue() must be a FileChanges row; any other row type fails with
     * ClassCastException.
     */
    private static ObservableValue lastModifiedCellValue(TableColumn.CellDataFeatures param) {
        return ((BulkOperations.FileChanges) param.getValue()).getLastModifiedProperty();
    }

    /**
     * The file-name property is derived with selectedDirectory as an argument, so the same row can
     * show a different name if a different directory is passed.
     */
    private static ObservableValue changesFileNameCellValue(File selectedDirectory, TableColumn.CellDataFeatures param) {
        return ((BulkOperations.FileChanges) param.getValue()).getFileNameProperty(selectedDirectory);
    }

    /**
     * Lists the files under selectedDirectory that match the trimmed search text. A null or
     * whitespace-only search stops here with a message and does not call BulkOperations.
     */
    private static void searchFilesAndReport(TextField textField, TextArea textArea,
                                             File selectedDirectory, ActionEvent actionEvent) {
        try {
            String search = textField.getText();
            if (search == null || search.trim().isEmpty()) {
                textArea.setText("Empyt search!");
                return;
            }
            // Trimming happens before the search, so "  abc " searches for "abc".
            search = search.trim();
            textArea.setText("Working...");
            List<File> filesMatch = BulkOperations.getFilesForSearch(selectedDirectory, search);
            StringBuilder sb = new StringBuilder();
            sb.append("Files with match:");
            sb.append("\n");
            sb.append("\n");
            for (File f : filesMatch) {
                sb.append(BulkOperations.getSimplifiedFileName(selectedDirectory, f));
                sb.append("\n");
            }
            textArea.setText(sb.toString());

        } catch (Exception e) {
            // Unlike the update methods, failures here are rethrown unchecked instead of being
            // shown in a dialog.
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds a plain-text report with four sections, always in this order: .lock, .new, .old, then
     * Kodex mismatches. Each section header is printed even when its list is empty.
     */
    private static void reportFileStatus(TextArea textArea, File selectedDirectory,
                                         ActionEvent actionEvent) {
        try {
            textArea.setText("Working...");
            List<File> lockedFiles = BulkOperations.getFilesForExtension(selectedDirectory, ".lock");
            List<File> newFiles = BulkOperations.getFilesForExtension(selectedDirectory, ".new");
            List<File> oldFiles = BulkOperations.getFilesForExtension(selectedDirectory, ".old");
            Map<File, List<String>> kodexIssues = BulkOperations.getIssuesWithKodexMismatch(selectedDirectory);
            StringBuilder sb = new StringBuilder();
            // The summary line gives only counts. For example, 2, 0 and 1 files give "2 .lock
            // files, 0 .new files, 1 .old files".
            sb.append(lockedFiles.size())
                    .append(" .lock files, ")
                    .append(newFiles.size()).append(" .new files, ")
                    .append(oldFiles.size()).append(" .old files");
            sb.append("\n");
            sb.append("\n");
            sb.append("# Locked Files");
            sb.append("\n");
            for (File lf : lockedFiles) {
                sb.append(BulkOperations.getSimplifiedFileName(selectedDirectory, lf));
                Properties prop = new Properties();
                // Each .lock file is read as an XML properties file. A missing key prints as
                // "null". A file that is not valid properties XML aborts the whole report with the
                // wrapped IOException.
                prop.loadFromXML(new FileInputStream(lf));
                sb.append(" -> ")
                        .append("licenseUsername").append("=").append(prop.getProperty("licenseUsername"))
                        .append(", ")
                        .append("time").append("=").append(prop.getProperty("time"));
                sb.append("\n");
            }
            sb.append("\n");
            sb.append("# .new Files");
            sb.append("\n");
            for (File lf : newFiles) {
                sb.append(BulkOperations.getSimplifiedFileName(selectedDirectory, lf));
                sb.append("\n");
            }
            sb.append("\n");
            sb.append("# .old Files");
            sb.append("\n");
            for (File lf : oldFiles) {
                sb.append(BulkOperations.getSimplifiedFileName(selectedDirectory, lf));
                sb.append("\n");
            }
            sb.append("\n");
            sb.append("# Kodex Issues");
            sb.append("\n");
            // Files appear in the map's keySet order. Each file's codes are joined with ", ", so
            // the list ["A1", "B2"] prints as "A1, B2".
            for (File file : kodexIssues.keySet()) {
                List<String> kodexe = kodexIssues.get(file);
                sb.append(BulkOperations.getSimplifiedFileName(selectedDirectory, file));
                sb.append(": ");
                sb.append(String.join(", ", kodexe));
                sb.append("\n");
            }
            textArea.setText(sb.toString());
        } catch (IOException | JAXBException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The task is held in a one-element array so a close handler created before the task starts
     * can still reach it later. Both the array and its slot may be null, in which case nothing is
     * cancelled.
     */
    private static void cancelAnalysisTaskOnClose(Task[] taskRunning, WindowEvent event) {
        if (taskRunning != null && taskRunning[0] != null)
            taskRunning[0].cancel();
        LOGGER.fine("Stage Analysis is closing");
    }

    /**
     * Exports only the rows currently passing the filter, in filter order. headers and dataFormats
     * are parallel lists, so each header must be added together with its format.
     */
    private void exportAnalysisTable(TableFilter2 finalTableFilterAnalysis, ActionEvent event) {
        ExportUtil.ExportOptions exportOptions = new ExportUtil.ExportOptions();

        List<String> headers = new ArrayList<>();
        List<FormsManager.ExcelDataFormat> dataFormats = new ArrayList<>();

        headers.add(resourceBundleHelper.getResourceString("table.column.file"));
        dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);

        headers.add(resourceBundleHelper.getResourceString("table.column.phase"));
        dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);

        headers.add(resourceBundleHelper.getResourceString("table.column.betragAusschreibung"));
        dataFormats.add(FormsManager.ExcelDataFormat.CURRENCY);

        headers.add(resourceBundleHelper.getResourceString("table.column.angebotsverfahren"));
        dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);

        headers.add(resourceBundleHelper.getResourceString("table.column.betragAngebot"));
        dataFormats.add(FormsManager.ExcelDataFormat.CURRENCY);

        headers.add(resourceBundleHelper.getResourceString("table.column.betragAbrechnung"));
        dataFormats.add(FormsManager.ExcelDataFormat.CURRENCY);

        // Each row must add its six cells in the same order as the headers above: file, phase,
        // three amounts with angebotsverfahren between the first two, so the CURRENCY formats line
        // up with the amount cells.
        List<List<FormsManager.ExcelDataCell>> data = new ArrayList<>();
        ObservableList<AnalysisProperty> filteredList = finalTableFilterAnalysis.getFilteredList();
        for (AnalysisProperty ap : filteredList) {
            List<FormsManager.ExcelDataCell> datai = new ArrayList<>();
            data.add(datai);
            datai.add(new FormsManager.ExcelDataCell(ap.getFileNameProperty().get()));
            datai.add(new FormsManager.ExcelDataCell(ap.getTypeProperty().get()));
            datai.add(new FormsManager.ExcelDataCell(ap.getBetragAusschreibungProperty().get()));
            datai.add(new FormsManager.ExcelDataCell(ap.getAngebotsverfahrenProperty().get()));
            datai.add(new FormsManager.ExcelDataCell(ap.getBetragAngebotProperty().get()));
            datai.add(new FormsManager.ExcelDataCell(ap.getBetragAbrechnungProperty().get()));
        }
        try {
            FormsManager.exportTable("Analysis", headers, dataFormats, data);
        } catch (Exception e) {
            // An export failure is logged and shown to the user. It does not propagate to the
            // caller.
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    /**
     * Opens every selected row that has a file and skips rows whose file is null. A failure on one
     * file shows a dialog and continues with the remaining selections.
     */
    private void openSelectedAnalysisFiles(TableView tableAnalysis, ActionEvent event) {
        ObservableList<AnalysisProperty> selectedItems = tableAnalysis.getSelectionModel().getSelectedItems();
        for (AnalysisProperty ap : selectedItems) {
            if (ap.file != null) {
                try {
                    open(ap.file);
                } catch (Exception e) {
                    DialogUtil.showAlertDialog(e, getOwner());
                }
            }
        }
    }

    private static ObservableValue betragAbrechnungCellValue(TableColumn.CellDataFeatures param) {
        return ((AnalysisProperty) param.getValue()).getBetragAbrechnungProperty();
    }

    private static ObservableValue betragAngebotCellValue(TableColumn.CellDataFeatures param) {
        return ((AnalysisProperty) param.getValue()).getBetragAngebotProperty();
    }

    private static ObservableValue angebotsverfahrenCellValue(TableColumn.CellDataFeatures param) {
        return ((AnalysisProperty) param.getValue()).getAngebotsverfahrenProperty();
    }

    private static ObservableValue betragAusschreibungCellValue(TableColumn.CellDataFeatures param) {
        return ((AnalysisProperty) param.getValue()).getBetragAusschreibungProperty();
    }

    /**
     * Cells are reused across rows, so text, graphic and style are reset on every update.
     * Otherwise a recycled cell would keep the previous row's value and phase colour.
     */
    private TableCell<AnalysisProperty, String> analysisCellFactory(TableColumn column) {
        return new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                boolean colorCellOnly = true;
                setGraphic(null);

                if (item != null && !empty) {
                    setText(item);
                } else {
                    setText(null);
                }

                // rowIndex stays -1 while the cell has no row. Together with the bounds check
                // below, that skips colouring for empty or detached cells.
                int rowIndex = -1;
                if (getTableRow() != null) {
                    rowIndex = getTableRow().getIndex();
                }

                // Resets to the default background before the phase colour is applied. Rows that
                // match no case therefore end up uncoloured rather than stale.
                setStyle("-fx-background-color: -fx-background;");

                // The row is looked up by index in the table's own item list, so the index must
                // refer to that list.
                ObservableList<AnalysisProperty> items = tableViewProperty().get().getItems();

                if (items != null && rowIndex >= 0 && rowIndex < items.size()) {
                    AnalysisProperty analysisProperty = items.get(rowIndex);
                    if (colorCellOnly) {
                        // colour only this cell according to the phase
                        switch (analysisProperty.type) {
                            // Every phase uses the same 0.3 alpha and bold text. Only the RGB part
                            // differs between phases.
                            case AUSSCHREIBUNG ->
                                    setStyle("-fx-background-color: rgba(80,116,47, 0.3);-fx-font-weight: bold;");
                            case ANGEBOT ->
                                    setStyle("-fx-background-color: rgba(169,205,233, 0.3);-fx-font-weight: bold;");
                            case ABRECHNUNG ->
                                    setStyle("-fx-background-color: rgba(222,112,0, 0.3);-fx-font-weight: bold;");
                            case ABRECHNUNG_ENDSTAND ->
                                    setStyle("-fx-background-color: rgba(152,152,152, 0.3);-fx-font-weight: bold;");
                            case ERROR ->
                                    setStyle("-fx-background-color: rgba(139, 0, 0, 0.3);-fx-font-weight: bold;");
                        }
                    } else {
                        TableRow<?> currentRow = getTableRow();
                        if (currentRow != null) {

                            // All phase classes are removed before one is added, so a reused row
                            // carries at most one phase class.
                            currentRow.getStyleClass().remove("phaseAusschreibung");
                            currentRow.getStyleClass().remove("phaseAngebot");
                            currentRow.getStyleClass().remove("phaseAbrechnung");
                            currentRow.getStyleClass().remove("phaseAbrechnungEndstand");
                            currentRow.getStyleClass().remove("phaseError");

                            switch (analysisProperty.type) {
                                case AUSSCHREIBUNG ->
                                        currentRow.getStyleClass().add("phaseAusschreibung");
                                case ANGEBOT ->
                                        currentRow.getStyleClass().add("phaseAngebot");
                                case ABRECHNUNG ->
                                        currentRow.getStyleClass().add("phaseAbrechnung");
                                case ABRECHNUNG_ENDSTAND ->
                                        currentRow.getStyleClass().add("phaseAbrechnungEndstand");
                                case ERROR ->
                                        currentRow.getStyleClass().add("phaseError");
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Like the other analysis helpers, this requires the table rows to be AnalysisProperty
     * instances.
     */
    private static ObservableValue typeCellValue(TableColumn.CellDataFeatures param) {
        return ((AnalysisProperty) param.getValue()).getTypeProperty();
    }

    private static ObservableValue analysisFileNameCellValue(TableColumn.CellDataFeatures param) {
        return ((AnalysisProperty) param.getValue()).getFileNameProperty();
    }
}
