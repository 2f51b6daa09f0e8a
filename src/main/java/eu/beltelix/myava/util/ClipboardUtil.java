/*
 * Moves positions, quantity lines, price list entries and price surveys between the system
 * clipboard (or a drag board) and the project model as XML strings. Positions and quantities are
 * wrapped in a throwaway Project and written under a program-own data format by putContent, which
 * keeps the program's other formats already on the clipboard; getContent reads them back, and the
 * import methods unwrap the holders again. Price list entries travel as a RichtpreisVerzeichnis
 * with their parent path folded into each id, and surveys travel as plain-text XML under the
 * element preiserhebungen. Every import parses the clipboard anew, so pasting twice gives two
 * independent sets of objects.
 */
package eu.beltelix.myava.util;

import eu.beltelix.myava.project._2017.Gruppe;
import eu.beltelix.myava.project._2017.Infos;
import eu.beltelix.myava.project._2017.LanguageString;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.MarktpreisErhebung;
import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.project._2017.Preiserhebung;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.project._2017.RichtpreisPosition;
import eu.beltelix.myava.project._2017.RichtpreisVerzeichnis;
import eu.beltelix.myava.serdes.ProjectSerDes;
import eu.beltelix.myava.serdes.RPVSerDes;

import jakarta.xml.bind.DataBindingException;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

/**
 * Copy and paste of positions, quantities, price lists and surveys through the system clipboard.
 */
public class ClipboardUtil {

    /** A position with the composed id of its parent (null or "" at top level). */
    public static class ParentIdLeistung implements Comparable<ParentIdLeistung> {
        /**
         * Composed id of the parent, the key under which exportLeistungen stores the entry and
         * importLeistungen hands it back; getIdComposed treats null and "" alike as top level.
         */
        public final String parentId;
        public final LeistungPosition leistung;

        public ParentIdLeistung(String parentId, LeistungPosition leistung) {
            this.parentId = parentId;
            this.leistung = leistung;
        }

        /** Parents sort before their children: by composed id, part by part, numbers as numbers. */
        @Override
        public int compareTo(ParentIdLeistung other) {
            // Splits both composed ids into segments and compares them one by one: "01.10" against
            // "01.2" compares 10 with 2 as numbers, so "01.2" comes first, where a plain string
            // compare would put "01.10" first.
            String[] ids = getIdComposed().split("\\.");
            String[] otherIds = other.getIdComposed().split("\\.");
            for (int i = 0; i < Math.min(ids.length, otherIds.length); i++) {
                // Segments are compared as numbers only when both are all digits; BigInteger keeps
                // a segment longer than a long from overflowing. A mixed pair such as "A" and "3"
                // is compared as text.
                int c = ids[i].matches("\\d+") && otherIds[i].matches("\\d+")
                        ? new BigInteger(ids[i]).compareTo(new BigInteger(otherIds[i])) : ids[i].compareTo(otherIds[i]);
                if (c != 0) {
                    return c;
                }
            }
            // When all shared segments are equal, the shorter id is the parent, so "01" sorts
            // before "01.02".
            return Integer.compare(ids.length, otherIds.length);
        }

        private String getIdComposed() {
            // A position without id counts as an empty segment, so the comparison never meets
            // null.
            String id = leistung.getId() == null ? "" : leistung.getId();
            return parentId == null || parentId.isEmpty() ? id : parentId + "." + id;
        }

        @Override
        public boolean equals(Object o) {
            // Two entries are equal when both the parent id and the position match, with the
            // position compared through its own equals.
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
        /**
         * Dotted path of the parent entries; the caller fills it before exportRichtpreise, and
         * importRichtpreise fills it from the id's last dot.
         */
        public String parentId;
        public RichtpreisPosition richtpreis;
    }

    /** Composed id without its last segment ("01.02.03" gives "01.02"; null at top level). */
    public static String getParentId(String idComposed) {
        // No dot means a top-level id; lastIndexOf would give -1 then, which substring cannot
        // take.
        if (idComposed == null || idComposed.lastIndexOf('.') < 0) {
            return null;
        }
        return idComposed.substring(0, idComposed.lastIndexOf('.'));
    }

