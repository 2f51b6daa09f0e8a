package eu.beltelix.myava;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;
import eu.beltelix.myava.javafx.util.table.TableFilter2;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.project._2017.RichtpreisVerzeichnis;
import eu.beltelix.myava.resource.LanguageResourceBundle;
import eu.beltelix.myava.resource.ResourceBundleHelper;
import eu.beltelix.myava.serdes.ProjectSerDes;
import eu.beltelix.myava.util.ProjectUtil;
import eu.beltelix.myava.util.RichtpreisUtil;
import eu.beltelix.myava.util.cache.ProjectCache;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Logger;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Window;
import org.kordamp.ikonli.javafx.FontIcon;

public class MainLayoutController extends BorderPane implements Initializable {
    private static final Logger LOGGER = Logger.getLogger(MainLayoutController.class.getName());
    private MainScene mainScene;

    /**
     * Builds and shows the alignment dialog and blocks until the user closes it. Updates of type
     * NOT_FOUND go to a read-only second tab. All other updates become rows with an apply
     * checkbox, and each row carries its AlignUpdate as apply value. Callers read the unchecked
     * rows back from the returned list to build the set of updates to skip. A null owner leaves
     * the dialog unowned.
     */
    public static AlignUpdates handleAlign(List<RichtpreisUtil.AlignUpdate> alignUpdates, Window owner) {
        ResourceBundle resources = ResourceBundle.getBundle("eu/beltelix/myava/MainLayout");
        ResourceBundleHelper resourceBundleHelper = new ResourceBundleHelper(resources);

        TableView<AbstractPaneLayoutController.ConsistencyProperty> tableIssues = new TableView<>();
        // The table must be editable, or the CheckBoxTableCell in the apply column cannot toggle
        // the flag.
        tableIssues.setEditable(true);
        tableIssues.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        ObservableList<TableColumn<AbstractPaneLayoutController.ConsistencyProperty, ?>> colsIssues = tableIssues.getColumns();
        TableColumn<AbstractPaneLayoutController.ConsistencyProperty, Boolean> applyCol = new TableColumn<>(resourceBundleHelper.getResourceString("table.column.anwenden"));
        applyCol.setCellValueFactory(cellData -> cellData.getValue().applyProperty());
        applyCol.setCellFactory(column -> new CheckBoxTableCell<>());
        applyCol.setPrefWidth(50);
        applyCol.setEditable(true);
        colsIssues.add(applyCol);
        TableColumn<AbstractPaneLayoutController.ConsistencyProperty, String> typCol = new TableColumn<>(resourceBundleHelper.getResourceString("table.column.unterschiedTyp"));
        typCol.setCellValueFactory(cellData -> cellData.getValue().typeProperty());
        typCol.setPrefWidth(180);
        colsIssues.add(typCol);
        TableColumn<AbstractPaneLayoutController.ConsistencyProperty, String> kodexCol = new TableColumn<>(resourceBundleHelper.getResourceString("table.column.kodex"));
        kodexCol.setCellValueFactory(cellData -> cellData.getValue().kodexProperty());
        kodexCol.setPrefWidth(80);
        colsIssues.add(kodexCol);
        TableColumn<AbstractPaneLayoutController.ConsistencyProperty, String> value1Col = new TableColumn<>(resourceBundleHelper.getResourceString("table.column.wertJetzt"));
        value1Col.setCellValueFactory(cellData -> cellData.getValue().value1Property());
        value1Col.setPrefWidth(230);
        colsIssues.add(value1Col);
        TableColumn<AbstractPaneLayoutController.ConsistencyProperty, String> value2Col = new TableColumn<>(resourceBundleHelper.getResourceString("table.column.wertNeu"));
        value2Col.setCellValueFactory(cellData -> cellData.getValue().value2Property());
        value2Col.setPrefWidth(230);
        colsIssues.add(value2Col);
        TableColumn<AbstractPaneLayoutController.ConsistencyProperty, String> hintCol = new TableColumn<>(resourceBundleHelper.getResourceString("table.column.hinweis"));
        hintCol.setCellValueFactory(cellData -> cellData.getValue().hintProperty());
        hintCol.setPrefWidth(100);
        colsIssues.add(hintCol);

        // row context menu switching the apply flag of all selected rows
        tableIssues.setRowFactory(table -> {
            TableRow<AbstractPaneLayoutController.ConsistencyProperty> row = new TableRow<>();
            MenuItem miApply = new MenuItem(resourceBundleHelper.getResourceString("lbl.auswahlAlle"));
            miApply.setOnAction(event -> tableIssues.getSelectionModel().getSelectedItems()
                    .forEach(cp -> cp.applyProperty().set(true)));
            MenuItem miSkip = new MenuItem(resourceBundleHelper.getResourceString("lbl.auswahlKeine"));
            miSkip.setOnAction(event -> tableIssues.getSelectionModel().getSelectedItems()
                    .forEach(cp -> cp.applyProperty().set(false)));
            row.setContextMenu(new ContextMenu(miApply, miSkip));
            return row;
        });

        TableView<AbstractPaneLayoutController.ConsistencyProperty> tableNotFound = new TableView<>();
        ObservableList<TableColumn<AbstractPaneLayoutController.ConsistencyProperty, ?>> colsNotFound = tableNotFound.getColumns();
        TableColumn<AbstractPaneLayoutController.ConsistencyProperty, String> kodexCol1 = new TableColumn<>(resourceBundleHelper.getResourceString("table.column.kodex"));
        kodexCol1.setCellValueFactory(cellData -> cellData.getValue().kodexProperty());
        kodexCol1.setPrefWidth(180);
        colsNotFound.add(kodexCol1);
        TableColumn<AbstractPaneLayoutController.ConsistencyProperty, String> hintCol1 = new TableColumn<>(resourceBundleHelper.getResourceString("table.column.hinweis"));
        hintCol1.setCellValueFactory(cellData -> cellData.getValue().hintProperty());
        hintCol1.setPrefWidth(230);
        colsNotFound.add(hintCol1);

        List<AbstractPaneLayoutController.ConsistencyProperty> listIssues = new ArrayList<>();
        List<AbstractPaneLayoutController.ConsistencyProperty> listNotFound = new ArrayList<>();
        for (RichtpreisUtil.AlignUpdate au : alignUpdates) {
            if (au.type == RichtpreisUtil.AlignUpdateType.NOT_FOUND) {
                // Missing data becomes "" here, unlike the issue branch below, which keeps null.
                // That lets the hint be joined without null checks.
                String d1 = au.getData1() == null ? "" : au.getData1().toString();
                String d2 = au.getData2() == null ? "" : au.getData2().toString();
                // Both parts are trimmed and joined with ", " only when both are non-blank. For
                // example, " A " and "B" give "A, B", "" and "B" give "B", and two blanks give "".
                String hint = d1.trim().isEmpty() ? "" : d1.trim();
                if (!d2.trim().isEmpty()) {
                    if (!hint.isEmpty()) hint += ", ";
                    hint += d2.trim();
                }
                listNotFound.add(new AbstractPaneLayoutController.ConsistencyProperty(RichtpreisUtil.AlignUpdateType.getLocaleText(au.type), au.kodex,
                        null, null, hint));
            } else {
                String d1 = au.getData1() == null ? null : au.getData1().toString();
                String d2 = au.getData2() == null ? null : au.getData2().toString();
                AbstractPaneLayoutController.ConsistencyProperty cp = new AbstractPaneLayoutController.ConsistencyProperty(RichtpreisUtil.AlignUpdateType.getLocaleText(au.type), au.kodex,
                        d1, d2, au.info);
                // The AlignUpdate is attached to the row so the caller can map an unchecked
                // checkbox back to the exact update to leave out.
                cp.setApplyValue(au);
                listIssues.add(cp);
            }
        }
        tableIssues.setItems(FXCollections.observableArrayList(listIssues));
        tableNotFound.setItems(FXCollections.observableArrayList(listNotFound));

        TableFilter2<AbstractPaneLayoutController.ConsistencyProperty> tfIssues = new TableFilter2<>(tableIssues, false);
        TableFilter2<AbstractPaneLayoutController.ConsistencyProperty> tfNotFound = new TableFilter2<>(tableNotFound, false);
        Alert alert;
        // With no issues there is nothing to confirm, so only OK is offered. Callers act only on
        // YES, so this path never applies changes, even when NOT_FOUND entries are listed.
        if (listIssues.isEmpty()) {
            alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle(resourceBundleHelper.getResourceString("dialog.angleichen.title"));
            alert.setHeaderText(resourceBundleHelper.getResourceString("dialog.angleichen.keineAnpassungen"));
            ButtonType okButton = ButtonType.OK;
            alert.getButtonTypes().setAll(okButton);
        } else {
            alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle(resourceBundleHelper.getResourceString("dialog.angleichen.title"));
            alert.setHeaderText(resourceBundleHelper.getResourceString("dialog.angleichen.folgendeAngleichungen"));
            ButtonType okButton = ButtonType.YES;
            ButtonType noButton = ButtonType.NO;
            alert.getButtonTypes().setAll(okButton, noButton);
        }
        alert.setResizable(true);
        alert.getDialogPane().setPrefSize(880, 600);
        // The tab pane is added only if at least one list has entries, and each tab only if its
        // list is non-empty. With both lists empty, the dialog shows just the header text.
        if (!(listIssues.isEmpty() && listNotFound.isEmpty())) {
            TabPane tabPane = new TabPane();
            tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
            if (!listIssues.isEmpty()) {
                Tab tabChanges = new Tab(resourceBundleHelper.getResourceString("dialog.angleichen.angleichungen"));
                tabPane.getTabs().add(tabChanges);
                Button bExcel = new Button("Excel");
                bExcel.setGraphic(new FontIcon("mdi2m-microsoft-excel"));
                bExcel.setOnAction(event -> tfIssues.exportAsXLS(owner, resourceBundleHelper.getResourceString("dialog.angleichen.angleichungen")));
                MenuButton menuButton = new MenuButton(resourceBundleHelper.getResourceString("lbl.auswahl"));
                menuButton.setTooltip(new Tooltip(resourceBundleHelper.getResourceString("lbl.auswahl")));
                menuButton.setGraphic(new FontAwesomeIconView(FontAwesomeIcon.CHECK_SQUARE_ALT));
                MenuItem miAll = new MenuItem(resourceBundleHelper.getResourceString("lbl.auswahlAlle"));
                miAll.setOnAction(event -> tfIssues.selectAll(true));
                MenuItem miNone = new MenuItem(resourceBundleHelper.getResourceString("lbl.auswahlKeine"));
                miNone.setOnAction(event -> tfIssues.selectAll(false));
                menuButton.getItems().addAll(miAll, miNone);
                Region regionSep = new Region();
                regionSep.setMinWidth(30);
                regionSep.setMinHeight(12);
                BorderPane bp = new BorderPane();
                bp.setTop(new ToolBar(bExcel, regionSep, menuButton));
                bp.setCenter(tableIssues);
                tabChanges.setContent(bp);
            }
            if (!listNotFound.isEmpty()) {
                Tab tabNotFound = new Tab(resourceBundleHelper.getResourceString("dialog.angleichen.nichtGefunden"));
                tabPane.getTabs().add(tabNotFound);
                Button bExcel = new Button("Excel");
                bExcel.setGraphic(new FontIcon("mdi2m-microsoft-excel"));
                bExcel.setOnAction(event -> tfNotFound.exportAsXLS(owner, resourceBundleHelper.getResourceString("dialog.angleichen.nichtGefunden")));
                BorderPane bp = new BorderPane();
                bp.setTop(new ToolBar(bExcel));
                bp.setCenter(tableNotFound);
                tabNotFound.setContent(bp);
            }
            alert.getDialogPane().setContent(tabPane);
        }

        if (owner != null) {
            alert.initOwner(owner);
        }
        // The items list holds the same ConsistencyProperty objects the checkboxes edited, so
        // their apply flags reflect the user's final choice after the dialog closes.
        return new AlignUpdates(alert.showAndWait(), tableIssues.getItems());
    }

