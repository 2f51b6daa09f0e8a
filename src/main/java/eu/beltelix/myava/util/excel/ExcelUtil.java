/*
 * Opens an .xlsx file as an Apache POI XSSFWorkbook and lists its sheet names so a caller can
 * offer a choice of sheet.
 */
package eu.beltelix.myava.util.excel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.stream.IntStream;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Helpers for reading Excel workbooks.
 */
public class ExcelUtil {

    public static XSSFWorkbook readExcel(File f) throws IOException {
        // The stream is closed when this block ends, after XSSFWorkbook has read the whole file,
        // so the returned workbook no longer needs it.
        try (InputStream is = new FileInputStream(f)) {
            return new XSSFWorkbook(is);
        }
    }

    /** Names of the sheets, in workbook order. */
    public static List<String> getExcelSheets(XSSFWorkbook workbook) {
        // Sheet index i maps to sheet name i, so the list position of a name is the sheet index
        // POI expects.
        return IntStream.range(0, workbook.getNumberOfSheets()).mapToObj(workbook::getSheetName).toList();
    }
}
