package eu.beltelix.myava.ausschreibung;

import eu.beltelix.myava.project._2017.Project;

/**
 * Controller of the labour share tab (Lohnkostenanteil).
 */
public class LohnkostenanteilLayoutController {

    public void updateData(Project project) {
        throw new UnsupportedOperationException("not written yet");
    }
}
