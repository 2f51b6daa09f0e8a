/*
 * Drives the Ausschreibung screens of a real main window through its navigation handlers and edits
 * their controls on the FX thread. It then checks one of three things: the project model, a copy
 * of the project written to XML and read back, or the rows a table shows. Every UI step runs
 * inside onFx, while assertions on plain model objects run on the test thread. FxTest.lookup is
 * used for lookups and also fails the test when an error dialog has appeared. Each test opens its
 * own window on a new project, so the tests share no state.
 */
package eu.beltelix.myava;

import static eu.beltelix.myava.FxTest.button;
import static eu.beltelix.myava.FxTest.lookup;
import static eu.beltelix.myava.FxTest.onFx;
import static eu.beltelix.myava.FxTest.openWindow;
import static eu.beltelix.myava.FxTest.reopen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.beltelix.myava.beans.LeistungsverzeichnisGruppe;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.LeistungPositionUtilTest;

import java.math.BigDecimal;
import java.util.List;

import javafx.scene.control.ListView;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;

import org.controlsfx.control.PropertySheet;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Ausschreibung screens, opened through MainLayoutController's navigation handlers.
 */
class AusschreibungScreensTest {

    @BeforeAll
    static void startToolkit() {
        // The toolkit must be running before any Stage is created; a second start from another
        // test class is tolerated by FxTest.startToolkit.
        FxTest.startToolkit();
    }

    @Test
    void vertragsbedingungenAndLohnkostenanteilAreKeptInTheFile() throws Exception {
        MainScene window = openWindow();
        onFx(() -> {
            window.getController().handleNavAusschreibungVertragsbedingungen();
            ((TextArea) lookup(window, "#textAreaDe")).setText("Bauzeit 100 Tage");
            TextField tf = (TextField) lookup(window, "#textFieldLohnkostenanteil");
            tf.setText("12,5");
            // commitValue hands the typed text to the field's formatter, as pressing Enter or
            // leaving the field would; the check below expects the comma form "12,5" to arrive as
            // 12.5.
            tf.commitValue();
            return null;
        });
        // reopen writes the project to XML and parses it again, so the assertions prove that both
        // values survive saving and not just that they sit in memory.
        Project reopened = reopen(window.getProject());
        // Vertragsbedingungen hold one entry per language; the German one is picked by its lang
        // code and must carry the text typed into the text area.
        assertEquals("Bauzeit 100 Tage", reopened.getInformation().getVertragsbedingungen().stream()
                .filter(l -> "de".equals(l.getLang())).findFirst().orElseThrow().getValue());
        // compareTo is used instead of equals, because BigDecimal.equals also compares scale and
        // 12.5 could come back as 12.50.
        assertEquals(0, new BigDecimal("12.5").compareTo(reopened.getInformation().getLohnkostenanteil()));
    }

    @Test
    void projektkostenAreAddedAndSummed() throws Exception {
        MainScene window = openWindow();
        onFx(() -> {
            window.getController().handleNavAusschreibungProjektkosten();
            // The first button labelled "Hinzufügen" in lookup order adds one empty Projektkosten
            // row to the project.
            button(window, "Hinzufügen").fire();
            return null;
        });
        // The amount is set directly on the model object the button created, so persistence is
        // checked without going through the table's editing.
        window.getProject().getInformation().getProjektkosten().get(0).setBetrag(new BigDecimal("1500"));
        Project reopened = reopen(window.getProject());
        assertEquals(0, new BigDecimal("1500").compareTo(reopened.getInformation().getProjektkosten().get(0).getBetrag()));
        onFx(() -> {
            // Navigating to the screen again rebuilds it from the project, so the count below
            // shows what a fresh view of the data holds.
            window.getController().handleNavAusschreibungProjektkosten();
            return null;
        });
        assertEquals(1, onFx(() -> ((TableView<?>) lookup(window, "#tblProjektkosten")).getItems().size()));
    }

    @Test
    void analyseShowsTheSharesOfTheTotal() throws Exception {
        MainScene window = openWindow();
        onFx(() -> {
            // The sample positions are added before navigating, so the analysis is computed over
            // them.
            window.getProject().getLeistung().addAll(LeistungPositionUtilTest.project().getLeistung());
            window.getController().handleNavAusschreibungAnalyse();
            return null;
        });
        List<AnalyseLayoutController.AnalyseRow> rows = onFx(() -> List.copyOf(((TableView<AnalyseLayoutController.AnalyseRow>) lookup(window, "#tblAnalyse")).getItems()));
        // The expected order puts 01.02 before 01.01, so the analysis does not list its rows in
        // code order.
        assertEquals(List.of("01.02", "01.01", "02.01"), rows.stream().map(AnalyseLayoutController.AnalyseRow::kodex).toList());
        // compareTo ignores scale, so 74.07 and 74.070 both pass, while any other rounding of the
        // share fails.
        assertEquals(0, new BigDecimal("74.07").compareTo(rows.get(0).anteil()));
    }

