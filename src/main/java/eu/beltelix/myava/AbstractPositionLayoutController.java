package eu.beltelix.myava;

import eu.beltelix.myava.beans.Leistung3;
import eu.beltelix.myava.resource.ResourceBundleHelper;
import eu.beltelix.myava.util.cache.ProjectCache;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.TableView;
import javafx.stage.Window;

/**
 * Base of the position table controllers (bill of quantities, new prices).
 */
public abstract class AbstractPositionLayoutController<T extends Leistung3> {

    protected ResourceBundleHelper resourceBundleHelper;

    protected abstract Window getOwner();

    protected abstract void updateDetails(T row);

    protected abstract ProjectCache getProjectCache();

    /** Adds the price analysis submenu to the row context menu of the table. */
    public void addPreisanalyseContextMenu(ContextMenu contextMenu, TableView<T> table) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Adds the market price survey submenu to the row context menu of the table. */
    public void addMarktpreisErhebungContextMenu(ContextMenu contextMenu, TableView<T> table) {
        throw new UnsupportedOperationException("not written yet");
    }
}
