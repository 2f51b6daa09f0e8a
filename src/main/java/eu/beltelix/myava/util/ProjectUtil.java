package eu.beltelix.myava.util;

import eu.beltelix.myava.project._2017.Gruppe;
import eu.beltelix.myava.project._2017.Information;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.MassbuchPosition;
import eu.beltelix.myava.project._2017.MasseBaufortschritt;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.project._2017.ProjectContact;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;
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

    public static Project.Abrechnung getAbrechnung(Project project) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static List<ProjectContact> getProjectContacts(Project project) {
        throw new UnsupportedOperationException("not written yet");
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
        // A conflict is a Massbuch entry for the same position (id, Neupreis, type, category and
        // groups) as an earlier one; fixing moves its quantities into the earlier entry.
        List<MassbuchPosition> conflicts = new ArrayList<>();
        if (project.getAbrechnung() == null) {
            return conflicts;
        }
        Map<String, MassbuchPosition> first = new HashMap<>();
        for (MassbuchPosition mbp : project.getAbrechnung().getMassbuch()) {
            String key = mbp.getLeistungId() + "|" + mbp.isNeupreis() + "|" + mbp.getTyp() + "|" + mbp.getArbeitskategorie() + "|"
                    + mbp.getGruppe().stream().map(g -> g.getRef() + "=" + g.getWertRef()).sorted().collect(Collectors.joining(","));
            MassbuchPosition earlier = first.putIfAbsent(key, mbp);
            if (earlier != null) {
                conflicts.add(mbp);
                if (fix) {
                    earlier.getMasseBaufortschritt().addAll(mbp.getMasseBaufortschritt());
                    earlier.getMasseVariante().addAll(mbp.getMasseVariante());
                    earlier.getWeitervergabe().addAll(mbp.getWeitervergabe());
                }
            }
        }
        if (fix) {
            project.getAbrechnung().getMassbuch().removeAll(conflicts);
        }
        return conflicts;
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
        ProjectCache projectCache = new ProjectCache(project);
        forEachAusschreibungPosition(project, lp -> lp.getMasse().removeIf(m -> switch (massenDelete) {
            case ALL -> true;
            case MENGE_0 -> !Boolean.TRUE.equals(m.isZwischensumme()) && !MassenUtil.isMassenReferenz(m)
                    && BigDecimalUtil.compare(MassenUtil.getMasse(m, projectCache), BigDecimal.ZERO) == 0;
            case MENGE_NULL -> !Boolean.TRUE.equals(m.isZwischensumme()) && !MassenUtil.isMassenReferenz(m)
                    && MassenUtil.getMasse(m, projectCache) == null;
            case ZWISCHENSUMME -> Boolean.TRUE.equals(m.isZwischensumme());
        }));
    }

    /** Every position of the Ausschreibung: the project's and the Bauteile's, at every level. */
    private static void forEachAusschreibungPosition(Project project, Consumer<LeistungPosition> action) {
        forEachPosition(project.getLeistung(), action);
        project.getBauteil().forEach(bt -> forEachPosition(bt.getLeistung(), action));
    }

    private static void forEachPosition(List<LeistungPosition> leistungen, Consumer<LeistungPosition> action) {
        for (LeistungPosition lp : leistungen) {
            action.accept(lp);
            forEachPosition(lp.getLeistung(), action);
        }
    }

    public static void doDeleteAusschreibungEinheitspreis(Project project) {
        forEachAusschreibungPosition(project, lp -> lp.setEinheitspreis(null));
    }

    public static void doRemoveMassenReferenzen(Project project) {
        forEachAusschreibungPosition(project, lp -> {
            lp.getMasse().removeIf(MassenUtil::isMassenReferenz);
            lp.setMassenReferenzId(null);
        });
    }

    public static void doDeleteAusschreibungSOA(Project project) {
        forEachAusschreibungPosition(project, lp -> lp.setArbeitskategorie(null));
    }

    public static void doDeleteAusschreibungProjektkosten(Project project) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void doDeleteAusschreibung(Project project) {
        project.getLeistung().clear();
        project.getBauteil().clear();
    }

    public static void doDeleteAngebot(Project project) {
        project.getAngebot().clear();
    }

    public static void doDeleteAbrechnungVariante(Project project) {
        project.setAbrechnung(null);
    }

    public static void doDeletePreisanalyse(Project project) {
        forEachProjectPosition(project, lp -> lp.getPreisanalyse().clear());
    }

    /** Every position of the project: the Ausschreibung's and the Neupreise of the Abrechnung. */
    private static void forEachProjectPosition(Project project, Consumer<LeistungPosition> action) {
        forEachAusschreibungPosition(project, action);
        if (project.getAbrechnung() != null) {
            forEachPosition(project.getAbrechnung().getNeupreis(), action);
        }
    }

    public static void doDeleteEinheitspreisBerechnung(Project project) {
        forEachProjectPosition(project, lp -> lp.setEinheitspreisBerechnung(null));
    }

    public static void doDeleteLangtext(Project project) {
        forEachProjectPosition(project, lp -> lp.getBeschreibung().forEach(b -> b.setLangtext(null)));
    }

    public static void doDeleteZusatzinfo(Project project) {
        forEachProjectPosition(project, lp -> lp.getBeschreibung().forEach(b -> b.setZusatzinfo(null)));
    }

    public static void doDeleteZusatzvermerk(Project project) {
        forEachProjectPosition(project, lp -> lp.getBeschreibung().forEach(b -> b.setZusatzvermerk(null)));
    }
}