    /**
     * Result of handleAlign. buttonType is the dialog result and listIssues the rows of the issues
     * table with their apply flags. Callers treat anything other than a present YES as "change
     * nothing".
     */
    public record AlignUpdates(Optional<ButtonType> buttonType, ObservableList<AbstractPaneLayoutController.ConsistencyProperty> listIssues) {
    }

    /**
     * Explains the 2023 to 2024 recoding before it runs. The Italian text is used only when the
     * locale is Locale.ITALY, and every other locale gets the German text. The warning is placed
     * above the info text so it is seen first.
     */
    public static void showUmkodierungDialog(Window owner) {
        String title, headerText, contentTextInfo, contentTextWarning;

        if (LanguageResourceBundle.getLocalee() == Locale.ITALY) {
            title = "Ricodifica dei codici dell'elenco prezzi 2023 nei codici dell'elenco prezzi 2024";
            headerText = title;

            contentTextInfo = "Tutti gli articoli degli EP 2023 sono elencati nella colonna \"Codice - Codice 2023\". Nella colonna \"Codice - Codice 2024\" si trova il codice corrispondente del Prezzario 2024 (la voce 01.01.01.01A.01 del Prezzario 2024 corrisponde, ad esempio, alla voce 01.01.01.01 del EP 2023). In alcuni casi, con l'accorpamento degli EP edile e non edile, diverse voci degli EP 2023 sono state accorporate in un'unica voce del Prezzario (esempio: le voci 01.01.01.02 e 51.01.01.02 del EP 2023 corrispondono entrambe al codice 01.01.01.01A.02 del Prezzario 2024. In questo caso, il codice 01.01.01.01A.02 è indicato nella colonna \"Codice - Codice 2024\" per entrambe le voci). Se nella colonna \"Codice - Codice 2024\" compare la dicitura \"#gelöscht/cancellato#\" nella riga di una voce del EP 2023, la voce corrispondente è stata eliminata dal Prezzario 2024 (cioè non è stata accorpata o ricodificata). Le note introduttive corrispondenti nel EP 2023 al capitolo 00 e 50 per l'anno 2024 sono state riscritte e pubblicate in un PDF separato.";
            contentTextWarning = "Vengono ricodificati solo i codici. Gli aggiornamenti (ad es. descrizioni, prezzi unitari, ecc.) devono essere effettuati in aggiunta!";
        } else {
            title = "Umkodierung der Kodexe des Richtpreisverzeichnisses 2023 in die Kodexe des Richtpreisverzeichnisses 2024";
            headerText = title;

            contentTextInfo = "In der Spalte \"Kodex - Codice 2023\" sind alle Positionen des RPV 2023 aufgelistet. In der Spalte \"Kodex - Codice 2024\" findet man den Entsprechenden Kodex im RPV 2024 (die Position 01.01.01.01A.01 aus dem RPV 2024 entspricht z.B. der Position 01.01.01.01 aus dem RPV 2023). In einigen Fällen sind durch die Zusammenlegung der RPV für Hoch- und Tiefbau mehrere Positionen aus dem RPV 2023 im RPV zu einer einzigen Position zusammengefügt worden (Beispiel: die Positionen 01.01.01.02 und 51.01.01.02 aus dem RPV 2023 entsprechen im RPV  2024 beide dem Kodex 01.01.01.01A.02. In diesem Fall ist in der Spalte \"Kodex - Codice 2024\" bei beiden Positionen der selbe Kodex 01.01.01.01A.02 angegeben). Wenn in der Spalte \"Kodex - Codice 2024\" in der Zeile einer Position aus dem RPV 2023 \"#gelöscht/cancellato#\" aufscheint wurde die entsprechende Position aus dem RPV 2024 entfernt (also nicht zusammengelegt oder umkodiert). Die Einleitenden Hinweise aus dem RPV 2023 die den Kapiteln 00 und 50 entsprachen, wurden für das Jahr 2024 neu verfasst und in einem separaten PDF veröffentlicht.";
            contentTextWarning = "Es werden lediglich die Kodexe umkodiert. Angleichungen (z.B., Beschreibungen, Einheitspreis etc) müssen danach zusätzlich durchgeführt werden!";
        }

        Label lInfo = new Label(contentTextInfo);
        lInfo.setWrapText(true);
        lInfo.setGraphic(new FontAwesomeIconView(FontAwesomeIcon.INFO_CIRCLE));
        Label lWarning = new Label(contentTextWarning);
        lWarning.setWrapText(true);
        lWarning.setGraphic(new FontAwesomeIconView(FontAwesomeIcon.WARNING));

        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(headerText);

        // The blank label serves as a spacer line between the warning and the info text.
        VBox vBox = new VBox(lWarning, new Label(" "), lInfo);
        vBox.setPrefWidth(400);

        alert.getDialogPane().setContent(vBox);
        alert.initOwner(owner);
        alert.showAndWait();
    }

