package eu.beltelix.myava.ausschreibung;

import eu.beltelix.myava.beans.Position3;

/**
 * Controller of the long texts DE/IT (Langtext) of a position.
 */
public class LeistungTextLayoutController {

    /** Shows the texts of row (null = none) and edits them in place. */
    public void updateText(Position3 row, boolean viewOnly) {
        throw new UnsupportedOperationException("not written yet");
    }
}
