/*
 * Drives the Gruppierung screen of a real main window on the FX thread: it adds a group, renames
 * it in the list cell's inline editor, adds four values and removes one, then reads the project's
 * group list off the FX thread. A second FX pass opens the LV editor and checks that the renamed
 * group appears there as a table column, which ties the group model to the Leistungen screen.
 */
package eu.beltelix.myava;

import static eu.beltelix.myava.FxTest.center;
import static eu.beltelix.myava.FxTest.fire;
import static eu.beltelix.myava.FxTest.onFx;
import static eu.beltelix.myava.FxTest.openWindow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.beltelix.myava.project._2017.Gruppe;

import java.util.List;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

/** Allgemein > Gruppierung through the main window's handler. */
class GruppierungLayoutControllerTest {

    @Test
    void groupWithThreeValuesIsMadeRenamedAndOfferedByTheLvEditor() throws Exception {
        MainScene window = openWindow();
        onFx(() -> {
            window.getController().handleNavAllgemeinGruppierung();
            Node screen = center(window);
            window.getRoot().applyCss();
            window.getRoot().layout();
            // CSS and layout are applied before the lookups because the buttons and cell editors
            // only exist as nodes after a layout pass.
            fire(screen, "Hinzufügen", 0);
            // the new group's name is being edited: a new name typed and entered renames it
            TextField editor = (TextField) screen.lookup("#listViewGruppen").lookup(".text-field");
            editor.setText("Bauabschnitt");
            editor.fireEvent(new ActionEvent());
            // Four values are added and one is removed, which leaves three. The assertion counts
            // distinct ids, so values that share an id would fail it.
            for (int i = 0; i < 4; i++) {
                fire(screen, "Hinzufügen", 1);
            }
            fire(screen, "Entfernen", 1);
            return null;
        });
        List<Gruppe> gruppen = window.getProject().getInformation().getGruppe();
        assertEquals(1, gruppen.size());
        assertEquals("Bauabschnitt", gruppen.getFirst().getName());
        assertEquals(3, gruppen.getFirst().getWert().stream().map(Gruppe.Wert::getId).distinct().count());

        // the LV editor offers the group as a column
        boolean offered = onFx(() -> {
            window.getController().handleNavAusschreibungLeistungen();
            window.getRoot().applyCss();
            window.getRoot().layout();
            return window.getRoot().lookupAll(".table-view").stream().flatMap(t -> ((TableView<?>) t).getColumns().stream())
                    .anyMatch(c -> "Bauabschnitt".equals(c.getText()));
        });
        assertTrue(offered);
    }
}
