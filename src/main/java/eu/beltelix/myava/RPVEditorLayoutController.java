package eu.beltelix.myava;

import eu.beltelix.myava.filelock.FileLock;
import eu.beltelix.myava.util.PreisanalyseUtil;
import eu.beltelix.myava.util.RichtpreisUtil;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.stage.Stage;

/**
 * Controller of the price list editor (RPVEditorLayout.fxml).
 */
public class RPVEditorLayoutController {

    private boolean newPositionNoNP;
    private PreisanalyseUtil.S_AGS_UG marktpreisErhebungDefaults;

    /** Lock state of the price list file at the URL. */
    public static FileLock.LockInformation isLocked(URL url) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static ResourceBundle getResourceBundle() {
        return ResourceBundle.getBundle("eu/beltelix/myava/RPVEditorLayout");
    }

    public void setDividerPosition(int index, double position) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setNewPositionNoNP(boolean newPositionNoNP) {
        this.newPositionNoNP = newPositionNoNP;
    }

    /** Defaults for new market price surveys; null for none. */
    public void setMarktpreisErhebungS_AGS_UG(PreisanalyseUtil.S_AGS_UG defaults) {
        this.marktpreisErhebungDefaults = defaults;
    }

    public void setAdditionalInformation(Stage sideStage, List<RichtpreisUtil.AdditionalRPV> additionalRPVs) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Loads and shows the price list; the stage set holds all open editor stages. */
    public void openURL(URL url, boolean readOnly, Stage stage, Set<Stage> openEditorStages) {
        throw new UnsupportedOperationException("not written yet");
    }
}
