/*
 * Opens the LV editor on small projects built in memory, drives the controller's handlers and then
 * checks that quantity-line results, position amounts, the sum label and the quantity table's
 * editability are already up to date, with no extra refresh step. The helpers leistung, masse,
 * openWindow, openLeistungen and select come from LeistungLayout3ControllerTest. Every handler
 * call and every read of controller state runs on the FX thread through onFx, which returns the
 * lambda's value to the test thread. answerDialog confirms the dialog that a removal raises.
 */
package eu.beltelix.myava.ausschreibung;

import static eu.beltelix.myava.FxTest.answerDialog;
import static eu.beltelix.myava.FxTest.onFx;
import static eu.beltelix.myava.ausschreibung.LeistungLayout3ControllerTest.leistung;
import static eu.beltelix.myava.ausschreibung.LeistungLayout3ControllerTest.masse;
import static eu.beltelix.myava.ausschreibung.LeistungLayout3ControllerTest.openLeistungen;
import static eu.beltelix.myava.ausschreibung.LeistungLayout3ControllerTest.openWindow;
import static eu.beltelix.myava.ausschreibung.LeistungLayout3ControllerTest.select;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.beltelix.myava.FxTest;
import eu.beltelix.myava.project._2017.Project;
import java.math.BigDecimal;
import java.util.List;
import javafx.scene.control.ButtonType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Totals of the LV editor after quantity lines or rows are added or removed. */
class LeistungLayout3ControllerTotalsTest {

    /**
     * The FX toolkit must be running before any test opens a window, so it is started once for the
     * whole class.
     */
    @BeforeAll
    static void startToolkit() {
        FxTest.startToolkit();
    }

    @Test
    void aNewSubtotalLineShowsItsSumAtOnce() throws Exception {
        Project project = new Project();
        project.getLeistung().add(leistung("01", leistung("001")));
        project.getLeistung().getFirst().getLeistung().getFirst().getMasse().add(masse("7"));
        LeistungLayout3Controller c = openLeistungen(openWindow(project));
        // Handlers and table state may only be touched on the FX application thread, so each step
        // is wrapped in onFx.
        onFx(() -> {
            select(c, "01.001");
            c.handleAddZwischensumme();
            return null;
        });
        // The only quantity line is 7, so the subtotal line appended after it must already show 7.
        // compareTo is used so that a different scale, such as 7.00, still counts as equal.
        assertEquals(0, new BigDecimal("7").compareTo(onFx(() -> c.tblMasse.getItems().getLast().getErgebnis())), "new subtotal line");
    }

    @Test
    void pastedAndDeletedLinesReTotalThePositionAtOnce() throws Exception {
        Project project = new Project();
        project.getLeistung().add(leistung("01", leistung("001"), leistung("002")));
        // With a unit price of 10 on both positions, each amount is the summed quantity times 10.
        project.getLeistung().getFirst().getLeistung().forEach(lp -> lp.setEinheitspreis(BigDecimal.TEN));
        project.getLeistung().getFirst().getLeistung().getFirst().getMasse().addAll(List.of(masse("2"), masse("3")));
        project.getLeistung().getFirst().getLeistung().getLast().getMasse().add(masse("7"));
        LeistungLayout3Controller c = openLeistungen(openWindow(project));
        onFx(() -> {
            select(c, "01.001");
            // All lines of 01.001 (2 and 3) are copied, then pasted into 01.002 while its first
            // line is selected.
            c.tblMasse.getSelectionModel().selectAll();
            c.handleCopyMasse();
            select(c, "01.002");
            c.tblMasse.getSelectionModel().clearAndSelect(0);
            c.handlePasteMasse();
            return null;
        });
        // 01.002 now holds 7 + 2 + 3 = 12, so its amount is 12 × 10 = 120.
        assertEquals(0, new BigDecimal("120").compareTo(onFx(() -> c.getLeistungRoot().getSubLeistungen().getFirst().getSubLeistungen().getLast().getBetrag())));
        // The label must show 01.001's 50 plus 120, which is 170, written with a decimal comma.
        // The label text is passed as the failure message.
        assertTrue(onFx(() -> c.labelSum.getText()).contains("170,00"), onFx(() -> c.labelSum.getText()));
        // Removal asks for confirmation, and answerDialog answers it with OK.
        answerDialog(() -> {
            c.tblMasse.getSelectionModel().clearAndSelect(0);
            c.handleRemoveMasse();
        }, ButtonType.OK);
        // A root total of 100 means 01.002 fell to 5 × 10 = 50 beside 01.001's 50. The removed
        // first line was therefore the 7.
        assertEquals(0, new BigDecimal("100").compareTo(onFx(() -> c.getLeistungRoot().getBetrag())));
    }

    @Test
    void theSelectedRowsDetailsFollowItsLeafStateAtOnce() throws Exception {
        Project project = new Project();
        project.getLeistung().add(leistung("01", leistung("001")));
        LeistungLayout3Controller c = openLeistungen(openWindow(project));
        onFx(() -> {
            select(c, "01.001");
            // Adding a child turns 01.001 into a group. The selection stays on it, and its
            // quantity table must stop being editable.
            c.handleButtonSub();
            return null;
        });
        assertEquals("01.001", onFx(() -> c.tblLeistungsverzeichnis.getSelectionModel().getSelectedItem().getIdComposed()));
        assertFalse(onFx(() -> c.tblMasse.isEditable()), "a group row takes no quantity lines");
        onFx(() -> {
            // The new child is reached through the root's tree, selected and moved up out of
            // 01.001, which leaves 01.001 without children.
            select(c, c.getLeistungRoot().getSubLeistungen().getFirst().getSubLeistungen().getFirst().getSubLeistungen().getFirst().getIdComposed());
            c.handleButtonUp();
            return null;
        });
        assertEquals("01.001", onFx(() -> c.tblLeistungsverzeichnis.getSelectionModel().getSelectedItem().getIdComposed()));
        assertTrue(onFx(() -> c.tblMasse.isEditable()), "the row whose last child left takes quantity lines again");
        // Once 01.001 is a leaf again, the price analysis tab must be enabled as well.
        assertFalse(onFx(() -> c.tabPreisanalyse.isDisable()));
    }
}
