package eu.beltelix.myava.forms;

import eu.beltelix.myava.beans.Leistung3;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.MasseBaufortschritt;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.LeistungPositionUtil;

import eu.beltelix.myava.util.FileChooserUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Excel forms through Apache POI: table export, Abrechnung export and import, Anlage C1 import.
 */
public class FormsManager {

    /** RGB fill colours for ExcelDataCell.Options.Builder.fillForegroundColor. */
    public static final byte[] RGB_RED = {(byte) 255, (byte) 0, (byte) 0};
    public static final byte[] RGB_RED_LIGHT = {(byte) 255, (byte) 199, (byte) 206};
    public static final byte[] RGB_GREEN = {(byte) 0, (byte) 176, (byte) 80};
    public static final byte[] RGB_GREEN_LIGHT = {(byte) 198, (byte) 239, (byte) 206};
    public static final byte[] RGB_ORANGE_LIGHT = {(byte) 252, (byte) 228, (byte) 214};

    /** Number format of a column. */
    public enum ExcelDataFormat {
        DEFAULT, CURRENCY, NUMBER, PERCENTAGE
    }

    /** One cell of an exported table: a value and optional styling. */
    public static class ExcelDataCell {

        private final Object value;
        private final Options options;

        public ExcelDataCell(Object value) {
            this(value, null);
        }

        public ExcelDataCell(Object value, Options options) {
            this.value = value;
            this.options = options;
        }

        /** Styling of a cell; built with Builder. */
        public static class Options {

            private final BorderStyle borderRight;
            private final byte[] fillForegroundColor;
            private final short fontHeightInPoints;
            private final boolean bold;

            private Options(Builder builder) {
                borderRight = builder.borderRight;
                fillForegroundColor = builder.fillForegroundColor;
                fontHeightInPoints = builder.fontHeightInPoints;
                bold = builder.bold;
            }

            /** A builder prefilled with these options. */
            @Override
            public Builder clone() {
                return new Builder()
                        .borderRight(borderRight)
                        .fillForegroundColor(fillForegroundColor)
                        .fontHeightInPoints(fontHeightInPoints)
                        .bold(bold);
            }

            public static class Builder {

                private BorderStyle borderRight;
                private byte[] fillForegroundColor;
                /** 0 = the workbook's default height. */
                private short fontHeightInPoints;
                private boolean bold;

                public Builder borderRight(BorderStyle borderRight) {
                    this.borderRight = borderRight;
                    return this;
                }

                public Builder fillForegroundColor(byte[] rgb) {
                    this.fillForegroundColor = rgb;
                    return this;
                }

                public Builder fontHeightInPoints(short fontHeightInPoints) {
                    this.fontHeightInPoints = fontHeightInPoints;
                    return this;
                }

                public Builder bold(boolean bold) {
                    this.bold = bold;
                    return this;
                }

                public Options build() {
                    return new Options(this);
                }
            }
        }
    }

    /**
     * Writes a table to an Excel sheet. Rows may be empty or hold null cells; formats has one
     * entry per header.
     */
    public static void exportTable(String sheetName, List<String> headers, List<ExcelDataFormat> formats,
            List<List<ExcelDataCell>> rows) throws IOException {
        File f = FileChooserUtil.getFileChooserExcel(null).showSaveDialog(null);
        if (f != null) {
            FileChooserUtil.setInitialDirectory(f);
            writeTable(f, sheetName, headers, formats, rows);
        }
    }

