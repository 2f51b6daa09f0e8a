/*
 * Prints the Abrechnung of the pane's project to a PDF the user picks, using the project, window
 * and file inherited from AbstractPaneLayoutController. handlePrintBaufortschritt offers every
 * progress stage plus the open one in a dialog. It then stores the choice and the titles in
 * PrintOptions and hands them to handlePrintAbrechnung. That method reads the choice back from the
 * options, builds a copy of the project limited to the stage when needed, and then fills the
 * report parameters and beans through PrintManager before writing the file.
 */
package eu.beltelix.myava.abrechnung;

import eu.beltelix.myava.AbstractPaneLayoutController;
import eu.beltelix.myava.DialogUtil;
import eu.beltelix.myava.Language;
import eu.beltelix.myava.project._2017.Baufortschritt;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.reports.MassenAbrechnungBean;
import eu.beltelix.myava.reports.PrintManager;
import eu.beltelix.myava.resource.LanguageResourceBundle;
import eu.beltelix.myava.util.BaufortschrittUtil;
import eu.beltelix.myava.util.FileChooserUtil;
import eu.beltelix.myava.util.ProjectUtil;
import eu.beltelix.myava.util.TimeUtil;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.scene.control.ChoiceDialog;
import javafx.stage.FileChooser;

/**
 * Controller of the Abrechnung section pane (toolbar, printing).
 */
public class AbrechnungPaneLayoutController extends AbstractPaneLayoutController {

    @FXML
    ResourceBundle resources;

    /**
     * A Baufortschritt to choose, with its 1-based id; (null, null) stands for the open
     * (system) stage.
     */
    public record BaufortschrittWahl(Baufortschritt baufortschritt, Integer bfId) {

        /** The text shown in the choice. */
        @Override
        public String toString() {
            // The Italian texts are used only when the current locale is the Locale.ITALY
            // constant; every other locale gets German.
            boolean it = LanguageResourceBundle.getLocalee() == Locale.ITALY;
            if (baufortschritt == null) {
                return it ? "Stato avanzamento lavori aperto" : "Offener Baufortschritt";
            }
            // With bfId 2 and a date set, the text is "2. Baufortschritt" followed by the date in
            // LocalDate's ISO form in brackets. Without a date, the bracket is left out.
            return bfId + ". " + (it ? "Stato avanzamento lavori" : "Baufortschritt")
                    + (baufortschritt.getDatum() == null ? "" : " (" + TimeUtil.toLocalDate(baufortschritt.getDatum()) + ")");
        }
    }

    /** Prints the Baufortschritt the user chooses, summed up per position, with unit prices and amounts. */
    @FXML
    void handlePrintBaufortschritt() {
        Project.Abrechnung abrechnung = ProjectUtil.getAbrechnung(project);
        List<BaufortschrittWahl> choices = new ArrayList<>();
        // Each stage is listed with the 1-based id that BaufortschrittUtil works out for it within
        // the Abrechnung.
        for (Baufortschritt bf : abrechnung.getBaufortschritt()) {
            choices.add(new BaufortschrittWahl(bf, BaufortschrittUtil.getBaufortschrittId(abrechnung, bf)));
        }
        // The open stage always comes last, so the list is never empty and getFirst below is safe
        // even when there are no stages.
        choices.add(new BaufortschrittWahl(null, null));
        ChoiceDialog<BaufortschrittWahl> dialog = new ChoiceDialog<>(choices.getFirst(), choices);
        dialog.initOwner(window);
        dialog.setHeaderText(resources.getString("lbl.baufortschrittWaehlen"));
        dialog.showAndWait().ifPresent(wahl -> {
            PrintManager.PrintOptions printOptions = new PrintManager.PrintOptions();
            // Both titles are set, one for each language of the bilingual report; the open stage
            // gets a title without a number.
            printOptions.put(PrintManager.PrintOptionsKey.TITLE_DE, new SimpleObjectProperty<>(wahl.bfId() == null
                    ? "Offener Baufortschritt" : wahl.bfId() + ". Baufortschritt"));
            printOptions.put(PrintManager.PrintOptionsKey.TITLE_IT, new SimpleObjectProperty<>(wahl.bfId() == null
                    ? "Stato avanzamento lavori aperto" : wahl.bfId() + ". Stato avanzamento lavori"));
            printOptions.put(PrintManager.PrintOptionsKey.WITH_EINHEITSPREIS, new SimpleObjectProperty<>(Boolean.TRUE));
            printOptions.put(PrintManager.PrintOptionsKey.WITH_GESAMTBETRAG, new SimpleObjectProperty<>(Boolean.TRUE));
            // The choice travels inside the options, because handlePrintAbrechnung reads it from
            // there to decide what to print.
            printOptions.put(PrintManager.PrintOptionsKey.ABRECHNUNG_BAUFORTSCHRITT, new SimpleObjectProperty<>(wahl));
            // This call sums up per position, turns the other flags off and passes no print
            // choice, so the chosen stage decides the content.
            handlePrintAbrechnung(printOptions, PrintManager.getFileName(project, "de", "Baufortschritt"), true, false, false,
                    false, false, null);
        });
    }

