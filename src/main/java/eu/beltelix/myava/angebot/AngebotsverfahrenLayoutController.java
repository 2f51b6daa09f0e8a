/*
 * Edits the tender type and the list of bidders. The type box writes its value into the
 * Information. The table wraps the project's Angebot list, so adding, renaming, removing and
 * ticking the chosen Angebot change the project directly. initialize sets up the converters and
 * cell behaviour once, and updateData binds them to a project.
 */
package eu.beltelix.myava.angebot;

import eu.beltelix.myava.project._2017.Angebot;
import eu.beltelix.myava.project._2017.AusschreibungTyp;
import eu.beltelix.myava.project._2017.Information;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.ProjectUtil;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.util.StringConverter;

/**
 * Controller of the tender procedure tab (Angebotsverfahren): the tender type and the bidders,
 * each an Angebot of the project.
 */
public class AngebotsverfahrenLayoutController implements Initializable {

    @FXML
    private ChoiceBox<AusschreibungTyp> choiceBoxAusschreibungTyp;
    @FXML
    private TableView<Angebot> tblAngebote;
    @FXML
    private TableColumn<Angebot, String> colName;
    @FXML
    private TableColumn<Angebot, Boolean> colAusgewaehlt;

    private ResourceBundle resources;
    /**
     * Wraps the project's Angebot list. Set by updateData and used by the handlers and the tick
     * listener.
     */
    private ObservableList<Angebot> angebote;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.resources = resources;
        choiceBoxAusschreibungTyp.getItems().setAll(AusschreibungTyp.values());
        choiceBoxAusschreibungTyp.setConverter(new StringConverter<>() {
            @Override
            public String toString(AusschreibungTyp typ) {
                // EINHEITSPREIS gets its own label; every other type shows as Auf-/Abgebot.
                return typ == null ? "" : resources.getString(typ == AusschreibungTyp.EINHEITSPREIS ? "lbl.einheitspreis" : "lbl.aufAbgebot");
            }

            @Override
            public AusschreibungTyp fromString(String s) {
                return null;
            }
        });
        colName.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().getName()));
        colName.setCellFactory(TextFieldTableCell.forTableColumn());
        // The name is written straight into the Angebot of the row.
        colName.setOnEditCommit(e -> e.getRowValue().setName(e.getNewValue()));
        // Only one Angebot is selected: ticking one clears the others.
        colAusgewaehlt.setCellValueFactory(cd -> {
            // A fresh property is made per request, seeded from the Angebot; its listener is what
            // writes back.
            SimpleBooleanProperty selected = new SimpleBooleanProperty(cd.getValue().isAusgewaehlt());
            selected.addListener((ov, oldValue, newValue) -> {
                // Ticking B while A was ticked leaves only B true, and unticking B sets all to
                // false. The refresh redraws the other rows so their boxes match.
                angebote.forEach(a -> a.setAusgewaehlt(newValue && a == cd.getValue()));
                tblAngebote.refresh();
            });
            return selected;
        });
        colAusgewaehlt.setCellFactory(CheckBoxTableCell.forTableColumn(colAusgewaehlt));
    }

    public void updateData(Project project) {
        Information information = ProjectUtil.getInformation(project);
        choiceBoxAusschreibungTyp.setValue(information.getAusschreibungTyp());
        // The value is set before the listener is added, so loading does not write it back.
        choiceBoxAusschreibungTyp.valueProperty().addListener((ov, oldValue, newValue) -> information.setAusschreibungTyp(newValue));
        angebote = FXCollections.observableList(project.getAngebot());
        tblAngebote.setItems(angebote);
    }

    @FXML
    private void handleAdd() {
        Angebot angebot = new Angebot();
        // The number is the count before adding plus one, so with two bidders the new one gets
        // number 3. After a removal the number can repeat an existing name.
        angebot.setName(resources.getString("lbl.bieter") + " " + (angebote.size() + 1));
        angebote.add(angebot);
        tblAngebote.getSelectionModel().select(angebot);
    }

    @FXML
    private void handleRemove() {
        // Removing through the wrapped list deletes the Angebote from the project.
        angebote.removeAll(tblAngebote.getSelectionModel().getSelectedItems());
    }
}
