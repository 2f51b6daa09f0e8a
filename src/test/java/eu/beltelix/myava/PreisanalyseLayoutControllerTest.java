/*
 * Tests the Preisanalyse tab of a new-price position built with neupreis from
 * MarktpreisErhebungLayoutControllerTest. Two tests load the FXML themselves and bind it through
 * updateData, one headless and one on a shown stage for cell editing. The third opens a whole main
 * window and reaches the analysis through a row's context menu in the Leistungen table. Row
 * changes write through to the position's unit price and its Preisanalyse list, and the assertions
 * read both the Leistung3 and the underlying LeistungPosition.
 */
package eu.beltelix.myava;

import static eu.beltelix.myava.FxTest.onFx;
import static eu.beltelix.myava.MarktpreisErhebungLayoutControllerTest.neupreis;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import eu.beltelix.myava.beans.Leistung3;
import eu.beltelix.myava.beans.Preisanalyse2;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.math.BigDecimal;
import java.util.ResourceBundle;

import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Menu;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The "Preisanalyse" tab of a new-price position, loaded as LeistungLayout3Controller loads it.
 */
class PreisanalyseLayoutControllerTest {

    @BeforeAll
    static void startToolkit() {
        FxTest.startToolkit();
    }

    @Test
    void analysisRowsAddUpToTheUnitPrice() throws Exception {
        Project project = new Project();
        Leistung3 l3 = neupreis(project, "01");
        onFx(() -> {
            FXMLLoader loader = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/PreisanalyseLayout.fxml"),
                    ResourceBundle.getBundle("eu/beltelix/myava/PreisanalyseLayout"));
            loader.load();
            PreisanalyseLayoutController c = loader.getController();
            // The defaults for new rows come from a fresh ProjectCache over the same project.
            c.updateData(l3, new ProjectCache(project).getPreisanalyseDefaults(), null, false);
            c.handlePreisanalysePlus();
            c.handlePreisanalysePlus();
            Preisanalyse2 lohn = c.tblPreisanalyse.getItems().get(0);
            // The quantity is text in German decimal format: 2,5 × 30 = 75, and the second row's
            // 12.40 brings the unit price to 87.40. That total is kept on the bean and on the
            // position alike.
            lohn.masseProperty().set("2,5");
            lohn.einheitspreisProperty().set(new BigDecimal("30"));
            c.tblPreisanalyse.getItems().get(1).einheitspreisProperty().set(new BigDecimal("12.40"));
            assertEquals(new BigDecimal("87.40"), l3.getEinheitspreis());
            assertEquals(new BigDecimal("87.40"), l3.l.getEinheitspreis());
            assertEquals("2,5", l3.l.getPreisanalyse().getFirst().getMasse());

            c.tblPreisanalyse.getSelectionModel().clearAndSelect(1);
            // Removing the selected second row leaves 2,5 × 30 = 75.00 as the unit price.
            c.handlePreisanalyseMinus();
            assertEquals(1, l3.l.getPreisanalyse().size());
            assertEquals(new BigDecimal("75.00"), l3.getEinheitspreis());

            // Passing true makes the tab read-only, so the table stops being editable.
            c.updateData(l3, null, null, true);
            assertFalse(c.tblPreisanalyse.isEditable());
            return null;
        });
    }

    @Test
    void analysisRowIsMadeFromThePositionThroughTheContextMenu() throws Exception {
        Project project = new Project();
        Leistung3 l3 = neupreis(project, "01");
        l3.l.setEinheitspreis(new BigDecimal("12.50"));
        MainScene window = FxTest.openWindow(project);
        onFx(() -> {
            window.getController().handleNavAusschreibungLeistungen();
            return null;
        });
        // An empty FX pass lets work queued by the navigation run before the table is searched.
        onFx(() -> null);
        onFx(() -> {
            TableView<?> table = (TableView<?>) window.getStage().getScene().lookup("#tblLeistungsverzeichnis");
            table.getSelectionModel().clearAndSelect(0);
            // CSS and layout are applied so the table creates its row cells. The row for index 0
            // is then found among them to reach its context menu.
            table.applyCss();
            table.layout();
            TableRow<?> row = (TableRow<?>) table.lookupAll(".table-row-cell").stream().filter(n -> ((TableRow<?>) n).getIndex() == 0).findFirst().orElseThrow();
            Menu menu = (Menu) row.getContextMenu().getItems().stream().filter(mi -> "Preisanalyse".equals(mi.getText())).findFirst().orElseThrow();
            // The first item of the Preisanalyse submenu makes one analysis row from the position,
            // with quantity 1 and the position's unit price of 12.50.
            menu.getItems().getFirst().fire();
            assertEquals(1, l3.l.getPreisanalyse().size());
            assertEquals("1", l3.l.getPreisanalyse().getFirst().getMasse());
            assertEquals(new BigDecimal("12.50"), l3.l.getPreisanalyse().getFirst().getEinheitspreis());
            return null;
        });
    }

    @Test
    void tabInTheUnitColumnEditsTheNextCell() throws Exception {
        Project project = new Project();
        Leistung3 l3 = neupreis(project, "01");
        PreisanalyseLayoutController c = onFx(() -> {
            FXMLLoader loader = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/PreisanalyseLayout.fxml"),
                    ResourceBundle.getBundle("eu/beltelix/myava/PreisanalyseLayout"));
            Stage stage = new Stage();
            // A shown stage gives the table real cells, which both edit and the combo-box lookup
            // need.
            stage.setScene(new Scene(loader.<Parent>load(), 1400, 400));
            stage.show();
            PreisanalyseLayoutController controller = loader.getController();
            controller.updateData(l3, null, null, false);
            controller.handlePreisanalysePlus();
            return controller;
        });
        onFx(() -> {
            c.tblPreisanalyse.layout();
            c.tblPreisanalyse.edit(0, c.colMasseinheitDe);
            ComboBox<?> comboBox = (ComboBox<?>) c.tblPreisanalyse.lookupAll(".combo-box").iterator().next();
            // Tab is pressed without typing anything. Editing moves on a later FX pass, so waitFx
            // runs before the editing cell is read.
            Event.fireEvent(comboBox, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.TAB, false, false, false, false));
            return null;
        });
        FxTest.waitFx();
        assertEquals(c.colMasse, onFx(() -> c.tblPreisanalyse.getEditingCell().getTableColumn()), "the Italian unit column is hidden");
    }
}
