package eu.beltelix.myava;

import javafx.application.Application;
import javafx.stage.Stage;

/**
 * The JavaFX application: opens the first main window.
 */
public class MyAVAApp extends Application {

    @Override
    public void start(Stage primaryStage) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Resource getMainResource() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** What a main window is built from. */
    public static class Resource {
    }
}
