/*
 * Checks in the main window that each Hinzufügen on Abrechnung > Allgemein adds a company to the
 * Abrechnung, and that Weitervergabe shows a single tab holding a Label while only one company
 * exists.
 */
package eu.beltelix.myava;

import static eu.beltelix.myava.FxTest.center;
import static eu.beltelix.myava.FxTest.fire;
import static eu.beltelix.myava.FxTest.onFx;
import static eu.beltelix.myava.FxTest.openWindow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import eu.beltelix.myava.project._2017.ProjectContact;
import eu.beltelix.myava.util.ProjectUtil;

import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.control.TabPane;

import org.junit.jupiter.api.Test;

/** Abrechnung > Allgemein, and Weitervergabe's warning while there is one company only. */
class AbrechnungAllgemeinLayoutControllerTest {

    @Test
    void companiesAreAddedAndWeitervergabeWarnsWithOne() throws Exception {
        MainScene window = openWindow();
        // Scene actions run on the FX thread through onFx, which hands the Weitervergabe pane back
        // for checking.
        TabPane withOne = onFx(() -> {
            window.getController().handleNavAbrechnungAllgemein();
            fire(center(window), "Hinzufügen", 0);
            window.getController().handleNavAbrechnungWeitervergabe();
            return (TabPane) center(window);
        });
        assertEquals(1, withOne.getTabs().size());
        assertInstanceOf(Label.class, withOne.getTabs().getFirst().getContent());

        // The second company is added from Allgemein; Weitervergabe is not opened again
        // afterwards.
        onFx(() -> {
            window.getController().handleNavAbrechnungAllgemein();
            fire(center(window), "Hinzufügen", 0);
            return null;
        });
        // The first company added gets the relation Teilnehmend, the second Subunternehmer.
        List<ProjectContact> contacts = ProjectUtil.getAbrechnung(window.getProject()).getProjectContact();
        assertEquals(List.of("Teilnehmend", "Subunternehmer"), contacts.stream().map(ProjectContact::getRelation).toList());
    }
}
