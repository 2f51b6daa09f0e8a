/*
 * Tests the price list browser in two ways. It is opened from the main window's handler with a
 * bundled list, and it is loaded straight from its FXML with a recording receiver. Rows load after
 * the window shows, so both tests poll with waitFor before asserting. The second test checks the
 * order of the entries passed to the receiver, the options they carry, and what the copy button
 * leaves on the clipboard. waitFor is also used by the editor test.
 */
package eu.beltelix.myava;

import static eu.beltelix.myava.FxTest.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.beltelix.myava.project._2017.RichtpreisVerzeichnis;
import eu.beltelix.myava.util.ClipboardUtil;
import eu.beltelix.myava.util.RichtpreisUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The price list browser: a built-in list opened from the Richtpreise menu's handler, searched,
 * and entries picked into a receiver and copied to the clipboard.
 */
class RichtpreiseLayout3ControllerTest {

    @BeforeAll
    static void startToolkit() {
        FxTest.startToolkit();
    }

    @Test
    void builtInListOpensReadOnlyAndIsSearched() throws Exception {
        Resources.RichtpreisResource rpr = Resources.RICHTPREISE_PROVINZ_BZ.getFirst();
        MainScene main = onFx(() -> {
            MainScene mainScene = FxTest.showWindow();
            // With the flag true, the list opens in the browser rather than the editor, as the
            // hidden add button shows.
            mainScene.getController().handleRPVEditor(rpr.url(), true, rpr.toString());
            return mainScene;
        });
        Stage browser = onFx(() -> (Stage) Window.getWindows().stream()
                .filter(w -> w instanceof Stage s && s.getTitle() != null && s.getTitle().endsWith(rpr.toString())).findFirst().orElseThrow());
        TableView<?> table = (TableView<?>) browser.getScene().lookup("#tableView");
        // The bundled list has five rows, which only appear once loading ends, so the count is
        // polled instead of read at once.
        waitFor(() -> table.getItems().size() == 5);
        assertFalse(browser.getScene().lookup("#buttonAdd").isVisible());

        onFx(() -> {
            ((TextField) browser.getScene().lookup("#textFieldSearch")).setText("bagger");
            return null;
        });
        assertEquals(1, table.getItems().size());
        onFx(() -> {
            browser.close();
            main.getStage().close();
            return null;
        });
    }

    /**
     * Records one receiver call: the id of the parent the entry goes under, the entry's own id,
     * and the options passed with it.
     */
    record Added(String parentId, String id, RichtpreisAddable.Options options) {
    }

    @Test
    void pickedEntriesReachTheReceiverAfterTheirCategoriesAndCopyGoesToTheClipboard() throws Exception {
        List<Added> added = new ArrayList<>();
        // Loaded with the browser's own resource bundle, so the test does not need the main window
        // and can attach its own receiver.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/eu/beltelix/myava/RichtpreiseLayout3.fxml"),
                RichtpreiseLayout3Controller.getResourceBundle());
        Parent root = onFx(loader::load);
        RichtpreiseLayout3Controller controller = loader.getController();
        // Every entry the add button passes on is recorded in the list, in call order.
        controller.setLeistungAddable((parentId, parent, rp, options) -> added.add(new Added(parentId, rp.getId(), options)));
        RichtpreisVerzeichnis rpv = RichtpreisUtil.loadRichtpreisReadOnly(Resources.RICHTPREISE_PROVINZ_BZ.getFirst().url());
        controller.updateData(rpv, "BZ");
        Stage stage = onFx(Stage::new);
        Scene scene = onFx(() -> {
            stage.setScene(new Scene(root));
            controller.showStage(stage, null);
            return stage.getScene();
        });
        TableView<?> table = (TableView<?>) scene.lookup("#tableView");
        waitFor(() -> table.getItems().size() == 5);

        onFx(() -> {
            ((CheckBox) scene.lookup("#checkBoxCurrentGroups")).setSelected(true);
            // The first two rows are selected. The receiver gets their two ancestor categories
            // first: 01 without a parent, then 01 under 01. After those come 010 and 020 under
            // 01.01.
            table.getSelectionModel().selectIndices(0, 1);
            ((Button) scene.lookup("#buttonAdd")).fire();
            ((Button) scene.lookup("#buttonCopy")).fire();
            return null;
        });
        assertEquals(List.of("null/01", "01/01", "01.01/010", "01.01/020"),
                added.stream().map(a -> a.parentId() + "/" + a.id()).toList());
        // Index 2 is the first picked entry, 010. Its parent is 01.01, and the parent of that
        // parent is category 01.
        Added entry = added.get(2);
        assertTrue(entry.options().useCurrentGroups());
        assertNotNull(entry.options().metaInformation());
        assertEquals("01", entry.options().parentOfParent().getId());

        // The clipboard holds the same four entries, in the same order as the receiver got them.
        List<ClipboardUtil.ParentIdRichtpreis> copied = onFx(ClipboardUtil::importRichtpreise);
        assertEquals(List.of("null/01", "01/01", "01.01/010", "01.01/020"),
                copied.stream().map(c -> c.parentId + "/" + c.richtpreis.getId()).toList());
        // compareTo ignores scale, so a price stored as 8.5 or 8.50 both pass.
        assertEquals(0, new java.math.BigDecimal("8.50").compareTo(copied.getLast().richtpreis.getEinheitspreis()));
        assertNotNull(onFx(ClipboardUtil::importRichtpreiseMetaInformation));
        onFx(() -> {
            // Closing through the controller must hide the stage it was shown in.
            controller.doClose();
            return null;
        });
        assertFalse(stage.isShowing());
    }

    /**
     * Checks the condition on the FX thread up to 100 times, 100 ms apart, so about ten seconds.
     * It returns at the first true result and fails with an AssertionError if none comes.
     */
    static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (onFx(condition::getAsBoolean)) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("condition not met");
    }
}
