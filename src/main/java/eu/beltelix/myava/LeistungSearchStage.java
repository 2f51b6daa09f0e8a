package eu.beltelix.myava;

import eu.beltelix.myava.beans.Leistung3;
import eu.beltelix.myava.project._2017.Information;

import java.util.List;

import javafx.scene.control.TableView;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Search window over the rows of a position table; hits are selected in the table.
 */
public class LeistungSearchStage<T extends Leistung3> extends Stage {

    public void handleButtonSearch(List<T> rows, TableView<T> table, Window owner, Information information) {
        throw new UnsupportedOperationException("not written yet");
    }
}
