/*
 * Checks the two Excel imports of the LV editor that read a file: positions first, then quantities
 * matched by Kodex. Each workbook is written into the test's temp directory and the handler is
 * posted to the FX thread. The test then answers the option dialog and any report dialog through
 * FxTest.
 */
package eu.beltelix.myava.ausschreibung;

import static eu.beltelix.myava.FxTest.answerDialog;
import static eu.beltelix.myava.FxTest.onFx;
import static eu.beltelix.myava.ausschreibung.LeistungLayout3ControllerTest.kodexe;
import static eu.beltelix.myava.ausschreibung.LeistungLayout3ControllerTest.openLeistungen;
import static eu.beltelix.myava.ausschreibung.LeistungLayout3ControllerTest.openWindow;
import static eu.beltelix.myava.ausschreibung.LeistungLayout3ControllerTest.row;
import static eu.beltelix.myava.util.rpv.ExcelRpvTest.bytes;
import static eu.beltelix.myava.util.rpv.ExcelRpvTest.workbook;
import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.beltelix.myava.FxTest;
import eu.beltelix.myava.MainScene;
import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.project._2017.Project;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Excel imports of the LV editor that take a file, through their option sheets. */
class LeistungLayout3ControllerImportTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void startToolkit() {
        FxTest.startToolkit();
    }

    private File xlsx(String name, Object[]... rows) throws IOException {
        File f = dir.resolve(name).toFile();
        Files.write(f.toPath(), bytes(workbook(rows)));
        return f;
    }

    private interface Import {
        void run(File f) throws IOException;
    }

    private static void start(Import handler, File f) {
        // The handler is posted instead of run through onFx, which leaves the test thread free to
        // answer the dialogs it opens. An IOException surfaces on the FX thread, not in the test.
        Platform.runLater(() -> {
            try {
                handler.run(f);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    @Test
    void positionsByTheGuessedColumnsThenQuantitiesByKodexWithTheUnknownOneReported() throws Exception {
        MainScene window = openWindow(new Project());
        LeistungLayout3Controller c = openLeistungen(window);
        // A title row comes before the header, whose column names the import matches. Row 7 has
        // texts only; 7.1 also has a unit, a price, A = 10 and B = 2.
        start(c::handleImportExcelLeistungen, xlsx("lv.xlsx", new Object[] {"LV 2026"},
                new Object[] {"Kodex", "Kurztext DE", "Kurztext IT", "Einheit DE", "Einheitspreis", "A", "B"},
                new Object[] {"7", "Dach", "Tetto"}, new Object[] {"7.1", "Ziegel", "Tegole", "m2", 45.5, 10, 2}));
        answerDialog(ButtonType.OK);
        // The rows appear only after the dialog is answered, so the test polls up to 100 × 100 ms
        // until both are in the table.
        for (int i = 0; i < 100 && kodexe(c).size() < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(List.of("7", "7.1"), kodexe(c));
        assertEquals("Tegole", onFx(() -> row(c, "7.1").getDescriptionShortIt()));

        start(c::handleImportExcelMassen, xlsx("massen.xlsx", new Object[] {"Kodex", "Beschreibung", "A"},
                new Object[] {"7.1", "Nordseite", 5}, new Object[] {"9.9", "?", 1}));
        answerDialog(ButtonType.OK);
        // The second dialog reports Kodex 9.9, which matches no position.
        DialogPane alert = answerDialog(ButtonType.OK);
        assertEquals("Kodex nicht gefunden: 9.9", alert.getHeaderText());
        List<Masse> lines = onFx(() -> row(c, "7.1").l.getMasse());
        // The A of 10 from the positions import stays on 7.1, and the imported 5 is appended after
        // it.
        assertEquals(List.of("10", "5"), lines.stream().map(Masse::getA).toList());
    }
}
