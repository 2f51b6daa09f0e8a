/*
 * Reads and writes the Leistung tree as a flat pwe file. Every leistung element carries a dotted
 * id plus texts, units and measures for two languages in a fixed order. The class also supplies
 * the DOM helpers used by the ÖNORM A 2063 code. Export flattens the tree depth-first, building
 * each id from its ancestors' ids; import reads the list back without rebuilding the nesting. The
 * language order is a string split at § into lower-case codes. Text elements are matched to
 * languages by position, so writer and reader must agree on the order.
 */
package eu.beltelix.myava.util.rpv;

import eu.beltelix.myava.project._2017.LanguageString;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.LeistungTyp;
import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.project._2017.Masseinheit;
import eu.beltelix.myava.project._2017.Position;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.LanguageStringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Import and export of Leistungen in the "XML Pwe" format.
 */
public class XMLPwe {

    /** The language order the export writes. */
    static final String EXPORT_ORDER = "IT§DE";

    /**
     * Reads the positions as a flat list with dotted ids; order "IT§DE" or "DE§IT" names the
     * language of the first and second text.
     */
    public static List<LeistungPosition> importLeistungen(InputStream is, String order) throws IOException {
        // "IT§DE" gives {"it", "de"}: the first text, einheit and masse text belong to it and the
        // second to de. Any beyond the number of languages are ignored.
        String[] langs = order.toLowerCase(Locale.ROOT).split("§");
        Element root = parse(is, "pwe");
        List<LeistungPosition> result = new ArrayList<>();
        for (Element e : children(root, "leistung")) {
            LeistungPosition lp = new LeistungPosition();
            // The id is kept as written, dots included (e.g. 3.05), and no parent positions are
            // created.
            lp.setId(e.getAttribute("id"));
            // getAttribute returns an empty string for a missing einheitspreis, which decimal
            // turns into null.
            lp.setEinheitspreis(decimal(e.getAttribute("einheitspreis")));
            lp.setTyp(e.hasAttribute("typ") ? LeistungTyp.fromValue(e.getAttribute("typ")) : null);
            lp.setArbeitskategorie(e.hasAttribute("arbeitskategorie") ? e.getAttribute("arbeitskategorie") : null);
            // A missing neupreis gives Boolean.valueOf(""), which is false, whereas a missing
            // eventualPosition stays null.
            lp.setNeupreis(Boolean.valueOf(e.getAttribute("neupreis")));
            lp.setEventualPosition(e.hasAttribute("eventualPosition") ? Boolean.valueOf(e.getAttribute("eventualPosition")) : null);
            List<Element> texts = children(e, "text");
            for (int i = 0; i < texts.size() && i < langs.length; i++) {
                Position.Beschreibung b = LanguageStringUtil.retrieveOrInitBeschreibung(lp.getBeschreibung(), langs[i]);
                b.setKurztext(texts.get(i).getAttribute("kurz"));
                // An empty text element means no Langtext. A missing kurz attribute yields an
                // empty Kurztext, not null.
                b.setLangtext(texts.get(i).getTextContent().isEmpty() ? null : texts.get(i).getTextContent());
            }
            List<Element> units = children(e, "einheit");
            for (int i = 0; i < units.size() && i < langs.length; i++) {
                // The unit object is created only when at least one einheit element exists.
                if (lp.getMasseinheit() == null) {
                    lp.setMasseinheit(new Masseinheit());
                }
                LanguageStringUtil.retrieveOrInitMasseinheitBeschreibung(lp.getMasseinheit().getBeschreibung(), langs[i])
                        .setValue(units.get(i).getTextContent());
            }
            for (Element em : children(e, "masse")) {
                Masse m = new Masse();
                m.setA(attribute(em, "a"));
                m.setB(attribute(em, "b"));
                m.setC(attribute(em, "c"));
                m.setD(attribute(em, "d"));
                m.setE(attribute(em, "e"));
                m.setF(attribute(em, "f"));
                List<Element> mtexts = children(em, "text");
                for (int i = 0; i < mtexts.size() && i < langs.length; i++) {
                    LanguageStringUtil.retrieveOrInitLanguageString(m.getBeschreibung(), langs[i]).setValue(mtexts.get(i).getTextContent());
                }
                lp.getMasse().add(m);
            }
            result.add(lp);
        }
        return result;
    }

    public static void exportLeistungen(Project project, OutputStream os) throws IOException {
        // Same split as the import, giving it then de.
        String[] langs = EXPORT_ORDER.toLowerCase(Locale.ROOT).split("§");
        Document doc = newDocument();
        Element root = doc.createElement("pwe");
        // sprachen records the order, so a reader can pass it back as the order argument.
        root.setAttribute("sprachen", EXPORT_ORDER);
        doc.appendChild(root);
        exportLeistungen(project.getLeistung(), "", root, langs);
        write(doc, os);
    }

