/*
 * Builds an editable property sheet in a GridPane for one Position3 row. Each updateDetails call
 * clears the grid and appends label/editor rows in order. Every editor gets a listener that writes
 * each text change straight back: through the Leistung3 setters and properties for a Leistung3
 * row, otherwise into the model Position p, creating missing language entries or the Masseinheit
 * on the first write. Price edits recompute the row's Betrag and notify the optional
 * MassenUpdatable. Kodex edits recompose the dotted Kodex of the row and its whole subtree.
 * resources must be injected before updateDetails runs, because every fixed label is looked up
 * there.
 */
package eu.beltelix.myava.ausschreibung;

import eu.beltelix.myava.MassenUpdatable;
import eu.beltelix.myava.beans.Leistung3;
import eu.beltelix.myava.beans.Position3;
import eu.beltelix.myava.javafx.util.converter.LeistungTypConverter;
import eu.beltelix.myava.javafx.util.converter.MyBigDecimalStringConverter;
import eu.beltelix.myava.project._2017.Gruppe;
import eu.beltelix.myava.project._2017.LeistungTyp;
import eu.beltelix.myava.project._2017.Masseinheit;
import eu.beltelix.myava.project._2017.Position;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.LanguageStringUtil;

import java.math.BigDecimal;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.GridPane;
import javafx.util.StringConverter;

/**
 * Controller of the property sheets of a position's details.
 */
public class LeistungDetailsLayoutController {

    /** What the details show. */
    public enum DetailsType {
        /** Only the Gruppe assignment. */
        GRUPPEN_ONLY
    }

    /**
     * Two-column label/editor grid; rows are appended at getRowCount(), so the order of the
     * addText/addRow calls is the display order.
     */
    @FXML
    GridPane gridPane;

    /**
     * Source of the row labels; a key missing here makes getString throw MissingResourceException
     * while the sheet is being built.
     */
    @FXML
    ResourceBundle resources;

    /** The editor of the Kodex, null while none is shown. */
    Node kodexEditor;

    /** Characters not allowed in the Kodex; null = no restriction. */
    private String forbiddenChars;

    /**
     * The Kodex filter reads this field on each change, so a new value applies at once to the
     * field already shown, not only to later ones.
     */
    public void setForbiddenChars(String forbiddenChars) {
        this.forbiddenChars = forbiddenChars;
    }

    /**
     * Shows the details of row (null = none) and edits its position in place.
     *
     * @param project may be null
     * @param massenUpdatable told about changed quantities, may be null
     */
    public void updateDetails(Position3 row, Project project, boolean viewOnly, MassenUpdatable massenUpdatable) {
        // Passes a null DetailsType, which is never GRUPPEN_ONLY, so every property row is shown.
        updateDetails(row, project, viewOnly, massenUpdatable, null);
    }

