/*
 * Filters, groups, sums, merges and regroups the tree of LeistungPositionen, where a position
 * either has child positions or is a leaf. Most filters prune the caller's lists in place through
 * removeLeaves: a failing leaf is removed, then any parent left empty. filterKodexe instead builds
 * new trees from copies. Amounts come from getBetrag or getGesamtsumme, which both use the unit
 * price with its delta times the quantity, rounded to cents, and skip Eventualpositionen.
 * getLeistungsbeschreibungenSOA feeds those amounts per Arbeitskategorie into
 * LeistungsverzeichnisGruppe totals through addBetrag. Sibling leaves that are equal under equals
 * are merged by mergeLeafNodes, and updateGruppen rewrites their group values together with those
 * of the matching Massbuch entries.
 */
package eu.beltelix.myava.util;

import eu.beltelix.myava.beans.LeistungsverzeichnisGruppe;
import eu.beltelix.myava.project._2017.Gruppe;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.LeistungTyp;
import eu.beltelix.myava.project._2017.MassbuchPosition;
import eu.beltelix.myava.project._2017.PositionGruppe;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.resource.LanguageResourceBundle;
import eu.beltelix.myava.serdes.ProjectSerDes;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Filtering, comparing and summing of the positions of a Leistungsverzeichnis.
 */
public class LeistungPositionUtil {

    /** Kinds of positions a filter may keep (Sternchenposition, Preisanalyse, Marktpreiserhebung). */
    public enum InfoTyp {
        NUR_STERNCHENPOSITION,
        STERNCHENPOSITION_MIT_PREISANALYSE,
        NUR_PREISANALYSE,
        STERNCHENPOSITION_MIT_MARKTPREISERHEBUNG,
        NUR_MARKTPREISERHEBUNG
    }

    public enum EqualityType {
        EXACT_MATCH
    }

    /** A Gruppe value offered for selection; null stands for "keine Gruppe". */
    public static class GruppenWertWahl {

        public final Gruppe.Wert gw;

        public GruppenWertWahl(Gruppe.Wert gw) {
            this.gw = gw;
        }

        @Override
        public String toString() {
            if (gw == null) {
                // A null value shows Italian text when the locale is Locale.ITALY, and German text
                // otherwise.
                return LanguageResourceBundle.getLocalee() == Locale.ITALY ? "<vuoto>" : "<leer>";
            }
            return gw.getName();
        }
    }

    /** Totals per Leistung type. */
    public static class LeistungenTyp {
        /**
         * All three fields are set by getLeistungenTyp and are never null there; they are zero
         * when nothing was summed.
         */
        public BigDecimal nachMass;
        public BigDecimal pauschal;
        public BigDecimal sicherheit;
    }

    /** Identifies a position of the Abrechnung; a map key. */
    public static class LeistungUID {

        public final String idComposed;
        public final LeistungTyp ltyp;
        public final boolean neupreis;
        public final String arbeitskategorie;

        public LeistungUID(String idComposed, LeistungTyp ltyp, boolean neupreis, String arbeitskategorie) {
            this.idComposed = idComposed;
            this.ltyp = ltyp;
            this.neupreis = neupreis;
            this.arbeitskategorie = arbeitskategorie;
        }

        @Override
        public boolean equals(Object o) {
            // All four fields take part, so positions that differ only by Neupreis flag, type or
            // Arbeitskategorie are different keys; hashCode uses the same four fields.
            return o instanceof LeistungUID other && neupreis == other.neupreis && ltyp == other.ltyp
                    && Objects.equals(idComposed, other.idComposed) && Objects.equals(arbeitskategorie, other.arbeitskategorie);
        }

        @Override
        public int hashCode() {
            return Objects.hash(idComposed, ltyp, neupreis, arbeitskategorie);
        }
    }

    /** A LeistungUID together with the Gruppe values of the position. */
    public static class LeistungUIDGruppen extends LeistungUID {

