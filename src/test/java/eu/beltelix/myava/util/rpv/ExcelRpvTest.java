/*
 * Tests how ExcelRpv guesses columns from a header row and imports positions and quantities from
 * spreadsheets built in memory. workbook() lays out the rows and bytes() saves the workbook to
 * xlsx bytes, which the importers read as a stream, as they would a file. The column guessers take
 * the workbook, a sheet index and the header row, and return a column index or -1. The quantity
 * test adds rows to the project fixture from XMLPweTest and checks which codes were not found.
 */
package eu.beltelix.myava.util.rpv;

import static eu.beltelix.myava.util.rpv.XMLPweTest.text;
import static eu.beltelix.myava.util.rpv.XMLPweTest.unit;
import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.project._2017.Project;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

public class ExcelRpvTest {

    /** A workbook of rows; a Number is written as a number cell, null leaves the cell empty. */
    public static XSSFWorkbook workbook(Object[]... rows) {
        // There is a single sheet, so the tests pass sheet index 0.
        XSSFWorkbook wb = new XSSFWorkbook();
        XSSFSheet sheet = wb.createSheet("LV");
        for (int r = 0; r < rows.length; r++) {
            XSSFRow row = sheet.createRow(r);
            for (int c = 0; c < rows[r].length; c++) {
                // A Number becomes a numeric cell stored as a double, so 12.5 arrives as a number.
                // A string such as "7,25" stays text and must be parsed by the importer.
                if (rows[r][c] instanceof Number n) {
                    row.createCell(c).setCellValue(n.doubleValue());
                } else if (rows[r][c] != null) {
                    row.createCell(c).setCellValue(rows[r][c].toString());
                }
            }
        }
        return wb;
    }

