/*
 * Checks that when the tender position has no price of its own, the billing takes the unit price
 * of the selected offer. offerProject removes the price of the billed position 01.001 and adds a
 * selected Angebot that prices it at 25. The test exports that billing as a tender and reads the
 * price. It then adds a 10 % revision to a second such project, opens the Preisrevision view on it
 * and reads the billed amount the table computes.
 */
package eu.beltelix.myava.abrechnung;

import static eu.beltelix.myava.FxTest.onFx;
import static eu.beltelix.myava.abrechnung.AbrechnungFx.lookup;
import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.beltelix.myava.FxTest;
import eu.beltelix.myava.MainScene;
import eu.beltelix.myava.project._2017.Angebot;
import eu.beltelix.myava.project._2017.AusschreibungTyp;
import eu.beltelix.myava.project._2017.Preisrevision;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.ProjectUtil;
import eu.beltelix.myava.util.TimeUtil;

import java.math.BigDecimal;
import java.time.LocalDate;

import javafx.scene.control.TableView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Preisrevision and the billing as a tender price the billed lines at the awarded offer's unit price, as the Masseneingabe does. */
class AbrechnungAngebotspreisTest {

    @BeforeAll
    static void startToolkit() {
        FxTest.startToolkit();
    }

    @Test
    void billingAsTenderAndRevisionUseTheOfferPrice() throws Exception {
        // compareTo ignores scale, so 25 matches however the export scales it. The price sits on
        // the first child of the first group, which is position 01.001.
        assertEquals(0, new BigDecimal("25").compareTo(
                ProjectUtil.getExportAbrechnungAlsAusschreibung(offerProject()).getLeistung().getFirst().getLeistung().getFirst().getEinheitspreis()));

        // A second project from offerProject, kept apart from the one exported above.
        Project project = offerProject();
        Preisrevision revision = new Preisrevision();
        revision.setDatum(TimeUtil.toXMLGregorianCalendar(LocalDate.of(2026, 2, 1)));
        revision.setProzent(BigDecimal.TEN);
        ProjectUtil.getAbrechnung(project).getPreisrevision().add(revision);
        MainScene window = AbrechnungFx.open(project, "handleNavAbrechnungPreisrevision");
        // the window takes the Leistungen and the Abrechnung only
        ProjectUtil.getInformation(window.getProject()).setAusschreibungTyp(AusschreibungTyp.EINHEITSPREIS);
        window.getProject().getAngebot().addAll(project.getAngebot());
        TableView<Preisrevision> table = onFx(() -> lookup(window, "tblPreisrevisionen"));
        // Only the progress line of 5 lies after the revision date; the line of 3 precedes it. So
        // the column shows 5 × 25 = 125.00, priced from the offer instead of the emptied tender
        // price. assertEquals on BigDecimal also demands scale 2.
        assertEquals(new BigDecimal("125.00"), onFx(() -> table.getColumns().get(2).getCellData(0)));
    }

    /** The billed project of PreisrevisionenLayoutControllerTest, a unit-price tender without tender price, offered at 25 €. */
    private static Project offerProject() {
        // billedProject gives 01.001 a price of 10 and progress lines of 3 and 5. Removing the
        // price leaves the offer's 25 as the only price. The offer's Einheitspreis names the
        // position by its composed Kodex 01.001.
        Project project = PreisrevisionenLayoutControllerTest.billedProject();
        project.getLeistung().getFirst().getLeistung().getFirst().setEinheitspreis(null);
        ProjectUtil.getInformation(project).setAusschreibungTyp(AusschreibungTyp.EINHEITSPREIS);
        Angebot angebot = new Angebot();
        angebot.setAusgewaehlt(true);
        Angebot.Einheitspreis ep = new Angebot.Einheitspreis();
        ep.setLeistungId("01.001");
        ep.setValue(new BigDecimal("25"));
        angebot.getEinheitspreis().add(ep);
        project.getAngebot().add(angebot);
        return project;
    }
}
