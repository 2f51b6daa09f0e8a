/*
 * Binds the settings controls to the project's Information. updateData loads each current value
 * into its control and then adds a listener that writes every later change back at once. The
 * Teilabschnitt list uses the grouping screen's in-place renaming and adding helpers and edits the
 * Teilabschnitt group's own value list. The converter helper turns a value into a localized label
 * by looking up a prefixed bundle key.
 */
package eu.beltelix.myava.allgemein;

import eu.beltelix.myava.project._2017.AusschreibungTyp;
import eu.beltelix.myava.project._2017.Gruppe;
import eu.beltelix.myava.project._2017.Information;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.ProjectUtil;

import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.util.StringConverter;

/**
 * Controller of the project settings tab (Projekteinstellungen): language, tender type, Kodex
 * sorting, user-defined numbers and the values of the Teilabschnitt group, written into the
 * project's Information as they are changed.
 */
public class ProjekteinstellungenLayoutController {

    @FXML
    ComboBox<String> comboBoxSprache;
    @FXML
    ComboBox<AusschreibungTyp> comboBoxAusschreibungTyp;
    @FXML
    CheckBox checkBoxKodexSortingNumeric;
    @FXML
    CheckBox checkBoxUserdefinedNumbers;
    @FXML
    ListView<Gruppe.Wert> listViewTeilabschnitte;
    @FXML
    ResourceBundle resources;

    /**
     * Set by updateData; the listeners and the Teilabschnitt handlers all write into this object.
     */
    private Information information;

    public void updateData(Project project) {
        information = ProjectUtil.getInformation(project);
        comboBoxSprache.getItems().setAll("de", "it");
        comboBoxSprache.setConverter(converter(resources, "lang."));
        // Each value is set before its listener is added, so loading does not write it back into
        // the Information.
        comboBoxSprache.setValue(information.getLang());
        comboBoxSprache.valueProperty().addListener((ov, o, n) -> information.setLang(n));
        comboBoxAusschreibungTyp.getItems().setAll(AusschreibungTyp.values());
        comboBoxAusschreibungTyp.setConverter(converter(resources, "ausschreibungTyp."));
        comboBoxAusschreibungTyp.setValue(information.getAusschreibungTyp());
        comboBoxAusschreibungTyp.valueProperty().addListener((ov, o, n) -> information.setAusschreibungTyp(n));
        checkBoxKodexSortingNumeric.setSelected(ProjectUtil.isKodexSortingNumeric(information));
        checkBoxKodexSortingNumeric.selectedProperty().addListener((ov, o, n) -> information.setKodexSortingNumeric(n));
        // A missing flag shows as unticked.
        checkBoxUserdefinedNumbers.setSelected(Boolean.TRUE.equals(information.isUserdefinedNumbers()));
        checkBoxUserdefinedNumbers.selectedProperty().addListener((ov, o, n) -> information.setUserdefinedNumbers(n));
        GruppierungLayoutController.initNameList(listViewTeilabschnitte, Gruppe.Wert::getName, Gruppe.Wert::setName);
        // Without a Teilabschnitt group nothing is bound here; handleTeilabschnittHinzufuegen
        // creates the group on the first add.
        if (information.getTeilabschnitt() != null) {
            listViewTeilabschnitte.setItems(FXCollections.observableList(information.getTeilabschnitt().getWert()));
        }
    }

    /** Shows a value under its bundle key prefix + name; also used by the Projektdaten overview. */
    static <T> StringConverter<T> converter(ResourceBundle resources, String prefix) {
        return new StringConverter<T>() {
            @Override
            public String toString(T value) {
                // The key is the prefix followed by the value's string form, so "lang." and "de"
                // give "lang.de". A missing key makes getString throw MissingResourceException.
                return value == null ? "" : resources.getString(prefix + value);
            }

            @Override
            public T fromString(String string) {
                // Only display is needed, so turning typed text back into a value is refused.
                throw new UnsupportedOperationException("not editable");
            }
        };
    }

    /** Adds a Teilabschnitt; the first one creates the project's Teilabschnitt group. */
    @FXML
    void handleTeilabschnittHinzufuegen() {
        if (information.getTeilabschnitt() == null) {
            Gruppe teilabschnitt = ProjectUtil.createGruppe();
            teilabschnitt.setName(resources.getString("lbl.teilabschnitt"));
            information.setTeilabschnitt(teilabschnitt);
            // The list is rebound to the new group's value list before add, so the new value lands
            // in that group.
            listViewTeilabschnitte.setItems(FXCollections.observableList(teilabschnitt.getWert()));
        }
        GruppierungLayoutController.add(listViewTeilabschnitte, ProjectUtil::createGruppeWert, Gruppe.Wert::setName,
                resources.getString("lbl.neuerTeilabschnitt"));
    }

    @FXML
    void handleTeilabschnittEntfernen() {
        // Removing through the wrapped list deletes the values from the Teilabschnitt group.
        listViewTeilabschnitte.getItems().removeAll(listViewTeilabschnitte.getSelectionModel().getSelectedItems());
    }
}
