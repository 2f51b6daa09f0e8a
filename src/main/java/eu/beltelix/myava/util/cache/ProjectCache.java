/*
 * Wraps one Project and serves its Leistungen in merged, sorted and numbered forms, plus project
 * settings read through ProjectUtil. getLeistungenAllSorted builds a deep-copied tree from the
 * project and all its Bauteile, then sorts it by Kodex. getLeistungenAllMergedAndSorted copies
 * that tree again and merges equal leaves; the other list and number methods work on these two
 * results. Both results are built lazily on first call and kept for the life of the object, and
 * this class never rebuilds them. A cache made before the project changes therefore keeps serving
 * the old tree.
 */
package eu.beltelix.myava.util.cache;

import eu.beltelix.myava.beans.Preisanalyse2;
import eu.beltelix.myava.project._2017.Angebot;
import eu.beltelix.myava.project._2017.Information;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.LeistungTyp;
import eu.beltelix.myava.project._2017.Preisanalyse;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.AngebotUtil;
import eu.beltelix.myava.util.LeistungPositionUtil;
import eu.beltelix.myava.util.ProjectUtil;

import eu.beltelix.myava.beans.Position3View;
import eu.beltelix.myava.project._2017.Bauteil;
import eu.beltelix.myava.project._2017.Gruppe;
import eu.beltelix.myava.serdes.ProjectSerDes;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Caching wrapper around a live Project.
 */
public class ProjectCache {

    /** Number of decimal places of quantities. */
    public enum Precision {
        /**
         * The enum's numbers are the only decimal counts that precision() can return; any other
         * stored value falls back to PRECISION_2.
         */
        PRECISION_2(2), PRECISION_4(4), PRECISION_8(8);

        public final int precision;

        Precision(int precision) {
            this.precision = precision;
        }
    }

    private final Project project;
    /**
     * Lazily built result of getLeistungenAllSorted; it stays null until the first call and is not
     * rebuilt afterwards.
     */
    private List<LeistungPosition> leistungenAllSorted;
    /**
     * Lazily built result of getLeistungenAllMergedAndSorted, derived from a copy of
     * leistungenAllSorted so the sorted tree itself keeps its duplicate leaves.
     */
    private List<LeistungPosition> leistungenAllMergedAndSorted;

    public ProjectCache(Project project) {
        this.project = project;
    }

    public Project getProject() {
        return project;
    }

    /** The project's Information, with a Teilabschnitt grouping (without values) where it had none. */
    public Information getInformation() {
        Information information = ProjectUtil.getInformation(project);
        // The empty Gruppe is set on the Information object that is returned, so callers such as
        // sort and getAngebotSummary can read Teilabschnitt without a null check.
        if (information.getTeilabschnitt() == null) {
            information.setTeilabschnitt(new Gruppe());
        }
        return information;
    }

    public Project.Abrechnung getAbrechnung() {
        return ProjectUtil.getAbrechnung(project);
    }

    /** The project's Leistungen and those of every Bauteil, merged into one tree by Kodex and sorted. */
    public List<LeistungPosition> getLeistungenAllSorted() {
        if (leistungenAllSorted == null) {
            leistungenAllSorted = new ArrayList<>();
            // The project's own Leistungen go in first and each Bauteil's are merged in after
            // them, so a group Kodex that is shared gathers all children under one node.
            merge(leistungenAllSorted, project.getLeistung());
            for (Bauteil bauteil : project.getBauteil()) {
                merge(leistungenAllSorted, bauteil.getLeistung());
            }
            // Sorting runs once, after every source has been merged, and recurses into every child
            // list.
            sort(leistungenAllSorted);
        }
        return leistungenAllSorted;
    }

    /** Adds copies of the source entries; a group whose Kodex is already there takes the new children. */
    private static void merge(List<LeistungPosition> target, List<LeistungPosition> source) {
        for (LeistungPosition lp : source) {
            LeistungPosition same = null;
            for (LeistungPosition t : target) {
                // Only two groups match, meaning both sides have children. Leaves with the same
                // Kodex are never matched and both end up in the list. If several targets match,
                // the last one wins, because the loop does not stop at the first.
                if (Objects.equals(t.getId(), lp.getId()) && !t.getLeistung().isEmpty() && !lp.getLeistung().isEmpty()) {
                    same = t;
                }
            }
            if (same == null) {
                // The entry is added as a deep copy, so the merged tree and the later leaf merging
                // never change the project's own lists.
                target.add(ProjectSerDes.deepCopyJAXB(lp));
            } else {
                // The new group's children are merged recursively into the existing group, so
                // nested groups with equal Kodexes also collapse.
                merge(same.getLeistung(), lp.getLeistung());
            }
        }
    }

    private void sort(List<LeistungPosition> leistungen) {
        // Whether Kodexes compare as numbers or as text comes from the project's Information, and
        // the same choice applies at every level of the recursion.
        boolean numeric = ProjectUtil.isKodexSortingNumeric(getInformation());
        leistungen.sort((l1, l2) -> Position3View.Position3Comparator.compareKodex(l1.getId(), l2.getId(), numeric));
        for (LeistungPosition lp : leistungen) {
            sort(lp.getLeistung());
        }
    }

