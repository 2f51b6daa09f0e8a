package eu.beltelix.myava.util;

import eu.beltelix.myava.project._2017.Gruppe;
import eu.beltelix.myava.project._2017.Infos;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.project._2017.Preiserhebung;
import eu.beltelix.myava.project._2017.RichtpreisPosition;
import eu.beltelix.myava.project._2017.RichtpreisVerzeichnis;
import eu.beltelix.myava.serdes.RPVSerDes;

import jakarta.xml.bind.JAXBException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.scene.input.Clipboard;
import javafx.scene.input.DataFormat;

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

    /** Price list entries on the clipboard: the XML of a RichtpreisVerzeichnis whose entries carry their full dotted id. */
    private static final DataFormat RICHTPREISE = new DataFormat("application/x-myava-richtpreise");

    /**
     * Puts the entries (each with its parents before it) and the meta information of their list
     * on the clipboard or on a drag board.
     */
    public static void exportRichtpreise(Clipboard clipboard, List<ParentIdRichtpreis> richtpreise, Infos metaInformation) throws JAXBException, IOException {
        RichtpreisVerzeichnis rpv = new RichtpreisVerzeichnis();
        rpv.setInfos(metaInformation);
        for (ParentIdRichtpreis p : richtpreise) {
            RichtpreisPosition rp = RPVSerDes.deepCopyJAXB(p.richtpreis);
            rp.setId(p.parentId == null ? rp.getId() : p.parentId + "." + rp.getId());
            rpv.getRichtpreis().add(rp);
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        RPVSerDes.marshal(rpv, os);
        clipboard.setContent(Map.of(RICHTPREISE, os.toString(StandardCharsets.UTF_8)));
    }

    /** The entries on the clipboard in their order; empty when it holds none. */
    public static List<ParentIdRichtpreis> importRichtpreise() throws JAXBException, IOException {
        return importRichtpreise(Clipboard.getSystemClipboard());
    }

    /** The entries on the clipboard or drag board in their order; empty when it holds none. */
    public static List<ParentIdRichtpreis> importRichtpreise(Clipboard clipboard) throws JAXBException, IOException {
        List<ParentIdRichtpreis> list = new ArrayList<>();
        RichtpreisVerzeichnis rpv = getRichtpreisVerzeichnis(clipboard);
        if (rpv != null) {
            for (RichtpreisPosition rp : rpv.getRichtpreis()) {
                ParentIdRichtpreis p = new ParentIdRichtpreis();
                int i = rp.getId() == null ? -1 : rp.getId().lastIndexOf('.');
                p.parentId = i < 0 ? null : rp.getId().substring(0, i);
                rp.setId(i < 0 ? rp.getId() : rp.getId().substring(i + 1));
                p.richtpreis = rp;
                list.add(p);
            }
        }
        return list;
    }

    private static RichtpreisVerzeichnis getRichtpreisVerzeichnis(Clipboard clipboard) throws JAXBException, IOException {
        Object content = clipboard.getContent(RICHTPREISE);
        return content instanceof String xml ? RPVSerDes.unmarshal(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))) : null;
    }

    /** The meta information of the list the entries on the clipboard come from; null when there is none. */
    public static Infos importRichtpreiseMetaInformation() throws JAXBException, IOException {
        RichtpreisVerzeichnis rpv = getRichtpreisVerzeichnis(Clipboard.getSystemClipboard());
        return rpv == null ? null : rpv.getInfos();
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