    /**
     * Every leistung element goes directly under root, whatever its depth; prefix carries the
     * dotted id of the ancestors.
     */
    private static void exportLeistungen(List<LeistungPosition> leistungen, String prefix, Element root, String[] langs) {
        for (LeistungPosition lp : leistungen) {
            Element e = root.getOwnerDocument().createElement("leistung");
            String id = prefix + lp.getId();
            e.setAttribute("id", id);
            if (lp.getEinheitspreis() != null) {
                e.setAttribute("einheitspreis", lp.getEinheitspreis().toPlainString());
            }
            if (lp.getTyp() != null) {
                e.setAttribute("typ", lp.getTyp().value());
            }
            if (lp.getArbeitskategorie() != null) {
                e.setAttribute("arbeitskategorie", lp.getArbeitskategorie());
            }
            // neupreis is always written. The other optional attributes are written only when set,
            // so the import reads them back as null.
            e.setAttribute("neupreis", String.valueOf(lp.isNeupreis()));
            if (lp.isEventualPosition() != null) {
                e.setAttribute("eventualPosition", lp.isEventualPosition().toString());
            }
            // One text per language is written even when a description is missing, which keeps the
            // import's position-based matching aligned. A missing Langtext gives an empty element
            // and a missing Kurztext an empty kurz.
            for (String lang : langs) {
                Position.Beschreibung b = LanguageStringUtil.retrieveBeschreibung(lp.getBeschreibung(), lang);
                Element t = append(e, "text", b == null ? null : b.getLangtext());
                t.setAttribute("kurz", b == null || b.getKurztext() == null ? "" : b.getKurztext());
            }
            // When there is a unit, every language gets an einheit element, empty if that language
            // has no value.
            if (lp.getMasseinheit() != null) {
                for (String lang : langs) {
                    append(e, "einheit", lp.getMasseinheit().getBeschreibung().stream().filter(b -> lang.equals(b.getLang()))
                            .map(Masseinheit.Beschreibung::getValue).findFirst().orElse(null));
                }
            }
            for (Masse m : lp.getMasse()) {
                Element em = append(e, "masse", null);
                // Index i maps to attribute 'a'+i, so m.getC() at index 2 becomes attribute c;
                // null values are omitted.
                String[] values = {m.getA(), m.getB(), m.getC(), m.getD(), m.getE(), m.getF()};
                for (int i = 0; i < values.length; i++) {
                    if (values[i] != null) {
                        em.setAttribute(String.valueOf((char) ('a' + i)), values[i]);
                    }
                }
                // Measure texts are written only when the line has a description, and then one per
                // language, again keeping positions aligned.
                if (!m.getBeschreibung().isEmpty()) {
                    for (String lang : langs) {
                        LanguageString ls = LanguageStringUtil.retrieveLanguageString(m.getBeschreibung(), lang);
                        append(em, "text", ls == null ? null : ls.getValue());
                    }
                }
            }
            // The parent is appended before the recursion, so it precedes its sub-positions:
            // position 3 with a child 05 yields id 3 followed by 3.05.
            root.appendChild(e);
            exportLeistungen(lp.getLeistung(), id + ".", root, langs);
        }
    }

    // ---------------------------------------------------------------- XML helpers, also of the ÖNORM and GAEB classes

    public static Document newDocument() throws IOException {
        // ParserConfigurationException is rethrown as IOException, so callers handle a single
        // checked type.
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IOException(e);
        }
    }

    /** Parses the stream (closing it); a file whose root element is not {@code rootName} is refused. */
    public static Element parse(InputStream is, String rootName) throws IOException {
        // try-with-resources on the parameter closes the stream on both success and failure.
        try (is) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // Turns off external entities, external DTD loading and XInclude, so the parser reads
            // only the given stream. A parser lacking one of these features fails with
            // ParserConfigurationException, which is reported as IOException.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setXIncludeAware(false);
            Element root = dbf.newDocumentBuilder().parse(is).getDocumentElement();
            // The local name is compared, so a prefixed, namespaced root such as x:onlv is
            // accepted. The message shows the tag found and the one expected.
            if (!rootName.equals(root.getLocalName())) {
                throw new IOException("Unbekanntes Dateiformat / formato file sconosciuto: <" + root.getTagName()
                        + "> statt/invece di <" + rootName + ">");
            }
            return root;
        } catch (SAXException | ParserConfigurationException e) {
            // The parser's message is kept in the IOException.
            throw new IOException(e.getMessage(), e);
        }
    }

    public static void write(Document doc, OutputStream os) throws IOException {
        try {
            var transformer = TransformerFactory.newInstance().newTransformer();
            // Output is indented and declared UTF-8; this method does not close os.
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.transform(new DOMSource(doc), new StreamResult(os));
        } catch (TransformerException e) {
            throw new IOException(e);
        }
    }

    /** Child elements of that local name, in document order. */
    public static List<Element> children(Element parent, String name) {
        // Only direct children are examined, matched by local name in any namespace; deeper
        // elements of the same name are not found.
        List<Element> result = new ArrayList<>();
        for (var n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && name.equals(e.getLocalName())) {
                result.add(e);
            }
        }
        return result;
    }

    /** Text of the first child element of that name, or null. */
    public static String childText(Element parent, String name) {
        List<Element> list = children(parent, name);
        // getTextContent includes the text of nested elements. An element that is present but
        // empty gives an empty string, not null.
        return list.isEmpty() ? null : list.getFirst().getTextContent();
    }

    /** Appends a child element (in the parent's namespace) with the text, if any. */
    public static Element append(Element parent, String name, String text) {
        // Taking the parent's namespace keeps new children in the root's namespace. With a null
        // text the element stays empty.
        Element e = parent.getOwnerDocument().createElementNS(parent.getNamespaceURI(), name);
        if (text != null) {
            e.setTextContent(text);
        }
        parent.appendChild(e);
        return e;
    }

    public static String attribute(Element e, String name) {
        // Tells a missing attribute (null) apart from an empty one, which getAttribute alone
        // cannot do.
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    public static BigDecimal decimal(String s) {
        // Surrounding whitespace is trimmed; a non-numeric string throws NumberFormatException.
        return s == null || s.isBlank() ? null : new BigDecimal(s.trim());
    }
}