        /**
         * equals and hashCode are inherited, so the group values play no part in equality: two
         * instances that differ only in their gruppen are equal keys.
         */
        private final List<PositionGruppe> gruppen;

        public LeistungUIDGruppen(String idComposed, LeistungTyp ltyp, boolean neupreis, String arbeitskategorie, List<PositionGruppe> gruppen) {
            super(idComposed, ltyp, neupreis, arbeitskategorie);
            this.gruppen = gruppen;
        }

        public List<PositionGruppe> getGruppen() {
            return gruppen;
        }
    }

    public static void filterNeupreis(List<LeistungPosition> leistungen, InfoTyp[] infoTypen) {
        // Keeps a leaf when it matches any of the given kinds. An empty array keeps no leaf, so
        // the list ends up empty.
        removeLeaves(leistungen, lp -> Arrays.stream(infoTypen).anyMatch(t -> isInfoTyp(lp, t)));
    }

    private static boolean isInfoTyp(LeistungPosition lp, InfoTyp infoTyp) {
        boolean np = PositionUtil.isNeupreis(lp);
        // A Neupreis with both a Preisanalyse and a Marktpreiserhebung matches both MIT_ kinds. A
        // Neupreis with neither matches only NUR_STERNCHENPOSITION. A non-Neupreis with neither
        // matches no kind at all.
        return switch (infoTyp) {
            case NUR_STERNCHENPOSITION -> np && !PositionUtil.hasPreisanalyse(lp) && !PositionUtil.hasMarktpreisErhebung(lp);
            case STERNCHENPOSITION_MIT_PREISANALYSE -> np && PositionUtil.hasPreisanalyse(lp);
            case NUR_PREISANALYSE -> !np && PositionUtil.hasPreisanalyse(lp);
            case STERNCHENPOSITION_MIT_MARKTPREISERHEBUNG -> np && PositionUtil.hasMarktpreisErhebung(lp);
            case NUR_MARKTPREISERHEBUNG -> !np && PositionUtil.hasMarktpreisErhebung(lp);
        };
    }

    /** Removes the leaves that do not pass and the parents left without children; true when nothing is left. */
    private static boolean removeLeaves(List<LeistungPosition> leistungen, Predicate<LeistungPosition> keep) {
        // A leaf is tested directly, while a parent is pruned recursively and removed when the
        // call reports it empty. The lists are changed in place, and an empty list returns true.
        leistungen.removeIf(lp -> lp.getLeistung().isEmpty() ? !keep.test(lp) : removeLeaves(lp.getLeistung(), keep));
        return leistungen.isEmpty();
    }

    public static void filterTyp(List<LeistungPosition> leistungen, LeistungTyp[] typen) {
        // A position with no type is tested as NACH_MASS, so it survives whenever NACH_MASS is
        // listed.
        removeLeaves(leistungen, lp -> Arrays.asList(typen).contains(getTyp(lp)));
    }

    /** The type of a position; none counts as NACH_MASS. */
    private static LeistungTyp getTyp(LeistungPosition lp) {
        return lp.getTyp() == null ? LeistungTyp.NACH_MASS : lp.getTyp();
    }

    public static List<LeistungPosition> filterKodexe(List<LeistungPosition> leistungen, List<String> kodexe) {
        List<LeistungPosition> result = new ArrayList<>();
        for (LeistungPosition lp : leistungen) {
            // Top-level ids are the Kodex itself; children are composed below them with ".".
            LeistungPosition kept = filterKodex(lp, lp.getId(), kodexe);
            if (kept != null) {
                result.add(kept);
            }
        }
        return result;
    }

