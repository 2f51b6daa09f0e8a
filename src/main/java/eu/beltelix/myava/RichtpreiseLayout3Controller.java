/*
 * Shows a price list for picking, not editing. updateData may run on any thread: it builds the
 * tree there and hands it to the FX thread. The tree shows the categories, and the table lists the
 * leaf entries below the selected node that match the search words. Picked entries go to a
 * RichtpreisAddable by button or double click, or leave through ClipboardUtil by copy or drag.
 * They always come with their categories, so the receiver can rebuild the dotted Kodex path. The
 * setters call updateAddControls so that the add button and option boxes show only as far as the
 * receiver accepts them.
 */
package eu.beltelix.myava;

import eu.beltelix.myava.project._2017.Infos;
import eu.beltelix.myava.project._2017.Masseinheit;
import eu.beltelix.myava.project._2017.Position;
import eu.beltelix.myava.project._2017.RichtpreisPosition;
import eu.beltelix.myava.project._2017.RichtpreisVerzeichnis;
import eu.beltelix.myava.resource.LanguageResourceBundle;
import eu.beltelix.myava.util.ClipboardUtil;
import eu.beltelix.myava.util.LanguageStringUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Controller of the price list browser (RichtpreiseLayout3.fxml): the list's categories as a tree,
 * the entries below the chosen category in a table with a search, picking entries into the
 * receiver, copying and dragging them. updateData is called off the FX thread.
 */
public class RichtpreiseLayout3Controller {

    private static final Logger LOGGER = Logger.getLogger(RichtpreiseLayout3Controller.class.getName());

    static {
        if (Logging.LOGGER_FILE_HANDLER != null) {
            LOGGER.addHandler(Logging.LOGGER_FILE_HANDLER);
        }
    }

    @FXML
    private TextField textFieldSearch;
    @FXML
    private Button buttonAdd;
    @FXML
    private Label labelDragAndDrop;
    @FXML
    private Pane paneOptions;
    @FXML
    private CheckBox checkBoxCurrentGroups;
    @FXML
    private CheckBox checkBoxSubposition;
    @FXML
    private CheckBox checkBoxKodexPrefix;
    @FXML
    private CheckBox checkBoxPreisanalyse;
    @FXML
    private SplitPane splitPane;
    @FXML
    private TreeView<RichtpreisPosition> treeView;
    @FXML
    private TableView<TreeItem<RichtpreisPosition>> tableView;
    @FXML
    private TableColumn<TreeItem<RichtpreisPosition>, String> colKodex;
    @FXML
    private TableColumn<TreeItem<RichtpreisPosition>, String> colKurztextDe;
    @FXML
    private TableColumn<TreeItem<RichtpreisPosition>, String> colKurztextIt;
    @FXML
    private TableColumn<TreeItem<RichtpreisPosition>, String> colEinheit;
    @FXML
    private TableColumn<TreeItem<RichtpreisPosition>, BigDecimal> colEinheitspreis;
    @FXML
    private TextArea textAreaLangtext;

    /**
     * Null hides the add button, and double clicks add nothing.
     */
    private RichtpreisAddable leistungAddable;
    private boolean withAddOptions;
    private boolean forPreisanalyse;
    private Stage owner;
    private Stage stage;
    private Infos metaInformation;
    /**
     * Cleared by hideDragAndDrop; after that, dragging from the table starts nothing.
     */
    private boolean dragAndDrop = true;

    public static ResourceBundle getResourceBundle() {
        return ResourceBundle.getBundle("eu/beltelix/myava/RichtpreiseLayout3");
    }