    /**
     * Writes the billing as a PDF to a file the user picks. With the filter's print choice the
     * project this pane was given (the filtered copy) is printed as it is; otherwise the chosen
     * Baufortschritt of it. summingUp gives one row per position instead of one per quantity line.
     */
    public void handlePrintAbrechnung(PrintManager.PrintOptions printOptions, String initialFileName,
            boolean summingUp, boolean b2, boolean b3, boolean b4, boolean b5, PrintChoice printChoice) {
        try {
            // The chooser starts from the current project file.
            FileChooser fileChooser = FileChooserUtil.getFileChooserPDF(file);
            // ".pdf" is added unless the name already ends with it in any case: "Abrechnung"
            // becomes "Abrechnung.pdf", while "x.PDF" is kept as it is.
            fileChooser.setInitialFileName(initialFileName.toLowerCase().endsWith(".pdf") ? initialFileName : initialFileName + ".pdf");
            File pdf = fileChooser.showSaveDialog(window);
            // The user cancelled, so nothing is printed.
            if (pdf == null) {
                return;
            }
            ObjectProperty<?> wahlProperty = printOptions.get(PrintManager.PrintOptionsKey.ABRECHNUNG_BAUFORTSCHRITT);
            BaufortschrittWahl wahl = wahlProperty == null ? null : (BaufortschrittWahl) wahlProperty.get();
            // With the filter print choice, or with no stage in the options, the pane's project is
            // printed unchanged. Otherwise a copy holding only the chosen stage is built from a
            // fresh ProjectCache.
            Project toPrint = printChoice == PrintChoice.ABRECHNUNG_BAUFORTSCHRITT_FILTER || wahl == null ? project
                    : BaufortschrittUtil.getProjectCopyForBaufortschritt(new ProjectCache(project), wahl.baufortschritt(), false);
            // The report is always German first and Italian second.
            Map<String, Object> parameters = PrintManager.getDefaultParameters(toPrint, printOptions, Language.Language1.Deutsch,
                    Language.Language2.Italienisch);
            // The print options are turned into plain flags through isSet. The caller's b2–b5 and
            // summingUp pass through unchanged, and they decide how the rows are grouped.
            List<MassenAbrechnungBean> beans = PrintManager.prepareAbrechnung0(parameters, new ProjectCache(toPrint), null, summingUp,
                    b2, b3, b4, null, Language.Language1.Deutsch, Language.Language2.Italienisch, isSet(printOptions,
                            PrintManager.PrintOptionsKey.WITH_EINHEITSPREIS), isSet(printOptions, PrintManager.PrintOptionsKey.WITH_GESAMTBETRAG),
                    isSet(printOptions, PrintManager.PrintOptionsKey.WITH_MASSENBERECHNUNG),
                    isSet(printOptions, PrintManager.PrintOptionsKey.ABRECHNUNG_AUFMASSDATUM),
                    isSet(printOptions, PrintManager.PrintOptionsKey.ABRECHNUNG_ZUSAMMENFASSUNG),
                    isSet(printOptions, PrintManager.PrintOptionsKey.WITH_REGIELISTEN), b5, false, false, null, null);
            PrintManager.printAbrechnung(parameters, beans, pdf);
        } catch (Exception e) {
            // Any failure while building or writing the report is shown to the user as an alert in
            // the pane's window.
            DialogUtil.showAlertDialog(e, window);
        }
    }

    /**
     * A missing key, an empty property or any value other than Boolean.TRUE all count as not set.
     */
    private static boolean isSet(PrintManager.PrintOptions printOptions, PrintManager.PrintOptionsKey key) {
        return printOptions.get(key) != null && Boolean.TRUE.equals(printOptions.get(key).get());
    }
}
