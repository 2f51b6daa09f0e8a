/*
 * Toolbar actions of the Angebot section that print the offer comparison in German or Italian.
 * They use the project, file and window this pane holds from its base class.
 */
package eu.beltelix.myava.angebot;

import eu.beltelix.myava.AbstractPaneLayoutController;
import eu.beltelix.myava.DialogUtil;
import eu.beltelix.myava.reports.PrintManager;
import eu.beltelix.myava.util.FileChooserUtil;

import java.io.File;

import javafx.fxml.FXML;

/**
 * Controller of the Angebot section pane (toolbar).
 */
public class AngebotPaneLayoutController extends AbstractPaneLayoutController {

    @FXML
    private void handlePrintAngebotDe() {
        printAngebot("de");
    }

    @FXML
    private void handlePrintAngebotIt() {
        printAngebot("it");
    }

    /** Writes the comparison of the project this pane was last given (the filtered one in Vergleichen) as a PDF the user picks. */
    private void printAngebot(String lang) {
        // The chooser starts from the project file. A cancelled dialog returns null and nothing is
        // printed.
        File pdf = FileChooserUtil.getFileChooserPDF(file).showSaveDialog(window);
        if (pdf != null) {
            try {
                PrintManager.printAngebotVergleich(project, pdf, lang);
            } catch (Exception e) {
                // Any printing failure is shown in an alert over the window instead of
                // propagating.
                DialogUtil.showAlertDialog(e, window);
            }
        }
    }
}
