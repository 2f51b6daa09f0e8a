package eu.beltelix.myava.reports;

import eu.beltelix.myava.Language;
import eu.beltelix.myava.allgemein.ProjektparameterLayoutController;
import eu.beltelix.myava.project._2017.Angebot;
import eu.beltelix.myava.project._2017.Baufortschritt;
import eu.beltelix.myava.project._2017.Bauteil;
import eu.beltelix.myava.project._2017.Infos;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.LeistungTyp;
import eu.beltelix.myava.project._2017.MasseBaufortschritt;
import eu.beltelix.myava.project._2017.Masseinheit;
import eu.beltelix.myava.project._2017.Position;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.BaufortschrittUtil;
import eu.beltelix.myava.util.InfosUtil;
import eu.beltelix.myava.util.LeistungPositionUtil;
import eu.beltelix.myava.util.MassbuchUtil;
import eu.beltelix.myava.util.MassenUtil;
import eu.beltelix.myava.util.PositionUtil;
import eu.beltelix.myava.util.ProjectUtil;
import eu.beltelix.myava.util.TimeUtil;
import eu.beltelix.myava.util.cache.ProjectCache;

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
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javafx.beans.property.ObjectProperty;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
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
        Map<String, Object> parameters = new HashMap<>();
        printOptions.forEach((key, value) -> parameters.put(key.name(), value.get()));
        parameters.putIfAbsent(PrintOptionsKey.TITLE_DE.name(), "Abrechnung");
        parameters.putIfAbsent(PrintOptionsKey.TITLE_IT.name(), "Contabilità");
        parameters.put("LANGUAGE1", language1);
        parameters.put("LANGUAGE2", language2);
        parameters.put("DATUM", LocalDate.now());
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
            boolean option11, boolean option12, boolean option13, boolean option14, boolean option15,
            boolean option16, boolean option17, boolean option18, boolean option19,
            LocalDate bisDatum, Baufortschritt baufortschritt) {
        ProjectCache cache = baufortschritt == null ? projectCache
                : new ProjectCache(BaufortschrittUtil.getProjectCopyForBaufortschritt(projectCache, baufortschritt, false));
        Project project = cache.getProject();
        List<LeistungPosition> leistungen = new ArrayList<>(bauteilUUID == null ? project.getLeistung() : List.of());
        for (Bauteil bauteil : project.getBauteil()) {
            if (bauteilUUID == null || bauteilUUID.equals(bauteil.getUuid())) {
                leistungen.addAll(bauteil.getLeistung());
            }
        }
        leistungen.addAll(ProjectUtil.getAbrechnung(project).getNeupreis());
        Angebot angebot = project.getAngebot().stream().filter(Angebot::isAusgewaehlt).findFirst().orElse(null);
        String lang2 = language2 == Language.Language2.Italienisch ? "it" : "de";
        List<MassenAbrechnungBean> beans = new ArrayList<>();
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
            String idComposed = parent == null ? lp.getId() : parent + "." + lp.getId();
            if (!lp.getLeistung().isEmpty()) {
                addAbrechnungRows(beans, done, idComposed, lp.getLeistung(), cache, angebot, neupreise, positionen, summingUp, lang1,
                        lang2, bisDatum);
                continue;
            }
            LeistungTyp typ = lp.getTyp() == null ? LeistungTyp.NACH_MASS : lp.getTyp();
            LeistungPositionUtil.LeistungUID uid = new LeistungPositionUtil.LeistungUID(idComposed, typ, lp.isNeupreis(), lp.getArbeitskategorie());
            if ((positionen != null && !positionen.contains(uid)) || !done.add(uid)) {
                continue;
            }
            List<MasseBaufortschritt> lines = new ArrayList<>();
            MassbuchUtil.getMassbuchPositionenOhneGruppe(cache.getAbrechnung().getMassbuch(), idComposed, lp.isNeupreis(), typ,
                    lp.getArbeitskategorie()).forEach(mp -> lines.addAll(mp.getMasseBaufortschritt()));
            lines.removeIf(m -> bisDatum != null && (m.getDatum() == null || TimeUtil.toLocalDate(m.getDatum()).isAfter(bisDatum)));
            if (lines.isEmpty()) {
                continue;
            }
            BigDecimal ep = angebot == null ? null : angebot.getEinheitspreis().stream()
                    .filter(e -> idComposed.equals(e.getLeistungId())).map(Angebot.Einheitspreis::getValue).findFirst().orElse(null);
            if (ep == null) {
                ep = neupreise.containsKey(idComposed) ? neupreise.get(idComposed) : PositionUtil.getEinheitspreisIncludingDelta(lp);
            }
            String kurztext1 = kurztext(lp, lang1);
            String kurztext2 = kurztext(lp, lang2);
            String einheit = lp.getMasseinheit() == null ? "" : lp.getMasseinheit().getBeschreibung().stream()
                    .filter(m -> lang1.equals(m.getLang())).map(Masseinheit.Beschreibung::getValue).findFirst().orElse("");
            if (summingUp) {
                BigDecimal masse = MassenUtil.getMasse(lines, Optional.empty(), cache);
                beans.add(new MassenAbrechnungBean(idComposed, kurztext1, kurztext2, einheit, null, masse, ep, betrag(masse, ep)));
            } else {
                for (MasseBaufortschritt line : lines) {
                    BigDecimal masse = MassenUtil.getMasse(line, cache);
                    if (masse != null) {
                        beans.add(new MassenAbrechnungBean(idComposed, kurztext1, kurztext2, einheit, TimeUtil.toLocalDate(line.getDatum()),
                                masse, ep, betrag(masse, ep)));
                    }
                }
            }
        }
    }

    private static String kurztext(LeistungPosition lp, String lang) {
        return lp.getBeschreibung().stream().filter(b -> lang.equals(b.getLang())).map(Position.Beschreibung::getKurztext)
                .filter(Objects::nonNull).findFirst().orElse("");
    }

    /** Quantity times unit price, rounded to cents; null when either is missing. */
    private static BigDecimal betrag(BigDecimal masse, BigDecimal ep) {
        return masse == null || ep == null ? null : masse.multiply(ep).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Writes the Abrechnung rows as a PDF list with both titles, the project's name and place, and
     * the total; unit prices and amounts only where the options ask for them.
     */
    public static void printAbrechnung(Map<String, Object> parameters, List<MassenAbrechnungBean> beans, File pdfFile) throws IOException {
        boolean withEp = Boolean.TRUE.equals(parameters.get(PrintOptionsKey.WITH_EINHEITSPREIS.name()));
        boolean withBetrag = Boolean.TRUE.equals(parameters.get(PrintOptionsKey.WITH_GESAMTBETRAG.name()));
        String[] header = {"Kodex / Codice", "Kurztext / Testo breve", "Datum / Data", "ME / UM", "Menge / Quantità",
                withEp ? "EP / PU" : "", withBetrag ? "Betrag / Importo" : ""};
        List<String[]> rows = new ArrayList<>();
        for (MassenAbrechnungBean b : beans) {
            rows.add(new String[] {b.kodex, b.kurztext1 + (b.kurztext2.isEmpty() ? "" : " / " + b.kurztext2),
                    b.datum == null ? "" : b.datum.toString(), b.einheit, formatPdf(b.masse), withEp ? formatPdf(b.einheitspreis) : "",
                    withBetrag ? formatPdf(b.betrag) : ""});
        }
        if (withBetrag) {
            rows.add(new String[] {"", "Gesamt / Totale", "", "", "", "", formatPdf(MassenAbrechnungBean.getGesamtbetrag(beans))});
        }
        float[] x = {30, 120, 470, 540, 590, 660, 740};
        try (PDDocument doc = new PDDocument()) {
            PDFont font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            PDFont fontBold = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
            PDPageContentStream cs = null;
            float y = 0;
            for (int i = 0; i < rows.size() || cs == null; i++) {
                if (cs == null || y < 40) {
                    if (cs != null) {
                        cs.close();
                    }
                    PDPage page = new PDPage(new PDRectangle(PDRectangle.A4.getHeight(), PDRectangle.A4.getWidth()));
                    doc.addPage(page);
                    cs = new PDPageContentStream(doc, page);
                    y = page.getMediaBox().getHeight() - 40;
                    writePdfText(cs, fontBold, 14, 30, y, parameters.get(PrintOptionsKey.TITLE_DE.name()) + " / "
                            + parameters.get(PrintOptionsKey.TITLE_IT.name()));
                    y -= 18;
                    writePdfText(cs, font, 10, 30, y, String.join("  ", (String) parameters.get(ProjektparameterLayoutController.BEZEICHNUNG_DE),
                            (String) parameters.get(ProjektparameterLayoutController.BEZEICHNUNG_IT),
                            (String) parameters.get(ProjektparameterLayoutController.ORT)));
                    y -= 20;
                    for (int c = 0; c < header.length; c++) {
                        writePdfText(cs, fontBold, 8, x[c], y, header[c]);
                    }
                    y -= 14;
                }
                if (i < rows.size()) {
                    String[] row = rows.get(i);
                    for (int c = 0; c < row.length; c++) {
                        writePdfText(cs, withBetrag && i == rows.size() - 1 ? fontBold : font, 8, x[c], y,
                                fit(font, 8, row[c], (c + 1 < x.length ? x[c + 1] : 812) - x[c] - 6));
                    }
                    y -= 12;
                }
            }
            cs.close();
            doc.save(pdfFile);
        }
    }

    /** The text cut to the room (in points) it may take. */
    private static String fit(PDFont font, float size, String text, float room) throws IOException {
        try {
            while (!text.isEmpty() && font.getStringWidth(text) / 1000 * size > room) {
                text = text.substring(0, text.length() - 1);
            }
        } catch (IllegalArgumentException e) {
            // a character the font cannot show: writePdfText replaces it
        }
        return text;
    }

    private static String formatPdf(BigDecimal value) {
        return value == null ? "" : String.format(Locale.GERMANY, "%,.2f", value);
    }

    /** Writes the text, with the characters the standard font cannot show replaced by "?". */
    private static void writePdfText(PDPageContentStream cs, PDFont font, float size, float x, float y, String text) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (char c : (text == null ? "" : text).replaceAll("\\s+", " ").toCharArray()) {
            try {
                font.encode(String.valueOf(c));
                sb.append(c);
            } catch (IllegalArgumentException e) {
                sb.append('?');
            }
        }
        cs.beginText();
        cs.setFont(font, size);
        cs.newLineAtOffset(x, y);
        cs.showText(sb.toString());
        cs.endText();
    }

    /** File name proposed for a report of the project, in language lang ("de" or "it"). */
    public static String getFileName(Project project, String lang, String label) {
        throw new UnsupportedOperationException("not written yet");
    }
}
