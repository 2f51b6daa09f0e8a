/*
 * Two tests of VarianteUtil on a project's Abrechnung. The first follows the current Variante id:
 * 0 while no Variante exists, and 1 once the first Variante is approved and new lines open a
 * second one. It then copies one Variante and drops an empty one. The second test checks that
 * copying up to a Variante prices the tender position with the unit price of the selected Angebot.
 */
package eu.beltelix.myava.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.beltelix.myava.project._2017.Angebot;
import eu.beltelix.myava.project._2017.AusschreibungTyp;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.MassbuchPosition;
import eu.beltelix.myava.project._2017.MasseVariante;
import eu.beltelix.myava.project._2017.Project;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The variant rules the Variante screens rest on.
 */
class VarianteUtilTest {

    /**
     * Lets VarianteUtil create the line, which adds it to a Variante registered in the Abrechnung,
     * then sets the line's A value.
     */
    private static MasseVariante line(Project.Abrechnung abrechnung, String a) {
        MasseVariante mv = VarianteUtil.createMasseVariante(abrechnung);
        mv.setA(a);
        return mv;
    }

    @Test
    void currentVarianteIdAfterApprovalAndCopyOfOneVariante() {
        Project project = new Project();
        Project.Abrechnung abrechnung = new Project.Abrechnung();
        project.setAbrechnung(abrechnung);
        MassbuchPosition mp = new MassbuchPosition();
        mp.setLeistungId("01.01");
        abrechnung.getMassbuch().add(mp);
        // With no Variante yet, the current id is 0.
        assertEquals(0, VarianteUtil.getCurrentVarianteId(abrechnung));
        mp.getMasseVariante().add(line(abrechnung, "2"));
        abrechnung.getVariante().getFirst().setAbgeschlossen(true);
        // Approving the only Variante moves the current id to 1, so the next lines go into a new
        // Variante.
        assertEquals(1, VarianteUtil.getCurrentVarianteId(abrechnung));
        mp.getMasseVariante().add(line(abrechnung, "3"));
        mp.getMasseVariante().add(line(abrechnung, "4"));
        // The two further lines join the same open Variante rather than creating one each, which
        // leaves two Varianten in total.
        assertEquals(1, VarianteUtil.getCurrentVarianteId(abrechnung));
        assertEquals(2, abrechnung.getVariante().size());

        // The copy holds only the lines of Variante 1, "3" and "4", while the source position
        // keeps all three of its lines.
        Project copy = VarianteUtil.getProjectCopyForVariante(project, abrechnung.getVariante().get(1));
        assertEquals(List.of("3", "4"), copy.getAbrechnung().getMassbuch().getFirst().getMasseVariante().stream().map(MasseVariante::getA).toList());
        assertEquals(3, mp.getMasseVariante().size());

        // an unapproved Variante without a line that has a value is dropped
        mp.getMasseVariante().removeIf(mv -> mv.getVariante() == 1);
        // The fresh line has no A value, so Variante 1 holds a line but none with a value; after
        // clearing, only the approved first Variante remains.
        mp.getMasseVariante().add(VarianteUtil.createMasseVariante(abrechnung));
        VarianteUtil.clearEmptyVarianten(project);
        assertEquals(1, abrechnung.getVariante().size());
    }

    @Test
    void copyUpToVarianteHoldsTheTenderLinesPricedWithTheSelectedAngebot() {
        Project project = new Project();
        // Uses the unit-price tender type, so the copy takes its price from the Angebot flagged
        // ausgewaehlt: 5 for position 01.
        ProjectUtil.getInformation(project).setAusschreibungTyp(AusschreibungTyp.EINHEITSPREIS);
        LeistungPosition lp = new LeistungPosition();
        lp.setId("01");
        project.getLeistung().add(lp);
        Angebot angebot = new Angebot();
        angebot.setAusgewaehlt(true);
        Angebot.Einheitspreis ep = new Angebot.Einheitspreis();
        ep.setLeistungId("01");
        ep.setValue(new BigDecimal("5"));
        angebot.getEinheitspreis().add(ep);
        project.getAngebot().add(angebot);
        Project.Abrechnung abrechnung = ProjectUtil.getAbrechnung(project);
        MassbuchPosition mp = new MassbuchPosition();
        mp.setLeistungId("01");
        // the tender editor flags its new positions as new prices too
        mp.setNeupreis(true);
        mp.getMasseVariante().add(line(abrechnung, "2"));
        abrechnung.getMassbuch().add(mp);

        // The copied position must carry the Angebot price 5 and exactly one Masse, matching the
        // single variant line with A "2".
        LeistungPosition copy = VarianteUtil.getProjectCopyUpdateFromVariante(project, abrechnung.getVariante().getFirst()).getLeistung().getFirst();
        assertEquals(0, new BigDecimal("5").compareTo(copy.getEinheitspreis()));
        assertEquals(1, copy.getMasse().size());
    }
}
