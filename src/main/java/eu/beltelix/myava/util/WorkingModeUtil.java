package eu.beltelix.myava.util;

import eu.beltelix.myava.project._2017.Project;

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

    public static String getVarianteNeupreisMessage() {
        throw new UnsupportedOperationException("not written yet");
    }
}