    /** The position when its Kodex or a parent's is chosen, else a copy with the children below a chosen Kodex, else null. */
    private static LeistungPosition filterKodex(LeistungPosition lp, String kodex, List<String> kodexe) {
        // The "." suffix keeps "01.1" from matching "01.10". A match returns the original position
        // with all of its children, not a copy.
        if (kodexe.stream().anyMatch(k -> kodex.equals(k) || kodex.startsWith(k + "."))) {
            return lp;
        }
        // No chosen Kodex lies below this one, so the whole subtree is dropped.
        if (kodexe.stream().noneMatch(k -> k.startsWith(kodex + "."))) {
            return null;
        }
        // The tree is deep-copied, then its children are replaced, so the caller's tree is never
        // changed. For example, with kodexe ["01.02"], position "01" becomes a copy holding only
        // its original child "02", while "01.03" is dropped.
        LeistungPosition copy = ProjectSerDes.deepCopyJAXB(lp);
        copy.getLeistung().clear();
        for (LeistungPosition child : lp.getLeistung()) {
            LeistungPosition kept = filterKodex(child, kodex + "." + child.getId(), kodexe);
            if (kept != null) {
                copy.getLeistung().add(kept);
            }
        }
        return copy;
    }

    public static List<LeistungPosition> filterArbeitskategorie(List<LeistungPosition> leistungen, List<String> arbeitskategorien) {
        // A null Arbeitskategorie matches an empty string in the list. The caller's list is pruned
        // in place, and the result is a new list with the same surviving elements.
        removeLeaves(leistungen, lp -> arbeitskategorien.contains(lp.getArbeitskategorie() == null ? "" : lp.getArbeitskategorie()));
        return new ArrayList<>(leistungen);
    }

    public static List<LeistungsverzeichnisGruppe> getLeistungsbeschreibungenSOA(List<LeistungPosition> leistungen, ProjectCache projectCache) {
        // The TreeMap orders the groups by Arbeitskategorie, so the group with no category, keyed
        // by "", comes first.
        Map<String, LeistungsverzeichnisGruppe> gruppen = new TreeMap<>();
        forEachLeaf(leistungen, null, (kodex, lp) -> {
            String ak = lp.getArbeitskategorie() == null ? "" : lp.getArbeitskategorie();
            // Each group's German and Italian descriptions are set once, when its first leaf
            // arrives; every leaf then adds its amount to the total for its type.
            addBetrag(gruppen.computeIfAbsent(ak, k -> {
                LeistungsverzeichnisGruppe g = new LeistungsverzeichnisGruppe();
                g.setBeschreibungDe(k.isEmpty() ? "Ohne Arbeitskategorie" : k);
                g.setBeschreibungIt(k.isEmpty() ? "Senza categoria di lavoro" : k);
                return g;
            }), lp, getBetrag(lp, MassenUtil.getMasse(lp.getMasse(), projectCache)));
        });
        return new ArrayList<>(gruppen.values());
    }

    /** Runs the action on every leaf of the positions, with its composed Kodex (parentKodex null at the top). */
    public static void forEachLeaf(List<LeistungPosition> leistungen, String parentKodex, BiConsumer<String, LeistungPosition> action) {
        for (LeistungPosition lp : leistungen) {
            // For example, child "02" under parent "01" gets "01.02".
            String kodex = parentKodex == null ? lp.getId() : parentKodex + "." + lp.getId();
            // Only leaves reach the action; parent positions are only descended into.
            if (lp.getLeistung().isEmpty()) {
                action.accept(kodex, lp);
            } else {
                forEachLeaf(lp.getLeistung(), kodex, action);
            }
        }
    }

    /** Adds the amount of the leaf to the total of its type in the group. */
    public static void addBetrag(LeistungsverzeichnisGruppe gruppe, LeistungPosition lp, BigDecimal betrag) {
        switch (getTyp(lp)) {
            // The first amount of a type replaces the null total; later amounts are added to it.
            case NACH_MASS -> gruppe.setAufMassPreis(add(gruppe.getAufMassPreis(), betrag));
            case PAUSCHAL -> gruppe.setPauschalPreis(add(gruppe.getPauschalPreis(), betrag));
            case SICHERHEIT -> gruppe.setSicherheitsPreis(add(gruppe.getSicherheitsPreis(), betrag));
        }
    }

