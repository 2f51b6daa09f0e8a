/*
 * Tests the Abrechnung on the project from billedProject: three quantity lines split by two
 * Baufortschritte that end on 31 March and 30 June. The register must show one tab per stage plus
 * the open stage and the total. Each per-stage project copy must hold only its own lines. The
 * report must reach the same total from the selected offer's prices whether its lines are summed
 * per position or not.
 */
package eu.beltelix.myava;

import static eu.beltelix.myava.AbrechnungTestSupport.baufortschritt;
import static eu.beltelix.myava.AbrechnungTestSupport.line;
import static eu.beltelix.myava.FxTest.center;
import static eu.beltelix.myava.FxTest.onFx;
import static eu.beltelix.myava.FxTest.openWindow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.beltelix.myava.project._2017.Baufortschritt;
import eu.beltelix.myava.project._2017.MasseBaufortschritt;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.reports.MassenAbrechnungBean;
import eu.beltelix.myava.reports.PrintManager;
import eu.beltelix.myava.util.BaufortschrittUtil;
import eu.beltelix.myava.util.ProjectUtil;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Buchhaltungsregister, the project copies per Baufortschritt and the Abrechnung print. */
class AbrechnungPaneLayoutControllerTest {

    private static final LocalDate MAERZ = LocalDate.of(2026, 3, 31);
    private static final LocalDate JUNI = LocalDate.of(2026, 6, 30);

    @TempDir
    Path dir;

    /**
     * The quantity 10 on 1 March falls in the first stage and 5 on 1 April, the day after MAERZ,
     * in the second; the line on 3 July, after JUNI, is left to the open stage.
     */
    private static Project billedProject() {
        Project project = AbrechnungTestSupport.project();
        line(project, "01.001", LocalDate.of(2026, 3, 1), "10", null);
        line(project, "01.001", MAERZ.plusDays(1), "5", null);
        // With b set, this line's quantity is a × b = 2 × 2 = 4; the other lines have a single
        // factor.
        line(project, "01.002", JUNI.plusDays(3), "2", "2");
        baufortschritt(project, MAERZ);
        baufortschritt(project, JUNI);
        return project;
    }

    @Test
    void registerHasATabPerBaufortschrittTheOpenOneAndTheTotal() throws Exception {
        MainScene window = openWindow();
        window.setProject(billedProject());
        TabPane tabs = onFx(() -> {
            window.getController().handleNavAbrechnungBuchhaltungsregister();
            return (TabPane) center(window);
        });
        // Two Baufortschritte give two numbered tabs, followed by the open stage and the total.
        assertEquals(List.of("1. Baufortschritt", "2. Baufortschritt", "Offener Baufortschritt", "Gesamt"),
                tabs.getTabs().stream().map(Tab::getText).toList());
    }

    @Test
    void copyForABaufortschrittHoldsExactlyTheLinesOfItsRange() {
        Project project = billedProject();
        ProjectCache cache = new ProjectCache(project);
        List<Baufortschritt> bfs = ProjectUtil.getAbrechnung(project).getBaufortschritt();
        assertEquals(List.of("10"), lines(BaufortschrittUtil.getProjectCopyForBaufortschritt(cache, bfs.get(0), false)));
        assertEquals(List.of("5"), lines(BaufortschrittUtil.getProjectCopyForBaufortschritt(cache, bfs.get(1), false)));
        // A null Baufortschritt asks for the copy of the open stage, after the last end date.
        Project offen = BaufortschrittUtil.getProjectCopyForBaufortschritt(cache, null, false);
        assertEquals(List.of("2"), lines(offen));
        // only the position billed in the open stage is left
        assertEquals(List.of("002"), offen.getLeistung().getFirst().getLeistung().stream().map(l -> l.getId()).toList());
    }

    /**
     * Collects the a factor of every quantity line in the copy's Massbuch, position by position in
     * list order.
     */
    private static List<String> lines(Project copy) {
        return ProjectUtil.getAbrechnung(copy).getMassbuch().stream().flatMap(mp -> mp.getMasseBaufortschritt().stream())
                .map(MasseBaufortschritt::getA).toList();
    }

    @Test
    void reportTotalIsTheSumOfTheBilledAmountsAndIsPrinted() throws Exception {
        Project project = billedProject();
        PrintManager.PrintOptions options = new PrintManager.PrintOptions();
        // Both options are switched on so that the report carries unit prices and the total.
        options.put(PrintManager.PrintOptionsKey.WITH_EINHEITSPREIS, new SimpleObjectProperty<>(Boolean.TRUE));
        options.put(PrintManager.PrintOptionsKey.WITH_GESAMTBETRAG, new SimpleObjectProperty<>(Boolean.TRUE));
        Map<String, Object> parameters = PrintManager.getDefaultParameters(project, options, Language.Language1.Deutsch,
                Language.Language2.Italienisch);
        // The two calls differ only in their fourth argument; with true, the lines of one position
        // come back as a single bean.
        List<MassenAbrechnungBean> lines = PrintManager.prepareAbrechnung0(parameters, new ProjectCache(project), null, false, false,
                false, false, null, Language.Language1.Deutsch, Language.Language2.Italienisch, true, true, false, false, false, false,
                false, false, false, null, null);
        List<MassenAbrechnungBean> summed = PrintManager.prepareAbrechnung0(parameters, new ProjectCache(project), null, true, false,
                false, false, null, Language.Language1.Deutsch, Language.Language2.Italienisch, true, true, false, false, false, false,
                false, false, false, null, null);
        // 15 × 12 € + 4 × 22 €
        assertEquals(0, new BigDecimal("268").compareTo(MassenAbrechnungBean.getGesamtbetrag(lines)));
        assertEquals(3, lines.size());
        assertEquals(2, summed.size());
        // Summing regroups the lines without changing the total.
        assertEquals(0, MassenAbrechnungBean.getGesamtbetrag(lines).compareTo(MassenAbrechnungBean.getGesamtbetrag(summed)));

        File pdf = dir.resolve("abrechnung.pdf").toFile();
        PrintManager.printAbrechnung(parameters, summed, pdf);
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            // The printed amount appears in German format with a decimal comma.
            assertTrue(new PDFTextStripper().getText(doc).contains("268,00"));
        }
    }
}
