package eu.beltelix.myava.forms;

import eu.beltelix.myava.beans.Leistung3;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.MasseBaufortschritt;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.LeistungPositionUtil;
import eu.beltelix.myava.util.rpv.ExcelRpv;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.BorderStyle;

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
        throw new UnsupportedOperationException("not written yet");
    }

    /** Options styled for a row of the given outline level. */
    public static ExcelDataCell.Options.Builder newInstanceOptionsBuilder(int level) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Options styled for the row of a position: by its level and whether it is a leaf. */
    public static ExcelDataCell.Options.Builder newInstanceOptionsBuilder(Leistung3 leistung) {
        throw new UnsupportedOperationException("not written yet");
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

    /**
     * Reads an Anlage C1 file; ids may be dotted. The first sheet, a header row, then A Kodex, B short text, C long
     * text, D unit, E quantity, F unit price; the texts serve both languages.
     */
    public static List<LeistungPosition> importAnlageC1(File f) throws IOException {
        try (FileInputStream fis = new FileInputStream(f)) {
            return ExcelRpv.importLeistungenComposed(fis, 0, 1, 0, ExcelRpv.PositionSortierung.KODEX, -1, -1,
                    1, 1, 2, 2, 3, 3, 5, -1, -1, List.of(), 4, -1, -1, -1, -1, -1);
        }
    }

    /** Reads the German and the Italian Anlage C1 file of the same positions; the Italian texts go to the same Kodex. */
    public static List<LeistungPosition> importAnlageC1(File fDe, File fIt) throws IOException {
        List<LeistungPosition> leistungen = importAnlageC1(fDe);
        Map<String, LeistungPosition> italian = new HashMap<>();
        importAnlageC1(fIt).forEach(lp -> italian.put(lp.getId(), lp));
        for (LeistungPosition lp : leistungen) {
            lp.getBeschreibung().removeIf(b -> "it".equals(b.getLang()));
            if (lp.getMasseinheit() != null) {
                lp.getMasseinheit().getBeschreibung().removeIf(b -> "it".equals(b.getLang()));
            }
            LeistungPosition it = italian.get(lp.getId());
            if (it != null) {
                it.getBeschreibung().stream().filter(b -> "it".equals(b.getLang())).forEach(lp.getBeschreibung()::add);
                if (it.getMasseinheit() != null && lp.getMasseinheit() != null) {
                    it.getMasseinheit().getBeschreibung().stream().filter(b -> "it".equals(b.getLang()))
                            .forEach(lp.getMasseinheit().getBeschreibung()::add);
                }
            }
        }
        return leistungen;
    }
}
