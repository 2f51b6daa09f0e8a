/*
 * Imports Leistungen and Massen from an Excel sheet with Apache POI in two stages: the guess
 * methods inspect a header row to propose column indices, and the import methods take those
 * indices (or -1 for an absent column) and read the rows below. All cell access goes through text,
 * so decimal, flag, masse and the matching helpers share one rule: an empty, blank or missing
 * cell, or a negative column, reads as null. importLeistungenComposed builds positions directly,
 * while importMassen only collects quantity lines by Kodex, which addMassenAndAlignTeilabschnitte
 * must then attach to an existing project.
 */
package eu.beltelix.myava.util.rpv;

import eu.beltelix.myava.javafx.util.converter.MyBigDecimalStringConverter;
import eu.beltelix.myava.project._2017.Gruppe;
import eu.beltelix.myava.project._2017.Information;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.project._2017.Masseinheit;
import eu.beltelix.myava.project._2017.Position;
import eu.beltelix.myava.project._2017.PositionGruppe;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.LanguageStringUtil;
import eu.beltelix.myava.util.ProjectUtil;
import eu.beltelix.myava.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.NumberToTextConverter;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Excel import of Leistungen and Massen: guesses the header row and columns of a sheet and
 * reads the rows below it. The guess methods return -1 when nothing fits.
 */
public class ExcelRpv {

    /** Order in which the imported positions are arranged. */
    public enum PositionSortierung {
        /**
         * The only sort mode; with it the result is sorted by id, while a null mode keeps the
         * order in which each Kodex first appears in the sheet.
         */
        KODEX
    }

    /** Words of a header cell that name a column. */
    private static final List<String> KODEX = List.of("kodex", "code", "codice", "pos", "nr", "id");
    private static final List<String> KURZ = List.of("kurz", "breve", "stichwort", "beschreibung", "descrizione", "bezeichnung");
    private static final List<String> LANG = List.of("lang", "estes", "dettagli");
    private static final List<String> EINHEIT = List.of("einheit", "unità", "unita", "um", "me", "udm");
    private static final List<String> PREIS = List.of("preis", "prezzo", "ep", "pu");
    /**
     * DE and IT are matched as whole tokens, and guessLanguage also uses them to recognise a
     * header that carries no language mark at all.
     */
    private static final List<String> DE = List.of("de", "deutsch", "tedesco", "dt");
    private static final List<String> IT = List.of("it", "italienisch", "italiano", "ital");

    /** The first of the top 20 rows with a cell naming the Kodex and one naming a text; -1 if none. */
    public static int guessRowDescription(XSSFWorkbook workbook, int sheet) {
        Sheet s = workbook.getSheetAt(sheet);
        // The r >= 0 guard ends the loop at once when the sheet reports a negative first row, and
        // a missing row reads as null, which findColumn treats as no match.
        for (int r = s.getFirstRowNum(); r >= 0 && r <= Math.min(s.getLastRowNum(), 20); r++) {
            // Both words must be in the same row, e.g. "Pos | Beschreibung | Preis" qualifies
            // because "pos" is a token and "beschreibung" a substring.
            if (findColumn(s.getRow(r), KODEX, null, null) >= 0 && findColumn(s.getRow(r), KURZ, null, null) >= 0) {
                return r;
            }
        }
        return -1;
    }

    public static int guessColumnKodex(XSSFWorkbook workbook, int sheet, int headerRow) {
        return guess(workbook, sheet, headerRow, KODEX, null, null);
    }

    public static int guessColumnKurzbeschreibungDe(XSSFWorkbook workbook, int sheet, int headerRow) {
        // LANG is excluded so that a header such as "Langbeschreibung DE", which also contains
        // "beschreibung", is left to the Langtext guess.
        return guessLanguage(workbook, sheet, headerRow, KURZ, LANG, DE);
    }

    public static int guessColumnKurzbeschreibungIt(XSSFWorkbook workbook, int sheet, int headerRow) {
        return guessLanguage(workbook, sheet, headerRow, KURZ, LANG, IT);
    }