    /**
     * Writes the workbook in xlsx format, so the importer reads the same bytes a saved file would
     * hold.
     */
    public static byte[] bytes(XSSFWorkbook wb) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        return out.toByteArray();
    }

    /**
     * Twelve headers. There is no Italian long text, no "eventual" column and no third quantity
     * column, so those guessers must return -1. "A" and "B" are the quantity columns 10 and 11.
     */
    private static final Object[] HEADER = {"Titel", "Pos.", "Kurztext DE", "Kurztext IT", "Langtext DE", "Einheit DE", "Einheit IT",
        "Einheitspreis", "EP Delta", "Neupreis", "A", "B"};

    @Test
    void columnsAreGuessedFromTheHeaderRowAndThePositionsRead() throws IOException {
        // Row 0 is a title and row 1 the header; data starts at row 2. Row "1" has only texts and
        // acts as a category. The second "1.2" row holds only a quantity in column A, so it
        // becomes a second quantity line of the same position.
        XSSFWorkbook wb = workbook(new Object[] {"Preisliste 2026"}, HEADER,
                new Object[] {null, "1", "Erdarbeiten", "Scavi"},
                new Object[] {null, "1.2", "Aushub", "Scavo", "Aushub lang", "m3", "mc", 12.5, null, "*", 2, 3.5},
                new Object[] {null, "1.2", null, null, null, null, null, null, null, null, 4},
                new Object[] {null, "1.10", "Verfüllen", "Rinterro", null, "m3", "mc", "7,25"});
        // The header is found at row 1, below the title row.
        assertEquals(1, ExcelRpv.guessRowDescription(wb, 0));
        List<Integer> cols = List.of(ExcelRpv.guessColumnKodex(wb, 0, 1), ExcelRpv.guessColumnKurzbeschreibungDe(wb, 0, 1),
                ExcelRpv.guessColumnKurzbeschreibungIt(wb, 0, 1), ExcelRpv.guessColumnLangtextDe(wb, 0, 1),
                ExcelRpv.guessColumnLangtextIt(wb, 0, 1), ExcelRpv.guessColumnEinheitDe(wb, 0, 1), ExcelRpv.guessColumnEinheitIt(wb, 0, 1),
                ExcelRpv.guessColumnEinheitspreis(wb, 0, 1), ExcelRpv.guessColumnEinheitspreisDelta(wb, 0, 1),
                ExcelRpv.guessColumnNeupreis(wb, 0, 1), ExcelRpv.guessColumnEventual(wb, 0, 1),
                ExcelRpv.guessColumnMasseA(wb, 0, 1), ExcelRpv.guessColumnMasseB(wb, 0, 1), ExcelRpv.guessColumnMasseC(wb, 0, 1));
        // Each index is the column of the matching header. The -1 values mark the three headers
        // that HEADER lacks.
        assertEquals(List.of(1, 2, 3, 4, -1, 5, 6, 7, 8, 9, -1, 10, 11, -1), cols);

        // The guessed indices are passed by position, and -1 leaves that field unread. The sheet
        // is 0 and the first data row is 2.
        List<LeistungPosition> flat = ExcelRpv.importLeistungenComposed(new ByteArrayInputStream(bytes(wb)), 0, 2, cols.get(0),
                ExcelRpv.PositionSortierung.KODEX, cols.get(9), -1, cols.get(1), cols.get(2), cols.get(3), -1, cols.get(5), cols.get(6),
                cols.get(7), cols.get(8), -1, new ArrayList<>(), cols.get(11), cols.get(12), -1, -1, -1, -1);
        assertEquals(List.of("1", "1.2", "1.10"), flat.stream().map(LeistungPosition::getId).toList());
        LeistungPosition p = flat.get(1);
        assertEquals("Scavo", text(p, "it", false));
        assertEquals("mc", unit(p, "it"));
        assertEquals(0, new BigDecimal("12.5").compareTo(p.getEinheitspreis()));
        // A "*" in the Neupreis column sets the new-price flag.
        assertEquals(true, p.isNeupreis());
        // Quantities are kept as strings: the cell 2.0 comes back as "2". The second "1.2" row
        // adds the line whose A is "4".
        assertEquals(List.of("2", "3.5", "4"), List.of(p.getMasse().get(0).getA(), p.getMasse().get(0).getB(), p.getMasse().get(1).getA()));
        // The comma in the text "7,25" is read as a decimal point. equals also checks the scale,
        // so the result must be exactly 7.25.
        assertEquals(new BigDecimal("7.25"), flat.get(2).getEinheitspreis());
    }

    @Test
    void quantitiesGoToTheirKodexAndAnUnknownKodexIsReported() throws IOException {
        // A header row and three rows of code, description, Teilabschnitt and A. Code 9.9 does not
        // exist in the project, and the row for 2.1 has no description.
        XSSFWorkbook wb = workbook(new Object[] {"Kodex", "Beschreibung", "Teilabschnitt", "A"},
                new Object[] {"1.2", "Erdgeschoss", "EG", 3}, new Object[] {"9.9", "?", null, 1}, new Object[] {"2.1", null, "EG", 5});
        // Reads sheet 0 from row 1 on, with the code in column 0 and A in column 3. Each -1 skips
        // a column.
        Map<String, List<Masse>> massen = ExcelRpv.importMassen(new ByteArrayInputStream(bytes(wb)), 0, 1, 0, 2, 1, -1, 3, -1, -1, -1, -1, -1);
        Project project = XMLPweTest.project();
        // Returns the codes that match no position. 1.2 and 2.1 exist in the fixture, so only 9.9
        // is left.
        assertEquals(List.of("9.9"), ExcelRpv.addMassenAndAlignTeilabschnitte(massen, project));

        // Position 1.2 is the second child of the first category. The imported line is appended
        // after the line the fixture already holds.
        List<Masse> lines = project.getLeistung().getFirst().getLeistung().get(1).getMasse();
        assertEquals("3", lines.getLast().getA());
        // both lines name the same Teilabschnitt, which the project now holds once
        assertEquals(1, project.getInformation().getTeilabschnitt().getWert().size());
        String id = project.getInformation().getTeilabschnitt().getWert().getFirst().getId();
        assertEquals(id, lines.getLast().getTeilabschnitt());
        assertEquals(id, project.getLeistung().get(1).getLeistung().getFirst().getMasse().getLast().getTeilabschnitt());
    }
}
