/*
 * Builds report data and writes PDF reports of a project with PDFBox. getDefaultParameters turns
 * the chosen print options and project information into a parameter map. prepareAbrechnung0 walks
 * the positions and their Massbuch quantity lines into MassenAbrechnungBean rows, and
 * printAbrechnung prints those rows with that same map, so the map should come from
 * getDefaultParameters. The Leistungsverzeichnis and the offer comparison build string rows
 * themselves and go through writePdf, which also embeds the marshalled project. Every report is
 * laid out by writeTable, which paginates and calls writeRow, which cleans each text with
 * encodable and cuts it to its column.
 */
package eu.beltelix.myava.reports;

import eu.beltelix.myava.Language;
import eu.beltelix.myava.allgemein.ProjektparameterLayoutController;
import eu.beltelix.myava.project._2017.Angebot;
import eu.beltelix.myava.project._2017.Baufortschritt;
import eu.beltelix.myava.project._2017.Bauteil;
import eu.beltelix.myava.project._2017.Infos;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.LeistungPositionUtil;
import eu.beltelix.myava.util.cache.ProjectCache;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.LeistungTyp;
import eu.beltelix.myava.project._2017.MasseBaufortschritt;
import eu.beltelix.myava.project._2017.Masseinheit;
import eu.beltelix.myava.project._2017.Position;
import eu.beltelix.myava.serdes.ProjectSerDes;
import eu.beltelix.myava.util.AngebotUtil;
import eu.beltelix.myava.util.BaufortschrittUtil;
import eu.beltelix.myava.util.InfosUtil;
import eu.beltelix.myava.util.LanguageStringUtil;
import eu.beltelix.myava.util.MassbuchUtil;
import eu.beltelix.myava.util.MassenUtil;
import eu.beltelix.myava.util.PositionUtil;
import eu.beltelix.myava.util.ProjectUtil;
import eu.beltelix.myava.util.TimeUtil;


import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.IntPredicate;

import jakarta.xml.bind.JAXBException;
import javafx.beans.property.ObjectProperty;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

/**
 * Prints the reports of a project.
 */
public class PrintManager {

    /** Keys of the print options. */
    public enum PrintOptionsKey {
        /**
         * The constant names also serve as parameter-map keys through name(); printAbrechnung
         * reads WITH_EINHEITSPREIS, WITH_GESAMTBETRAG and both titles back that way.
         */
        TITLE_DE, TITLE_IT, WITH_EINHEITSPREIS, WITH_GESAMTBETRAG, WITH_MASSENBERECHNUNG,
        ABRECHNUNG_AUFMASSDATUM, ABRECHNUNG_ZUSAMMENFASSUNG, WITH_REGIELISTEN, ABRECHNUNG_BAUFORTSCHRITT
    }

    /** The options chosen for a print, each held in a property. */
    public static class PrintOptions extends HashMap<PrintOptionsKey, ObjectProperty<?>> {
    }

    /** The report parameters (titles, project data, languages) for the given options. */
    public static Map<String, Object> getDefaultParameters(Project project, PrintOptions printOptions,
            Language.Language1 language1, Language.Language2 language2) {
        Map<String, Object> parameters = new HashMap<>();
        // Each option's current property value goes in under its constant name. The properties
        // themselves must not be null, although their values may be.
        printOptions.forEach((key, value) -> parameters.put(key.name(), value.get()));
        // putIfAbsent also replaces a null mapping, so a title option holding null still gets the
        // default title.
        parameters.putIfAbsent(PrintOptionsKey.TITLE_DE.name(), "Abrechnung");
        parameters.putIfAbsent(PrintOptionsKey.TITLE_IT.name(), "Contabilità");
        parameters.put("LANGUAGE1", language1);
        parameters.put("LANGUAGE2", language2);
        // DATUM is always today's date, not a date taken from the project.
        parameters.put("DATUM", LocalDate.now());
        // Missing project information or a missing entry gives "" for each of the five keys, so
        // printAbrechnung's String casts find a value for all of them.
        Infos infos = ProjectUtil.getInformation(project).getInfos();
        for (String key : List.of(ProjektparameterLayoutController.BEZEICHNUNG_DE, ProjektparameterLayoutController.BEZEICHNUNG_IT,
                ProjektparameterLayoutController.ORT, ProjektparameterLayoutController.CUP, ProjektparameterLayoutController.CIG)) {
            String value = infos == null ? null : InfosUtil.getString(infos, key);
            parameters.put(key, value == null ? "" : value);
        }
        return parameters;
    }

