/*
 * Reads quantity lines from XCA XML files and reconciles BIM quantity lines with the positions of
 * a project; the generic updateProject also serves the ArchVision import. The project's marked
 * quantity lines are first collected per BIM id together with where they lie, then each imported
 * line is paired with the next unused one of its id, and whatever stays unpaired counts as
 * deleted. Results go to the passed deleted map, ChangeConsumer and neu list, and the project
 * changes only when apply is true. getOrCreate and copy build missing positions from the price
 * lists or from an existing position.
 */
package eu.beltelix.myava.util.bim.xca;

import eu.beltelix.myava.project._2017.LanguageString;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.project._2017.Masseinheit;
import eu.beltelix.myava.project._2017.Position;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.project._2017.RichtpreisPosition;
import eu.beltelix.myava.project._2017.RichtpreisVerzeichnis;
import eu.beltelix.myava.serdes.ProjectSerDes;
import eu.beltelix.myava.util.LanguageStringUtil;
import eu.beltelix.myava.util.rpv.XMLPwe;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.w3c.dom.Element;

/**
 * Import of quantities from BIM XCA files into a project.
 */
public class XCAImporter {

    /** Changes found by updateProject, keyed by component id. */
    public static class XCAUpdateResult {
        /**
         * Quantity lines whose component id no longer appears in the file.
         */
        public Map<String, List<Masse>> allrightCompIdsDeleted = new LinkedHashMap<>();
        /**
         * Changes per component id, several when the id repeats.
         */
        public Map<String, List<XCAChange>> allrightCompIdsUpdated = new LinkedHashMap<>();
        /**
         * Lines that had no marked quantity line.
         */
        public List<XCALine> allrightCompIdsNew = new ArrayList<>();
    }

    /** A quantity that changes from m1 to m2 because of xcaLine. */
    public static class XCAChange {
        public XCALine xcaLine;
        public Masse m1;
        public Masse m2;
    }

    /** Marks the quantity lines this import made (Masse.bimId = prefix + component id). */
    static final String PREFIX = "XCA:";

    /**
     * Reads an XCA file: {@code <xca>} with one {@code <line codetext allrightCompId nomeOggetto nome quantita/>} per
     * quantity; another file is refused.
     */
    public static List<XCALine> importMassen(InputStream is) throws IOException {
        List<XCALine> lines = new ArrayList<>();
        // Each line element becomes one XCALine; its attributes are kept as raw strings, with no
        // check here for missing ones.
        for (Element e : XMLPwe.children(XMLPwe.parse(is, "xca"), "line")) {
            XCALine line = new XCALine();
            line.codetext = XMLPwe.attribute(e, "codetext");
            line.allrightCompId = XMLPwe.attribute(e, "allrightCompId");
            line.nomeOggetto = XMLPwe.attribute(e, "nomeOggetto");
            line.nome = XMLPwe.attribute(e, "nome");
            line.quantita = XMLPwe.attribute(e, "quantita");
            lines.add(line);
        }
        return lines;
    }

    /**
     * Compares the lines with the project's quantities and, when apply is true, updates the
     * project. descriptionParts holds "MASSE_NOME_OGGETTO", "MASSE_NOME" and/or
     * "MASSE_ALLRIGHT_COMP_ID".
     */
    public static XCAUpdateResult updateProject(Project project, List<XCALine> xcaLines, List<RichtpreisVerzeichnis> rpvs,
            boolean newPositionForEachMasse, Set<String> descriptionParts, boolean apply) {
        XCAUpdateResult result = new XCAUpdateResult();
        updateProject(project, xcaLines, l -> l.allrightCompId, l -> l.codetext, l -> {
            Masse m = new Masse();
            // The quantity goes into factor A via getMasseExpression.
            m.setA(l.getMasseExpression());
            List<String> parts = new ArrayList<>();
            // Parts join in a fixed order of object name, name and component id, e.g. "Muro -
            // Parete 1 - 42"; missing values are skipped.
            if (descriptionParts.contains("MASSE_NOME_OGGETTO") && l.nomeOggetto != null) {
                parts.add(l.nomeOggetto);
            }
            if (descriptionParts.contains("MASSE_NOME") && l.nome != null) {
                parts.add(l.nome);
            }
            if (descriptionParts.contains("MASSE_ALLRIGHT_COMP_ID") && l.allrightCompId != null) {
                parts.add(l.allrightCompId);
            }
            if (!parts.isEmpty()) {
                for (String lang : List.of("de", "it")) {
                    LanguageStringUtil.retrieveOrInitLanguageString(m.getBeschreibung(), lang).setValue(String.join(" - ", parts));
                }
            }
            return m;
        }, PREFIX, rpvs, newPositionForEachMasse, apply, result.allrightCompIdsDeleted, (l, m1, m2) -> {
            XCAChange change = new XCAChange();
            change.xcaLine = l;
            change.m1 = m1;
            change.m2 = m2;
            // Changes are grouped per component id in the order they are reported.
            result.allrightCompIdsUpdated.computeIfAbsent(l.allrightCompId, k -> new ArrayList<>()).add(change);
        }, result.allrightCompIdsNew);
        return result;
    }

