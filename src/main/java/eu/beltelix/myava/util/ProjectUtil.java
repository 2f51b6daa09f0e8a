/*
 * Reads and changes a whole Project: it creates Information and Abrechnung where they are missing,
 * stores the table layout as Properties text, checks whether a project is empty, and runs bulk
 * edits that walk every LeistungPosition tree through the recursive forEach helpers. The export
 * methods build a copy through ProjectSerDes.deepCopyJAXB or AngebotUtil, trim that copy and hand
 * it to saveWithDialog. The do… and clear methods change the given project in place. Ids of nested
 * positions are composed as dotted paths of their parents' ids, the form matched against
 * MassbuchPosition.getLeistungId.
 */
package eu.beltelix.myava.util;

import eu.beltelix.myava.project._2017.Bauteil;
import eu.beltelix.myava.project._2017.Gruppe;
import eu.beltelix.myava.project._2017.Information;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.LeistungTyp;
import eu.beltelix.myava.project._2017.MassbuchPosition;
import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.project._2017.MasseBaufortschritt;
import eu.beltelix.myava.project._2017.Position;
import eu.beltelix.myava.project._2017.PositionGruppe;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.project._2017.ProjectContact;
import eu.beltelix.myava.serdes.ProjectSerDes;
import eu.beltelix.myava.util.cache.ProjectCache;

import jakarta.xml.bind.DataBindingException;
import jakarta.xml.bind.JAXBException;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.stage.Window;

/**
 * Access to and operations on a whole project.
 */
public class ProjectUtil {

    /** Which Massen of the Ausschreibung doDeleteAusschreibungMassen removes. */
    public enum MASSEN_DELETE {
        /**
         * ALL removes every line; MENGE_0 and MENGE_NULL remove lines whose computed quantity is
         * zero or null but keep subtotals and reference lines; ZWISCHENSUMME removes only subtotal
         * lines.
         */
        ALL, MENGE_0, MENGE_NULL, ZWISCHENSUMME
    }