    /**
     * Prepares the rows of the Abrechnung report. positionen (null = all), bauteilUUID (null = all
     * building parts) and bisDatum (null = no limit) narrow the rows.
     */
    public static List<MassenAbrechnungBean> prepareAbrechnung0(Map<String, Object> parameters, ProjectCache projectCache,
            Set<LeistungPositionUtil.LeistungUID> positionen, boolean summingUp,
            boolean option5, boolean option6, boolean option7, String bauteilUUID,
            Language.Language1 language1, Language.Language2 language2,
            boolean withEinheitspreis, boolean withGesamtbetrag, boolean withMassenberechnung, boolean withAufmassdatum,
            boolean withZusammenfassung, boolean withRegielisten, boolean option17, boolean option18, boolean option19,
            LocalDate bisDatum, Baufortschritt baufortschritt) {
        // With a Baufortschritt, rows come from a project copy that BaufortschrittUtil makes for
        // that stage; otherwise they come from the cache passed in.
        ProjectCache cache = baufortschritt == null ? projectCache
                : new ProjectCache(BaufortschrittUtil.getProjectCopyForBaufortschritt(projectCache, baufortschritt, false));
        Project project = cache.getProject();
        // Top-level positions are included only when no building part is chosen. Then the Bauteile
        // add theirs (all of them, or only the one with the matching UUID), and the Neupreise are
        // always added last.
        List<LeistungPosition> leistungen = new ArrayList<>(bauteilUUID == null ? project.getLeistung() : List.of());
        for (Bauteil bauteil : project.getBauteil()) {
            if (bauteilUUID == null || bauteilUUID.equals(bauteil.getUuid())) {
                leistungen.addAll(bauteil.getLeistung());
            }
        }
        leistungen.addAll(ProjectUtil.getAbrechnung(project).getNeupreis());
        // The first Angebot marked as chosen supplies unit prices; with none, positions fall back
        // to their own prices.
        Angebot angebot = project.getAngebot().stream().filter(Angebot::isAusgewaehlt).findFirst().orElse(null);
        // Only Italienisch gives "it" as the second language; any other value gives "de".
        String lang2 = language2 == Language.Language2.Italienisch ? "it" : "de";
        List<MassenAbrechnungBean> beans = new ArrayList<>();
        // The done set is shared by the whole recursion, so leaves are deduplicated across the top
        // level, the Bauteile and the Neupreise.
        addAbrechnungRows(beans, new HashSet<>(), null, leistungen, cache, angebot,
                MassbuchUtil.getEinheitspreiseForNeupreise(ProjectUtil.getAbrechnung(project)), positionen, summingUp,
                language1.lang, lang2, bisDatum);
        return beans;
    }

