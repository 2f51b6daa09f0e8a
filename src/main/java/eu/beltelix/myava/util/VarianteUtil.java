/*
 * Manages the billing variants of a project: pruning empty variants and new-price log entries,
 * finding the current variant, collecting a variant's quantity lines per position, and building
 * project copies that show one variant alone or cumulated into the tender. A variant is tied to
 * its lines only by the number stored on each MasseVariante of the Massbuch positions, so pruning
 * and the copies scan every Massbuch position. The two clear methods and createMasseVariante
 * change the Abrechnung in place; the copy methods build their result from
 * ProjectSerDes.deepCopyJAXB or AngebotUtil.
 */
package eu.beltelix.myava.util;

import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.MassbuchPosition;
import eu.beltelix.myava.project._2017.MasseVariante;
import eu.beltelix.myava.project._2017.NeupreisProtokoll;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.project._2017.Variante;
import eu.beltelix.myava.serdes.ProjectSerDes;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Variants (Varianten) of the Abrechnung. A Variante's id is its number from 0; its quantity
 * lines are the MasseVariante of the Massbuch positions that carry that id.
 */
public class VarianteUtil {

    /** Drops the log entries of new prices that no longer exist and those with neither a date nor an approval. */
    public static void clearEmptyNeupreisProtokolle(Project project) {
        Project.Abrechnung abrechnung = project.getAbrechnung();
        if (abrechnung == null) {
            return;
        }
        // Only the composed ids of leaf new prices count, so an entry whose position was deleted
        // or has since gained sub-positions is dropped too.
        Set<String> ids = getNeupreisLeaves(abrechnung).keySet();
        abrechnung.getNeupreisProtokoll().removeIf(np -> !ids.contains(np.getLeistungId())
                || (np.getDatum() == null && !np.isGenehmigt()));
    }

    /** The leaf new prices of the Abrechnung by their composed id, in tree order. */
    public static Map<String, LeistungPosition> getNeupreisLeaves(Project.Abrechnung abrechnung) {
        Map<String, LeistungPosition> leaves = new LinkedHashMap<>();
        addLeaves(abrechnung.getNeupreis(), null, leaves);
        return leaves;
    }

    private static void addLeaves(List<LeistungPosition> ls, String parentId, Map<String, LeistungPosition> leaves) {
        for (LeistungPosition l : ls) {
            // Ids are composed along the tree with dots, e.g. child "2" under "01" becomes "01.2".
            String id = parentId == null ? l.getId() : parentId + "." + l.getId();
            // Only positions without sub-positions are stored; inner nodes just pass their
            // composed id down.
            if (l.getLeistung().isEmpty()) {
                leaves.put(id, l);
            } else {
                addLeaves(l.getLeistung(), id, leaves);
            }
        }
    }

    /** The log entry of a new price, or null. */
    public static NeupreisProtokoll getNeupreisProtokoll(Project.Abrechnung abrechnung, String leistungId) {
        // Returns the first matching entry when several share an id; leistungId must not be null.
        return abrechnung.getNeupreisProtokoll().stream().filter(np -> leistungId.equals(np.getLeistungId())).findFirst().orElse(null);
    }

    /** Drops the Varianten that are not approved and have no line with a value. */
    public static void clearEmptyVarianten(Project project) {
        Project.Abrechnung abrechnung = project.getAbrechnung();
        if (abrechnung == null) {
            return;
        }
        // A Variante stays when approved or when any line of any Massbuch position carries its id
        // and has a set value; the lines are streamed anew for each Variante.
        abrechnung.getVariante().removeIf(v -> !v.isAbgeschlossen() && getLines(abrechnung)
                .noneMatch(mv -> mv.getVariante() != null && mv.getVariante() == v.getId() && !MassenUtil.isAllUnset(mv)));
    }

    private static Stream<MasseVariante> getLines(Project.Abrechnung abrechnung) {
        return abrechnung.getMassbuch().stream().flatMap(mp -> mp.getMasseVariante().stream());
    }

    /** A copy of the project whose Massbuch holds only the lines of the given Variante. */
    public static Project getProjectCopyForVariante(Project project, Variante variante) {
        Project copy = ProjectSerDes.deepCopyJAXB(project);
        for (MassbuchPosition mp : copy.getAbrechnung().getMassbuch()) {
            // Lines without a Variante number are removed as well.
            mp.getMasseVariante().removeIf(mv -> mv.getVariante() == null || mv.getVariante() != variante.getId());
        }
        return copy;
    }

