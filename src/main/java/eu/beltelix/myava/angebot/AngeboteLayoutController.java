package eu.beltelix.myava.angebot;

import eu.beltelix.myava.javafx.Cleanable;
import eu.beltelix.myava.project._2017.Project;

import java.io.File;
import java.util.Properties;

import javafx.stage.Window;

/**
 * Controller of the offers screen (Angebote).
 */
public class AngeboteLayoutController implements Cleanable {

    private Window owner;

    public void setOwner(Window owner) {
        this.owner = owner;
    }

    /**
     * @param file the project file, may be null
     * @param propsTable the table settings of the project
     */
    public void updateData(Project project, File file, Properties propsTable) {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public void clean() {
        throw new UnsupportedOperationException("not written yet");
    }
}
