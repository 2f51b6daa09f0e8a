/*
 * Opens the main window on a project with a Neupreis category holding one new-price position, then
 * navigates to the Neupreise view. On the FX thread it checks that selecting the position fills
 * its Preisanalyse and Preiserhebung tabs. It also checks that clearing the flag on that row
 * leaves the shown category's Preisanalyse tab disabled.
 */
package eu.beltelix.myava;

import static eu.beltelix.myava.FxTest.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.beltelix.myava.beans.Leistung3Neupreis;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Project;

import java.math.BigDecimal;

import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Variante > Neupreise, reached through the main window's navigation.
 */
class LeistungNeupreisLayout3ControllerTest {

    @BeforeAll
    static void startToolkit() {
        FxTest.startToolkit();
    }

    @Test
    void newPriceShowsItsPositionDetailTabs() throws Exception {
        // Starts from the project another test builds and adds category NP, holding position 01 at
        // unit price 7, to the new-price list.
        Project project = VarianteMasseLayoutControllerTest.project();
        LeistungPosition kategorie = new LeistungPosition();
        kategorie.setId("NP");
        LeistungPosition np = new LeistungPosition();
        np.setId("01");
        np.setNeupreis(true);
        np.setEinheitspreis(new BigDecimal("7"));
        kategorie.getLeistung().add(np);
        project.getAbrechnung().getNeupreis().add(kategorie);
        MainScene window = FxTest.openWindow(project);
        onFx(() -> {
            window.getController().handleNavVarianteNeupreise();
            return null;
        });
        // An empty round trip on the FX thread, so work the navigation queued runs before the
        // table is looked up.
        onFx(() -> null);
        onFx(() -> {
            @SuppressWarnings("unchecked")
            TableView<Leistung3Neupreis> table = (TableView<Leistung3Neupreis>) window.getStage().getScene().lookup("#tblLeistungsverzeichnis");
            // Two rows: the category and its position.
            assertEquals(2, table.getItems().size());
            table.getSelectionModel().clearAndSelect(1);
            TabPane tabs = (TabPane) window.getStage().getScene().lookup("#tabPaneMasseneingabe");
            assertNotNull(tabs.getTabs().stream().filter(t -> "tabPreisanalyse".equals(t.getId())).findFirst().orElseThrow().getContent());
            assertNotNull(tabs.getTabs().stream().filter(t -> "tabPreiserhebung".equals(t.getId())).findFirst().orElseThrow().getContent());
            // With the category shown, the flag is cleared on the position row. The category's tab
            // must stay disabled, so a change on another row does not re-enable it.
            table.getSelectionModel().clearAndSelect(0);
            table.getItems().get(1).neupreisProperty().set(false);
            assertTrue(tabs.getTabs().stream().filter(t -> "tabPreisanalyse".equals(t.getId())).findFirst().orElseThrow().isDisable(),
                    "the shown category's tabs stay");
            return null;
        });
    }
}
