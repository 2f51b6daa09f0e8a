/*
 * Drives the billing screens of a main window over the project from AbrechnungTestSupport. The
 * first test enters quantities line by line in the Masseneingabe tab and checks the billed amounts
 * and the Massbuch. It then adds two Baufortschritte, marks the last one as final and reopens the
 * Masseneingabe to see it locked. The second test leaves the import date range empty and brings in
 * another project's billing lines, answering both dialogs from the test thread.
 */
package eu.beltelix.myava;

import static eu.beltelix.myava.FxTest.answerDialog;
import static eu.beltelix.myava.FxTest.center;
import static eu.beltelix.myava.FxTest.fire;
import static eu.beltelix.myava.FxTest.onFx;
import static eu.beltelix.myava.FxTest.openWindow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.beltelix.myava.beans.Leistung3AngebotVarianteBaufortschritt;
import eu.beltelix.myava.project._2017.MasseBaufortschritt;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.AbrechnungUtil;
import eu.beltelix.myava.util.ExportUtil;
import eu.beltelix.myava.util.ProjectUtil;

import java.math.BigDecimal;
import java.time.LocalDate;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.CheckBox;

import org.controlsfx.control.PropertySheet;
import org.junit.jupiter.api.Test;

/** Abrechnung > Masseneingabe, Baufortschritt and the billing import through the main window's handlers. */
class MassbuchLayoutControllerTest {

    @Test
    void linesEnteredAreBilledAtTheOfferPriceUntilTheLastBaufortschrittIsFinal() throws Exception {
        MainScene window = openWindow();
        Project project = AbrechnungTestSupport.project();
        window.setProject(project);
        TableView<Leistung3AngebotVarianteBaufortschritt> positionen = onFx(() -> {
            window.getController().handleNavAbrechnungMasseneingabe();
            Node screen = ((TabPane) center(window)).getTabs().getFirst().getContent();
            TableView<Leistung3AngebotVarianteBaufortschritt> table = (TableView<Leistung3AngebotVarianteBaufortschritt>) screen.lookup("#tblPositionen");
            // The selected position decides which lines tblMassen shows and which position the
            // added line belongs to.
            table.getSelectionModel().select(1);
            fire(screen, "Zeile hinzufügen", 0);
            // The quantity is entered as expression text, the way a user would type it into the
            // cell.
            commit((TableView<MasseBaufortschritt>) screen.lookup("#tblMassen"), "colA", "2*3");
            table.getSelectionModel().select(2);
            fire(screen, "Zeile hinzufügen", 0);
            commit((TableView<MasseBaufortschritt>) screen.lookup("#tblMassen"), "colA", "1.5");
            return table;
        });
        // compareTo is used rather than equals, so a result such as 72.00 still matches 72 despite
        // the different scale.
        assertEquals(0, new BigDecimal("72").compareTo(positionen.getItems().get(1).getBetragAngebotVariante()));
        assertEquals(0, new BigDecimal("105").compareTo(positionen.getItems().get(0).getBetragAngebotVariante()));
        // Two positions received lines, so the Massbuch holds two entries.
        assertEquals(2, ProjectUtil.getAbrechnung(project).getMassbuch().size());

        // two Baufortschritte, the second final: the Masseneingabe is closed
        onFx(() -> {
            window.getController().handleNavAbrechnungBaufortschritt();
            Node screen = center(window);
            ((DatePicker) screen.lookup("#datePickerBis")).setValue(LocalDate.now().minusDays(1));
            fire(screen, "Hinzufügen", 0);
            ((DatePicker) screen.lookup("#datePickerBis")).setValue(LocalDate.now());
            fire(screen, "Hinzufügen", 0);
            ((CheckBox) screen.lookup("#checkBoxEndstand")).setSelected(true);
            return null;
        });
        assertEquals(2, ProjectUtil.getAbrechnung(project).getBaufortschritt().size());
        assertTrue(ProjectUtil.getAbrechnung(project).getBaufortschritt().getLast().isEndstand());
        Node closed = onFx(() -> {
            window.getController().handleNavAbrechnungMasseneingabe();
            return ((TabPane) center(window)).getTabs().getFirst().getContent();
        });
        // Once the last Baufortschritt is final, the tab disables its line toolbar and shows the
        // info label.
        assertTrue(closed.lookup("#toolBarMassen").isDisabled());
        assertTrue(((Label) closed.lookup("#labelInfo")).isVisible());
    }

    /** Import > Abrechnung into a project without billing lines: the range is two empty date pickers, and empty bounds set no limit. */
    @Test
    void billingLinesOfAnotherProjectAllComeInWhenTheRangeIsLeftEmpty() throws Exception {
        MainScene window = openWindow();
        window.setProject(AbrechnungTestSupport.project());
        Project other = AbrechnungTestSupport.project();
        AbrechnungTestSupport.line(other, "01.001", LocalDate.of(2026, 3, 1), "2", null);
        AbrechnungTestSupport.line(other, "01.002", LocalDate.of(2026, 4, 1), "3", null);
        ExportUtil.ExportOptions options = new ExportUtil.ExportOptions();
        PropertySheet sheet = onFx(() -> window.getController().getAbrechnungPropertySheetFromTo(options));
        for (PropertySheet.Item item : sheet.getItems()) {
            assertNull(item.getValue());
            // Each item starts empty and is edited through a DatePicker. The editor factory is
            // called on the FX thread because it builds controls.
            assertInstanceOf(DatePicker.class, onFx(() -> sheet.getPropertyEditorFactory().call(item).getEditor()));
        }
        // The bounds are read back from the options as the sheet left them, so both are empty
        // here.
        LocalDate from = (LocalDate) options.get("DATUM_VON").getValue();
        LocalDate to = (LocalDate) options.get("DATUM_BIS").getValue();
        // This runs through runLater because the import shows a dialog asking to apply and then a
        // confirmation. answerDialog answers them in that order, with APPLY and then OK.
        Platform.runLater(() -> window.getController().handleImportAbrechnungen(AbrechnungUtil.getMassenFromTo(other.getAbrechnung(), from, to), from, to));
        answerDialog(ButtonType.APPLY);
        answerDialog(ButtonType.OK);
        // Both lines of the other project arrive: summed over all Massbuch entries, there are two
        // MasseBaufortschritt.
        assertEquals(2, onFx(() -> ProjectUtil.getAbrechnung(window.getProject()).getMassbuch().stream()
                .mapToInt(mp -> mp.getMasseBaufortschritt().size()).sum()));
    }

    /** Commits text to the column of the selected line, as the cell editor does. */
    @SuppressWarnings("unchecked")
    private static void commit(TableView<MasseBaufortschritt> table, String columnId, String text) {
        // orElseThrow fails fast when no column has the given id.
        TableColumn<MasseBaufortschritt, String> column = (TableColumn<MasseBaufortschritt, String>) table.getColumns().stream()
                .filter(c -> columnId.equals(c.getId())).findFirst().orElseThrow();
        // The row is the table's current selection, so the caller must select the line first. With
        // nothing selected the index is -1.
        int row = table.getSelectionModel().getSelectedIndex();
        // Calling the commit handler directly skips opening a cell editor but runs the same code
        // as a finished edit.
        column.getOnEditCommit().handle(new TableColumn.CellEditEvent<>(table, new TablePosition<>(table, row, column),
                TableColumn.editCommitEvent(), text));
    }
}
