package eu.beltelix.myava.ausschreibung;

import eu.beltelix.myava.project._2017.Project;

/**
 * Controller of the project costs screen (Projektkosten).
 */
public class ProjektkostenLayoutController {

    public void updateData(Project project) {
        throw new UnsupportedOperationException("not written yet");
    }
}
