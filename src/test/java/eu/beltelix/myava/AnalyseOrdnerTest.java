/*
 * Builds a temporary folder with four files: two saved projects (one in a subfolder), an .avax
 * file that is not a project, and a text file. It then calls the main controller's private analyze
 * method by reflection from the test thread. A list listener records on which thread each row is
 * added. The rows are reduced to file name, phase label and tender sum, and compared in one
 * assertion against the bundle's labels.
 */
package eu.beltelix.myava;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.serdes.ProjectSerDes;
import eu.beltelix.myava.util.FileOperations;

import java.io.File;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Extras > folder analysis: every project below a folder with its phase and tender sum, an
 * unreadable file as an error row, counted as the window's start action counts them.
 */
class AnalyseOrdnerTest {

    @TempDir
    Path dir;

    /**
     * One position with the given unit price and one quantity line of A = 2, so the tender sum is
     * twice the price: 10 gives 20 and 7.5 gives 15, as the final assertion expects.
     */
    private static Project tender(String einheitspreis) {
        Project p = new Project();
        LeistungPosition l = new LeistungPosition();
        l.setId("01");
        l.setEinheitspreis(new BigDecimal(einheitspreis));
        Masse m = new Masse();
        m.setA("2");
        l.getMasse().add(m);
        p.getLeistung().add(l);
        return p;
    }

    @Test
    void projectsOfTheFolderWithPhaseAndSum() throws Exception {
        ProjectSerDes.saveProject(tender("10"), dir.resolve("a.avax").toFile());
        dir.resolve("sub").toFile().mkdir();
        ProjectSerDes.saveProject(tender("7.5"), dir.resolve("sub/b.avax").toFile());
        Files.writeString(dir.resolve("kaputt.avax"), "no project");
        Files.writeString(dir.resolve("notiz.txt"), "-");
        // This number becomes analyze's progress maximum; the text file lies in the folder but
        // yields no row below.
        long count = FileOperations.fileCount(dir);
        assertEquals(4, count);

        FxTest.startToolkit();
        ObservableList<MainLayoutController.AnalysisProperty> rows = FXCollections.observableArrayList();
        List<Boolean> changedOnFxThread = new ArrayList<>();
        // Each change event records whether it ran on the FX thread. Since analyze is invoked here
        // on the test thread, the three expected true entries show that each row is handed over to
        // the FX thread, one change per row.
        rows.addListener((ListChangeListener<MainLayoutController.AnalysisProperty>) change -> changedOnFxThread.add(Platform.isFxApplicationThread()));
        MainScene main = FxTest.onFx(() -> new MainScene(MyAVAApp.getMainResource(), new Stage(), null));
        // analyze runs on the start button's worker thread, as here
        Method analyze = MainLayoutController.class.getDeclaredMethod("analyze", File.class, MainLayoutController.MyTask.class,
                    ObservableList.class, long.class, long.class, String.class, int.class);
        analyze.setAccessible(true);
        // Stub task: progress updates are discarded and call does nothing; it only fills analyze's
        // task parameter.
        MainLayoutController.MyTask task = new MainLayoutController.MyTask() {
            @Override
            public void doUpdateProgress(long workDone, long max) {
            }

            @Override
            protected Void call() {
                return null;
            }
        };
        // After the list come the progress start 0, the maximum count, and the folder path that
        // the row file names are relative to, giving names such as the separator followed by
        // a.avax.
        analyze.invoke(main.getController(), dir.toFile(), task, rows, 0L, count, dir.toFile().getAbsolutePath(), 0);
        // Lets the additions queued on the FX thread run before the listener's record and the rows
        // are checked.
        FxTest.waitFx();
        assertEquals(List.of(true, true, true), changedOnFxThread);
        // A missing sum shows as "-"; stripTrailingZeros makes a sum such as 20.00 print as 20.
        List<String> phases = rows.stream().map(r -> r.getFileNameProperty().get() + " " + r.getTypeProperty().get() + " "
                + (r.getBetragAusschreibungProperty().get() == null ? "-" : r.getBetragAusschreibungProperty().get().stripTrailingZeros().toPlainString())).toList();
        String tender = java.util.ResourceBundle.getBundle("eu/beltelix/myava/MainLayout").getString("phaseAusschreibung");
        String error = java.util.ResourceBundle.getBundle("eu/beltelix/myava/MainLayout").getString("phaseError");
        String sep = File.separator;
        // Expected order: a.avax, then the broken file as an error row without a sum, then the
        // subfolder's project.
        assertEquals(List.of(sep + "a.avax " + tender + " 20", sep + "kaputt.avax " + error + " -", sep + "sub" + sep + "b.avax " + tender + " 15"), phases);
    }
}
