package eu.beltelix.myava;
import eu.beltelix.myava.forms.FormsManager;
import eu.beltelix.myava.javafx.RangeDatePicker;
import eu.beltelix.myava.project._2017.MassbuchPosition;
import eu.beltelix.myava.project._2017.MasseBaufortschritt;
import eu.beltelix.myava.project._2017.MasseVariante;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.project._2017.Regieliste;
import eu.beltelix.myava.project._2017.Variante;
import eu.beltelix.myava.resource.LanguageResourceBundle;
import eu.beltelix.myava.resource.ResourceBundleHelper;
import eu.beltelix.myava.serdes.ProjectSerDes;
import eu.beltelix.myava.util.AbrechnungUtil;
import eu.beltelix.myava.util.BaufortschrittUtil;
import eu.beltelix.myava.util.ExportUtil;
import eu.beltelix.myava.util.FileChooserUtil;
import eu.beltelix.myava.util.LeistungPositionUtil;
import eu.beltelix.myava.util.MassbuchUtil;
import eu.beltelix.myava.util.ProjectUtil;
import eu.beltelix.myava.util.RegielisteUtil;
import eu.beltelix.myava.util.VarianteUtil;
import eu.beltelix.myava.util.gaeb.GAEB32_TYP;
import eu.beltelix.myava.util.gaeb.Gaeb32x81;
import eu.beltelix.myava.util.gaeb.Gaeb32x82;
import eu.beltelix.myava.util.rpv.OenormA2063;
import eu.beltelix.myava.util.rpv.XMLPwe;
import eu.beltelix.myava.variante.VariantePaneLayoutController;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.Dialog;
import javafx.scene.layout.BorderPane;
import org.controlsfx.control.PropertySheet;

/**
 * Controller for the main window layout. The FXML handlers here do file selection and dialogs on
 * the FX thread and run the longer imports and exports in daemon Tasks. Every failure is logged
 * and shown as an alert instead of being rethrown.
 */
public class MainLayoutController extends BorderPane implements Initializable
{
    private MainScene mainScene;
    private ResourceBundleHelper resourceBundleHelper;
    private static final Logger LOGGER = Logger.getLogger(MainLayoutController.class.getName());

    /**
     * Adds the imported Abrechnung masses to the open project and reports how many were added and
     * removed. Runs on the FX thread, since it ends with a UI refresh and a dialog. Properties
     * flagged with an issue error are skipped and not counted.
     */
    protected void doImportAbrechnungen(List<AbrechnungProperty> properties, ExportUtil.AktionBestehendeMassen aktionBM, LocalDate from, LocalDate to)
    {
        int cntRemoved = 0;
        // With Loeschen, existing Abrechnung masses in the from-to range are removed before
        // anything is added. The imported masses then replace them instead of adding to them. The
        // number removed is only reported in the final dialog.
        if (ExportUtil.AktionBestehendeMassen.Loeschen == aktionBM)
        {
            List<MasseBaufortschritt> removed = ProjectUtil.clearAbrechnungMassenInRange(mainScene.getProject(), from, to);
            cntRemoved = removed.size();
        }
        int cnt = 0;
        for (AbrechnungProperty abrechnungProperty : properties)
        {
            if (!abrechnungProperty.hasIssueError())
            {
                MassbuchPosition mbp;
                Integer weitervergabe;
                // A single candidate position is used directly, and the combo box then only
                // supplies an optional Weitervergabe. With several candidates the combo box
                // selection decides both the position and the Weitervergabe, so a selection must
                // exist here.
                if (abrechnungProperty.mbps.size() == 1)
                {
                    mbp = abrechnungProperty.mbps.getFirst();
                    weitervergabe = null;
                    if (abrechnungProperty.getComboBoxAuswahl() != null && abrechnungProperty.getComboBoxAuswahl().getSelectionModel() != null && abrechnungProperty.getComboBoxAuswahl().getSelectionModel().getSelectedItem() != null)
                    {
                        weitervergabe = ((MassbuchPositionAuswahl) abrechnungProperty.getComboBoxAuswahl().getSelectionModel().getSelectedItem()).weitervergabe;
                    }
                }
                else
                {
                    mbp = ((MassbuchPositionAuswahl) abrechnungProperty.getComboBoxAuswahl().getSelectionModel().getSelectedItem()).mbp;
                    weitervergabe = ((MassbuchPositionAuswahl) abrechnungProperty.getComboBoxAuswahl().getSelectionModel().getSelectedItem()).weitervergabe;
                }
                // Work on a deep copy so the open project never shares a MasseBaufortschritt
                // object with the imported project.
                MasseBaufortschritt mbf = ProjectSerDes.deepCopyJAXB(abrechnungProperty.mbf);
                // The copied mass keeps its Weitervergabe index only if that index is null or
                // points into the target position's Weitervergabe list. An index past the end is
                // replaced by the selected value, which may be null. With two entries in the
                // target, index 1 stays, while index 2 or 5 becomes the chosen value.
                if (mbf.getWeitervergabe() != null && mbf.getWeitervergabe() >= mbp.getWeitervergabe().size())
                {
                    mbf.setWeitervergabe(weitervergabe);
                }
                cnt++;
                mbp.getMasseBaufortschritt().add(mbf);
                // Re-sort after every insert so the list stays ordered even when several imported
                // masses land on the same MassbuchPosition.
                MassbuchUtil.sortMasseBaufortschritte(mbp.getMasseBaufortschritt());
            }
        }
        // Refresh the accordion only after all masses are in place.
        handleAccordion(true);
        DialogUtil.showInformationDialog(resourceBundleHelper.getResourceString("dlg.import.title"), resourceBundleHelper.getResourceString("dlg.import.title"), resourceBundleHelper.getResourceString("dlg.import.success", cnt, cntRemoved), getOwner());
    }

