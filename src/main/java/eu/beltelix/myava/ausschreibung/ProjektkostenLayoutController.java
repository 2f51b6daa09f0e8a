/*
 * Edits the project's list of Projektkosten in a table and shows their sum in a label. updateData
 * wraps the Information's list in an observable list, so adding or removing rows changes the
 * project list itself. Cell edits are written to the row bean on commit. The sum is recomputed
 * after a Betrag commit, a removal and each updateData. updateData must run before the add and
 * remove handlers, which use the wrapped list.
 */
package eu.beltelix.myava.ausschreibung;

import eu.beltelix.myava.javafx.util.converter.MyBigDecimalStringConverter;
import eu.beltelix.myava.project._2017.Information;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.ProjectUtil;

import java.math.BigDecimal;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.TextFieldTableCell;

/**
 * Controller of the project costs screen (Projektkosten).
 */
public class ProjektkostenLayoutController implements Initializable {

    @FXML
    private TableView<Information.Projektkosten> tblProjektkosten;
    @FXML
    private TableColumn<Information.Projektkosten, String> colBezeichnung;
    @FXML
    private TableColumn<Information.Projektkosten, BigDecimal> colBetrag;
    @FXML
    private Label labelSum;

    private ResourceBundle resources;
    private ObservableList<Information.Projektkosten> projektkosten;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.resources = resources;
        colBezeichnung.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().getBezeichnung()));
        colBezeichnung.setCellFactory(TextFieldTableCell.forTableColumn());
        // The cell shows a copy in a fresh property, so the new text only reaches the model
        // through this commit handler.
        colBezeichnung.setOnEditCommit(e -> e.getRowValue().setBezeichnung(e.getNewValue()));
        colBetrag.setCellValueFactory(cd -> new SimpleObjectProperty<>(cd.getValue().getBetrag()));
        colBetrag.setCellFactory(TextFieldTableCell.forTableColumn(new MyBigDecimalStringConverter(" €", 2)));
        // Updating the sum here keeps the label in step with amount edits.
        colBetrag.setOnEditCommit(e -> {
            e.getRowValue().setBetrag(e.getNewValue());
            updateSum();
        });
    }

    public void updateData(Project project) {
        // observableList is backed by the given list, so table changes go straight into the
        // project data.
        projektkosten = FXCollections.observableList(ProjectUtil.getInformation(project).getProjektkosten());
        tblProjektkosten.setItems(projektkosten);
        updateSum();
    }

    @FXML
    private void handleAdd() {
        Information.Projektkosten pk = new Information.Projektkosten();
        // A new entry starts with the localized "new" label and is selected so it can be edited at
        // once.
        pk.setBezeichnung(resources.getString("lbl.neu"));
        projektkosten.add(pk);
        tblProjektkosten.getSelectionModel().select(pk);
    }

    @FXML
    private void handleRemove() {
        // Removes all selected entries; an empty selection leaves the list and the sum unchanged.
        projektkosten.removeAll(tblProjektkosten.getSelectionModel().getSelectedItems());
        updateSum();
    }

    private void updateSum() {
        // Entries without an amount are skipped, and an empty list sums to 0.
        BigDecimal sum = projektkosten.stream().map(Information.Projektkosten::getBetrag)
                .filter(b -> b != null).reduce(BigDecimal.ZERO, BigDecimal::add);
        labelSum.setText(resources.getString("lbl.gesamt") + ": " + new MyBigDecimalStringConverter(" €", 2).toString(sum));
    }
}
