/*
 * Toolbar actions of the Ausschreibung section that print the tender in German or Italian. They
 * use the project, file and window this pane holds from its base class.
 */
package eu.beltelix.myava.ausschreibung;

import eu.beltelix.myava.AbstractPaneLayoutController;
import eu.beltelix.myava.DialogUtil;
import eu.beltelix.myava.reports.PrintManager;
import eu.beltelix.myava.util.FileChooserUtil;

import java.io.File;

import javafx.fxml.FXML;

/**
 * Controller of the Ausschreibung section pane (toolbar).
 */
public class AusschreibungPaneLayoutController extends AbstractPaneLayoutController {

    @FXML
    private void handlePrintAusschreibungDe() {
        printAusschreibung("de");
    }

    @FXML
    private void handlePrintAusschreibungIt() {
        printAusschreibung("it");
    }

    /** Writes the project this pane was last given (the filtered one in the summary) as a PDF the user picks. */
    private void printAusschreibung(String lang) {
        // The chooser starts from the project file. A cancelled dialog returns null and nothing is
        // written.
        File pdf = FileChooserUtil.getFileChooserPDF(file).showSaveDialog(window);
        if (pdf != null) {
            try {
                PrintManager.printAusschreibung(project, pdf, lang);
            } catch (Exception e) {
                // Failures while printing are shown in an alert over the window and not rethrown.
                DialogUtil.showAlertDialog(e, window);
            }
        }
    }
}
