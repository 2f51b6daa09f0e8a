package eu.beltelix.myava;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

/** Starts the FX toolkit and opens main windows for the tests of the Allgemein screens and the configuration. */
class AllgemeinTestSupport {

    static {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException e) {
            // already started
        }
        Platform.setImplicitExit(false);
    }

    static MainScene openWindow() throws Exception {
        return onFx(() -> {
            Stage stage = new Stage();
            MainScene mainScene = new MainScene(MyAVAApp.getMainResource(), stage, null);
            stage.setScene(mainScene);
            stage.show();
            return mainScene;
        });
    }

    /** The node a navigation handler put into the window's centre, laid out so that lookups reach its split and tab contents. */
    static Node center(MainScene mainScene) {
        mainScene.getRoot().applyCss();
        mainScene.getRoot().layout();
        return ((BorderPane) mainScene.getController().content.getCenter()).getCenter();
    }

    static TabPane tabPane(MainScene mainScene) {
        return (TabPane) center(mainScene);
    }

    /** Fires the button of the given text; index counts the buttons of that text. */
    static void fire(Node root, String text, int index) {
        root.lookupAll(".button").stream().filter(n -> text.equals(((Button) n).getText())).skip(index)
                .map(Button.class::cast).findFirst().orElseThrow().fire();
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
