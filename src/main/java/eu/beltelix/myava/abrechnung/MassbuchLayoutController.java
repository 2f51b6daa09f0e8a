package eu.beltelix.myava.abrechnung;

import eu.beltelix.myava.javafx.Cleanable;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.util.Properties;
import java.util.ResourceBundle;

import javafx.stage.Window;

/**
 * Controller of the quantity book (Massbuch).
 */
public class MassbuchLayoutController implements Cleanable {

    private Window owner;

    public static ResourceBundle getResourceBundle() {
        return ResourceBundle.getBundle("eu/beltelix/myava/abrechnung/MassbuchLayout");
    }

    public void setOwner(Window owner) {
        this.owner = owner;
    }

    /** Shows an information text above the book. */
    public void setInfo(String info) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * @param propsTable the table settings of the project
     * @param readOnly true when the book is closed (Endstand) or shows a copy
     */
    public void updateData(ProjectCache projectCache, Properties propsTable, boolean readOnly) {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public void clean() {
        throw new UnsupportedOperationException("not written yet");
    }
}