    /** Receives a line whose quantity line changes from m1 to m2. */
    public interface ChangeConsumer<L> {
        void accept(L line, Masse m1, Masse m2);
    }

    /**
     * The comparison of the BIM imports. Each line (id, Kodex, quantity line) is matched with the quantity line of the
     * LV marked with prefix + id: none makes it new, another Kodex or other values make it changed; marked lines of
     * ids the file no longer holds are deleted. With apply the LV follows: a changed line takes the new values (or
     * moves to the new Kodex), a new line goes to the position of its Kodex, which is made, with its parents, from
     * the first price list holding the Kodex when the LV lacks it; with newPositionForEachMasse each new line gets a
     * copy of that position of its own.
     */
    public static <L> void updateProject(Project project, List<L> lines, Function<L, String> id, Function<L, String> kodex,
            Function<L, Masse> masse, String prefix, List<RichtpreisVerzeichnis> rpvs, boolean newPositionForEachMasse,
            boolean apply, Map<String, List<Masse>> deleted, ChangeConsumer<L> updated, List<L> neu) {
        // positions and existing run in parallel: for an id, entry i of one list is where quantity
        // line i of the other lies.
        Map<String, List<Map.Entry<String, LeistungPosition>>> positions = new LinkedHashMap<>();
        Map<String, List<Masse>> existing = new LinkedHashMap<>();
        collect(project.getLeistung(), "", prefix, positions, existing);
        for (L line : lines) {
            Masse m2 = masse.apply(line);
            // The new line is marked before any comparison, so a line inserted now is found again
            // by the next import.
            m2.setBimId(prefix + id.apply(line));
            List<Masse> found = existing.get(id.apply(line));
            // An id seen more often in the file than in the project yields new lines for the
            // surplus: three rows of id 42 against two marked lines give one new line.
            if (found == null || found.isEmpty()) {
                neu.add(line);
                if (apply) {
                    // The Kodex is split at dots, e.g. "01.02.03" into 01, 02 and 03, one per
                    // level of the position tree.
                    LeistungPosition lp = getOrCreate(project.getLeistung(), kodex.apply(line).split("\\."), 0, rpvs);
                    (newPositionForEachMasse ? copy(project, kodex.apply(line), lp) : lp).getMasse().add(m2);
                }
                continue;
            }
            // Both lists lose their first entry together, which keeps them paired and consumes the
            // match.
            Masse m1 = found.removeFirst();
            Map.Entry<String, LeistungPosition> at = positions.get(id.apply(line)).removeFirst();
            // a copy made by newPositionForEachMasse ("id-n") stands for the position of its Kodex
            boolean moved = !at.getKey().equals(kodex.apply(line)) && !at.getKey().startsWith(kodex.apply(line) + "-");
            // Lines that are unchanged and stay in place are neither reported nor touched.
            if (moved || !sameValues(m1, m2)) {
                updated.accept(line, m1, m2);
                if (apply && moved) {
                    // A moved line goes to the Kodex position itself, never to a new copy, even
                    // with newPositionForEachMasse.
                    at.getValue().getMasse().remove(m1);
                    getOrCreate(project.getLeistung(), kodex.apply(line).split("\\."), 0, rpvs).getMasse().add(m2);
                } else if (apply) {
                    // Replacing at the same index keeps the line's place among its position's
                    // quantities.
                    at.getValue().getMasse().set(at.getValue().getMasse().indexOf(m1), m2);
                }
            }
        }
        // Whatever the loop did not consume belongs to ids, or repeats of ids, the file no longer
        // has.
        existing.forEach((bimId, left) -> {
            if (!left.isEmpty()) {
                deleted.put(bimId, left);
                if (apply) {
                    // A position may be listed more than once for an id; removing again there has
                    // no further effect.
                    positions.get(bimId).forEach(e -> e.getValue().getMasse().removeIf(left::contains));
                }
            }
        });
    }

    /** The marked quantity lines by id, and where each lies (composed id and position), in the same order. */
    private static void collect(List<LeistungPosition> leistungen, String parentId, String prefix,
            Map<String, List<Map.Entry<String, LeistungPosition>>> positions, Map<String, List<Masse>> existing) {
        for (LeistungPosition lp : leistungen) {
            // Composed ids carry the dotted path of the position, e.g. "01.02.03", or "01.02.03-1"
            // for a copy.
            String idComposed = parentId + lp.getId();
            for (Masse m : lp.getMasse()) {
                if (m.getBimId() != null && m.getBimId().startsWith(prefix)) {
                    // The prefix is stripped so keys match the ids the import functions return.
                    String bimId = m.getBimId().substring(prefix.length());
                    existing.computeIfAbsent(bimId, k -> new ArrayList<>()).add(m);
                    positions.computeIfAbsent(bimId, k -> new ArrayList<>()).add(Map.entry(idComposed, lp));
                }
            }
            collect(lp.getLeistung(), idComposed + ".", prefix, positions, existing);
        }
    }

