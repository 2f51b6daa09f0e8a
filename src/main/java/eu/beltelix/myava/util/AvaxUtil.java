/*
 * Merges an imported project into an open one, and removes a group value's positions or quantity
 * lines. The import runs in two stages. First, updateGruppe and updateTeilabschnitt rewrite the
 * imported project's references according to the user's GruppeWahl and GruppeWertWahl choices and
 * empty its group lists. Then importProject merges positions, Bauteile and any groups still left
 * into the target. Every step mutates its arguments in place, and importProject moves objects from
 * toImport into target without copying them.
 */
package eu.beltelix.myava.util;

import eu.beltelix.myava.project._2017.Bauteil;
import eu.beltelix.myava.project._2017.Gruppe;
import eu.beltelix.myava.project._2017.Information;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.project._2017.PositionGruppe;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.resource.LanguageResourceBundle;

import eu.beltelix.myava.project._2017.MassbuchPosition;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Import of one project (.avax) into another and removal of grouped positions.
 */
public class AvaxUtil {

    public enum MODIFICATION_TYPE {
        REMOVE
    }

    /** A group value to work on; a null wert stands for positions without a value. */
    public record GruppeWertContainer(Gruppe gruppe, Gruppe.Wert wert, boolean isTeilabschnitt) {
    }

    /** Choice of the existing group an imported group is mapped to. */
    public static class GruppeWahl {
        /**
         * NEW and NOT_SET both hold a null group and are told apart only by identity, so they must
         * be compared with ==.
         */
        public static final GruppeWahl NEW = new GruppeWahl(null);
        public static final GruppeWahl NOT_SET = new GruppeWahl(null);

        public final Gruppe g;

        public GruppeWahl(Gruppe g) {
            this.g = g;
        }

        @Override
        public String toString() {
            // Italian labels only for the exact Italian locale, German otherwise. Any real choice
            // shows the group's name.
            return this == NEW ? choice("<neu>", "<nuovo>") : this == NOT_SET ? choice("<nicht gesetzt>", "<non impostato>") : g.getName();
        }
    }

    /** Choice of the existing group value an imported group value is mapped to. */
    public static class GruppeWertWahl {
        /**
         * Same identity rule as in GruppeWahl: both markers hold null.
         */
        public static final GruppeWertWahl NEW = new GruppeWertWahl(null);
        public static final GruppeWertWahl NOT_SET = new GruppeWertWahl(null);

        public final Gruppe.Wert gw;

        public GruppeWertWahl(Gruppe.Wert gw) {
            this.gw = gw;
        }

        @Override
        public String toString() {
            return this == NEW ? choice("<neu>", "<nuovo>") : this == NOT_SET ? choice("<nicht gesetzt>", "<non impostato>") : gw.getName();
        }
    }

    /** Applies the modification to the positions of the group value (with isAbrechnung also to the accounting data). */
    public static void updateProject(Project project, MODIFICATION_TYPE type, GruppeWertContainer gruppeWert,
            boolean isAbrechnung) {
        // REMOVE is the only modification: drops the quantity lines (Teilabschnitt) or the positions (Gruppe) of the value.
        String wertId = gruppeWert.wert() == null ? null : gruppeWert.wert().getId();
        // Gathers every top-level list: the LV, each Bauteil and, for accounting, the Neupreise.
        List<List<LeistungPosition>> lists = new ArrayList<>();
        lists.add(project.getLeistung());
        project.getBauteil().forEach(bt -> lists.add(bt.getLeistung()));
        if (isAbrechnung && project.getAbrechnung() != null) {
            lists.add(project.getAbrechnung().getNeupreis());
        }
        for (List<LeistungPosition> leistungen : lists) {
            if (gruppeWert.isTeilabschnitt()) {
                // Drops, at every leaf, the quantity lines of this Teilabschnitt value. A null
                // wertId drops the lines that have none.
                LeistungPositionUtil.forEachLeaf(leistungen, null, (kodex, lp) -> lp.getMasse().removeIf(m -> Objects.equals(m.getTeilabschnitt(), wertId)));
            } else {
                // Drops the leaves carrying this value of the group, together with the parents
                // this empties.
                removeGruppeWert(leistungen, gruppeWert.gruppe().getId(), wertId);
            }
        }
        if (isAbrechnung && project.getAbrechnung() != null) {
            for (MassbuchPosition mp : project.getAbrechnung().getMassbuch()) {
                if (gruppeWert.isTeilabschnitt()) {
                    // Massbuch lines are filtered just like the position lines.
                    mp.getMasseBaufortschritt().removeIf(m -> Objects.equals(m.getTeilabschnitt(), wertId));
                    mp.getMasseVariante().removeIf(m -> Objects.equals(m.getTeilabschnitt(), wertId));
                }
            }
            if (!gruppeWert.isTeilabschnitt()) {
                // Outside Teilabschnitt mode, whole Massbuch entries whose value for the group
                // matches are removed, as for positions.
                project.getAbrechnung().getMassbuch().removeIf(mp -> Objects.equals(GruppenUtil.getGruppeWertRef(mp.getGruppe(), gruppeWert.gruppe().getId()), wertId));
            }
        }
    }

