/*
 * Tests the folder-wide tools of BulkOperations on three price-list files that folder() writes
 * into a fresh temporary folder before each test. Two top-level files hold entries whose German
 * unit is "lfm", one with a price analysis and one with a price survey; a third file in a
 * subfolder holds an entry flagged as a new price. Most tests first run an operation as a preview
 * and check that no file changed, then apply it and read the files back through RPVSerDes to see
 * what was stored. Some previews are reached through private static actions of
 * MainLayoutController, which write their report into a JavaFX TextArea.
 */
package eu.beltelix.myava.util.rpv;

import static eu.beltelix.myava.util.rpv.RPVUtilTest.list;
import static eu.beltelix.myava.util.rpv.RPVUtilTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.beltelix.myava.FxTest;
import eu.beltelix.myava.MainLayoutController;
import eu.beltelix.myava.project._2017.MarktpreisErhebung;
import eu.beltelix.myava.project._2017.Masseinheit;
import eu.beltelix.myava.project._2017.Preisanalyse;
import eu.beltelix.myava.project._2017.Preiserhebung;
import eu.beltelix.myava.project._2017.RichtpreisPosition;
import eu.beltelix.myava.project._2017.RichtpreisVerzeichnis;
import eu.beltelix.myava.serdes.RPVSerDes;
import eu.beltelix.myava.util.RichtpreisUtil;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javafx.scene.control.TextArea;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The tools for a folder of price lists (Extras, RPV actions for a folder) on three lists: two
 * with the unit "lfm", one with a new-price flag; a price analysis and a survey to align.
 */
class BulkOperationsTest {

    @TempDir
    Path dir;
    /**
     * The three list files, set again before every test so each test starts from the same
     * contents; a and b lie at the top of the folder, c in the subfolder "sub".
     */
    File a;
    File b;
    File c;

    /**
     * Runs once before any test, because preview creates a TextArea, and a JavaFX control needs
     * the toolkit running.
     */
    @BeforeAll
    static void startToolkit() {
        FxTest.startToolkit();
    }

    /**
     * Adds the German description first and the Italian one second; tests that read getFirst()
     * rely on this order to get the German unit.
     */
    private static Masseinheit einheit(String de, String it) {
        Masseinheit me = new Masseinheit();
        for (String[] v : new String[][] { { "de", de }, { "it", it } }) {
            Masseinheit.Beschreibung b = new Masseinheit.Beschreibung();
            b.setLang(v[0]);
            b.setValue(v[1]);
            me.getBeschreibung().add(b);
        }
        return me;
    }

    /**
     * Looks an entry up by its full dotted code, such as "01.01.010", in the map RichtpreisUtil
     * builds. A code that is not in the list gives null, which the delete test checks for.
     */
    private static RichtpreisPosition entry(RichtpreisVerzeichnis rpv, String kodex) {
        return RichtpreisUtil.getRichtpreisPositionMap(rpv, false).get(kodex);
    }

    /**
     * Parses the stored file again, so that assertions see what was actually written and not an
     * object still held in memory.
     */
    private static RichtpreisVerzeichnis read(File f) throws Exception {
        return RPVSerDes.unmarshal(new FileInputStream(f));
    }

    @BeforeEach
    void folder() throws Exception {
        // list() also creates the parent levels "01" and "01.01", so this file covers codes that
        // begin with its name.
        RichtpreisVerzeichnis rpvA = list("01.01.010", "01.01.020");
        entry(rpvA, "01.01.010").setMasseinheit(einheit("lfm", "ml"));
        entry(rpvA, "01.01.020").setMasseinheit(einheit("m²", "m²"));
        // The analysis code ends in 02.01.010, the entry to which
        // priceAnalysesAndSurveysAlignWithAList gives 42.00 in its reference list; the stored
        // price 40 is what must change.
        Preisanalyse pa = new Preisanalyse();
        pa.setKodex("BZ_02.01.010");
        pa.setEinheitspreis(new BigDecimal("40"));
        entry(rpvA, "01.01.010").getPreisanalyse().add(pa);
        a = dir.resolve("01.01.rpvx").toFile();
        write(rpvA, a);

        RichtpreisVerzeichnis rpvB = list("01.02.010");
        entry(rpvB, "01.02.010").setMasseinheit(einheit("lfm", "ml"));
        // The survey's unit price 17 is the value that alignPreiserhebungen later replaces.
        Preiserhebung pe = new Preiserhebung();
        pe.setKodex("H01.01");
        pe.setUnternehmen("Firma Nord");
        pe.setEinheitspreis(new BigDecimal("17"));
        entry(rpvB, "01.02.010").setMarktpreisErhebung(new MarktpreisErhebung());
        entry(rpvB, "01.02.010").getMarktpreisErhebung().getPreiserhebung().add(pe);
        b = dir.resolve("01.02.rpvx").toFile();
        write(rpvB, b);

        // This entry has no unit, so a unit change must leave the file untouched. Its place in a
        // subfolder checks that the folder tools search subfolders too.
        RichtpreisVerzeichnis rpvC = list("02.01.010");
        entry(rpvC, "02.01.010").setNeupreis(true);
        c = dir.resolve("sub/02.rpvx").toFile();
        write(rpvC, c);
    }

