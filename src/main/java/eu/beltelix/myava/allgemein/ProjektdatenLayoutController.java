package eu.beltelix.myava.allgemein;

import eu.beltelix.myava.project._2017.Project;

/**
 * Controller of the project data screen (Projektdaten).
 */
public class ProjektdatenLayoutController {

    public void updateData(Project project) {
        throw new UnsupportedOperationException("not written yet");
    }
}
