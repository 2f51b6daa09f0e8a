/*
 * Periodically re-validates the user's license by logging on with the stored user name and
 * password hash, counting consecutive failures in static fields shared by all instances. A logon
 * is attempted at most once per minute, judged by the static lastRun timestamp, and an OK response
 * resets the failure count. On the third consecutive failure the task warns the user on the JavaFX
 * thread and sets doExit. The next run then shows a final error dialog and terminates the process
 * once that dialog is dismissed. Dialog texts are Italian for the Italian locale and German
 * otherwise.
 */
package eu.beltelix.myava.task;

import eu.beltelix.myava.Constants;
import eu.beltelix.myava.Logging;
import eu.beltelix.myava.license.LogonManager;
import eu.beltelix.myava.license.LogonResponse;
import eu.beltelix.myava.license.LogonResponseType;
import eu.beltelix.myava.resource.LanguageResourceBundle;

import java.util.Locale;
import java.util.TimerTask;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.scene.control.Alert;

public class LicenseTask extends TimerTask {

    private final static Logger LOGGER= Logger.getLogger(LicenseTask.class.getName());
    static {
        try {
            if (Logging.LOGGER_FILE_HANDLER!=null) LOGGER.addHandler(Logging.LOGGER_FILE_HANDLER);
        }
        catch (SecurityException e) { /* ignore */ }
    }
    /**
     * These are shared by every instance, so a new task instance keeps the throttle timestamp,
     * failure count and exit flag.
     */
    static long lastRun=0;
    static int errors=0;
    static boolean doExit=false;

    final String username;
    final byte[] passwordHash;

    public LicenseTask(String username, byte[] passwordHash) {
        this.username=username;
        this.passwordHash=passwordHash;
    }

    @Override
    public void run() {
        final Locale localeCurrent=LanguageResourceBundle.getLocalee();

        final String title;
        final String headerText;
        final String contentText1;
        final String contentText2;
        // Compared by reference with the Locale.ITALY constant; every other locale falls back to
        // German.
        if (localeCurrent==Locale.ITALY) {
            title="myAVA Licenza";
            headerText="Si è verificato un errore di licenza!";
            contentText1="myAVA viene terminato.";
            contentText2="Il programma sarà presto terminato! Si prega di salvare il lavoro!";
        }
        else {
            title="myAVA Lizenz";
            headerText="Ein Lizenzfehler ist aufgetreten!";
            contentText1="myAVA wird nun beendet.";
            contentText2="Programm wird in Kürze beendet! Bitte sichern sie Ihre Arbeiten!";
        }

        // System.exit runs on the FX thread only after the user closes this dialog.
        if (doExit) {
            // warning was already shown on the previous run, now terminate
            LOGGER.severe("doExit Statement erfodert Abbruch von myAVA");

            Platform.runLater(() -> {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle(title);
                alert.setHeaderText(headerText);
                alert.setContentText(contentText1);
                alert.showAndWait();
                System.exit(-1);
            });
        }

        long currentMillis=System.currentTimeMillis();
        // A run within 60,000 ms of the last logon attempt does nothing further; for example, a
        // run 30 s after the previous attempt skips the logon.
        if ((currentMillis-lastRun)>60*1000) {
            lastRun=currentMillis;
            try {
                LogonResponse resp=LogonManager.logon(username,passwordHash, Constants.getVersionShort());
                LOGGER.info("LicenseTask response: "+resp);
                if (resp.logonResponseType!=LogonResponseType.OK) {
                    errors++;
                    LOGGER.severe("LicenseTask Error #" + errors + ": " + resp);
                }
                else {
                    errors=0;
                }
            }
            catch (Exception e) {
                // @todo ist bereits das popup sinnvoll?
                errors++;
                LOGGER.severe("LicenseTask Error #" + errors + ": " + e.getMessage());
            }

            // Counts consecutive failures, whether from a non-OK response or an exception; for
            // example, two failures followed by an OK response reset errors to 0, so three more
            // are needed.
            if (errors >= 3) {
                doExit=true;

                Platform.runLater(() -> {
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle(title);
                    alert.setHeaderText(headerText);
                    alert.setContentText(contentText2);
                    alert.showAndWait();
                });
            }
        }
    }
}
