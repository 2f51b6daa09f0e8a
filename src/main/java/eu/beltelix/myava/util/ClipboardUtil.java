package eu.beltelix.myava.util;

import eu.beltelix.myava.project._2017.Gruppe;
import eu.beltelix.myava.project._2017.Infos;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.MarktpreisErhebung;
import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.project._2017.Preiserhebung;
import eu.beltelix.myava.project._2017.RichtpreisPosition;

import jakarta.xml.bind.DataBindingException;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;
import java.util.Objects;

import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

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

    /** Puts the rows on the clipboard as the XML of a survey under the element "preiserhebungen". */
    public static void exportPreiserhebungen(List<Preiserhebung> preiserhebungen) {
        MarktpreisErhebung me = new MarktpreisErhebung();
        me.getPreiserhebung().addAll(preiserhebungen);
        try {
            StringWriter sw = new StringWriter();
            JAXBContext.newInstance(MarktpreisErhebung.class).createMarshaller()
                    .marshal(new JAXBElement<>(PREISERHEBUNGEN, MarktpreisErhebung.class, me), sw);
            ClipboardContent content = new ClipboardContent();
            content.putString(sw.toString());
            Clipboard.getSystemClipboard().setContent(content);
        } catch (JAXBException e) {
            throw new DataBindingException(e);
        }
    }

    private static final QName PREISERHEBUNGEN = new QName("preiserhebungen");

    /** Throws when the clipboard holds no Preiserhebungen. */
    public static List<Preiserhebung> importPreiserhebungen() {
        String s = Clipboard.getSystemClipboard().getString();
        if (s == null || !s.contains("<preiserhebungen")) {
            throw new IllegalStateException("No Preiserhebungen in the clipboard");
        }
        try {
            JAXBElement<MarktpreisErhebung> e = JAXBContext.newInstance(MarktpreisErhebung.class).createUnmarshaller()
                    .unmarshal(new StreamSource(new StringReader(s)), MarktpreisErhebung.class);
            if (!PREISERHEBUNGEN.equals(e.getName())) {
                throw new IllegalStateException("No Preiserhebungen in the clipboard");
            }
            return e.getValue().getPreiserhebung();
        } catch (JAXBException ex) {
            throw new DataBindingException(ex);
        }
    }
}