    PropertySheet getVariantePropertySheetFromTo(ExportUtil.ExportOptions exportOptions, Project projImport)
    {
        PropertySheet propertySheet = new PropertySheet();
        propertySheet.setModeSwitcherVisible(false);
        propertySheet.setSearchBoxVisible(false);
        propertySheet.setPropertyEditorFactory(new ExportUtil.ExportPropertyEditorFactory());

        Project.Abrechnung abrechnung = ProjectUtil.getAbrechnung(projImport);
        int currId = VarianteUtil.getCurrentVarianteId(abrechnung);
        List<Variante> varianten = abrechnung.getVariante();
        ExportUtil exportUtil = new ExportUtil();
        if (!exportOptions.containsKey("vonVarianteInkl"))
        {
            // The default range covers all variants, from the first one with id 0 to the last one
            // with the current variant id. getFirst and getLast throw if the imported Abrechnung
            // has no variants.
            exportOptions.put("VARIANTE_VON", new SimpleObjectProperty<>(new VariantePaneLayoutController.VarianteWahl(varianten.getFirst(), 0)));
        }
        // The same property object goes to the sheet item and stays in the map under VARIANTE_VON,
        // where the import task reads it.
        propertySheet.getItems().add(exportUtil.new ExportItem("vonVarianteInkl", exportOptions.get("VARIANTE_VON"), projImport));
        if (!exportOptions.containsKey("bisVarianteInkl"))
        {
            exportOptions.put("VARIANTE_BIS", new SimpleObjectProperty<>(new VariantePaneLayoutController.VarianteWahl(varianten.getLast(), currId)));
        }
        propertySheet.getItems().add(exportUtil.new ExportItem("bisVarianteInkl", exportOptions.get("VARIANTE_BIS"), projImport));
        return propertySheet;
    }

    PropertySheet getAbrechnungPropertySheetFromTo(ExportUtil.ExportOptions exportOptions)
    {
        PropertySheet propertySheet = new PropertySheet();
        propertySheet.setModeSwitcherVisible(false);
        propertySheet.setSearchBoxVisible(false);

        // Default dates come from the open project's progress masses, not from the file being
        // imported.
        RangeDatePicker.DateRange dr = BaufortschrittUtil.getMinMaxRange(mainScene.getProject());
        ExportUtil exportUtil = new ExportUtil();
        if (!exportOptions.containsKey("vonDatumInkl"))
        {
            exportOptions.put("DATUM_VON", new SimpleObjectProperty<>(dr.getInitialDate()));
        }
        propertySheet.getItems().add(exportUtil.new ExportItem("vonDatumInkl", exportOptions.get("DATUM_VON")));
        if (!exportOptions.containsKey("bisDatumInkl"))
        {
            exportOptions.put("DATUM_BIS", new SimpleObjectProperty<>(dr.getEndDate()));
        }
        propertySheet.getItems().add(exportUtil.new ExportItem("bisDatumInkl", exportOptions.get("DATUM_BIS")));
        return propertySheet;
    }

