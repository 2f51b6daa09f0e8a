package eu.beltelix.myava.contacts;

import eu.beltelix.myava.project._2017.ProjectContact;

import java.util.ResourceBundle;

import javafx.beans.property.StringProperty;

/**
 * Controller of a project person's contact tab.
 */
public class Contact2LayoutController {

    public static ResourceBundle getResourceBundle() {
        return ResourceBundle.getBundle("eu/beltelix/myava/contacts/Contact2Layout");
    }

    /** @param tabTitle the title of the tab showing the contact */
    public void updateData(ProjectContact projectContact, StringProperty tabTitle) {
        throw new UnsupportedOperationException("not written yet");
    }
}
