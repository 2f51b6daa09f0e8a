package eu.beltelix.myava.util;

import eu.beltelix.myava.project._2017.Gruppe;
import eu.beltelix.myava.project._2017.Project;

import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.MassbuchPosition;

import java.util.ArrayList;
import java.util.List;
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
        public static final GruppeWahl NEW = new GruppeWahl(null);
        public static final GruppeWahl NOT_SET = new GruppeWahl(null);

        public final Gruppe g;

        public GruppeWahl(Gruppe g) {
            this.g = g;
        }

        @Override
        public String toString() {
            throw new UnsupportedOperationException("not written yet");
        }
    }

    /** Choice of the existing group value an imported group value is mapped to. */
    public static class GruppeWertWahl {
        public static final GruppeWertWahl NEW = new GruppeWertWahl(null);
        public static final GruppeWertWahl NOT_SET = new GruppeWertWahl(null);

        public final Gruppe.Wert gw;

        public GruppeWertWahl(Gruppe.Wert gw) {
            this.gw = gw;
        }

        @Override
        public String toString() {
            throw new UnsupportedOperationException("not written yet");
        }
    }

    /** Applies the modification to the positions of the group value (with isAbrechnung also to the accounting data). */
    public static void updateProject(Project project, MODIFICATION_TYPE type, GruppeWertContainer gruppeWert,
            boolean isAbrechnung) {
        // REMOVE is the only modification: drops the quantity lines (Teilabschnitt) or the positions (Gruppe) of the value.
        String wertId = gruppeWert.wert() == null ? null : gruppeWert.wert().getId();
        List<List<LeistungPosition>> lists = new ArrayList<>();
        lists.add(project.getLeistung());
        project.getBauteil().forEach(bt -> lists.add(bt.getLeistung()));
        if (isAbrechnung && project.getAbrechnung() != null) {
            lists.add(project.getAbrechnung().getNeupreis());
        }
        for (List<LeistungPosition> leistungen : lists) {
            if (gruppeWert.isTeilabschnitt()) {
                LeistungPositionUtil.forEachLeaf(leistungen, null, (kodex, lp) -> lp.getMasse().removeIf(m -> Objects.equals(m.getTeilabschnitt(), wertId)));
            } else {
                removeGruppeWert(leistungen, gruppeWert.gruppe().getId(), wertId);
            }
        }
        if (isAbrechnung && project.getAbrechnung() != null) {
            for (MassbuchPosition mp : project.getAbrechnung().getMassbuch()) {
                if (gruppeWert.isTeilabschnitt()) {
                    mp.getMasseBaufortschritt().removeIf(m -> Objects.equals(m.getTeilabschnitt(), wertId));
                    mp.getMasseVariante().removeIf(m -> Objects.equals(m.getTeilabschnitt(), wertId));
                }
            }
            if (!gruppeWert.isTeilabschnitt()) {
                project.getAbrechnung().getMassbuch().removeIf(mp -> Objects.equals(GruppenUtil.getGruppeWertRef(mp.getGruppe(), gruppeWert.gruppe().getId()), wertId));
            }
        }
    }

    /** Removes the leaves that carry the value (null: no value) and the parents left without children. */
    private static boolean removeGruppeWert(List<LeistungPosition> leistungen, String gruppeId, String wertId) {
        leistungen.removeIf(lp -> lp.getLeistung().isEmpty()
                ? Objects.equals(GruppenUtil.getGruppeWertRef(lp.getGruppe(), gruppeId), wertId)
                : removeGruppeWert(lp.getLeistung(), gruppeId, wertId));
        return leistungen.isEmpty();
    }

    /** Merges the positions of {@code toImport} into {@code target}. */
    public static void importProject(Project target, Project toImport) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void updateTeilabschnitt(List<Gruppe.Wert> existing, Project toImport,
            Map<Gruppe.Wert, GruppeWertWahl> gruppeWertWahl) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void updateGruppe(List<Gruppe> existing, Project toImport, Map<Gruppe, GruppeWahl> gruppeWahl,
            Map<Gruppe.Wert, GruppeWertWahl> gruppeWertWahl) {
        throw new UnsupportedOperationException("not written yet");
    }
}