    /** Removes the leaves that carry the value (null: no value) and the parents left without children. */
    private static boolean removeGruppeWert(List<LeistungPosition> leistungen, String gruppeId, String wertId) {
        // A leaf is removed when its reference for the group equals wertId. A parent is removed
        // only when the recursion emptied its child list, so a parent keeping any child stays.
        leistungen.removeIf(lp -> lp.getLeistung().isEmpty()
                ? Objects.equals(GruppenUtil.getGruppeWertRef(lp.getGruppe(), gruppeId), wertId)
                : removeGruppeWert(lp.getLeistung(), gruppeId, wertId));
        // true tells the caller to drop the parent. At top level it is ignored, so a top-level
        // list may end up empty.
        return leistungen.isEmpty();
    }

    private static String choice(String de, String it) {
        return LanguageResourceBundle.getLocalee() == Locale.ITALY ? it : de;
    }

    /**
     * Merges the positions of {@code toImport} into {@code target}: a position whose id exists on the same level
     * takes the imported quantity lines, groups and sub-positions, another is added; a Bauteil of the same uuid is
     * merged the same way, another is added. Groups and Teilabschnitt values that toImport still holds (not mapped
     * by updateGruppe/updateTeilabschnitt) and that target lacks are added.
     */
    public static void importProject(Project target, Project toImport) {
        // Top-level positions are merged first, then each Bauteil.
        merge(target.getLeistung(), toImport.getLeistung());
        for (Bauteil bt : toImport.getBauteil()) {
            // Bauteile match by uuid, not by id. An unmatched Bauteil is moved over whole, with
            // all its positions.
            Bauteil existing = target.getBauteil().stream().filter(b -> Objects.equals(b.getUuid(), bt.getUuid())).findFirst().orElse(null);
            if (existing == null) {
                target.getBauteil().add(bt);
            } else {
                merge(existing.getLeistung(), bt.getLeistung());
            }
        }
        Information info = ProjectUtil.getInformation(target);
        Information infoImport = ProjectUtil.getInformation(toImport);
        for (Gruppe g : infoImport.getGruppe()) {
            // Groups compare by id only. For an id already present, the target's group and values
            // stay and the imported ones are dropped. After updateGruppe has emptied the imported
            // list, nothing is added here.
            if (info.getGruppe().stream().noneMatch(e -> Objects.equals(e.getId(), g.getId()))) {
                info.getGruppe().add(g);
            }
        }
        if (infoImport.getTeilabschnitt() != null) {
            if (info.getTeilabschnitt() == null) {
                // The target gets an empty Teilabschnitt group when it has none, so imported
                // values have a place.
                info.setTeilabschnitt(new Gruppe());
            }
            for (Gruppe.Wert w : infoImport.getTeilabschnitt().getWert()) {
                if (info.getTeilabschnitt().getWert().stream().noneMatch(e -> Objects.equals(e.getId(), w.getId()))) {
                    info.getTeilabschnitt().getWert().add(w);
                }
            }
        }
    }

    private static void merge(List<LeistungPosition> target, List<LeistungPosition> toImport) {
        for (LeistungPosition lp : toImport) {
            // Positions match by id on the same level only, and the first target match wins.
            LeistungPosition existing = target.stream().filter(t -> Objects.equals(t.getId(), lp.getId())).findFirst().orElse(null);
            if (existing == null) {
                // An unmatched position is added with its whole subtree.
                target.add(lp);
            } else {
                // Quantity lines are appended without comparison, so a line present in both
                // projects appears twice.
                existing.getMasse().addAll(lp.getMasse());
                for (PositionGruppe pg : lp.getGruppe()) {
                    // Group references dedupe by ref alone: an imported reference to a group the
                    // position already has is dropped, even if it names another value.
                    if (existing.getGruppe().stream().noneMatch(e -> Objects.equals(e.getRef(), pg.getRef()))) {
                        existing.getGruppe().add(pg);
                    }
                }
                merge(existing.getLeistung(), lp.getLeistung());
            }
        }
    }

    /**
     * Maps the Teilabschnitt values of toImport onto the existing ones: NEW (or no choice) adds the value with a
     * new id, NOT_SET clears it from the quantity lines, an existing value takes its place.
     */
    public static void updateTeilabschnitt(List<Gruppe.Wert> existing, Project toImport,
            Map<Gruppe.Wert, GruppeWertWahl> gruppeWertWahl) {
        // Expects toImport to have a Teilabschnitt group.
        Gruppe teilabschnitt = ProjectUtil.getInformation(toImport).getTeilabschnitt();
        Map<String, String> ids = new HashMap<>();
        for (Gruppe.Wert w : teilabschnitt.getWert()) {
            // Each imported value id maps to the id mapWert returns; NOT_SET maps to null.
            ids.put(w.getId(), mapWert(existing, w, gruppeWertWahl.get(w)));
        }
        // Emptied so importProject adds none of these values. New ones have already been added to
        // existing by mapWert.
        teilabschnitt.getWert().clear();
        for (LeistungPosition lp : allLeistungen(toImport)) {
            for (Masse m : lp.getMasse()) {
                // Lines with an unmapped Teilabschnitt keep it. A value mapped to null (NOT_SET)
                // is cleared, because containsKey is true while the mapped id is null.
                if (m.getTeilabschnitt() != null && ids.containsKey(m.getTeilabschnitt())) {
                    m.setTeilabschnitt(ids.get(m.getTeilabschnitt()));
                }
            }
        }
    }

