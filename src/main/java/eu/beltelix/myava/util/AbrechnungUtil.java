package eu.beltelix.myava.util;

import eu.beltelix.myava.project._2017.MasseBaufortschritt;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.project._2017.ProjectContact;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

/**
 * Helpers for the Abrechnung (accounting) part of a project.
 */
public class AbrechnungUtil {

    /** Quantity lines measured from {@code from} to {@code to} (both inclusive), keyed by position. */
    public static Map<LeistungPositionUtil.LeistungUID, List<MasseBaufortschritt>> getMassenFromTo(Project.Abrechnung abrechnung,
            LocalDate from, LocalDate to) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Display name of the contact at {@code index} of the Abrechnung's contacts. */
    public static String getProjectContactName(ProjectContact projectContact, int index) {
        String name = projectContact.getContact() == null ? null : projectContact.getContact().getName();
        return (index + 1) + (name == null || name.isBlank() ? "" : ": " + name);
    }
}
