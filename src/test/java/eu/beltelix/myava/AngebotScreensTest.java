/*
 * Drives the Angebot screens through the main window's navigation handlers and checks what they
 * store in the project or show. Each test opens its own window through openWindow. Unless no
 * tender type is given, openWindow fills the project with the positions of
 * LeistungPositionUtilTest and two offers. All scene access is wrapped in onFx so that it happens
 * on the FX thread.
 */
package eu.beltelix.myava;

import static eu.beltelix.myava.FxTest.button;
import static eu.beltelix.myava.FxTest.lookup;
import static eu.beltelix.myava.FxTest.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.beltelix.myava.angebot.AngebotAnalyseAufAbgebotLayoutController;
import eu.beltelix.myava.angebot.AngeboteLayoutController;
import eu.beltelix.myava.beans.Leistung3Analyse;
import eu.beltelix.myava.beans.LeistungsverzeichnisGruppe;
import eu.beltelix.myava.project._2017.Angebot;
import eu.beltelix.myava.project._2017.AusschreibungTyp;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.LeistungPositionUtilTest;

import java.math.BigDecimal;
import java.util.List;

import javafx.event.Event;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Angebot screens, opened through MainLayoutController's navigation handlers.
 */
class AngebotScreensTest {

    @BeforeAll
    static void startToolkit() {
        FxTest.startToolkit();
    }

    @Test
    void angebotsverfahrenAddsBidders() throws Exception {
        // No tender type leaves the project without offers, so the new bidders are numbered from
        // 1.
        MainScene window = openWindow(null);
        onFx(() -> {
            window.getController().handleNavAngebotAngebotsverfahren();
            for (int i = 0; i < 3; i++) {
                button(window, "Bieter hinzufügen").fire();
            }
            return null;
        });
        assertEquals(List.of("Bieter 1", "Bieter 2", "Bieter 3"), window.getProject().getAngebot().stream().map(Angebot::getName).toList());
    }

    @Test
    void angeboteTakesTheUnitPricesOfTheChosenOffer() throws Exception {
        MainScene window = openWindow(AusschreibungTyp.EINHEITSPREIS);
        onFx(() -> {
            window.getController().handleNavAngebotEingeben();
            TableView<AngeboteLayoutController.Eingabe> table = (TableView<AngeboteLayoutController.Eingabe>) lookup(window, "#tblEinheitspreise");
            TableColumn<AngeboteLayoutController.Eingabe, BigDecimal> col = (TableColumn<AngeboteLayoutController.Eingabe, BigDecimal>) table.getColumns().get(5);
            // Firing an edit-commit event at the column runs its commit handler as if 12 had been
            // entered in row 0 of the sixth column, without opening an editor.
            Event.fireEvent(col, new TableColumn.CellEditEvent<>(table, new TablePosition<>(table, 0, col), TableColumn.editCommitEvent(), new BigDecimal("12")));
            return null;
        });
        // Bieter A's first price, for 01.01, now holds 12 where the setup put 9.
        Angebot.Einheitspreis ep = window.getProject().getAngebot().get(0).getEinheitspreis().get(0);
        assertEquals(List.of("01.01", "12"), List.of(ep.getLeistungId(), ep.getValue().toPlainString()));
        // The sum label follows the new price and is formatted with a decimal comma.
        assertTrue(onFx(() -> ((Label) lookup(window, "#labelSum")).getText()).contains("129,00"));
    }

    @Test
    void analyseHasOneTabPerOffer() throws Exception {
        MainScene window = openWindow(AusschreibungTyp.EINHEITSPREIS);
        onFx(() -> {
            window.getController().handleNavAngebotAnalyse();
            return null;
        });
        // One tab per offer, for Bieter A and Bieter B.
        assertEquals(2, onFx(() -> ((TabPane) lookup(window, ".tab-pane")).getTabs().size()));
        assertEquals(3, onFx(() -> ((TableView<?>) lookup(window, "#tblAnalyse")).getItems().size()));
    }

