/*
 * Round-trips the billing Excel form. project() builds position 01.02 with progress quantity
 * lines, exportAbrechnung writes them to a sheet, and importAbrechnung0 reads the sheet back into
 * lines grouped by LeistungUID. The tests cover the date-range filter, template mode, in which
 * rows are written for the user to fill in, and positions of other types whose lines must still
 * map to exactly one Massbuch entry. Every test writes into its own temporary directory.
 */
package eu.beltelix.myava.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.beltelix.myava.project._2017.LanguageString;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.LeistungTyp;
import eu.beltelix.myava.project._2017.MassbuchPosition;
import eu.beltelix.myava.project._2017.MasseBaufortschritt;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.LeistungPositionUtil;
import eu.beltelix.myava.util.MassbuchUtil;
import eu.beltelix.myava.util.TimeUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The billing Excel form: exported for a date range or as a template, read back by importAbrechnung0. */
class FormsManagerAbrechnungTest {

    /**
     * project() places one line on FROM, inside this range, and one on TO plus one day, just
     * outside it.
     */
    static final LocalDate FROM = LocalDate.of(2026, 3, 1);
    static final LocalDate TO = LocalDate.of(2026, 3, 31);

    @TempDir
    Path dir;

    /**
     * Every import passes the same fixed index arguments, so all tests rely on them matching the
     * layout that exportAbrechnung writes.
     */
    private static Map<LeistungPositionUtil.LeistungUID, List<MasseBaufortschritt>> importDefaultColumns(File f) throws Exception {
        return FormsManager.importAbrechnung0(f, 0, 1, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13);
    }

    /**
     * The position and its Massbuch entry share the flags Neupreis true and Arbeitskategorie OG1,
     * so the imported key can be matched against both. The entry's type is NACH_MASS.
     */
    private static Project project() {
        Project project = new Project();
        LeistungPosition category = new LeistungPosition();
        category.setId("01");
        LeistungPosition position = new LeistungPosition();
        position.setId("02");
        position.setNeupreis(true);
        position.setArbeitskategorie("OG1");
        category.getLeistung().add(position);
        project.getLeistung().add(category);
        project.setAbrechnung(new Project.Abrechnung());
        MassbuchPosition mp = new MassbuchPosition();
        mp.setLeistungId("01.02");
        mp.setNeupreis(true);
        mp.setArbeitskategorie("OG1");
        mp.setTyp(LeistungTyp.NACH_MASS);
        // Both lines get A = 2, B = "1,5+1" and an Italian description. Only their dates differ.
        for (LocalDate datum : List.of(FROM, TO.plusDays(1))) {
            MasseBaufortschritt m = new MasseBaufortschritt();
            m.setDatum(TimeUtil.toXMLGregorianCalendar(datum));
            m.setA("2");
            m.setB("1,5+1");
            LanguageString ls = new LanguageString();
            ls.setLang("it");
            ls.setValue("Piano terra");
            m.getBeschreibung().add(ls);
            mp.getMasseBaufortschritt().add(m);
        }
        project.getAbrechnung().getMassbuch().add(mp);
        return project;
    }

    @Test
    void rangeExportIsReadBackLineByLine() throws Exception {
        File f = dir.resolve("abrechnung.xlsx").toFile();
        // false asks for a range export rather than a template. "de" is the export language.
        FormsManager.exportAbrechnung(f, project(), FROM, TO, false, "de");
        Map<LeistungPositionUtil.LeistungUID, List<MasseBaufortschritt>> massen = importDefaultColumns(f);

        // The key is built from the id 01.02, a null type, Neupreis true and OG1, the same flags
        // that project() set.
        List<MasseBaufortschritt> lines = massen.get(new LeistungPositionUtil.LeistungUID("01.02", null, true, "OG1"));
        assertEquals(1, lines.size(), "only the line inside the range");
        MasseBaufortschritt m = lines.getFirst();
        assertEquals(FROM, TimeUtil.toLocalDate(m.getDatum()));
        // A and B come back as the original text, so "1,5+1" is kept as written and is not
        // evaluated.
        assertEquals(List.of("2", "1,5+1"), List.of(m.getA(), m.getB()));
        assertEquals("Piano terra", m.getBeschreibung().getFirst().getValue());
        // The description keeps its own language tag "it" even though the export language was
        // "de".
        assertEquals("it", m.getBeschreibung().getFirst().getLang());
    }