    /** The project's Information, created where missing, with a Teilabschnitt grouping (without values) where it had none. */
    public static Information getInformation(Project project) {
        // Reading through this method creates the missing parts, so it changes the project;
        // isEmpty reads project.getInformation() directly and so leaves the project unchanged.
        if (project.getInformation() == null) {
            project.setInformation(new Information());
        }
        if (project.getInformation().getTeilabschnitt() == null) {
            project.getInformation().setTeilabschnitt(new Gruppe());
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
        // Returns null when there is no Information, no stored text, or the text cannot be read.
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
        // Without an Information nothing is stored; an IOException from store is rethrown as
        // UncheckedIOException.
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
        // A Teilabschnitt without values, as getInformation creates it, still counts as empty;
        // every other list of Information and Abrechnung must be empty, or the whole part must be
        // missing.
        return project.getLeistung().isEmpty() && project.getBauteil().isEmpty() && project.getAngebot().isEmpty()
                && (information == null || ((information.getTeilabschnitt() == null || information.getTeilabschnitt().getWert().isEmpty()) && information.getGruppe().isEmpty()
                        && information.getProjectContact().isEmpty()))
                && (abrechnung == null || (abrechnung.getBaufortschritt().isEmpty() && abrechnung.getNeupreis().isEmpty()
                        && abrechnung.getVariante().isEmpty() && abrechnung.getProjectContact().isEmpty()
                        && abrechnung.getRegieliste().isEmpty() && abrechnung.getMassbuch().isEmpty()
                        && abrechnung.getDokument().isEmpty()));
    }

    /** Whether Kodex parts sort as numbers ("2" before "10"); unset means text order. */
    public static boolean isKodexSortingNumeric(Information information) {
        return Boolean.TRUE.equals(information.isKodexSortingNumeric());
    }

    /** The composed ids of every Neupreis entry of the Abrechnung, categories included, in tree order. */
    public static List<String> getAbrechnungNeupreisIDs(Project.Abrechnung abrechnung) {
        List<String> ids = new ArrayList<>();
        // Example: a category "01" holding "02" gives "01" and then "01.02"; parents come before
        // their children.
        addNeupreisIDs(abrechnung.getNeupreis(), null, ids);
        return ids;
    }

    private static void addNeupreisIDs(List<LeistungPosition> ls, String parentId, List<String> ids) {
        for (LeistungPosition l : ls) {
            String id = parentId == null ? l.getId() : parentId + "." + l.getId();
            ids.add(id);
            addNeupreisIDs(l.getLeistung(), id, ids);
        }
    }

    public static Gruppe createGruppe() {
        Gruppe gruppe = new Gruppe();
        // Each group gets a random UUID as its id; PositionGruppe entries refer to it through ref,
        // as setGruppeWert shows.
        gruppe.setId(UUID.randomUUID().toString());
        return gruppe;
    }

    public static Gruppe.Wert createGruppeWert() {
        Gruppe.Wert wert = new Gruppe.Wert();
        wert.setId(UUID.randomUUID().toString());
        return wert;
    }

    /** Assigns the value of the group to every position, children included. */
    public static void setGruppeWert(List<LeistungPosition> leistungen, Gruppe gruppe, Gruppe.Wert wert) {
        for (LeistungPosition lp : leistungen) {
            // Any earlier value of this group is dropped first, so a position holds at most one
            // PositionGruppe per group; assignments to other groups are kept.
            lp.getGruppe().removeIf(pg -> gruppe.getId().equals(pg.getRef()));
            PositionGruppe pg = new PositionGruppe();
            pg.setRef(gruppe.getId());
            pg.setWertRef(wert.getId());
            lp.getGruppe().add(pg);
            setGruppeWert(lp.getLeistung(), gruppe, wert);
        }
    }

    /** Whether a quantity line of the Ausschreibung (or of the Bauteil with this uuid) refers to a position. */
    public static boolean hasMassenReferenz(Project project, String bauteilUUID) {
        List<LeistungPosition> leistungen = project.getLeistung();
        if (bauteilUUID != null) {
            // An unknown uuid yields an empty list and so false.
            leistungen = project.getBauteil().stream().filter(bt -> bauteilUUID.equals(bt.getUuid())).findFirst()
                    .map(Bauteil::getLeistung).orElse(List.of());
        }
        // getAllLeistungen flattens the tree parent first, so the quantity lines of categories and
        // leaves alike are checked.
        return getAllLeistungen(leistungen).stream().anyMatch(lp -> lp.getMasse().stream().anyMatch(MassenUtil::isMassenReferenz));
    }

    private static List<LeistungPosition> getAllLeistungen(List<LeistungPosition> leistungen) {
        List<LeistungPosition> all = new ArrayList<>();
        for (LeistungPosition lp : leistungen) {
            all.add(lp);
            all.addAll(getAllLeistungen(lp.getLeistung()));
        }
        return all;
    }

    /**
     * A position keeps its MassenReferenzId only while a quantity line refers to it; a line whose
     * referenced position is gone loses its reference.
     */
    public static void doCleanUpMassenReferenzen(Project project) {
        List<LeistungPosition> all = getAllLeistungen(project.getLeistung());
        for (Bauteil bt : project.getBauteil()) {
            all.addAll(getAllLeistungen(bt.getLeistung()));
        }
        // Both sets are filled over all positions before anything is cleared, so the result does
        // not depend on the order of the positions. Only the Ausschreibung is scanned, that is the
        // project's positions and the Bauteile's; Neupreise of the Abrechnung are not.
        Set<String> referenced = new HashSet<>();
        Set<String> existing = new HashSet<>();
        for (LeistungPosition lp : all) {
            lp.getMasse().stream().filter(MassenUtil::isMassenReferenz).forEach(m -> referenced.add(m.getMassenReferenzId()));
            if (lp.getMassenReferenzId() != null) {
                existing.add(lp.getMassenReferenzId());
            }
        }
        for (LeistungPosition lp : all) {
            if (lp.getMassenReferenzId() != null && !referenced.contains(lp.getMassenReferenzId())) {
                lp.setMassenReferenzId(null);
            }
            // Example: a line referring to "X" when no position has MassenReferenzId "X" loses its
            // id; a position with id "Y" that no line names loses it too.
            lp.getMasse().stream().filter(m -> MassenUtil.isMassenReferenz(m) && !existing.contains(m.getMassenReferenzId()))
                    .forEach(m -> m.setMassenReferenzId(null));
        }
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
            // Group assignments are sorted into the key, so the same groups in another order still
            // match; a null field takes part as the text "null".
            String key = mbp.getLeistungId() + "|" + mbp.isNeupreis() + "|" + mbp.getTyp() + "|" + mbp.getArbeitskategorie() + "|"
                    + mbp.getGruppe().stream().map(g -> g.getRef() + "=" + g.getWertRef()).sorted().collect(Collectors.joining(","));
            // putIfAbsent returns the entry already stored under the key, so the first entry seen
            // stays the target and every later one is a conflict.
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
        // Conflicts are removed only after the loop, so the iterated list is not changed during
        // iteration; without fix, the list is only reported.
        if (fix) {
            project.getAbrechnung().getMassbuch().removeAll(conflicts);
        }
        return conflicts;
    }

    /**
     * A copy of the project as a tender of what was billed: its Leistungen are those of the
     * Abrechnung (project, Bauteile and Neupreise merged), each leaf carrying as quantity lines the
     * progress lines of its Massbuch position and the unit price the billing uses (that of the
     * selected Angebot, else the first); Bauteile, Angebote and the Abrechnung are left out.
     */
    public static Project getExportAbrechnungAlsAusschreibung(Project project) {
        // The index of the first selected Angebot, or 0 when none is selected; with no Angebot at
        // all, the project is copied as it stands instead.
        int angebot = project.getAngebot().stream().filter(a -> a.isAusgewaehlt()).findFirst().map(project.getAngebot()::indexOf).orElse(0);
        Project copy = project.getAngebot().isEmpty() ? ProjectSerDes.deepCopyJAXB(project) : AngebotUtil.createCopyOfProjectWithAngebot(project, angebot);
        List<LeistungPosition> leistungen = new ProjectCache(copy).getLeistungenAllSortedAbrechnung();
        // Billed quantities are set on the merged list before it replaces the copy's Leistungen;
        // the Massbuch read here is the copy's, from the Abrechnung that is dropped afterwards.
        setAbgerechneteMassen(leistungen, null, getAbrechnung(copy).getMassbuch());
        copy.getLeistung().clear();
        copy.getLeistung().addAll(leistungen);
        copy.getBauteil().clear();
        copy.getAngebot().clear();
        copy.setAbrechnung(null);
        return copy;
    }

    private static void setAbgerechneteMassen(List<LeistungPosition> leistungen, String parent, List<MassbuchPosition> massbuch) {
        for (LeistungPosition lp : leistungen) {
            // Ids are composed like the Massbuch's leistungId, e.g. "01.02.03"; categories are
            // only descended into and keep their own lines.
            String id = parent == null ? lp.getId() : parent + "." + lp.getId();
            if (!lp.getLeistung().isEmpty()) {
                setAbgerechneteMassen(lp.getLeistung(), id, massbuch);
                continue;
            }
            // A leaf's tender lines are cleared first, so it ends up with exactly the progress
            // lines of every matching Massbuch entry, possibly from several entries, or with none.
            lp.getMasse().clear();
            // An unset type counts as NACH_MASS on both sides, so an unset type and NACH_MASS
            // match.
            LeistungTyp typ = lp.getTyp() == null ? LeistungTyp.NACH_MASS : lp.getTyp();
            for (MassbuchPosition mp : massbuch) {
                if (id.equals(mp.getLeistungId()) && mp.isNeupreis() == lp.isNeupreis()
                        && (mp.getTyp() == null ? LeistungTyp.NACH_MASS : mp.getTyp()) == typ
                        && Objects.equals(mp.getArbeitskategorie(), lp.getArbeitskategorie())) {
                    for (MasseBaufortschritt mb : mp.getMasseBaufortschritt()) {
                        Masse m = new Masse();
                        m.setA(mb.getA());
                        m.setB(mb.getB());
                        m.setC(mb.getC());
                        m.setD(mb.getD());
                        m.setE(mb.getE());
                        m.setF(mb.getF());
                        m.setZwischensumme(mb.isZwischensumme());
                        m.setMassenReferenzId(mb.getMassenReferenzId());
                        m.setTeilabschnitt(mb.getTeilabschnitt());
                        m.getBeschreibung().addAll(mb.getBeschreibung());
                        lp.getMasse().add(m);
                    }
                }
            }
        }
    }

    /**
     * A copy of the project whose Massbuch keeps only the billing quantity lines dated from
     * {@code from} to {@code to}; a {@code vorlage} (template) keeps none.
     */
    public static Project getExportAbrechnung(Project project, LocalDate from, LocalDate to, boolean vorlage) {
        Project copy = ProjectSerDes.deepCopyJAXB(project);
        if (copy.getAbrechnung() != null) {
            for (MassbuchPosition mp : copy.getAbrechnung().getMassbuch()) {
                // With vorlage every line is removed regardless of the dates; otherwise
                // AbrechnungUtil.isInRange decides for each line.
                mp.getMasseBaufortschritt().removeIf(m -> vorlage || !AbrechnungUtil.isInRange(m, from, to));
            }
        }
        return copy;
    }

    /** Removes the billing quantity lines dated from {@code from} to {@code to} and returns them. */
    public static List<MasseBaufortschritt> clearAbrechnungMassenInRange(Project project, LocalDate from, LocalDate to) {
        List<MasseBaufortschritt> removed = new ArrayList<>();
        if (project.getAbrechnung() != null) {
            for (MassbuchPosition mp : project.getAbrechnung().getMassbuch()) {
                // The lines are collected into a list first and removed afterwards, so the
                // Massbuch list is not changed while it is streamed; the same line objects are
                // returned to the caller.
                List<MasseBaufortschritt> inRange = mp.getMasseBaufortschritt().stream()
                        .filter(m -> AbrechnungUtil.isInRange(m, from, to)).toList();
                mp.getMasseBaufortschritt().removeAll(inRange);
                removed.addAll(inRange);
            }
        }
        return removed;
    }

    public static void exportAbrechnung(Project project, LocalDate from, LocalDate to, boolean vorlage, Window owner) {
        // Keeps Preisanalyse, Langtext and Zusatzinfo.
        exportAbrechnung(project, from, to, vorlage, false, false, false, owner);
    }

    /** Saves getExportAbrechnung to a file the user picks, without the parts asked to be removed. */
    public static void exportAbrechnung(Project project, LocalDate from, LocalDate to, boolean vorlage, boolean delPreisanalyse,
            boolean delLangtext, boolean delZusatzinfo, Window owner) {
        Project copy = getExportAbrechnung(project, from, to, vorlage);
        // getAllLeistungen returns a new ArrayList, so the lambda below can add the Bauteile's
        // positions to it; Neupreise are included so that their texts and analyses are trimmed as
        // well.
        List<LeistungPosition> all = getAllLeistungen(copy.getLeistung());
        copy.getBauteil().forEach(bt -> all.addAll(getAllLeistungen(bt.getLeistung())));
        if (copy.getAbrechnung() != null) {
            all.addAll(getAllLeistungen(copy.getAbrechnung().getNeupreis()));
        }
        for (LeistungPosition lp : all) {
            if (delPreisanalyse) {
                lp.getPreisanalyse().clear();
            }
            for (Position.Beschreibung b : lp.getBeschreibung()) {
                if (delLangtext) {
                    b.setLangtext(null);
                }
                if (delZusatzinfo) {
                    b.setZusatzinfo(null);
                }
            }
        }
        saveWithDialog(copy, null, owner);
    }

    /** Saves the project to an .avax file chosen in a save dialog on the FX thread; nothing when cancelled. */
    static void saveWithDialog(Project project, File projectFile, Window owner) {
        // The checked JAXB and IO exceptions of saving are rethrown as DataBindingException and
        // UncheckedIOException.
        File file = FileChooserUtil.showSaveDialog(FileChooserUtil.getFileChooserAVAXExport(projectFile), owner);
        if (file != null) {
            try {
                ProjectSerDes.saveProject(project, file);
            } catch (JAXBException e) {
                throw new DataBindingException(e);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** Saves a copy of the project in which only the Regielisten with these ids are left. */
    public static void exportRegielisten(Project project, List<String> ids, Window owner) {
        Project copy = ProjectSerDes.deepCopyJAXB(project);
        if (copy.getAbrechnung() != null) {
            // An empty id list removes every Regieliste.
            copy.getAbrechnung().getRegieliste().removeIf(rl -> !ids.contains(rl.getId()));
        }
        saveWithDialog(copy, null, owner);
    }

    public static void exportAbrechnungAlsAuschreibung(Project project, Window owner) {
        saveWithDialog(getExportAbrechnungAlsAusschreibung(project), null, owner);
    }

    public static void doDeleteAusschreibungMassen(Project project, MASSEN_DELETE massenDelete) {
        ProjectCache projectCache = new ProjectCache(project);
        // Whether a line goes is decided for each line by the chosen mode, using one ProjectCache
        // built before any removal, so the quantities of later lines are computed against the
        // project as it was.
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
            // The action runs on a parent before its children are visited, so children it adds to
            // the parent are visited too.
            action.accept(lp);
            forEachPosition(lp.getLeistung(), action);
        }
    }

    public static void doDeleteAusschreibungEinheitspreis(Project project) {
        // Only the Ausschreibung is reached; Neupreise keep their unit prices.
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
        // Uses getInformation, so a missing Information is created before its Projektkosten are
        // cleared.
        getInformation(project).getProjektkosten().clear();
    }

    public static void doDeleteAusschreibung(Project project) {
        // Angebote and the Abrechnung stay untouched.
        project.getLeistung().clear();
        project.getBauteil().clear();
    }

    public static void doDeleteAngebot(Project project) {
        project.getAngebot().clear();
    }

    public static void doDeleteAbrechnungVariante(Project project) {
        // Drops the whole Abrechnung, including Massbuch, Regielisten and Neupreise.
        project.setAbrechnung(null);
    }

    public static void doDeletePreisanalyse(Project project) {
        forEachProjectPosition(project, lp -> lp.getPreisanalyse().clear());
    }

    /** Every position of the project: the Ausschreibung's and the Neupreise of the Abrechnung. */
    private static void forEachProjectPosition(Project project, Consumer<LeistungPosition> action) {
        // Neupreise are added on top of the Ausschreibung, so the delete methods below also reach
        // positions created in billing.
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