    /**
     * Amount of a leaf for the quantity: unit price including its delta times it, 2 decimals; zero
     * when either is missing and for an Eventualposition, as in getGesamtsumme.
     */
    public static BigDecimal getBetrag(LeistungPosition lp, BigDecimal masse) {
        BigDecimal ep = PositionUtil.getEinheitspreisIncludingDelta(lp);
        // For example, a unit price of 12.345 and a quantity of 3 give 37.035, which HALF_UP
        // rounds to 37.04.
        return ep == null || masse == null || Boolean.TRUE.equals(lp.isEventualPosition()) ? BigDecimal.ZERO : ep.multiply(masse).setScale(2, RoundingMode.HALF_UP);
    }

    private static BigDecimal add(BigDecimal a, BigDecimal b) {
        return a == null ? b : a.add(b);
    }

    public static LeistungenTyp getLeistungenTyp(List<LeistungsverzeichnisGruppe> gruppen) {
        LeistungenTyp lt = new LeistungenTyp();
        lt.nachMass = sum(gruppen, LeistungsverzeichnisGruppe::getAufMassPreis);
        lt.pauschal = sum(gruppen, LeistungsverzeichnisGruppe::getPauschalPreis);
        lt.sicherheit = sum(gruppen, LeistungsverzeichnisGruppe::getSicherheitsPreis);
        return lt;
    }