    public static int guessColumnLangtextDe(XSSFWorkbook workbook, int sheet, int headerRow) {
        // Headers such as "Descrizione breve IT" are excluded here, while "Descrizione estesa IT"
        // matches through the substring "estes".
        return guessLanguage(workbook, sheet, headerRow, LANG, List.of("kurz", "breve"), DE);
    }

    public static int guessColumnLangtextIt(XSSFWorkbook workbook, int sheet, int headerRow) {
        return guessLanguage(workbook, sheet, headerRow, LANG, List.of("kurz", "breve"), IT);
    }

    public static int guessColumnEinheitspreis(XSSFWorkbook workbook, int sheet, int headerRow) {
        // The exclusions keep headers such as "Preis neu", "Prezzo nuovo" or "EP Delta" for the
        // other price guesses; "neu" is short, so it only excludes when it stands as its own
        // token.
        return guess(workbook, sheet, headerRow, PREIS, List.of("delta", "neu", "nuovo"), null);
    }

    public static int guessColumnEinheitspreisDelta(XSSFWorkbook workbook, int sheet, int headerRow) {
        return guess(workbook, sheet, headerRow, List.of("delta"), null, null);
    }

    public static int guessColumnEinheitDe(XSSFWorkbook workbook, int sheet, int headerRow) {
        // PREIS is excluded because "Einheitspreis" contains "einheit" and would otherwise be
        // taken as the unit column.
        return guessLanguage(workbook, sheet, headerRow, EINHEIT, PREIS, DE);
    }

    public static int guessColumnEinheitIt(XSSFWorkbook workbook, int sheet, int headerRow) {
        return guessLanguage(workbook, sheet, headerRow, EINHEIT, PREIS, IT);
    }

    public static int guessColumnNeupreis(XSSFWorkbook workbook, int sheet, int headerRow) {
        // "*" survives tokenising, so a header cell holding just "*" matches as a whole token.
        return guess(workbook, sheet, headerRow, List.of("neupreis", "sternchen", "nuovo prezzo", "asterisco", "*"), null, null);
    }

    public static int guessColumnEventual(XSSFWorkbook workbook, int sheet, int headerRow) {
        return guess(workbook, sheet, headerRow, List.of("eventual"), null, null);
    }

    public static int guessColumnMasseA(XSSFWorkbook workbook, int sheet, int headerRow) {
        return guessFactor(workbook, sheet, headerRow, "a");
    }

    public static int guessColumnMasseB(XSSFWorkbook workbook, int sheet, int headerRow) {
        return guessFactor(workbook, sheet, headerRow, "b");
    }

    public static int guessColumnMasseC(XSSFWorkbook workbook, int sheet, int headerRow) {
        return guessFactor(workbook, sheet, headerRow, "c");
    }

    public static int guessColumnMasseD(XSSFWorkbook workbook, int sheet, int headerRow) {
        return guessFactor(workbook, sheet, headerRow, "d");
    }

    public static int guessColumnMasseE(XSSFWorkbook workbook, int sheet, int headerRow) {
        return guessFactor(workbook, sheet, headerRow, "e");
    }

    public static int guessColumnMasseF(XSSFWorkbook workbook, int sheet, int headerRow) {
        return guessFactor(workbook, sheet, headerRow, "f");
    }

    private static int guess(XSSFWorkbook workbook, int sheet, int headerRow, List<String> words, List<String> not, List<String> language) {
        // A negative headerRow, as returned by a failed guessRowDescription, yields -1 without
        // touching the sheet.
        return headerRow < 0 ? -1 : findColumn(workbook.getSheetAt(sheet).getRow(headerRow), words, not, language);
    }

