package eu.beltelix.myava.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.beltelix.myava.project._2017.LeistungTyp;
import eu.beltelix.myava.project._2017.MassbuchPosition;
import eu.beltelix.myava.project._2017.MasseBaufortschritt;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.serdes.ProjectSerDes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The billing quantities of a date range: exported as a project, read back, deleted. */
class ProjectUtilExportTest {

    static final LocalDate FROM = LocalDate.of(2026, 3, 1);
    static final LocalDate TO = LocalDate.of(2026, 3, 31);

    static MasseBaufortschritt masse(String a, LocalDate datum) {
        MasseBaufortschritt m = new MasseBaufortschritt();
        m.setA(a);
        m.setDatum(TimeUtil.toXMLGregorianCalendar(datum));
        return m;
    }

    /** Position 01.01 with lines in February, on both ends of March and in April. */
    static Project projectWithBilling() {
        Project project = new Project();
        project.setAbrechnung(new Project.Abrechnung());
        MassbuchPosition mp = new MassbuchPosition();
        mp.setLeistungId("01.01");
        mp.setTyp(LeistungTyp.NACH_MASS);
        mp.getMasseBaufortschritt().addAll(List.of(masse("1", FROM.minusDays(1)), masse("2", FROM), masse("3", TO),
                masse("4", TO.plusDays(1))));
        project.getAbrechnung().getMassbuch().add(mp);
        return project;
    }

    @Test
    void rangeExportedAsProjectIsReadBackWithoutTheOtherDates() throws Exception {
        Project project = projectWithBilling();
        Project export = ProjectUtil.getExportAbrechnung(project, FROM, TO, false);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ProjectSerDes.marshalProject(export, bytes, true);
        Project imported = ProjectSerDes.unmarshalProject(new ByteArrayInputStream(bytes.toByteArray()));

        Map<LeistungPositionUtil.LeistungUID, List<MasseBaufortschritt>> massen = AbrechnungUtil.getMassenFromTo(imported.getAbrechnung(), FROM, TO);
        LeistungPositionUtil.LeistungUID luid = new LeistungPositionUtil.LeistungUID("01.01", LeistungTyp.NACH_MASS, false, null);
        assertEquals(List.of("2", "3"), massen.get(luid).stream().map(MasseBaufortschritt::getA).toList());
        assertEquals(4, project.getAbrechnung().getMassbuch().getFirst().getMasseBaufortschritt().size(), "the open project keeps its lines");
        assertEquals(0, ProjectUtil.getExportAbrechnung(project, FROM, TO, true).getAbrechnung().getMassbuch().getFirst()
                .getMasseBaufortschritt().size(), "a template carries no quantities");
    }

    @Test
    void deletingTheRangeRemovesExactlyItsLines() {
        Project project = projectWithBilling();
        List<MasseBaufortschritt> removed = ProjectUtil.clearAbrechnungMassenInRange(project, FROM, TO);
        assertEquals(List.of("2", "3"), removed.stream().map(MasseBaufortschritt::getA).toList());
        assertEquals(List.of("1", "4"), project.getAbrechnung().getMassbuch().getFirst().getMasseBaufortschritt().stream()
                .map(MasseBaufortschritt::getA).toList());
    }
}