    private static BigDecimal sum(List<LeistungsverzeichnisGruppe> gruppen, Function<LeistungsverzeichnisGruppe, BigDecimal> preis) {
        // Groups with no value for the type are skipped, and an empty list sums to zero.
        return gruppen.stream().map(preis).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Sum of the amounts (unit price with delta times quantity, rounded to cents) of the end
     * positions; Eventualpositionen are not part of it. Null when no position has an amount.
     */
    public static BigDecimal getGesamtsumme(List<LeistungPosition> leistungen, ProjectCache projectCache) {
        BigDecimal sum = null;
        for (LeistungPosition lp : leistungen) {
            BigDecimal bd;
            if (!lp.getLeistung().isEmpty()) {
                bd = getGesamtsumme(lp.getLeistung(), projectCache);
            } else {
                BigDecimal ep = PositionUtil.getEinheitspreisIncludingDelta(lp);
                BigDecimal masse = MassenUtil.getMasse(lp.getMasse(), projectCache);
                // Unlike getBetrag, a missing amount here is null rather than zero, so it does not
                // turn the sum into a value.
                bd = ep == null || masse == null || Boolean.TRUE.equals(lp.isEventualPosition()) ? null
                        : ep.multiply(masse).setScale(2, RoundingMode.HALF_UP);
            }
            // A parent whose subtree has no amounts contributes nothing, which is how the whole
            // result can stay null.
            if (bd != null) {
                sum = sum == null ? bd : sum.add(bd);
            }
        }
        return sum;
    }

    /**
     * Within each list of siblings, a leaf equal to an earlier leaf is merged into it: its Massen are
     * appended to the earlier one's and it is removed. Lists below are merged the same way.
     */
    public static void mergeLeafNodes(List<LeistungPosition> leistungen, EqualityType equalityType) {
        List<LeistungPosition> leaves = new ArrayList<>();
        // The explicit iterator allows removing the current element while looping.
        for (Iterator<LeistungPosition> it = leistungen.iterator(); it.hasNext();) {
            LeistungPosition lp = it.next();
            // Parents are never merged with one another; only their child lists are merged, each
            // on its own.
            if (!lp.getLeistung().isEmpty()) {
                mergeLeafNodes(lp.getLeistung(), equalityType);
                continue;
            }
            // The first equal leaf that was kept earlier in this sibling list receives the Massen,
            // so the surviving position is always the earliest one.
            LeistungPosition earlier = leaves.stream().filter(l -> equals(l, lp, equalityType)).findFirst().orElse(null);
            if (earlier == null) {
                leaves.add(lp);
            } else {
                earlier.getMasse().addAll(lp.getMasse());
                it.remove();
            }
        }
    }

    /** EXACT_MATCH: the same id, Neupreis flag, type, Arbeitskategorie and group values. */
    public static boolean equals(LeistungPosition lp1, LeistungPosition lp2, EqualityType equalityType) {
        // Group values are compared as maps, so their order does not matter and groups without a
        // value are ignored; for example, [A=1, B=none] equals [A=1].
        return Objects.equals(lp1.getId(), lp2.getId()) && lp1.isNeupreis() == lp2.isNeupreis() && lp1.getTyp() == lp2.getTyp()
                && Objects.equals(lp1.getArbeitskategorie(), lp2.getArbeitskategorie())
                && getGruppenWerte(lp1.getGruppe()).equals(getGruppenWerte(lp2.getGruppe()));
    }

    /** Group id to value id, leaving out groups without a value. */
    private static Map<String, String> getGruppenWerte(List<PositionGruppe> gruppen) {
        Map<String, String> werte = new HashMap<>();
        for (PositionGruppe pg : gruppen) {
            // Only groups with a value are kept; if a ref appears twice, the later value wins.
            if (pg.getWertRef() != null) {
                werte.put(pg.getRef(), pg.getWertRef());
            }
        }
        return werte;
    }

    /**
     * Gives the positions with this composed Kodex that match {@code from} exactly, and their
     * Massbuch entries, the group values of {@code to}.
     */
    public static void updateGruppen(Project project, String idComposed, LeistungPosition from, LeistungPosition to) {
        Map<String, String> fromWerte = getGruppenWerte(from.getGruppe());
        // The key fields and groups of from are copied first. If from is itself one of the matched
        // positions, clearing its groups below would otherwise change what later positions are
        // compared against.
        LeistungPosition fromCopy = new LeistungPosition();
        fromCopy.setId(from.getId());
        fromCopy.setNeupreis(from.isNeupreis());
        fromCopy.setTyp(from.getTyp());
        fromCopy.setArbeitskategorie(from.getArbeitskategorie());
        fromCopy.getGruppe().addAll(copyGruppen(from.getGruppe()));
        // Only positions that ConsistencyUtil.getMatchingPositions returns for the composed Kodex
        // are considered, and of those only the exact matches are changed.
        for (LeistungPosition lp : ConsistencyUtil.getMatchingPositions(project, idComposed)) {
            if (equals(lp, fromCopy, EqualityType.EXACT_MATCH)) {
                lp.getGruppe().clear();
                // Every target gets its own copy of the new groups, so no PositionGruppe object is
                // shared between positions.
                lp.getGruppe().addAll(copyGruppen(to.getGruppe()));
            }
        }
        if (project.getAbrechnung() != null) {
            for (MassbuchPosition mp : project.getAbrechnung().getMassbuch()) {
                // Massbuch entries are matched on their LeistungId against the composed Kodex,
                // plus the same fields as equals, using group values computed before anything was
                // changed.
                if (Objects.equals(idComposed, mp.getLeistungId()) && mp.isNeupreis() == fromCopy.isNeupreis()
                        && mp.getTyp() == fromCopy.getTyp() && Objects.equals(mp.getArbeitskategorie(), fromCopy.getArbeitskategorie())
                        && getGruppenWerte(mp.getGruppe()).equals(fromWerte)) {
                    mp.getGruppe().clear();
                    mp.getGruppe().addAll(copyGruppen(to.getGruppe()));
                }
            }
        }
    }

    private static List<PositionGruppe> copyGruppen(List<PositionGruppe> gruppen) {
        List<PositionGruppe> copy = new ArrayList<>();
        for (PositionGruppe pg : gruppen) {
            PositionGruppe c = new PositionGruppe();
            c.setRef(pg.getRef());
            c.setWertRef(pg.getWertRef());
            copy.add(c);
        }
        return copy;
    }
}
