package eu.beltelix.myava;

import eu.beltelix.myava.project._2017.Project;

/**
 * Controller of the quantity references view (MasseReferenzLayout.fxml).
 */
public class MasseReferenzLayoutController {

    public void updateData(Project project) {
        throw new UnsupportedOperationException("not written yet");
    }
}
