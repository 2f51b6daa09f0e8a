/*
 * Checks the price revision and the analysis of a billing built by billedProject, which
 * AbrechnungAngebotspreisTest also uses. The billing has one position priced at 10 with progress
 * lines of 3 and 5, and the revision date falls between them. A revision is made through the
 * view's button and committed cells, then its computed columns and stored values are checked. The
 * billing exported as a tender and the Analyse table are checked against the billed total.
 */
package eu.beltelix.myava.abrechnung;

import static eu.beltelix.myava.FxTest.onFx;
import static eu.beltelix.myava.abrechnung.AbrechnungFx.commit;
import static eu.beltelix.myava.abrechnung.AbrechnungFx.lookup;
import static eu.beltelix.myava.abrechnung.AbrechnungFx.press;
import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.beltelix.myava.FxTest;
import eu.beltelix.myava.AnalyseLayoutController;
import eu.beltelix.myava.MainScene;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.LeistungTyp;
import eu.beltelix.myava.project._2017.MassbuchPosition;
import eu.beltelix.myava.project._2017.MasseBaufortschritt;
import eu.beltelix.myava.project._2017.Preisrevision;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.MassenUtil;
import eu.beltelix.myava.util.ProjectUtil;
import eu.beltelix.myava.util.TimeUtil;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.math.BigDecimal;
import java.time.LocalDate;

import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Abrechnung > Preisrevision and Analyse through MainLayoutController's navigation, on a billing with two progress lines. */
class PreisrevisionenLayoutControllerTest {

    @BeforeAll
    static void startToolkit() {
        FxTest.startToolkit();
    }

    @Test
    void revisionTakesItsPercentageOfWhatWasBilledFromItsDate() throws Exception {
        MainScene window = AbrechnungFx.open(billedProject(), "handleNavAbrechnungPreisrevision");
        TableView<Preisrevision> table = onFx(() -> {
            press(window, "Neue Preisrevision");
            TableView<Preisrevision> t = lookup(window, "tblPreisrevisionen");
            @SuppressWarnings("unchecked")
            TableColumn<Preisrevision, Object> datum = (TableColumn<Preisrevision, Object>) t.getColumns().get(0);
            @SuppressWarnings("unchecked")
            TableColumn<Preisrevision, Object> prozent = (TableColumn<Preisrevision, Object>) t.getColumns().get(1);
            // Column 0 takes the revision date and column 1 its percentage.
            commit(t, 0, datum, LocalDate.of(2026, 2, 1));
            commit(t, 0, prozent, new BigDecimal("10"));
            return t;
        });
        // Only the line of 5 lies after the revision date, so the base is 5 × 10 = 50.00 and the
        // revision is 10 % of it, 5.00. assertEquals also demands scale 2.
        assertEquals(new BigDecimal("50.00"), onFx(() -> table.getColumns().get(2).getCellData(0)));
        assertEquals(new BigDecimal("5.00"), onFx(() -> table.getColumns().get(3).getCellData(0)));
        Preisrevision reopened = FxTest.reopen(window.getProject()).getAbrechnung().getPreisrevision().getFirst();
        assertEquals(LocalDate.of(2026, 2, 1), TimeUtil.toLocalDate(reopened.getDatum()));
        // compareTo is used because the stored percentage may come back with a different scale
        // than TEN.
        assertEquals(0, BigDecimal.TEN.compareTo(reopened.getProzent()));
    }

    @Test
    void billingAsTenderCarriesTheBilledQuantitiesAndIsAnalysed() throws Exception {
        Project tender = ProjectUtil.getExportAbrechnungAlsAusschreibung(billedProject());
        LeistungPosition lp = tender.getLeistung().getFirst().getLeistung().getFirst();
        // The tender's quantity is everything billed, 3 + 5 = 8, evaluated from its Masse lines
        // through a cache of the exported project.
        assertEquals(0, new BigDecimal("8").compareTo(MassenUtil.getMasse(lp.getMasse(), new ProjectCache(tender))));

        MainScene window = AbrechnungFx.open(billedProject(), "handleNavAbrechnungAnalyse");
        TableView<AnalyseLayoutController.AnalyseRow> analyse = onFx(() -> lookup(window, "tblAnalyse"));
        // The first Analyse row's amount is the billed 8 × 10 = 80.
        assertEquals(0, new BigDecimal("80").compareTo(analyse.getItems().getFirst().betrag()));
    }

    /** Position 01.001 at 10 € with progress lines of 3 (January) and 5 (March). */
    static Project billedProject() {
        Project project = new Project();
        LeistungPosition gruppe = new LeistungPosition();
        gruppe.setId("01");
        LeistungPosition lp = new LeistungPosition();
        lp.setId("001");
        lp.setEinheitspreis(BigDecimal.TEN);
        gruppe.getLeistung().add(lp);
        project.getLeistung().add(gruppe);
        MassbuchPosition mp = new MassbuchPosition();
        // The Massbuch position refers to the Leistung by its composed Kodex, group 01 plus
        // position 001.
        mp.setLeistungId("01.001");
        mp.setTyp(LeistungTyp.NACH_MASS);
        // Each progress line holds its quantity in A, plus a date. The first line precedes the
        // revision date used in both revision tests and the second follows it.
        for (String[] line : new String[][] { { "3", "2026-01-15" }, { "5", "2026-03-01" } }) {
            MasseBaufortschritt mb = new MasseBaufortschritt();
            mb.setA(line[0]);
            mb.setDatum(TimeUtil.toXMLGregorianCalendar(LocalDate.parse(line[1])));
            mp.getMasseBaufortschritt().add(mb);
        }
        ProjectUtil.getAbrechnung(project).getMassbuch().add(mp);
        return project;
    }
}
