/*
 * Helpers around project contacts: a relation lookup, a read-only dialog that lists the contacts
 * of the project in the owner window, the display name of a relation, and a multi-line text of a
 * contact. showContacts gathers the rows, labels the relation column through getRelationName and
 * the contact column through toString, and shows the dialog without blocking. getRelationName
 * falls back from the resource bundle to the configuration loaded by ConfigurationTask, and then
 * to the raw relation.
 */
package eu.beltelix.myava.util;

import eu.beltelix.myava.Language;
import eu.beltelix.myava.MainScene;
import eu.beltelix.myava.contacts.Contact2LayoutController;
import eu.beltelix.myava.contacts.ContactLayoutController;
import eu.beltelix.myava.project._2017.Contact;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.project._2017.ProjectContact;
import eu.beltelix.myava.task.ConfigurationTask;

import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.stage.Window;

/**
 * Helpers for contacts and the contacts dialog.
 */
public class ContactUtil {

    public static boolean containsRelation(List<ProjectContact> projectContacts, String relation) {
        // Objects.equals lets a null relation match the contacts whose relation is null.
        return projectContacts.stream().anyMatch(pc -> Objects.equals(pc.getRelation(), relation));
    }

    /**
     * Shows the contacts dialog: the persons of the owner window's project and the companies of its
     * Abrechnung, each with its relation; {@code contact} may be null, else its row is selected.
     */
    public static void showContacts(Contact contact, Window owner) {
        ResourceBundle rb = Contact2LayoutController.getResourceBundle();
        List<ProjectContact> contacts = new ArrayList<>();
        // Only a MainScene owner supplies a project; any other owner, or none, shows an empty
        // table.
        if (owner != null && owner.getScene() instanceof MainScene mainScene) {
            Project project = mainScene.getProject();
            contacts.addAll(ProjectUtil.getProjectContacts(project));
            if (project.getAbrechnung() != null) {
                // The contacts of the Abrechnung follow the project's own, and appear in that
                // order in the table.
                contacts.addAll(project.getAbrechnung().getProjectContact());
            }
        }
        TableView<ProjectContact> table = new TableView<>();
        TableColumn<ProjectContact, String> colRelation = new TableColumn<>(rb.getString("lbl.relation"));
        colRelation.setCellValueFactory(cdf -> new ReadOnlyStringWrapper(getRelationName(rb, cdf.getValue().getRelation())));
        TableColumn<ProjectContact, String> colContact = new TableColumn<>(rb.getString("lbl.kontakte"));
        colContact.setCellValueFactory(cdf -> new ReadOnlyStringWrapper(
                toString(cdf.getValue().getContact(), Language.Language1.Deutsch, Language.Language2.Italienisch)));
        colRelation.setPrefWidth(220);
        colContact.setPrefWidth(500);
        table.getColumns().add(colRelation);
        table.getColumns().add(colContact);
        table.getItems().setAll(contacts);
        // Selects the first row whose contact is the same object, compared by identity; an equal
        // copy is not selected.
        contacts.stream().filter(pc -> contact != null && pc.getContact() == contact).findFirst()
                .ifPresent(pc -> table.getSelectionModel().select(pc));

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(rb.getString("lbl.kontakte"));
        dialog.getDialogPane().setContent(table);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        dialog.setResizable(true);
        // Without an owner the dialog is shown unowned.
        if (owner != null) {
            dialog.initOwner(owner);
        }
        // show returns at once; the dialog stays open beside the owner window until it is closed.
        dialog.show();
    }

    /** The title of a relation, for projPerson1/2 the label the configuration gives it. */
    public static String getRelationName(ResourceBundle rb, String relation) {
        // A key missing from the bundle is not an error: the catch tries the report options of the
        // configuration under the same key.
        String key = ContactLayoutController.getResourceKeyForRelation(relation);
        try {
            return rb.getString(key);
        } catch (MissingResourceException e) {
            String label = ConfigurationTask.configuration == null ? null
                    : InfosConfigurationUtil.getString(ConfigurationTask.configuration.getReportOptions(), key);
            // A blank or missing label falls back to the relation string itself, so a non-null
            // relation always yields a name.
            return label == null || label.isBlank() ? relation : label;
        }
    }

    /**
     * The contact in lines: name, street, postcode and place, phone and e-mail, and the tax number
     * labelled in both languages.
     */
    public static String toString(Contact contact, Language.Language1 language1, Language.Language2 language2) {
        if (contact == null) {
            return "";
        }
        String steuernummer = null;
        if (contact.getSteuernummer() != null) {
            // German and Italian give "Steuernummer / Partita IVA: " followed by the number; when
            // both languages give the same label, it appears only once.
            String label1 = language1 == Language.Language1.Deutsch ? "Steuernummer" : "Partita IVA";
            String label2 = language2 == Language.Language2.Deutsch ? "Steuernummer" : "Partita IVA";
            steuernummer = (label1.equals(label2) ? label1 : label1 + " / " + label2) + ": " + contact.getSteuernummer();
        }
        // Null and blank lines are dropped, so a contact with only a name yields a single line
        // without a trailing newline.
        return Stream.of(contact.getName(), contact.getStrasse(), join(contact.getPlz(), contact.getOrt()),
                join(contact.getTelefon(), contact.getEmail()), steuernummer)
                .filter(s -> s != null && !s.isBlank()).collect(Collectors.joining("\n"));
    }

    /** The values that are set, separated by a blank. */
    private static String join(String a, String b) {
        // When both values are null the result is "", which toString's blank filter then drops.
        return Stream.of(a, b).filter(Objects::nonNull).collect(Collectors.joining(" "));
    }
}
