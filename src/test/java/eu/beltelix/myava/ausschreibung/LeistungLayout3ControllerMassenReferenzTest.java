package eu.beltelix.myava.ausschreibung;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.beltelix.myava.MainLayoutController;
import eu.beltelix.myava.MainScene;
import eu.beltelix.myava.MyAVAApp;
import eu.beltelix.myava.beans.Leistung3;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.MassenUtil;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Quantity references picked in the editor's reference chooser; a circular one is refused. */
class LeistungLayout3ControllerMassenReferenzTest {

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
    void referenceTakesTheQuantityAndACircleIsRefused() throws Exception {
        LeistungPosition first = leistung("001", "2");
        LeistungPosition second = leistung("002", "3");
        LeistungPosition category = leistung("01", null);
        category.getLeistung().addAll(List.of(first, second));
        MainScene window = onFx(() -> {
            Stage stage = new Stage();
            MainScene mainScene = new MainScene(MyAVAApp.getMainResource(), stage, null);
            stage.setScene(mainScene);
            stage.show();
            mainScene.getProject().getLeistung().add(category);
            return mainScene;
        });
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
        onFx(() -> null);

        onFx(() -> pickReference(c, "01.002", "01.001"));
        assertEquals(2, second.getMasse().size());
        Masse reference = second.getMasse().getLast();
        assertTrue(MassenUtil.isMassenReferenz(reference));
        assertEquals(first.getMassenReferenzId(), reference.getMassenReferenzId());
        assertEquals("Siehe Position 01.001", reference.getBeschreibung().getFirst().getValue());
        assertEquals(0, new BigDecimal("5").compareTo(MassenUtil.getMasse(second.getMasse(), new ProjectCache(window.getProject()))));

        Platform.runLater(() -> pickReference(c, "01.001", "01.002"));
        DialogPane refused = answerDialog(ButtonType.OK);
        assertEquals("Zirkuläre Abhängigkeit.", refused.getHeaderText());
        assertEquals(1, first.getMasse().size(), "the circular reference is not added");
    }

    private static LeistungPosition leistung(String id, String a) {
        LeistungPosition lp = new LeistungPosition();
        lp.setId(id);
        if (a != null) {
            Masse m = new Masse();
            m.setA(a);
            lp.getMasse().add(m);
        }
        return lp;
    }

    /** Selects the row {@code from}, opens the reference chooser and picks {@code to} in its tree. */
    private static Void pickReference(LeistungLayout3Controller c, String from, String to) {
        Leistung3 row = c.tblLeistungsverzeichnis.getItems().stream().filter(l3 -> from.equals(l3.getIdComposed())).findFirst().orElseThrow();
        c.tblLeistungsverzeichnis.getSelectionModel().clearSelection();
        c.tblLeistungsverzeichnis.getSelectionModel().select(row);
        c.handleAddMassenReferenz();
        @SuppressWarnings("unchecked")
        TreeView<LeistungLayout3Controller.Leistung3TreeItem> tree = (TreeView<LeistungLayout3Controller.Leistung3TreeItem>) ((BorderPane) c.massenReferenzPopOver.getContentNode()).getCenter();
        TreeItem<LeistungLayout3Controller.Leistung3TreeItem> item = find(tree.getRoot(), to);
        for (TreeItem<?> p = item.getParent(); p != null; p = p.getParent()) {
            p.setExpanded(true);
        }
        tree.getSelectionModel().select(item);
        return null;
    }

    private static TreeItem<LeistungLayout3Controller.Leistung3TreeItem> find(TreeItem<LeistungLayout3Controller.Leistung3TreeItem> parent, String kodex) {
        for (TreeItem<LeistungLayout3Controller.Leistung3TreeItem> child : parent.getChildren()) {
            if (kodex.equals(child.getValue().lp.getIdComposed())) {
                return child;
            }
            TreeItem<LeistungLayout3Controller.Leistung3TreeItem> found = find(child, kodex);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static DialogPane answerDialog(ButtonType buttonType) throws Exception {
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

    private static <T> T onFx(Callable<T> callable) throws Exception {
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
