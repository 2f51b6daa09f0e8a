/*
 * Runs each Gefahrenzone handler of a main window on a project the test builds and confirms the
 * handler's dialog through FxTest.answerDialog. It then checks that the handler removes or fills
 * exactly the data it names and leaves the rest alone. Handlers are queued with Platform.runLater
 * because they open a confirmation and wait for it. answerDialog then presses OK or Cancel from
 * the test thread and lets the handler finish. Reads and writes of data a window shows go through
 * onFx; the last test calls ProjectUtil directly, without a window.
 */
package eu.beltelix.myava;

import static eu.beltelix.myava.FxTest.answerDialog;
import static eu.beltelix.myava.FxTest.onFx;
import static eu.beltelix.myava.FxTest.openWindow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.beltelix.myava.project._2017.Angebot;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.MassbuchPosition;
import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.project._2017.MasseBaufortschritt;
import eu.beltelix.myava.project._2017.Position;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.ProjectUtil;

import java.math.BigDecimal;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Gefahrenzone menu items, run through the main window's handlers after their confirmation,
 * each on a project the test builds.
 */
class GefahrenzoneTest {

    @BeforeAll
    static void startToolkit() {
        FxTest.startToolkit();
    }

    @Test
    void eachQuantityCleanUpRemovesItsLinesOnly() throws Exception {
        MainScene window = openWindow();
        LeistungPosition lp = position(window.getProject());
        Masse line = new Masse();
        line.setA("2");
        Masse zero = new Masse();
        zero.setA("0");
        Masse empty = new Masse();
        Masse subtotal = new Masse();
        subtotal.setZwischensumme(true);
        Masse reference = new Masse();
        reference.setMassenReferenzId("R1");
        // Five lines, one for each kind a clean-up targets: a value, a zero, an empty line, a
        // subtotal and a reference.
        lp.getMasse().addAll(List.of(line, zero, empty, subtotal, reference));

        Platform.runLater(() -> window.getController().handleDangerEliminateAusschreibungMassenZwischensumme());
        // Cancelling the confirmation must leave all five lines untouched.
        answerDialog(ButtonType.CANCEL);
        assertEquals(5, onFx(() -> lp.getMasse().size()));

        Platform.runLater(() -> window.getController().handleDangerEliminateAusschreibungMassen0());
        // The zero clean-up removes only the line whose quantity is "0"; the empty line stays.
        answerDialog(ButtonType.OK);
        assertEquals(List.of(line, empty, subtotal, reference), onFx(() -> List.copyOf(lp.getMasse())));
        Platform.runLater(() -> window.getController().handleDangerEliminateAusschreibungMassenNull());
        // The empty clean-up then removes the line with no quantity and still keeps the subtotal
        // and the reference.
        answerDialog(ButtonType.OK);
        assertEquals(List.of(line, subtotal, reference), onFx(() -> List.copyOf(lp.getMasse())));
        Platform.runLater(() -> window.getController().handleDangerEliminateAusschreibungMassenZwischensumme());
        // Subtotals and references go in two further steps, leaving only the line with a value.
        answerDialog(ButtonType.OK);
        Platform.runLater(() -> window.getController().handleDangerEliminateMassenReferenzen());
        answerDialog(ButtonType.OK);
        assertEquals(List.of(line), onFx(() -> List.copyOf(lp.getMasse())));
    }

    @Test
    void equalLeavesAreMergedWithTheirQuantities() throws Exception {
        MainScene window = openWindow();
        LeistungPosition first = position(window.getProject());
        // Two positions with id "01" count as equal leaves; the third gets "02" so it stays apart.
        LeistungPosition twin = position(window.getProject());
        LeistungPosition other = position(window.getProject());
        other.setId("02");
        first.getMasse().add(new Masse());
        twin.getMasse().add(new Masse());
        Platform.runLater(() -> window.getController().handleDangerAusschreibungMergeNodes());
        answerDialog(ButtonType.OK);
        // The twin is removed, and first keeps its place ahead of other.
        assertEquals(List.of(first, other), onFx(() -> List.copyOf(window.getProject().getLeistung())));
        // Each of the pair carried one quantity line, so the merged position holds both.
        assertEquals(2, first.getMasse().size());
    }

    @Test
    void unitPricesAndLongTextsGoAndTheRestOfThePositionStays() throws Exception {
        MainScene window = openWindow();
        LeistungPosition lp = position(window.getProject());
        Platform.runLater(() -> window.getController().handleDangerEliminateAusschreibungEinheitspreis());
        answerDialog(ButtonType.OK);
        Platform.runLater(() -> window.getController().handleDangerEliminateLangtexte());
        answerDialog(ButtonType.OK);
        Position.Beschreibung beschreibung = onFx(() -> lp.getBeschreibung().getFirst());
        assertNull(lp.getEinheitspreis());
        assertNull(beschreibung.getLangtext());
        assertEquals("Kurz", beschreibung.getKurztext());
        assertEquals("Info", beschreibung.getZusatzinfo());
        // The price analysis is untouched; only the unit price and the long text go.
        assertEquals(1, lp.getPreisanalyse().size());
    }

    @Test
    void offersGoAndTheTenderStays() throws Exception {
        MainScene window = openWindow();
        position(window.getProject());
        // The offer is added on the FX thread, since a shown window holds the project.
        onFx(() -> window.getProject().getAngebot().add(new Angebot()));
        Platform.runLater(() -> window.getController().handleDangerEliminateAngebot());
        answerDialog(ButtonType.OK);
        assertTrue(onFx(() -> window.getProject().getAngebot().isEmpty()));
        // The single position from position() remains.
        assertEquals(1, onFx(() -> window.getProject().getLeistung().size()));
    }