    /**
     * With {@code withMassen} also Masse, Preisanalyse and Preiserhebung are copied. Each entry is
     * one row: its children are copied only as entries of their own. The copies carry no
     * MassenReferenzId, so no reference target is doubled by a paste.
     */
    public static void exportLeistungen(List<ParentIdLeistung> leistungen, boolean withMassen) {
        Project project = new Project();
        for (ParentIdLeistung pil : leistungen) {
            // Works on a deep copy, so the clearing below never touches the position in the open
            // project.
            LeistungPosition copy = ProjectSerDes.deepCopyJAXB(pil.leistung);
            // Children are dropped because each row is copied on its own; children that should go
            // along must be listed as rows of their own.
            copy.getLeistung().clear();
            copy.setMassenReferenzId(null);
            if (!withMassen) {
                // Without quantities only the position itself goes along: its Masse lines, its
                // Preisanalyse and the Preiserhebung rows of a MarktpreisErhebung are emptied,
                // while the MarktpreisErhebung object itself stays.
                copy.getMasse().clear();
                copy.getPreisanalyse().clear();
                if (copy.getMarktpreisErhebung() != null) {
                    copy.getMarktpreisErhebung().getPreiserhebung().clear();
                }
            }
            // The entry travels as the only child of a holder whose id is the parent id.
            LeistungPosition holder = new LeistungPosition();
            // The holder's id carries the parent id, possibly null; importLeistungen reads it back
            // from there and takes the holder's first child as the entry.
            holder.setId(pil.parentId);
            holder.getLeistung().add(copy);
            project.getLeistung().add(holder);
        }
        putContent(LEISTUNGEN, project);
    }

    /**
     * putContent keeps every clipboard format whose identifier starts with application/x-myava-,
     * so a new program format needs that prefix to survive a later copy of another kind.
     */
    private static final DataFormat LEISTUNGEN = new DataFormat("application/x-myava-leistungen");
    private static final DataFormat MASSEN = new DataFormat("application/x-myava-massen");

    private static void putContent(DataFormat format, Project project) {
        // Serialises through the same ProjectSerDes used for project files, and turns a
        // JAXBException into the unchecked DataBindingException, so callers need no throws clause.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ProjectSerDes.marshalProject(project, bytes, false);
        } catch (JAXBException e) {
            throw new DataBindingException(e);
        }
        // The other kinds this program put on the clipboard stay: "paste as" takes a copied price
        // list entry together with the quantities of a copied position.
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        // Formats of other programs and plain text are not carried over, because setContent
        // replaces the whole clipboard content.
        for (DataFormat other : clipboard.getContentTypes()) {
            if (other.getIdentifiers().stream().anyMatch(id -> id.startsWith("application/x-myava-"))) {
                content.put(other, clipboard.getContent(other));
            }
        }
        // Stored as a string decoded from UTF-8; getContent encodes it back with the same charset
        // before parsing. It is put last, so it overwrites an earlier entry of the same format.
        content.put(format, bytes.toString(StandardCharsets.UTF_8));
        clipboard.setContent(content);
    }