    /** The id the value is mapped to, a new value being added to existing; null for NOT_SET. */
    private static String mapWert(List<Gruppe.Wert> existing, Gruppe.Wert w, GruppeWertWahl wahl) {
        if (wahl == GruppeWertWahl.NOT_SET) {
            return null;
        }
        if (wahl == null || wahl == GruppeWertWahl.NEW) {
            // A new value from createGruppeWert takes only the imported name; the imported id is
            // not reused.
            Gruppe.Wert neu = ProjectUtil.createGruppeWert();
            neu.setName(w.getName());
            existing.add(neu);
            return neu.getId();
        }
        // Maps onto the chosen existing value's id; the imported value's name is dropped.
        return wahl.gw.getId();
    }

    /**
     * Maps the groups of toImport onto the existing ones: a NEW group (or no choice) is added with new ids, a
     * NOT_SET group is removed from the positions, an existing group takes the imported values as the value
     * choices say (NEW adds the value to it).
     */
    public static void updateGruppe(List<Gruppe> existing, Project toImport, Map<Gruppe, GruppeWahl> gruppeWahl,
            Map<Gruppe.Wert, GruppeWertWahl> gruppeWertWahl) {
        List<Gruppe> gruppen = ProjectUtil.getInformation(toImport).getGruppe();
        // (group id, value id) of the imported project -> the new PositionGruppe, null to remove
        Map<List<String>, PositionGruppe> mapping = new HashMap<>();
        for (Gruppe g : gruppen) {
            GruppeWahl wahl = gruppeWahl.get(g);
            Gruppe target = null;
            // A missing choice is treated like NEW.
            if (wahl == null || wahl == GruppeWahl.NEW) {
                target = ProjectUtil.createGruppe();
                target.setName(g.getName());
                existing.add(target);
            } else if (wahl != GruppeWahl.NOT_SET) {
                target = wahl.g;
            }
            for (Gruppe.Wert w : g.getWert()) {
                PositionGruppe pg = null;
                if (target != null) {
                    // For a new group every value is added as NEW, whatever the value choices say.
                    // For an existing group each value follows its own choice, and a missing one
                    // also becomes NEW. For NOT_SET, target stays null, so every value maps to
                    // null and its references are removed below.
                    String wertId = mapWert(target.getWert(), w, wahl == null || wahl == GruppeWahl.NEW ? GruppeWertWahl.NEW : gruppeWertWahl.get(w));
                    if (wertId != null) {
                        pg = new PositionGruppe();
                        pg.setRef(target.getId());
                        pg.setWertRef(wertId);
                    }
                }
                // String.valueOf turns a null id into "null" on both sides, so lookups below still
                // match.
                mapping.put(List.of(String.valueOf(g.getId()), String.valueOf(w.getId())), pg);
            }
        }
        // Emptied so importProject adds none of the imported groups.
        gruppen.clear();
        for (LeistungPosition lp : allLeistungen(toImport)) {
            List<PositionGruppe> mapped = new ArrayList<>();
            for (PositionGruppe pg : lp.getGruppe()) {
                List<String> key = List.of(String.valueOf(pg.getRef()), String.valueOf(pg.getWertRef()));
                // An unknown reference stays as it is. A reference mapped to null is dropped.
                // Otherwise each position gets its own copy, so no PositionGruppe object is shared
                // between positions.
                if (!mapping.containsKey(key)) {
                    mapped.add(pg);
                } else if (mapping.get(key) != null) {
                    PositionGruppe copy = new PositionGruppe();
                    copy.setRef(mapping.get(key).getRef());
                    copy.setWertRef(mapping.get(key).getWertRef());
                    mapped.add(copy);
                }
            }
            lp.getGruppe().clear();
            lp.getGruppe().addAll(mapped);
        }
    }

    /** Every position of the LV and of the Bauteile, at every level. */
    private static List<LeistungPosition> allLeistungen(Project project) {
        // Pre-order: each parent comes before its children. The Neupreise list is not visited.
        List<LeistungPosition> all = new ArrayList<>();
        collect(project.getLeistung(), all);
        project.getBauteil().forEach(bt -> collect(bt.getLeistung(), all));
        return all;
    }

    private static void collect(List<LeistungPosition> leistungen, List<LeistungPosition> all) {
        for (LeistungPosition lp : leistungen) {
            all.add(lp);
            collect(lp.getLeistung(), all);
        }
    }
}