    private static boolean sameValues(Masse m1, Masse m2) {
        // String.valueOf turns unset factors into "null", so unset equals unset; descriptions must
        // match value by value in list order, so the same texts in another language order count as
        // changed.
        return Objects.equals(List.of(String.valueOf(m1.getA()), String.valueOf(m1.getB()), String.valueOf(m1.getC()),
                String.valueOf(m1.getD()), String.valueOf(m1.getE()), String.valueOf(m1.getF())),
                List.of(String.valueOf(m2.getA()), String.valueOf(m2.getB()), String.valueOf(m2.getC()),
                String.valueOf(m2.getD()), String.valueOf(m2.getE()), String.valueOf(m2.getF())))
                && Objects.equals(m1.getBeschreibung().stream().map(LanguageString::getValue).toList(),
                m2.getBeschreibung().stream().map(LanguageString::getValue).toList());
    }

    /** The position of the dotted Kodex, made with its parents where missing (from a price list when one holds it). */
    private static LeistungPosition getOrCreate(List<LeistungPosition> leistungen, String[] ids, int level,
            List<RichtpreisVerzeichnis> rpvs) {
        LeistungPosition lp = leistungen.stream().filter(l -> ids[level].equals(l.getId())).findFirst().orElse(null);
        if (lp == null) {
            lp = new LeistungPosition();
            lp.setId(ids[level]);
            // The price lists are tried in order with the Kodex parts up to this level; the first
            // hit supplies texts, unit and unit price.
            RichtpreisPosition rp = rpvs.stream().map(rpv -> find(rpv.getRichtpreis(), ids, 0, level)).filter(Objects::nonNull)
                    .findFirst().orElse(null);
            if (rp != null) {
                for (Position.Beschreibung b : rp.getBeschreibung()) {
                    Position.Beschreibung copy = LanguageStringUtil.retrieveOrInitBeschreibung(lp.getBeschreibung(), b.getLang());
                    copy.setKurztext(b.getKurztext());
                    copy.setLangtext(b.getLangtext());
                }
                if (rp.getMasseinheit() != null) {
                    lp.setMasseinheit(new Masseinheit());
                    for (Masseinheit.Beschreibung b : rp.getMasseinheit().getBeschreibung()) {
                        LanguageStringUtil.retrieveOrInitMasseinheitBeschreibung(lp.getMasseinheit().getBeschreibung(), b.getLang())
                                .setValue(b.getValue());
                    }
                }
                lp.setEinheitspreis(rp.getEinheitspreis());
            } else {
                // Without a price-list entry the German short text is the full dotted Kodex, also
                // for parent levels made here.
                LanguageStringUtil.retrieveOrInitBeschreibung(lp.getBeschreibung(), "de").setKurztext(String.join(".", ids));
            }
            leistungen.add(lp);
        }
        // Recursion ends at the last Kodex part, whose position is returned.
        return level == ids.length - 1 ? lp : getOrCreate(lp.getLeistung(), ids, level + 1, rpvs);
    }

    private static RichtpreisPosition find(List<RichtpreisPosition> list, String[] ids, int level, int last) {
        for (RichtpreisPosition rp : list) {
            if (ids[level].equals(rp.getId())) {
                // Descends only along matching ids; a mismatch at any level gives null.
                return level == last ? rp : find(rp.getRichtpreis(), ids, level + 1, last);
            }
        }
        return null;
    }

    /** A copy (texts, unit, price) of the position beside it, under the first free id "id-1", "id-2", … */
    private static LeistungPosition copy(Project project, String kodex, LeistungPosition lp) {
        int dot = kodex.lastIndexOf('.');
        // Siblings are the top-level list or the children of the parent Kodex; no price lists are
        // passed because updateProject has already made the parents through getOrCreate.
        List<LeistungPosition> siblings = dot < 0 ? project.getLeistung()
                : getOrCreate(project.getLeistung(), kodex.substring(0, dot).split("\\."), 0, List.of()).getLeistung();
        int n = 1;
        while (true) {
            // Suffixes count up from 1 past taken ids, e.g. with "03-1" present the copy becomes
            // "03-2".
            String id = lp.getId() + "-" + n++;
            if (siblings.stream().noneMatch(s -> id.equals(s.getId()))) {
                LeistungPosition copy = new LeistungPosition();
                copy.setId(id);
                // Descriptions and unit go through ProjectSerDes.deepCopyJAXB; unit price and type
                // are set as they are, and the copy starts without quantities or sub-positions.
                lp.getBeschreibung().forEach(b -> copy.getBeschreibung().add(ProjectSerDes.deepCopyJAXB(b)));
                copy.setMasseinheit(lp.getMasseinheit() == null ? null : ProjectSerDes.deepCopyJAXB(lp.getMasseinheit()));
                copy.setEinheitspreis(lp.getEinheitspreis());
                copy.setTyp(lp.getTyp());
                // Adding the copy to its siblings makes the next call pick the next number.
                siblings.add(copy);
                return copy;
            }
        }
    }
}
