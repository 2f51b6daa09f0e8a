/*
 * Prints PDFs from the sample project in LeistungPositionUtilTest, extracts their text with PDFBox
 * and checks the Kodex and the totals. The first test also reads the project back out of the
 * printed PDF.
 */
package eu.beltelix.myava.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.beltelix.myava.project._2017.Angebot;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.LeistungPositionUtilTest;
import eu.beltelix.myava.util.pdf.ExportImportPDF;

import java.io.File;
import java.nio.file.Path;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The PDF prints: the list with its total, and the project attached as an .avax file.
 */
class PrintManagerTest {

    @TempDir
    Path dir;

    @Test
    void ausschreibungIsPrintedWithTheProjectAttached() throws Exception {
        Project project = LeistungPositionUtilTest.project();
        File pdf = dir.resolve("lv.pdf").toFile();
        PrintManager.printAusschreibung(project, pdf, "de");
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            String text = new PDFTextStripper().getText(doc);
            assertTrue(text.contains("01.02"));
            // The sample project's total is 135,00. The full page text is passed as the failure
            // message.
            assertTrue(text.contains("Gesamt 135,00"), text);
        }
        // read back as Import > AVAX PDF reads it
        assertEquals(2, ExportImportPDF.getProjectFromPDF(pdf).getLeistung().size());
    }

    @Test
    void angebotVergleichShowsEachOffersTotalAndDelta() throws Exception {
        Project project = LeistungPositionUtilTest.project();
        // The project is set to AUF_ABGEBOT and given one offer of -10 percent. The comparison
        // line must show the list total 135,00 beside the offer's total 123,00.
        project.getInformation().setAusschreibungTyp(eu.beltelix.myava.project._2017.AusschreibungTyp.AUF_ABGEBOT);
        Angebot angebot = new Angebot();
        angebot.setName("Bieter A");
        angebot.setProzent(new java.math.BigDecimal("-10"));
        project.getAngebot().add(angebot);
        File pdf = dir.resolve("vergleich.pdf").toFile();
        PrintManager.printAngebotVergleich(project, pdf, "de");
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            String text = new PDFTextStripper().getText(doc);
            assertTrue(text.contains("Bieter A"));
            assertTrue(text.contains("Gesamt 135,00 123,00"), text);
        }
    }
}