    /**
     * Raw text of all three files. Comparing two snapshots shows whether an operation rewrote any
     * file with different bytes.
     */
    private Map<File, String> contents() throws Exception {
        return Map.of(a, Files.readString(a.toPath()), b, Files.readString(b.toPath()), c, Files.readString(c.toPath()));
    }

    /** One of the window's private preview actions, as its button calls it. */
    private static String preview(String name, File dir) throws Exception {
        // The action writes its report into this area, and its text is returned after the call.
        TextArea textArea = new TextArea();
        // Takes the first declared method with the given name, so the name must not be overloaded.
        // invoke(null, ...) below works only because the action is static.
        Method m = java.util.Arrays.stream(MainLayoutController.class.getDeclaredMethods()).filter(x -> x.getName().equals(name)).findFirst().orElseThrow();
        m.setAccessible(true);
        // The actions take either three or four parameters. After the text area and the folder,
        // the rest are passed as null.
        m.invoke(null, m.getParameterCount() == 4 ? new Object[] { textArea, dir, null, null } : new Object[] { textArea, dir, null });
        return textArea.getText();
    }

    @Test
    void unitPreviewWritesNoFileAndApplyChangesExactlyTheMatchingUnits() throws Exception {
        // The preview (last argument false) must report both "lfm" entries and skip the "m²"
        // entry, and must leave every file as it was.
        Map<File, String> before = contents();
        String report = BulkOperations.updateRPV(dir.toFile(), new RichtpreisUtil.Update(RichtpreisUtil.UPDATE_TYPE.MASSEINHEIT_DE, "lfm", "m"), false);
        assertTrue(report.contains("01.01.010") && report.contains("01.02.010") && !report.contains("01.01.020"), report);
        assertEquals(before, contents());

        BulkOperations.updateRPV(dir.toFile(), new RichtpreisUtil.Update(RichtpreisUtil.UPDATE_TYPE.MASSEINHEIT_DE, "lfm", "m"), true);
        // Only the German description changes. The Italian "ml" stays, and stays second.
        assertEquals(List.of("m", "ml"), entry(read(a), "01.01.010").getMasseinheit().getBeschreibung().stream().map(x -> x.getValue()).toList());
        assertEquals("m", entry(read(b), "01.02.010").getMasseinheit().getBeschreibung().getFirst().getValue());
        assertEquals("m²", entry(read(a), "01.01.020").getMasseinheit().getBeschreibung().getFirst().getValue());
        // File c holds no matching unit, so the apply step must not rewrite it at all.
        assertEquals(before.get(c), Files.readString(c.toPath()));
    }

    @Test
    void newPriceFlagPreviewThroughTheWindowThenRemoved() throws Exception {
        // The window preview names the flagged entry, but the reread file shows the flag still
        // set.
        String report = preview("removeNeupreisFlag", dir.toFile());
        assertTrue(report.contains("02.01.010"), report);
        assertTrue(entry(read(c), "02.01.010").isNeupreis());
        // This update type needs no old or new value, so both are null.
        BulkOperations.updateRPV(dir.toFile(), new RichtpreisUtil.Update(RichtpreisUtil.UPDATE_TYPE.NEUPREIS_FLAG_ENTFERNEN, null, null), true);
        assertFalse(entry(read(c), "02.01.010").isNeupreis());
    }

