package eu.beltelix.myava;

import eu.beltelix.myava.beans.Leistung3;
import eu.beltelix.myava.beans.Preisanalyse2;
import eu.beltelix.myava.project._2017.Preisanalyse;

import java.util.List;
import java.util.Properties;

/**
 * Controller of the price analysis tab of a leaf position (PreisanalyseLayout.fxml).
 */
public class PreisanalyseLayoutController {

    /** Closes the price list windows this view opened. */
    public void cleanupRichtpreisEditors() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void updateData(Leistung3 l3, Preisanalyse2 defaults, Properties props, boolean viewOnly) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Shows the given price analyses; updateBetrag (may be null) runs after changes. */
    public void updateData(List<Preisanalyse> preisanalysen, Preisanalyse2 defaults, Properties props, Runnable updateBetrag) {
        throw new UnsupportedOperationException("not written yet");
    }
}