    /**
     * Adds the rows of the leaves under leistungen that have quantity lines up to bisDatum; a leaf
     * that stands in several Bauteile is billed once.
     */
    private static void addAbrechnungRows(List<MassenAbrechnungBean> beans, Set<LeistungPositionUtil.LeistungUID> done, String parent,
            List<LeistungPosition> leistungen, ProjectCache cache, Angebot angebot, Map<String, BigDecimal> neupreise,
            Set<LeistungPositionUtil.LeistungUID> positionen, boolean summingUp, String lang1, String lang2, LocalDate bisDatum) {
        for (LeistungPosition lp : leistungen) {
            // Ids chain down the tree: parent "02.01" and id "05" give "02.01.05", the key used
            // for the Massbuch lookup, the Neupreise and the Angebot.
            String idComposed = parent == null ? lp.getId() : parent + "." + lp.getId();
            // Groups produce no row of their own; only leaves are billed.
            if (!lp.getLeistung().isEmpty()) {
                addAbrechnungRows(beans, done, idComposed, lp.getLeistung(), cache, angebot, neupreise, positionen, summingUp, lang1,
                        lang2, bisDatum);
                continue;
            }
            // A missing type counts as NACH_MASS, both in the identity and in the Massbuch lookup.
            LeistungTyp typ = lp.getTyp() == null ? LeistungTyp.NACH_MASS : lp.getTyp();
            LeistungPositionUtil.LeistungUID uid = new LeistungPositionUtil.LeistungUID(idComposed, typ, lp.isNeupreis(), lp.getArbeitskategorie());
            // The positionen test comes first, so excluded leaves never enter done. done.add
            // returns false for an identity already billed, which skips the same leaf when it
            // turns up again under another Bauteil.
            if ((positionen != null && !positionen.contains(uid)) || !done.add(uid)) {
                continue;
            }
            List<MasseBaufortschritt> lines = new ArrayList<>();
            // The quantity lines of all matching Massbuch positions are gathered into one list.
            MassbuchUtil.getMassbuchPositionenOhneGruppe(cache.getAbrechnung().getMassbuch(), idComposed, lp.isNeupreis(), typ,
                    lp.getArbeitskategorie()).forEach(mp -> lines.addAll(mp.getMasseBaufortschritt()));
            // With bisDatum, lines without a date or dated after it are dropped. A line dated on
            // bisDatum itself stays, since isAfter is strict.
            lines.removeIf(m -> bisDatum != null && (m.getDatum() == null || TimeUtil.toLocalDate(m.getDatum()).isAfter(bisDatum)));
            // A leaf with no remaining lines produces no row at all.
            if (lines.isEmpty()) {
                continue;
            }
            // The unit price comes from the Neupreis for this id first. Without one, it comes from
            // the position's own price including its delta when no Angebot is chosen, and from the
            // chosen Angebot otherwise.
            BigDecimal ep = neupreise.containsKey(idComposed) ? neupreise.get(idComposed) : angebot == null
                    ? PositionUtil.getEinheitspreisIncludingDelta(lp) : AngebotUtil.getEinheitspreis(cache.getInformation(), angebot, idComposed, lp);
            String kurztext1 = getKurztext(lp, lang1);
            String kurztext2 = getKurztext(lp, lang2);
            // The unit is always taken in the first language; it is "" when the position has none
            // or has no text in that language.
            String einheit = lp.getMasseinheit() == null ? "" : lp.getMasseinheit().getBeschreibung().stream()
                    .filter(m -> lang1.equals(m.getLang())).map(Masseinheit.Beschreibung::getValue).findFirst().orElse("");
            if (summingUp) {
                // Summing produces one row with no date and the mass of all the lines together.
                BigDecimal masse = MassenUtil.getMasse(lines, Optional.empty(), cache);
                beans.add(new MassenAbrechnungBean(idComposed, kurztext1, kurztext2, einheit, null, masse, ep, betrag(masse, ep)));
            } else {
                for (MasseBaufortschritt line : lines) {
                    BigDecimal masse = MassenUtil.getMasse(line, cache);
                    // Per-line rows keep the line's date; lines whose mass is null are left out.
                    if (masse != null) {
                        beans.add(new MassenAbrechnungBean(idComposed, kurztext1, kurztext2, einheit, TimeUtil.toLocalDate(line.getDatum()),
                                masse, ep, betrag(masse, ep)));
                    }
                }
            }
        }
    }