    @FXML
    protected void handleConvertBZ_2023_2024() {
        try {
            LOGGER.info("About to convert LV 2023 to 2024");
            showUmkodierungDialog(getOwner());
            List<RichtpreisUtil.AlignUpdate> alignUpdates = RichtpreisUtil.convertProject2023_2024(mainScene.getProject(), null);
            AlignUpdates aus = MainLayoutController.handleAlign(alignUpdates, getOwner());
            if (aus.buttonType.isPresent() && aus.buttonType.get() == ButtonType.YES) {
                // Only rows whose checkbox is cleared and whose apply value is an AlignUpdate end
                // up here. NOT_FOUND entries never have a row in the issues list, so they never
                // appear in this set.
                Set<RichtpreisUtil.AlignUpdate> doNotChangeFor = new HashSet<>();
                for (AbstractPaneLayoutController.ConsistencyProperty cp : aus.listIssues) {
                    if (!cp.applyProperty().get()) {
                        if (cp.getApplyValue() instanceof RichtpreisUtil.AlignUpdate au) {
                            LOGGER.info("Do not change for " + au.kodex);
                            doNotChangeFor.add(au);
                        }
                    }
                }
                // Recoding should only change codes, so the project total must be the same before
                // and after. compareTo ignores scale, so 10.0 and 10.00 count as equal. A mismatch
                // is only reported, and the recoded project stays as it is.
                BigDecimal bdSumBefore = new ProjectCache(mainScene.getProject()).getSumAllMergedSorted();
                RichtpreisUtil.convertProject2023_2024(mainScene.getProject(), doNotChangeFor);
                BigDecimal bdSumAfter = new ProjectCache(mainScene.getProject()).getSumAllMergedSorted();
                if (bdSumBefore.compareTo(bdSumAfter) != 0) {
                    DialogUtil.showAlertDialog(new Exception("Projekt Summe vor (" + bdSumBefore + ") und nach (" + bdSumAfter + ") der Umwandlung stimmen nicht überein. Kontaktieren Sie den myAVA Support mit der avax Datei!"), getOwner());
                }
                // Runs only after changes were applied, and not when the user answered NO.
                handleAccordion(true);
            }
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }


    /**
     * Aligns the open project to the price list at url. The list is loaded before the project
     * check, so a load failure is reported even with no project open. Without a project, nothing
     * further happens.
     */
    protected void handleAlignRPV(URL url) {
        try {
            LOGGER.info("About to align RPV " + url);
            RichtpreisVerzeichnis rpv = RichtpreisUtil.loadRichtpreisReadOnly(url);
            LOGGER.info("Load RPV: " + rpv);
            if (mainScene.getProject() != null) {
                // The null set here yields the list of updates to show. The project is aligned
                // with the user's skip set only after confirmation below.
                List<RichtpreisUtil.AlignUpdate> alignUpdates = RichtpreisUtil.alignProject(mainScene.getProject(), rpv.getRichtpreis(), null);
                // This is checked on the project as it is now, and the same flag decides whether
                // the mass reference step runs after confirmation.
                boolean hasMR = ProjectUtil.hasMassenReferenz(mainScene.getProject(), null);
                if (hasMR) {
                    // mass reference updates are computed on a copy that is already aligned to the RPV
                    Project projCopy = ProjectSerDes.deepCopyJAXB(mainScene.getProject());
                    RichtpreisUtil.alignProject(projCopy, rpv.getRichtpreis(), new HashSet<>());
                    List<RichtpreisUtil.AlignUpdate> alignUpdatesMR = RichtpreisUtil.alignDescriptionMassenReferenzen(projCopy, null);
                    // Mass reference updates are shown in the same dialog, so one set of unchecked
                    // rows controls both kinds.
                    alignUpdates.addAll(alignUpdatesMR);
                }
                MainLayoutController.AlignUpdates aus = MainLayoutController.handleAlign(alignUpdates, getOwner());
                if (aus.buttonType.isPresent() && aus.buttonType.get() == ButtonType.YES) {
                    Set<RichtpreisUtil.AlignUpdate> doNotChangeFor = new HashSet<>();
                    for (AbstractPaneLayoutController.ConsistencyProperty cp : aus.listIssues) {
                        if (!cp.applyProperty().get()) {
                            if (cp.getApplyValue() instanceof RichtpreisUtil.AlignUpdate au) {
                                LOGGER.info("Do not change for " + au.kodex);
                                doNotChangeFor.add(au);
                            }
                        }
                    }
                    // The order matters. Positions are aligned first and mass references second,
                    // matching how the preview was computed on the copy. Both calls get the same
                    // skip set.
                    RichtpreisUtil.alignProject(mainScene.getProject(), rpv.getRichtpreis(), doNotChangeFor);
                    if (hasMR) {
                        RichtpreisUtil.alignDescriptionMassenReferenzen(mainScene.getProject(), doNotChangeFor);
                    }
                    handleAccordion(true);
                }
            }
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

}
