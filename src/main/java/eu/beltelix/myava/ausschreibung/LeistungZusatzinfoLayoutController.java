/*
 * Shows Zusatzinfo and Zusatzvermerk, each in DE and IT, for one row in four text areas and writes
 * every edit back. initialize routes each area to write with its language and a flag for the kind
 * of text. updateText clears the current row while refilling the areas, so loading writes nothing.
 * Zusatzinfo of a Leistung3 goes through its properties. Every Zusatzvermerk, and any Zusatzinfo
 * of other rows, goes into the model Position's Beschreibung, which is created on demand.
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
 * Controller of the Zusatzinfo and Zusatzvermerk DE/IT of a position.
 */
public class LeistungZusatzinfoLayoutController {

    @FXML
    TextArea zusatzinfoDe;
    @FXML
    TextArea zusatzinfoIt;
    @FXML
    TextArea zusatzvermerkDe;
    @FXML
    TextArea zusatzvermerkIt;

    /** The row being edited; null while a new row is loaded, so loading writes nothing back. */
    private Position3 row;

    @FXML
    void initialize() {
        // The boolean is true for Zusatzinfo and false for Zusatzvermerk.
        zusatzinfoDe.textProperty().addListener((o, a, v) -> write("de", v, true));
        zusatzinfoIt.textProperty().addListener((o, a, v) -> write("it", v, true));
        zusatzvermerkDe.textProperty().addListener((o, a, v) -> write("de", v, false));
        zusatzvermerkIt.textProperty().addListener((o, a, v) -> write("it", v, false));
    }

    /** Shows the texts of row (null = none) and edits them in place. */
    public void updateText(Position3 row, boolean viewOnly) {
        // With row null during loading, the listener calls below return early in write instead of
        // overwriting the previous row.
        this.row = null;
        Position.Beschreibung de = row == null ? null : LanguageStringUtil.retrieveBeschreibung(row.p.getBeschreibung(), "de");
        Position.Beschreibung it = row == null ? null : LanguageStringUtil.retrieveBeschreibung(row.p.getBeschreibung(), "it");
        // A missing language entry or a null value is shown as an empty area.
        zusatzinfoDe.setText(de == null ? "" : Objects.toString(de.getZusatzinfo(), ""));
        zusatzinfoIt.setText(it == null ? "" : Objects.toString(it.getZusatzinfo(), ""));
        zusatzvermerkDe.setText(de == null ? "" : Objects.toString(de.getZusatzvermerk(), ""));
        zusatzvermerkIt.setText(it == null ? "" : Objects.toString(it.getZusatzvermerk(), ""));
        for (TextArea ta : new TextArea[] { zusatzinfoDe, zusatzinfoIt, zusatzvermerkDe, zusatzvermerkIt }) {
            // All four areas share the same rule: editable only with a row and outside view-only
            // mode.
            ta.setEditable(row != null && !viewOnly);
        }
        // Set last, so only edits made after loading reach the model.
        this.row = row;
    }

    private void write(String lang, String text, boolean zusatzinfo) {
        // Covers both the loading phase and a sheet with no row.
        if (row == null) {
            return;
        }
        // Only Zusatzinfo has Leistung3 properties; a Zusatzvermerk falls through to the model
        // Position even for a Leistung3.
        if (zusatzinfo && row instanceof Leistung3 l3) {
            ("de".equals(lang) ? l3.zusatzinfoDeProperty() : l3.zusatzinfoItProperty()).set(text);
        } else if (zusatzinfo) {
            // retrieveOrInitBeschreibung creates the entry for lang on the first edit.
            LanguageStringUtil.retrieveOrInitBeschreibung(row.p.getBeschreibung(), lang).setZusatzinfo(text);
        } else {
            LanguageStringUtil.retrieveOrInitBeschreibung(row.p.getBeschreibung(), lang).setZusatzvermerk(text);
        }
    }
}
