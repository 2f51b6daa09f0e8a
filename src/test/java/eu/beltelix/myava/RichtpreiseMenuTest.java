/*
 * Works on a project saved to a temporary file and opened in the main window. It tests three
 * Richtpreise menu tasks. One aligns the positions with a bundled list, applying only the changes
 * left ticked in the review dialog. One recodes old codes and must keep the project total. One
 * opens a user list from a configured folder together with its side window of additional lists.
 * Handlers that show dialogs are posted with runLater, and the test thread finds and answers the
 * dialogs with findDialog and waitForDialog.
 */
package eu.beltelix.myava;

import static eu.beltelix.myava.FxTest.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.serdes.ProjectSerDes;
import eu.beltelix.myava.util.LanguageStringUtil;
import eu.beltelix.myava.util.RichtpreisUtil;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.io.File;
import java.math.BigDecimal;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Menu;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Richtpreise menu's jobs on the open project: aligning it with a built-in list through the
 * review dialog, and recoding its 2023 codes to 2024.
 */
class RichtpreiseMenuTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void startToolkit() {
        FxTest.startToolkit();
    }

    /**
     * A null price gives a bare category with no text and no quantity. Otherwise the position gets
     * the price, a German short text and one quantity line with A set to the given quantity.
     */
    private static LeistungPosition position(String id, String einheitspreis, String kurztext, String masse) {
        LeistungPosition l = new LeistungPosition();
        l.setId(id);
        if (einheitspreis != null) {
            l.setEinheitspreis(new BigDecimal(einheitspreis));
            LanguageStringUtil.retrieveOrInitBeschreibung(l.getBeschreibung(), "de").setKurztext(kurztext);
            Masse m = new Masse();
            m.setA(masse);
            l.getMasse().add(m);
        }
        return l;
    }

    /** A window with the project 01 > 01 > the positions, opened from its file. */
    private MainScene open(LeistungPosition... positions) throws Exception {
        Project p = new Project();
        LeistungPosition kategorie = position("01", null, null, null);
        kategorie.getLeistung().add(position("01", null, null, null));
        kategorie.getLeistung().getFirst().getLeistung().addAll(List.of(positions));
        p.getLeistung().add(kategorie);
        // The project is saved and opened through the controller, so it takes the same load path
        // as a file the user opens.
        File file = dir.resolve("projekt.avax").toFile();
        ProjectSerDes.saveProject(p, file);
        return onFx(() -> {
            MainScene mainScene = FxTest.showWindow();
            mainScene.getController().open(file);
            return mainScene;
        });
    }

    /**
     * Returns the positions placed under the first category's first sub-category, which is where
     * open put them.
     */
    private static List<LeistungPosition> leaves(MainScene main) {
        return main.getProject().getLeistung().getFirst().getLeistung().getFirst().getLeistung();
    }

    @Test
    void alignWithAListChangesOnlyWhatTheReviewLeavesTicked() throws Exception {
        MainScene main = open(position("010", "20.00", "Aushub von Hand", "2"), position("020", "8.50", "Aushub", "3"));
        // Posted, not run with onFx, because the handler raises the review dialog, which the test
        // thread must then find and answer.
        Platform.runLater(() -> main.getController().handleAlignRPV(Resources.RICHTPREISE_PROVINZ_BZ.getFirst().url()));
        DialogPane review = waitForDialog(ButtonType.YES, d -> d.lookup(".table-view") != null);
        onFx(() -> {
            TableView<?> table = (TableView<?>) review.lookup(".table-view");
            // Unticks every review row whose type is the localized unit-price text. The price
            // changes are skipped, and the other changes, such as texts, still apply.
            String preis = RichtpreisUtil.AlignUpdateType.getLocaleText(RichtpreisUtil.AlignUpdateType.EINHEITSPREIS);
            table.getItems().stream().map(o -> (AbstractPaneLayoutController.ConsistencyProperty) o)
                    .filter(cp -> cp.typeProperty().get().equals(preis)).forEach(cp -> cp.applyProperty().set(false));
            ((Button) review.lookupButton(ButtonType.YES)).fire();
            return null;
        });
        List<LeistungPosition> leaves = onFx(() -> leaves(main));
        // Position 010 keeps its price of 20.00 because its price row was unticked.
        assertEquals(0, new BigDecimal("20.00").compareTo(leaves.get(0).getEinheitspreis()));
        // Position 020 takes its short text from the list, which changes "Aushub" to "Aushub mit
        // Bagger".
        assertEquals("Aushub mit Bagger", LanguageStringUtil.retrieveBeschreibung(leaves.get(1).getBeschreibung(), "de").getKurztext());
        onFx(() -> {
            main.getStage().close();
            return null;
        });
    }

    @Test
    void recodingTwoOldCodesKeepsTheTotal() throws Exception {
        // Totals before recoding: 24 × 2 = 48, plus 6 × 5 = 30, plus 12 × 1 = 12, which gives 90.
        MainScene main = open(position("01", "24.00", "Aushub von Hand", "2"), position("03", "6.00", "Verfüllung", "5"),
                position("04", "12.00", "Abbruch", "1"));
        BigDecimal before = onFx(() -> new ProjectCache(main.getProject()).getSumAllMergedSorted());
        Platform.runLater(() -> main.getController().handleConvertBZ_2023_2024());
        // An information dialog about the 2023 codes comes first. It must be closed before the
        // review dialog appears.
        DialogPane info = waitForDialog(ButtonType.OK, d -> String.valueOf(d.getHeaderText()).contains("2023"));
        onFx(() -> {
            ((Button) info.lookupButton(ButtonType.OK)).fire();
            return null;
        });
        DialogPane review = waitForDialog(ButtonType.YES, d -> d.lookup(".table-view") != null);
        onFx(() -> {
            ((Button) review.lookupButton(ButtonType.YES)).fire();
            return null;
        });
        // Gives a possible error dialog time to show before the test checks that none with "Summe"
        // in its header is open.
        Thread.sleep(300);
        assertTrue(onFx(() -> findDialog(ButtonType.OK)).filter(d -> String.valueOf(d.getHeaderText()).contains("Summe")).isEmpty(),
                "no error about the total");
        Project p = main.getProject();
        // Of the two recoded positions, one stays in the first sub-category as 010 next to 04. The
        // other is placed as 010 in a second sub-category of the same category.
        assertEquals(List.of("010", "04"), onFx(() -> leaves(main).stream().map(LeistungPosition::getId).toList()));
        assertEquals("010", p.getLeistung().getFirst().getLeistung().get(1).getLeistung().getFirst().getId());
        // The total, 90 before recoding, must be the same afterwards.
        assertEquals(0, before.compareTo(onFx(() -> new ProjectCache(p).getSumAllMergedSorted())));
        onFx(() -> {
            main.getStage().close();
            return null;
        });
    }

    @Test
    void userListOpensForEditingWithItsSideWindowOfAdditionalLists() throws Exception {
        Path lists = dir.resolve("listen");
        Files.createDirectories(lists.resolve("extra"));
        try (InputStream is = Resources.RICHTPREISE_PROVINZ_TN.getFirst().url().openStream()) {
            Files.copy(is, lists.resolve("meine.rpvx"));
        }
        try (InputStream is = Resources.RICHTPREISE_HERSTELLER.getFirst().url().openStream()) {
            Files.copy(is, lists.resolve("extra/Hersteller_A.rpvx"));
        }
        // The properties file shares the list's base name. It asks for the side window, titles it
        // Beilagen, and adds the manufacturer list, resolved relative to the lists folder.
        Files.writeString(lists.resolve("meine.properties"), "additionalRPV.showWindow=true\nadditionalRPV.title=Beilagen\n"
                + "additionalRPV.1.url=extra/Hersteller_A.rpvx\nadditionalRPV.1.richtpreise=true\n");
        // The configuration in the user's home directory points the lists folder at the temporary
        // directory. The finally block deletes it after the test.
        File conf = new File(System.getProperty("user.home"), ".myava/configuration.xml");
        conf.getParentFile().mkdirs();
        Files.writeString(conf.toPath(), "<configuration xmlns=\"http://beltelix.eu/myava/configuration/2017\"><rpvsFolder>" + lists
                + "</rpvsFolder></configuration>");
        try {
            MainScene main = open();
            // A detached menu is filled from the configured folder. Its item calls the editor
            // handler with the list's additional lists and properties.
            Menu menu = new Menu();
            onFx(() -> {
                RichtpreisUtil.refreshMenuBenutzerRichtpreise(menu, info -> {
                    main.getController().handleRPVEditor(info.url(), false, info.hint(), info.additionalRPVs(), info.properties());
                    return null;
                }, RPVEditorLayoutController.getResourceBundle(), false, null, true);
                menu.getItems().getFirst().fire();
                return null;
            });
            Stage side = onFx(() -> Window.getWindows().stream().filter(w -> w instanceof Stage s && "Beilagen".equals(s.getTitle()))
                    .map(w -> (Stage) w).findFirst().orElseThrow());
            TabPane tabs = (TabPane) side.getScene().getRoot().lookup(".tab-pane");
            // The side window opens with an INFO tab, followed by a tab for
            // extra/Hersteller_A.rpvx that reads "Hersteller A".
            assertEquals(List.of("INFO", "Hersteller A"), onFx(() -> tabs.getTabs().stream().map(Tab::getText).limit(2).toList()));
            onFx(() -> {
                // Hiding the editor window must also close its side window.
                Window.getWindows().stream().filter(w -> w instanceof Stage s && s.getTitle() != null && s.getTitle().endsWith("meine.rpvx"))
                        .findFirst().orElseThrow().hide();
                return null;
            });
            assertTrue(onFx(() -> !side.isShowing()));
        } finally {
            conf.delete();
        }
    }

    /** The newest open dialog that has the button. */
    private static Optional<DialogPane> findDialog(ButtonType buttonType) {
        // Keeps the showing windows whose scene root is a DialogPane that has the button. reduce
        // keeps the last of them in Window.getWindows order.
        return Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
                .map(w -> (DialogPane) w.getScene().getRoot()).filter(d -> d.lookupButton(buttonType) != null).reduce((a, b) -> b);
    }

    private static DialogPane waitForDialog(ButtonType buttonType, java.util.function.Predicate<DialogPane> which) throws Exception {
        // Polls the newest matching dialog up to 100 times, 100 ms apart, and fails with an
        // AssertionError if none satisfies the predicate.
        for (int i = 0; i < 100; i++) {
            Optional<DialogPane> pane = onFx(() -> findDialog(buttonType).filter(which));
            if (pane.isPresent()) {
                return pane.get();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog shown");
    }
}
