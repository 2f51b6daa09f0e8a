/*
 * Reads and writes Excel workbooks with Apache POI for three jobs. It exports any table given as
 * headers, column formats and cell lists. It exports the Abrechnung quantity lines, or an empty
 * template, in a fixed column layout, and it imports such a sheet back into quantity lines grouped
 * by position key. Export and import share that layout: "*" marks a Neupreis, and factors and
 * descriptions sit in matching columns, while getString and getDate normalize cells so that
 * written values read back the same. Anlage C1 files are handed to ExcelRpv, and a German and an
 * Italian file can be merged by Kodex.
 */
package eu.beltelix.myava.forms;

import eu.beltelix.myava.beans.Leistung3;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.MasseBaufortschritt;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.LeistungPositionUtil;
import eu.beltelix.myava.util.rpv.ExcelRpv;

import eu.beltelix.myava.project._2017.LanguageString;
import eu.beltelix.myava.project._2017.LeistungTyp;
import eu.beltelix.myava.project._2017.MassbuchPosition;
import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.project._2017.Masseinheit;
import eu.beltelix.myava.project._2017.Position;
import eu.beltelix.myava.util.AbrechnungUtil;
import eu.beltelix.myava.util.FileChooserUtil;
import eu.beltelix.myava.util.LanguageStringUtil;
import eu.beltelix.myava.util.MassenUtil;
import eu.beltelix.myava.util.TimeUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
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
        /**
         * Each value except DEFAULT maps to a number pattern in createStyle; DEFAULT leaves the
         * cell's format unset.
         */
        DEFAULT, CURRENCY, NUMBER, PERCENTAGE
    }

    /** One cell of an exported table: a value and optional styling. */
    public static class ExcelDataCell {

        /**
         * A Number is written as a double, a Boolean as a boolean, anything else as its toString;
         * null leaves the cell empty.
         */
        private final Object value;
        /**
         * null means the cell gets only its column format.
         */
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
                // Returns a Builder rather than Options, so a caller can change one setting of a
                // shared style and build a new one; the same colour array is passed on.
                return new Builder()
                        .borderRight(borderRight)
                        .fillForegroundColor(fillForegroundColor)
                        .fontHeightInPoints(fontHeightInPoints)
                        .bold(bold);
            }

            public static class Builder {

                /**
                 * null leaves the right border unset.
                 */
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
        // A cancelled dialog writes nothing; a chosen file also becomes the dialog's next start
        // directory.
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
                // Width is counted in 1/256 of a character, so every header column is 20
                // characters wide.
                sheet.setColumnWidth(c, 20 * 256);
            }
            Map<String, XSSFCellStyle> styles = new HashMap<>();
            for (int r = 0; r < rows.size(); r++) {
                // Data rows start at sheet row 1, below the header.
                Row row = sheet.createRow(r + 1);
                List<ExcelDataCell> cells = rows.get(r);
                // A null row leaves an empty sheet row; a null cell is skipped and never created.
                for (int c = 0; cells != null && c < cells.size(); c++) {
                    ExcelDataCell dc = cells.get(c);
                    if (dc == null) {
                        continue;
                    }
                    // Columns beyond the end of the formats list fall back to DEFAULT.
                    ExcelDataFormat format = c < formats.size() ? formats.get(c) : ExcelDataFormat.DEFAULT;
                    Cell cell = row.createCell(c);
                    if (dc.value instanceof Number n) {
                        // Converted to double, so a BigDecimal loses any digits beyond double
                        // precision.
                        cell.setCellValue(n.doubleValue());
                    } else if (dc.value instanceof Boolean b) {
                        cell.setCellValue(b);
                    } else if (dc.value != null) {
                        cell.setCellValue(dc.value.toString());
                    }
                    ExcelDataCell.Options o = dc.options;
                    // one style per format and options content, as a workbook holds a limited number of styles
                    String key = format + (o == null ? "" : "/" + o.borderRight + "/" + Arrays.toString(o.fillForegroundColor) + "/" + o.fontHeightInPoints + "/" + o.bold);
                    // Example key: "CURRENCY/THIN/[255, 0, 0]/0/true". Arrays.toString compares
                    // colours by content, so two separate but equal arrays share one style.
                    cell.setCellStyle(styles.computeIfAbsent(key,
                            k -> createStyle(wb, format, dc.options)));
                }
            }
            // Freezes the header row so it stays visible while scrolling.
            sheet.createFreezePane(0, 1);
            wb.write(out);
        }
    }

    private static XSSFCellStyle createStyle(XSSFWorkbook wb, ExcelDataFormat format, ExcelDataCell.Options options) {
        XSSFCellStyle style = wb.createCellStyle();
        // The currency pattern appends the euro sign. NUMBER shows two to four decimals.
        // PERCENTAGE expects fractions, so 0.15 shows as 15.00%.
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
            // A font is created only when bold text or a height is requested; a height of 0 with
            // bold off keeps the default font.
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
        // Leaf positions get plain options; only group rows are styled by their level.
        return leistung.isLeaf() ? new ExcelDataCell.Options.Builder() : newInstanceOptionsBuilder(leistung.getLevel());
    }

    /**
     * Reads the quantity lines of the first sheet of an Abrechnung workbook; the int arguments are
     * column indexes (a negative one reads nothing), the first row is the header. Rows without a
     * Kodex, and rows with neither A–F nor a description (unfilled template rows), are skipped. A
     * filled Neupreis cell marks a Neupreis; the sheet carries no type, so the lines are keyed without
     * one and find the Massbuch entry of their Kodex whatever its type.
     */
    public static Map<LeistungPositionUtil.LeistungUID, List<MasseBaufortschritt>> importAbrechnung0(File f,
            int kodexCol, int neupreisCol, int arbeitskategorieCol, int datumCol,
            int beschreibungDeCol, int beschreibungItCol,
            int aCol, int bCol, int cCol, int dCol, int eCol, int fCol) throws IOException {
        // The LinkedHashMap keeps keys in the order of their first row in the sheet.
        Map<LeistungPositionUtil.LeistungUID, List<MasseBaufortschritt>> massen = new LinkedHashMap<>();
        // Opened read-only with no password, so the source file is left unchanged; closing the
        // workbook releases it.
        try (Workbook wb = WorkbookFactory.create(f, null, true)) {
            Sheet sheet = wb.getSheetAt(0);
            for (Row row : sheet) {
                String kodex = getString(row, kodexCol);
                // The header is recognised by row number 0, not by its content. The Kodex is read
                // first so that rows without one are dropped early.
                if (row.getRowNum() == 0 || kodex == null) {
                    continue;
                }
                MasseBaufortschritt m = new MasseBaufortschritt();
                // Factors stay as text in the form getString produces, e.g. a numeric 2.5 as
                // "2,5".
                m.setA(getString(row, aCol));
                m.setB(getString(row, bCol));
                m.setC(getString(row, cCol));
                m.setD(getString(row, dCol));
                m.setE(getString(row, eCol));
                m.setF(getString(row, fCol));
                addBeschreibung(m, "de", getString(row, beschreibungDeCol));
                addBeschreibung(m, "it", getString(row, beschreibungItCol));
                // The check runs before the date is set, so a row that has only a Kodex and a date
                // is still skipped.
                if (MassenUtil.isAllUnset(m)) {
                    continue;
                }
                m.setDatum(TimeUtil.toXMLGregorianCalendar(getDate(row, datumCol)));
                // Any non-blank Neupreis cell counts, whether "*" or a TRUE boolean; FALSE reads
                // as null and so means no Neupreis.
                LeistungPositionUtil.LeistungUID luid = new LeistungPositionUtil.LeistungUID(kodex, null,
                        getString(row, neupreisCol) != null, getString(row, arbeitskategorieCol));
                // Several rows with the same key collect in one list, in sheet order.
                massen.computeIfAbsent(luid, k -> new ArrayList<>()).add(m);
            }
        }
        return massen;
    }

    private static void addBeschreibung(Masse m, String lang, String text) {
        // getString has already turned blank text into null, so no empty description is ever
        // added.
        if (text != null) {
            LanguageString ls = new LanguageString();
            ls.setLang(lang);
            ls.setValue(text);
            m.getBeschreibung().add(ls);
        }
    }

    /** The cell as text, numbers with a decimal comma; null for a blank or missing cell. */
    private static String getString(Row row, int col) {
        // A negative index means the column is not mapped; a missing cell reads the same as a
        // blank one.
        Cell cell = col < 0 ? null : row.getCell(col);
        if (cell == null) {
            return null;
        }
        // For a formula, the last calculated value is used; the formula is not evaluated here.
        CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        String s = switch (type) {
            // Example: 2.50 becomes "2,5", and 100.0 becomes "100", because toPlainString avoids
            // the "1E+2" form that stripTrailingZeros alone would produce.
            case NUMERIC -> BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString().replace('.', ',');
            case STRING -> cell.getStringCellValue();
            // TRUE becomes "*", the same mark the export writes for a Neupreis; FALSE counts as
            // blank.
            case BOOLEAN -> cell.getBooleanCellValue() ? "*" : null;
            default -> null;
        };
        // Surrounding whitespace is trimmed, and text made only of whitespace counts as blank.
        return s == null || s.isBlank() ? null : s.trim();
    }

    /** A date cell, or a text dd.MM.yyyy or yyyy-MM-dd; null otherwise. */
    private static LocalDate getDate(Row row, int col) {
        Cell cell = col < 0 ? null : row.getCell(col);
        // Any numeric cell is read as an Excel date serial, whatever its display format.
        if (cell != null && cell.getCellType() == CellType.NUMERIC) {
            return cell.getLocalDateTimeCellValue().toLocalDate();
        }
        String s = getString(row, col);
        // The two text forms are tried in order, and the first that parses wins.
        for (DateTimeFormatter formatter : new DateTimeFormatter[] { DATUM, DateTimeFormatter.ISO_LOCAL_DATE }) {
            try {
                // When the text is null, the first pass returns null without parsing anything.
                return s == null ? null : LocalDate.parse(s, formatter);
            } catch (DateTimeParseException e) {
                // try the next form
            }
        }
        return null;
    }

    private static final DateTimeFormatter DATUM = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    /**
     * Exports the Abrechnung from..to as an Excel form to a file the user picks; vorlage = empty
     * template. lang is "de" or "it". The save dialog shows on the FX thread.
     */
    public static void exportAbrechnung(Project project, LocalDate from, LocalDate to, boolean vorlage, String lang) throws IOException {
        // A cancelled dialog exports nothing.
        File file = FileChooserUtil.showSaveDialog(FileChooserUtil.getFileChooserExcel(null), null);
        if (file != null) {
            exportAbrechnung(file, project, from, to, vorlage, lang);
        }
    }

    /**
     * The form importAbrechnung0 reads with its default columns: Kodex, Neupreis ("*"), short text,
     * unit, Arbeitskategorie, Datum, description de and it, A–F, quantity. One row per billing
     * quantity line dated from..to (subtotal lines left out); a template has one row per end
     * position instead, dated {@code from}, to be filled in.
     */
    static void exportAbrechnung(File file, Project project, LocalDate from, LocalDate to, boolean vorlage, String lang) throws IOException {
        // Any language other than "it" gets the German sheet name and headers.
        boolean it = "it".equals(lang);
        Map<String, LeistungPosition> leaves = new LinkedHashMap<>();
        // Project positions are added before Bauteil positions, so with a repeated Kodex the
        // project's position is the one kept.
        addLeaves(leaves, project.getLeistung(), null, "");
        project.getBauteil().forEach(bt -> addLeaves(leaves, bt.getLeistung(), null, ""));
        if (project.getAbrechnung() != null) {
            // Neupreis keys get a "*" prefix so that a Neupreis never replaces an ordinary
            // position with the same Kodex.
            addLeaves(leaves, project.getAbrechnung().getNeupreis(), null, "*");
        }
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            Sheet sheet = wb.createSheet(it ? "Contabilità" : "Abrechnung");
            CellStyle dateStyle = wb.createCellStyle();
            // Dates are written as real date cells with this display format, which getDate reads
            // back through its numeric branch.
            dateStyle.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("dd.mm.yyyy"));
            // There are 15 headers for columns 0 to 14, matching the indexes that addAbrechnungRow
            // writes.
            List<String> headers = it
                    ? List.of("Codice", "NP", "Descrizione breve", "Unità", "Categoria", "Data", "Descrizione (de)", "Descrizione (it)", "A", "B", "C", "D", "E", "F", "=")
                    : List.of("Kodex", "NP", "Kurztext", "Einheit", "Arbeitskategorie", "Datum", "Beschreibung (de)", "Beschreibung (it)", "A", "B", "C", "D", "E", "F", "=");
            Row header = sheet.createRow(0);
            for (int i = 0; i < headers.size(); i++) {
                header.createCell(i).setCellValue(headers.get(i));
            }
            if (vorlage) {
                for (Map.Entry<String, LeistungPosition> e : leaves.entrySet()) {
                    LeistungPosition lp = e.getValue();
                    MasseBaufortschritt m = new MasseBaufortschritt();
                    m.setDatum(TimeUtil.toXMLGregorianCalendar(from));
                    // The "*" is stripped so the Kodex column holds the bare Kodex, while the NP
                    // column carries the Neupreis flag.
                    addAbrechnungRow(sheet, dateStyle, e.getKey().replaceFirst("^\\*", ""), lp.isNeupreis(), lp,
                            lp.getArbeitskategorie(), m, lang);
                }
            } else if (project.getAbrechnung() != null) {
                for (MassbuchPosition mp : project.getAbrechnung().getMassbuch()) {
                    // A Neupreis line uses its "*" entry when one exists and otherwise falls back
                    // to the plain Kodex; e.g. Neupreis "03.01" tries "*03.01" first. lp is null
                    // when neither exists, and the row then has no short text or unit.
                    LeistungPosition lp = leaves.get((mp.isNeupreis() && leaves.containsKey("*" + mp.getLeistungId()) ? "*" : "") + mp.getLeistungId());
                    for (MasseBaufortschritt m : mp.getMasseBaufortschritt()) {
                        // Only lines inside from..to according to AbrechnungUtil.isInRange are
                        // exported, and a null subtotal flag counts as "not a subtotal".
                        if (AbrechnungUtil.isInRange(m, from, to) && !Boolean.TRUE.equals(m.isZwischensumme())) {
                            addAbrechnungRow(sheet, dateStyle, mp.getLeistungId(), mp.isNeupreis(), lp, mp.getArbeitskategorie(), m, lang);
                        }
                    }
                }
            }
            // The output file is opened only once the workbook is complete.
            try (OutputStream os = new FileOutputStream(file)) {
                wb.write(os);
            }
        }
    }

    /** End positions by composed Kodex, the key prefixed with {@code prefix}; the first of a Kodex wins. */
    private static void addLeaves(Map<String, LeistungPosition> leaves, List<LeistungPosition> leistungen, String parentId, String prefix) {
        for (LeistungPosition lp : leistungen) {
            // Example: child "02" under "01" gets the id "01.02", stored as "*01.02" when the
            // prefix is "*".
            String id = parentId == null ? lp.getId() : parentId + "." + lp.getId();
            // Only positions without children are stored, but the recursion still descends into
            // every position.
            if (lp.getLeistung().isEmpty()) {
                leaves.putIfAbsent(prefix + id, lp);
            }
            addLeaves(leaves, lp.getLeistung(), id, prefix);
        }
    }

    private static void addAbrechnungRow(Sheet sheet, CellStyle dateStyle, String kodex, boolean neupreis, LeistungPosition lp,
            String arbeitskategorie, MasseBaufortschritt m, String lang) {
        // Appends after the last row, so the first data row lands at row 1 under the header.
        Row row = sheet.createRow(sheet.getLastRowNum() + 1);
        row.createCell(0).setCellValue(kodex);
        // Writes "*" or empty text, which importAbrechnung0 reads back as Neupreis or not.
        row.createCell(1).setCellValue(neupreis ? "*" : "");
        if (lp != null) {
            Position.Beschreibung b = LanguageStringUtil.retrieveBeschreibung(lp.getBeschreibung(), lang);
            row.createCell(2).setCellValue(b == null ? "" : b.getKurztext());
            Masseinheit.Beschreibung me = lp.getMasseinheit() == null ? null : lp.getMasseinheit().getBeschreibung().stream()
                    .filter(x -> lang.equals(x.getLang())).findFirst().orElse(null);
            row.createCell(3).setCellValue(me == null ? "" : me.getValue());
        }
        row.createCell(4).setCellValue(arbeitskategorie == null ? "" : arbeitskategorie);
        LocalDate datum = TimeUtil.toLocalDate(m.getDatum());
        if (datum != null) {
            Cell cell = row.createCell(5);
            cell.setCellValue(datum);
            cell.setCellStyle(dateStyle);
        }
        for (LanguageString ls : m.getBeschreibung()) {
            // Any language other than "it" goes to column 6; a second entry for the same column
            // replaces the first.
            row.createCell("it".equals(ls.getLang()) ? 7 : 6).setCellValue(ls.getValue());
        }
        // A to F land in columns 8 to 13 as the stored text.
        String[] factors = { m.getA(), m.getB(), m.getC(), m.getD(), m.getE(), m.getF() };
        for (int i = 0; i < factors.length; i++) {
            if (factors[i] != null) {
                row.createCell(8 + i).setCellValue(factors[i]);
            }
        }
        // The computed quantity goes to column 14; importAbrechnung0 takes no column for it and
        // reads only the factors.
        BigDecimal masse = MassenUtil.getMasse(m, null);
        if (masse != null) {
            row.createCell(14).setCellValue(masse.doubleValue());
        }
    }

    /**
     * Reads an Anlage C1 file; ids may be dotted. The first sheet, a header row, then A Kodex, B short text, C long
     * text, D unit, E quantity, F unit price; the texts serve both languages.
     */
    public static List<LeistungPosition> importAnlageC1(File f) throws IOException {
        // The stream is closed once ExcelRpv has read the workbook.
        try (FileInputStream fis = new FileInputStream(f)) {
            return ExcelRpv.importLeistungenComposed(fis, 0, 1, 0, ExcelRpv.PositionSortierung.KODEX, -1, -1,
                    1, 1, 2, 2, 3, 3, 5, -1, -1, List.of(), 4, -1, -1, -1, -1, -1);
        }
    }

    /** Reads the German and the Italian Anlage C1 file of the same positions; the Italian texts go to the same Kodex. */
    public static List<LeistungPosition> importAnlageC1(File fDe, File fIt) throws IOException {
        // The German file supplies the positions; the Italian file only contributes texts.
        List<LeistungPosition> leistungen = importAnlageC1(fDe);
        Map<String, LeistungPosition> italian = new HashMap<>();
        // Keyed by getId; if an id repeats in the Italian file, the last one wins.
        importAnlageC1(fIt).forEach(lp -> italian.put(lp.getId(), lp));
        for (LeistungPosition lp : leistungen) {
            // Italian texts read from the German file are removed first, so only texts from the
            // Italian file remain.
            lp.getBeschreibung().removeIf(b -> "it".equals(b.getLang()));
            if (lp.getMasseinheit() != null) {
                lp.getMasseinheit().getBeschreibung().removeIf(b -> "it".equals(b.getLang()));
            }
            // A position missing from the Italian file ends up with no Italian texts.
            LeistungPosition it = italian.get(lp.getId());
            if (it != null) {
                it.getBeschreibung().stream().filter(b -> "it".equals(b.getLang())).forEach(lp.getBeschreibung()::add);
                // The Italian unit text is added only when both positions have a unit; a German
                // position without one gets none.
                if (it.getMasseinheit() != null && lp.getMasseinheit() != null) {
                    it.getMasseinheit().getBeschreibung().stream().filter(b -> "it".equals(b.getLang()))
                            .forEach(lp.getMasseinheit().getBeschreibung()::add);
                }
            }
        }
        return leistungen;
    }
}
