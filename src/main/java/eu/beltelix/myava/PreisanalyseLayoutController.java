/*
 * Controls the price analysis table of a leaf position. Each row wraps a Preisanalyse of the list
 * it was given; the rows are kept in step with that list, and every change recomputes the sum. The
 * sum is shown and passed to a callback that updates the position. Rows come from defaults or from
 * price list windows, opened from the menu and loaded in the background. At most one such window
 * stays open per view.
 */
package eu.beltelix.myava;

import eu.beltelix.myava.beans.Leistung3;
import eu.beltelix.myava.beans.Preisanalyse2;
import eu.beltelix.myava.javafx.AutoShowComboBoxTableCell;
import eu.beltelix.myava.javafx.EditCell;
import eu.beltelix.myava.javafx.util.TableUtil;
import eu.beltelix.myava.javafx.util.converter.MyBigDecimalStringConverter;
import eu.beltelix.myava.javafx.util.converter.NumberToFormat;
import eu.beltelix.myava.project._2017.Preisanalyse;
import eu.beltelix.myava.project._2017.RichtpreisVerzeichnis;
import eu.beltelix.myava.resource.LanguageResourceBundle;
import eu.beltelix.myava.serdes.ProjectSerDes;
import eu.beltelix.myava.util.PreisanalyseUtil;
import eu.beltelix.myava.util.RichtpreisUtil;

import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.image.Image;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Controller of the price analysis tab of a leaf position (PreisanalyseLayout.fxml). Each row is
 * Masse * Einheitspreis; the rows add up to the result, which becomes the position's unit price.
 */
public class PreisanalyseLayoutController {

    private static final Logger LOGGER = Logger.getLogger(PreisanalyseLayoutController.class.getName());

    @FXML
    ResourceBundle resources;
    @FXML
    TableView<Preisanalyse2> tblPreisanalyse;
    @FXML
    TableColumn<Preisanalyse2, String> colKodex;
    @FXML
    TableColumn<Preisanalyse2, String> colTyp;
    @FXML
    TableColumn<Preisanalyse2, String> colBeschreibungDe;
    @FXML
    TableColumn<Preisanalyse2, String> colBeschreibungIt;
    @FXML
    TableColumn<Preisanalyse2, String> colMasseinheitDe;
    @FXML
    TableColumn<Preisanalyse2, String> colMasseinheitIt;
    @FXML
    TableColumn<Preisanalyse2, String> colMasse;
    @FXML
    TableColumn<Preisanalyse2, BigDecimal> colEinheitspreis;
    @FXML
    TableColumn<Preisanalyse2, BigDecimal> colErgebnis;
    @FXML
    ToolBar toolbarPreisanalyse;
    @FXML
    MenuButton mbPreisanalyse;
    @FXML
    TextField labelSum;

    /**
     * Table rows, one per element of preisanalysen and in the same order; adds and removes always
     * touch both lists.
     */
    private final ObservableList<Preisanalyse2> data = FXCollections.observableArrayList();
    /**
     * Holds at most one controller, because handleRichtpreise closes the old window before opening
     * a new one.
     */
    private final List<RichtpreiseLayout3Controller> richtpreisEditors = new ArrayList<>();
    /**
     * The position's own list, edited in place, so row changes reach the project directly.
     */
    private List<Preisanalyse> preisanalysen;
    private Preisanalyse2 defaults;
    private Runnable updateBetrag;

