package eu.beltelix.myava.util;

import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.resource.LanguageResourceBundle;

import java.util.Locale;

/**
 * The working mode (phase) of a project and the messages that go with it.
 */
public class WorkingModeUtil {

    public enum Type {
        AUSSCHREIBUNG, ANGEBOT, ABRECHNUNG, ABRECHNUNG_ENDSTAND, ERROR
    }

    public static Type getType(Project project) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String getMessage(Project project) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String getClicksMessage(String message, int clicksLeft) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The warning over the new prices: locked (approved) and tender positions are read-only. */
    public static String getVarianteNeupreisMessage() {
        if (LanguageResourceBundle.getLocalee() == Locale.ITALY) {
            return "Nuovi prezzi approvati e voci del capitolato sono bloccati.";
        }
        return "Genehmigte Neupreise und Positionen der Ausschreibung sind gesperrt.";
    }
}