    @FXML
    private void initialize() {
        // Multiple selection lets add, copy and drag handle several entries at once.
        tableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        colKodex.setCellValueFactory(c -> new SimpleStringProperty(getKodex(c.getValue())));
        colKurztextDe.setCellValueFactory(c -> new SimpleStringProperty(getKurztext(c.getValue().getValue(), "de")));
        colKurztextIt.setCellValueFactory(c -> new SimpleStringProperty(getKurztext(c.getValue().getValue(), "it")));
        // The unit appears in the UI language and stays empty when the unit has no description in
        // that language.
        colEinheit.setCellValueFactory(c -> new SimpleStringProperty(getEinheit(c.getValue().getValue().getMasseinheit())));
        colEinheitspreis.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().getValue().getEinheitspreis()));
        treeView.setCellFactory(tv -> new TreeCell<>() {
            @Override
            protected void updateItem(RichtpreisPosition rp, boolean empty) {
                super.updateItem(rp, empty);
                // The tree label uses the UI language; a missing short text leaves just the id and
                // a space.
                setText(empty || rp == null ? null : rp.getId() + " " + getKurztext(rp, language()));
            }
        });
        // A new category selection and a new search text both refill the table.
        treeView.getSelectionModel().selectedItemProperty().addListener((obs, o, n) -> refreshTable());
        textFieldSearch.textProperty().addListener((obs, o, n) -> refreshTable());
        tableView.getSelectionModel().selectedItemProperty().addListener((obs, o, n) -> {
            // Shows the long text of the selected row in the UI language, and clears it when no
            // row is selected.
            Position.Beschreibung b = n == null ? null : LanguageStringUtil.retrieveBeschreibung(n.getValue().getBeschreibung(), language());
            textAreaLangtext.setText(b == null ? null : b.getLangtext());
        });
        tableView.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2 && leistungAddable != null) {
                handleButtonAdd();
            }
        });
        tableView.setOnKeyPressed(e -> {
            // isShortcutDown covers Ctrl, and Cmd on macOS.
            if (e.isShortcutDown() && e.getCode() == KeyCode.C) {
                handleButtonCopy();
            }
        });
        tableView.setOnDragDetected(e -> {
            if (dragAndDrop && !tableView.getSelectionModel().getSelectedItems().isEmpty()) {
                try {
                    // The drag carries the same data as a copy: the entries with their categories
                    // and the list's Infos.
                    ClipboardUtil.exportRichtpreise(tableView.startDragAndDrop(TransferMode.COPY), getSelectedWithParents(), metaInformation);
                } catch (Exception ex) {
                    DialogUtil.showAlertDialog(ex, owner);
                }
                // The event is consumed only when a drag was actually started.
                e.consume();
            }
        });
        updateAddControls();
    }

    private static String language() {
        // The same Locale.ITALY rule as for labels elsewhere; any other locale gives "de".
        return LanguageResourceBundle.getLocalee() == Locale.ITALY ? "it" : "de";
    }

    private static String getKurztext(RichtpreisPosition rp, String lang) {
        Position.Beschreibung b = LanguageStringUtil.retrieveBeschreibung(rp.getBeschreibung(), lang);
        // Returns "" instead of null so that labels and the search text can be concatenated
        // safely.
        return b == null || b.getKurztext() == null ? "" : b.getKurztext();
    }

    private static String getEinheit(Masseinheit m) {
        if (m != null) {
            // The first unit description whose language matches wins.
            for (Masseinheit.Beschreibung b : m.getBeschreibung()) {
                if (language().equals(b.getLang())) {
                    return b.getValue();
                }
            }
        }
        return null;
    }

    /** The composed Kodex of a tree item ("01.02.010"). */
    private static String getKodex(TreeItem<RichtpreisPosition> item) {
        // Recurses through the ancestors. An item "010" under "02" under "01" gives "01.02.010".
        String parentId = getParentId(item);
        return parentId == null ? item.getValue().getId() : parentId + "." + item.getValue().getId();
    }

    private static String getParentId(TreeItem<RichtpreisPosition> item) {
        TreeItem<RichtpreisPosition> parent = item.getParent();
        // The root's null value ends the path, so top-level entries have a null parent id.
        return parent == null || parent.getValue() == null ? null : getKodex(parent);
    }

    /** Receiver of picked entries; null for none. */
    public void setLeistungAddable(RichtpreisAddable leistungAddable) {
        this.leistungAddable = leistungAddable;
        updateAddControls();
    }

    /** withAddOptions: the receiver takes the add options (Kodex prefix, price analysis, sub-position). */
    public void setLeistungAddable(RichtpreisAddable leistungAddable, boolean withAddOptions) {
        this.leistungAddable = leistungAddable;
        this.withAddOptions = withAddOptions;
        updateAddControls();
    }

    /**
     * The options pane is hidden for price analysis. The three boxes need withAddOptions, while
     * checkBoxCurrentGroups follows only the pane. Managed follows visible, so hidden controls
     * take no space.
     */
    private void updateAddControls() {
        boolean addable = leistungAddable != null;
        buttonAdd.setVisible(addable);
        buttonAdd.setManaged(addable);
        paneOptions.setVisible(addable && !forPreisanalyse);
        paneOptions.setManaged(paneOptions.isVisible());
        for (CheckBox cb : List.of(checkBoxKodexPrefix, checkBoxPreisanalyse, checkBoxSubposition)) {
            cb.setVisible(withAddOptions);
            cb.setManaged(withAddOptions);
        }
    }

    public void setForPreisanalyse(boolean forPreisanalyse) {
        this.forPreisanalyse = forPreisanalyse;
        updateAddControls();
    }

    public void setOwner(Stage owner) {
        this.owner = owner;
    }

    public void updateData(RichtpreisVerzeichnis rpv, String hint) {
        LOGGER.info("Price list shown: " + hint);
        // Only the finished tree is handed over; changes to the live scene must happen on the FX
        // thread.
        TreeItem<RichtpreisPosition> root = new TreeItem<>();
        addTreeItems(root, rpv.getRichtpreis());
        Platform.runLater(() -> {
            // The list's Infos are set together with the tree, so exports always carry the Infos
            // of the list being shown.
            metaInformation = rpv.getInfos();
            treeView.setRoot(root);
            refreshTable();
        });
    }

    private static void addTreeItems(TreeItem<RichtpreisPosition> parent, List<RichtpreisPosition> rps) {
        // Unlike the editor, items start collapsed.
        for (RichtpreisPosition rp : rps) {
            TreeItem<RichtpreisPosition> item = new TreeItem<>(rp);
            parent.getChildren().add(item);
            addTreeItems(item, rp.getRichtpreis());
        }
    }

    /** The properties (the table settings of the calling screen) are not needed here. */
    public void updateData(RichtpreisVerzeichnis rpv, String hint, Properties props) {
        updateData(rpv, hint);
    }

    /** The entries (leaves) below the chosen category, or of the whole list, that hold every word of the search. */
    private void refreshTable() {
        // Without a selected category, the whole list is searched from the root.
        TreeItem<RichtpreisPosition> from = treeView.getSelectionModel().getSelectedItem();
        if (from == null) {
            from = treeView.getRoot();
        }
        List<TreeItem<RichtpreisPosition>> entries = new ArrayList<>();
        if (from != null) {
            // For example, "Beton  25" becomes ["beton", "25"], and both words must appear. An
            // empty search has no words and matches every entry.
            String search = textFieldSearch.getText() == null ? "" : textFieldSearch.getText().trim().toLowerCase();
            addEntries(entries, from, search.isEmpty() ? new String[0] : search.split("\\s+"));
        }
        tableView.getItems().setAll(entries);
    }

    private static void addEntries(List<TreeItem<RichtpreisPosition>> entries, TreeItem<RichtpreisPosition> item, String[] words) {
        // Only leaves become rows. The text searched is the Kodex plus the German and Italian
        // short texts, lowercased.
        if (item.getValue() != null && item.getChildren().isEmpty()) {
            String text = (getKodex(item) + " " + getKurztext(item.getValue(), "de") + " " + getKurztext(item.getValue(), "it")).toLowerCase();
            for (String word : words) {
                if (!text.contains(word)) {
                    return;
                }
            }
            entries.add(item);
        }
        for (TreeItem<RichtpreisPosition> child : item.getChildren()) {
            addEntries(entries, child, words);
        }
    }

    /** Hands the selected entries to the receiver; a position list gets their categories first. */
    @FXML
    private void handleButtonAdd() {
        if (leistungAddable == null) {
            return;
        }
        // Only plain receivers get the categories, each sent once per click before its first
        // entry.
        boolean withParents = !withAddOptions && !forPreisanalyse;
        Set<TreeItem<RichtpreisPosition>> addedParents = new LinkedHashSet<>();
        // A copy of the selection, so the loop is unaffected if a receiver changes the selection.
        for (TreeItem<RichtpreisPosition> item : new ArrayList<>(tableView.getSelectionModel().getSelectedItems())) {
            if (withParents) {
                List<TreeItem<RichtpreisPosition>> parents = new ArrayList<>();
                // The chain is collected from the bottom up; addFirst puts the top category first.
                // The walk stops at the root, whose value is null.
                for (TreeItem<RichtpreisPosition> p = item.getParent(); p != null && p.getValue() != null; p = p.getParent()) {
                    parents.addFirst(p);
                }
                for (TreeItem<RichtpreisPosition> p : parents) {
                    if (addedParents.add(p)) {
                        // A category is sent without its entries, so the receiver does not get the
                        // whole subtree.
                        leistungAddable.add(getParentId(p), parentValue(p), withoutChildren(p.getValue()), getOptions(p));
                    }
                }
            }
            leistungAddable.add(getParentId(item), parentValue(item), item.getValue(), getOptions(item));
        }
    }

    private static RichtpreisPosition parentValue(TreeItem<RichtpreisPosition> item) {
        return item.getParent() == null ? null : item.getParent().getValue();
    }

    private RichtpreisAddable.Options getOptions(TreeItem<RichtpreisPosition> item) {
        TreeItem<RichtpreisPosition> parent = item.getParent();
        // The grandparent's value; null when the item sits at the top level.
        RichtpreisPosition parentOfParent = parent == null || parent.getParent() == null ? null : parent.getParent().getValue();
        return new RichtpreisAddable.Options(checkBoxCurrentGroups.isSelected(), checkBoxKodexPrefix.isSelected(),
                checkBoxPreisanalyse.isSelected(), checkBoxSubposition.isSelected(), parentOfParent, metaInformation);
    }

    /** A category as a position of its own: its data without its entries. */
    private static RichtpreisPosition withoutChildren(RichtpreisPosition rp) {
        // Only the id and the description objects (the same objects, not copies) are carried over;
        // prices, units and entries are left out.
        RichtpreisPosition copy = new RichtpreisPosition();
        copy.setId(rp.getId());
        copy.getBeschreibung().addAll(rp.getBeschreibung());
        return copy;
    }

    /** Copies the selected entries with their categories to the clipboard. */
    @FXML
    private void handleButtonCopy() {
        try {
            ClipboardUtil.exportRichtpreise(Clipboard.getSystemClipboard(), getSelectedWithParents(), metaInformation);
        } catch (Exception e) {
            DialogUtil.showAlertDialog(e, owner);
        }
    }

    /** The selected entries, each after its categories (each category once). */
    private List<ClipboardUtil.ParentIdRichtpreis> getSelectedWithParents() {
        // The set keeps order and drops categories shared by several entries. For example,
        // selecting 01.02.010 and 01.02.020 gives 01, 01.02, 01.02.010, 01.02.020.
        Set<TreeItem<RichtpreisPosition>> items = new LinkedHashSet<>();
        for (TreeItem<RichtpreisPosition> item : tableView.getSelectionModel().getSelectedItems()) {
            List<TreeItem<RichtpreisPosition>> path = new ArrayList<>();
            for (TreeItem<RichtpreisPosition> p = item; p != null && p.getValue() != null; p = p.getParent()) {
                path.addFirst(p);
            }
            items.addAll(path);
        }
        List<ClipboardUtil.ParentIdRichtpreis> list = new ArrayList<>();
        for (TreeItem<RichtpreisPosition> item : items) {
            ClipboardUtil.ParentIdRichtpreis p = new ClipboardUtil.ParentIdRichtpreis();
            p.parentId = getParentId(item);
            // Leaves are exported as they are; categories are stripped of their entries.
            p.richtpreis = item.getChildren().isEmpty() ? item.getValue() : withoutChildren(item.getValue());
            list.add(p);
        }
        return list;
    }

    /** Puts the view on the stage and shows it. */
    public void showStage(Stage stage, Window owner) {
        this.stage = stage;
        // Without an owner, alert dialogs belong to the browser's own stage.
        if (this.owner == null) {
            this.owner = stage;
        }
        // initOwner is allowed only once and only before the stage is first shown, so both are
        // checked.
        if (owner != null && stage.getOwner() == null && !stage.isShowing()) {
            stage.initOwner(owner);
        }
        // The size is set again on every call, so earlier resizing is overwritten.
        stage.setWidth(1000);
        stage.setHeight(700);
        stage.show();
    }

    public void doClose() {
        if (stage != null) {
            stage.close();
        }
    }

    public void hideDragAndDrop() {
        dragAndDrop = false;
        labelDragAndDrop.setVisible(false);
        labelDragAndDrop.setManaged(false);
    }

    /** Shows every entry of the list in the table; the tree is left out. */
    public void avoidTreeView() {
        // With no tree there is never a selection, so refreshTable always starts at the root and
        // lists every entry.
        splitPane.getItems().remove(treeView);
    }

    public void setDividerPosition(int index, double position) {
        // After avoidTreeView the pane may have no divider, so out-of-range indexes are ignored.
        if (index < splitPane.getDividers().size()) {
            splitPane.setDividerPosition(index, position);
        }
    }
}
