package eu.beltelix.myava.abrechnung;

import eu.beltelix.myava.MainLayoutController;
import eu.beltelix.myava.MainScene;
import eu.beltelix.myava.MyAVAApp;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.serdes.ProjectSerDes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

/** Helpers of the Abrechnung screen tests: a main window on a given project and its navigation. */
final class AbrechnungFx {

    private AbrechnungFx() {
    }

    static void startToolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException e) {
            // already started
        }
        Platform.setImplicitExit(false);
    }

    /** A main window showing the project, navigated with the named handler of MainLayoutController. */
    static MainScene open(Project project, String navHandler) throws Exception {
        return onFx(() -> {
            Stage stage = new Stage();
            MainScene mainScene = new MainScene(MyAVAApp.getMainResource(), stage, null);
            stage.setScene(mainScene);
            stage.show();
            mainScene.getProject().getLeistung().addAll(project.getLeistung());
            mainScene.getProject().setAbrechnung(project.getAbrechnung());
            Method m = MainLayoutController.class.getDeclaredMethod(navHandler);
            m.setAccessible(true);
            m.invoke(mainScene.getController());
            // skins (and so the tool bar items) exist after a CSS pass
            mainScene.getRoot().applyCss();
            mainScene.getRoot().layout();
            return mainScene;
        });
    }

    static void press(MainScene window, String text) {
        window.getRoot().lookupAll(".button").stream().filter(n -> n instanceof Button b && text.equals(b.getText()))
                .map(n -> (Button) n).findFirst().orElseThrow(() -> new AssertionError(text)).fire();
    }

    @SuppressWarnings("unchecked")
    static <T extends Node> T lookup(MainScene window, String id) {
        return (T) window.getRoot().lookup("#" + id);
    }

    /** Commits a value into a cell, as the cell editor does. */
    static <S, T> void commit(TableView<S> table, int row, TableColumn<S, T> column, T value) {
        column.getOnEditCommit().handle(new TableColumn.CellEditEvent<>(table, new TablePosition<>(table, row, column),
                TableColumn.editCommitEvent(), value));
    }

    /** The project written to XML and read back, as saving and reopening does. */
    static Project reopen(Project project) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ProjectSerDes.marshalProject(project, out, false);
        return ProjectSerDes.unmarshalProject(new ByteArrayInputStream(out.toByteArray()));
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
