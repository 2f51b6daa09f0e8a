package eu.beltelix.myava;

/**
 * Controller of the configuration window (ConfigurationLayout.fxml).
 */
public class ConfigurationLayoutController {

    /** Called when the window is closing; false keeps it open. */
    public boolean closing() {
        throw new UnsupportedOperationException("not written yet");
    }
}