    @FXML
    protected void handleImportVarianteAvax()
    {
        try
        {
            LOGGER.info("About to start importing Avax Variante");
            File f = FileChooserUtil.getFileChooserAVAXExport(mainScene.getProjectFile()).showOpenDialog(getOwner());
            if (f != null)
            {
                // The stream is closed once the project is unmarshalled. The task only works on
                // the in-memory projImport.
                try (InputStream is = new FileInputStream(f))
                {
                    Project projImport = ProjectSerDes.unmarshalProject(is);

                    ExportUtil.ExportOptions exportOptions = new ExportUtil.ExportOptions();
                    PropertySheet propertySheet = getVariantePropertySheetFromTo(exportOptions, projImport);

                    Optional<ButtonType> result = showExportDialog(propertySheet);
                    if (result.isPresent() && result.get().getButtonData() == ButtonBar.ButtonData.OK_DONE)
                    {
                        Task<Void> task = new Task<>()
                        {

                            @Override
                            protected Void call()
                            {
                                // The range is read when the task runs, after the dialog has
                                // closed, so the values edited in the sheet are the ones used.
                                VariantePaneLayoutController.VarianteWahl from = (VariantePaneLayoutController.VarianteWahl) ((ObjectProperty<?>) exportOptions.get("VARIANTE_VON")).getValue();
                                VariantePaneLayoutController.VarianteWahl to = (VariantePaneLayoutController.VarianteWahl) ((ObjectProperty<?>) exportOptions.get("VARIANTE_BIS")).getValue();
                                Map<LeistungPositionUtil.LeistungUID, List<MasseVariante>> varianten = VarianteUtil.getMassenFromTo(ProjectUtil.getAbrechnung(projImport), from.vId, to.vId);
                                // Only collecting the masses happens on this worker thread. The
                                // import itself changes the project and the UI, so it is handed
                                // back to the FX thread.
                                Platform.runLater(() -> handleImportVarianten(varianten));
                                return null;
                            }


                            @Override
                            protected void failed()
                            {
                                LOGGER.warning("handleImportVarianteAvax() failed with " + getException());
                                DialogUtil.showAlertDialog(getException(), getOwner());
                            }
                        };
                        // Daemon thread, so a running import does not keep the JVM alive after the
                        // application window is closed.
                        Thread th = new Thread(task);
                        th.setDaemon(true);
                        th.start();
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Covers choosing and reading the file, unmarshalling and the dialog. Errors thrown
            // inside the task reach failed() instead.
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    @FXML
    protected void handleImportAbrechnungAvax()
    {
        try
        {
            LOGGER.info("About to start importing Avax Abrechnung");
            File f = FileChooserUtil.getFileChooserAVAXExport(mainScene.getProjectFile()).showOpenDialog(getOwner());

            if (f != null)
            {
                try (InputStream is = new FileInputStream(f))
                {
                    Project projImport = ProjectSerDes.unmarshalProject(is);
                    ExportUtil.ExportOptions exportOptions = new ExportUtil.ExportOptions();
                    PropertySheet propertySheet = getAbrechnungPropertySheetFromTo(exportOptions);
                    Optional<ButtonType> result = showExportDialog(propertySheet);
                    if (result.isPresent() && result.get().getButtonData() == ButtonBar.ButtonData.OK_DONE)
                    {

                        Task<Void> task = new Task<>()
                        {

                            @Override
                            protected Void call()
                            {
                                LocalDate from = (LocalDate) ((ObjectProperty<?>) exportOptions.get("DATUM_VON")).getValue();
                                LocalDate to = (LocalDate) ((ObjectProperty<?>) exportOptions.get("DATUM_BIS")).getValue();
                                Map<LeistungPositionUtil.LeistungUID, List<MasseBaufortschritt>> abrechnungen = AbrechnungUtil.getMassenFromTo(ProjectUtil.getAbrechnung(projImport),
                                        from, to);
                                // from and to are passed along so the later import works on the
                                // same range that was used to collect the masses.
                                Platform.runLater(() -> handleImportAbrechnungen(abrechnungen, from, to));
                                return null;
                            }


                            @Override
                            protected void failed()
                            {
                                LOGGER.warning("handleImportAbrechnungAvax() failed with " + getException());
                                DialogUtil.showAlertDialog(getException(), getOwner());
                            }
                        };
                        Thread th = new Thread(task);
                        th.setDaemon(true);
                        th.start();
                    }
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    @FXML
    protected void handleImportRegielistenAvax()
    {
        try
        {
            LOGGER.info("About to start importing Avax Regielisten");
            File f = FileChooserUtil.getFileChooserAVAXExport(mainScene.getProjectFile()).showOpenDialog(getOwner());
            if (f != null)
            {
                try (InputStream is = new FileInputStream(f))
                {
                    Project projImport = ProjectSerDes.unmarshalProject(is);

                    Project.Abrechnung abrechnungToImport = ProjectUtil.getAbrechnung(projImport);
                    Project.Abrechnung abrechnung = ProjectUtil.getAbrechnung(mainScene.getProject());
                    // Each Regieliste is moved into the open project as is, not copied. It first
                    // gets a new random id, so it does not keep the id it had in the source file.
                    for (Regieliste rl : abrechnungToImport.getRegieliste())
                    {
                        RegielisteUtil.setRandomID(rl);
                        abrechnung.getRegieliste().add(rl);
                    }
                    // Deferred with runLater, so the accordion is rebuilt after this handler has
                    // returned.
                    Platform.runLater(this::handleAccordion);
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    @FXML
    protected void handleExportExcel()
    {
        try
        {
            LOGGER.info("About to export Excel");
            ExportUtil exportUtil = new ExportUtil();
            exportUtil.exportExcel(mainScene.getProject());
        }
        catch (Exception e)
        {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    @FXML
    protected void handleExportXMLPwe()
    {
        try
        {
            LOGGER.info("About to export XML pwe");
            // The save dialog is shown without an owner window.
            File f = FileChooserUtil.getFileChooserXML(mainScene.getProjectFile()).showSaveDialog(null);
            if (f != null)
            {
                try (FileOutputStream fos = new FileOutputStream(f))
                {
                    XMLPwe.exportLeistungen(mainScene.getProject(), fos);
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    @FXML
    protected void handleExportGaeb32()
    {
        try
        {
            LOGGER.info("About to export Gaeb 3.2");
            // Only X81 and X82 are offered, with X81 preselected. An empty result means the dialog
            // was cancelled and nothing is exported.
            List<GAEB32_TYP> choices = new ArrayList<>(Arrays.asList(GAEB32_TYP.X81, GAEB32_TYP.X82));
            ChoiceDialog<GAEB32_TYP> dialog = new ChoiceDialog<>(choices.getFirst(), choices);
            dialog.setTitle("Gaeb 3.2");
            dialog.setHeaderText("Gaeb 3.2");
            dialog.setContentText("Wähle Export Typ:");

            if (getOwner() != null)
            {
                dialog.initOwner(getOwner());
            }
            Optional<GAEB32_TYP> result = dialog.showAndWait();
            if (result.isPresent())
            {
                if (result.get() == GAEB32_TYP.X81)
                {
                    File f = FileChooserUtil.getFileChooserX81(mainScene.getProjectFile()).showSaveDialog(null);
                    if (f != null)
                    {
                        try (FileOutputStream fos = new FileOutputStream(f))
                        {
                            Gaeb32x81.exportLeistungen(mainScene.getProject(), fos);
                        }
                    }
                }
                else if (result.get() == GAEB32_TYP.X82)
                {
                    File f = FileChooserUtil.getFileChooserX82(mainScene.getProjectFile()).showSaveDialog(null);
                    if (f != null)
                    {
                        try (FileOutputStream fos = new FileOutputStream(f))
                        {
                            Gaeb32x82.exportLeistungen(mainScene.getProject(), fos);
                        }
                    }
                }
                else
                {
                    throw new RuntimeException("TODO " + result.get());
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    @FXML
    protected void handleExportOenorm()
    {
        try
        {
            LOGGER.info("About to export ÖNORM");
            // Every LV_TYPE is offered, with the first one preselected. The chosen type is passed
            // on to the export.
            List<OenormA2063.LV_TYPE> choices = new ArrayList<>(Arrays.asList(OenormA2063.LV_TYPE.values()));
            ChoiceDialog<OenormA2063.LV_TYPE> dialog = new ChoiceDialog<>(choices.getFirst(), choices);
            dialog.setTitle("ÖNORM LV Typ");
            dialog.setHeaderText("ÖNORM LV Typ");
            dialog.setContentText("Wähle Export LV-Typ:");

            if (getOwner() != null)
            {
                dialog.initOwner(getOwner());
            }

            Optional<OenormA2063.LV_TYPE> result = dialog.showAndWait();
            if (result.isPresent())
            {
                File f = FileChooserUtil.getFileChooserONLV(mainScene.getProjectFile()).showSaveDialog(null);
                if (f != null)
                {
                    try (FileOutputStream fos = new FileOutputStream(f))
                    {
                        OenormA2063.exportLeistungen(mainScene.getProject(), result.get(), fos);
                    }
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    /**
     * Shows the given node in a modal OK/Cancel dialog and blocks until it is closed.
     */
    private Optional<ButtonType> showExportDialog(Node node)
    {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(resourceBundleHelper.getResourceString("dlg.export.title"));
        dialog.setHeaderText(resourceBundleHelper.getResourceString("dlg.export.headerText"));
        // Callers check for OK_DONE, so Cancel or closing the window counts as not confirmed.
        ButtonType previewButtonType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(previewButtonType, ButtonType.CANCEL);
        BorderPane borderPane = new BorderPane();
        borderPane.setCenter(node);
        dialog.getDialogPane().setContent(borderPane);

        if (getOwner() != null)
        {
            dialog.initOwner(getOwner());
        }
        return dialog.showAndWait();
    }

    @FXML
    protected void handleExportAbrechnungExcel()
    {
        try
        {
            LOGGER.info("About to export Excel Abrechnung");
            ExportUtil.ExportOptions exportOptions = new ExportUtil.ExportOptions();
            PropertySheet propertySheet = new PropertySheet();
            propertySheet.setModeSwitcherVisible(false);
            propertySheet.setSearchBoxVisible(false);

            RangeDatePicker.DateRange dr = BaufortschrittUtil.getMinMaxRange(mainScene.getProject());
            ExportUtil exportUtil = new ExportUtil();
            // Options are created fresh on each call, so the start date always begins at the first
            // date of the project's range.
            exportOptions.put("DATUM_VON", new SimpleObjectProperty<>(dr.getInitialDate()));
            propertySheet.getItems().add(exportUtil.new ExportItem("vonDatumInkl", exportOptions.get("DATUM_VON")));
            if (!exportOptions.containsKey("bisDatumInkl"))
            {
                exportOptions.put("DATUM_BIS", new SimpleObjectProperty<>(dr.getEndDate()));
            }
            propertySheet.getItems().add(exportUtil.new ExportItem("bisDatumInkl", exportOptions.get("DATUM_BIS")));

            Optional<ButtonType> result = showExportDialog(propertySheet);
            if (result.isPresent() && result.get().getButtonData() == ButtonBar.ButtonData.OK_DONE)
            {
                Task<Void> task = new Task<>()
                {
                    @Override
                    protected Void call() throws Exception
                    {
                        LocalDate from = (LocalDate) ((ObjectProperty<?>) exportOptions.get("DATUM_VON")).getValue();
                        LocalDate to = (LocalDate) ((ObjectProperty<?>) exportOptions.get("DATUM_BIS")).getValue();
                        String lang = "de";
                        Locale locale = LanguageResourceBundle.getLocalee();
                        // Only Locale.ITALY selects Italian forms. Every other locale gets German.
                        if (locale == Locale.ITALY)
                        {
                            lang = "it";
                        }
                        // Regular export for the chosen range, with the flag set to false.
                        FormsManager.exportAbrechnung(mainScene.getProject(), from, to, false, lang);
                        return null;
                    }

                    @Override
                    protected void failed()
                    {
                        LOGGER.warning("handleExportAbrechnungExcel() failed with " + getException());
                        DialogUtil.showAlertDialog(getException(), getOwner());
                    }
                };
                Thread th = new Thread(task);
                th.setDaemon(true);
                th.start();
            }
        }
        catch (Exception e)
        {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    @FXML
    protected void handleExportAbrechnungVorlageExcel()
    {
        try
        {
            LOGGER.info("About to export Abrechnung Vorlage Excel");
            Task<Void> task = new Task<>()
            {
                @Override
                protected Void call() throws Exception
                {
                    LocalDate now = LocalDate.now();
                    String lang = "de";
                    Locale locale = LanguageResourceBundle.getLocalee();
                    if (locale == Locale.ITALY)
                    {
                        lang = "it";
                    }
                    // Both dates are today, and the true flag selects the Vorlage export, so no
                    // range dialog is shown.
                    FormsManager.exportAbrechnung(mainScene.getProject(), now, now, true, lang);
                    return null;
                }

                @Override
                protected void failed()
                {
                    LOGGER.warning("handleExportAbrechnungVorlageExcel() failed with " + getException());
                    DialogUtil.showAlertDialog(getException(), getOwner());
                }
            };
            Thread th = new Thread(task);
            th.setDaemon(true);
            th.start();
        }
        catch (Exception e)
        {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

}
