package eu.beltelix.myava.allgemein;

import eu.beltelix.myava.AbstractPaneLayoutController;

import java.util.List;

/**
 * Controller of the Allgemein section pane (toolbar and tips).
 */
public class AllgemeinPaneLayoutController extends AbstractPaneLayoutController {

    /** The tips of the section as HTML snippets. */
    public List<String> getAllTips() {
        throw new UnsupportedOperationException("not written yet");
    }
}
