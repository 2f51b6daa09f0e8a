/*
 * Writes a one-sheet table with writeTable, then reads it back with POI. It checks the header
 * text, a numeric amount in currency format and the font of a cell that has options attached.
 */
package eu.beltelix.myava.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FormsManagerTest {

    @TempDir
    Path dir;

    @Test
    void exportedTableReadsBack() throws Exception {
        File f = dir.resolve("werte.xlsx").toFile();
        // The font check below expects this option set to make the cell's font bold, besides the
        // red fill.
        FormsManager.ExcelDataCell.Options red = FormsManager.newInstanceOptionsBuilder(1).fillForegroundColor(FormsManager.RGB_RED).build();
        // The second data row is an empty list, so writing must cope with a row that has no cells.
        FormsManager.writeTable(f, "Werte", List.of("Kodex", "Betrag"),
                List.of(FormsManager.ExcelDataFormat.DEFAULT, FormsManager.ExcelDataFormat.CURRENCY),
                List.of(List.of(new FormsManager.ExcelDataCell("01.01", red), new FormsManager.ExcelDataCell(new BigDecimal("1234.5"))),
                        List.of()));
        try (XSSFWorkbook wb = new XSSFWorkbook(f)) {
            Sheet sheet = wb.getSheet("Werte");
            assertEquals("Betrag", sheet.getRow(0).getCell(1).getStringCellValue());
            Cell amount = sheet.getRow(1).getCell(1);
            // The amount stays a number, 1234.5, and is not stored as text. The currency format
            // string must contain €.
            assertEquals(1234.5, amount.getNumericCellValue());
            assertTrue(amount.getCellStyle().getDataFormatString().contains("€"));
            assertTrue(wb.getFontAt(sheet.getRow(1).getCell(0).getCellStyle().getFontIndex()).getBold());
        }
    }
}