    /**
     * A Leistung row is edited through its properties, so the table follows; any other row (a
     * price-list entry) is edited in its model position, its Kodex being the full dotted one.
     */
    public void updateDetails(Position3 row, Project project, boolean viewOnly, MassenUpdatable massenUpdatable,
            DetailsType detailsType) {
        // Dropping the old rows and the kodexEditor reference first means a null row leaves an
        // empty sheet with no stale editor.
        gridPane.getChildren().clear();
        kodexEditor = null;
        if (row == null) {
            return;
        }
        // l3 stays null for every other row type, and each writer below uses that to choose
        // between the Leistung3 setters and the model Position.
        Leistung3 l3 = row instanceof Leistung3 l ? l : null;
        Position p = row.p;
        if (detailsType != DetailsType.GRUPPEN_ONLY) {
            // The writer runs on every text change, so setKodex and its subtree recomposition run
            // once per typed character.
            TextField kodex = addText("lbl.kodex", l3 != null ? l3.getId() : p.getId(), viewOnly,
                    v -> setKodex(row, v));
            // The filter rejects a whole change (returns null) if any inserted character is in
            // forbiddenChars. For example, with "." forbidden, pasting "A.1" is refused entirely
            // while typing "A" passes. Deletions insert no text and so always pass.
            kodex.setTextFormatter(new TextFormatter<String>(change -> forbiddenChars == null
                    || change.getText().chars().noneMatch(c -> forbiddenChars.indexOf(c) >= 0) ? change : null));
            kodexEditor = kodex;
            // Reading never creates a language entry; only the writer's beschreibung call does, so
            // showing the sheet leaves the model untouched.
            addText("lbl.kurztextDe", kurztext(p, "de"), viewOnly,
                    v -> { if (l3 != null) l3.setDescriptionShortDe(v); else beschreibung(p, "de").setKurztext(v); });
            addText("lbl.kurztextIt", kurztext(p, "it"), viewOnly,
                    v -> { if (l3 != null) l3.setDescriptionShortIt(v); else beschreibung(p, "it").setKurztext(v); });
            // For a non-Leistung3 row the writer goes through masseinheitBeschreibung, which
            // creates the Masseinheit itself if the position has none.
            addText("lbl.masseinheitDe", masseinheit(p, "de"), viewOnly,
                    v -> { if (l3 != null) l3.setMasseinheitDe(v); else masseinheitBeschreibung(p, "de").setValue(v); });
            addText("lbl.masseinheitIt", masseinheit(p, "it"), viewOnly,
                    v -> { if (l3 != null) l3.setMasseinheitIt(v); else masseinheitBeschreibung(p, "it").setValue(v); });
            // Prices are offered only on leaf rows.
            if (row.isLeaf()) {
                MyBigDecimalStringConverter converter = new MyBigDecimalStringConverter();
                addText("lbl.einheitspreis", converter.toString(p.getEinheitspreis()), viewOnly, v -> {
                    // Blank text clears the price to null. Non-blank text for which fromString
                    // returns null writes nothing, so the last accepted price stays.
                    BigDecimal bd = v.isBlank() ? null : converter.fromString(v);
                    if (bd != null || v.isBlank()) {
                        if (l3 != null) l3.setEinheitspreis(bd); else p.setEinheitspreis(bd);
                        // Runs only after the price was actually stored.
                        massenChanged(row, massenUpdatable);
                    }
                });
                // Same blank and unparseable rules as the unit price above.
                addText("lbl.einheitspreisDelta", converter.toString(p.getEinheitspreisDelta()), viewOnly, v -> {
                    BigDecimal bd = v.isBlank() ? null : converter.fromString(v);
                    if (bd != null || v.isBlank()) {
                        if (l3 != null) l3.setEinheitspreisDelta(bd); else p.setEinheitspreisDelta(bd);
                        massenChanged(row, massenUpdatable);
                    }
                });
            }
            // Typ and Arbeitskategorie exist only on Leistung3, so price-list rows skip them.
            if (l3 != null) {
                ComboBox<LeistungTyp> typ = new ComboBox<>();
                typ.getItems().addAll(LeistungTyp.values());
                // toString shows the LeistungTypConverter label and an empty string for no value;
                // fromString yields null.
                typ.setConverter(new StringConverter<>() {
                    @Override
                    public String toString(LeistungTyp t) {
                        return t == null ? "" : LeistungTypConverter.getString(t);
                    }

                    @Override
                    public LeistungTyp fromString(String s) {
                        return null;
                    }
                });
                // Set before the listener is attached, so loading the current Typ does not write
                // it back.
                typ.setValue(l3.getTyp());
                typ.valueProperty().addListener((o, a, v) -> l3.setTyp(v));
                addRow("lbl.typ", typ, viewOnly);
                addText("lbl.arbeitskategorie", l3.getArbeitskategorie(), viewOnly, l3::setArbeitskategorie);
            }
        }
        // Evaluated even for GRUPPEN_ONLY; one combo is added per Gruppe of the project, and only
        // for Leistung3 rows with project information.
        if (l3 != null && project != null && project.getInformation() != null) {
            for (Gruppe g : project.getInformation().getGruppe()) {
                ComboBox<String> wert = new ComboBox<>();
                // The leading empty item stands for "no value"; choosing it passes the empty
                // string to setGruppe.
                wert.getItems().add("");
                g.getWert().forEach(w -> wert.getItems().add(w.getName()));
                // A missing assignment (null) is shown as the empty item.
                wert.setValue(l3.getGruppe(g.getId()) == null ? "" : l3.getGruppe(g.getId()));
                wert.valueProperty().addListener((o, a, v) -> l3.setGruppe(g.getId(), v));
                // The label is the Gruppe's own name rather than a resource key, so addRow is
                // bypassed and the combo is disabled separately below.
                gridPane.addRow(gridPane.getRowCount(), new Label(g.getName()), wert);
                wert.setDisable(viewOnly);
            }
        }
    }

