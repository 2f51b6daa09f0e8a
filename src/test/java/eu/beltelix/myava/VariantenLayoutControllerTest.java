/*
 * Opens projects in the main window and calls the variant navigation handlers directly, asserting
 * on the tables they show. Approving the current variant through its table cell moves the current
 * variant id to the next one. The new-price log lists the new-price positions and drops an entry
 * for a position that does not exist. Ticking approval records a log entry, and the new-price
 * position then counts as locked.
 */
package eu.beltelix.myava;

import static eu.beltelix.myava.FxTest.onFx;
import static eu.beltelix.myava.FxTest.openWindow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.beltelix.myava.beans.Leistung3Neupreis;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.MassbuchPosition;
import eu.beltelix.myava.project._2017.MasseVariante;
import eu.beltelix.myava.project._2017.NeupreisProtokoll;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.project._2017.Variante;
import eu.beltelix.myava.util.VarianteUtil;
import eu.beltelix.myava.util.cache.ProjectCache;
import eu.beltelix.myava.variante.NeupreisProtokolleLayoutController;

import javafx.beans.property.BooleanProperty;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Variante > Genehmigen and Variante > Neupreis-Protokoll, reached through the main window's
 * navigation handlers.
 */
class VariantenLayoutControllerTest {

    @BeforeAll
    static void startToolkit() {
        FxTest.startToolkit();
    }

    /**
     * Adds a variant with the given id to the billing and returns it for further setup.
     */
    private static Variante variante(Project.Abrechnung abrechnung, int id) {
        Variante v = new Variante();
        v.setId(id);
        abrechnung.getVariante().add(v);
        return v;
    }

    @Test
    void approvingTheVarianteStartsTheNextOne() throws Exception {
        Project project = new Project();
        Project.Abrechnung abrechnung = new Project.Abrechnung();
        project.setAbrechnung(abrechnung);
        variante(abrechnung, 0);
        variante(abrechnung, 1);
        MassbuchPosition mp = new MassbuchPosition();
        MasseVariante mv = new MasseVariante();
        mv.setVariante(0);
        mv.setA("3");
        mp.getMasseVariante().add(mv);
        abrechnung.getMassbuch().add(mp);
        MainScene window = openWindow(project);
        onFx(() -> {
            window.getController().handleNavVarianteGenehmigen();
            @SuppressWarnings("unchecked")
            TableView<Variante> table = (TableView<Variante>) window.getStage().getScene().lookup("#tblVarianten");
            // Of the two variants, only one row is listed. Its second column shows 1 for variant
            // id 0.
            assertEquals(1, table.getItems().size());
            assertEquals(1, table.getColumns().get(1).getCellData(0));
            assertEquals(0, VarianteUtil.getCurrentVarianteId(abrechnung));
            ((BooleanProperty) table.getColumns().get(2).getCellObservableValue(0)).set(true);
            assertEquals(1, VarianteUtil.getCurrentVarianteId(abrechnung));
            return null;
        });
    }

    @Test
    void newPricesAreLoggedAndAnApprovedOneIsLocked() throws Exception {
        Project project = new Project();
        Project.Abrechnung abrechnung = new Project.Abrechnung();
        project.setAbrechnung(abrechnung);
        LeistungPosition kategorie = new LeistungPosition();
        kategorie.setId("NP");
        LeistungPosition np = new LeistungPosition();
        np.setId("01");
        kategorie.getLeistung().add(np);
        abrechnung.getNeupreis().add(kategorie);
        // An approved log entry for NP.02, a position that does not exist, is removed when the
        // screen opens; the assertion further down checks this.
        NeupreisProtokoll stale = new NeupreisProtokoll();
        stale.setLeistungId("NP.02");
        stale.setGenehmigt(true);
        abrechnung.getNeupreisProtokoll().add(stale);
        MainScene window = openWindow(project);
        onFx(() -> {
            window.getController().handleNavVarianteNeupreisProtokoll();
            @SuppressWarnings("unchecked")
            TableView<NeupreisProtokolleLayoutController.NeupreisZeile> table =
                    (TableView<NeupreisProtokolleLayoutController.NeupreisZeile>) window.getStage().getScene().lookup("#tblNeupreise");
            assertEquals(1, table.getItems().size());
            // The row's id joins category NP and position 01 into NP.01.
            assertEquals("NP.01", table.getColumns().get(0).getCellData(0));
            assertTrue(abrechnung.getNeupreisProtokoll().isEmpty());
            ((BooleanProperty) table.getColumns().get(4).getCellObservableValue(0)).set(true);
            assertEquals("NP.01", abrechnung.getNeupreisProtokoll().getFirst().getLeistungId());
            Leistung3Neupreis kategorie3 = new Leistung3Neupreis(null, kategorie, new ProjectCache(project));
            // Wrapped under its category wrapper, the approved new-price position reports itself
            // as locked.
            assertTrue(new Leistung3Neupreis(kategorie3, np, new ProjectCache(project)).isLocked());
            return null;
        });
    }
}