    /** Writes the sheet: a bold header row, then the rows with one style per format and options. */
    static void writeTable(File f, String sheetName, List<String> headers, List<ExcelDataFormat> formats,
            List<List<ExcelDataCell>> rows) throws IOException {
        try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = new FileOutputStream(f)) {
            XSSFSheet sheet = wb.createSheet(WorkbookUtil.createSafeSheetName(sheetName));
            XSSFCellStyle headerStyle = wb.createCellStyle();
            XSSFFont headerFont = wb.createFont();
            headerFont.setBold(true);
            headerStyle.setFont(headerFont);
            headerStyle.setWrapText(true);
            Row headerRow = sheet.createRow(0);
            for (int c = 0; c < headers.size(); c++) {
                headerRow.createCell(c).setCellValue(headers.get(c));
                sheet.setColumnWidth(c, 20 * 256);
            }
            Map<String, XSSFCellStyle> styles = new HashMap<>();
            for (int r = 0; r < rows.size(); r++) {
                Row row = sheet.createRow(r + 1);
                List<ExcelDataCell> cells = rows.get(r);
                for (int c = 0; cells != null && c < cells.size(); c++) {
                    ExcelDataCell dc = cells.get(c);
                    if (dc == null) {
                        continue;
                    }
                    ExcelDataFormat format = c < formats.size() ? formats.get(c) : ExcelDataFormat.DEFAULT;
                    Cell cell = row.createCell(c);
                    if (dc.value instanceof Number n) {
                        cell.setCellValue(n.doubleValue());
                    } else if (dc.value instanceof Boolean b) {
                        cell.setCellValue(b);
                    } else if (dc.value != null) {
                        cell.setCellValue(dc.value.toString());
                    }
                    ExcelDataCell.Options o = dc.options;
                    // one style per format and options content, as a workbook holds a limited number of styles
                    String key = format + (o == null ? "" : "/" + o.borderRight + "/" + Arrays.toString(o.fillForegroundColor) + "/" + o.fontHeightInPoints + "/" + o.bold);
                    cell.setCellStyle(styles.computeIfAbsent(key,
                            k -> createStyle(wb, format, dc.options)));
                }
            }
            sheet.createFreezePane(0, 1);
            wb.write(out);
        }
    }

    private static XSSFCellStyle createStyle(XSSFWorkbook wb, ExcelDataFormat format, ExcelDataCell.Options options) {
        XSSFCellStyle style = wb.createCellStyle();
        String pattern = switch (format) {
            case CURRENCY -> "#,##0.00 \"\u20ac\"";
            case NUMBER -> "#,##0.00##";
            case PERCENTAGE -> "0.00%";
            case DEFAULT -> null;
        };
        if (pattern != null) {
            style.setDataFormat(wb.createDataFormat().getFormat(pattern));
        }
        if (options != null) {
            if (options.borderRight != null) {
                style.setBorderRight(options.borderRight);
            }
            if (options.fillForegroundColor != null) {
                style.setFillForegroundColor(new XSSFColor(options.fillForegroundColor, null));
                style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            }
            if (options.bold || options.fontHeightInPoints > 0) {
                XSSFFont font = wb.createFont();
                font.setBold(options.bold);
                if (options.fontHeightInPoints > 0) {
                    font.setFontHeightInPoints(options.fontHeightInPoints);
                }
                style.setFont(font);
            }
        }
        return style;
    }

    /** Options styled for a row of the given outline level. */
    public static ExcelDataCell.Options.Builder newInstanceOptionsBuilder(int level) {
        // levels 1 to 3 are the headings (category, subcategory, main position): bold, the first larger
        return new ExcelDataCell.Options.Builder().bold(level <= 3).fontHeightInPoints((short) (level == 1 ? 12 : 0));
    }

    /** Options styled for the row of a position: by its level and whether it is a leaf. */
    public static ExcelDataCell.Options.Builder newInstanceOptionsBuilder(Leistung3 leistung) {
        return leistung.isLeaf() ? new ExcelDataCell.Options.Builder() : newInstanceOptionsBuilder(leistung.getLevel());
    }

    /** Reads the quantity lines of an Abrechnung sheet; the int arguments are column indexes. */
    public static Map<LeistungPositionUtil.LeistungUID, List<MasseBaufortschritt>> importAbrechnung0(File f,
            int kodexCol, int neupreisCol, int arbeitskategorieCol, int datumCol,
            int beschreibungDeCol, int beschreibungItCol,
            int aCol, int bCol, int cCol, int dCol, int eCol, int fCol) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Exports the Abrechnung from..to as an Excel form; vorlage = empty template. lang is "de" or
     * "it".
     */
    public static void exportAbrechnung(Project project, LocalDate from, LocalDate to, boolean vorlage, String lang) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Reads an Anlage C1 file; ids may be dotted. */
    public static List<LeistungPosition> importAnlageC1(File f) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Reads the German and the Italian Anlage C1 file of the same positions. */
    public static List<LeistungPosition> importAnlageC1(File fDe, File fIt) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }
}
