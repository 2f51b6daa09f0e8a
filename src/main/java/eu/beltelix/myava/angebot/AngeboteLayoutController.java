/*
 * Lets the user enter offers against the tender. updateData builds one row per end position of the
 * merged Leistungen, makes sure an Angebot exists and selects the first one; through the combo box
 * listener this loads its percentage, refreshes the prices and updates the total. For a unit-price
 * tender the offer column is edited and written into the selected Angebot's Einheitspreis entries,
 * keyed by kodex. Otherwise the percentage field is shown, and its changes are stored on the
 * Angebot and recompute every row. All cell values are read from the selected Angebot when drawn,
 * so a refresh is what brings them up to date.
 */
package eu.beltelix.myava.angebot;

import eu.beltelix.myava.javafx.Cleanable;
import eu.beltelix.myava.javafx.util.converter.MyBigDecimalStringConverter;
import eu.beltelix.myava.project._2017.Angebot;
import eu.beltelix.myava.project._2017.AusschreibungTyp;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Masseinheit;
import eu.beltelix.myava.project._2017.Position;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.resource.LanguageResourceBundle;
import eu.beltelix.myava.util.AngebotUtil;
import eu.beltelix.myava.util.LanguageStringUtil;
import eu.beltelix.myava.util.LeistungPositionUtil;
import eu.beltelix.myava.util.MassenUtil;
import eu.beltelix.myava.util.PositionUtil;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.io.File;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.stage.Window;
import javafx.util.StringConverter;

/**
 * Controller of the offers screen (Angebote): per Angebot its unit prices against the tender's
 * end positions, or for an Auf-/Abgebot tender its percentage.
 */
public class AngeboteLayoutController implements Cleanable, Initializable {

    /** One end position of the tender. */
    public record Eingabe(String kodex, LeistungPosition lp, BigDecimal masse) {
    }

    @FXML
    private ComboBox<Angebot> comboBoxAngebot;
    @FXML
    private Label labelProzent;
    @FXML
    private TextField textFieldProzent;
    @FXML
    private TableView<Eingabe> tblEinheitspreise;
    @FXML
    private TableColumn<Eingabe, String> colKodex;
    @FXML
    private TableColumn<Eingabe, String> colKurztext;
    @FXML
    private TableColumn<Eingabe, String> colMasseinheit;
    @FXML
    private TableColumn<Eingabe, BigDecimal> colMasse;
    @FXML
    private TableColumn<Eingabe, BigDecimal> colEinheitspreisAusschreibung;
    @FXML
    private TableColumn<Eingabe, BigDecimal> colEinheitspreisAngebot;
    @FXML
    private Label labelSum;