    /** A column marked with the language, else one with no language mark. */
    private static int guessLanguage(XSSFWorkbook workbook, int sheet, int headerRow, List<String> words, List<String> not, List<String> language) {
        int col = guess(workbook, sheet, headerRow, words, not, language);
        // Fallback runs only when no column carries the language mark; it takes the first matching
        // column whose tokens contain neither a DE nor an IT mark, so for IT with headers
        // "Kurztext DE" and "Kurztext" it returns the second.
        if (col < 0 && headerRow >= 0) {
            Row row = workbook.getSheetAt(sheet).getRow(headerRow);
            // getLastCellNum is one past the last cell index, or -1 for a row without cells, which
            // skips the loop.
            for (int c = 0; row != null && c < row.getLastCellNum(); c++) {
                List<String> tokens = tokens(text(row, c));
                if (matches(row, c, words, not, null) && tokens.stream().noneMatch(t -> DE.contains(t) || IT.contains(t))) {
                    return c;
                }
            }
        }
        return col;
    }

    /** A factor column is headed by its letter alone (or "Masse A", "Faktor A"). */
    private static int guessFactor(XSSFWorkbook workbook, int sheet, int headerRow, String letter) {
        Row row = headerRow < 0 ? null : workbook.getSheetAt(sheet).getRow(headerRow);
        for (int c = 0; row != null && c < row.getLastCellNum(); c++) {
            List<String> tokens = tokens(text(row, c));
            // At most two tokens, the last being the letter: "A", "Masse A" and "Faktor a" match,
            // "Masse A neu" does not; the first such column wins.
            if (!tokens.isEmpty() && tokens.getLast().equals(letter) && tokens.size() <= 2) {
                return c;
            }
        }
        return -1;
    }

    private static int findColumn(Row row, List<String> words, List<String> not, List<String> language) {
        for (int c = 0; row != null && c < row.getLastCellNum(); c++) {
            if (matches(row, c, words, not, language)) {
                return c;
            }
        }
        return -1;
    }

    /** Header text containing one of the words (or being one of the short ones), none of not, and a token of the language. */
    private static boolean matches(Row row, int col, List<String> words, List<String> not, List<String> language) {
        String text = text(row, col);
        if (text == null) {
            return false;
        }
        String lower = text.toLowerCase(Locale.ROOT);
        List<String> tokens = tokens(text);
        // Words of up to three letters must be whole tokens, so "um" does not hit "Summe"; longer
        // words match anywhere, so "preis" hits "Einheitspreis".
        boolean word = words.stream().anyMatch(w -> w.length() <= 3 ? tokens.contains(w) || lower.equals(w) : lower.contains(w));
        boolean excluded = not != null && not.stream().anyMatch(w -> w.length() <= 3 ? tokens.contains(w) : lower.contains(w));
        // The language needs a token of its list, e.g. "Kurztext (DE)" gives tokens kurztext and
        // de.
        return word && !excluded && (language == null || tokens.stream().anyMatch(language::contains));
    }