    @Test
    void filledTemplateGivesOnlyTheFilledRows() throws Exception {
        Project project = project();
        // Position 03 has no Massbuch entry and no flags, so its template row starts out empty.
        LeistungPosition second = new LeistungPosition();
        second.setId("03");
        project.getLeistung().getFirst().getLeistung().add(second);
        File f = dir.resolve("vorlage.xlsx").toFile();
        // true selects template mode. The range is the single day TO, and the language is "it".
        FormsManager.exportAbrechnung(f, project, TO, TO, true, "it");
        // Template rows carry no quantities, so importing the unfilled file gives an empty map.
        assertTrue(importDefaultColumns(f).isEmpty(), "an unfilled template holds no lines");

        try (Workbook wb = WorkbookFactory.create(f)) {
            Sheet sheet = wb.getSheetAt(0);
            // The test expects 01.03 on the sheet row with index 2.
            assertEquals("01.03", sheet.getRow(2).getCell(0).getStringCellValue());
            // Typing 7.25 into cell 8 of that row fills the template. The import must return it as
            // A "7,25", with a decimal comma, dated TO.
            sheet.getRow(2).createCell(8).setCellValue(7.25);
            try (OutputStream os = new FileOutputStream(dir.resolve("gefuellt.xlsx").toFile())) {
                wb.write(os);
            }
        }
        Map<LeistungPositionUtil.LeistungUID, List<MasseBaufortschritt>> massen = importDefaultColumns(dir.resolve("gefuellt.xlsx").toFile());
        // 01.03 has neither Neupreis nor Arbeitskategorie, so its key holds false and null.
        List<MasseBaufortschritt> lines = massen.get(new LeistungPositionUtil.LeistungUID("01.03", null, false, null));
        assertEquals("7,25", lines.getFirst().getA());
        assertEquals(TO, TimeUtil.toLocalDate(lines.getFirst().getDatum()));
        // Only the filled row produces lines. The row of 01.02 was left empty and is absent from
        // the map.
        assertEquals(1, massen.size());
    }

    /** The sheet carries no type: a line of a PAUSCHAL or SICHERHEIT position still finds the entry of its Kodex, as the import handler looks it up. */
    @Test
    void linesOfEveryTypeFindTheirMassbuchEntry() throws Exception {
        Project project = project();
        List<MassbuchPosition> massbuch = project.getAbrechnung().getMassbuch();
        // PAUSCHAL goes to 03 and SICHERHEIT to 04. Each gets one line on FROM in a Massbuch entry
        // created by getOrCreateMassbuchPosition.
        for (LeistungTyp typ : List.of(LeistungTyp.PAUSCHAL, LeistungTyp.SICHERHEIT)) {
            LeistungPosition lp = new LeistungPosition();
            lp.setId(typ == LeistungTyp.PAUSCHAL ? "03" : "04");
            lp.setTyp(typ);
            project.getLeistung().getFirst().getLeistung().add(lp);
            MasseBaufortschritt m = new MasseBaufortschritt();
            m.setDatum(TimeUtil.toXMLGregorianCalendar(FROM));
            m.setA("1");
            MassbuchUtil.getOrCreateMassbuchPosition(massbuch, "01." + lp.getId(), false, typ, null, null).getMasseBaufortschritt().add(m);
        }
        File f = dir.resolve("typen.xlsx").toFile();
        FormsManager.exportAbrechnung(f, project, FROM, TO, false, "de");
        Map<LeistungPositionUtil.LeistungUID, List<MasseBaufortschritt>> massen = importDefaultColumns(f);

        // There are three keys, for 01.02, 01.03 and 01.04.
        assertEquals(3, massen.size());
        for (LeistungPositionUtil.LeistungUID luid : massen.keySet()) {
            // The lookup uses the type taken from the imported key. For every key it must find
            // exactly one entry, with the same id.
            List<MassbuchPosition> mbps = MassbuchUtil.getMassbuchPositionenOhneGruppe(massbuch, luid.idComposed, luid.neupreis, luid.ltyp, luid.arbeitskategorie);
            assertEquals(1, mbps.size(), luid.idComposed);
            assertEquals(luid.idComposed, mbps.getFirst().getLeistungId());
        }
    }
}
