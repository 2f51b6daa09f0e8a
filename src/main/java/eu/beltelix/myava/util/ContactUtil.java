package eu.beltelix.myava.util;

import eu.beltelix.myava.Language;
import eu.beltelix.myava.project._2017.Contact;
import eu.beltelix.myava.project._2017.ProjectContact;

import java.util.List;

import javafx.stage.Window;

/**
 * Helpers for contacts and the contacts dialog.
 */
public class ContactUtil {

    public static boolean containsRelation(List<ProjectContact> projectContacts, String relation) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Shows the contacts dialog; {@code contact} may be null. */
    public static void showContacts(Contact contact, Window owner) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String toString(Contact contact, Language.Language1 language1, Language.Language2 language2) {
        throw new UnsupportedOperationException("not written yet");
    }
}
