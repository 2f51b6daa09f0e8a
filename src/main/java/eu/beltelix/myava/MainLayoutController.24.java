package eu.beltelix.myava;
import eu.beltelix.myava.forms.FormsManager;
import eu.beltelix.myava.javafx.ShortcutHandler;
import eu.beltelix.myava.javafx.util.table.TableFilter2;
import eu.beltelix.myava.project._2017.MassbuchPosition;
import eu.beltelix.myava.resource.ResourceBundleHelper;
import eu.beltelix.myava.serdes.ProjectSerDes;
import eu.beltelix.myava.task.VersionTask;
import eu.beltelix.myava.util.ExportUtil;
import eu.beltelix.myava.util.ProjectUtil;
import eu.beltelix.myava.util.RichtpreisUtil;

import java.awt.Desktop;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebView;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import javax.swing.JOptionPane;

public class MainLayoutController extends BorderPane implements Initializable {

    private static final Logger LOGGER = Logger.getLogger(MainLayoutController.class.getName());

    /**
     * Injected by the FXML loader.
     */
    @FXML
    protected BorderPane content;

    private MainScene mainScene;

    /**
     * Time in milliseconds of the last location change handled by onWebViewChanged; 0 until the
     * first one.
     */
    long lastWebView;

    /**
     * Name and value pair shown as one row of the about table; the no-arg constructor leaves both
     * null.
     */
    public static class AboutProperty {

        private final SimpleStringProperty name;
        private final SimpleStringProperty value;

        private AboutProperty() {
            this(null, null);
        }

        private AboutProperty(final String name, final String value) {
            this.name = new SimpleStringProperty(name);
            this.value = new SimpleStringProperty(value);
        }

        public StringProperty getNameProperty() {
            return this.name;
        }

        public StringProperty getValueProperty() {
            return this.value;
        }
    }

