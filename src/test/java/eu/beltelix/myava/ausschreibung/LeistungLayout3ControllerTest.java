package eu.beltelix.myava.ausschreibung;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.beltelix.myava.MainLayoutController;
import eu.beltelix.myava.MainScene;
import eu.beltelix.myava.MyAVAApp;
import eu.beltelix.myava.beans.Leistung3;
import eu.beltelix.myava.beans.Masse3Leistung;
import eu.beltelix.myava.beans.Position3View;
import eu.beltelix.myava.beans.PositionAbstract3;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Position;
import eu.beltelix.myava.project._2017.Project;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The bill-of-quantities editor as MainLayoutController.switchToLeistungen loads it (real FXML and
 * bundles), driven through its handlers on a project the test builds.
 */
class LeistungLayout3ControllerTest {

    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException e) {
            // already started
        }
        Platform.setImplicitExit(false);
    }

    @Test
    void entriesOfEachLevelAndAPricePositionTakeTheNextKodex() throws Exception {
        MainScene window = openWindow(new Project());
        LeistungLayout3Controller c = openLeistungen(window);
        onFx(() -> {
            c.handleButtonKategorie();
            select(c, "01");
            c.handleButtonUnterkategorie();
            select(c, "01.01");
            c.handleButtonHauptposition();
            select(c, "01.01.01");
            c.handleButtonPosition();
            select(c, "01.01.01.01");
            c.handleButtonUnterposition();
            select(c, "01");
            c.handleButtonKategorie();
            select(c, "01.01.01.01");
            return null;
        });
        Platform.runLater(c::handleButtonPreisposition);
        answerDialog(ButtonType.OK);
        waitFx();
        assertEquals(List.of("01", "01.01", "01.01.01", "01.01.01.01", "01.01.01.01.01", "01.01.01.02", "02"), kodexe(c));
        assertEquals("Unterposition", onFx(() -> row(c, "01.01.01.01.01").getDescriptionShortDe()));
        assertEquals(2, window.getProject().getLeistung().size());
    }

    @Test
    void detailsAndQuantityLinesGiveAmountAndTotals() throws Exception {
        Project project = new Project();
        project.getLeistung().add(leistung("01", leistung("001", null), leistung("002", null)));
        MainScene window = openWindow(project);
        LeistungLayout3Controller c = openLeistungen(window);
        onFx(() -> {
            select(c, "01.001");
            List<TextField> fields = detailFields(c);
            fields.get(0).setText("005");
            fields.get(1).setText("Mauerwerk");
            fields.get(3).setText("m3");
            fields.get(5).setText("12,50");
            c.handleAddMasse();
            Masse3Leistung line = c.tblMasse.getItems().get(1);
            line.aProperty().setValue("2");
            line.bProperty().setValue("3");
            c.handleAddZwischensumme();
            c.tblMasse.getSelectionModel().clearAndSelect(1);
            return null;
        });
        waitFx();
        Leistung3 l3 = onFx(() -> row(c, "01.005"));
        assertEquals("Mauerwerk", l3.getDescriptionShortDe());
        assertEquals("m3", l3.getMasseinheitDe());
        assertEquals(0, new BigDecimal("6").compareTo(l3.getMasse()));
        assertEquals(0, new BigDecimal("75").compareTo(l3.getBetrag()));
        assertEquals(0, new BigDecimal("75").compareTo(c.getLeistungRoot().getBetrag()));
        assertTrue(onFx(() -> c.labelSum.getText()).contains("75,00"), onFx(() -> c.labelSum.getText()));
        assertEquals(0, new BigDecimal("6").compareTo(onFx(() -> c.tblMasse.getItems().get(2).getErgebnis())), "subtotal line");
        assertTrue(onFx(() -> c.labelSumMasseSelected.getText()).contains("6,00"));
        LeistungPosition lp = project.getLeistung().getFirst().getLeistung().getFirst();
        assertEquals("005", lp.getId());
        assertEquals(0, new BigDecimal("12.5").compareTo(lp.getEinheitspreis()));
        assertEquals("2", lp.getMasse().get(1).getA());
    }

    @Test
    void kodexOrderIsNumericOrTextual() {
        List<PositionAbstract3> rows = new ArrayList<>();
        for (String kodex : List.of("1.10", "1.2", "1", "10")) {
            rows.add(new Leistung3(null, leistung(kodex, null), null));
        }
        rows.sort(new Position3View.Position3Comparator(true, null));
        assertEquals(List.of("1", "1.2", "1.10", "10"), rows.stream().map(PositionAbstract3::getIdComposed).toList());
        rows.sort(new Position3View.Position3Comparator(false, null));
        assertEquals(List.of("1", "1.10", "1.2", "10"), rows.stream().map(PositionAbstract3::getIdComposed).toList());
    }

    static LeistungPosition leistung(String id, LeistungPosition... children) {
        LeistungPosition lp = new LeistungPosition();
        lp.setId(id);
        Position.Beschreibung b = new Position.Beschreibung();
        b.setLang("de");
        b.setKurztext("Text " + id);
        lp.getBeschreibung().add(b);
        if (children != null) {
            lp.getLeistung().addAll(List.of(children));
        }
        return lp;
    }

    static List<String> kodexe(LeistungLayout3Controller c) throws Exception {
        return onFx(() -> c.tblLeistungsverzeichnis.getItems().stream().map(Leistung3::getIdComposed).toList());
    }

    static Leistung3 row(LeistungLayout3Controller c, String kodex) {
        return c.tblLeistungsverzeichnis.getItems().stream().filter(l3 -> kodex.equals(l3.getIdComposed())).findFirst().orElseThrow();
    }

    static void select(LeistungLayout3Controller c, String kodex) {
        c.tblLeistungsverzeichnis.getSelectionModel().clearSelection();
        c.tblLeistungsverzeichnis.getSelectionModel().select(row(c, kodex));
    }

    /** The text fields of the details tab, in their order: Kodex, short texts, units, unit price, delta, Arbeitskategorie. */
    static List<TextField> detailFields(LeistungLayout3Controller c) throws Exception {
        Field f = LeistungLayout3Controller.class.getDeclaredField("leistungDetailsController");
        f.setAccessible(true);
        LeistungDetailsLayoutController details = (LeistungDetailsLayoutController) f.get(c);
        return details.gridPane.getChildren().stream().filter(n -> n instanceof TextField).map(n -> (TextField) n).toList();
    }

    static LeistungLayout3Controller openLeistungen(MainScene window) throws Exception {
        LeistungLayout3Controller c = onFx(() -> {
            MainLayoutController main = window.getController();
            Method m = MainLayoutController.class.getDeclaredMethod("switchToLeistungen",
                    Class.forName("eu.beltelix.myava.MainLayoutController$ImportTyp"));
            m.setAccessible(true);
            m.invoke(main, new Object[] { null });
            Field f = MainLayoutController.class.getDeclaredField("cleanables");
            f.setAccessible(true);
            return (LeistungLayout3Controller) ((List<?>) f.get(main)).getLast();
        });
        waitFx();
        return c;
    }

    static MainScene openWindow(Project project) throws Exception {
        return onFx(() -> {
            Stage stage = new Stage();
            MainScene mainScene = new MainScene(MyAVAApp.getMainResource(), stage, null);
            stage.setScene(mainScene);
            stage.show();
            mainScene.getProject().getLeistung().addAll(project.getLeistung());
            project.getLeistung().clear();
            project.getLeistung().addAll(mainScene.getProject().getLeistung());
            return mainScene;
        });
    }

    /** Waits for the open dialog, presses the button and returns the dialog's pane. */
    static DialogPane answerDialog(ButtonType buttonType) throws Exception {
        for (int i = 0; i < 100; i++) {
            Optional<DialogPane> pane = onFx(() -> Window.getWindows().stream()
                    .filter(w -> w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
                    .map(w -> (DialogPane) w.getScene().getRoot()).findFirst());
            if (pane.isPresent()) {
                onFx(() -> {
                    ((Button) pane.get().lookupButton(buttonType)).fire();
                    return null;
                });
                return pane.get();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog shown");
    }

    /** Lets the work queued with runLater so far run. */
    static void waitFx() throws Exception {
        onFx(() -> null);
        onFx(() -> null);
    }

    static <T> T onFx(Callable<T> callable) throws Exception {
        CompletableFuture<T> future = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                future.complete(callable.call());
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        return future.get(30, TimeUnit.SECONDS);
    }
}
