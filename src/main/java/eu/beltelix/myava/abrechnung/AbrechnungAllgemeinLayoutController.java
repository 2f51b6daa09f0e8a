/*
 * Shows the companies of the project's Abrechnung in an editable table, numbered by their
 * position, with an editable name and a relation picked from a fixed list. updateData must run
 * first, because it binds the table straight to the Abrechnung's list of ProjectContact entries.
 * From then on, the add and remove handlers and every cell edit change the project data itself.
 */
package eu.beltelix.myava.abrechnung;

import eu.beltelix.myava.contacts.Contact2LayoutController;
import eu.beltelix.myava.project._2017.Contact;
import eu.beltelix.myava.project._2017.ProjectContact;
import eu.beltelix.myava.util.ContactUtil;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.util.StringConverter;

/**
 * Controller of the general accounting screen (Abrechnung Allgemein): the companies of the
 * Abrechnung in their order (the first is the contractor), each with its name and its relation.
 */
public class AbrechnungAllgemeinLayoutController {

    /** The relations a company of the Abrechnung can have. */
    static final List<String> RELATIONEN = List.of("Teilnehmend", "Subunternehmer");

    @FXML
    TableView<ProjectContact> tableUnternehmen;
    @FXML
    TableColumn<ProjectContact, Integer> colNr;
    @FXML
    TableColumn<ProjectContact, String> colName;
    @FXML
    TableColumn<ProjectContact, String> colRelation;

    public void updateData(ProjectCache projectCache) {
        ResourceBundle rb = Contact2LayoutController.getResourceBundle();
        // FXCollections.observableList wraps the list instead of copying it, so adding or removing
        // rows in the table changes the Abrechnung's own list.
        tableUnternehmen.setItems(FXCollections.observableList(projectCache.getAbrechnung().getProjectContact()));
        tableUnternehmen.setEditable(true);
        // The number is not stored anywhere: it is worked out from the row's place in the list
        // plus one, so the third row shows 3, and the numbers shift when a row is removed.
        colNr.setCellValueFactory(cdf -> new ReadOnlyObjectWrapper<>(tableUnternehmen.getItems().indexOf(cdf.getValue()) + 1));
        colName.setCellValueFactory(cdf -> new ReadOnlyStringWrapper(
                cdf.getValue().getContact() == null ? null : cdf.getValue().getContact().getName()));
        colName.setCellFactory(TextFieldTableCell.forTableColumn());
        // A committed name is written into the row's Contact object, not into the displayed
        // wrapper.
        colName.setOnEditCommit(e -> e.getRowValue().getContact().setName(e.getNewValue()));
        colRelation.setCellValueFactory(cdf -> new ReadOnlyStringWrapper(cdf.getValue().getRelation()));
        // The relation cell is a combo box over RELATIONEN, and the converter is only used to
        // display the stored key in the bundle's language.
        colRelation.setCellFactory(ComboBoxTableCell.forTableColumn(new StringConverter<String>() {
            @Override
            public String toString(String relation) {
                return relation == null ? "" : ContactUtil.getRelationName(rb, relation);
            }

            @Override
            public String fromString(String string) {
                // The value always comes from the list and is never typed, so parsing a string is
                // never needed.
                throw new UnsupportedOperationException("chosen, not typed");
            }
        }, FXCollections.observableList(RELATIONEN)));
        colRelation.setOnEditCommit(e -> e.getRowValue().setRelation(e.getNewValue()));
    }

    /** Adds a company: the first one takes part, the others are subcontractors until changed. */
    @FXML
    void handleUnternehmenHinzufuegen() {
        ProjectContact pc = new ProjectContact();
        pc.setContact(new Contact());
        // An empty table gets "Teilnehmend" (index 0); every later company gets "Subunternehmer"
        // (index 1). With two rows already present, the new third row is a subcontractor.
        pc.setRelation(RELATIONEN.get(tableUnternehmen.getItems().isEmpty() ? 0 : 1));
        tableUnternehmen.getItems().add(pc);
        tableUnternehmen.getSelectionModel().select(pc);
    }

    /** Removes the last company; the quantities and shares refer to the others by their number. */
    @FXML
    void handleLetztesUnternehmenEntfernen() {
        if (!tableUnternehmen.getItems().isEmpty()) {
            // Only the last row can be removed, so the numbers of the remaining companies stay
            // unchanged.
            tableUnternehmen.getItems().removeLast();
        }
    }
}
