package eu.beltelix.myava.util;

import eu.beltelix.myava.project._2017.Gruppe;
import eu.beltelix.myava.project._2017.Infos;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.project._2017.Preiserhebung;
import eu.beltelix.myava.project._2017.RichtpreisPosition;

import java.util.List;
import java.util.Objects;

/**
 * Copy and paste of positions, quantities, price lists and surveys through the system clipboard.
 */
public class ClipboardUtil {

    /** A position with the composed id of its parent (null or "" at top level). */
    public static class ParentIdLeistung implements Comparable<ParentIdLeistung> {
        public final String parentId;
        public final LeistungPosition leistung;

        public ParentIdLeistung(String parentId, LeistungPosition leistung) {
            this.parentId = parentId;
            this.leistung = leistung;
        }

        /** Parents sort before their children. */
        @Override
        public int compareTo(ParentIdLeistung other) {
            throw new UnsupportedOperationException("not written yet");
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ParentIdLeistung p && Objects.equals(parentId, p.parentId)
                    && Objects.equals(leistung, p.leistung);
        }

        @Override
        public int hashCode() {
            return Objects.hash(parentId, leistung);
        }
    }

    /** A price list entry with the dotted full path of its parent (null at top level). */
    public static class ParentIdRichtpreis {
        public String parentId;
        public RichtpreisPosition richtpreis;
    }

    /** Composed id without its last segment ("01.02.03" gives "01.02"). */
    public static String getParentId(String idComposed) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** With {@code withMassen} also Masse, Preisanalyse and Preiserhebung are copied. */
    public static void exportLeistungen(List<ParentIdLeistung> leistungen, boolean withMassen) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static List<ParentIdLeistung> importLeistungen() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static List<ParentIdRichtpreis> importRichtpreise() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Infos importRichtpreiseMetaInformation() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The Teilabschnitt may be null. */
    public static void exportMassen(List<Masse> massen, Gruppe teilabschnitt) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static List<Masse> importMassen(Gruppe teilabschnitt) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static List<Masse> importMassenWithoutZwischensummen(Gruppe teilabschnitt) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void exportPreiserhebungen(List<Preiserhebung> preiserhebungen) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Throws when the clipboard holds no Preiserhebungen. */
    public static List<Preiserhebung> importPreiserhebungen() {
        throw new UnsupportedOperationException("not written yet");
    }
}
