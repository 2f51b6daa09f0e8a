/*
 * Builds a small billed project and opens it in the main window. It tests the variant screens
 * reached through the navigation handlers. One position 01.01 has tender quantity 10 and price 5.
 * The selected offer prices it at 4, and variant 0 adds 2.5 to its quantity. The Erstellen screen
 * must show the summed quantity and the amounts at the offer price. The Differenz screen must show
 * one tab per variant plus an overview.
 */
package eu.beltelix.myava;

import static eu.beltelix.myava.FxTest.onFx;
import static eu.beltelix.myava.FxTest.openWindow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.beltelix.myava.beans.Leistung3AngebotVariante;
import eu.beltelix.myava.project._2017.Angebot;
import eu.beltelix.myava.project._2017.AusschreibungTyp;
import eu.beltelix.myava.project._2017.Gruppe;
import eu.beltelix.myava.project._2017.Information;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.project._2017.MassbuchPosition;
import eu.beltelix.myava.project._2017.MasseVariante;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.project._2017.Variante;

import java.math.BigDecimal;

import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Variante > Erstellen and Variante > Differenz, reached through the main window's navigation.
 */
class VarianteMasseLayoutControllerTest {

    @BeforeAll
    static void startToolkit() {
        FxTest.startToolkit();
    }

    /**
     * Position ids are joined to their category's id with a dot, so the offer price and the
     * quantity book both refer to the position as 01.01.
     */
    static Project project() {
        Project project = new Project();
        project.setInformation(new Information());
        project.getInformation().setTeilabschnitt(new Gruppe());
        project.getInformation().setAusschreibungTyp(AusschreibungTyp.EINHEITSPREIS);
        LeistungPosition kategorie = new LeistungPosition();
        kategorie.setId("01");
        LeistungPosition position = new LeistungPosition();
        position.setId("01");
        position.setEinheitspreis(new BigDecimal("5"));
        Masse m = new Masse();
        m.setA("10");
        position.getMasse().add(m);
        kategorie.getLeistung().add(position);
        project.getLeistung().add(kategorie);
        Angebot angebot = new Angebot();
        angebot.setAusgewaehlt(true);
        Angebot.Einheitspreis ep = new Angebot.Einheitspreis();
        ep.setLeistungId("01.01");
        ep.setValue(new BigDecimal("4"));
        angebot.getEinheitspreis().add(ep);
        project.getAngebot().add(angebot);
        Project.Abrechnung abrechnung = new Project.Abrechnung();
        Variante v = new Variante();
        v.setId(0);
        abrechnung.getVariante().add(v);
        MassbuchPosition mp = new MassbuchPosition();
        mp.setLeistungId("01.01");
        MasseVariante mv = new MasseVariante();
        mv.setVariante(0);
        // The variant quantity uses a decimal comma and is read as 2.5.
        mv.setA("2,5");
        mp.getMasseVariante().add(mv);
        abrechnung.getMassbuch().add(mp);
        project.setAbrechnung(abrechnung);
        return project;
    }

    @SuppressWarnings("unchecked")
    static TableView<Leistung3AngebotVariante> positionen(MainScene window) throws Exception {
        // rows are built in a later pulse
        onFx(() -> null);
        // The table is looked up in the main stage's scene, which the navigation handler has just
        // filled.
        return onFx(() -> (TableView<Leistung3AngebotVariante>) window.getStage().getScene().lookup("#tblLeistungsverzeichnis"));
    }

    @Test
    void variantLinesGiveTheTenderPlusVariantQuantityAndAmounts() throws Exception {
        Project project = project();
        MainScene window = openWindow(project);
        onFx(() -> {
            window.getController().handleNavVarianteErstellen();
            return null;
        });
        TableView<Leistung3AngebotVariante> table = positionen(window);
        onFx(() -> {
            Leistung3AngebotVariante leaf = table.getItems().stream().filter(Leistung3AngebotVariante::isLeaf).findFirst().orElseThrow();
            // Variant quantity is the tender quantity plus the variant's quantity: 10 + 2.5 =
            // 12.5.
            assertEquals(0, new BigDecimal("12.5").compareTo(leaf.getMasseVariante()));
            // at the offer's unit price 4
            assertEquals(0, new BigDecimal("40").compareTo(leaf.betragAngebotProperty().get()));
            // The variant difference is 2.5 × 4 = 10. The category total is 12.5 × 4 = 50, which
            // equals the 40 of the offer plus that 10.
            assertEquals(0, new BigDecimal("10").compareTo(leaf.betragDifferenzVarianteProperty().get()));
            assertEquals(0, new BigDecimal("50").compareTo(leaf.getParentAngebotVariante().getBetragAngebotVariante()));
            return null;
        });
    }

    @Test
    void differenceHasOneTabPerVariantAndTheOverview() throws Exception {
        MainScene window = openWindow(project());
        onFx(() -> {
            window.getController().handleNavVarianteDifferenz();
            TabPane tabs = (TabPane) window.getStage().getScene().lookup(".tab-pane");
            // The project has one variant, id 0, shown as "1. Variante". The overview tab comes
            // after it.
            assertEquals(2, tabs.getTabs().size());
            assertEquals("1. Variante", tabs.getTabs().getFirst().getText());
            assertTrue(tabs.getTabs().getFirst().getContent() != null);
            // The overview's content must be present once the tab is selected.
            tabs.getSelectionModel().selectLast();
            assertTrue(tabs.getTabs().getLast().getContent() != null);
            return null;
        });
    }
}