    @Test
    void einheitspreisComparisonWarnsOfTheIncompleteOffer() throws Exception {
        MainScene window = openWindow(AusschreibungTyp.EINHEITSPREIS);
        onFx(() -> {
            window.getController().handleNavAngebotVergleichen();
            return null;
        });
        Thread.sleep(500);
        String warning = onFx(() -> ((Label) lookup(window, "#labelWarning")).getText());
        // Only Bieter B, whose offer prices a single position, is named as incomplete.
        assertTrue(warning.contains("'Bieter B'") && !warning.contains("'Bieter A'"), warning);

        Leistung3Analyse kategorie = onFx(() -> ((TableView<Leistung3Analyse>) lookup(window, "#tblLeistungsverzeichnis")).getItems().getFirst());
        Angebot bieterA = window.getProject().getAngebot().get(0);
        // For the first category the tender sum is 120; Bieter A's 108 is that sum less 10 %, and
        // the delta reads -10.
        assertEquals(List.of(0, 0, 0), List.of(kategorie.getBetrag().compareTo(new BigDecimal("120")),
                kategorie.betragAngebotProperty(bieterA).get().compareTo(new BigDecimal("108")),
                kategorie.deltaAngebotProperty(bieterA).get().compareTo(new BigDecimal("-10"))));
    }

    @Test
    void aufAbgebotGivesTheTotalsAndTheGroupFactor() throws Exception {
        MainScene window = openWindow(AusschreibungTyp.AUF_ABGEBOT);
        TabPane tabPane = onFx(() -> {
            window.getController().handleNavAngebotVergleichen();
            return (TabPane) lookup(window, ".tab-pane");
        });
        List<AngebotAnalyseAufAbgebotLayoutController.AngebotZeile> zeilen = onFx(() -> List.copyOf(
                ((TableView<AngebotAnalyseAufAbgebotLayoutController.AngebotZeile>) lookup(window, "#tblAngebote")).getItems()));
        // compareTo ignores the BigDecimal scale, so 123 and 123.00 both pass.
        assertEquals(0, new BigDecimal("123").compareTo(zeilen.get(0).betrag()));
        assertEquals(0, new BigDecimal("-8.89").compareTo(zeilen.get(0).delta()));

        onFx(() -> {
            tabPane.getSelectionModel().select(1);
            return null;
        });
        Thread.sleep(500);
        LeistungsverzeichnisGruppe total = onFx(() -> {
            // applyCss runs first so that the table inside the newly selected tab's content is
            // built and can be found by lookup.
            window.getRoot().applyCss();
            // The last row of the group table is taken as the total.
            return ((TableView<LeistungsverzeichnisGruppe>) tabPane.getTabs().get(1).getContent().lookup("#tblGruppen")).getItems().getLast();
        });
        assertEquals(List.of(0, 0, 0), List.of(total.getAufMassPreis().compareTo(new BigDecimal("18")),
                total.getPauschalPreis().compareTo(new BigDecimal("90")), total.getSicherheitsPreis().compareTo(new BigDecimal("15"))));
    }

    /** A window on the project of LeistungPositionUtilTest with Bieter A (all prices, -10 %) and Bieter B (one price). */
    private static MainScene openWindow(AusschreibungTyp typ) throws Exception {
        // Built and shown on the FX thread; a null typ gives a window on the untouched starting
        // project.
        return onFx(() -> {
            Stage stage = new Stage();
            MainScene mainScene = new MainScene(MyAVAApp.getMainResource(), stage, null);
            if (typ != null) {
                Project p = mainScene.getProject();
                p.getLeistung().addAll(LeistungPositionUtilTest.project().getLeistung());
                p.getInformation().setAusschreibungTyp(typ);
                // The order of the offers matters, since the tests read Bieter A as
                // getAngebot().get(0).
                p.getAngebot().add(angebot("Bieter A", "-10", "01.01", "9", "01.02", "90"));
                p.getAngebot().add(angebot("Bieter B", "5", "01.01", "11"));
            }
            stage.setScene(mainScene);
            stage.show();
            return mainScene;
        });
    }

    /**
     * preise is read as id and value pairs: ("01.01", "9", "01.02", "90") gives two prices, and an
     * odd count throws ArrayIndexOutOfBoundsException at the last id.
     */
    private static Angebot angebot(String name, String prozent, String... preise) {
        Angebot a = new Angebot();
        a.setName(name);
        a.setProzent(new BigDecimal(prozent));
        for (int i = 0; i < preise.length; i += 2) {
            Angebot.Einheitspreis ep = new Angebot.Einheitspreis();
            ep.setLeistungId(preise[i]);
            ep.setValue(new BigDecimal(preise[i + 1]));
            a.getEinheitspreis().add(ep);
        }
        return a;
    }
}
