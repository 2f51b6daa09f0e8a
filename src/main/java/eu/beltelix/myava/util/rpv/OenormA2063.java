/*
 * Converts between the project's Leistung tree and Massbuch and two ÖNORM A 2063 XML files. ONLV
 * nests the tree as lg, ulg, grundtext and position elements. ONRE is a flat list of positions,
 * each with dated quantity lines. Import walks the parsed DOM with the XMLPwe helpers and builds
 * either LeistungPosition trees or a map from position key to quantity lines. Export builds a new
 * DOM with the same element and attribute names and writes it as indented UTF-8. The methods share
 * no state, and each call reads or writes one whole file.
 */
package eu.beltelix.myava.util.rpv;

import static eu.beltelix.myava.util.rpv.XMLPwe.append;
import static eu.beltelix.myava.util.rpv.XMLPwe.attribute;
import static eu.beltelix.myava.util.rpv.XMLPwe.childText;
import static eu.beltelix.myava.util.rpv.XMLPwe.children;

import eu.beltelix.myava.project._2017.LanguageString;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.LeistungTyp;
import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.project._2017.MasseBaufortschritt;
import eu.beltelix.myava.project._2017.Masseinheit;
import eu.beltelix.myava.project._2017.Position;
import eu.beltelix.myava.project._2017.PositionGruppe;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.AbrechnungUtil;
import eu.beltelix.myava.util.LanguageStringUtil;
import eu.beltelix.myava.util.LeistungPositionUtil;
import eu.beltelix.myava.util.MassenUtil;
import eu.beltelix.myava.util.TimeUtil;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Import and export of ÖNORM A 2063 files: Leistungsverzeichnis (ONLV) and Abrechnung (ONRE).
 */
public class OenormA2063 {

    /** Kind of Leistungsverzeichnis written by the ONLV export. */
    public enum LV_TYPE {
        /**
         * The constant's name() is written verbatim into the kenndaten lv-typ attribute, and the
         * constant also chooses angebots-lv or ausschreibungs-lv as the container element.
         */
        AUSSCHREIBUNG, ANGEBOT
    }

    /** Element names of the levels: Leistungsgruppe, Unterleistungsgruppe, Grundtext; a leaf is a position. */
    private static final List<String> GROUPS = List.of("lg", "ulg", "grundtext");

    /**
     * A file holding both containers yields the tender's positions first and then the offer's;
     * equal numbers are not merged. parse closes the stream, and a root other than onlv fails with
     * IOException.
     */
    public static List<LeistungPosition> importLeistungen(InputStream is) throws IOException {
        Element root = XMLPwe.parse(is, "onlv");
        List<LeistungPosition> result = new ArrayList<>();
        for (Element lv : children(root, "ausschreibungs-lv")) {
            importLeistungen(lv, result);
        }
        for (Element lv : children(root, "angebots-lv")) {
            importLeistungen(lv, result);
        }
        return result;
    }