    @FXML
    void initialize() {
        tblPreisanalyse.setItems(data);
        tblPreisanalyse.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        Locale locale = LanguageResourceBundle.getLocalee();
        // Only the German or only the Italian description and unit columns are visible, depending
        // on whether the locale is Locale.ITALY.
        colBeschreibungDe.setVisible(locale != Locale.ITALY);
        colMasseinheitDe.setVisible(locale != Locale.ITALY);
        colBeschreibungIt.setVisible(locale == Locale.ITALY);
        colMasseinheitIt.setVisible(locale == Locale.ITALY);
        colKodex.setCellValueFactory(c -> c.getValue().kodexProperty());
        colTyp.setCellValueFactory(c -> c.getValue().typProperty());
        colBeschreibungDe.setCellValueFactory(c -> c.getValue().beschreibungDeProperty());
        colBeschreibungIt.setCellValueFactory(c -> c.getValue().beschreibungItProperty());
        colMasse.setCellValueFactory(c -> c.getValue().masseProperty());
        for (TableColumn<Preisanalyse2, String> c : List.of(colKodex, colTyp, colBeschreibungDe, colBeschreibungIt, colMasse)) {
            c.setCellFactory(column -> EditCell.createStringEditCell(true, null));
        }
        colMasseinheitDe.setCellValueFactory(c -> c.getValue().masseinheitDeProperty());
        colMasseinheitDe.setCellFactory(column -> new AutoShowComboBoxTableCell<>(Constants.obsMasseinheitenDe));
        colMasseinheitIt.setCellValueFactory(c -> c.getValue().masseinheitItProperty());
        colMasseinheitIt.setCellFactory(column -> new AutoShowComboBoxTableCell<>(Constants.obsMasseinheitenIt));
        colEinheitspreis.setCellValueFactory(c -> c.getValue().einheitspreisProperty());
        // Unit prices are shown with two decimals and a euro suffix and parsed back by the same
        // converter.
        colEinheitspreis.setCellFactory(column -> new EditCell<>(new MyBigDecimalStringConverter(" \u20ac", 2), true, null));
        colErgebnis.setCellValueFactory(c -> c.getValue().ergebnisProperty());
        // The result column is display only, with no edit cell, since it is computed from Masse
        // and Einheitspreis.
        colErgebnis.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(BigDecimal item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : NumberToFormat.format2(item) + " \u20ac");
            }
        });
        tblPreisanalyse.setPlaceholder(new Label(resources.getString("lbl.keinePreisanalyse")));

        // The first group's price lists sit at the top level of the menu; the others each get a
        // submenu. Map.of gives no fixed order, so those submenus can come in any order.
        addRichtpreisItems(mbPreisanalyse.getItems(), Resources.RICHTPREISE_PROVINZ_BZ);
        for (Map.Entry<Resources.GROUP, List<Resources.RichtpreisResource>> e : Map.of(
                Resources.GROUP.PROVINZ_BZ_ALT, Resources.RICHTPREISE_PROVINZ_BZ_ALT,
                Resources.GROUP.PROVINZ_TN, Resources.RICHTPREISE_PROVINZ_TN,
                Resources.GROUP.HERSTELLER, Resources.RICHTPREISE_HERSTELLER).entrySet()) {
            Menu m = new Menu(Resources.getGroupName(e.getKey()));
            addRichtpreisItems(m.getItems(), e.getValue());
            mbPreisanalyse.getItems().add(m);
        }
        Menu mUser = new Menu(Resources.getGroupName(Resources.GROUP.BENUTZER_RPV));
        mbPreisanalyse.getItems().add(mUser);
        // The callback returns null only because the helper takes a function.
        RichtpreisUtil.refreshMenuBenutzerRichtpreise(mUser, infos -> {
            handleRichtpreise(infos.url(), infos.hint());
            return null;
        }, ResourceBundle.getBundle("eu/beltelix/myava/RPVEditorLayout"), true, getOwner());
    }

    private void addRichtpreisItems(ObservableList<MenuItem> items, List<Resources.RichtpreisResource> rprs) {
        for (Resources.RichtpreisResource rpr : rprs) {
            MenuItem mi = new MenuItem(rpr.toString());
            // Mnemonic parsing is off so underscores in price list names show as typed.
            mi.setMnemonicParsing(false);
            mi.setOnAction(e -> handleRichtpreise(rpr.url(), rpr.toString()));
            items.add(mi);
        }
    }

    /** Closes the price list windows this view opened. */
    public void cleanupRichtpreisEditors() {
        for (RichtpreiseLayout3Controller re : richtpreisEditors) {
            re.doClose();
        }
        richtpreisEditors.clear();
    }

    public void updateData(Leistung3 l3, Preisanalyse2 defaults, Properties props, boolean viewOnly) {
        updateData(l3.l.getPreisanalyse(), defaults, props, () -> {
            // An empty analysis leaves the manually entered unit price alone; only a non-empty one
            // overwrites it with the sum. Betrag is recomputed either way.
            if (!l3.l.getPreisanalyse().isEmpty()) {
                l3.setEinheitspreis(getErgebnis());
            }
            l3.updateBetrag();
        });
        // Hiding the toolbar without managed set to false would still reserve its space.
        toolbarPreisanalyse.setVisible(!viewOnly);
        toolbarPreisanalyse.setManaged(!viewOnly);
        // Must follow the inner updateData, which always sets the table editable.
        tblPreisanalyse.setEditable(!viewOnly);
    }

    /** Shows the given price analyses; updateBetrag (may be null) runs after changes. */
    public void updateData(List<Preisanalyse> preisanalysen, Preisanalyse2 defaults, Properties props, Runnable updateBetrag) {
        this.preisanalysen = preisanalysen;
        this.defaults = defaults;
        this.updateBetrag = updateBetrag;
        tblPreisanalyse.setEditable(true);
        // Closes windows opened for the previous list, since their adds would otherwise go into
        // the new one.
        cleanupRichtpreisEditors();
        data.clear();
        for (Preisanalyse pa : preisanalysen) {
            data.add(new Preisanalyse2(pa, this::updateSum));
        }
        showSum();
        if (props != null) {
            // Column widths, visibility and order are restored from and saved to props under the
            // prefix TBL_PA_.
            TableUtil.restoreTableWidthVisibilityPosition(tblPreisanalyse, props, "TBL_PA_");
            TableUtil.listenTableWidthVisibilityPosition(tblPreisanalyse, props, "TBL_PA_");
        }
    }

    /** The sum of the rows' results. */
    BigDecimal getErgebnis() {
        // Rows without a result are skipped, and an empty table sums to 0. Example: rows 3 × 10
        // and 0.5 × 8 give 30 + 4 = 34.
        return data.stream().map(pa2 -> pa2.ergebnisProperty().get()).filter(e -> e != null).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    private void updateSum() {
        showSum();
        if (updateBetrag != null) {
            updateBetrag.run();
        }
    }

    private void showSum() {
        labelSum.setText("\u03a3 " + NumberToFormat.format2(getErgebnis()) + " \u20ac");
    }

    /** Adds a row from the defaults (Masse 1). */
    @FXML
    void handlePreisanalysePlus() {
        // A deep copy keeps new rows from sharing the defaults' object, so editing one row leaves
        // the template unchanged.
        Preisanalyse pa = defaults != null ? ProjectSerDes.deepCopyJAXB(defaults.pa) : new Preisanalyse();
        addPreisanalyse(pa);
    }

    private void addPreisanalyse(Preisanalyse pa) {
        preisanalysen.add(pa);
        data.add(new Preisanalyse2(pa, this::updateSum));
        // Selects the newly added last row.
        tblPreisanalyse.getSelectionModel().clearAndSelect(data.size() - 1);
        updateSum();
    }

    @FXML
    void handlePreisanalyseMinus() {
        // Copies the selection first, since removing rows changes the live selection list while it
        // is being walked.
        List<Preisanalyse2> selected = new ArrayList<>(tblPreisanalyse.getSelectionModel().getSelectedItems());
        for (Preisanalyse2 pa2 : selected) {
            preisanalysen.remove(pa2.pa);
            data.remove(pa2);
        }
        updateSum();
    }

    /** Entries chosen in a price list window become rows with Masse 1; only entries without sub-prices. */
    final RichtpreisAddable preisanalyseAddable = (parentId, parent, rp, options) -> {
        // Entries that have sub-prices are ignored without notice.
        if (rp.getRichtpreis().isEmpty()) {
            Preisanalyse pa = PreisanalyseUtil.createPreisanalyse(parentId, parent, rp);
            pa.setMasse("1");
            addPreisanalyse(pa);
        }
    };

    /** Opens a price list in a window of its own, loaded on a daemon thread. */
    private void handleRichtpreise(URL url, String hint) {
        try {
            ResourceBundle bundle = RichtpreiseLayout3Controller.getResourceBundle();
            Stage stage = new Stage();
            stage.setTitle("myAVA " + bundle.getString("title.richtpreise") + (hint != null ? " " + hint : ""));
            if (Resources.IMAGE_MYAVA_ICO != null) {
                stage.getIcons().add(new Image(Resources.IMAGE_MYAVA_ICO.openStream()));
            }
            FXMLLoader loader = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/RichtpreiseLayout3.fxml"), bundle);
            Node node = loader.load();
            RichtpreiseLayout3Controller controller = loader.getController();
            // Closes any earlier window, so only the newest stays tied to this view.
            cleanupRichtpreisEditors();
            richtpreisEditors.add(controller);
            controller.setLeistungAddable(preisanalyseAddable);
            controller.setForPreisanalyse(true);
            controller.setOwner(stage);
            stage.setScene(new Scene(new StackPane(node)));
            // Loading runs on a daemon thread while the window is already shown; a failure is
            // logged and shown as an alert.
            Task<Void> task = new Task<>() {
                @Override
                protected Void call() throws Exception {
                    RichtpreisVerzeichnis rpv = RichtpreisUtil.loadRichtpreisReadOnly(url);
                    controller.updateData(rpv, hint);
                    return null;
                }

                @Override
                protected void failed() {
                    LOGGER.warning("handleRichtpreise() failed with " + getException());
                    DialogUtil.showAlertDialog(getException(), getOwner());
                }
            };
            Thread th = new Thread(task);
            th.setDaemon(true);
            th.start();
            controller.showStage(stage, getOwner());
        } catch (Exception ex) {
            // Errors while building the window, before the background load starts, end in an alert
            // and open no window.
            DialogUtil.showAlertDialog(ex, getOwner());
        }
    }

    private Window getOwner() {
        // Gives null while the table is not yet in a scene, for example during initialize, and
        // dialogs then open without an owner.
        return tblPreisanalyse.getScene() != null ? tblPreisanalyse.getScene().getWindow() : null;
    }
}
