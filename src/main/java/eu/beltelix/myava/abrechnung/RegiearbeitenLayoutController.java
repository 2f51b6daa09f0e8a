package eu.beltelix.myava.abrechnung;

import eu.beltelix.myava.project._2017.Project;

import java.util.Properties;

import javafx.scene.layout.BorderPane;
import javafx.stage.Window;

/**
 * Controller of the day-work lists screen (Regiearbeiten).
 */
public class RegiearbeitenLayoutController {

    private Window owner;
    private BorderPane ownerParent;

    public void setOwner(Window owner) {
        this.owner = owner;
    }

    public void setOwnerParent(BorderPane ownerParent) {
        this.ownerParent = ownerParent;
    }

    /** @param propsTable the table settings of the project */
    public void updateData(Project project, Properties propsTable) {
        throw new UnsupportedOperationException("not written yet");
    }
}
