package eu.beltelix.myava.ausschreibung;

import eu.beltelix.myava.project._2017.Project;

/**
 * Controller of the contract terms tab (Vertragsbedingungen).
 */
public class VertragsbedingungenLayoutController {

    public void updateData(Project project) {
        throw new UnsupportedOperationException("not written yet");
    }
}
