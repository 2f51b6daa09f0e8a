package eu.beltelix.myava;

import eu.beltelix.myava.beans.Leistung3;

import java.util.Properties;

/**
 * Controller of the unit price calculation of a leaf position (EinheitspreisBerechnungLayout.fxml).
 */
public class EinheitspreisBerechnungLayoutController {

    public void updateData(Leistung3 l3, Properties props, boolean viewOnly) {
        throw new UnsupportedOperationException("not written yet");
    }
}
