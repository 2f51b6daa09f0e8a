/*
 * Converts between the Leistungen tree and a GAEB DA XML 3.2 document for phases X81 and X82;
 * Gaeb32x82 reaches the phase-aware methods here. Import checks the DP of the first Award, then
 * walks BoQBody elements recursively. Each BoQCtgy becomes a group and each Item a leaf, with
 * German texts, unit, quantity and, in X82, a unit price. Export builds the same element structure
 * from the project's top-level Leistungen and computes quantities through a fresh ProjectCache.
 */
package eu.beltelix.myava.util.gaeb;

import static eu.beltelix.myava.util.rpv.XMLPwe.append;
import static eu.beltelix.myava.util.rpv.XMLPwe.childText;
import static eu.beltelix.myava.util.rpv.XMLPwe.children;

import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.project._2017.Masseinheit;
import eu.beltelix.myava.project._2017.Position;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.LanguageStringUtil;
import eu.beltelix.myava.util.MassenUtil;
import eu.beltelix.myava.util.cache.ProjectCache;
import eu.beltelix.myava.util.rpv.XMLPwe;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Import and export of Leistungen as GAEB DA XML 3.2, exchange phase X81.
 */
public class Gaeb32x81 {

    public static List<LeistungPosition> importLeistungen(InputStream is) throws IOException {
        return importLeistungen(is, GAEB32_TYP.X81);
    }

    public static void exportLeistungen(Project project, OutputStream os) throws IOException {
        exportLeistungen(project, os, GAEB32_TYP.X81);
    }

    /**
     * Reads the BoQ of a file of that exchange phase (Award/DP 81 or 82): a BoQCtgy becomes a position with
     * sub-positions, an Item a position with its quantity and, in X82, its unit price. Texts are German.
     */
    static List<LeistungPosition> importLeistungen(InputStream is, GAEB32_TYP typ) throws IOException {
        // XMLPwe.parse is given "GAEB" as the root element name expected at the top of the
        // document.
        Element root = XMLPwe.parse(is, "GAEB");
        List<Element> awards = children(root, "Award");
        // Only the first Award counts. A file without one gives a null DP, which fails the check
        // below.
        String dp = awards.isEmpty() ? null : childText(awards.getFirst(), "DP");
        // The phase name without its X must equal the trimmed DP; for example, X81 needs "81", and
        // DP " 82 " fails for X81 but passes for X82.
        if (!typ.name().substring(1).equals(dp == null ? null : dp.trim())) {
            throw new IOException("Keine GAEB-Datei / nessun file GAEB " + typ + " (DP " + dp + ")");
        }
        List<LeistungPosition> result = new ArrayList<>();
        // BoQs and BoQBody elements are read in document order, and all top-level positions go
        // into one flat result list.
        for (Element boq : children(awards.getFirst(), "BoQ")) {
            for (Element body : children(boq, "BoQBody")) {
                importBody(body, result, typ);
            }
        }
        return result;
    }

    private static void importBody(Element body, List<LeistungPosition> into, GAEB32_TYP typ) {
        for (Element ctgy : children(body, "BoQCtgy")) {
            // A category has only a short text, taken from its LblTx paragraphs, and no long text.
            LeistungPosition lp = newLeistung(ctgy.getAttribute("RNoPart"), paragraphs(children(ctgy, "LblTx")), null);
            for (Element sub : children(ctgy, "BoQBody")) {
                // Nested BoQBody elements fill the category's own child list, which keeps the tree
                // shape of the file.
                importBody(sub, lp.getLeistung(), typ);
            }
            into.add(lp);
        }
        for (Element itemlist : children(body, "Itemlist")) {
            for (Element item : children(itemlist, "Item")) {
                // Texts are gathered across every Description and CompleteText of the item.
                // Outline text gives the short text and detail text the long text.
                List<Element> complete = new ArrayList<>();
                children(item, "Description").forEach(d -> complete.addAll(children(d, "CompleteText")));
                List<Element> outline = new ArrayList<>();
                List<Element> detail = new ArrayList<>();
                for (Element c : complete) {
                    children(c, "OutlineText").forEach(o -> children(o, "OutlTxt").forEach(t -> outline.addAll(children(t, "TextOutlTxt"))));
                    children(c, "DetailTxt").forEach(d -> detail.addAll(children(d, "Text")));
                }
                LeistungPosition lp = newLeistung(item.getAttribute("RNoPart"), paragraphs(outline), paragraphs(detail));
                String qu = childText(item, "QU");
                if (qu != null) {
                    lp.setMasseinheit(new Masseinheit());
                    // The unit is stored only under the German language, matching the German-only
                    // texts of this format.
                    LanguageStringUtil.retrieveOrInitMasseinheitBeschreibung(lp.getMasseinheit().getBeschreibung(), "de").setValue(qu);
                }
                String qty = childText(item, "Qty");
                if (qty != null) {
                    Masse m = new Masse();
                    // The quantity is kept as trimmed text in the Masse's A field rather than
                    // parsed, so the file's notation is passed on unchanged.
                    m.setA(qty.trim());
                    lp.getMasse().add(m);
                }
                if (typ == GAEB32_TYP.X82) {
                    // The unit price is read only for X82; X81 items leave it unset.
                    lp.setEinheitspreis(XMLPwe.decimal(childText(item, "UP")));
                }
                into.add(lp);
            }
        }
    }

