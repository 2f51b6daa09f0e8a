package eu.beltelix.myava.reports;

import eu.beltelix.myava.Language;
import eu.beltelix.myava.project._2017.Baufortschritt;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.LeistungPositionUtil;
import eu.beltelix.myava.util.cache.ProjectCache;

import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Masseinheit;
import eu.beltelix.myava.project._2017.Position;
import eu.beltelix.myava.serdes.ProjectSerDes;
import eu.beltelix.myava.util.LanguageStringUtil;
import eu.beltelix.myava.util.MassenUtil;
import eu.beltelix.myava.util.PositionUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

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
        TITLE_DE, TITLE_IT, WITH_EINHEITSPREIS, WITH_GESAMTBETRAG, WITH_MASSENBERECHNUNG,
        ABRECHNUNG_AUFMASSDATUM, ABRECHNUNG_ZUSAMMENFASSUNG, WITH_REGIELISTEN, ABRECHNUNG_BAUFORTSCHRITT
    }

    /** The options chosen for a print, each held in a property. */
    public static class PrintOptions extends HashMap<PrintOptionsKey, ObjectProperty<?>> {
    }

    /** The report parameters (titles, project data, languages) for the given options. */
    public static Map<String, Object> getDefaultParameters(Project project, PrintOptions printOptions,
            Language.Language1 language1, Language.Language2 language2) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Prepares the rows of the Abrechnung report. positionen (null = all), bauteilUUID (null = all
     * building parts) and bisDatum (null = no limit) narrow the rows.
     */
    public static List<MassenAbrechnungBean> prepareAbrechnung0(Map<String, Object> parameters, ProjectCache projectCache,
            Set<LeistungPositionUtil.LeistungUID> positionen, boolean summingUp,
            boolean option5, boolean option6, boolean option7, String bauteilUUID,
            Language.Language1 language1, Language.Language2 language2,
            boolean option11, boolean option12, boolean option13, boolean option14, boolean option15,
            boolean option16, boolean option17, boolean option18, boolean option19,
            LocalDate bisDatum, Baufortschritt baufortschritt) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** File name proposed for a report of the project, in language lang ("de" or "it"). */
    public static String getFileName(Project project, String lang, String label) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Writes the Leistungsverzeichnis of the project (as filtered by the caller) as a PDF list in
     * language lang ("de" or "it"), with the project attached to the PDF as an .avax file.
     */
    public static void printAusschreibung(Project project, File pdfFile, String lang) throws IOException, JAXBException {
        ProjectCache projectCache = new ProjectCache(project);
        boolean it = "it".equals(lang);
        List<String[]> rows = new ArrayList<>();
        BigDecimal total = addRows(rows, projectCache.getLeistungenAllSorted(), null, projectCache, lang);
        rows.add(new String[] {"", it ? "Totale" : "Gesamt", "", "", "", format2(total)});

        try (PDDocument doc = new PDDocument()) {
            PDFont font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            PDFont fontBold = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
            float[] x = {30, 130, 470, 530, 620, 720};
            boolean[] right = {false, false, false, true, true, true};
            String[] header = it ? new String[] {"Codice", "Testo breve", "UM", "Quantità", "Prezzo unitario", "Importo"}
                    : new String[] {"Kodex", "Kurztext", "ME", "Menge", "Einheitspreis", "Betrag"};
            PDPageContentStream cs = null;
            float y = 0;
            for (int i = -1; i < rows.size(); i++) {
                if (cs == null || y < 40) {
                    if (cs != null) {
                        cs.close();
                    }
                    PDPage page = new PDPage(new PDRectangle(PDRectangle.A4.getHeight(), PDRectangle.A4.getWidth()));
                    doc.addPage(page);
                    cs = new PDPageContentStream(doc, page);
                    y = page.getMediaBox().getHeight() - 40;
                    writeRow(cs, fontBold, 14, new float[] {30}, new boolean[] {false},
                            new String[] {it ? "Elenco prestazioni" : "Leistungsverzeichnis"}, y);
                    y -= 24;
                    writeRow(cs, fontBold, 9, x, right, header, y);
                    y -= 14;
                }
                if (i >= 0) {
                    String[] row = rows.get(i);
                    writeRow(cs, row[3].isEmpty() ? fontBold : font, 9, x, right, row, y);
                    y -= 12;
                }
            }
            cs.close();
            attachProject(doc, project, pdfFile.getName().replaceFirst("(?i)\\.pdf$", "") + ".avax");
            doc.save(pdfFile);
        }
    }

    /** Adds a row per position (leaves with quantity, unit price and amount); returns the sum of the amounts. */
    private static BigDecimal addRows(List<String[]> rows, List<LeistungPosition> leistungen, String parentKodex,
            ProjectCache projectCache, String lang) {
        BigDecimal sum = BigDecimal.ZERO;
        for (LeistungPosition lp : leistungen) {
            String kodex = parentKodex == null ? lp.getId() : parentKodex + "." + lp.getId();
            Position.Beschreibung b = LanguageStringUtil.retrieveBeschreibung(lp.getBeschreibung(), lang);
            String kurztext = b == null || b.getKurztext() == null ? "" : b.getKurztext();
            if (lp.getLeistung().isEmpty()) {
                BigDecimal masse = MassenUtil.getMasse(lp.getMasse(), projectCache);
                BigDecimal betrag = LeistungPositionUtil.getBetrag(lp, masse);
                String me = lp.getMasseinheit() == null ? "" : lp.getMasseinheit().getBeschreibung().stream()
                        .filter(m -> lang.equals(m.getLang())).map(Masseinheit.Beschreibung::getValue).findFirst().orElse("");
                rows.add(new String[] {kodex, kurztext, me, format2(masse), format2(PositionUtil.getEinheitspreisIncludingDelta(lp)), format2(betrag)});
                sum = sum.add(betrag);
            } else {
                int index = rows.size();
                rows.add(null);
                BigDecimal sumChildren = addRows(rows, lp.getLeistung(), kodex, projectCache, lang);
                rows.set(index, new String[] {kodex, kurztext, "", "", "", format2(sumChildren)});
                sum = sum.add(sumChildren);
            }
        }
        return sum;
    }

    private static String format2(BigDecimal value) {
        return value == null ? "" : String.format(Locale.GERMANY, "%,.2f", value);
    }

    /** Writes the texts at the x positions (right-aligned where asked), cut to the room up to the next column. */
    private static void writeRow(PDPageContentStream cs, PDFont font, float size, float[] x, boolean[] right, String[] texts, float y)
            throws IOException {
        for (int i = 0; i < texts.length; i++) {
            String text = encodable(font, texts[i] == null ? "" : texts[i]);
            float room = (i + 1 < x.length ? x[i + 1] : 812) - x[i] - 6;
            while (!text.isEmpty() && font.getStringWidth(text) / 1000 * size > room) {
                text = text.substring(0, text.length() - 1);
            }
            float left = right[i] ? x[i] + room - font.getStringWidth(text) / 1000 * size : x[i];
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
        for (char c : text.replaceAll("[\\r\\n\\t]+", " ").toCharArray()) {
            try {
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
        ProjectSerDes.marshalProject(project, bos, true);
        PDEmbeddedFile ef = new PDEmbeddedFile(doc, new ByteArrayInputStream(bos.toByteArray()));
        ef.setSubtype("application/xml");
        ef.setSize(bos.size());
        PDComplexFileSpecification fs = new PDComplexFileSpecification();
        fs.setFile(fileName);
        fs.setFileUnicode(fileName);
        fs.setEmbeddedFile(ef);
        fs.setEmbeddedFileUnicode(ef);
        PDEmbeddedFilesNameTreeNode tree = new PDEmbeddedFilesNameTreeNode();
        tree.setNames(Map.of(fileName, fs));
        PDDocumentNameDictionary names = new PDDocumentNameDictionary(doc.getDocumentCatalog());
        names.setEmbeddedFiles(tree);
        doc.getDocumentCatalog().setNames(names);
    }
}