    /**
     * A copy of the project whose positions hold, after their tender quantities, the lines of
     * every Variante up to the given one; new prices with such lines are added as top-level
     * positions. The tender positions carry the unit prices of the selected Angebot, as in the
     * Variante screen.
     */
    public static Project getProjectCopyUpdateFromVariante(Project project, Variante variante) {
        // Without offers a plain copy is used; otherwise the first selected offer, or offer 0 when
        // none is selected.
        Project copy = project.getAngebot().isEmpty() ? ProjectSerDes.deepCopyJAXB(project)
                : AngebotUtil.createCopyOfProjectWithAngebot(project, IntStream.range(0, project.getAngebot().size())
                        .filter(i -> Boolean.TRUE.equals(project.getAngebot().get(i).isAusgewaehlt())).findFirst().orElse(0));
        Project.Abrechnung abrechnung = copy.getAbrechnung();
        // the group views of the copy read its Teilabschnitt grouping
        new ProjectCache(copy).getInformation();
        Map<String, LeistungPosition> tender = new HashMap<>();
        // Tender leaves are keyed by composed id like the new prices, so both can be looked up by
        // the Leistung id of a Massbuch position.
        addLeaves(copy.getLeistung(), null, tender);
        Map<String, LeistungPosition> neupreise = getNeupreisLeaves(abrechnung);
        for (MassbuchPosition mp : abrechnung.getMassbuch()) {
            // a tender position may carry the neupreis flag too, so its id decides where it stands
            LeistungPosition l = tender.containsKey(mp.getLeistungId()) ? tender.get(mp.getLeistungId()) : neupreise.get(mp.getLeistungId());
            List<MasseVariante> lines = mp.getMasseVariante().stream()
                    .filter(mv -> mv.getVariante() != null && mv.getVariante() <= variante.getId() && !MassenUtil.isAllUnset(mv)).toList();
            if (l == null || lines.isEmpty()) {
                continue;
            }
            // A new price is added at top level once, even when several Massbuch positions refer
            // to it; the same object also stays in the new-price tree.
            if (!tender.containsKey(mp.getLeistungId()) && !copy.getLeistung().contains(l)) {
                copy.getLeistung().add(l);
            }
            // Lines are appended after the quantities already there, in Massbuch order.
            l.getMasse().addAll(lines);
        }
        return copy;
    }

    /** The id of the first Variante not approved; when all are approved, the next number. */
    public static int getCurrentVarianteId(Project.Abrechnung abrechnung) {
        return getCurrentVarianteId(abrechnung.getVariante());
    }

    public static int getCurrentVarianteId(List<Variante> varianten) {
        // Examples: ids 0 and 1 both approved give 2; 0 approved and 1 open give 1; an empty list
        // gives 0.
        int next = 0;
        for (Variante v : varianten) {
            if (!v.isAbgeschlossen()) {
                return v.getId();
            }
            // next tracks one past the highest approved id, not the list length.
            next = Math.max(next, v.getId() + 1);
        }
        return next;
    }

    /** The lines of the Varianten fromVId to toVId (both included) per position. */
    public static Map<LeistungPositionUtil.LeistungUID, List<MasseVariante>> getMassenFromTo(Project.Abrechnung abrechnung, int fromVId, int toVId) {
        Map<LeistungPositionUtil.LeistungUID, List<MasseVariante>> result = new LinkedHashMap<>();
        for (MassbuchPosition mp : abrechnung.getMassbuch()) {
            // Both bounds are inclusive; all-unset lines and lines without a number are left out.
            List<MasseVariante> lines = mp.getMasseVariante().stream()
                    .filter(mv -> mv.getVariante() != null && mv.getVariante() >= fromVId && mv.getVariante() <= toVId && !MassenUtil.isAllUnset(mv))
                    .toList();
            if (!lines.isEmpty()) {
                boolean neupreis = Boolean.TRUE.equals(mp.isNeupreis());
                // Positions with groups get the group-aware key; Massbuch positions with an equal
                // key share one list, kept in first-seen order.
                LeistungPositionUtil.LeistungUID uid = mp.getGruppe().isEmpty()
                        ? new LeistungPositionUtil.LeistungUID(mp.getLeistungId(), mp.getTyp(), neupreis, mp.getArbeitskategorie())
                        : new LeistungPositionUtil.LeistungUIDGruppen(mp.getLeistungId(), mp.getTyp(), neupreis, mp.getArbeitskategorie(), mp.getGruppe());
                result.computeIfAbsent(uid, k -> new ArrayList<>()).addAll(lines);
            }
        }
        return result;
    }

    /**
     * A new all-unset line of the current Variante; not added to any list. The current Variante
     * is entered in the Abrechnung when it is not there yet.
     */
    public static MasseVariante createMasseVariante(Project.Abrechnung abrechnung) {
        int id = getCurrentVarianteId(abrechnung);
        // Adds the Variante entry only when missing, e.g. with 0 and 1 both approved, entry 2 is
        // added here.
        if (abrechnung.getVariante().stream().noneMatch(v -> v.getId() == id)) {
            Variante v = new Variante();
            v.setId(id);
            abrechnung.getVariante().add(v);
        }
        MasseVariante mv = new MasseVariante();
        mv.setVariante(id);
        return mv;
    }
}
