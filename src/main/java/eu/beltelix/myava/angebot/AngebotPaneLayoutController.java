package eu.beltelix.myava.angebot;

import eu.beltelix.myava.AbstractPaneLayoutController;

/**
 * Controller of the Angebot section pane (toolbar).
 */
public class AngebotPaneLayoutController extends AbstractPaneLayoutController {
}
