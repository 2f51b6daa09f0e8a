/*
 * Lets JUnit tests, which run on their own thread, drive JavaFX windows. It keeps one toolkit for
 * the whole run, and onFx runs code on the FX thread and hands back its result or failure. Other
 * helpers open main windows, find nodes after a CSS pass, round-trip projects through XML, and
 * poll for dialogs and answer them. Dialog helpers queue the action with runLater and poll from
 * the test thread, so an action that waits on its dialog does not block the test. The remaining
 * helpers either expect to run on the FX thread or wrap themselves in onFx.
 */
package eu.beltelix.myava;

import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.serdes.ProjectSerDes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/** The FX helpers of the GUI tests: the toolkit, the FX thread, main windows, dialogs and lookups. */
public final class FxTest {

    static {
        // Loading the class already starts the toolkit, so the helpers work even in a test class
        // without its own start.
        startToolkit();
    }

    private FxTest() {
    }

    /** Starts the FX toolkit once and keeps it running when the last window closes. */
    public static void startToolkit() {
        try {
            // Platform.startup throws IllegalStateException when the toolkit is already running,
            // which happens once a second test class starts it.
            Platform.startup(() -> { });
        } catch (IllegalStateException e) {
            // already started
        }
        // Without this, closing the last window would shut the FX platform down, and later
        // runLater calls would never run.
        Platform.setImplicitExit(false);
    }

    /** Runs the callable on the FX thread and waits for its result. */
    public static <T> T onFx(Callable<T> callable) throws Exception {
        CompletableFuture<T> future = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                // Throwable is caught so that assertion errors raised on the FX thread also reach
                // the test through the future.
                future.complete(callable.call());
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        // get rethrows a failure wrapped in ExecutionException and gives up after 30 seconds with
        // a TimeoutException, so a stuck FX thread fails the test instead of hanging it.
        return future.get(30, TimeUnit.SECONDS);
    }

    /** Lets the work queued with runLater so far run. */
    public static void waitFx() throws Exception {
        // Two round trips are made: the first runs after everything queued so far, the second
        // after whatever that work queued in turn.
        onFx(() -> null);
        onFx(() -> null);
    }

    /** A shown main window on a new project; call on the FX thread. */
    public static MainScene showWindow() throws Exception {
        Stage stage = new Stage();
        MainScene mainScene = new MainScene(MyAVAApp.getMainResource(), stage, null);
        stage.setScene(mainScene);
        stage.show();
        return mainScene;
    }

    public static MainScene openWindow() throws Exception {
        return onFx(FxTest::showWindow);
    }

    /** A shown main window on the given project. */
    public static MainScene openWindow(Project project) throws Exception {
        return onFx(() -> {
            Stage stage = new Stage();
            MainScene mainScene = new MainScene(MyAVAApp.getMainResource(), stage, null);
            // The project is set before the stage is shown, so the first display already shows it.
            mainScene.setProject(project);
            stage.setScene(mainScene);
            stage.show();
            return mainScene;
        });
    }

    /** The node a navigation handler put into the window's centre, laid out so that lookups reach its split and tab contents. */
    public static Node center(MainScene mainScene) {
        // Without applyCss and layout, split panes and tab panes have not created their content,
        // and lookups into them find nothing.
        mainScene.getRoot().applyCss();
        mainScene.getRoot().layout();
        // content is a BorderPane whose centre is again a BorderPane; the navigation handler puts
        // its screen in the inner centre.
        return ((BorderPane) mainScene.getController().content.getCenter()).getCenter();
    }

    public static TabPane tabPane(MainScene mainScene) {
        return (TabPane) center(mainScene);
    }

    /** Fires the button of the given text; index counts the buttons of that text. */
    public static void fire(Node root, String text, int index) {
        // skip(index) picks the index-th button with that text in lookup order, counting from
        // zero.
        root.lookupAll(".button").stream().filter(n -> text.equals(((Button) n).getText())).skip(index)
                .map(Button.class::cast).findFirst().orElseThrow().fire();
    }

    /** Fails when an error dialog is showing, else the node of the selector after a CSS pass. */
    public static Node lookup(MainScene window, String selector) {
        // Any shown window whose root is a DialogPane counts as an error, so this helper must not
        // be used while a confirmation is meant to be open.
        assertTrue(Window.getWindows().stream().noneMatch(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane), "an error was shown");
        window.getRoot().applyCss();
        return window.lookup(selector);
    }

    public static Button button(MainScene window, String text) {
        window.getRoot().applyCss();
        // Only the first button with that text is returned; fire with an index reaches later ones.
        return (Button) window.getRoot().lookupAll(".button").stream().filter(n -> n instanceof Button b && text.equals(b.getText()))
                .findFirst().orElseThrow();
    }

    /** The project written to XML and read back, as saving and reopening does. */
    public static Project reopen(Project project) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The bytes stay in memory, so no file is touched.
        ProjectSerDes.marshalProject(project, out, false);
        return ProjectSerDes.unmarshalProject(new ByteArrayInputStream(out.toByteArray()));
    }

    /** Runs the action on the FX thread, waits for the dialog it opens, presses the button and returns the dialog's pane. */
    public static DialogPane answerDialog(Runnable action, ButtonType buttonType) throws Exception {
        DialogPane pane = newDialog(action);
        onFx(() -> {
            ((Button) pane.lookupButton(buttonType)).fire();
            return null;
        });
        return pane;
    }

    /** The pane of the dialog that the action opens (dialogs open before it are left alone). */
    public static DialogPane newDialog(Runnable action) throws Exception {
        // The snapshot is taken on the FX thread before the action is queued, so any dialog the
        // action opens is missing from it.
        List<Window> before = onFx(() -> new ArrayList<>(Window.getWindows()));
        // runLater is used rather than onFx: an action that waits for its dialog to close would
        // keep onFx waiting until its timeout.
        Platform.runLater(action);
        return waitDialog(p -> true, before);
    }

    /** Waits for any open dialog with the button, presses it in the newest one, lets its handler run on and returns its pane. */
    public static DialogPane answerDialog(ButtonType buttonType) throws Exception {
        return answerDialog(buttonType, "");
    }

    /** As answerDialog, for the dialog whose header or content text holds the given text. */
    public static DialogPane answerDialog(ButtonType buttonType, String text) throws Exception {
        // The overload without text passes an empty string, which every text contains, so any
        // dialog with the button matches; a null header or content text is concatenated as "null".
        DialogPane pane = waitDialog(d -> d.lookupButton(buttonType) != null
                && (d.getHeaderText() + " " + d.getContentText()).contains(text), List.of());
        onFx(() -> {
            ((Button) pane.lookupButton(buttonType)).fire();
            return null;
        });
        // One more round trip lets the handler that was waiting on the dialog continue before the
        // caller checks its effects.
        onFx(() -> null);
        return pane;
    }

    /** The newest shown dialog, not among the windows before, that passes the filter. */
    private static DialogPane waitDialog(Predicate<DialogPane> filter, List<Window> before) throws Exception {
        // Polls up to 100 times, 100 ms apart, about ten seconds in all, before failing.
        for (int i = 0; i < 100; i++) {
            // reduce keeps the last match in Window.getWindows order, so that dialog wins when
            // several match.
            Optional<DialogPane> pane = onFx(() -> Window.getWindows().stream()
                    .filter(w -> !before.contains(w) && w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
                    .map(w -> (DialogPane) w.getScene().getRoot()).filter(filter).reduce((first, second) -> second));
            if (pane.isPresent()) {
                return pane.get();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog shown");
    }
}