    @Test
    void analysisSearchAndLastChanges() throws Exception {
        // A lock file next to 01.01.rpvx, in Java properties XML, naming a user and a time. The
        // status report must show that user, and the update at the end of this test must skip that
        // file.
        Files.writeString(dir.resolve("01.01.rpvx.lock"), "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>"
                + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\"><properties><entry key=\"licenseUsername\">anna</entry>"
                + "<entry key=\"time\">2026-01-01T10:00</entry></properties>");
        // This file holds top-level code 03, which does not match its file name, so the mismatch
        // check maps it to ["03"]. The other files hold codes matching their names and are not
        // listed.
        write(list("03.01"), dir.resolve("falsch.rpvx").toFile());
        String report = preview("reportFileStatus", dir.toFile());
        assertTrue(report.contains("anna") && report.contains("falsch.rpvx"), report);
        assertEquals(Map.of(dir.resolve("falsch.rpvx").toFile(), List.of("03")), BulkOperations.getIssuesWithKodexMismatch(dir.toFile()));

        // The lower-case query matches the survey company written with capitals, so the search
        // ignores case. Only b holds that company.
        assertEquals(List.of(b), BulkOperations.getFilesForSearch(dir.toFile(), "firma nord"));
        // Moving c a minute into the future makes it the newest file. getFileInformation puts it
        // first and shows its name relative to the folder, with the platform separator.
        c.setLastModified(System.currentTimeMillis() + 60_000);
        assertEquals("sub" + File.separator + "02.rpvx", BulkOperations.getFileInformation(dir.toFile()).getFirst().getFileNameProperty(dir.toFile()).getValue());
        // a list locked by another user is left out of the changes
        assertTrue(BulkOperations.updateRPV(dir.toFile(), new RichtpreisUtil.Update(RichtpreisUtil.UPDATE_TYPE.MASSEINHEIT_DE, "lfm", "m"), true)
                .contains("Locked, left out: 01.01.rpvx"));
        // The German unit in the locked file is still "lfm" after the apply step.
        assertEquals("lfm", entry(read(a), "01.01.010").getMasseinheit().getBeschreibung().getFirst().getValue());
    }

    @Test
    void priceAnalysesAndSurveysAlignWithAList() throws Exception {
        RichtpreisVerzeichnis bz = list("02.01.010");
        entry(bz, "02.01.010").setEinheitspreis(new BigDecimal("42.00"));
        // The preview returns a BulkUpdate whose filesChanged maps each file to its changes: one
        // change in a, while the stored price stays 40.
        BulkOperations.BulkUpdate preview = BulkOperations.alignPA(dir.toFile(), bz, false);
        assertEquals(1, preview.filesChanged().get(a).size());
        // compareTo is used rather than equals because the scales differ, for example 42.00
        // against 42.
        assertEquals(0, new BigDecimal("40").compareTo(entry(read(a), "01.01.010").getPreisanalyse().getFirst().getEinheitspreis()));
        BulkOperations.alignPA(dir.toFile(), bz, true);
        assertEquals(0, new BigDecimal("42").compareTo(entry(read(a), "01.01.010").getPreisanalyse().getFirst().getEinheitspreis()));

        // The manufacturer list is the first bundled resource. Aligning the surveys with it
        // replaces 17 by 18.40 in b.
        RichtpreisVerzeichnis hersteller = RichtpreisUtil.loadRichtpreisReadOnly(eu.beltelix.myava.Resources.RICHTPREISE_HERSTELLER.getFirst().url());
        BulkOperations.alignPreiserhebungen(dir.toFile(), List.of(hersteller), true);
        assertEquals(0, new BigDecimal("18.40").compareTo(entry(read(b), "01.02.010").getMarktpreisErhebung().getPreiserhebung().getFirst().getEinheitspreis()));
    }

    @Test
    void bolxxStepsImportDeleteAndAlign() throws Exception {
        RichtpreisVerzeichnis bol = list("01.01.010", "01.01.030", "01.09.010");
        entry(bol, "01.01.010").setEinheitspreis(new BigDecimal("9"));
        // 01.01.030 goes into 01.01.rpvx. No file is named for 01.09.010, so the report counts it
        // once among the issues to handle manually.
        String report = BulkOperations.importBOLxxRPV(dir.toFile(), bol, new String[] { "01.01.030", "01.09.010", "" }, true);
        assertTrue(report.contains("Issues Manually=1") && report.contains("01.09.010"), report);
        assertTrue(entry(read(a), "01.01.030") != null);

        // Copies the reference price 9 onto the existing entry 01.01.010 in a.
        BulkOperations.alignBOLxxRPV(dir.toFile(), bol, true);
        assertEquals(0, new BigDecimal("9").compareTo(entry(read(a), "01.01.010").getEinheitspreis()));

        // With the third argument false, the entry stays and its first short text is marked with
        // "[GELÖSCHT]". With true, the entry is removed and the lookup gives null.
        BulkOperations.deleteBOLxxRPV(dir.toFile(), new String[] { "01.01.020" }, false, true);
        assertTrue(entry(read(a), "01.01.020").getBeschreibung().getFirst().getKurztext().startsWith("[GELÖSCHT]"));
        BulkOperations.deleteBOLxxRPV(dir.toFile(), new String[] { "01.01.020" }, true, true);
        assertEquals(null, entry(read(a), "01.01.020"));
    }
}