    /** The project held in the clipboard under this format, or null. */
    private static Project getContent(DataFormat format) {
        // Anything but a String under the format, absent content included, means there is nothing
        // to paste.
        Object content = Clipboard.getSystemClipboard().getContent(format);
        if (!(content instanceof String xml)) {
            return null;
        }
        try {
            return ProjectSerDes.unmarshalProject(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (JAXBException e) {
            throw new DataBindingException(e);
        }
    }

    /** The copied positions, in copy order; empty when the clipboard holds none. */
    public static List<ParentIdLeistung> importLeistungen() {
        List<ParentIdLeistung> leistungen = new ArrayList<>();
        Project project = getContent(LEISTUNGEN);
        if (project != null) {
            for (LeistungPosition holder : project.getLeistung()) {
                // Each holder has exactly one child, as exportLeistungen writes it; getFirst would
                // throw on a holder without children.
                leistungen.add(new ParentIdLeistung(holder.getId(), holder.getLeistung().getFirst()));
            }
        }
        return leistungen;
    }

    /** Price list entries on the clipboard: the XML of a RichtpreisVerzeichnis whose entries carry their full dotted id. */
    private static final DataFormat RICHTPREISE = new DataFormat("application/x-myava-richtpreise");

    /**
     * Puts the entries (each with its parents before it) and the meta information of their list
     * on the clipboard or on a drag board.
     */
    public static void exportRichtpreise(Clipboard clipboard, List<ParentIdRichtpreis> richtpreise, Infos metaInformation) throws JAXBException, IOException {
        // The meta information of the source list goes along so that
        // importRichtpreiseMetaInformation can hand it to the paste target.
        RichtpreisVerzeichnis rpv = new RichtpreisVerzeichnis();
        rpv.setInfos(metaInformation);
        for (ParentIdRichtpreis p : richtpreise) {
            // A deep copy, because the id is rewritten on it.
            RichtpreisPosition rp = RPVSerDes.deepCopyJAXB(p.richtpreis);
            // Folds the parent path into the id: parent "A.1" and id "3" give "A.1.3".
            // importRichtpreise splits at the last dot, so the round trip holds as long as the
            // entry's own id has no dot.
            rp.setId(p.parentId == null ? rp.getId() : p.parentId + "." + rp.getId());
            rpv.getRichtpreis().add(rp);
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        RPVSerDes.marshal(rpv, os);
        // Map.of puts only this format, so all other content of the clipboard or drag board is
        // replaced, the program's other formats included.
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
                // -1 for a null id or an id without dot; the id then stays as it is and the parent
                // is null.
                int i = rp.getId() == null ? -1 : rp.getId().lastIndexOf('.');
                p.parentId = i < 0 ? null : rp.getId().substring(0, i);
                // Strips the parent path again: "A.1.3" becomes parent "A.1" and id "3".
                rp.setId(i < 0 ? rp.getId() : rp.getId().substring(i + 1));
                p.richtpreis = rp;
                list.add(p);
            }
        }
        return list;
    }

    private static RichtpreisVerzeichnis getRichtpreisVerzeichnis(Clipboard clipboard) throws JAXBException, IOException {
        Object content = clipboard.getContent(RICHTPREISE);
        // Missing content or content that is not a String gives null.
        return content instanceof String xml ? RPVSerDes.unmarshal(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))) : null;
    }

    /** The meta information of the list the entries on the clipboard come from; null when there is none. */
    public static Infos importRichtpreiseMetaInformation() throws JAXBException, IOException {
        RichtpreisVerzeichnis rpv = getRichtpreisVerzeichnis(Clipboard.getSystemClipboard());
        // Parses the clipboard again rather than keeping state from importRichtpreise, so it can
        // be called on its own.
        return rpv == null ? null : rpv.getInfos();
    }

    /**
     * The Teilabschnitt may be null. A line's Teilabschnitt travels as the name of its value, so
     * that a paste into another project finds the value of the same name.
     */
    public static void exportMassen(List<Masse> massen, Gruppe teilabschnitt) {
        // A single holder position carries all lines; importMassen reads them from the Masse list
        // of the project's first position.
        LeistungPosition holder = new LeistungPosition();
        for (Masse m : massen) {
            Masse copy = toMasse(m);
            // Looks up the line's Teilabschnitt value in the source Gruppe; without a Gruppe, or
            // when GruppenUtil.getWert gives null, the copy carries no Teilabschnitt.
            Gruppe.Wert wert = teilabschnitt == null ? null : GruppenUtil.getWert(teilabschnitt, m.getTeilabschnitt());
            copy.setTeilabschnitt(wert == null ? null : wert.getName());
            holder.getMasse().add(copy);
        }
        Project project = new Project();
        project.getLeistung().add(holder);
        putContent(MASSEN, project);
    }

    /** A plain Masse with the fields of {@code m}, which may be a MasseVariante or MasseBaufortschritt. */
    private static Masse toMasse(Masse m) {
        // Copies field by field into a new plain Masse, so the fields a subtype adds are left
        // behind and the clipboard holds only plain Masse lines.
        Masse copy = new Masse();
        copy.setA(m.getA());
        copy.setB(m.getB());
        copy.setC(m.getC());
        copy.setD(m.getD());
        copy.setE(m.getE());
        copy.setF(m.getF());
        copy.setZwischensumme(m.isZwischensumme());
        // The reference id is kept on quantity lines; only exportLeistungen clears it, on whole
        // positions.
        copy.setMassenReferenzId(m.getMassenReferenzId());
        copy.setTeilabschnitt(m.getTeilabschnitt());
        // Descriptions are copied into new LanguageString objects, so the copy shares none with
        // the original line.
        for (LanguageString ls : m.getBeschreibung()) {
            LanguageString lsCopy = new LanguageString();
            lsCopy.setLang(ls.getLang());
            lsCopy.setValue(ls.getValue());
            copy.getBeschreibung().add(lsCopy);
        }
        return copy;
    }

    /** The copied lines, their Teilabschnitt mapped by name onto the values of {@code teilabschnitt}. */
    public static List<Masse> importMassen(Gruppe teilabschnitt) {
        List<Masse> massen = new ArrayList<>();
        Project project = getContent(MASSEN);
        if (project != null) {
            // The lines come from the first holder position written by exportMassen; getFirst
            // throws if the project has no position.
            for (Masse m : project.getLeistung().getFirst().getMasse()) {
                String name = m.getTeilabschnitt();
                // Cleared first, so a name with no matching value in the target Gruppe leaves the
                // line without Teilabschnitt instead of a foreign name. For example, name "EG"
                // with a target value of id "7" and name "EG" becomes Teilabschnitt "7".
                m.setTeilabschnitt(null);
                if (teilabschnitt != null && name != null) {
                    // When several values share a name, the first one wins.
                    teilabschnitt.getWert().stream().filter(w -> name.equals(w.getName())).findFirst()
                            .ifPresent(w -> m.setTeilabschnitt(w.getId()));
                }
                massen.add(m);
            }
        }
        return massen;
    }

    public static List<Masse> importMassenWithoutZwischensummen(Gruppe teilabschnitt) {
        List<Masse> massen = importMassen(teilabschnitt);
        // Boolean.TRUE.equals treats a null Zwischensumme flag as false, so such lines stay.
        massen.removeIf(m -> Boolean.TRUE.equals(m.isZwischensumme()));
        return massen;
    }

    /** Puts the rows on the clipboard as the XML of a survey under the element "preiserhebungen". */
    public static void exportPreiserhebungen(List<Preiserhebung> preiserhebungen) {
        // The rows are added by reference into a fresh MarktpreisErhebung that serves only as a
        // wrapper.
        MarktpreisErhebung me = new MarktpreisErhebung();
        me.getPreiserhebung().addAll(preiserhebungen);
        try {
            StringWriter sw = new StringWriter();
            // Wrapped in a JAXBElement so the root element is named preiserhebungen;
            // importPreiserhebungen checks for this name.
            JAXBContext.newInstance(MarktpreisErhebung.class).createMarshaller()
                    .marshal(new JAXBElement<>(PREISERHEBUNGEN, MarktpreisErhebung.class, me), sw);
            ClipboardContent content = new ClipboardContent();
            // Put as plain text, which replaces all other clipboard content, the program's own
            // formats included, and leaves the XML readable by any application.
            content.putString(sw.toString());
            Clipboard.getSystemClipboard().setContent(content);
        } catch (JAXBException e) {
            throw new DataBindingException(e);
        }
    }

    /**
     * No namespace; the name compared on import has none either.
     */
    private static final QName PREISERHEBUNGEN = new QName("preiserhebungen");

    /** Throws when the clipboard holds no Preiserhebungen. */
    public static List<Preiserhebung> importPreiserhebungen() {
        String s = Clipboard.getSystemClipboard().getString();
        // A cheap text check before parsing, so ordinary text on the clipboard gives an
        // IllegalStateException rather than a parse error.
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
