/*
 * Shows the DE and IT Langtext of one row in two text areas and writes every edit back. Listeners
 * are attached once in initialize and route through write. write targets the Leistung3
 * long-description properties or, for other rows, the model Position's Beschreibung, which is
 * created on demand. updateText swaps the row in safely by clearing it while the areas are
 * refilled.
 */
package eu.beltelix.myava.ausschreibung;

import eu.beltelix.myava.beans.Leistung3;
import eu.beltelix.myava.beans.Position3;
import eu.beltelix.myava.project._2017.Position;
import eu.beltelix.myava.util.LanguageStringUtil;

import java.util.Objects;

import javafx.fxml.FXML;
import javafx.scene.control.TextArea;

/**
 * Controller of the long texts DE/IT (Langtext) of a position.
 */
public class LeistungTextLayoutController {

    @FXML
    TextArea textAreaDe;
    @FXML
    TextArea textAreaIt;

    /** The row being edited; null while a new row is loaded, so loading writes nothing back. */
    private Position3 row;

    @FXML
    void initialize() {
        // Both listeners stay for the controller's lifetime; write decides per call where the text
        // goes.
        textAreaDe.textProperty().addListener((o, a, v) -> write("de", v));
        textAreaIt.textProperty().addListener((o, a, v) -> write("it", v));
    }

    /** Shows the texts of row (null = none) and edits them in place. */
    public void updateText(Position3 row, boolean viewOnly) {
        // Cleared first so that the setText calls below fire listeners that find no row, and the
        // new texts are not written into the previous row.
        this.row = null;
        Position.Beschreibung de = row == null ? null : LanguageStringUtil.retrieveBeschreibung(row.p.getBeschreibung(), "de");
        Position.Beschreibung it = row == null ? null : LanguageStringUtil.retrieveBeschreibung(row.p.getBeschreibung(), "it");
        // A missing entry and a null Langtext both show as an empty area.
        textAreaDe.setText(de == null ? "" : Objects.toString(de.getLangtext(), ""));
        textAreaIt.setText(it == null ? "" : Objects.toString(it.getLangtext(), ""));
        textAreaDe.setEditable(row != null && !viewOnly);
        textAreaIt.setEditable(row != null && !viewOnly);
        // Assigned only after loading, so from here on only user edits are written.
        this.row = row;
    }

    private void write(String lang, String text) {
        if (row instanceof Leistung3 l3) {
            ("de".equals(lang) ? l3.descriptionLongDeProperty() : l3.descriptionLongItProperty()).set(text);
        } else if (row != null) {
            // Creates the language entry on the first edit of a row that had none.
            LanguageStringUtil.retrieveOrInitBeschreibung(row.p.getBeschreibung(), lang).setLangtext(text);
        }
    }
}
