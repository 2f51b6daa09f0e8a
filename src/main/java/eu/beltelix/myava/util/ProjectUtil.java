package eu.beltelix.myava.util;

import eu.beltelix.myava.project._2017.Gruppe;
import eu.beltelix.myava.project._2017.Information;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.MassbuchPosition;
import eu.beltelix.myava.project._2017.MasseBaufortschritt;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.project._2017.ProjectContact;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.time.LocalDate;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javafx.stage.Window;

/**
 * Access to and operations on a whole project.
 */
public class ProjectUtil {

    /** Which Massen of the Ausschreibung doDeleteAusschreibungMassen removes. */
    public enum MASSEN_DELETE {
        ALL, MENGE_0, MENGE_NULL, ZWISCHENSUMME
    }

    public static Information getInformation(Project project) {
        if (project.getInformation() == null) {
            project.setInformation(new Information());
        }
        return project.getInformation();
    }

    /** The project's Abrechnung, created when the project has none yet. */
    public static Project.Abrechnung getAbrechnung(Project project) {
        if (project.getAbrechnung() == null) {
            project.setAbrechnung(new Project.Abrechnung());
        }
        return project.getAbrechnung();
    }

    /** The project's persons, the live list of its Information. */
    public static List<ProjectContact> getProjectContacts(Project project) {
        return getInformation(project).getProjectContact();
    }

    public static Properties getTableProperties(Information information) {
        if (information == null || information.getTableProperties() == null) {
            return null;
        }
        Properties properties = new Properties();
        try {
            properties.load(new StringReader(information.getTableProperties()));
        } catch (IOException e) {
            return null;
        }
        return properties;
    }

    public static void setTableProperties(Information information, Properties properties) {
        if (information != null) {
            StringWriter sw = new StringWriter();
            try {
                properties.store(sw, null);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // Sorted and without the date comment of Properties.store, so that the same table
            // layout always gives the same text.
            information.setTableProperties(sw.toString().lines().filter(line -> !line.startsWith("#")).sorted()
                    .collect(Collectors.joining("\n")));
        }
    }

    public static boolean isEmpty(Project project) {
        Information information = project.getInformation();
        Project.Abrechnung abrechnung = project.getAbrechnung();
        return project.getLeistung().isEmpty() && project.getBauteil().isEmpty() && project.getAngebot().isEmpty()
                && (information == null || (information.getTeilabschnitt() == null && information.getGruppe().isEmpty()
                        && information.getProjectContact().isEmpty()))
                && (abrechnung == null || (abrechnung.getBaufortschritt().isEmpty() && abrechnung.getNeupreis().isEmpty()
                        && abrechnung.getVariante().isEmpty() && abrechnung.getProjectContact().isEmpty()
                        && abrechnung.getRegieliste().isEmpty() && abrechnung.getMassbuch().isEmpty()
                        && abrechnung.getDokument().isEmpty()));
    }

    public static boolean isKodexSortingNumeric(Information information) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static List<String> getAbrechnungNeupreisIDs(Project.Abrechnung abrechnung) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Gruppe createGruppe() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Gruppe.Wert createGruppeWert() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void setGruppeWert(List<LeistungPosition> leistungen, Gruppe gruppe, Gruppe.Wert wert) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean hasMassenReferenz(Project project, String bauteilUUID) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void doCleanUpMassenReferenzen(Project project) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static List<MassbuchPosition> doFixMassbuchPosition(Project project, boolean fix) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Project getExportAbrechnungAlsAusschreibung(Project project) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Project getExportAbrechnung(Project project, LocalDate from, LocalDate to, boolean b) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static List<MasseBaufortschritt> clearAbrechnungMassenInRange(Project project, LocalDate from, LocalDate to) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void exportAbrechnung(Project project, LocalDate from, LocalDate to, boolean vorlage, Window owner) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void exportAbrechnung(Project project, LocalDate from, LocalDate to, boolean vorlage, boolean delPreisanalyse,
            boolean delLangtext, boolean delZusatzinfo, Window owner) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void exportRegielisten(Project project, List<String> ids, Window owner) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void exportAbrechnungAlsAuschreibung(Project project, Window owner) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void doDeleteAusschreibungMassen(Project project, MASSEN_DELETE massenDelete) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void doDeleteAusschreibungEinheitspreis(Project project) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void doRemoveMassenReferenzen(Project project) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void doDeleteAusschreibungSOA(Project project) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void doDeleteAusschreibungProjektkosten(Project project) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void doDeleteAusschreibung(Project project) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void doDeleteAngebot(Project project) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void doDeleteAbrechnungVariante(Project project) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void doDeletePreisanalyse(Project project) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void doDeleteEinheitspreisBerechnung(Project project) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void doDeleteLangtext(Project project) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void doDeleteZusatzinfo(Project project) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void doDeleteZusatzvermerk(Project project) {
        throw new UnsupportedOperationException("not written yet");
    }
}