    private static List<String> tokens(String text) {
        return text == null ? List.of()
                : Arrays.stream(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}*]+")).filter(t -> !t.isEmpty()).toList();
    }

    /** The cell as text: numbers without a locale's separators, formulas by their last value; null when empty. */
    public static String text(Row row, int col) {
        Cell cell = row == null || col < 0 ? null : row.getCell(col);
        if (cell == null) {
            return null;
        }
        // Formulas are not evaluated; the type and value stored with the cell are used.
        CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        String s = switch (type) {
            // Date-formatted numbers become ISO dates; other numbers take Excel's own shortest
            // text, and toPlainString avoids exponents, e.g. 100 stays "100" even though
            // stripTrailingZeros gives 1E+2.
            case NUMERIC -> DateUtil.isCellDateFormatted(cell) ? cell.getLocalDateTimeCellValue().toLocalDate().toString()
                    : new BigDecimal(NumberToTextConverter.toText(cell.getNumericCellValue())).stripTrailingZeros().toPlainString();
            case STRING -> cell.getStringCellValue();
            case BOOLEAN -> String.valueOf(cell.getBooleanCellValue());
            default -> null;
        };
        // Whitespace-only text counts as empty, so callers see null for it just as for a missing
        // cell.
        return s == null || s.isBlank() ? null : s.trim();
    }

    /** A number of a cell; a text with a decimal comma is read too. */
    static BigDecimal decimal(Row row, int col) {
        String s = text(row, col);
        // Euro signs and spaces are removed before conversion, e.g. "1 250,00 €" is passed on as
        // "1250,00"; an empty cell gives null.
        return s == null ? null : new MyBigDecimalStringConverter().fromString(s.replace("€", "").replace(" ", ""));
    }

    /** A flag cell: "*", "x", "1", "ja", "si", "true" and the like. */
    static boolean flag(Row row, int col) {
        String s = text(row, col);
        // The whole trimmed text must equal one of the entries, ignoring case; a numeric 1
        // qualifies because text renders it as "1", and a boolean TRUE as "true".
        return s != null && List.of("*", "x", "1", "ja", "j", "si", "sì", "s", "yes", "y", "true", "wahr", "vero")
                .contains(s.toLowerCase(Locale.ROOT));
    }

    /**
     * Reads the positions of a sheet as a flat list with dotted ids. Rows from datenAbZeile (0-based) with a Kodex
     * make a position; a row repeating a Kodex adds its quantity line to it. A group column holds the name of a value
     * of one of the groups; an unknown name becomes a new value of the first group.
     */
    public static List<LeistungPosition> importLeistungenComposed(InputStream is, int sheet, int datenAbZeile,
            int kodexCol, PositionSortierung positionSortierung, int neupreisCol, int eventualCol,
            int kurzbeschreibungDeCol, int kurzbeschreibungItCol, int langtextDeCol, int langtextItCol,
            int einheitDeCol, int einheitItCol, int einheitspreisCol, int einheitspreisDeltaCol,
            int gruppeCol, List<Gruppe> gruppen,
            int masseACol, int masseBCol, int masseCCol, int masseDCol, int masseECol, int masseFCol) throws IOException {
        // Keyed by the Kodex text exactly as read, keeping first-appearance order for the unsorted
        // result.
        Map<String, LeistungPosition> byKodex = new LinkedHashMap<>();
        // Both the caller's stream and the workbook are closed when reading ends, also on failure.
        try (is; XSSFWorkbook workbook = new XSSFWorkbook(is)) {
            Sheet s = workbook.getSheetAt(sheet);
            for (int r = Math.max(datenAbZeile, 0); r <= s.getLastRowNum(); r++) {
                Row row = s.getRow(r);
                // A row without Kodex is skipped, so a kodexCol of -1 imports nothing; any other
                // column of -1 just leaves its field unset or its flag false.
                String kodex = text(row, kodexCol);
                if (kodex == null) {
                    continue;
                }
                // Only the first row of a Kodex sets texts, prices, flags and group; later rows
                // with that Kodex only contribute a quantity line.
                LeistungPosition lp = byKodex.get(kodex);
                if (lp == null) {
                    lp = new LeistungPosition();
                    lp.setId(kodex);
                    lp.setNeupreis(flag(row, neupreisCol));
                    // Eventual is only ever set to true, so an unmarked row leaves the position's
                    // default in place.
                    if (flag(row, eventualCol)) {
                        lp.setEventualPosition(true);
                    }
                    setText(lp, "de", text(row, kurzbeschreibungDeCol), text(row, langtextDeCol), text(row, einheitDeCol));
                    setText(lp, "it", text(row, kurzbeschreibungItCol), text(row, langtextItCol), text(row, einheitItCol));
                    lp.setEinheitspreis(decimal(row, einheitspreisCol));
                    lp.setEinheitspreisDelta(decimal(row, einheitspreisDeltaCol));
                    String wertName = text(row, gruppeCol);
                    if (wertName != null) {
                        // May add a group or value to the caller's gruppen list, so that list is
                        // changed by the import.
                        setGruppe(lp, wertName, gruppen);
                    }
                    byKodex.put(kodex, lp);
                }
                // Runs for the first row of a Kodex too, so a single row can carry both the
                // position and its first quantity line.
                Masse m = masse(row, masseACol, masseBCol, masseCCol, masseDCol, masseECol, masseFCol);
                if (m != null) {
                    lp.getMasse().add(m);
                }
            }
        }
        List<LeistungPosition> result = new ArrayList<>(byKodex.values());
        if (positionSortierung == PositionSortierung.KODEX) {
            // a parent comes before its children
            result.sort((a, b) -> StringUtil.compare(a.getId(), b.getId(), true));
        }
        return result;
    }

    private static void setText(LeistungPosition lp, String lang, String kurz, String langtext, String einheit) {
        // A Beschreibung is created only when a short or long text exists; both are then written,
        // so a missing one is set to null.
        if (kurz != null || langtext != null) {
            Position.Beschreibung b = LanguageStringUtil.retrieveOrInitBeschreibung(lp.getBeschreibung(), lang);
            b.setKurztext(kurz);
            b.setLangtext(langtext);
        }
        if (einheit != null) {
            // The Masseinheit is created lazily so positions without a unit keep none.
            if (lp.getMasseinheit() == null) {
                lp.setMasseinheit(new Masseinheit());
            }
            LanguageStringUtil.retrieveOrInitMasseinheitBeschreibung(lp.getMasseinheit().getBeschreibung(), lang).setValue(einheit);
        }
    }

    private static void setGruppe(LeistungPosition lp, String wertName, List<Gruppe> gruppen) {
        // The first value with exactly this name, in any group, is used.
        for (Gruppe g : gruppen) {
            for (Gruppe.Wert w : g.getWert()) {
                if (wertName.equals(w.getName())) {
                    addGruppe(lp, g, w);
                    return;
                }
            }
        }
        // With no group yet, one named "Gruppe" is created to hold new values.
        if (gruppen.isEmpty()) {
            Gruppe g = ProjectUtil.createGruppe();
            g.setName("Gruppe");
            gruppen.add(g);
        }
        Gruppe.Wert w = ProjectUtil.createGruppeWert();
        w.setName(wertName);
        // New values always go into the first group; a later row with the same name finds this
        // value in the loop above, so it is not added twice.
        gruppen.getFirst().getWert().add(w);
        addGruppe(lp, gruppen.getFirst(), w);
    }

    /**
     * The position refers to group and value by their ids, not by the objects.
     */
    private static void addGruppe(LeistungPosition lp, Gruppe g, Gruppe.Wert w) {
        PositionGruppe pg = new PositionGruppe();
        pg.setRef(g.getId());
        pg.setWertRef(w.getId());
        lp.getGruppe().add(pg);
    }

    /** The quantity line of the factor columns; null when all are empty. */
    private static Masse masse(Row row, int... cols) {
        // cols must hold six indices, in the order A to F.
        Masse m = new Masse();
        String[] v = new String[6];
        for (int i = 0; i < 6; i++) {
            v[i] = text(row, cols[i]);
        }
        m.setA(v[0]);
        m.setB(v[1]);
        m.setC(v[2]);
        m.setD(v[3]);
        m.setE(v[4]);
        m.setF(v[5]);
        // Null when all six factors are empty, so rows holding only a Kodex or text add no
        // quantity line.
        return Arrays.stream(v).allMatch(x -> x == null) ? null : m;
    }

    /**
     * Reads the quantity lines of a sheet, keyed by Kodex. A Teilabschnitt column holds the name of the value; it is
     * matched by addMassenAndAlignTeilabschnitte.
     */
    public static Map<String, List<Masse>> importMassen(InputStream is, int sheet, int datenAbZeile, int kodexCol,
            int teilabschnittCol, int kurzbeschreibungDeCol, int kurzbeschreibungItCol,
            int masseACol, int masseBCol, int masseCCol, int masseDCol, int masseECol, int masseFCol) throws IOException {
        Map<String, List<Masse>> result = new LinkedHashMap<>();
        try (is; XSSFWorkbook workbook = new XSSFWorkbook(is)) {
            Sheet s = workbook.getSheetAt(sheet);
            for (int r = Math.max(datenAbZeile, 0); r <= s.getLastRowNum(); r++) {
                Row row = s.getRow(r);
                String kodex = text(row, kodexCol);
                Masse m = masse(row, masseACol, masseBCol, masseCCol, masseDCol, masseECol, masseFCol);
                // A row needs both a Kodex and at least one factor; anything else is skipped.
                if (kodex == null || m == null) {
                    continue;
                }
                // Stores the raw name for now; addMassenAndAlignTeilabschnitte replaces it with an
                // id.
                m.setTeilabschnitt(text(row, teilabschnittCol));
                for (String lang : List.of("de", "it")) {
                    // Each language reads its own column and writes only when the cell has text.
                    String t = text(row, "de".equals(lang) ? kurzbeschreibungDeCol : kurzbeschreibungItCol);
                    if (t != null) {
                        LanguageStringUtil.retrieveOrInitLanguageString(m.getBeschreibung(), lang).setValue(t);
                    }
                }
                // Lines of the same Kodex gather in sheet order, however far apart their rows are.
                result.computeIfAbsent(kodex, k -> new ArrayList<>()).add(m);
            }
        }
        return result;
    }

    /**
     * Adds the quantity lines to the project's positions (by dotted Kodex); a Teilabschnitt named in a line becomes
     * the id of the value of that name, which is added to the project's Teilabschnitte when new. Returns the Kodex
     * values not found.
     */
    public static List<String> addMassenAndAlignTeilabschnitte(Map<String, List<Masse>> massen, Project project) {
        List<String> notFound = new ArrayList<>();
        for (Map.Entry<String, List<Masse>> e : massen.entrySet()) {
            // The Kodex is split on dots, e.g. "01.02.003" is sought as 01, then 02 among its
            // children, then 003.
            LeistungPosition lp = find(project.getLeistung(), e.getKey().split("\\."), 0);
            if (lp == null) {
                // Lines of a Kodex that is not found are not added anywhere; only the Kodex is
                // reported.
                notFound.add(e.getKey());
                continue;
            }
            for (Masse m : e.getValue()) {
                if (m.getTeilabschnitt() != null) {
                    // Replaces the stored name with the id of a Teilabschnitt value, creating that
                    // value when needed.
                    m.setTeilabschnitt(teilabschnittId(ProjectUtil.getInformation(project), m.getTeilabschnitt()));
                }
                // Lines are appended, so lines already on the position stay and a repeated import
                // adds them again.
                lp.getMasse().add(m);
            }
        }
        return notFound;
    }

    private static LeistungPosition find(List<LeistungPosition> leistungen, String[] ids, int level) {
        for (LeistungPosition lp : leistungen) {
            if (ids[level].equals(lp.getId())) {
                // The first position with the id at this level decides; the search goes on only in
                // its children, and their result is returned as it is.
                return level == ids.length - 1 ? lp : find(lp.getLeistung(), ids, level + 1);
            }
        }
        return null;
    }

    private static String teilabschnittId(Information information, String name) {
        // The Teilabschnitt group is created on first use.
        if (information.getTeilabschnitt() == null) {
            information.setTeilabschnitt(new Gruppe());
        }
        for (Gruppe.Wert w : information.getTeilabschnitt().getWert()) {
            // Matching the id as well as the name lets a line that already holds an id resolve to
            // that same value.
            if (name.equals(w.getName()) || name.equals(w.getId())) {
                return w.getId();
            }
        }
        // An unknown name becomes a new value, whose id is the one createGruppeWert gives it.
        Gruppe.Wert w = ProjectUtil.createGruppeWert();
        w.setName(name);
        information.getTeilabschnitt().getWert().add(w);
        return w.getId();
    }
}
