package eu.beltelix.myava.util;

import eu.beltelix.myava.project._2017.Gruppe;
import eu.beltelix.myava.project._2017.Project;

import java.util.List;
import java.util.Map;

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
        throw new UnsupportedOperationException("not written yet");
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
