/*
 * Derives a project's phase from what its data holds and maps that phase to Italian or German
 * warnings against editing the tender. getClicksMessage takes a message such as the one getMessage
 * returns and appends the number of clicks still needed.
 */
package eu.beltelix.myava.util;

import eu.beltelix.myava.project._2017.Baufortschritt;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.resource.LanguageResourceBundle;

import java.util.Locale;

/**
 * The working mode (phase) of a project and the messages that go with it.
 */
public class WorkingModeUtil {

    /**
     * ERROR stands only for a missing project.
     */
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
        // Checked first, so a single final-stage Baufortschritt outranks every other state.
        if (abrechnung != null && abrechnung.getBaufortschritt().stream().anyMatch(Baufortschritt::isEndstand)) {
            return Type.ABRECHNUNG_ENDSTAND;
        }
        // Any Baufortschritt or Massbuch position means billing has started, even without offers.
        if (abrechnung != null && (!abrechnung.getBaufortschritt().isEmpty() || !abrechnung.getMassbuch().isEmpty())) {
            return Type.ABRECHNUNG;
        }
        // Without an Abrechnung, or with an empty one, the presence of offers decides between
        // ANGEBOT and AUSSCHREIBUNG.
        return project.getAngebot().isEmpty() ? Type.AUSSCHREIBUNG : Type.ANGEBOT;
    }

    /** Why the Ausschreibung should not be edited any more; null while it may be edited. */
    public static String getMessage(Project project) {
        // Italian only for Locale.ITALY; every other locale gets German.
        boolean it = LanguageResourceBundle.getLocalee() == Locale.ITALY;
        return switch (getType(project)) {
            case ANGEBOT -> it ? "Esistono già delle offerte: le modifiche al capitolato cambiano il confronto delle offerte."
                    : "Es gibt bereits Angebote: Änderungen am Leistungsverzeichnis verändern den Vergleich der Angebote.";
            case ABRECHNUNG -> it ? "La contabilità è iniziata: le modifiche al capitolato cambiano la contabilità."
                    : "Die Abrechnung hat begonnen: Änderungen am Leistungsverzeichnis verändern die Abrechnung.";
            case ABRECHNUNG_ENDSTAND -> it ? "La contabilità è chiusa con lo stato finale: il capitolato non va più modificato."
                    : "Die Abrechnung ist mit dem Endstand abgeschlossen: das Leistungsverzeichnis sollte nicht mehr geändert werden.";
            // AUSSCHREIBUNG and ERROR give null, meaning no warning is shown.
            default -> null;
        };
    }

    /**
     * Appends the click count to the message, e.g. 3 yields "… Klicken Sie 3 Mal hier, um trotzdem
     * zu bearbeiten." in German.
     */
    public static String getClicksMessage(String message, int clicksLeft) {
        return LanguageResourceBundle.getLocalee() == Locale.ITALY
                ? message + " Cliccare " + clicksLeft + " volte qui per modificare comunque."
                : message + " Klicken Sie " + clicksLeft + " Mal hier, um trotzdem zu bearbeiten.";
    }

    /** The warning over the new prices: locked (approved) and tender positions are read-only. */
    public static String getVarianteNeupreisMessage() {
        // Same locale rule as getMessage.
        if (LanguageResourceBundle.getLocalee() == Locale.ITALY) {
            return "Nuovi prezzi approvati e voci del capitolato sono bloccati.";
        }
        return "Genehmigte Neupreise und Positionen der Ausschreibung sind gesperrt.";
    }
}
