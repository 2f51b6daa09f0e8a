/*
 * Reads quantity rows from the first sheet of an ArchVision Excel workbook and reconciles them
 * with the project's quantity lines through the shared XCAImporter comparison. importMassen yields
 * ArchVisionLine objects; updateProject hands them to XCAImporter.updateProject with the row id as
 * key and tariffa as Kodex, and gathers the deleted, changed and new rows into an
 * ArchVisionUpdateResult. Quantity lines made here are recognised on later imports by the "AV:"
 * prefix of their bimId.
 */
package eu.beltelix.myava.util.bim.archvision;

import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.project._2017.RichtpreisVerzeichnis;
import eu.beltelix.myava.serdes.RPVSerDes;
import eu.beltelix.myava.util.LanguageStringUtil;
import eu.beltelix.myava.util.bim.xca.XCAImporter;
import eu.beltelix.myava.util.rpv.ExcelRpv;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Import of quantities from BIM ArchVision Excel files into a project.
 */
public class ArchVisionImporter {

    /** Changes found by updateProject, keyed by ArchVision id. */
    public static class ArchVisionUpdateResult {
        /**
         * Marked quantity lines of ids the file no longer holds, per id.
         */
        public Map<String, List<Masse>> archvisionIdsDeleted = new LinkedHashMap<>();
        /**
         * Changes per id; an id has several when it appears on several rows.
         */
        public Map<String, List<ArchVisionChange>> archvisionIdsUpdated = new LinkedHashMap<>();
        /**
         * Rows that found no marked quantity line, in file order.
         */
        public List<ArchVisionLine> archvisionIdsNew = new ArrayList<>();
    }

    /** A quantity that changes from m1 to m2 because of avLine. */
    public static class ArchVisionChange {
        public ArchVisionLine avLine;
        public Masse m1;
        public Masse m2;
    }

    /** Marks the quantity lines this import made (Masse.bimId = prefix + ArchVision id). */
    static final String PREFIX = "AV:";

    /**
     * Reads the first sheet of an ArchVision Excel file: a header row, then A id, B tariffa (the Kodex), C
     * descrizione, D–F the factors A–C of the quantity; rows without id or tariffa are skipped.
     */
    public static List<ArchVisionLine> importMassen(InputStream is) throws IOException {
        List<ArchVisionLine> lines = new ArrayList<>();
        // Both the stream and the workbook are closed when reading ends, also on error.
        try (is; XSSFWorkbook workbook = new XSSFWorkbook(is)) {
            Sheet sheet = workbook.getSheetAt(0);
            // Row 0 is the header; the bound is inclusive because getLastRowNum is the index of
            // the last row.
            for (int r = 1; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                ArchVisionLine line = new ArchVisionLine();
                line.id = ExcelRpv.text(row, 0);
                line.tariffa = ExcelRpv.text(row, 1);
                if (line.id == null || line.tariffa == null) {
                    continue;
                }
                line.quantita = new Masse();
                String descrizione = ExcelRpv.text(row, 2);
                if (descrizione != null) {
                    // The single description cell fills both the German and the Italian text.
                    for (String lang : List.of("de", "it")) {
                        LanguageStringUtil.retrieveOrInitLanguageString(line.quantita.getBeschreibung(), lang).setValue(descrizione);
                    }
                }
                line.quantita.setA(ExcelRpv.text(row, 3));
                line.quantita.setB(ExcelRpv.text(row, 4));
                line.quantita.setC(ExcelRpv.text(row, 5));
                lines.add(line);
            }
        }
        return lines;
    }

    /** Compares the lines with the project's quantities and, when apply is true, updates the project. */
    public static ArchVisionUpdateResult updateProject(Project project, List<ArchVisionLine> avLines, List<RichtpreisVerzeichnis> rpvs,
            boolean newPositionForEachMasse, boolean apply) {
        ArchVisionUpdateResult result = new ArchVisionUpdateResult();
        // Each match receives the Masse returned by RPVSerDes.deepCopyJAXB for the row's quantita;
        // that result is what gets the bimId and goes into the project.
        XCAImporter.updateProject(project, avLines, l -> l.id, l -> l.tariffa, l -> RPVSerDes.deepCopyJAXB(l.quantita), PREFIX, rpvs,
                newPositionForEachMasse, apply, result.archvisionIdsDeleted, (l, m1, m2) -> {
                    ArchVisionChange change = new ArchVisionChange();
                    change.avLine = l;
                    change.m1 = m1;
                    change.m2 = m2;
                    result.archvisionIdsUpdated.computeIfAbsent(l.id, k -> new ArrayList<>()).add(change);
                }, result.archvisionIdsNew);
        return result;
    }
}