    /**
     * Set by setOwner and dropped in clean.
     */
    private Window owner;
    private ResourceBundle resources;
    /**
     * Built by updateData and read by the offer price column and by updateSum, so both rely on
     * updateData having run.
     */
    private ProjectCache projectCache;
    /**
     * Parses the percentage field into a BigDecimal; the listener below stores this value, not the
     * raw text.
     */
    private final TextFormatter<BigDecimal> prozentFormatter = new TextFormatter<>(new MyBigDecimalStringConverter());

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.resources = resources;
        // Italian texts are used only when the locale is Locale.ITALY; any other locale gives
        // German.
        String lang = LanguageResourceBundle.getLocalee() == Locale.ITALY ? "it" : "de";
        comboBoxAngebot.setConverter(new StringConverter<>() {
            @Override
            public String toString(Angebot angebot) {
                return angebot == null ? "" : angebot.getName();
            }

            @Override
            public Angebot fromString(String s) {
                return null;
            }
        });
        comboBoxAngebot.valueProperty().addListener((ov, oldValue, newValue) -> showAngebot());
        textFieldProzent.setTextFormatter(prozentFormatter);
        prozentFormatter.valueProperty().addListener((ov, oldValue, newValue) -> {
            if (comboBoxAngebot.getValue() != null) {
                // The refresh follows because the offer prices of an Auf-/Abgebot are derived from
                // this percentage when the cells are drawn.
                comboBoxAngebot.getValue().setProzent(newValue);
                tblEinheitspreise.refresh();
                updateSum();
            }
        });
        colKodex.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().kodex()));
        colKurztext.setCellValueFactory(cd -> {
            // The short text is taken from the description in the screen's language; with none,
            // the cell stays empty.
            Position.Beschreibung b = LanguageStringUtil.retrieveBeschreibung(cd.getValue().lp().getBeschreibung(), lang);
            return new SimpleStringProperty(b == null ? null : b.getKurztext());
        });
        // The unit text is the first description whose lang equals the screen language. It is null
        // when the Leistung has no Masseinheit or no such description.
        colMasseinheit.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().lp().getMasseinheit() == null ? null
                : cd.getValue().lp().getMasseinheit().getBeschreibung().stream().filter(m -> lang.equals(m.getLang()))
                        .map(Masseinheit.Beschreibung::getValue).findFirst().orElse(null)));
        colMasse.setCellValueFactory(cd -> new SimpleObjectProperty<>(cd.getValue().masse()));
        colMasse.setCellFactory(TextFieldTableCell.forTableColumn(new MyBigDecimalStringConverter("", 2)));
        colEinheitspreisAusschreibung.setCellValueFactory(cd -> new SimpleObjectProperty<>(PositionUtil.getEinheitspreisIncludingDelta(cd.getValue().lp())));
        colEinheitspreisAusschreibung.setCellFactory(TextFieldTableCell.forTableColumn(new MyBigDecimalStringConverter(" €", 2)));
        // The price the Angebot gives: its own entry, or for an Auf-/Abgebot the tender's changed by its percentage.
        colEinheitspreisAngebot.setCellValueFactory(cd -> new SimpleObjectProperty<>(comboBoxAngebot.getValue() == null ? null
                : AngebotUtil.getEinheitspreis(projectCache.getInformation(), comboBoxAngebot.getValue(), cd.getValue().kodex(), cd.getValue().lp())));
        colEinheitspreisAngebot.setCellFactory(TextFieldTableCell.forTableColumn(new MyBigDecimalStringConverter(" €", 2)));
        // The entry is written before updateSum, so the total includes the new price.
        colEinheitspreisAngebot.setOnEditCommit(e -> {
            setEinheitspreis(e.getRowValue().kodex(), e.getNewValue());
            updateSum();
        });
    }

    public void setOwner(Window owner) {
        this.owner = owner;
    }

    /**
     * @param file the project file, may be null
     * @param propsTable the table settings of the project
     */
    public void updateData(Project project, File file, Properties propsTable) {
        projectCache = new ProjectCache(project);
        // A unit-price tender is edited row by row. Any other type is edited only through the
        // percentage, so the table is locked and the field is shown.
        boolean einheitspreis = projectCache.getInformation().getAusschreibungTyp() == AusschreibungTyp.EINHEITSPREIS;
        tblEinheitspreise.setEditable(einheitspreis);
        labelProzent.setVisible(!einheitspreis);
        textFieldProzent.setVisible(!einheitspreis);
        List<Eingabe> rows = new ArrayList<>();
        // Each leaf gets its kodex and the quantity derived from its Masse, computed once here.
        LeistungPositionUtil.forEachLeaf(projectCache.getLeistungenAllMergedAndSorted(), null,
                (kodex, lp) -> rows.add(new Eingabe(kodex, lp, MassenUtil.getMasse(lp.getMasse(), projectCache))));
        // setAll copies the rows into the table's own list.
        tblEinheitspreise.getItems().setAll(rows);
        // Guarantees an Angebot before the combo box is filled, so selectFirst has something to
        // select.
        AngebotUtil.makeSureAngebotExists(project);
        comboBoxAngebot.getItems().setAll(project.getAngebot());
        // This selection fires the value listener, so projectCache must already be set above.
        comboBoxAngebot.getSelectionModel().selectFirst();
    }

    private void showAngebot() {
        if (comboBoxAngebot.getValue() != null) {
            // When this changes the formatter's value, its listener fires and writes the same
            // percentage back onto the Angebot that is now selected.
            prozentFormatter.setValue(comboBoxAngebot.getValue().getProzent());
            tblEinheitspreise.refresh();
            updateSum();
        }
    }

    private Angebot.Einheitspreis getEntry(String kodex) {
        Angebot angebot = comboBoxAngebot.getValue();
        // The entry is matched by a LeistungId equal to the row's kodex, and with several matches
        // the first wins. null comes back when no Angebot is selected or none matches.
        return angebot == null ? null : angebot.getEinheitspreis().stream().filter(e -> kodex.equals(e.getLeistungId())).findFirst().orElse(null);
    }

    /** Writes the unit price of the selected Angebot; an empty price removes the entry. */
    private void setEinheitspreis(String kodex, BigDecimal value) {
        Angebot.Einheitspreis entry = getEntry(kodex);
        if (value == null) {
            // A null price drops the existing entry for this kodex.
            comboBoxAngebot.getValue().getEinheitspreis().remove(entry);
        } else if (entry == null) {
            // The first price for a kodex creates a new entry; later prices overwrite its value.
            entry = new Angebot.Einheitspreis();
            entry.setLeistungId(kodex);
            entry.setValue(value);
            comboBoxAngebot.getValue().getEinheitspreis().add(entry);
        } else {
            entry.setValue(value);
        }
    }

    private void updateSum() {
        AngebotUtil.AngebotSummary summary = AngebotUtil.getAngebotSummary(projectCache, comboBoxAngebot.getValue());
        labelSum.setText(resources.getString("lbl.gesamt") + ": " + new MyBigDecimalStringConverter(" €", 2).toString(summary.sumGesamt));
    }

    @Override
    public void clean() {
        owner = null;
        projectCache = null;
        // The combo box and the table hold copies filled by setAll, so clearing them leaves the
        // project's Angebote untouched.
        comboBoxAngebot.getItems().clear();
        tblEinheitspreise.getItems().clear();
    }
}