    /** As getLeistungenAllSorted, followed by the Neupreis groups of the Abrechnung. */
    public List<LeistungPosition> getLeistungenAllSortedAbrechnung() {
        // The cached list is copied so that appending the Neupreis groups does not extend
        // leistungenAllSorted.
        List<LeistungPosition> leistungen = new ArrayList<>(getLeistungenAllSorted());
        if (project.getAbrechnung() != null) {
            List<LeistungPosition> neupreise = new ArrayList<>();
            // Neupreis groups are merged and sorted only among themselves and then appended after
            // all ordinary Leistungen, never interleaved with them.
            merge(neupreise, project.getAbrechnung().getNeupreis());
            sort(neupreise);
            leistungen.addAll(neupreise);
        }
        return leistungen;
    }

    /** As getLeistungenAllSorted, with leaves of equal Kodex merged into one. */
    public List<LeistungPosition> getLeistungenAllMergedAndSorted() {
        if (leistungenAllMergedAndSorted == null) {
            leistungenAllMergedAndSorted = new ArrayList<>();
            // The merge copies the sorted tree again before mergeLeafNodes runs, which keeps the
            // duplicate leaves in leistungenAllSorted intact.
            merge(leistungenAllMergedAndSorted, getLeistungenAllSorted());
            LeistungPositionUtil.mergeLeafNodes(leistungenAllMergedAndSorted, LeistungPositionUtil.EqualityType.EXACT_MATCH);
        }
        return leistungenAllMergedAndSorted;
    }

    public List<LeistungPosition> getLeistungenAllMergedAndSorted(LeistungTyp typ) {
        List<LeistungPosition> leistungen = new ArrayList<>();
        // The cached merged tree is copied before filterTyp, so filtering by one type leaves the
        // cache whole for other callers.
        merge(leistungen, getLeistungenAllMergedAndSorted());
        LeistungPositionUtil.filterTyp(leistungen, new LeistungTyp[] { typ });
        return leistungen;
    }

    /** Running numbers "1", "2", ... of the merged leaves in Kodex order. */
    public Map<LeistungPositionUtil.LeistungUID, String> getLeistungenAllMergedAndSortedNumbers() {
        Map<LeistungPositionUtil.LeistungUID, String> numbers = new HashMap<>();
        number(getLeistungenAllMergedAndSorted(), null, numbers);
        return numbers;
    }

    private static void number(List<LeistungPosition> leistungen, String parentKodex, Map<LeistungPositionUtil.LeistungUID, String> numbers) {
        for (LeistungPosition lp : leistungen) {
            // The Kodex is composed along the path; for example, leaf "3" under "02" under "01"
            // gets "01.02.3".
            String kodex = parentKodex == null ? lp.getId() : parentKodex + "." + lp.getId();
            if (lp.getLeistung().isEmpty()) {
                // Each number is the map size plus one at the moment of insertion. Leaves "01.1",
                // "01.2" and "02" in tree order get "1", "2" and "3". A second leaf with an equal
                // LeistungUID keeps the first number and does not use one up.
                numbers.putIfAbsent(new LeistungPositionUtil.LeistungUID(kodex, lp.getTyp(), lp.isNeupreis(), lp.getArbeitskategorie()),
                        String.valueOf(numbers.size() + 1));
            } else {
                number(lp.getLeistung(), kodex, numbers);
            }
        }
    }

    public BigDecimal getSumAllMergedSorted() {
        return LeistungPositionUtil.getGesamtsumme(getLeistungenAllMergedAndSorted(), this);
    }

    /** The summary of the selected Angebot (else the first); without an Angebot only the type is set. */
    public AngebotUtil.AngebotSummary getAngebotSummary() {
        // The first Angebot marked ausgewählt is used, otherwise the first Angebot of all. With no
        // Angebot at all, an empty AngebotSummary is returned.
        AngebotUtil.AngebotSummary summary = project.getAngebot().stream().filter(Angebot::isAusgewaehlt).findFirst()
                .or(() -> project.getAngebot().stream().findFirst())
                .map(a -> AngebotUtil.getAngebotSummary(this, a)).orElseGet(AngebotUtil.AngebotSummary::new);
        // The type comes from the Information in every case, including the empty summary.
        summary.typ = getInformation().getAusschreibungTyp();
        return summary;
    }

    /** Decimals of quantities as set in the project, 2 when unset. */
    public Precision getMassenPrecision() {
        return precision(getInformation().getMassenPrecision());
    }

    private static Precision precision(Integer decimals) {
        for (Precision p : Precision.values()) {
            // The stored value must equal one of the enum's numbers exactly; for example, 4 gives
            // PRECISION_4, while null or 3 reaches the fallback below.
            if (decimals != null && p.precision == decimals) {
                return p;
            }
        }
        return Precision.PRECISION_2;
    }

    /** Decimals of the amounts of quantity lines as set in the project, 2 when unset. */
    public Precision getMassenAmountPrecision() {
        return precision(getInformation().getMassenAmountPrecision());
    }

    /** The template of a price analysis row added by hand: Masse 1. */
    public Preisanalyse2 getPreisanalyseDefaults() {
        Preisanalyse pa = new Preisanalyse();
        // The analysis row has a Masse of "1" and nothing else set, and it is passed to
        // Preisanalyse2 with null as its second argument.
        pa.setMasse("1");
        return new Preisanalyse2(pa, null);
    }
}