    private static LeistungPosition newLeistung(String id, String kurztext, String langtext) {
        LeistungPosition lp = new LeistungPosition();
        lp.setId(id);
        Position.Beschreibung b = LanguageStringUtil.retrieveOrInitBeschreibung(lp.getBeschreibung(), "de");
        b.setKurztext(kurztext);
        b.setLangtext(langtext);
        return lp;
    }

    /** The paragraphs (p, made of spans) of the text elements, one line each; null without text. */
    private static String paragraphs(List<Element> texts) {
        List<String> lines = new ArrayList<>();
        texts.forEach(t -> children(t, "p").forEach(p -> lines.add(children(p, "span").stream()
                .map(Element::getTextContent).collect(Collectors.joining()))));
        // Each p becomes one line made by concatenating its span texts. For example, two p
        // elements "Beton" and "C25/30" give "Beton\nC25/30", and texts without any p give null.
        return lines.isEmpty() ? null : lines.stream().collect(Collectors.joining("\n"));
    }

    /** Writes the Leistungen of the project; X82 adds unit prices and totals. */
    static void exportLeistungen(Project project, OutputStream os, GAEB32_TYP typ) throws IOException {
        // The DP value is derived from the enum name; for example, X82 gives "82", which also
        // selects the namespace below.
        String dp = typ.name().substring(1);
        Document doc = XMLPwe.newDocument();
        // The namespace URI carries the phase number, so X81 and X82 files differ already at the
        // root element.
        Element root = doc.createElementNS("http://www.gaeb.de/GAEB_DA_XML/DA" + dp + "/3.2", "GAEB");
        doc.appendChild(root);
        append(append(root, "GAEBInfo", null), "Version", "3.2");
        Element award = append(root, "Award", null);
        append(award, "DP", dp);
        Element boq = append(award, "BoQ", null);
        // Only the project's own top-level Leistungen are written; Bauteil Leistungen are not. A
        // new ProjectCache is made for this export so MassenUtil can resolve quantities.
        exportBody(project.getLeistung(), append(boq, "BoQBody", null), typ, new ProjectCache(project));
        XMLPwe.write(doc, os);
    }

    private static void exportBody(List<LeistungPosition> leistungen, Element body, GAEB32_TYP typ, ProjectCache projectCache) {
        // One Itemlist is made per BoQBody, on the first leaf, and every later leaf of that body
        // goes into it even when categories come in between.
        Element itemlist = null;
        for (LeistungPosition lp : leistungen) {
            Position.Beschreibung b = LanguageStringUtil.retrieveBeschreibung(lp.getBeschreibung(), "de");
            if (!lp.getLeistung().isEmpty()) {
                Element ctgy = append(body, "BoQCtgy", null);
                ctgy.setAttribute("RNoPart", lp.getId());
                appendParagraphs(append(ctgy, "LblTx", null), b == null ? null : b.getKurztext());
                exportBody(lp.getLeistung(), append(ctgy, "BoQBody", null), typ, projectCache);
                // A position with children becomes a category only; its own quantity, unit and
                // price are not written.
                continue;
            }
            if (itemlist == null) {
                itemlist = append(body, "Itemlist", null);
            }
            Element item = append(itemlist, "Item", null);
            item.setAttribute("RNoPart", lp.getId());
            // The quantity is the evaluated total of the position's Masse lines; when it is null,
            // no Qty is written.
            BigDecimal qty = MassenUtil.getMasse(lp.getMasse(), projectCache);
            if (qty != null) {
                // toPlainString keeps exponent notation out of the XML; for example, 1E+1 is
                // written as "10".
                append(item, "Qty", qty.toPlainString());
            }
            if (lp.getMasseinheit() != null) {
                lp.getMasseinheit().getBeschreibung().stream().filter(u -> "de".equals(u.getLang())).findFirst()
                        .ifPresent(u -> append(item, "QU", u.getValue()));
            }
            Element complete = append(append(item, "Description", null), "CompleteText", null);
            appendParagraphs(append(append(complete, "DetailTxt", null), "Text", null), b == null ? null : b.getLangtext());
            appendParagraphs(append(append(append(complete, "OutlineText", null), "OutlTxt", null), "TextOutlTxt", null),
                    b == null ? null : b.getKurztext());
            if (typ == GAEB32_TYP.X82 && lp.getEinheitspreis() != null) {
                append(item, "UP", lp.getEinheitspreis().toPlainString());
                if (qty != null) {
                    // The total is the unscaled product, so its scale is the sum of both scales;
                    // for example, 2.5 × 10.00 gives "25.000".
                    append(item, "IT", qty.multiply(lp.getEinheitspreis()).toPlainString());
                }
            }
        }
    }

    private static void appendParagraphs(Element text, String value) {
        if (value != null) {
            // Each text line becomes its own p with one span, which paragraphs() reads back as the
            // same lines. Null or empty text adds nothing.
            value.lines().forEach(line -> append(append(text, "p", null), "span", line));
        }
    }
}
