/*
 * Binds the contact tab's text fields to a project contact. updateData creates the contact if it
 * is missing and connects each field to one of the contact's setters. The name field also rewrites
 * the tab title.
 */
package eu.beltelix.myava.contacts;

import eu.beltelix.myava.project._2017.Contact;
import eu.beltelix.myava.project._2017.ProjectContact;

import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.TextField;

/**
 * Controller of a project person's contact tab.
 */
public class Contact2LayoutController {

    @FXML
    TextField textFieldName;
    @FXML
    TextField textFieldStrasse;
    @FXML
    TextField textFieldPlz;
    @FXML
    TextField textFieldOrt;
    @FXML
    TextField textFieldTelefon;
    @FXML
    TextField textFieldEmail;
    @FXML
    TextField textFieldSteuernummer;

    public static ResourceBundle getResourceBundle() {
        // Looks up the Contact2Layout bundle of this package for the default locale.
        return ResourceBundle.getBundle("eu/beltelix/myava/contacts/Contact2Layout");
    }

    /**
     * Shows the contact and writes every change into it. The tab title keeps its relation text and
     * adds the contact's name.
     *
     * @param tabTitle the title of the tab showing the contact
     */
    public void updateData(ProjectContact projectContact, StringProperty tabTitle) {
        if (projectContact.getContact() == null) {
            projectContact.setContact(new Contact());
        }
        Contact contact = projectContact.getContact();
        // Captured before any binding, so each name edit rebuilds the title from the relation text
        // instead of appending to the previous title. Example: title "Bauherr" with name "A" gives
        // "Bauherr: A", and clearing the name brings back "Bauherr".
        String relationTitle = tabTitle.get();
        bind(textFieldName, contact.getName(), name -> {
            contact.setName(name);
            tabTitle.set(name == null || name.isBlank() ? relationTitle : relationTitle + ": " + name);
        });
        bind(textFieldStrasse, contact.getStrasse(), contact::setStrasse);
        bind(textFieldPlz, contact.getPlz(), contact::setPlz);
        bind(textFieldOrt, contact.getOrt(), contact::setOrt);
        bind(textFieldTelefon, contact.getTelefon(), contact::setTelefon);
        bind(textFieldEmail, contact.getEmail(), contact::setEmail);
        bind(textFieldSteuernummer, contact.getSteuernummer(), contact::setSteuernummer);
    }

    /** Shows value and hands every edit to setter; an emptied field clears the value. */
    private static void bind(TextField textField, String value, Consumer<String> setter) {
        // The listener comes first, so setText already writes through. The explicit setter call
        // afterwards covers a field that already held the same text and so fired no change, which
        // means the tab title is set in every case.
        textField.textProperty().addListener((ov, o, n) -> setter.accept(n.isEmpty() ? null : n));
        textField.setText(value == null ? "" : value);
        setter.accept(value);
    }
}
