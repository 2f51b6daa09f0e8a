package eu.beltelix.myava.variante;

import eu.beltelix.myava.project._2017.Project;

/**
 * Controller of the new-price log screen (Neupreisprotokolle).
 */
public class NeupreisProtokolleLayoutController {

    public void updateData(Project project) {
        throw new UnsupportedOperationException("not written yet");
    }
}
