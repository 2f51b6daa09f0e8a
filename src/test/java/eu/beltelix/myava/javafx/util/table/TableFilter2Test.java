/*
 * Builds a three-row table on the FX thread, filters it by one column, resets all filters and then
 * completes a future with the sizes and the callback count. The test thread waits at most 10
 * seconds for that future and asserts on it.
 */
package eu.beltelix.myava.javafx.util.table;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.beltelix.myava.FxTest;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TableFilter2Test {

    @BeforeAll
    static void startToolkit() {
        FxTest.startToolkit();
    }

    @Test
    void columnFilterNarrowsTheTableAndResetShowsAll() throws Exception {
        CompletableFuture<List<Integer>> sizes = new CompletableFuture<>();
        // The table must be built and filtered on the FX application thread, so all the work
        // happens inside runLater.
        Platform.runLater(() -> {
            TableView<String[]> table = new TableView<>(FXCollections.observableArrayList(
                    new String[] {"01", "1"}, new String[] {"01.01", "2"}, new String[] {"02", "1"}));
            TableColumn<String[], String> level = new TableColumn<>("Ebene");
            level.setCellValueFactory(c -> new SimpleStringProperty(c.getValue()[1]));
            table.getColumns().add(level);
            // The counter sits in an array so that the lambda can increment it.
            int[] resets = {0};
            TableFilter2<String[]> filter = new TableFilter2<>(table, false);
            filter.setResetFilterCallable(() -> resets[0]++, level);
            // Clearing all values and then selecting "1" keeps rows 01 and 02, which gives the
            // expected 2.
            filter.unSelectAllValues(level);
            filter.selectValue(level, "1");
            filter.executeFilter();
            int filtered = table.getItems().size();
            // The reset must bring back all 3 rows and leave the backing list at 3. It must also
            // call the reset callback exactly once, which gives the 1.
            filter.resetAllFilters();
            sizes.complete(List.of(filtered, table.getItems().size(), filter.getBackingList().size(), resets[0]));
        });
        assertEquals(List.of(2, 3, 3, 1), sizes.get(10, TimeUnit.SECONDS));
    }
}
