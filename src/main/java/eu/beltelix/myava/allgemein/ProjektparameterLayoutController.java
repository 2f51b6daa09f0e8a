package eu.beltelix.myava.allgemein;

import eu.beltelix.myava.project._2017.Project;

/**
 * Controller of the project parameters tab (Projektparameter).
 */
public class ProjektparameterLayoutController {

    public void updateData(Project project) {
        throw new UnsupportedOperationException("not written yet");
    }
}
