/*
 * Shows the Varianten of the current Abrechnung, each with a count of the quantity lines assigned
 * to it and a checkbox that writes the abgeschlossen flag straight into the Variante. updateData
 * stores the Abrechnung that the count column reads and then fills the table; clean empties both.
 */
package eu.beltelix.myava.variante;

import eu.beltelix.myava.javafx.Cleanable;
import eu.beltelix.myava.project._2017.MassbuchPosition;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.project._2017.Variante;

import java.util.List;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;

/**
 * Controller of the variants screen: the Varianten of the Abrechnung with their number of
 * quantity lines, each approved (abgeschlossen) or not. Lines of an approved Variante are no
 * longer editable; the next lines go to the next Variante.
 */
public class VariantenLayoutController implements Cleanable {

    @FXML
    TableView<Variante> tblVarianten;
    @FXML
    TableColumn<Variante, String> colVariante;
    @FXML
    TableColumn<Variante, Integer> colZeilen;
    @FXML
    TableColumn<Variante, Boolean> colAbgeschlossen;

    private Project.Abrechnung abrechnung;

    @FXML
    void initialize() {
        // Reuses the VarianteWahl label, so the Variante with id 0 shows as "1. Variante".
        colVariante.setCellValueFactory(c -> new SimpleStringProperty(new VariantePaneLayoutController.VarianteWahl(c.getValue(), c.getValue().getId()).toString()));
        // Counts the MasseVariante entries of all Massbuch positions whose variante equals this
        // row's id, skipping entries without one; lines for variants 0, 0 and 1 give 2 on the row
        // of Variante 0.
        colZeilen.setCellValueFactory(c -> new SimpleObjectProperty<>((int) abrechnung.getMassbuch().stream()
                .map(MassbuchPosition::getMasseVariante).flatMap(List::stream)
                .filter(mv -> mv.getVariante() != null && mv.getVariante() == c.getValue().getId()).count()));
        // A new property per call, seeded from the Variante; the checkbox cell binds to whatever
        // is returned, so its listener is what carries a click back into the Variante.
        colAbgeschlossen.setCellValueFactory(c -> {
            SimpleBooleanProperty p = new SimpleBooleanProperty(c.getValue().isAbgeschlossen());
            p.addListener((o, a, b) -> c.getValue().setAbgeschlossen(b));
            return p;
        });
        colAbgeschlossen.setCellFactory(CheckBoxTableCell.forTableColumn(colAbgeschlossen));
        tblVarianten.setEditable(true);
    }

    public void updateData(Project project) {
        abrechnung = project.getAbrechnung();
        tblVarianten.getItems().setAll(abrechnung == null ? List.of() : abrechnung.getVariante());
    }

    @Override
    public void clean() {
        // The rows go before the Abrechnung is nulled, so no cell computes a count against null.
        tblVarianten.getItems().clear();
        abrechnung = null;
    }
}
