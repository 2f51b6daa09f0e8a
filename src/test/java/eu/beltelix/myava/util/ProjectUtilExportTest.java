/*
 * Builds a project whose single Massbuch position 01.01 holds five progress lines around a date
 * range, plus one variant line, and checks two operations on that range. The export test passes
 * the result of ProjectUtil.getExportAbrechnung through a ProjectSerDes marshal and unmarshal,
 * reads the range back with AbrechnungUtil and VarianteUtil, and checks that the source project
 * stays untouched. The delete test calls clearAbrechnungMassenInRange and checks both the returned
 * lines and the lines left behind. Each test builds a fresh project, so the tests share no state.
 */
package eu.beltelix.myava.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.beltelix.myava.project._2017.LeistungTyp;
import eu.beltelix.myava.project._2017.MassbuchPosition;
import eu.beltelix.myava.project._2017.MasseBaufortschritt;
import eu.beltelix.myava.project._2017.MasseVariante;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.serdes.ProjectSerDes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The billing quantities of a date range: exported as a project, read back, deleted. */
class ProjectUtilExportTest {

    /**
     * FROM and TO bound the range inclusively in both tests: the lines dated exactly FROM or TO
     * count as inside, as the expected "2" and "3" show.
     */
    static final LocalDate FROM = LocalDate.of(2026, 3, 1);
    static final LocalDate TO = LocalDate.of(2026, 3, 31);

    /**
     * Builds one progress line with only its A value and its date set, converting the date through
     * TimeUtil into the XML calendar type the model stores. A may be null to model an empty line.
     */
    static MasseBaufortschritt masse(String a, LocalDate datum) {
        MasseBaufortschritt m = new MasseBaufortschritt();
        m.setA(a);
        m.setDatum(TimeUtil.toXMLGregorianCalendar(datum));
        return m;
    }

    /** Position 01.01 with lines in February, on both ends of March (and an empty one), in April, and one of Variante 2. */
    static Project projectWithBilling() {
        Project project = new Project();
        project.setAbrechnung(new Project.Abrechnung());
        MassbuchPosition mp = new MassbuchPosition();
        mp.setLeistungId("01.01");
        mp.setTyp(LeistungTyp.NACH_MASS);
        mp.getMasseBaufortschritt().addAll(List.of(masse("1", FROM.minusDays(1)), masse("2", FROM), masse("3", TO),
                masse("4", TO.plusDays(1)), masse(null, FROM)));
        MasseVariante variante = new MasseVariante();
        variante.setVariante(2);
        variante.setA("6");
        mp.getMasseVariante().add(variante);
        project.getAbrechnung().getMassbuch().add(mp);
        return project;
    }

    @Test
    void rangeExportedAsProjectIsReadBackWithoutTheOtherDates() throws Exception {
        Project project = projectWithBilling();
        // The last argument false asks for a full export; the call with true further down yields a
        // template whose position has no progress lines.
        Project export = ProjectUtil.getExportAbrechnung(project, FROM, TO, false);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ProjectSerDes.marshalProject(export, bytes, true);
        Project imported = ProjectSerDes.unmarshalProject(new ByteArrayInputStream(bytes.toByteArray()));

        // The line with a null A, though dated FROM, does not show up in what is read back: only
        // "2" and "3" remain.
        Map<LeistungPositionUtil.LeistungUID, List<MasseBaufortschritt>> massen = AbrechnungUtil.getMassenFromTo(imported.getAbrechnung(), FROM, TO);
        LeistungPositionUtil.LeistungUID luid = new LeistungPositionUtil.LeistungUID("01.01", LeistungTyp.NACH_MASS, false, null);
        assertEquals(List.of("2", "3"), massen.get(luid).stream().map(MasseBaufortschritt::getA).toList());
        // The export leaves the source alone: the position still has all five lines afterwards.
        assertEquals(5, project.getAbrechnung().getMassbuch().getFirst().getMasseBaufortschritt().size(), "the open project keeps its lines");
        // Variante 2 is read with the range 1 to 2, and its line "6" must survive the
        // serialization round trip.
        assertEquals("6", VarianteUtil.getMassenFromTo(imported.getAbrechnung(), 1, 2).get(luid).getFirst().getA(), "variant quantities travel along");
        assertEquals(0, ProjectUtil.getExportAbrechnung(project, FROM, TO, true).getAbrechnung().getMassbuch().getFirst()
                .getMasseBaufortschritt().size(), "a template carries no quantities");
    }

    @Test
    void deletingTheRangeRemovesExactlyItsLines() {
        Project project = projectWithBilling();
        List<MasseBaufortschritt> removed = ProjectUtil.clearAbrechnungMassenInRange(project, FROM, TO);
        assertEquals(Arrays.asList("2", "3", null), removed.stream().map(MasseBaufortschritt::getA).toList());
        assertEquals(Arrays.asList("1", "4"), project.getAbrechnung().getMassbuch().getFirst().getMasseBaufortschritt().stream()
                .map(MasseBaufortschritt::getA).toList());
    }
}