    /**
     * Chooses the target by the link's visible text; any other text is ignored. The "Update"
     * target comes from VersionTask.versionUpdateLinkProperty and must hold a String.
     */
    @FXML
    protected void handleHyperlink(final ActionEvent event) {
        if (event != null && event.getSource() instanceof Hyperlink) {
            final Hyperlink link = (Hyperlink) event.getSource();
            final String str = link.getText();
            switch (str) {
            case "vendor.example":
                try {
                    Desktop.getDesktop().browse(new URI("http://vendor.example"));
                } catch (IOException | URISyntaxException e) {
                }
                break;
            case "myAVA":
                try {
                    Desktop.getDesktop().browse(new URI("http://product.example"));
                } catch (IOException | URISyntaxException e) {
                }
                break;
            case "Update":
                try {
                    Desktop.getDesktop().browse(new URI((String) VersionTask.versionUpdateLinkProperty.get()));
                } catch (IOException | URISyntaxException e) {
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Acts only on a primary-button double click on the selected row whose name equals
     * loggingName. That row's value is taken as a file path and handed to the desktop to open. The
     * checks run left to right, so the selection is read only after the click tests pass.
     */
    private static void showLoggingFileOnDoubleClick(TableView tableAbout, String loggingName, MouseEvent event) {
        if (event.isPrimaryButtonDown() && event.getClickCount() == 2 && ((String) ((AboutProperty) tableAbout
                .getSelectionModel().getSelectedItem()).getNameProperty().get()).equals(loggingName)) {
            LOGGER.info("Try to load logging file");
            // Without desktop support the double click does nothing.
            if (Desktop.isDesktopSupported()) {
                try {
                    File f = new File((String) ((AboutProperty) tableAbout.getSelectionModel().getSelectedItem()).getValueProperty().get());
                    Desktop.getDesktop().open(f);
                } catch (IOException ex) {
                    // Swing dialog with no parent, shown apart from the JavaFX window.
                    JOptionPane.showMessageDialog(null, "Error opening logging file:", "Opening Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    /**
     * Cell value factories return the row's property itself, so cells follow later changes to it.
     */
    private static ObservableValue aboutValueCell(TableColumn.CellDataFeatures param) {
        return ((AboutProperty) param.getValue()).getValueProperty();
    }

    private static ObservableValue aboutNameCell(TableColumn.CellDataFeatures param) {
        return ((AboutProperty) param.getValue()).getNameProperty();
    }

    /**
     * Loading an empty location when the stage closes drops the shown page so it does not keep
     * running with the window gone. The three close handlers below do the same.
     */
    private static void closeFaqStage(final WebView wv, WindowEvent e) {
        wv.getEngine().load("");
        LOGGER.info("Documentation stage is closing");
    }

    private static void closeTipsStage(final WebView wv, WindowEvent e) {
        wv.getEngine().load("");
        LOGGER.info("Documentation stage is closing");
    }

    private static void closeShortcutsStage(final WebView wv, WindowEvent e) {
        wv.getEngine().load("");
        LOGGER.info("Tastaturkurzbefehle stage is closing");
    }

    private static void closeDocumentationStage(final WebView wv, WindowEvent e) {
        wv.getEngine().load("");
        LOGGER.info("Documentation stage is closing");
    }

    /**
     * Order matters: the tab leaves the favorites pane, its context menu is rebuilt for the
     * flipped state, and only then is it added to the other pane. The stored favorites are the
     * texts of the tabs still in the favorites pane, in pane order.
     */
    private void moveTabToOthers(TabPane tabPaneFavorites, Tab tab, ResourceBundle resourceBundle, RichtpreisUtil.AdditionalRPV additionalRPV, boolean favorite, TabPane tabPaneOthers, ActionEvent event) {
        tabPaneFavorites.getTabs().remove(tab);
        resetContextMenuTab(tab, resourceBundle, additionalRPV, !favorite, tabPaneFavorites, tabPaneOthers);
        tabPaneOthers.getTabs().add(tab);
        List<String> favorites = new ArrayList<>();
        for (Tab t : tabPaneFavorites.getTabs()) {
            favorites.add(t.getText());
        }
        this.setAdditionalRPVsFavorites(favorites);
    }

    /**
     * Mirror of moveTabToOthers. The favorites list is rebuilt after the tab has been added, so
     * the moved tab is its last entry.
     */
    private void moveTabToFavorites(TabPane tabPaneOthers, Tab tab, ResourceBundle resourceBundle, RichtpreisUtil.AdditionalRPV additionalRPV, boolean favorite, TabPane tabPaneFavorites, ActionEvent event) {
        tabPaneOthers.getTabs().remove(tab);
        resetContextMenuTab(tab, resourceBundle, additionalRPV, !favorite, tabPaneFavorites, tabPaneOthers);
        tabPaneFavorites.getTabs().add(tab);
        List<String> favorites = new ArrayList<>();
        for (Tab t : tabPaneFavorites.getTabs()) {
            favorites.add(t.getText());
        }
        this.setAdditionalRPVsFavorites(favorites);
    }

    /**
     * The loader is prepared here with the bundle and the layout found through the context class
     * loader. The task runs on a daemon thread so the FX thread is not blocked and an unfinished
     * load does not keep the JVM from exiting.
     */
    private void loadRpvTab(ResourceBundle resourceBundle, RichtpreisUtil.AdditionalRPV additionalRPV, Tab tab, ActionEvent event) {
        FXMLLoader fxmlLoader = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/RichtpreiseLayout3.fxml"), resourceBundle);
        Thread th = new Thread(new RpvLoadingTask(additionalRPV, tab, fxmlLoader));
        th.setDaemon(true);
        th.start();
    }

    /**
     * Opens a link navigated to inside the info view in the system browser, then re-sets the info
     * view. Only changes more than 2000 ms after the last handled one are acted on. The rest are
     * dropped without opening anything or re-setting the view.
     */
    private void onWebViewChanged(Tab tabInfo, String info, ObservableValue observable, String oldValue, String newValue) {
        // Location changes arriving within two seconds of the last handled one are ignored
        long diff = System.currentTimeMillis() - lastWebView;
        // Example: last handled at 10000 ms, a change at 11500 gives diff 1500 and is dropped. A
        // change at 12100 gives 2100, is handled, and moves the stamp to 12100. Since lastWebView
        // starts at 0, the first change is always handled.
        if (diff > 2000L) {
            // The stamp moves before the browser call, so a failed open still starts a new
            // two-second window.
            lastWebView = System.currentTimeMillis();
            LOGGER.info("WebView Clicked " + newValue + "(at " + diff + " ms diff)");
            if (Desktop.isDesktopSupported()) {
                try {
                    URI uri = new URI(newValue);
                    Desktop.getDesktop().browse(uri);
                } catch (final Throwable e) {
                    final String msg = "Error on opening link '" + newValue + "' in system browser.";
                    LOGGER.warning(msg);
                    DialogUtil.showAlertDialog(new RuntimeException(msg), getOwner());
                }
            } else {
                final String msg = "OS does not support desktop operations like browsing. Cannot open link '" + newValue + "'.";
                LOGGER.warning(msg);
                DialogUtil.showAlertDialog(new RuntimeException(msg), getOwner());
            }
            // Deferred with runLater so setWebView runs after this listener has returned, not
            // inside the location change it is reacting to.
            Platform.runLater(() -> setWebView(tabInfo, info));
        }
    }

    private static void exportNotFound(ResourceBundleHelper resourceBundleHelper, TableFilter2<AbstractPaneLayoutController.ConsistencyProperty> tfNotFound, Window owner, ActionEvent event) {
        new ExportUtil.ExportOptions();
        List<String> headers = new ArrayList<>();
        List<FormsManager.ExcelDataFormat> dataFormats = new ArrayList<>();
        headers.add(resourceBundleHelper.getResourceString("table.column.kodex"));
        dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
        headers.add(resourceBundleHelper.getResourceString("table.column.hinweis"));
        dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
        List<List<FormsManager.ExcelDataCell>> data = new ArrayList<>();

        // Uses the filtered list, so the export holds only rows that pass the current filter, in
        // filtered order.
        for (AbstractPaneLayoutController.ConsistencyProperty cp : tfNotFound.getFilteredList()) {
            List<FormsManager.ExcelDataCell> datai = new ArrayList<>();
            data.add(datai);
            datai.add(new FormsManager.ExcelDataCell(cp.kodexProperty().getValue()));
            datai.add(new FormsManager.ExcelDataCell(cp.hintProperty().getValue()));
        }

        try {
            FormsManager.exportTable("NotFound", headers, dataFormats, data);
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, owner);
        }
    }

    /**
     * Walks the backing list, so rows hidden by the current filter are cleared too.
     */
    private static void clearApplyOnIssues(TableFilter2<AbstractPaneLayoutController.ConsistencyProperty> tfIssues, ActionEvent event) {
        for (AbstractPaneLayoutController.ConsistencyProperty cp : tfIssues.getBackingList()) {
            cp.applyProperty().set(false);
        }
    }

    /**
     * Like clearApplyOnIssues, this also reaches rows the filter hides.
     */
    private static void setApplyOnIssues(TableFilter2<AbstractPaneLayoutController.ConsistencyProperty> tfIssues, ActionEvent event) {
        for (AbstractPaneLayoutController.ConsistencyProperty cp : tfIssues.getBackingList()) {
            cp.applyProperty().set(true);
        }
    }

    private static void exportIssues(ResourceBundleHelper resourceBundleHelper, TableFilter2<AbstractPaneLayoutController.ConsistencyProperty> tfIssues, Window owner, ActionEvent event) {
        new ExportUtil.ExportOptions();
        // headers and dataFormats are parallel lists with one entry per column. Each data row
        // below adds its cells in the same five-column order.
        List<String> headers = new ArrayList<>();
        List<FormsManager.ExcelDataFormat> dataFormats = new ArrayList<>();
        headers.add(resourceBundleHelper.getResourceString("table.column.unterschiedTyp"));
        dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
        headers.add(resourceBundleHelper.getResourceString("table.column.kodex"));
        dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
        headers.add(resourceBundleHelper.getResourceString("table.column.wertJetzt"));
        dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
        headers.add(resourceBundleHelper.getResourceString("table.column.wertNeu"));
        dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
        headers.add(resourceBundleHelper.getResourceString("table.column.hinweis"));
        dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
        List<List<FormsManager.ExcelDataCell>> data = new ArrayList<>();

        for (AbstractPaneLayoutController.ConsistencyProperty cp : tfIssues.getFilteredList()) {
            List<FormsManager.ExcelDataCell> datai = new ArrayList<>();
            data.add(datai);
            datai.add(new FormsManager.ExcelDataCell(cp.typProperty().getValue()));
            datai.add(new FormsManager.ExcelDataCell(cp.kodexProperty().getValue()));
            datai.add(new FormsManager.ExcelDataCell(cp.value1Property().getValue()));
            datai.add(new FormsManager.ExcelDataCell(cp.value2Property().getValue()));
            datai.add(new FormsManager.ExcelDataCell(cp.hintProperty().getValue()));
        }

        try {
            FormsManager.exportTable("Align", headers, dataFormats, data);
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, owner);
        }
    }

    private static ObservableValue hintColumnValueCopy(TableColumn.CellDataFeatures param) {
        return ((AbstractPaneLayoutController.ConsistencyProperty) param.getValue()).hintProperty();
    }

    private static ObservableValue kodexColumnValueCopy(TableColumn.CellDataFeatures param) {
        return ((AbstractPaneLayoutController.ConsistencyProperty) param.getValue()).kodexProperty();
    }

    private static TableRow createIssueRow(ResourceBundleHelper resourceBundleHelper, TableView tableIssues, TableView tableView) {
        TableRow<AbstractPaneLayoutController.ConsistencyProperty> row = new TableRow();
        ContextMenu contextMenu = new ContextMenu();
        MenuItem unselectMenuItem = new MenuItem(resourceBundleHelper.getResourceString("lbl.auswahlAufheben"));
        contextMenu.getItems().add(unselectMenuItem);
        unselectMenuItem.setMnemonicParsing(false);
        unselectMenuItem.setOnAction((ActionEvent e) -> {
            unselectIssueRows(tableIssues, e);
        });
        MenuItem selectMenuItem = new MenuItem(resourceBundleHelper.getResourceString("lbl.auswahlSelektieren"));
        contextMenu.getItems().add(selectMenuItem);
        selectMenuItem.setMnemonicParsing(false);
        selectMenuItem.setOnAction((ActionEvent e) -> {
            selectIssueRows(tableIssues, e);
        });
        // Empty filler rows get no context menu; filled rows use the one built here.
        row.contextMenuProperty().bind(Bindings.when(row.emptyProperty()).then((ContextMenu) null).otherwise(contextMenu));
        // Every row built here overwrites the table's user data with its own menu. All these menus
        // act on the selection of tableIssues, so the one stored last behaves like any other.
        tableView.setUserData(new ShortcutHandler.ContextMenus(null, contextMenu));
        return row;
    }

    /**
     * Sets the apply flag on every selected row, not only on the one right-clicked.
     */
    private static void selectIssueRows(TableView tableIssues, ActionEvent event) {
        for (Object selectedItem : tableIssues.getSelectionModel().getSelectedItems()) {
            ((AbstractPaneLayoutController.ConsistencyProperty) selectedItem).applyProperty().set(true);
        }
    }

    private static void unselectIssueRows(TableView tableIssues, ActionEvent event) {
        for (Object selectedItem : tableIssues.getSelectionModel().getSelectedItems()) {
            ((AbstractPaneLayoutController.ConsistencyProperty) selectedItem).applyProperty().set(false);
        }
    }

    private static ObservableValue hintColumnValue(TableColumn.CellDataFeatures param) {
        return ((AbstractPaneLayoutController.ConsistencyProperty) param.getValue()).hintProperty();
    }

    private static ObservableValue value2ColumnValue(TableColumn.CellDataFeatures param) {
        return ((AbstractPaneLayoutController.ConsistencyProperty) param.getValue()).value2Property();
    }

    private static ObservableValue value1ColumnValue(TableColumn.CellDataFeatures param) {
        return ((AbstractPaneLayoutController.ConsistencyProperty) param.getValue()).value1Property();
    }

    private static ObservableValue kodexColumnValue(TableColumn.CellDataFeatures param) {
        return ((AbstractPaneLayoutController.ConsistencyProperty) param.getValue()).kodexProperty();
    }

    private static ObservableValue typColumnValue(TableColumn.CellDataFeatures param) {
        return ((AbstractPaneLayoutController.ConsistencyProperty) param.getValue()).typProperty();
    }

    /**
     * Without a callback the check box shows the column's cell value, which applyColumnValue
     * supplies as applyProperty.
     */
    private static TableCell checkBoxCellFactory(TableColumn tc) {
        return new CheckBoxTableCell();
    }

    private static ObservableValue applyColumnValue(TableColumn.CellDataFeatures param) {
        return ((AbstractPaneLayoutController.ConsistencyProperty) param.getValue()).applyProperty();
    }

    private void fixMassbuchPositionsSilently(final ActionEvent ev) {
        ProjectUtil.doFixMassbuchPosition(this.mainScene.getProject(), true);
    }

    /**
     * Same call as fixMassbuchPositionsSilently but with false. The returned conflicts are listed
     * one per line as leistungId, neupreis flag, typ and arbeitskategorie, separated by spaces.
     */
    private void reportMassbuchConflicts(final ActionEvent ev) {
        final List<MassbuchPosition> conflicts = ProjectUtil.doFixMassbuchPosition(this.mainScene.getProject(), false);

        final StringBuilder veryLongText = new StringBuilder();
        for (final MassbuchPosition mbp : conflicts) {
            veryLongText.append(mbp.getLeistungId()).append(" ").append(mbp.isNeupreis()).append(" ").append(mbp.getTyp()).append(" ").append(mbp.getArbeitskategorie());
            mbp.getGruppe();
            veryLongText.append("\n");
        }

        DialogUtil.showInformationDialog("Massbuch Conflicts", "Number of conflicts: " + conflicts.size(),
                veryLongText.toString(), this.getOwner());
    }

    /**
     * The project is serialized fully into memory first, so the clipboard is replaced only when
     * marshalling succeeded. toString decodes the bytes with the platform default charset.
     */
    private void copyProjectToClipboard(final ActionEvent ev) {
        try {
            final Clipboard clipboard = Clipboard.getSystemClipboard();
            final ClipboardContent content = new ClipboardContent();
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ProjectSerDes.marshalProject(this.mainScene.getProject(), baos, false);
            content.putString(baos.toString());
            clipboard.setContent(content);
        } catch (final Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, this.getOwner());
        }
    }

    /**
     * Cell value factories for AbrechnungProperty rows; each returns the live property of its row.
     */
    private static ObservableValue fCellCopy(TableColumn.CellDataFeatures param) {
        return ((AbrechnungProperty) param.getValue()).fProperty();
    }

    private static ObservableValue eCellCopy(TableColumn.CellDataFeatures param) {
        return ((AbrechnungProperty) param.getValue()).eProperty();
    }

    private static ObservableValue dCellCopy(TableColumn.CellDataFeatures param) {
        return ((AbrechnungProperty) param.getValue()).dProperty();
    }

    private static ObservableValue cCellCopy(TableColumn.CellDataFeatures param) {
        return ((AbrechnungProperty) param.getValue()).cProperty();
    }

    private static ObservableValue bCellCopy(TableColumn.CellDataFeatures param) {
        return ((AbrechnungProperty) param.getValue()).bProperty();
    }

    private static ObservableValue aCellCopy(TableColumn.CellDataFeatures param) {
        return ((AbrechnungProperty) param.getValue()).aProperty();
    }

    private static ObservableValue beschreibungCellCopy(TableColumn.CellDataFeatures param) {
        return ((AbrechnungProperty) param.getValue()).beschreibungProperty();
    }

    private static ObservableValue datumCellCopy(TableColumn.CellDataFeatures param) {
        return ((AbrechnungProperty) param.getValue()).datumProperty();
    }

    private static ObservableValue soaCellCopy(TableColumn.CellDataFeatures param) {
        return ((AbrechnungProperty) param.getValue()).soaProperty();
    }

    private static ObservableValue neupreisCellCopy(TableColumn.CellDataFeatures param) {
        return ((AbrechnungProperty) param.getValue()).neupreisProperty();
    }

    private static ObservableValue kodexCellCopy(TableColumn.CellDataFeatures param) {
        return ((AbrechnungProperty) param.getValue()).kodexProperty();
    }

    private static ObservableValue infoCell(TableColumn.CellDataFeatures param) {
        return ((AbrechnungProperty) param.getValue()).infoProperty();
    }

    private static ObservableValue fCell(TableColumn.CellDataFeatures param) {
        return ((AbrechnungProperty) param.getValue()).fProperty();
    }

    private static ObservableValue eCell(TableColumn.CellDataFeatures param) {
        return ((AbrechnungProperty) param.getValue()).eProperty();
    }

    private static ObservableValue dCell(TableColumn.CellDataFeatures param) {
        return ((AbrechnungProperty) param.getValue()).dProperty();
    }

    private static ObservableValue cCell(TableColumn.CellDataFeatures param) {
        return ((AbrechnungProperty) param.getValue()).cProperty();
    }

    private static ObservableValue bCell(TableColumn.CellDataFeatures param) {
        return ((AbrechnungProperty) param.getValue()).bProperty();
    }

    private static ObservableValue aCell(TableColumn.CellDataFeatures param) {
        return ((AbrechnungProperty) param.getValue()).aProperty();
    }

    private static ObservableValue beschreibungCell(TableColumn.CellDataFeatures param) {
        return ((AbrechnungProperty) param.getValue()).beschreibungProperty();
    }

    private static ObservableValue datumCell(TableColumn.CellDataFeatures param) {
        return ((AbrechnungProperty) param.getValue()).datumProperty();
    }

    private static ObservableValue soaCell(TableColumn.CellDataFeatures param) {
        return ((AbrechnungProperty) param.getValue()).soaProperty();
    }

    private static ObservableValue neupreisCell(TableColumn.CellDataFeatures param) {
        return ((AbrechnungProperty) param.getValue()).neupreisProperty();
    }

    private static ObservableValue kodexCell(TableColumn.CellDataFeatures param) {
        return ((AbrechnungProperty) param.getValue()).kodexProperty();
    }
}
