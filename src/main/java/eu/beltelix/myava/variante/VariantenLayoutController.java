package eu.beltelix.myava.variante;

import eu.beltelix.myava.javafx.Cleanable;
import eu.beltelix.myava.project._2017.Project;

/**
 * Controller of the variants screen (create/approve Varianten).
 */
public class VariantenLayoutController implements Cleanable {

    public void updateData(Project project) {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public void clean() {
        throw new UnsupportedOperationException("not written yet");
    }
}
