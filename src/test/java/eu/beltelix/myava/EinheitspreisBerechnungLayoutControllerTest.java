/*
 * Loads the unit-price calculation tab for a new-price position and types expressions into its
 * text area. A valid calculation must set the position's unit price and keep the text; an invalid
 * one must leave the last price and show an error. The viewOnly flag must make the text area
 * read-only. The controller reacts to each text change without any button, so each setText is
 * checked straight after it.
 */
package eu.beltelix.myava;

import static eu.beltelix.myava.FxTest.onFx;
import static eu.beltelix.myava.MarktpreisErhebungLayoutControllerTest.neupreis;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.beltelix.myava.beans.Leistung3;
import eu.beltelix.myava.project._2017.Project;

import java.math.BigDecimal;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The "Einheitspreisberechnung" tab, loaded as LeistungLayout3Controller loads it.
 */
class EinheitspreisBerechnungLayoutControllerTest {

    @BeforeAll
    static void startToolkit() {
        FxTest.startToolkit();
    }

    /**
     * Loading FXML and calling updateData touch controls, so callers use this only inside onFx;
     * the second argument is passed as null.
     */
    private static EinheitspreisBerechnungLayoutController load(Leistung3 l3, boolean viewOnly) throws Exception {
        FXMLLoader loader = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/EinheitspreisBerechnungLayout.fxml"),
                ResourceBundle.getBundle("eu/beltelix/myava/EinheitspreisBerechnungLayout"));
        loader.load();
        EinheitspreisBerechnungLayoutController c = loader.getController();
        c.updateData(l3, null, viewOnly);
        return c;
    }

    @Test
    void calculationGivesTheUnitPriceAndIsReadOnlyWhereTheCallerSays() throws Exception {
        Project project = new Project();
        Leistung3 l3 = neupreis(project, "01");
        onFx(() -> {
            EinheitspreisBerechnungLayoutController c = load(l3, false);
            // The expected 13.00 is 2 × (3.50 + 1.5) = 10 on the first line plus 12 / 4 = 3 on the
            // second. So the lines are summed, and both comma and dot are read as decimal
            // separators.
            c.textAreaBerechnung.setText("2 * (3,50 + 1.5)\n12/4");
            assertEquals(new BigDecimal("13.00"), l3.l.getEinheitspreis());
            assertEquals("2 * (3,50 + 1.5)\n12/4", l3.l.getEinheitspreisBerechnung());
            // An unknown name cannot be evaluated, so the price stays 13.00 and the label reports
            // the failure.
            c.textAreaBerechnung.setText("2 * x");
            assertEquals(new BigDecimal("13.00"), l3.l.getEinheitspreis());
            assertTrue(c.labelErgebnis.getText().startsWith("Fehler"), c.labelErgebnis.getText());

            assertFalse(load(l3, true).textAreaBerechnung.isEditable());
            return null;
        });
    }
}
