package eu.beltelix.myava.allgemein;

import eu.beltelix.myava.project._2017.Project;

/**
 * Controller of the grouping screen (Gruppierung).
 */
public class GruppierungLayoutController {

    public void updateData(Project project) {
        throw new UnsupportedOperationException("not written yet");
    }
}
