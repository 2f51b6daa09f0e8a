package eu.beltelix.myava.ausschreibung;

import eu.beltelix.myava.MassenUpdatable;
import eu.beltelix.myava.beans.Position3;
import eu.beltelix.myava.project._2017.Project;

import javafx.scene.Node;

/**
 * Controller of the property sheets of a position's details.
 */
public class LeistungDetailsLayoutController {

    /** What the details show. */
    public enum DetailsType {
        /** Only the Gruppe assignment. */
        GRUPPEN_ONLY
    }

    /** The editor of the Kodex, null while none is shown. */
    Node kodexEditor;

    /** Characters not allowed in the Kodex; null = no restriction. */
    private String forbiddenChars;

    public void setForbiddenChars(String forbiddenChars) {
        this.forbiddenChars = forbiddenChars;
    }

    /**
     * Shows the details of row (null = none) and edits its position in place.
     *
     * @param project may be null
     * @param massenUpdatable told about changed quantities, may be null
     */
    public void updateDetails(Position3 row, Project project, boolean viewOnly, MassenUpdatable massenUpdatable) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void updateDetails(Position3 row, Project project, boolean viewOnly, MassenUpdatable massenUpdatable,
            DetailsType detailsType) {
        throw new UnsupportedOperationException("not written yet");
    }
}
