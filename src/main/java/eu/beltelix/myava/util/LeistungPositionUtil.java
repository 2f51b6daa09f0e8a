package eu.beltelix.myava.util;

import eu.beltelix.myava.beans.LeistungsverzeichnisGruppe;
import eu.beltelix.myava.project._2017.Gruppe;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.LeistungTyp;
import eu.beltelix.myava.project._2017.MassbuchPosition;
import eu.beltelix.myava.project._2017.PositionGruppe;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.resource.LanguageResourceBundle;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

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
                return LanguageResourceBundle.getLocalee() == Locale.ITALY ? "<vuoto>" : "<leer>";
            }
            return gw.getName();
        }
    }

    /** Totals per Leistung type. */
    public static class LeistungenTyp {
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
        throw new UnsupportedOperationException("not written yet");
    }

    public static void filterTyp(List<LeistungPosition> leistungen, LeistungTyp[] typen) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static List<LeistungPosition> filterKodexe(List<LeistungPosition> leistungen, List<String> kodexe) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static List<LeistungPosition> filterArbeitskategorie(List<LeistungPosition> leistungen, List<String> arbeitskategorien) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static List<LeistungsverzeichnisGruppe> getLeistungsbeschreibungenSOA(List<LeistungPosition> leistungen, ProjectCache projectCache) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static LeistungenTyp getLeistungenTyp(List<LeistungsverzeichnisGruppe> gruppen) {
        throw new UnsupportedOperationException("not written yet");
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
                bd = ep == null || masse == null || Boolean.TRUE.equals(lp.isEventualPosition()) ? null
                        : ep.multiply(masse).setScale(2, RoundingMode.HALF_UP);
            }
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
        for (Iterator<LeistungPosition> it = leistungen.iterator(); it.hasNext();) {
            LeistungPosition lp = it.next();
            if (!lp.getLeistung().isEmpty()) {
                mergeLeafNodes(lp.getLeistung(), equalityType);
                continue;
            }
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
        return Objects.equals(lp1.getId(), lp2.getId()) && lp1.isNeupreis() == lp2.isNeupreis() && lp1.getTyp() == lp2.getTyp()
                && Objects.equals(lp1.getArbeitskategorie(), lp2.getArbeitskategorie())
                && getGruppenWerte(lp1.getGruppe()).equals(getGruppenWerte(lp2.getGruppe()));
    }

    /** Group id to value id, leaving out groups without a value. */
    private static Map<String, String> getGruppenWerte(List<PositionGruppe> gruppen) {
        Map<String, String> werte = new HashMap<>();
        for (PositionGruppe pg : gruppen) {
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
        LeistungPosition fromCopy = new LeistungPosition();
        fromCopy.setId(from.getId());
        fromCopy.setNeupreis(from.isNeupreis());
        fromCopy.setTyp(from.getTyp());
        fromCopy.setArbeitskategorie(from.getArbeitskategorie());
        fromCopy.getGruppe().addAll(copyGruppen(from.getGruppe()));
        for (LeistungPosition lp : ConsistencyUtil.getMatchingPositions(project, idComposed)) {
            if (equals(lp, fromCopy, EqualityType.EXACT_MATCH)) {
                lp.getGruppe().clear();
                lp.getGruppe().addAll(copyGruppen(to.getGruppe()));
            }
        }
        if (project.getAbrechnung() != null) {
            for (MassbuchPosition mp : project.getAbrechnung().getMassbuch()) {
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
