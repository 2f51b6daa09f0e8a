package eu.beltelix.myava.ausschreibung;

import eu.beltelix.myava.javafx.Cleanable;
import eu.beltelix.myava.project._2017.Project;

import java.io.File;
import java.util.Properties;

import javafx.scene.layout.BorderPane;
import javafx.stage.Window;

/**
 * Controller of the building parts screen (Bauteile).
 */
public class BauteileLayoutController implements Cleanable {

    private Window owner;
    private BorderPane ownerParent;

    public void setOwner(Window owner) {
        this.owner = owner;
    }

    public void setOwnerParent(BorderPane ownerParent) {
        this.ownerParent = ownerParent;
    }

    /**
     * @param propsBauteilActive the active Bauteil, kept across visits
     * @param propsTable the table settings of the project
     */
    public void updateData(Project project, File file, Properties propsBauteilActive, Properties propsTable) {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public void clean() {
        throw new UnsupportedOperationException("not written yet");
    }
}
