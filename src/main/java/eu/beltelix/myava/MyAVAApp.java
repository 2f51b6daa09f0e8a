/*
 * Starts the program: on the FX thread it logs on to the licence server, keeps the licence only on
 * an OK answer and then opens the first main window. A failing logon is logged, and the program
 * starts without a licence. A daemon timer repeats the licence task, and the configuration and
 * version tasks run on daemon threads, so none of them keeps the JVM alive.
 */
package eu.beltelix.myava;

import eu.beltelix.myava.license.LogonManager;
import eu.beltelix.myava.license.LogonResponse;
import eu.beltelix.myava.license.LogonResponseType;
import eu.beltelix.myava.task.ConfigurationTask;
import eu.beltelix.myava.task.LicenseTask;
import eu.beltelix.myava.task.VersionTask;

import java.util.Timer;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.application.HostServices;
import javafx.stage.Stage;

/**
 * The JavaFX application: logs on to the licence server, starts the licence, configuration and
 * version tasks and opens the first main window.
 */
public class MyAVAApp extends Application {

    private static final Logger LOGGER = Logger.getLogger(MyAVAApp.class.getName());
    static {
        try {
            if (Logging.LOGGER_FILE_HANDLER != null) {
                LOGGER.addHandler(Logging.LOGGER_FILE_HANDLER);
            }
        } catch (SecurityException e) {
            // do nothing
        }
    }

    /** Period of the licence task in ms; longer than the minute LicenseTask waits between logons. */
    static final long LICENSE_PERIOD_MS = 61 * 1000;

    /**
     * Starts as a Resource with null HostServices, so getMainResource never returns null, even
     * before start runs.
     */
    private static Resource mainResource = new Resource(null);

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(Stage primaryStage) throws Exception {
        mainResource = new Resource(getHostServices());
        String username = System.getProperty("user.name");
        byte[] passwordHash = new byte[0];
        try {
            // The logon runs synchronously before the window is shown, so a slow server delays the
            // start.
            LogonResponse response = LogonManager.logon(username, passwordHash, Constants.getVersionShort());
            LOGGER.info("Logon response: " + response);
            if (response.logonResponseType == LogonResponseType.OK) {
                LicenseRuntime.setLicense(username, response);
            }
        } catch (Exception e) {
            LOGGER.severe("Logon failed: " + e.getMessage());
        }
        // The first run comes one period after start, because the logon above has just happened.
        new Timer("LicenseTask", true).schedule(new LicenseTask(username, passwordHash), LICENSE_PERIOD_MS, LICENSE_PERIOD_MS);
        startDaemon(new ConfigurationTask());
        startDaemon(new VersionTask());

        // A null file gives the window a new, empty project.
        MainScene mainScene = new MainScene(mainResource, primaryStage, null);
        primaryStage.setScene(mainScene);
        primaryStage.show();
    }

    private static void startDaemon(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }

    public static Resource getMainResource() {
        return mainResource;
    }

    /** What a main window is built from; hostServices is null before the application has started. */
    public record Resource(HostServices hostServices) {
    }
}
