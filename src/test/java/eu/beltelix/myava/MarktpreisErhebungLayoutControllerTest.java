/*
 * Tests the Preiserhebung tab of a new-price position by loading its FXML directly and binding it
 * to a Leistung3 built over a fresh project. neupreis and load are shared helpers: neupreis adds a
 * new-price LeistungPosition to the project and wraps it with a ProjectCache, and load returns an
 * editable controller bound to it. Edits to the table rows write through to the position's
 * MarktpreisErhebung, which the assertions read back.
 */
package eu.beltelix.myava;

import static eu.beltelix.myava.FxTest.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.beltelix.myava.beans.Leistung3;
import eu.beltelix.myava.beans.Preiserhebung2;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.math.BigDecimal;
import java.util.ResourceBundle;

import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The "Preiserhebung" tab of a new-price position, loaded as LeistungLayout3Controller loads it.
 */
class MarktpreisErhebungLayoutControllerTest {

    @BeforeAll
    static void startToolkit() {
        FxTest.startToolkit();
    }

    /**
     * Each call builds its own ProjectCache over the project, so two positions made from one
     * project never share a cache instance.
     */
    static Leistung3 neupreis(Project project, String id) {
        LeistungPosition l = new LeistungPosition();
        l.setId(id);
        l.setNeupreis(true);
        project.getLeistung().add(l);
        return new Leistung3(null, l, new ProjectCache(project));
    }

    static MarktpreisErhebungLayoutController load(Leistung3 l3) throws Exception {
        FXMLLoader loader = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource(MarktpreisErhebungLayoutController.RESOURCE_LOCATION),
                ResourceBundle.getBundle(MarktpreisErhebungLayoutController.RESOURCE_BUNDLE));
        loader.load();
        MarktpreisErhebungLayoutController c = loader.getController();
        // Passing false as the last argument leaves the controller editable, which the row
        // handlers in these tests expect.
        c.updateData(l3, null, null, false);
        return c;
    }

    @Test
    void companyPricesGiveTheAverageWithoutIgnoredRowsAndArePastedIntoAnotherPosition() throws Exception {
        Project project = new Project();
        Leistung3 l3 = neupreis(project, "01");
        Leistung3 other = neupreis(project, "02");
        onFx(() -> {
            MarktpreisErhebungLayoutController c = load(l3);
            // Three company prices of 10, 20 and 90 are entered, and the last is ignored. The
            // average is (10 + 20) / 2 = 15, shown in German number format with a diameter sign
            // and a euro sign.
            for (String ep : new String[] {"10", "20", "90"}) {
                c.handlePreiserhebungPlus();
                c.tblPreiserhebung.getItems().getLast().einheitspreisProperty().set(new BigDecimal(ep));
            }
            c.tblPreiserhebung.getItems().getLast().ignorierenProperty().set(true);
            // updateAll recomputes the sum label after the property changes made directly on the
            // row beans.
            c.updateAll();
            assertTrue(c.labelSum.getText().startsWith("\u2300 15,00 \u20ac"), c.labelSum.getText());
            assertEquals(Boolean.TRUE, l3.l.getMarktpreisErhebung().getPreiserhebung().get(2).isIgnorieren());

            // All three rows are copied, the ignored one included. Pasting into the other
            // position's controller appends them to its empty list, so that position gets three
            // entries and the middle one keeps its price of 20.
            c.tblPreiserhebung.getSelectionModel().selectAll();
            c.handleCopyPreiserhebung();
            MarktpreisErhebungLayoutController c2 = load(other);
            c2.handlePastePreiserhebung();
            assertEquals(3, other.l.getMarktpreisErhebung().getPreiserhebung().size());
            assertEquals(3, c2.tblPreiserhebung.getItems().size());
            assertEquals(new BigDecimal("20"), c2.tblPreiserhebung.getItems().get(1).pe.getEinheitspreis());
            return null;
        });
    }

    @Test
    void aTypedUnitIsKeptOnTab() throws Exception {
        Leistung3 l3 = neupreis(new Project(), "01");
        MarktpreisErhebungLayoutController c = onFx(() -> {
            FXMLLoader loader = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource(MarktpreisErhebungLayoutController.RESOURCE_LOCATION),
                    ResourceBundle.getBundle(MarktpreisErhebungLayoutController.RESOURCE_BUNDLE));
            // A shown stage is needed here, unlike in load, because cell editing and the combo-box
            // lookup need laid-out table cells.
            Stage stage = new Stage();
            stage.setScene(new Scene(loader.<Parent>load(), 1600, 400));
            stage.show();
            MarktpreisErhebungLayoutController controller = loader.getController();
            controller.updateData(l3, null, null, false);
            controller.handlePreiserhebungPlus();
            return controller;
        });
        onFx(() -> {
            c.tblPreiserhebung.layout();
            c.tblPreiserhebung.edit(0, c.colPreiserhebungMasseinheitDe);
            ComboBox<?> comboBox = (ComboBox<?>) c.tblPreiserhebung.lookupAll(".combo-box").iterator().next();
            comboBox.getEditor().setText("lfm");
            // Tab commits the typed unit and moves editing to the Faktor column. The move finishes
            // on a later FX pass, which is why waitFx runs before the result is read.
            Event.fireEvent(comboBox, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.TAB, false, false, false, false));
            return null;
        });
        FxTest.waitFx();
        assertEquals("lfm", c.tblPreiserhebung.getItems().getFirst().masseinheitDeProperty().get());
        assertEquals(c.colPreiserhebungFaktor, onFx(() -> c.tblPreiserhebung.getEditingCell().getTableColumn()));
    }
}
