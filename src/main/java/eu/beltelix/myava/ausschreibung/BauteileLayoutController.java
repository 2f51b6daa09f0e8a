/*
 * Manages the project's Bauteile and the LV of the chosen one. The list wraps the project's
 * Bauteil list. Its selection listener cleans the previous editor, loads a fresh LeistungLayout3
 * editor for the selected Bauteil and remembers that Bauteil's uuid in propsBauteilActive, so the
 * same one reopens on the next updateData. setOwner and setOwnerParent must be called before a
 * selection, since every new editor receives them. clean drops the editor and the references
 * without touching the project's list.
 */
package eu.beltelix.myava.ausschreibung;

import eu.beltelix.myava.DialogUtil;
import eu.beltelix.myava.javafx.Cleanable;
import eu.beltelix.myava.project._2017.Bauteil;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.BauteilUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListView;
import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.layout.BorderPane;
import javafx.stage.Window;
import javafx.util.StringConverter;

/**
 * Controller of the building parts screen (Bauteile): the list of Bauteile and the LV editor of
 * the selected one.
 */
public class BauteileLayoutController implements Cleanable, Initializable {

    /** Key in propsBauteilActive under which the uuid of the active Bauteil is kept. */
    private static final String KEY_ACTIVE = "uuid";

    @FXML
    private ListView<Bauteil> listViewBauteile;
    @FXML
    private BorderPane paneLeistungen;

    private ResourceBundle resources;
    private Window owner;
    private BorderPane ownerParent;
    private Project project;
    private File file;
    private Properties propsBauteilActive;
    private Properties propsTable;
    /**
     * The editor of the Bauteil shown now, or null; it is replaced on every selection.
     */
    private LeistungLayout3Controller controllerLeistungen;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.resources = resources;
        listViewBauteile.setCellFactory(TextFieldListCell.forListView(new StringConverter<Bauteil>() {
            @Override
            public String toString(Bauteil bt) {
                return bt == null ? "" : bt.getId();
            }

            @Override
            public Bauteil fromString(String id) {
                // Only a carrier for the typed name: the commit handler copies the id, and this
                // new object is never put into the list.
                Bauteil bt = new Bauteil();
                bt.setId(id);
                return bt;
            }
        }));
        // The name is written into the Bauteil of the list, which stays the project's own object.
        listViewBauteile.setOnEditCommit(e -> {
            listViewBauteile.getItems().get(e.getIndex()).setId(e.getNewValue().getId());
            listViewBauteile.refresh();
        });
        // Every selection change, including the one made by updateData, reloads the editor.
        listViewBauteile.getSelectionModel().selectedItemProperty().addListener((ov, oldBt, newBt) -> showBauteil(newBt));
    }

    public void setOwner(Window owner) {
        this.owner = owner;
    }

    public void setOwnerParent(BorderPane ownerParent) {
        this.ownerParent = ownerParent;
    }

    /**
     * @param propsBauteilActive the active Bauteil, kept across visits
     * @param propsTable the table settings of the project
     */
    public void updateData(Project project, File file, Properties propsBauteilActive, Properties propsTable) {
        this.project = project;
        this.file = file;
        this.propsBauteilActive = propsBauteilActive;
        this.propsTable = propsTable;
        ObservableList<Bauteil> bauteile = FXCollections.observableList(project.getBauteil());
        listViewBauteile.setItems(bauteile);
        String uuid = propsBauteilActive.getProperty(KEY_ACTIVE);
        // A Bauteil without a uuid never matches. With no match the first Bauteil is selected, and
        // an empty list selects null, which leaves the editor empty.
        listViewBauteile.getSelectionModel().select(bauteile.stream()
                .filter(bt -> bt.getUuid() != null && bt.getUuid().equals(uuid)).findFirst().orElse(bauteile.isEmpty() ? null : bauteile.get(0)));
    }

    /** Shows the LV of the Bauteil in the editor and remembers it as the active one. */
    private void showBauteil(Bauteil bt) {
        // The old editor is cleaned before a new one loads, also when the selection becomes null.
        cleanEditor();
        paneLeistungen.setCenter(null);
        if (bt == null) {
            return;
        }
        try {
            FXMLLoader loader = new FXMLLoader(Thread.currentThread().getContextClassLoader()
                    .getResource("eu/beltelix/myava/ausschreibung/LeistungLayout3.fxml"), LeistungLayout3Controller.getResourceBundle());
            Node node = loader.load();
            controllerLeistungen = loader.getController();
            // Owner and parent are passed before updateData, which receives this Bauteil's LV and
            // uuid.
            controllerLeistungen.setOwner(owner);
            controllerLeistungen.setOwnerParent(ownerParent);
            controllerLeistungen.updateData(project, file, bt.getLeistung(), propsTable, bt.getUuid());
            paneLeistungen.setCenter(node);
            // Only a Bauteil with a uuid can be remembered, since the restore in updateData
            // matches by uuid.
            if (bt.getUuid() != null) {
                propsBauteilActive.setProperty(KEY_ACTIVE, bt.getUuid());
            }
        } catch (IOException e) {
            // A failed load leaves the editor area empty and shows the error.
            DialogUtil.showAlertDialog(e, owner);
        }
    }

    @FXML
    private void handleAdd() {
        // The number is taken before the Bauteil is added, so with two Bauteile the new one is
        // number 3.
        Bauteil bt = BauteilUtil.createAndAddBauteil(project, resources.getString("lbl.bauteil") + " " + (project.getBauteil().size() + 1));
        // The list is wrapped again so the ListView sees the Bauteil that BauteilUtil added to the
        // project's list.
        listViewBauteile.setItems(FXCollections.observableList(project.getBauteil()));
        listViewBauteile.getSelectionModel().select(bt);
        // Editing starts at once on the new Bauteil's name.
        listViewBauteile.edit(listViewBauteile.getItems().indexOf(bt));
    }

    @FXML
    private void handleRename() {
        listViewBauteile.edit(listViewBauteile.getSelectionModel().getSelectedIndex());
    }

    @FXML
    private void handleRemove() {
        Bauteil bt = listViewBauteile.getSelectionModel().getSelectedItem();
        // The dialog message includes the Bauteil's id, and only a YES answer removes it.
        if (bt != null && DialogUtil.showYesNoDialog(null, null, MessageFormat.format(resources.getString("dialog.entfernen"), bt.getId()), owner)
                .filter(b -> b == ButtonType.YES).isPresent()) {
            // Removing through the wrapped list deletes the Bauteil from the project. The
            // resulting selection change loads the editor of the next selected one.
            listViewBauteile.getItems().remove(bt);
        }
    }

    /** Cleans the editor after the work it has queued on the FX thread. */
    private void cleanEditor() {
        if (controllerLeistungen != null) {
            Platform.runLater(controllerLeistungen::clean);
            // Cleared at once, so a later call does not queue a second clean for the same editor.
            controllerLeistungen = null;
        }
    }

    @Override
    public void clean() {
        cleanEditor();
        // A new empty list replaces the items, because clearing the current items would delete the
        // project's Bauteile.
        listViewBauteile.setItems(FXCollections.observableArrayList());
        project = null;
        owner = null;
        ownerParent = null;
    }
}
