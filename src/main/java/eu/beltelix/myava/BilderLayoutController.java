package eu.beltelix.myava;

import java.util.List;

/**
 * Controller of the pictures tab of a position (BilderLayout.fxml).
 */
public class BilderLayoutController {

    public void updateBilder(List<byte[]> bilder) {
        throw new UnsupportedOperationException("not written yet");
    }
}