    @Test
    void billingIsFilledWithTheTenderQuantities() throws Exception {
        MainScene window = openWindow();
        LeistungPosition lp = position(window.getProject());
        Masse line = new Masse();
        line.setA("3");
        Masse reference = new Masse();
        reference.setMassenReferenzId("R1");
        // A plain line and a reference line, both of which are expected to be copied into the
        // billing.
        lp.getMasse().addAll(List.of(line, reference));
        Platform.runLater(() -> window.getController().handleDangerAbrechnungAnAusschreibungUndVariante());
        answerDialog(ButtonType.OK);
        List<MassbuchPosition> massbuch = onFx(() -> window.getProject().getAbrechnung().getMassbuch());
        assertEquals(1, massbuch.size());
        // One Massbuch entry is created for the one position, linked by its id "01".
        assertEquals("01", massbuch.getFirst().getLeistungId());
        assertEquals("3", massbuch.getFirst().getMasseBaufortschritt().getFirst().getA());
        // Order is kept: the plain line comes first, then the reference with its id.
        assertEquals("R1", massbuch.getFirst().getMasseBaufortschritt().get(1).getMassenReferenzId());
    }

    @Test
    void billingAndVariantsGoAndTenderAndOffersStay() throws Exception {
        MainScene window = openWindow();
        LeistungPosition lp = position(window.getProject());
        Masse line = new Masse();
        line.setA("3");
        lp.getMasse().add(line);
        // Builds the billing on the FX thread: one variant with id 1, and one Massbuch entry with
        // a progress line and a quantity for that variant.
        onFx(() -> {
            window.getProject().getAngebot().add(new Angebot());
            Project.Abrechnung abrechnung = ProjectUtil.getAbrechnung(window.getProject());
            eu.beltelix.myava.project._2017.Variante variante = new eu.beltelix.myava.project._2017.Variante();
            variante.setId(1);
            abrechnung.getVariante().add(variante);
            MassbuchPosition mbp = new MassbuchPosition();
            mbp.setLeistungId("01");
            mbp.getMasseBaufortschritt().add(new MasseBaufortschritt());
            eu.beltelix.myava.project._2017.MasseVariante mv = new eu.beltelix.myava.project._2017.MasseVariante();
            mv.setVariante(1);
            mbp.getMasseVariante().add(mv);
            abrechnung.getMassbuch().add(mbp);
            return null;
        });
        Platform.runLater(() -> window.getController().handleDangerEliminateAbrechnungVariante());
        answerDialog(ButtonType.OK);
        Project project = window.getProject();
        // Either the whole Abrechnung is removed or both its lists are emptied; both count as
        // gone.
        assertTrue(onFx(() -> project.getAbrechnung() == null || project.getAbrechnung().getMassbuch().isEmpty()
                && project.getAbrechnung().getVariante().isEmpty()));
        assertEquals(List.of(line), onFx(() -> List.copyOf(lp.getMasse())));
        assertEquals(1, onFx(() -> project.getAngebot().size()));
        // The unit price set by position() survives.
        assertEquals(new BigDecimal("12.50"), lp.getEinheitspreis());
    }

    @Test
    void massbuchConflictsAreReportedThenMerged() throws Exception {
        Project project = new Project();
        project.setAbrechnung(new Project.Abrechnung());
        List<MassbuchPosition> massbuch = project.getAbrechnung().getMassbuch();
        // Two entries for the same position 01.01 form one conflict; the entry for 01.02 is
        // unique.
        for (int i = 0; i < 2; i++) {
            MassbuchPosition mbp = new MassbuchPosition();
            mbp.setLeistungId("01.01");
            mbp.getMasseBaufortschritt().add(new MasseBaufortschritt());
            massbuch.add(mbp);
        }
        MassbuchPosition other = new MassbuchPosition();
        other.setLeistungId("01.02");
        massbuch.add(other);

        // With false the conflict for 01.01 is only reported, and the Massbuch still holds all
        // three entries.
        assertEquals(1, ProjectUtil.doFixMassbuchPosition(project, false).size());
        assertEquals(3, massbuch.size());
        // With true the two 01.01 entries become one, which holds both progress lines and stays
        // first.
        ProjectUtil.doFixMassbuchPosition(project, true);
        assertEquals(2, massbuch.size());
        assertEquals(2, massbuch.getFirst().getMasseBaufortschritt().size());
        // A second report afterwards finds nothing left.
        assertTrue(ProjectUtil.doFixMassbuchPosition(project, false).isEmpty());
    }

    /** A position with a unit price, texts and a price analysis, added to the project. */
    private static LeistungPosition position(Project project) throws Exception {
        // Built on the FX thread because it adds to the project of a shown window; every position
        // gets id "01" unless the caller changes it.
        return onFx(() -> {
            LeistungPosition lp = new LeistungPosition();
            lp.setId("01");
            lp.setEinheitspreis(new BigDecimal("12.50"));
            Position.Beschreibung b = new Position.Beschreibung();
            b.setLang("de");
            b.setKurztext("Kurz");
            b.setLangtext("Lang");
            b.setZusatzinfo("Info");
            lp.getBeschreibung().add(b);
            lp.getPreisanalyse().add(new eu.beltelix.myava.project._2017.Preisanalyse());
            project.getLeistung().add(lp);
            return lp;
        });
    }
}
