package eu.beltelix.myava.ausschreibung;

import static eu.beltelix.myava.FxTest.onFx;
import static eu.beltelix.myava.ausschreibung.LeistungLayout3ControllerTest.leistung;
import static eu.beltelix.myava.ausschreibung.LeistungLayout3ControllerTest.masse;
import static eu.beltelix.myava.ausschreibung.LeistungLayout3ControllerTest.openLeistungen;
import static eu.beltelix.myava.ausschreibung.LeistungLayout3ControllerTest.openWindow;
import static eu.beltelix.myava.ausschreibung.LeistungLayout3ControllerTest.select;
import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.beltelix.myava.FxTest;
import eu.beltelix.myava.project._2017.Project;
import java.math.BigDecimal;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Totals of the LV editor after quantity lines are added. */
class LeistungLayout3ControllerTotalsTest {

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
        onFx(() -> {
            select(c, "01.001");
            c.handleAddZwischensumme();
            return null;
        });
        assertEquals(0, new BigDecimal("7").compareTo(onFx(() -> c.tblMasse.getItems().getLast().getErgebnis())), "new subtotal line");
    }
}
