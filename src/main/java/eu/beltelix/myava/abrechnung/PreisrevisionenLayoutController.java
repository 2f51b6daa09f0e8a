package eu.beltelix.myava.abrechnung;

import eu.beltelix.myava.javafx.Cleanable;
import eu.beltelix.myava.util.cache.ProjectCache;

import javafx.stage.Window;

/**
 * Controller of the price revisions screen (Preisrevisionen).
 */
public class PreisrevisionenLayoutController implements Cleanable {

    private Window owner;

    public void setOwner(Window owner) {
        this.owner = owner;
    }

    public void updateData(ProjectCache projectCache) {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public void clean() {
        throw new UnsupportedOperationException("not written yet");
    }
}
