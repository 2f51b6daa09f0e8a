package eu.beltelix.myava.util;

import eu.beltelix.myava.project._2017.Baufortschritt;
import eu.beltelix.myava.project._2017.Project;

/**
 * The working mode (phase) of a project and the messages that go with it.
 */
public class WorkingModeUtil {

    public enum Type {
        AUSSCHREIBUNG, ANGEBOT, ABRECHNUNG, ABRECHNUNG_ENDSTAND, ERROR
    }

    /**
     * The phase the project is in: billing with a final stage, billing (stages or quantity
     * entries), offers, else the tender; ERROR without a project.
     */
    public static Type getType(Project project) {
        if (project == null) {
            return Type.ERROR;
        }
        Project.Abrechnung abrechnung = project.getAbrechnung();
        if (abrechnung != null && abrechnung.getBaufortschritt().stream().anyMatch(Baufortschritt::isEndstand)) {
            return Type.ABRECHNUNG_ENDSTAND;
        }
        if (abrechnung != null && (!abrechnung.getBaufortschritt().isEmpty() || !abrechnung.getMassbuch().isEmpty())) {
            return Type.ABRECHNUNG;
        }
        return project.getAngebot().isEmpty() ? Type.AUSSCHREIBUNG : Type.ANGEBOT;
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
