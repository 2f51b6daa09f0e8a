package eu.beltelix.myava;
import eu.beltelix.myava.javafx.RangeDatePicker;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.project._2017.Regieliste;
import eu.beltelix.myava.resource.ResourceBundleHelper;
import eu.beltelix.myava.util.BaufortschrittUtil;
import eu.beltelix.myava.util.ExportUtil;
import eu.beltelix.myava.util.FileChooserUtil;
import eu.beltelix.myava.util.ImageUtil;
import eu.beltelix.myava.util.MiscellaneousUtil;
import eu.beltelix.myava.util.ProjectUtil;
import eu.beltelix.myava.util.RegielisteUtil;
import eu.beltelix.myava.util.cache.ProjectCache;
import eu.beltelix.myava.util.rpv.OenormA2063;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import org.controlsfx.control.PropertySheet;

/**
 * This class is the controller for the main window's menu actions. Every handler catches its own
 * exceptions, logs them and shows an alert, so a failing action never escapes to the FXML event
 * dispatch.
 */
public class MainLayoutController extends BorderPane implements Initializable {

    private static final Logger LOGGER = Logger.getLogger(MainLayoutController.class.getName());

    private ResourceBundleHelper resourceBundleHelper;
    private MainScene mainScene;

    /**
     * Import
     */
    public enum ImportTyp {
        /**
         * Import formats that can be selected. ANLAGE_C1 is handed to switchToLeistungen by
         * handleImportAnlageC1.
         */
        AVAX, AVAX_PDF, LV_2017, ARCHITEXT, KOSTEN32, XML_SIX, XML_PWE, OENORM, GAEB32X81, GAEB32X82, EXCEL_LEISTUNGEN, EXCEL_MASSEN, EXCEL_PRIMUS, ANLAGE_C1, XCA, ARCHVISION
    }

    // EXPORT