    /**
     * The field gets its initial text in the constructor, before the listener exists, so loading
     * does not call the writer. Every later change does, including programmatic ones. The field is
     * returned so the caller can add the Kodex formatter.
     */
    private TextField addText(String key, String value, boolean viewOnly, Consumer<String> writer) {
        TextField textField = new TextField(value);
        textField.textProperty().addListener((o, a, v) -> writer.accept(v));
        addRow(key, textField, viewOnly);
        return textField;
    }

    /**
     * A disabled editor takes no user input, so in view-only mode its writer is not triggered by
     * the user.
     */
    private void addRow(String key, Node editor, boolean viewOnly) {
        editor.setDisable(viewOnly);
        gridPane.addRow(gridPane.getRowCount(), new Label(resources.getString(key)), editor);
    }

    /**
     * updateBetrag runs first so the MassenUpdatable already sees the new amount for the row.
     */
    private static void massenChanged(Position3 row, MassenUpdatable massenUpdatable) {
        row.updateBetrag();
        if (massenUpdatable != null) {
            massenUpdatable.updateDetailsMasseneingabe(row);
        }
    }

    /** A Leistung gets a new own segment, and its row and all rows below show the new Kodex. */
    private static void setKodex(Position3 row, String id) {
        // Written for both row types; only a Leistung3 has a composed Kodex to refresh below.
        row.p.setId(id);
        if (row instanceof Leistung3 l3) {
            // A parent that is not a Leistung3 (or no parent) means the row is top-level and its
            // own segment becomes its whole Kodex.
            String parentKodex = l3.getParent() instanceof Leistung3 parent ? parent.getIdComposed() : null;
            recompose(l3, parentKodex);
        }
    }

    private static void recompose(Leistung3 l3, String parentKodex) {
        l3.idComposedProperty().set(parentKodex == null ? l3.getId() : parentKodex + "." + l3.getId());
        for (Leistung3 child : l3.getSubLeistungen()) {
            recompose(child, l3.getIdComposed());
        }
    }

    /**
     * Null when the position has no entry for lang.
     */
    private static String kurztext(Position p, String lang) {
        Position.Beschreibung b = LanguageStringUtil.retrieveBeschreibung(p.getBeschreibung(), lang);
        return b == null ? null : b.getKurztext();
    }

    /**
     * Creates the entry for lang if missing; only the writers call this, never the initial reads.
     */
    private static Position.Beschreibung beschreibung(Position p, String lang) {
        return LanguageStringUtil.retrieveOrInitBeschreibung(p.getBeschreibung(), lang);
    }

    /**
     * Linear search by language, first match wins; null when there is no Masseinheit or no entry
     * for lang.
     */
    private static String masseinheit(Position p, String lang) {
        if (p.getMasseinheit() != null) {
            for (Masseinheit.Beschreibung b : p.getMasseinheit().getBeschreibung()) {
                if (lang.equals(b.getLang())) {
                    return b.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Creates the Masseinheit on demand so the language lookup below always has a list to work on.
     */
    private static Masseinheit.Beschreibung masseinheitBeschreibung(Position p, String lang) {
        if (p.getMasseinheit() == null) {
            p.setMasseinheit(new Masseinheit());
        }
        return LanguageStringUtil.retrieveOrInitMasseinheitBeschreibung(p.getMasseinheit().getBeschreibung(), lang);
    }
}
