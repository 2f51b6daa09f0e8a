package eu.beltelix.myava.util;

import eu.beltelix.myava.beans.LeistungsverzeichnisGruppe;
import eu.beltelix.myava.project._2017.Gruppe;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.LeistungTyp;
import eu.beltelix.myava.project._2017.PositionGruppe;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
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
            throw new UnsupportedOperationException("not written yet");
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

    public static BigDecimal getGesamtsumme(List<LeistungPosition> leistungen, ProjectCache projectCache) {
        throw new UnsupportedOperationException("not written yet");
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

    public static boolean equals(LeistungPosition lp1, LeistungPosition lp2, EqualityType equalityType) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void updateGruppen(Project project, String idComposed, LeistungPosition from, LeistungPosition to) {
        throw new UnsupportedOperationException("not written yet");
    }
}
