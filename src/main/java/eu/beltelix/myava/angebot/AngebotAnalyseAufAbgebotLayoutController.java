package eu.beltelix.myava.angebot;

import eu.beltelix.myava.javafx.Cleanable;
import eu.beltelix.myava.project._2017.Project;

/**
 * Controller of the offer analysis by markup/discount (Auf-/Abgebot).
 */
public class AngebotAnalyseAufAbgebotLayoutController implements Cleanable {

    public void updateData(Project project) {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public void clean() {
        throw new UnsupportedOperationException("not written yet");
    }
}
