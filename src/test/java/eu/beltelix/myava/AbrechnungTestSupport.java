/*
 * Builds the shared project for the Abrechnung tests. project() sets up the tender, the chosen
 * offer and the companies. line adds quantity lines to the Massbuch, and baufortschritt appends
 * stage end dates. Tests call project() first and then the other two as often as needed; both
 * append to the Abrechnung's lists in call order.
 */
package eu.beltelix.myava;

import eu.beltelix.myava.project._2017.Angebot;
import eu.beltelix.myava.project._2017.AusschreibungTyp;
import eu.beltelix.myava.project._2017.Baufortschritt;
import eu.beltelix.myava.project._2017.Contact;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.LeistungTyp;
import eu.beltelix.myava.project._2017.MassbuchPosition;
import eu.beltelix.myava.project._2017.MasseBaufortschritt;
import eu.beltelix.myava.project._2017.Position;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.project._2017.ProjectContact;
import eu.beltelix.myava.util.ProjectUtil;
import eu.beltelix.myava.util.TimeUtil;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * A project for the Abrechnung tests: category 01 with the leaves 001 (tender 10 €, offer 12 €)
 * and 002 (tender 20 €, offer 22 €) of an Einheitspreis tender, the selected offer and two companies.
 */
class AbrechnungTestSupport {

    static Project project() {
        Project project = new Project();
        ProjectUtil.getInformation(project).setAusschreibungTyp(AusschreibungTyp.EINHEITSPREIS);
        // The category has neither type nor unit price; only the leaves are priced and typed
        // NACH_MASS.
        LeistungPosition kategorie = leistung("01", null);
        kategorie.getLeistung().add(leistung("001", "10"));
        kategorie.getLeistung().add(leistung("002", "20"));
        project.getLeistung().add(kategorie);
        Angebot angebot = new Angebot();
        angebot.setName("Bau GmbH");
        angebot.setAusgewaehlt(true);
        // Offer prices name the leaves by composed ids, category and leaf joined by a dot, the
        // same form line expects.
        angebot.getEinheitspreis().add(einheitspreis("01.001", "12"));
        angebot.getEinheitspreis().add(einheitspreis("01.002", "22"));
        project.getAngebot().add(angebot);
        // The relation follows the name: "Bau GmbH" is Teilnehmend, "Elektro KG" Subunternehmer.
        for (String name : new String[] {"Bau GmbH", "Elektro KG"}) {
            ProjectContact pc = new ProjectContact();
            pc.setRelation(name.startsWith("Bau") ? "Teilnehmend" : "Subunternehmer");
            pc.setContact(new Contact());
            pc.getContact().setName(name);
            ProjectUtil.getAbrechnung(project).getProjectContact().add(pc);
        }
        return project;
    }

    private static LeistungPosition leistung(String id, String ep) {
        LeistungPosition lp = new LeistungPosition();
        lp.setId(id);
        // A null ep marks a category and leaves its type and unit price unset.
        lp.setTyp(ep == null ? null : LeistungTyp.NACH_MASS);
        lp.setEinheitspreis(ep == null ? null : new BigDecimal(ep));
        // Each position gets one German description, with a short text such as "Position 001".
        Position.Beschreibung b = new Position.Beschreibung();
        b.setLang("de");
        b.setKurztext("Position " + id);
        lp.getBeschreibung().add(b);
        return lp;
    }

    private static Angebot.Einheitspreis einheitspreis(String leistungId, String value) {
        Angebot.Einheitspreis e = new Angebot.Einheitspreis();
        e.setLeistungId(leistungId);
        e.setValue(new BigDecimal(value));
        return e;
    }

    /** Adds a quantity line a × b on that date to the leaf's Massbuch entry. */
    static MasseBaufortschritt line(Project project, String idComposed, LocalDate datum, String a, String b) {
        // Reuses the leaf's Massbuch entry if there is one, so repeated calls for 01.001 add lines
        // to a single entry in call order; otherwise a new NACH_MASS entry is appended.
        MassbuchPosition mp = ProjectUtil.getAbrechnung(project).getMassbuch().stream()
                .filter(m -> idComposed.equals(m.getLeistungId())).findFirst().orElseGet(() -> {
                    MassbuchPosition m = new MassbuchPosition();
                    m.setLeistungId(idComposed);
                    m.setTyp(LeistungTyp.NACH_MASS);
                    ProjectUtil.getAbrechnung(project).getMassbuch().add(m);
                    return m;
                });
        MasseBaufortschritt line = new MasseBaufortschritt();
        line.setDatum(TimeUtil.toXMLGregorianCalendar(datum));
        line.setA(a);
        // b may be null for a quantity given by a alone.
        line.setB(b);
        mp.getMasseBaufortschritt().add(line);
        return line;
    }

    static Baufortschritt baufortschritt(Project project, LocalDate bis) {
        Baufortschritt bf = new Baufortschritt();
        // The id is the ISO date text, such as "2026-03-31", and the date is the stage's last day.
        bf.setId(bis.toString());
        bf.setDatum(TimeUtil.toXMLGregorianCalendar(bis));
        ProjectUtil.getAbrechnung(project).getBaufortschritt().add(bf);
        return bf;
    }
}
