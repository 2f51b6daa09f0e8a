package eu.beltelix.myava;

import eu.beltelix.myava.project._2017.RichtpreisVerzeichnis;

import java.util.Properties;
import java.util.ResourceBundle;

import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Controller of the price list browser (RichtpreiseLayout3.fxml). updateData is called off the FX thread.
 */
public class RichtpreiseLayout3Controller {

    private RichtpreisAddable leistungAddable;
    private boolean withAddOptions;
    private boolean forPreisanalyse;
    private Stage owner;

    public static ResourceBundle getResourceBundle() {
        return ResourceBundle.getBundle("eu/beltelix/myava/RichtpreiseLayout3");
    }

    /** Receiver of picked entries; null for none. */
    public void setLeistungAddable(RichtpreisAddable leistungAddable) {
        this.leistungAddable = leistungAddable;
    }

    /** withAddOptions: the receiver takes the add options (Kodex prefix, price analysis, sub-position). */
    public void setLeistungAddable(RichtpreisAddable leistungAddable, boolean withAddOptions) {
        this.leistungAddable = leistungAddable;
        this.withAddOptions = withAddOptions;
    }

    public void setForPreisanalyse(boolean forPreisanalyse) {
        this.forPreisanalyse = forPreisanalyse;
    }

    public void setOwner(Stage owner) {
        this.owner = owner;
    }

    public void updateData(RichtpreisVerzeichnis rpv, String hint) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void updateData(RichtpreisVerzeichnis rpv, String hint, Properties props) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Puts the view on the stage and shows it. */
    public void showStage(Stage stage, Window owner) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void doClose() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void hideDragAndDrop() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void avoidTreeView() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void setDividerPosition(int index, double position) {
        throw new UnsupportedOperationException("not written yet");
    }
}