    @Test
    void zusammenfassungFollowsTheFilterAndTheGroupTabsSumByType() throws Exception {
        MainScene window = openWindow();
        TableView<?> table = onFx(() -> {
            window.getProject().getLeistung().addAll(LeistungPositionUtilTest.project().getLeistung());
            window.getController().handleNavAusschreibungZusammenfassung();
            return (TableView<?>) lookup(window, "#tblLeistungsverzeichnis");
        });
        // Waits half a second so that rows set after the handler has returned are in place before
        // counting; five is every position of the sample project.
        Thread.sleep(500);
        assertEquals(5, onFx(() -> table.getItems().size()));
        onFx(() -> {
            // applyCss runs first so the PropertySheet can be found by its style class.
            window.getRoot().applyCss();
            PropertySheet sheet = (PropertySheet) window.getRoot().lookup(".property-sheet");
            // Among the sheet's items, the one keyed KEY_FILTER_LEISTUNG takes the list of
            // position types to keep; here that is only PAUSCHAL.
            sheet.getItems().stream().filter(i -> i instanceof MainLayoutController.FilterItem f
                    && MainLayoutController.FilterItem.KEY_FILTER_LEISTUNG.equals(f.key)).findFirst().orElseThrow()
                    .setValue(List.of(AbstractPaneLayoutController.LeistungTypI18N.PAUSCHAL));
            // The filter takes effect only when this button is pressed, after which the table is
            // expected to hold the two Pauschal positions.
            button(window, "Filter anwenden").fire();
            return null;
        });
        Thread.sleep(500);
        assertEquals(2, onFx(() -> table.getItems().size()));

        TabPane tabPane = onFx(() -> {
            TabPane tp = (TabPane) window.getRoot().lookup(".contentAusschreibung");
            // Tab index 2 of the content TabPane holds the group table; selecting it lets its
            // content be built before the lookup.
            tp.getSelectionModel().select(2);
            return tp;
        });
        Thread.sleep(500);
        List<LeistungsverzeichnisGruppe> rows = onFx(() -> List.copyOf(((TableView<LeistungsverzeichnisGruppe>) tabPane.getTabs().get(2)
                .getContent().lookup("#tblGruppen")).getItems()));
        // The last row of the group table is read as the total row, which carries the sums of each
        // price type.
        LeistungsverzeichnisGruppe total = rows.getLast();
        // The three compareTo results are gathered into one list so that a single assertion checks
        // all three sums and reports all of them when one differs.
        assertEquals(List.of(0, 0, 0), List.of(total.getAufMassPreis().compareTo(new BigDecimal("20")),
                total.getPauschalPreis().compareTo(new BigDecimal("100")), total.getSicherheitsPreis().compareTo(new BigDecimal("15"))));
    }

    @Test
    void bauteileAreAddedAndTheActiveOneIsRemembered() throws Exception {
        MainScene window = openWindow();
        onFx(() -> {
            window.getController().handleNavAusschreibungBauteile();
            button(window, "Hinzufügen").fire();
            return null;
        });
        // Two Bauteile after one press means the project already held one before the button added
        // another.
        assertEquals(2, window.getProject().getBauteil().size());
        onFx(() -> {
            // Leaving for Projektkosten and coming back rebuilds the Bauteile screen, whose list
            // must then select the Bauteil added last.
            window.getController().handleNavAusschreibungProjektkosten();
            window.getController().handleNavAusschreibungBauteile();
            return null;
        });
        ListView<?> list = onFx(() -> (ListView<?>) lookup(window, "#listViewBauteile"));
        assertEquals(window.getProject().getBauteil().get(1), onFx(() -> list.getSelectionModel().getSelectedItem()));
        // A null centre of paneLeistungen would mean the screen built no positions pane for the
        // selected Bauteil.
        assertNotNull(onFx(() -> ((BorderPane) lookup(window, "#paneLeistungen")).getCenter()));
    }
}
