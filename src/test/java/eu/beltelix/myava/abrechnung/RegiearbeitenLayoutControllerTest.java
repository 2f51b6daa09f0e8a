/*
 * Checks the time-and-material lists of the billing. Entering the view leaves one Regieliste. Neue
 * Zeile adds a line whose text, quantity and unit price are committed through the table's columns,
 * and Neue Regieliste adds a second list. The test then checks the line's amount, the sum field
 * for the first list, and what the reopened project still holds.
 */
package eu.beltelix.myava.abrechnung;

import static eu.beltelix.myava.FxTest.onFx;
import static eu.beltelix.myava.abrechnung.AbrechnungFx.commit;
import static eu.beltelix.myava.abrechnung.AbrechnungFx.lookup;
import static eu.beltelix.myava.abrechnung.AbrechnungFx.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.beltelix.myava.FxTest;
import eu.beltelix.myava.MainScene;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.project._2017.Regieliste;

import java.math.BigDecimal;

import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Abrechnung > Regiearbeiten through MainLayoutController's navigation. */
class RegiearbeitenLayoutControllerTest {

    @BeforeAll
    static void startToolkit() {
        FxTest.startToolkit();
    }

    @Test
    void firstListIsMadeOnEntryLinesGiveAmountsAndASecondListIsKept() throws Exception {
        MainScene window = AbrechnungFx.open(new Project(), "handleNavAbrechnungRegiearbeiten");
        // Navigating to the view is enough to give the empty project its first list.
        assertEquals(1, window.getProject().getAbrechnung().getRegieliste().size());
        onFx(() -> {
            press(window, "Neue Zeile");
            TableView<Regieliste.Zeile> table = lookup(window, "tblZeilen");
            // Columns are taken by index: 0 is the text, 3 the quantity and 4 the unit price.
            @SuppressWarnings("unchecked")
            TableColumn<Regieliste.Zeile, Object> masse = (TableColumn<Regieliste.Zeile, Object>) table.getColumns().get(3);
            @SuppressWarnings("unchecked")
            TableColumn<Regieliste.Zeile, Object> ep = (TableColumn<Regieliste.Zeile, Object>) table.getColumns().get(4);
            @SuppressWarnings("unchecked")
            TableColumn<Regieliste.Zeile, Object> text = (TableColumn<Regieliste.Zeile, Object>) table.getColumns().get(0);
            commit(table, 0, text, "Facharbeiter");
            commit(table, 0, masse, new BigDecimal("8"));
            commit(table, 0, ep, new BigDecimal("42.5"));
            press(window, "Neue Regieliste");
            return null;
        });
        Regieliste first = window.getProject().getAbrechnung().getRegieliste().getFirst();
        // 8 × 42.5 = 340, computed here from the stored line.
        assertEquals(0, new BigDecimal("340").compareTo(first.getZeile().getFirst().getMasse().multiply(first.getZeile().getFirst().getEinheitspreis())));
        assertEquals(2, window.getProject().getAbrechnung().getRegieliste().size());
        onFx(() -> {
            lookup(window, "listRegielisten");
            ((javafx.scene.control.ListView<?>) lookup(window, "listRegielisten")).getSelectionModel().select(0);
            return null;
        });
        assertTrue(onFx(() -> ((TextField) lookup(window, "labelSumme")).getText()).contains("340,00"));

        Project reopened = FxTest.reopen(window.getProject());
        assertEquals(2, reopened.getAbrechnung().getRegieliste().size());
        assertEquals("Facharbeiter", reopened.getAbrechnung().getRegieliste().getFirst().getZeile().getFirst().getBeschreibung());
        // The list got a date when it was made, although the test never set one.
        assertNotNull(reopened.getAbrechnung().getRegieliste().getFirst().getDatum());
    }
}
