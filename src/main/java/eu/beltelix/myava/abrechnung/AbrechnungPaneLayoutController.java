package eu.beltelix.myava.abrechnung;

import eu.beltelix.myava.AbstractPaneLayoutController;
import eu.beltelix.myava.project._2017.Baufortschritt;
import eu.beltelix.myava.reports.PrintManager;

/**
 * Controller of the Abrechnung section pane (toolbar, printing).
 */
public class AbrechnungPaneLayoutController extends AbstractPaneLayoutController {

    /**
     * A Baufortschritt to choose, with its 1-based id; (null, null) stands for the open
     * (system) stage.
     */
    public record BaufortschrittWahl(Baufortschritt baufortschritt, Integer bfId) {

        /** The text shown in the choice. */
        @Override
        public String toString() {
            throw new UnsupportedOperationException("not written yet");
        }
    }

    public void handlePrintAbrechnung(PrintManager.PrintOptions printOptions, String initialFileName,
            boolean b1, boolean b2, boolean b3, boolean b4, boolean b5, PrintChoice printChoice) {
        throw new UnsupportedOperationException("not written yet");
    }
}