    /**
     * Each lg, ulg, grundtext or position child becomes a LeistungPosition, and the method
     * recurses into it, so nesting in the file becomes nesting in getLeistung(). Unlike the
     * export, any group name is accepted at any depth. Other children such as ueberschrift or
     * langtext fail the name check and are skipped.
     */
    private static void importLeistungen(Element parent, List<LeistungPosition> into) {
        for (var n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && (GROUPS.contains(e.getLocalName()) || "position".equals(e.getLocalName()))) {
                LeistungPosition lp = new LeistungPosition();
                // getAttribute returns an empty string, not null, when nr is missing.
                lp.setId(e.getAttribute("nr"));
                Position.Beschreibung b = LanguageStringUtil.retrieveOrInitBeschreibung(lp.getBeschreibung(), "de");
                // Positions carry their short text in stichwort and groups in ueberschrift; either
                // gives null when the element is absent.
                b.setKurztext("position".equals(e.getLocalName()) ? childText(e, "stichwort") : childText(e, "ueberschrift"));
                b.setLangtext(childText(e, "langtext"));
                String einheit = childText(e, "einheit");
                if (einheit != null) {
                    lp.setMasseinheit(new Masseinheit());
                    LanguageStringUtil.retrieveOrInitMasseinheitBeschreibung(lp.getMasseinheit().getBeschreibung(), "de").setValue(einheit);
                }
                // The quantity becomes a single Masse with only A set, trimmed of the whitespace
                // an indented file puts around it.
                String menge = childText(e, "lv-menge");
                if (menge != null) {
                    Masse m = new Masse();
                    m.setA(menge.trim());
                    lp.getMasse().add(m);
                }
                // A missing or blank ep gives null; text that is not a number throws
                // NumberFormatException.
                lp.setEinheitspreis(XMLPwe.decimal(childText(e, "ep")));
                importLeistungen(e, lp.getLeistung());
                into.add(lp);
            }
        }
    }

    /**
     * Reads the quantity lines of every abrechnung block, keyed by position. The LinkedHashMap
     * keeps the order in which keys first appear. A position that appears again with an equal key,
     * in the same or another block, adds its lines to the same list.
     */
    public static Map<LeistungPositionUtil.LeistungUID, List<MasseBaufortschritt>> importAbrechnungMengen(InputStream is) throws IOException {
        Element root = XMLPwe.parse(is, "onre");
        Map<LeistungPositionUtil.LeistungUID, List<MasseBaufortschritt>> result = new LinkedHashMap<>();
        for (Element abrechnung : children(root, "abrechnung")) {
            for (Element p : children(abrechnung, "position")) {
                // An absent typ stays null, matching the export, which writes typ only when it is
                // set.
                LeistungTyp typ = p.hasAttribute("typ") ? LeistungTyp.fromValue(p.getAttribute("typ")) : null;
                List<PositionGruppe> gruppen = new ArrayList<>();
                for (Element g : children(p, "gruppe")) {
                    PositionGruppe pg = new PositionGruppe();
                    pg.setRef(g.getAttribute("ref"));
                    // A gruppe without ref or wertRef gets an empty string, since getAttribute
                    // returns "" for a missing attribute.
                    pg.setWertRef(g.getAttribute("wertRef"));
                    gruppen.add(pg);
                }
                // Only positions with gruppe children get the LeistungUIDGruppen subtype. A
                // missing neupreis parses as false.
                LeistungPositionUtil.LeistungUID uid = gruppen.isEmpty()
                        ? new LeistungPositionUtil.LeistungUID(p.getAttribute("nr"), typ, Boolean.parseBoolean(p.getAttribute("neupreis")),
                                attribute(p, "arbeitskategorie"))
                        : new LeistungPositionUtil.LeistungUIDGruppen(p.getAttribute("nr"), typ, Boolean.parseBoolean(p.getAttribute("neupreis")),
                                attribute(p, "arbeitskategorie"), gruppen);
                // computeIfAbsent creates the list even for a position without mengenzeile, so
                // such a position still appears as a key with an empty list.
                List<MasseBaufortschritt> lines = result.computeIfAbsent(uid, k -> new ArrayList<>());
                for (Element z : children(p, "mengenzeile")) {
                    MasseBaufortschritt m = new MasseBaufortschritt();
                    // datum must be ISO yyyy-MM-dd, the form the export writes with
                    // LocalDate.toString; any other text throws DateTimeParseException.
                    m.setDatum(z.hasAttribute("datum") ? TimeUtil.toXMLGregorianCalendar(LocalDate.parse(z.getAttribute("datum"))) : null);
                    m.setA(attribute(z, "a"));
                    m.setB(attribute(z, "b"));
                    m.setC(attribute(z, "c"));
                    m.setD(attribute(z, "d"));
                    m.setE(attribute(z, "e"));
                    m.setF(attribute(z, "f"));
                    m.setTeilabschnitt(attribute(z, "teilabschnitt"));
                    // A missing zwischensumme stays null rather than false, so a later export can
                    // again leave the attribute out.
                    m.setZwischensumme(z.hasAttribute("zwischensumme") ? Boolean.valueOf(z.getAttribute("zwischensumme")) : null);
                    for (Element t : children(z, "text")) {
                        // Each text child fills the description entry of the language named by its
                        // lang attribute.
                        LanguageStringUtil.retrieveOrInitLanguageString(m.getBeschreibung(), t.getAttribute("lang")).setValue(t.getTextContent());
                    }
                    lines.add(m);
                }
            }
        }
        return result;
    }

    /**
     * Builds an onlv document with a kenndaten element and one container, then writes the whole
     * Leistung tree into it. The ProjectCache is created once here and passed down the recursion
     * for every quantity calculation.
     */
    public static void exportLeistungen(Project project, LV_TYPE lvType, OutputStream os) throws IOException {
        Document doc = XMLPwe.newDocument();
        // The root is created without a namespace, and append copies the parent's namespace, so
        // every element of the file is namespace-free.
        Element root = doc.createElementNS(null, "onlv");
        doc.appendChild(root);
        append(root, "kenndaten", null).setAttribute("lv-typ", lvType.name());
        Element lv = append(root, lvType == LV_TYPE.ANGEBOT ? "angebots-lv" : "ausschreibungs-lv", null);
        exportLeistungen(project.getLeistung(), lv, 0, lvType, new ProjectCache(project));
        XMLPwe.write(doc, os);
    }

    /** A position with sub-positions is a group of its level; the unit price is written only for an offer. */
    private static void exportLeistungen(List<LeistungPosition> leistungen, Element parent, int level, LV_TYPE lvType,
            ProjectCache projectCache) {
        // Depth-first: each element is written and its sub-positions are appended inside it before
        // the next sibling.
        for (LeistungPosition lp : leistungen) {
            boolean leaf = lp.getLeistung().isEmpty();
            // The level chooses the group name and is clamped to the last entry: level 0 gives lg,
            // 1 gives ulg, and 2 or deeper gives grundtext. A leaf at any level is written as
            // position.
            Element e = append(parent, leaf ? "position" : GROUPS.get(Math.min(level, GROUPS.size() - 1)), null);
            e.setAttribute("nr", lp.getId());
            Position.Beschreibung b = LanguageStringUtil.retrieveBeschreibung(lp.getBeschreibung(), "de");
            // The heading element is always written; it is empty when there is no German
            // description or no short text.
            append(e, leaf ? "stichwort" : "ueberschrift", b == null ? null : b.getKurztext());
            if (b != null && b.getLangtext() != null) {
                append(e, "langtext", b.getLangtext());
            }
            if (lp.getMasseinheit() != null) {
                // Only the first unit description with lang de is written; a unit without one
                // produces no einheit element.
                lp.getMasseinheit().getBeschreibung().stream().filter(u -> "de".equals(u.getLang())).findFirst()
                        .ifPresent(u -> append(e, "einheit", u.getValue()));
            }
            // MassenUtil.getMasse derives one quantity from the position's Masse lines, and only a
            // non-null result is written. toPlainString avoids exponents, so 1E+3 is written as
            // 1000.
            BigDecimal menge = MassenUtil.getMasse(lp.getMasse(), projectCache);
            if (menge != null) {
                append(e, "lv-menge", menge.toPlainString());
            }
            // An Ausschreibung never carries prices, even when the project has them.
            if (lvType == LV_TYPE.ANGEBOT && lp.getEinheitspreis() != null) {
                append(e, "ep", lp.getEinheitspreis().toPlainString());
            }
            exportLeistungen(lp.getLeistung(), e, level + 1, lvType, projectCache);
        }
    }

    /** Writes the quantity lines of the Massbuch dated from {@code from} to {@code to} (both inclusive). */
    public static void exportAbrechnungMengen(Project project, LocalDate from, LocalDate to, OutputStream os) throws IOException {
        // Builds one abrechnung element with the period in ISO form as von and bis, then one
        // position per key among that period's Massbuch lines.
        Document doc = XMLPwe.newDocument();
        Element root = doc.createElementNS(null, "onre");
        doc.appendChild(root);
        Element abrechnung = append(root, "abrechnung", null);
        abrechnung.setAttribute("von", from.toString());
        abrechnung.setAttribute("bis", to.toString());
        // A project without Abrechnung gives an empty map, so the file still holds the abrechnung
        // element with its dates but no positions.
        Map<LeistungPositionUtil.LeistungUID, List<MasseBaufortschritt>> massen = project.getAbrechnung() == null ? Map.of()
                : AbrechnungUtil.getMassenFromTo(project.getAbrechnung(), from, to);
        for (Map.Entry<LeistungPositionUtil.LeistungUID, List<MasseBaufortschritt>> e : massen.entrySet()) {
            LeistungPositionUtil.LeistungUID uid = e.getKey();
            Element p = append(abrechnung, "position", null);
            p.setAttribute("nr", uid.idComposed);
            if (uid.ltyp != null) {
                p.setAttribute("typ", uid.ltyp.value());
            }
            // neupreis is always written as true or false, while typ and arbeitskategorie are left
            // out when null; the import reads them back the same way.
            p.setAttribute("neupreis", String.valueOf(uid.neupreis));
            if (uid.arbeitskategorie != null) {
                p.setAttribute("arbeitskategorie", uid.arbeitskategorie);
            }
            // Only keys of the LeistungUIDGruppen subtype carry gruppe elements; the import
            // rebuilds that subtype whenever gruppe children exist.
            if (uid instanceof LeistungPositionUtil.LeistungUIDGruppen withGruppen) {
                for (PositionGruppe pg : withGruppen.getGruppen()) {
                    Element g = append(p, "gruppe", null);
                    g.setAttribute("ref", pg.getRef());
                    g.setAttribute("wertRef", pg.getWertRef());
                }
            }
            for (MasseBaufortschritt m : e.getValue()) {
                Element z = append(p, "mengenzeile", null);
                // Each line's XMLGregorianCalendar becomes a plain ISO date, the form
                // LocalDate.parse reads on import.
                z.setAttribute("datum", TimeUtil.toLocalDate(m.getDatum()).toString());
                // The six measure fields become attributes named by offset from 'a': index 0 gives
                // a and index 5 gives f. Null fields are left out, so the import reads them back
                // as null.
                String[] values = {m.getA(), m.getB(), m.getC(), m.getD(), m.getE(), m.getF()};
                for (int i = 0; i < values.length; i++) {
                    if (values[i] != null) {
                        z.setAttribute(String.valueOf((char) ('a' + i)), values[i]);
                    }
                }
                if (m.getTeilabschnitt() != null) {
                    z.setAttribute("teilabschnitt", m.getTeilabschnitt());
                }
                if (m.isZwischensumme() != null) {
                    z.setAttribute("zwischensumme", m.isZwischensumme().toString());
                }
                for (LanguageString ls : m.getBeschreibung()) {
                    // Writes one text element per description entry, tagged with its language.
                    append(z, "text", ls.getValue()).setAttribute("lang", ls.getLang());
                }
            }
        }
        XMLPwe.write(doc, os);
    }
}