    /** Quantity times unit price, rounded to cents; null when either is missing. */
    private static BigDecimal betrag(BigDecimal masse, BigDecimal ep) {
        // For example, 12.345 × 7.10 = 87.64950, which rounds HALF_UP to 87.65.
        return masse == null || ep == null ? null : masse.multiply(ep).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Writes the Abrechnung rows as a PDF list with both titles, the project's name and place, and
     * the total; unit prices and amounts only where the options ask for them.
     */
    public static void printAbrechnung(Map<String, Object> parameters, List<MassenAbrechnungBean> beans, File pdfFile) throws IOException {
        // Boolean.TRUE.equals treats a missing or null option as false.
        boolean withEp = Boolean.TRUE.equals(parameters.get(PrintOptionsKey.WITH_EINHEITSPREIS.name()));
        boolean withBetrag = Boolean.TRUE.equals(parameters.get(PrintOptionsKey.WITH_GESAMTBETRAG.name()));
        // Columns that are switched off keep their slot with an empty header and empty cells, so
        // the x positions stay the same.
        String[] header = {"Kodex / Codice", "Kurztext / Testo breve", "Datum / Data", "ME / UM", "Menge / Quantità",
                withEp ? "EP / PU" : "", withBetrag ? "Betrag / Importo" : ""};
        List<String[]> rows = new ArrayList<>();
        for (MassenAbrechnungBean b : beans) {
            // The two short texts are joined with " / " only when the second has text. The date
            // prints in LocalDate's ISO form, and summed rows leave it empty.
            rows.add(new String[] {b.kodex, b.kurztext1 + (b.kurztext2.isEmpty() ? "" : " / " + b.kurztext2),
                    b.datum == null ? "" : b.datum.toString(), b.einheit, format2(b.masse), withEp ? format2(b.einheitspreis) : "",
                    withBetrag ? format2(b.betrag) : ""});
        }
        if (withBetrag) {
            // The total row comes last, which the bold test passed to writeTable relies on.
            rows.add(new String[] {"", "Gesamt / Totale", "", "", "", "", format2(MassenAbrechnungBean.getGesamtbetrag(beans))});
        }
        // Left edges of the columns, in points, on a landscape page; each column runs to the next
        // edge, and the last one runs to 812.
        float[] x = {30, 120, 470, 540, 590, 660, 740};
        boolean[] right = {false, false, false, false, true, true, true};
        // The second title line joins the two project names and the place with two spaces; these
        // entries must be Strings, as getDefaultParameters supplies them.
        List<String> titles = List.of(parameters.get(PrintOptionsKey.TITLE_DE.name()) + " / " + parameters.get(PrintOptionsKey.TITLE_IT.name()),
                String.join("  ", (String) parameters.get(ProjektparameterLayoutController.BEZEICHNUNG_DE),
                        (String) parameters.get(ProjektparameterLayoutController.BEZEICHNUNG_IT),
                        (String) parameters.get(ProjektparameterLayoutController.ORT)));
        try (PDDocument doc = new PDDocument()) {
            // Only the total row is bold: the test is true for the last index, and only when a
            // total was added.
            writeTable(doc, titles, header, x, right, 8, rows, i -> withBetrag && i == rows.size() - 1);
            doc.save(pdfFile);
        }
    }

    /** File name proposed for a report of the project, in language lang ("de" or "it"). */
    public static String getFileName(Project project, String lang, String label) {
        Infos infos = ProjectUtil.getInformation(project).getInfos();
        String bezeichnung = infos == null ? null : InfosUtil.getString(infos, "it".equals(lang)
                ? ProjektparameterLayoutController.BEZEICHNUNG_IT : ProjektparameterLayoutController.BEZEICHNUNG_DE);
        // The label, the project name in the requested language when there is one, and today's ISO
        // date are joined with spaces.
        String name = label + (bezeichnung == null || bezeichnung.isBlank() ? "" : " " + bezeichnung) + " " + LocalDate.now();
        // Each of \ / : * ? " < > | becomes "_", so "Bau: Nord/Süd" becomes "Bau_ Nord_Süd".
        return name.replaceAll("[\\\\/:*?\"<>|]", "_") + ".pdf";
    }

    /**
     * Writes the Leistungsverzeichnis of the project (as filtered by the caller) as a PDF list in
     * language lang ("de" or "it"), with the project attached to the PDF as an .avax file.
     */
    public static void printAusschreibung(Project project, File pdfFile, String lang) throws IOException, JAXBException {
        ProjectCache projectCache = new ProjectCache(project);
        boolean it = "it".equals(lang);
        List<String[]> rows = new ArrayList<>();
        // addRows fills the rows depth-first and returns the grand total of all leaf amounts.
        BigDecimal total = addRows(rows, projectCache.getLeistungenAllSorted(), null, projectCache, lang);
        // The total row's fourth column is empty, so writePdf prints it bold.
        rows.add(new String[] {"", it ? "Totale" : "Gesamt", "", "", "", format2(total)});
        String[] header = it ? new String[] {"Codice", "Testo breve", "UM", "Quantità", "Prezzo unitario", "Importo"}
                : new String[] {"Kodex", "Kurztext", "ME", "Menge", "Einheitspreis", "Betrag"};
        // Six columns: code, short text, unit, quantity, unit price and amount; writePdf
        // right-aligns the last three.
        writePdf(project, pdfFile, it ? "Elenco prestazioni" : "Leistungsverzeichnis", header, new float[] {30, 130, 470, 530, 620, 720}, rows);
    }

    /**
     * Writes the rows as a table on landscape A4 pages (text columns left, the others from the third
     * on right-aligned; a row without a value in its fourth column is bold) and attaches the project.
     */
    private static void writePdf(Project project, File pdfFile, String title, String[] header, float[] x, List<String[]> rows)
            throws IOException, JAXBException {
        boolean[] right = new boolean[x.length];
        // Columns from index 3 on, that is from the fourth column, are right-aligned; the first
        // three stay left-aligned.
        for (int i = 3; i < x.length; i++) {
            right[i] = true;
        }
        try (PDDocument doc = new PDDocument()) {
            // Rows are bold when their index-3 cell is empty. That covers the group rows and the
            // total in the Leistungsverzeichnis, the delta row in the comparison, and any leaf
            // whose value there printed empty.
            writeTable(doc, List.of(title), header, x, right, 9, rows, i -> rows.get(i)[3].isEmpty());
            // The attachment takes the PDF's name without a final .pdf in any letter case, so
            // "LV.PDF" gives "LV.avax".
            attachProject(doc, project, pdfFile.getName().replaceFirst("(?i)\\.pdf$", "") + ".avax");
            doc.save(pdfFile);
        }
    }

    /**
     * Writes the rows as a table on landscape A4 pages; each page starts with the title lines (the
     * first one large and bold) and the header. A row whose index the predicate names is bold.
     */
    private static void writeTable(PDDocument doc, List<String> titles, String[] header, float[] x, boolean[] right, float size,
            List<String[]> rows, IntPredicate bold) throws IOException {
        // The Standard 14 Helvetica fonts need no embedded font file. The regular face is used for
        // rows and for every title after the first; the bold face is used for the first title, the
        // header and bold rows.
        PDFont font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        PDFont fontBold = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
        PDPageContentStream cs = null;
        float y = 0;
        // The cs == null condition forces one pass even when there are no rows, so an empty list
        // still yields a page with titles and header.
        for (int i = 0; i < rows.size() || cs == null; i++) {
            // A new page starts before the first row and whenever y has dropped below 40 points
            // from the bottom; the previous content stream is closed first.
            if (cs == null || y < 40) {
                if (cs != null) {
                    cs.close();
                }
                // Swapping A4's width and height gives a landscape page of about 842 × 595 points.
                PDPage page = new PDPage(new PDRectangle(PDRectangle.A4.getHeight(), PDRectangle.A4.getWidth()));
                doc.addPage(page);
                cs = new PDPageContentStream(doc, page);
                // The first title sits 40 points below the top edge. From there y drops 18 to a
                // second title (or 24 to the header), 20 per further title line, 14 from the
                // header to the first row, and 12 per row. With two titles on a page about 595.3
                // high, the first row sits near 503.3 and 39 rows fit before y drops under 40.
                y = page.getMediaBox().getHeight() - 40;
                writeRow(cs, fontBold, 14, new float[] {30}, new boolean[] {false}, new String[] {titles.getFirst()}, y);
                y -= titles.size() > 1 ? 18 : 24;
                for (String line : titles.subList(1, titles.size())) {
                    writeRow(cs, font, 10, new float[] {30}, new boolean[] {false}, new String[] {line}, y);
                    y -= 20;
                }
                writeRow(cs, fontBold, size, x, right, header, y);
                y -= 14;
            }
            if (i < rows.size()) {
                // The bold test receives the row's index in rows, not its position on the page.
                writeRow(cs, bold.test(i) ? fontBold : font, size, x, right, rows.get(i), y);
                y -= 12;
            }
        }
        // The last page's stream is closed after the loop; the caller saves the document.
        cs.close();
    }

    /** Adds a row per position (leaves with quantity, unit price and amount); returns the sum of the amounts. */
    private static BigDecimal addRows(List<String[]> rows, List<LeistungPosition> leistungen, String parentKodex,
            ProjectCache projectCache, String lang) {
        BigDecimal sum = BigDecimal.ZERO;
        for (LeistungPosition lp : leistungen) {
            // Codes chain as in the Abrechnung: "01", then "01.03".
            String kodex = parentKodex == null ? lp.getId() : parentKodex + "." + lp.getId();
            String kurztext = getKurztext(lp, lang);
            if (lp.getLeistung().isEmpty()) {
                // A leaf's quantity comes from its own quantity entries, not from the Massbuch.
                BigDecimal masse = MassenUtil.getMasse(lp.getMasse(), projectCache);
                BigDecimal betrag = LeistungPositionUtil.getBetrag(lp, masse);
                rows.add(new String[] {kodex, kurztext, getMasseinheit(lp, lang), format2(masse), format2(PositionUtil.getEinheitspreisIncludingDelta(lp)), format2(betrag)});
                sum = sum.add(betrag);
            } else {
                // A null placeholder reserves the group's row so that it comes before its
                // children, and it is filled once their sum is known. For example, group 01 with
                // leaves of 100,00 and 50,00 gives the row "01 … 150,00" followed by the two leaf
                // rows.
                int index = rows.size();
                rows.add(null);
                BigDecimal sumChildren = addRows(rows, lp.getLeistung(), kodex, projectCache, lang);
                rows.set(index, new String[] {kodex, kurztext, "", "", "", format2(sumChildren)});
                // Group sums flow upward, so each leaf amount counts exactly once in the grand
                // total.
                sum = sum.add(sumChildren);
            }
        }
        return sum;
    }

    private static String getKurztext(LeistungPosition lp, String lang) {
        // The short text in the given language, or "" when there is no description or no short
        // text.
        Position.Beschreibung b = LanguageStringUtil.retrieveBeschreibung(lp.getBeschreibung(), lang);
        return b == null || b.getKurztext() == null ? "" : b.getKurztext();
    }

    private static String getMasseinheit(LeistungPosition lp, String lang) {
        // The first unit text whose language matches lang, or "" otherwise.
        return lp.getMasseinheit() == null ? "" : lp.getMasseinheit().getBeschreibung().stream()
                .filter(m -> lang.equals(m.getLang())).map(Masseinheit.Beschreibung::getValue).findFirst().orElse("");
    }

    /**
     * Writes the comparison of the Angebote with the tender as a PDF in language lang ("de" or
     * "it"): per end position the tender's amount and each Angebot's (empty where it has no price),
     * then the totals and the deltas; the project is attached as an .avax file.
     */
    public static void printAngebotVergleich(Project project, File pdfFile, String lang) throws IOException, JAXBException {
        ProjectCache projectCache = new ProjectCache(project);
        boolean it = "it".equals(lang);
        List<Angebot> angebote = project.getAngebot();
        // Four fixed columns (code, text, unit, tender amount) plus one per Angebot.
        int n = 4 + angebote.size();
        float[] x = new float[n];
        x[0] = 30;
        x[1] = 130;
        x[2] = 400;
        for (int i = 3; i < n; i++) {
            // The tender and Angebot columns share the space from 440 to 812 equally. For example,
            // two Angebote give n = 6 and edges at 440, 564 and 688, each column 124 wide.
            x[i] = 440 + (i - 3) * (812 - 440) / (float) (n - 3);
        }
        String[] header = new String[n];
        header[0] = it ? "Codice" : "Kodex";
        header[1] = it ? "Testo breve" : "Kurztext";
        header[2] = it ? "UM" : "ME";
        header[3] = it ? "Appalto" : "Ausschreibung";
        for (int i = 0; i < angebote.size(); i++) {
            header[4 + i] = angebote.get(i).getName();
        }
        List<String[]> rows = new ArrayList<>();
        // A one-element array, because a lambda can read local variables but cannot reassign them.
        BigDecimal[] sum = {BigDecimal.ZERO};
        // One row per leaf of all positions, merged and sorted, with the composed code supplied by
        // forEachLeaf.
        LeistungPositionUtil.forEachLeaf(projectCache.getLeistungenAllMergedAndSorted(), null, (kodex, lp) -> {
            BigDecimal masse = MassenUtil.getMasse(lp.getMasse(), projectCache);
            BigDecimal betrag = LeistungPositionUtil.getBetrag(lp, masse);
            sum[0] = sum[0].add(betrag);
            String[] row = new String[n];
            row[0] = kodex;
            row[1] = getKurztext(lp, lang);
            row[2] = getMasseinheit(lp, lang);
            row[3] = format2(betrag);
            for (int i = 0; i < angebote.size(); i++) {
                BigDecimal ep = AngebotUtil.getEinheitspreis(projectCache.getInformation(), angebote.get(i), kodex, lp);
                // An Angebot's amount is its unit price times the tender quantity, rounded to
                // cents; the cell is empty when either is missing.
                row[4 + i] = ep == null || masse == null ? "" : format2(ep.multiply(masse).setScale(2, RoundingMode.HALF_UP));
            }
            rows.add(row);
        });
        String[] total = new String[n];
        String[] delta = new String[n];
        // These fill the label and blank cells of the two closing rows; the delta row leaves the
        // tender column empty.
        total[0] = delta[0] = total[2] = delta[2] = delta[3] = "";
        total[1] = it ? "Totale" : "Gesamt";
        delta[1] = "Delta (%)";
        total[3] = format2(sum[0]);
        for (int i = 0; i < angebote.size(); i++) {
            // Angebot totals and deltas come from AngebotUtil's summary, not from adding up the
            // cells above.
            AngebotUtil.AngebotSummary summary = AngebotUtil.getAngebotSummary(projectCache, angebote.get(i));
            total[4 + i] = format2(summary.sumGesamt);
            delta[4 + i] = format2(summary.deltaGesamt);
        }
        rows.add(total);
        rows.add(delta);
        writePdf(project, pdfFile, it ? "Confronto offerte" : "Angebotsvergleich", header, x, rows);
    }

    private static String format2(BigDecimal value) {
        // For a BigDecimal, Formatter rounds HALF_UP and groups with German symbols, so 1234.565
        // gives "1.234,57"; null gives "".
        return value == null ? "" : String.format(Locale.GERMANY, "%,.2f", value);
    }

    /** Writes the texts at the x positions (right-aligned where asked), cut to the room up to the next column. */
    private static void writeRow(PDPageContentStream cs, PDFont font, float size, float[] x, boolean[] right, String[] texts, float y)
            throws IOException {
        for (int i = 0; i < texts.length; i++) {
            // Null texts print as empty, and texts are cleaned before they are measured, so the
            // widths match what is drawn.
            String text = encodable(font, texts[i] == null ? "" : texts[i]);
            // The room runs to the next column's edge (or 812 for the last column), less a 6-point
            // gap; for example, a column at 590 followed by one at 660 has 64 points.
            float room = (i + 1 < x.length ? x[i + 1] : 812) - x[i] - 6;
            // Glyph widths are in thousandths of the font size, hence / 1000 * size. Characters
            // are cut from the end until the text fits.
            while (!text.isEmpty() && font.getStringWidth(text) / 1000 * size > room) {
                text = text.substring(0, text.length() - 1);
            }
            // Right-aligned text ends at x + room, 6 points before the next column.
            float left = right[i] ? x[i] + room - font.getStringWidth(text) / 1000 * size : x[i];
            // Each cell is a separate text object, so offsets do not add up from cell to cell.
            cs.beginText();
            cs.setFont(font, size);
            cs.newLineAtOffset(left, y);
            cs.showText(text);
            cs.endText();
        }
    }

    /** The text with the characters the standard font cannot show replaced by "?". */
    private static String encodable(PDFont font, String text) {
        StringBuilder sb = new StringBuilder();
        // Runs of line breaks and tabs become one space first, since each cell is drawn as a
        // single line.
        for (char c : text.replaceAll("[\\r\\n\\t]+", " ").toCharArray()) {
            try {
                // Each character is tried on its own, so one character the font cannot encode
                // becomes "?" and the rest of the text survives.
                font.encode(String.valueOf(c));
                sb.append(c);
            } catch (IllegalArgumentException | IOException e) {
                sb.append('?');
            }
        }
        return sb.toString();
    }

    /** Attaches the project as an embedded file named fileName. */
    private static void attachProject(PDDocument doc, Project project, String fileName) throws IOException, JAXBException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The project is marshalled into memory first, so the embedded stream and its declared
        // size come from the same bytes.
        ProjectSerDes.marshalProject(project, bos, true);
        PDEmbeddedFile ef = new PDEmbeddedFile(doc, new ByteArrayInputStream(bos.toByteArray()));
        ef.setSubtype("application/xml");
        ef.setSize(bos.size());
        PDComplexFileSpecification fs = new PDComplexFileSpecification();
        // The name is set both as the plain and as the Unicode file name, and the file is attached
        // under both entries.
        fs.setFile(fileName);
        fs.setFileUnicode(fileName);
        fs.setEmbeddedFile(ef);
        fs.setEmbeddedFileUnicode(ef);
        PDEmbeddedFilesNameTreeNode tree = new PDEmbeddedFilesNameTreeNode();
        // The name tree holds just this one entry.
        tree.setNames(Map.of(fileName, fs));
        PDDocumentNameDictionary names = new PDDocumentNameDictionary(doc.getDocumentCatalog());
        names.setEmbeddedFiles(tree);
        // A new names dictionary is set on the catalog, replacing any the document already had.
        doc.getDocumentCatalog().setNames(names);
    }
}