    @FXML
    protected void handleExportAbrechnungAvax() {
        try {
            LOGGER.info("About to export Abrechnung Avax");
            ExportUtil.ExportOptions exportOptions = new ExportUtil.ExportOptions();
            PropertySheet propertySheet = new PropertySheet();
            propertySheet.setModeSwitcherVisible(false);
            propertySheet.setSearchBoxVisible(false);
            // This runs on the JavaFX application thread before any dialog is shown. If it throws,
            // the outer catch reports the error and no dialog appears.
            RangeDatePicker.DateRange dr = BaufortschrittUtil.getMinMaxRange(mainScene.getProject());
            // StartDatum
            ExportUtil exportUtil = new ExportUtil();
            // The default range spans the project's earliest and latest dates as reported by
            // BaufortschrittUtil. The same property object is put in exportOptions and given to
            // the sheet item, so both share one value.
            exportOptions.put("DATUM_VON", new SimpleObjectProperty<LocalDate>(dr.getInitialDate()));
            PropertySheet.Item item = exportUtil.new ExportItem("vonDatumInkl", exportOptions.get("DATUM_VON"));
            propertySheet.getItems().add(item);
            // EndDatum
            if (!exportOptions.containsKey("bisDatumInkl")) {
                exportOptions.put("DATUM_BIS", new SimpleObjectProperty<LocalDate>(dr.getEndDate()));
            }
            item = exportUtil.new ExportItem("bisDatumInkl", exportOptions.get("DATUM_BIS"));
            propertySheet.getItems().add(item);
            Optional<ButtonType> result = showExportDialog(propertySheet);
            // Only a button with OK_DONE data starts the export. Closing the dialog gives an empty
            // result, and cancelling gives other button data; both leave the method without doing
            // anything.
            if (result.isPresent() && result.get().getButtonData() == ButtonBar.ButtonData.OK_DONE) {
                // The export runs on a background thread so the UI stays responsive. JavaFX calls
                // failed() on the application thread, so showing a dialog there is allowed.
                Task<Void> task = new Task<Void>() {
                    @Override
                    protected Void call() {
                        // These values are read when the task runs, after the dialog has closed.
                        // They reflect the user's edits because the sheet items wrap the same
                        // property objects stored in exportOptions.
                        LocalDate from = (LocalDate) ((ObjectProperty<?>) exportOptions.get("DATUM_VON")).getValue();
                        LocalDate to = (LocalDate) ((ObjectProperty<?>) exportOptions.get("DATUM_BIS")).getValue();
                        ProjectUtil.exportAbrechnung(mainScene.getProject(), from, to, false,
                                MainLayoutController.this.getOwner());
                        return null;
                    }

                    @Override
                    protected void failed() {
                        LOGGER.warning("handleExportAbrechnungAvax() failed with " + getException());
                        DialogUtil.showAlertDialog(getException(), MainLayoutController.this.getOwner());
                    }
                };
                Thread th = new Thread(task);
                // A daemon thread does not keep the JVM alive, so closing the application does not
                // wait for an export that is still running.
                th.setDaemon(true);
                th.start();
            }
        } catch (Exception e) {
            // Only exceptions thrown while the dialog is built or shown end up here. Exceptions
            // thrown inside the task are reported through failed().
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, this.getOwner());
        }
    }

    @FXML
    protected void handleExportAbrechnungOenorm() {
        try {
            // The escape writes Ö while keeping the source in ASCII.
            LOGGER.info("About to export Abrechnung \u00d6Norm");
            ExportUtil.ExportOptions exportOptions = new ExportUtil.ExportOptions();
            PropertySheet propertySheet = new PropertySheet();
            propertySheet.setModeSwitcherVisible(false);
            propertySheet.setSearchBoxVisible(false);
            RangeDatePicker.DateRange dr = BaufortschrittUtil.getMinMaxRange(mainScene.getProject());
            // StartDatum
            ExportUtil exportUtil = new ExportUtil();
            exportOptions.put("DATUM_VON", new SimpleObjectProperty<LocalDate>(dr.getInitialDate()));
            PropertySheet.Item item = exportUtil.new ExportItem("vonDatumInkl", exportOptions.get("DATUM_VON"));
            propertySheet.getItems().add(item);
            // EndDatum
            if (!exportOptions.containsKey("bisDatumInkl")) {
                exportOptions.put("DATUM_BIS", new SimpleObjectProperty<LocalDate>(dr.getEndDate()));
            }
            item = exportUtil.new ExportItem("bisDatumInkl", exportOptions.get("DATUM_BIS"));
            propertySheet.getItems().add(item);
            Optional<ButtonType> result = showExportDialog(propertySheet);
            if (result.isPresent() && result.get().getButtonData() == ButtonBar.ButtonData.OK_DONE) {
                Task<Void> task = new Task<Void>() {
                    @Override
                    protected Void call() {
                        LocalDate from = (LocalDate) ((ObjectProperty<?>) exportOptions.get("DATUM_VON")).getValue();
                        LocalDate to = (LocalDate) ((ObjectProperty<?>) exportOptions.get("DATUM_BIS")).getValue();
                        // The chooser is created in the task thread. It is only shown later, on
                        // the application thread.
                        FileChooser ffc = FileChooserUtil.getFileChooserONRE(null);
                        // showSaveDialog must run on the JavaFX application thread, so it is
                        // handed to Platform.runLater. call() then returns right away, before the
                        // user has picked a file. Exceptions inside this block never reach
                        // failed(); the catch below reports them instead.
                        Platform.runLater(() -> {
                            try {
                                // The save dialog is shown without an owner window, so it is not
                                // modal to the main stage.
                                File f = ffc.showSaveDialog(null);
                                if (f != null) {
                                    // A missing file and its parent directories are created first.
                                    // An existing file is overwritten, because FileOutputStream
                                    // truncates it.
                                    if (!f.exists()) {
                                        if (f.getParentFile() != null) {
                                            f.getParentFile().mkdirs();
                                        }
                                        f.createNewFile();
                                    }
                                    // try-with-resources closes the stream even when the export
                                    // throws.
                                    try (OutputStream os = new FileOutputStream(f)) {
                                        OenormA2063.exportAbrechnungMengen(mainScene.getProject(), from, to, os);
                                    }
                                }
                            } catch (Exception e) {
                                DialogUtil.showAlertDialog(e, MainLayoutController.this.getOwner());
                            }
                        });
                        return null;
                    }

                    @Override
                    protected void failed() {
                        LOGGER.warning("handleExportAbrechnungOenorm() failed with " + getException());
                        DialogUtil.showAlertDialog(getException(), MainLayoutController.this.getOwner());
                    }
                };
                Thread th = new Thread(task);
                th.setDaemon(true);
                th.start();
            }
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, this.getOwner());
        }
    }

    @FXML
    protected void handleExportRegielistenAvax() {
        try {
            LOGGER.info("About to export Abrechnung Regielisten");
            ExportUtil.ExportOptions exportOptions = new ExportUtil.ExportOptions();
            PropertySheet propertySheet = new PropertySheet();
            // This editor factory provides the editor for the Regielisten item. The plain date
            // exports use the sheet's default editors.
            propertySheet.setPropertyEditorFactory(new ExportUtil.ExportPropertyEditorFactory());
            propertySheet.setModeSwitcherVisible(false);
            propertySheet.setSearchBoxVisible(false);
            // Regielisten
            ExportUtil exportUtil = new ExportUtil();
            ListProperty<RegielisteUtil.RegielisteWahl> regielisten = new SimpleListProperty<>(FXCollections.observableArrayList());
            ProjectCache projectCache = new ProjectCache(mainScene.getProject());
            // Entries are numbered from 1 in the order the project lists them.
            int cnt = 1;
            Project.Abrechnung abrechnung = ProjectUtil.getAbrechnung(mainScene.getProject());
            for (Regieliste rl : abrechnung.getRegieliste()) {
                regielisten.add(new RegielisteUtil.RegielisteWahl(rl, projectCache, cnt++, true));
            }
            // The property starts out holding an empty list. The task exports whatever list the
            // property holds once the dialog is closed with OK.
            exportOptions.put("REGIELISTEN", new SimpleObjectProperty<List<RegielisteUtil.RegielisteWahl>>(FXCollections.observableArrayList()));
            PropertySheet.Item item = exportUtil.new ExportItem("regielisten", exportOptions.get("REGIELISTEN"), mainScene.getProject());
            propertySheet.getItems().add(item);
            Optional<ButtonType> result = showExportDialog(propertySheet);
            if (result.isPresent() && result.get().getButtonData() == ButtonBar.ButtonData.OK_DONE) {
                Task<Void> task = new Task<Void>() {
                    @Override
                    protected Void call() {
                        // Regielisten
                        if (((ObjectProperty<?>) exportOptions.get("REGIELISTEN")).getValue() instanceof List<?>) {
                            @SuppressWarnings("unchecked")
                            List<RegielisteUtil.RegielisteWahl> list = (List<RegielisteUtil.RegielisteWahl>) ((ObjectProperty<?>) exportOptions.get("REGIELISTEN")).getValue();
                            if (!list.isEmpty()) {
                                List<String> regielistenIDs = new ArrayList<>();
                                for (RegielisteUtil.RegielisteWahl rlw : list) {
                                    // Only the IDs of the chosen entries are passed on, in the
                                    // order of the list.
                                    regielistenIDs.add(rlw.regieliste.getId());
                                }
                                ProjectUtil.exportRegielisten(mainScene.getProject(), regielistenIDs,
                                        MainLayoutController.this.getOwner());
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void failed() {
                        LOGGER.warning("handleExportRegielistenAvax() failed with " + getException());
                        DialogUtil.showAlertDialog(getException(), MainLayoutController.this.getOwner());
                    }
                };
                Thread th = new Thread(task);
                th.setDaemon(true);
                th.start();
            }
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, this.getOwner());
        }
    }

    @FXML
    protected void handleExportAbrechungAlsAusschreibungAvax() {
        try {
            LOGGER.info("About to export Abrechnung als Ausschreibung");
            // Unlike the other exports, this one shows no options dialog and starts at once.
            Task<Void> task = new Task<Void>() {
                @Override
                protected Void call() {
                    ProjectUtil.exportAbrechnungAlsAuschreibung(mainScene.getProject(), MainLayoutController.this.getOwner());
                    return null;
                }

                @Override
                protected void failed() {
                    LOGGER.warning("handleExportAbrechungAlsAusschreibungAvax() failed with " + getException());
                    DialogUtil.showAlertDialog(getException(), MainLayoutController.this.getOwner());
                }
            };
            Thread th = new Thread(task);
            th.setDaemon(true);
            th.start();
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, this.getOwner());
        }
    }

    @FXML
    protected void handleExportAbrechnungVorlageAvax() {
        try {
            LOGGER.info("About to export Vorlage AbrechnungAvax");
            PropertySheet propertySheet = new PropertySheet();
            propertySheet.setPropertyEditorFactory(new ExportUtil.ExportPropertyEditorFactory());
            propertySheet.setModeSwitcherVisible(false);
            propertySheet.setSearchBoxVisible(false);
            // Preisanalyse
            ExportUtil exportUtil = new ExportUtil();
            // Each flag defaults to Boolean.FALSE. The property is typed Object, so the task has
            // to check the type before unboxing.
            ObjectProperty<Object> bpPreisanalyse = new SimpleObjectProperty<Object>(Boolean.FALSE);
            PropertySheet.Item item = exportUtil.new ExportItem("preisanalyseEntfernen", bpPreisanalyse, mainScene.getProject());
            propertySheet.getItems().add(item);
            // Langtext
            ObjectProperty<Object> bpLangtext = new SimpleObjectProperty<Object>(Boolean.FALSE);
            item = exportUtil.new ExportItem("langtextEntfernen", bpLangtext, mainScene.getProject());
            propertySheet.getItems().add(item);
            // Zusatzinfo
            ObjectProperty<Object> bpZusatzinfo = new SimpleObjectProperty<Object>(Boolean.FALSE);
            item = exportUtil.new ExportItem("zusatzinfoEntfernen", bpZusatzinfo, mainScene.getProject());
            propertySheet.getItems().add(item);
            Optional<ButtonType> result = showExportDialog(propertySheet);
            if (result.isPresent() && result.get().getButtonData() == ButtonBar.ButtonData.OK_DONE) {
                Task<Void> task = new Task<Void>() {
                    @Override
                    protected Void call() {
                        LocalDate now = LocalDate.now();
                        // bpPreisanalyse
                        final boolean deletePreisanalyse =
                                bpPreisanalyse.get() != null && bpPreisanalyse.get() instanceof Boolean && (Boolean) bpPreisanalyse.get();
                        // LANGTEXT
                        final boolean deleteLangtext =
                                bpLangtext.get() != null && bpLangtext.get() instanceof Boolean && (Boolean) bpLangtext.get();
                        // ZUSATZINFO
                        final boolean deleteZusatzinfo =
                                bpZusatzinfo.get() != null && bpZusatzinfo.get() instanceof Boolean && (Boolean) bpZusatzinfo.get();
                        // The template export uses today as both the start and the end date. It
                        // passes true where handleExportAbrechnungAvax passes false.
                        ProjectUtil.exportAbrechnung(mainScene.getProject(), now, now, true, deletePreisanalyse, deleteLangtext,
                                deleteZusatzinfo, MainLayoutController.this.getOwner());
                        return null;
                    }

                    @Override
                    protected void failed() {
                        LOGGER.warning("handleExportAbrechnungVorlageAvax() failed with " + getException());
                        DialogUtil.showAlertDialog(getException(), MainLayoutController.this.getOwner());
                    }
                };
                Thread th = new Thread(task);
                th.setDaemon(true);
                th.start();
            }
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, this.getOwner());
        }
    }

    // IMPORT

    @FXML
    protected void handleImportAnlageC1() {
        try {
            LOGGER.info("About to start importing Anlage C1");
            switchToLeistungen(ImportTyp.ANLAGE_C1);
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, this.getOwner());
        }
    }

    @FXML
    protected void handleExportAnlageC1() {
        try {
            LOGGER.info("About to export Anlage C1");
            ExportUtil exportUtil = new ExportUtil();
            // This runs on the JavaFX application thread, not in a background task.
            exportUtil.exportAnlageC1(mainScene.getProject(), this.getOwner());
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, this.getOwner());
        }
    }

    // EXTRAS

    @FXML
    protected void handleReduceImageSizes() {
        try {
            LOGGER.info("About to reduce images");
            // The field is prefilled with 500000, which the user can accept or edit.
            TextInputDialog dialog = new TextInputDialog("500000");
            dialog.setTitle(resourceBundleHelper.getResourceString("dialog.bildgroesse"));
            dialog.setHeaderText(resourceBundleHelper.getResourceString("dialog.bildgroesse"));
            dialog.setContentText(resourceBundleHelper.getResourceString("dialog.bildgroesseMaximal") + ":");
            if (this.getOwner() != null) {
                dialog.initOwner(this.getOwner());
            }
            Optional<String> result = dialog.showAndWait();
            if (result.isPresent()) {
                String s = result.get().trim();
                // A non-numeric value, or one outside the int range, throws NumberFormatException.
                // The outer catch turns it into an alert. Zero and negative numbers are passed
                // through unchanged.
                int maxBytes = Integer.parseInt(s);
                LOGGER.info("Max Bytes: " + maxBytes);
                // Without a project, nothing is reduced and no information dialog is shown.
                if (mainScene.getProject() != null) {
                    // This runs on the JavaFX application thread, so the UI is blocked until every
                    // image has been processed.
                    int cnt = ImageUtil.reduceImage(mainScene.getProject(), maxBytes);
                    DialogUtil.showInformationDialog(resourceBundleHelper.getResourceString("dialog.bildgroesse"),
                            resourceBundleHelper.getResourceString("dialog.bildgroesse"),
                            cnt + " " + resourceBundleHelper.getResourceString("dialog.bildgroesseReduziert"), this.getOwner());
                }
            }
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, this.getOwner());
        }
    }

    @FXML
    protected void handleRemoveImages() {
        try {
            LOGGER.info("About to remove images");
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setHeaderText(resourceBundleHelper.getResourceString("dialog.bildloeschen"));
            alert.setContentText(resourceBundleHelper.getResourceString("dialog.bildloeschenFortfahren"));
            if (this.getOwner() != null) {
                alert.initOwner(this.getOwner());
            }
            Optional<ButtonType> result = alert.showAndWait();
            // Images are removed only after an explicit OK and only if a project is loaded. The
            // count is logged but not shown to the user.
            if (result.isPresent() && result.get() == ButtonType.OK && mainScene.getProject() != null) {
                int cnt = ImageUtil.removeAllImages(mainScene.getProject());
                LOGGER.info("Remove " + cnt + " images");
            }
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, this.getOwner());
        }
    }

    @FXML
    protected void handleMiscellaneous() {
        try {
            LOGGER.info("About to handle Miscellaneous");
            MiscellaneousUtil miscUtil = new MiscellaneousUtil();
            miscUtil.showDialog(mainScene.getProject(), this.getOwner());
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, this.getOwner());
        }
    }
    
    @FXML
    protected void handleExtended() {
        try {
            LOGGER.info("About to handle Extended");
            TabPane tabPane = new TabPane();
            // Tabs cannot be closed, so both tools stay reachable for as long as the window is
            // open.
            tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
            // XML
            Tab tabXML = new Tab("XML");
            tabPane.getTabs().add(tabXML);
            Button buttonXML = new Button("XML to Clipboard");
            buttonXML.setOnAction(event -> {
                _lambda$handleExtended$133(event);
            });
            tabXML.setContent(buttonXML);
            // Massbuchpositionen
            Tab tabMassbuchPositionen = new Tab("Massbuch");
            tabPane.getTabs().add(tabMassbuchPositionen);
            VBox vBox = new VBox();
            tabMassbuchPositionen.setContent(vBox);
            // Preview
            Button buttonPreview = new Button("Check Massbuch Kollisionen");
            vBox.getChildren().add(buttonPreview);
            buttonPreview.setOnAction(event -> {
                _lambda$handleExtended$134(event);
            });
            // Execute
            Button buttonExecute = new Button("Fix Massbuch Kollisionen");
            vBox.getChildren().add(buttonExecute);
            buttonExecute.setOnAction(event -> {
                _lambda$handleExtended$135(event);
            });
            StackPane secondaryLayout = new StackPane();
            secondaryLayout.getChildren().add(tabPane);
            // The window is 230 by 100 pixels.
            Scene secondScene = new Scene(secondaryLayout, 230, 100);
            // New window (Stage)
            Stage newWindow = new Stage();
            newWindow.setTitle("Extended Stage");
            newWindow.setScene(secondScene);
            // The window stays above the main window. Without an owner it opens at the platform's
            // default position.
            newWindow.setAlwaysOnTop(true);
            // Set position of second window, related to primary window.
            if (this.getOwner() != null) {
                // The window is placed 200 pixels right and 100 pixels down from the owner's
                // top-left corner.
                newWindow.setX(this.getOwner().getX() + 200);
                newWindow.setY(this.getOwner().getY() + 100);
            }
            newWindow.show();
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, this.getOwner());
        }
    }

    // DANGER ZONE
    
    @FXML
    protected void handleDangerEliminateAusschreibungEinheitspreis() {
        try {
            LOGGER.info("handleDangerEliminateAusschreibungEinheitspreis");
            Optional<ButtonType> result =
                    DialogUtil.showConfirmationDialog(resourceBundleHelper.getResourceString("dialog.loeschen"),
                            resourceBundleHelper.getResourceString("dialog.loeschenEinheitspreisAusschreibung"),
                            resourceBundleHelper.getResourceString("dialog.loeschenFortfahren"), this.getOwner());
            // The deletion runs only after an explicit OK. handleAccordion(true) follows only if
            // the deletion returns normally. If it throws, the catch shows the error instead.
            if (result.isPresent() && result.get() == ButtonType.OK) {
                ProjectUtil.doDeleteAusschreibungEinheitspreis(mainScene.getProject());
                handleAccordion(true);
            }
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, this.getOwner());
        }
    }

    @FXML
    protected void handleDangerEliminateAusschreibungMassenAll() {
        try {
            LOGGER.info("handleDangerEliminateAusschreibungMassenAll");
            Optional<ButtonType> result =
                    DialogUtil.showConfirmationDialog(resourceBundleHelper.getResourceString("dialog.loeschen"),
                            resourceBundleHelper.getResourceString("dialog.loeschenMassenAusschreibungAll"),
                            resourceBundleHelper.getResourceString("dialog.loeschenFortfahren"), this.getOwner());
            if (result.isPresent() && result.get() == ButtonType.OK) {
                ProjectUtil.doDeleteAusschreibungMassen(mainScene.getProject(), ProjectUtil.MASSEN_DELETE.ALL);
                handleAccordion(true);
            }
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, this.getOwner());
        }
    }

    @FXML
    protected void handleDangerEliminateAusschreibungMassen0() {
        try {
            LOGGER.info("handleDangerEliminateAusschreibungMassen0");
            Optional<ButtonType> result =
                    DialogUtil.showConfirmationDialog(resourceBundleHelper.getResourceString("dialog.loeschen"),
                            resourceBundleHelper.getResourceString("dialog.loeschenMassenAusschreibung0"),
                            resourceBundleHelper.getResourceString("dialog.loeschenFortfahren"), this.getOwner());
            if (result.isPresent() && result.get() == ButtonType.OK) {
                // The flow is the same as for ALL, but MENGE_0 is passed as the deletion mode.
                ProjectUtil.doDeleteAusschreibungMassen(mainScene.getProject(), ProjectUtil.MASSEN_DELETE.MENGE_0);
                handleAccordion(true);
            }
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, this.getOwner());
        }
    }
}
