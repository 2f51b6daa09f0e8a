package eu.beltelix.myava;

import static eu.beltelix.myava.FxTest.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.beltelix.myava.beans.Leistung3;
import eu.beltelix.myava.beans.Preiserhebung2;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.math.BigDecimal;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The "Preiserhebung" tab of a new-price position, loaded as LeistungLayout3Controller loads it.
 */
class MarktpreisErhebungLayoutControllerTest {

    @BeforeAll
    static void startToolkit() {
        FxTest.startToolkit();
    }

    static Leistung3 neupreis(Project project, String id) {
        LeistungPosition l = new LeistungPosition();
        l.setId(id);
        l.setNeupreis(true);
        project.getLeistung().add(l);
        return new Leistung3(null, l, new ProjectCache(project));
    }

    static MarktpreisErhebungLayoutController load(Leistung3 l3) throws Exception {
        FXMLLoader loader = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource(MarktpreisErhebungLayoutController.RESOURCE_LOCATION),
                ResourceBundle.getBundle(MarktpreisErhebungLayoutController.RESOURCE_BUNDLE));
        loader.load();
        MarktpreisErhebungLayoutController c = loader.getController();
        c.updateData(l3, null, null, false);
        return c;
    }

    @Test
    void companyPricesGiveTheAverageWithoutIgnoredRowsAndArePastedIntoAnotherPosition() throws Exception {
        Project project = new Project();
        Leistung3 l3 = neupreis(project, "01");
        Leistung3 other = neupreis(project, "02");
        onFx(() -> {
            MarktpreisErhebungLayoutController c = load(l3);
            for (String ep : new String[] {"10", "20", "90"}) {
                c.handlePreiserhebungPlus();
                c.tblPreiserhebung.getItems().getLast().einheitspreisProperty().set(new BigDecimal(ep));
            }
            c.tblPreiserhebung.getItems().getLast().ignorierenProperty().set(true);
            c.updateAll();
            assertTrue(c.labelSum.getText().startsWith("\u2300 15,00 \u20ac"), c.labelSum.getText());
            assertEquals(Boolean.TRUE, l3.l.getMarktpreisErhebung().getPreiserhebung().get(2).isIgnorieren());

            c.tblPreiserhebung.getSelectionModel().selectAll();
            c.handleCopyPreiserhebung();
            MarktpreisErhebungLayoutController c2 = load(other);
            c2.handlePastePreiserhebung();
            assertEquals(3, other.l.getMarktpreisErhebung().getPreiserhebung().size());
            assertEquals(3, c2.tblPreiserhebung.getItems().size());
            assertEquals(new BigDecimal("20"), c2.tblPreiserhebung.getItems().get(1).pe.getEinheitspreis());
            return null;
        });
    }
}
