package eu.beltelix.myava.util.rpv;

import eu.beltelix.myava.project._2017.Gruppe;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.project._2017.Project;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Excel import of Leistungen and Massen: guesses the header row and columns of a sheet and
 * reads the rows below it. The guess methods return -1 when nothing fits.
 */
public class ExcelRpv {

    /** Order in which the imported positions are arranged. */
    public enum PositionSortierung {
        KODEX
    }

    public static int guessRowDescription(XSSFWorkbook workbook, int sheet) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int guessColumnKodex(XSSFWorkbook workbook, int sheet, int headerRow) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int guessColumnKurzbeschreibungDe(XSSFWorkbook workbook, int sheet, int headerRow) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int guessColumnKurzbeschreibungIt(XSSFWorkbook workbook, int sheet, int headerRow) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int guessColumnLangtextDe(XSSFWorkbook workbook, int sheet, int headerRow) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int guessColumnLangtextIt(XSSFWorkbook workbook, int sheet, int headerRow) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int guessColumnEinheitspreis(XSSFWorkbook workbook, int sheet, int headerRow) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int guessColumnEinheitspreisDelta(XSSFWorkbook workbook, int sheet, int headerRow) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int guessColumnEinheitDe(XSSFWorkbook workbook, int sheet, int headerRow) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int guessColumnEinheitIt(XSSFWorkbook workbook, int sheet, int headerRow) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int guessColumnNeupreis(XSSFWorkbook workbook, int sheet, int headerRow) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int guessColumnEventual(XSSFWorkbook workbook, int sheet, int headerRow) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int guessColumnMasseA(XSSFWorkbook workbook, int sheet, int headerRow) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int guessColumnMasseB(XSSFWorkbook workbook, int sheet, int headerRow) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int guessColumnMasseC(XSSFWorkbook workbook, int sheet, int headerRow) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int guessColumnMasseD(XSSFWorkbook workbook, int sheet, int headerRow) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int guessColumnMasseE(XSSFWorkbook workbook, int sheet, int headerRow) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int guessColumnMasseF(XSSFWorkbook workbook, int sheet, int headerRow) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Reads the positions of a sheet as a flat list with dotted ids. */
    public static List<LeistungPosition> importLeistungenComposed(InputStream is, int sheet, int datenAbZeile,
            int kodexCol, PositionSortierung positionSortierung, int neupreisCol, int eventualCol,
            int kurzbeschreibungDeCol, int kurzbeschreibungItCol, int langtextDeCol, int langtextItCol,
            int einheitDeCol, int einheitItCol, int einheitspreisCol, int einheitspreisDeltaCol,
            int gruppeCol, List<Gruppe> gruppen,
            int masseACol, int masseBCol, int masseCCol, int masseDCol, int masseECol, int masseFCol) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Reads the quantity lines of a sheet, keyed by Kodex. */
    public static Map<String, List<Masse>> importMassen(InputStream is, int sheet, int datenAbZeile, int kodexCol,
            int teilabschnittCol, int kurzbeschreibungDeCol, int kurzbeschreibungItCol,
            int masseACol, int masseBCol, int masseCCol, int masseDCol, int masseECol, int masseFCol) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Adds the quantity lines to the project's positions; returns the Kodex values not found. */
    public static List<String> addMassenAndAlignTeilabschnitte(Map<String, List<Masse>> massen, Project project) {
        throw new UnsupportedOperationException("not written yet");
    }
}
