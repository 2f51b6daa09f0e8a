package eu.beltelix.myava.ausschreibung;

import eu.beltelix.myava.AbstractPaneLayoutController;

/**
 * Controller of the Ausschreibung section pane (toolbar).
 */
public class AusschreibungPaneLayoutController extends AbstractPaneLayoutController {
}
