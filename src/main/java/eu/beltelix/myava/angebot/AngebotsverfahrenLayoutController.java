package eu.beltelix.myava.angebot;

import eu.beltelix.myava.project._2017.Project;

/**
 * Controller of the tender procedure tab (Angebotsverfahren).
 */
public class AngebotsverfahrenLayoutController {

    public void updateData(Project project) {
        throw new UnsupportedOperationException("not written yet");
    }
}
