package eu.beltelix.myava;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;
import eu.beltelix.myava.util.rpv.BulkOperations;
import java.io.File;
import java.util.Date;
import java.util.logging.Logger;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class MainLayoutController extends BorderPane implements Initializable {
    private static final Logger LOGGER = Logger.getLogger(MainLayoutController.class.getName());

    @FXML
    protected void handleExtendedRpvActionsForFolder() {
        try {
            LOGGER.info("About to start RPV Actions for Folder");
            File selectedDirectory = getSelectedRpvFolder();
            // When getSelectedRpvFolder returns null, no window is built and no message is shown.
            // The method just ends.
            if (selectedDirectory != null) {
                BorderPane bp = new BorderPane();
                bp.setPadding(new Insets(10));
                // The scene is 1000 x 600. The two table columns at 700 + 200 = 900 fit inside it,
                // even with the 10 px padding on each side.
                Scene secondScene = new Scene(bp, 1000, 600);

                // New window (Stage)
                Stage newWindow = new Stage();
                newWindow.setTitle("RPV Actions for Folder");
                newWindow.setScene(secondScene);
                // The new stage never gets an owner, so getOwner is used only for placement. With
                // an owner at (50, 40) the window opens at (250, 140). Without one, the platform
                // picks the position.
                if (getOwner() != null) {
                    newWindow.setX(getOwner().getX() + 200);
                    newWindow.setY(getOwner().getY() + 100);
                }

                TextField tfDirectory = new TextField(selectedDirectory.getAbsolutePath());
                HBox.setHgrow(tfDirectory, Priority.ALWAYS);
                // The path is shown read-only. All handlers are given selectedDirectory itself, so
                // the text in this field is never what they act on.
                tfDirectory.setEditable(false);
                HBox hBoxTop = new HBox(tfDirectory);
                bp.setTop(hBoxTop);

                TabPane tabPane = new TabPane();
                tabPane.setPadding(new Insets(10, 10, 10, 10));
                // Tabs cannot be closed, so every action and its controls stay in place for as
                // long as the window is open.
                tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
                bp.setCenter(tabPane);

                // Analyze
                Tab tabAnalyze = new Tab("Analyze");
                tabPane.getTabs().add(tabAnalyze);

                TextArea textArea = new TextArea();
                textArea.setEditable(false);
                BorderPane bpAnalyze = new BorderPane();
                Button bAnalyze = new Button("Analyze");
                bpAnalyze.setCenter(textArea);
                bpAnalyze.setBottom(bAnalyze);
                tabAnalyze.setContent(bpAnalyze);

                // Each handler receives the controls it reads from and writes to as arguments.
                // Results of this action appear in textArea.
                bAnalyze.setOnAction(event -> _lambda$handleExtendedRpvActionsForFolder$66(textArea, selectedDirectory, event));

                // Search
                Tab tabSearch = new Tab("Search");
                tabPane.getTabs().add(tabSearch);

                TextField textFieldSearchTerm = new TextField();
                textFieldSearchTerm.setPromptText("Insert what you want to search");
                TextArea textAreaSearchResult = new TextArea();
                textAreaSearchResult.setEditable(false);
                BorderPane bpSearch = new BorderPane();
                Button bSearch = new Button("Search");
                bpSearch.setTop(textFieldSearchTerm);
                bpSearch.setCenter(textAreaSearchResult);
                bpSearch.setBottom(bSearch);
                tabSearch.setContent(bpSearch);

                bSearch.setOnAction(event -> _lambda$handleExtendedRpvActionsForFolder$67(textFieldSearchTerm, textAreaSearchResult,
                        selectedDirectory, event));

                // Last changes
                Tab tabLastChanges = new Tab("Last changes");
                tabPane.getTabs().add(tabLastChanges);
                TableView<BulkOperations.FileChanges> tableChanges = new TableView<>();
                tableChanges.setEditable(false);
                TableColumn<BulkOperations.FileChanges, String> colFileName = new TableColumn<>("FileName");
                // The file name column also receives selectedDirectory, so each row's value is
                // computed against the folder this window was opened for.
                colFileName.setCellValueFactory(cellData -> _lambda$handleExtendedRpvActionsForFolder$68(selectedDirectory, cellData));
                colFileName.setPrefWidth(700);
                tableChanges.getColumns().add(colFileName);
                TableColumn<BulkOperations.FileChanges, Date> colLastModified = new TableColumn<>("LastModified");
                colLastModified.setCellValueFactory(cellData -> _lambda$handleExtendedRpvActionsForFolder$69(cellData));
                colLastModified.setPrefWidth(200);
                tableChanges.getColumns().add(colLastModified);
                BorderPane bpAnalyze1 = new BorderPane();
                Button bAnalyze1 = new Button("Check for changes");
                bpAnalyze1.setCenter(tableChanges);
                bpAnalyze1.setBottom(bAnalyze1);
                tabLastChanges.setContent(bpAnalyze1);

                bAnalyze1.setOnAction(event -> _lambda$handleExtendedRpvActionsForFolder$70(tableChanges,
                        selectedDirectory, event));

                // Masseinheit
                Tab tabAnalyze2 = new Tab("Masseinheit");
                tabPane.getTabs().add(tabAnalyze2);

                GridPane grid = new GridPane();
                grid.setHgap(10);
                grid.setVgap(10);
                // Insets are top, right, bottom, left. The 150 on the right keeps the From/To
                // fields from stretching across the whole width.
                grid.setPadding(new Insets(20, 150, 10, 10));

                RadioButton rbMasseinheitDe = new RadioButton("Masseinheit (de)");
                RadioButton rbMasseinheitIt = new RadioButton("Masseinheit (it)");
                RadioButton rbPreisanalyseMasseinheitDe = new RadioButton("Preisanalyse - Masseinheit (de)");
                RadioButton rbPreisanalyseMasseinheitIt = new RadioButton("Preisanalyse - Masseinheit (it)");
                // A JavaFX RadioButton in a ToggleGroup cannot be unselected by clicking it again.
                // With rbMasseinheitDe preselected, exactly one type is always selected when
                // Preview or Do Change runs.
                final ToggleGroup radioGroup = new ToggleGroup();
                rbMasseinheitDe.setToggleGroup(radioGroup);
                rbMasseinheitDe.setSelected(true);
                rbMasseinheitIt.setToggleGroup(radioGroup);
                rbPreisanalyseMasseinheitDe.setToggleGroup(radioGroup);
                rbPreisanalyseMasseinheitIt.setToggleGroup(radioGroup);
                VBox vboxTypeChange = new VBox(rbMasseinheitDe, rbMasseinheitIt, rbPreisanalyseMasseinheitDe, rbPreisanalyseMasseinheitIt);
                TextField from = new TextField();
                // The fields are prefilled with an example conversion ("lfm" to "m"). Preview
                // works without typing, but it uses these values unless they are changed.
                from.setText("lfm");
                TextField to = new TextField();
                to.setText("m");
                grid.add(new Label("Type:"), 0, 0);
                grid.add(vboxTypeChange, 1, 0);
                grid.add(new Label("From:"), 0, 1);
                grid.add(from, 1, 1);
                grid.add(new Label("To:"), 0, 2);
                grid.add(to, 1, 2);

                TextArea textArea2 = new TextArea();
                textArea2.setEditable(false);
                BorderPane bpUpdate = new BorderPane();
                Button bUpdatePreview = new Button("Preview");
                Button bUpdateDoChange = new Button("Do Change");
                bpUpdate.setTop(grid);
                bpUpdate.setCenter(textArea2);
                bpUpdate.setBottom(new FlowPane(bUpdatePreview, bUpdateDoChange));
                tabAnalyze2.setContent(bpUpdate);

                // Preview and Do Change receive the same controls. Editing the type, From or To
                // between the two clicks therefore makes Do Change act on different input than the
                // preview showed.
                bUpdatePreview.setOnAction(event -> _lambda$handleExtendedRpvActionsForFolder$71(textArea2, radioGroup,
                        rbMasseinheitDe, rbMasseinheitIt, rbPreisanalyseMasseinheitDe, rbPreisanalyseMasseinheitIt,
                        from, to, selectedDirectory, newWindow, event));

                // Do Change also gets newWindow first, followed by the same inputs Preview uses.
                // Keep both argument lists in step when adding a field.
                bUpdateDoChange.setOnAction(event -> _lambda$handleExtendedRpvActionsForFolder$72(newWindow, textArea2,
                        radioGroup, rbMasseinheitDe, rbMasseinheitIt, rbPreisanalyseMasseinheitDe,
                        rbPreisanalyseMasseinheitIt, from, to, selectedDirectory, event));

                // Change Preisanalyse Type
                Tab tabPreisanalyseType = new Tab("Preisanalyse Typ");
                tabPane.getTabs().add(tabPreisanalyseType);

                TextArea textArea3 = new TextArea();
                textArea3.setEditable(false);
                BorderPane bpUpdate1 = new BorderPane();
                Button bUpdatePreview1 = new Button("Preview");
                Button bUpdateDoChange1 = new Button("Do Change");
                bpUpdate1.setCenter(textArea3);
                bpUpdate1.setBottom(new FlowPane(bUpdatePreview1, bUpdateDoChange1));
                tabPreisanalyseType.setContent(bpUpdate1);

                bUpdatePreview1.setOnAction(event -> _lambda$handleExtendedRpvActionsForFolder$73(textArea3,
                        selectedDirectory, newWindow, event));
                bUpdateDoChange1.setOnAction(event -> _lambda$handleExtendedRpvActionsForFolder$74(newWindow,
                        textArea3, selectedDirectory, event));

                // Preiserhebung Unternehmen
                Tab tabPreiserhebungUnternehmen = new Tab("Preiserhebung Unternehmen");
                tabPane.getTabs().add(tabPreiserhebungUnternehmen);

                GridPane grid1 = new GridPane();
                grid1.setHgap(10);
                grid1.setVgap(10);
                grid1.setPadding(new Insets(20, 150, 10, 10));

                // The label holds a line break and an arrow character, so each option shows its
                // description on one line and an example on the next.
                RadioButton rbPreisanalyseUnternehmenBezeichnung = new RadioButton("Marktpreis Erhebung - Unternehmen Bezeichnung (von/nach Bezeichnung)\n'Brandoni' \u2192 'BRANDONI S.P.A.'");
                RadioButton rbPreisanalyseUnternehmenSteuernummer = new RadioButton("Marktpreis Erhebung - Unternehmen Steuernummer (ausgehen von Bezeichnung die Steuernummer setzen)\n'BRANDONI S.P.A.' \u2192 '12345678'");
                // Same rule as the first group. The Bezeichnung option starts selected, so the
                // group never reports an empty selection.
                final ToggleGroup radioGroup1 = new ToggleGroup();
                rbPreisanalyseUnternehmenBezeichnung.setToggleGroup(radioGroup1);
                rbPreisanalyseUnternehmenBezeichnung.setSelected(true);
                rbPreisanalyseUnternehmenSteuernummer.setToggleGroup(radioGroup1);
                // The blank Label is only a spacer between the two two-line radio buttons.
                VBox vboxTypeChange1 = new VBox(rbPreisanalyseUnternehmenBezeichnung, new Label(" "), rbPreisanalyseUnternehmenSteuernummer);
                TextField from1 = new TextField();
                // Prefilled example matching the first radio button's description. Replace it
                // before Do Change unless that exact rename is intended.
                from1.setText("Brandoni");
                TextField to1 = new TextField();
                to1.setText("BRANDONI S.P.A.");
                grid1.add(new Label("Type:"), 0, 0);
                grid1.add(vboxTypeChange1, 1, 0);
                grid1.add(new Label("From:"), 0, 1);
                grid1.add(from1, 1, 1);
                grid1.add(new Label("To:"), 0, 2);
                grid1.add(to1, 1, 2);

                TextArea textArea4 = new TextArea();
                textArea4.setEditable(false);
                BorderPane bpUpdate2 = new BorderPane();
                Button bUpdatePreview2 = new Button("Preview");
                Button bUpdateDoChange2 = new Button("Do Change");
                bpUpdate2.setTop(grid1);
                bpUpdate2.setCenter(textArea4);
                bpUpdate2.setBottom(new FlowPane(bUpdatePreview2, bUpdateDoChange2));
                tabPreiserhebungUnternehmen.setContent(bpUpdate2);

                bUpdatePreview2.setOnAction(event -> _lambda$handleExtendedRpvActionsForFolder$75(textArea4,
                        radioGroup1, rbPreisanalyseUnternehmenBezeichnung, rbPreisanalyseUnternehmenSteuernummer, from1,
                        to1, selectedDirectory, newWindow, event));

                bUpdateDoChange2.setOnAction(event -> _lambda$handleExtendedRpvActionsForFolder$76(newWindow,
                        textArea4, radioGroup1, rbPreisanalyseUnternehmenBezeichnung,
                        rbPreisanalyseUnternehmenSteuernummer, from1, to1, selectedDirectory, event));

                // Sternchen Positionen Entfernen
                Tab tabRemoveSternchenPositionen = new Tab("Sternchen Positionen");
                // Only the tooltip gives the full action name, because the tab title is shortened.
                Tooltip tooltip = new Tooltip("Sternchen Positionen entfernen");
                tabRemoveSternchenPositionen.setTooltip(tooltip);
                tabPane.getTabs().add(tabRemoveSternchenPositionen);

                BorderPane bpUpdate3 = new BorderPane();
                Button bUpdatePreview3 = new Button("Preview");
                Button bUpdateDoChange3 = new Button("Do Change");
                TextArea textArea5 = new TextArea();
                textArea5.setEditable(false);
                bpUpdate3.setCenter(textArea5);
                bpUpdate3.setBottom(new FlowPane(bUpdatePreview3, bUpdateDoChange3));
                tabRemoveSternchenPositionen.setContent(bpUpdate3);
                bUpdatePreview3.setOnAction(event -> _lambda$handleExtendedRpvActionsForFolder$77(textArea5,
                        selectedDirectory, newWindow, event));
                bUpdateDoChange3.setOnAction(event -> _lambda$handleExtendedRpvActionsForFolder$78(newWindow,
                        textArea5, selectedDirectory, event));

                // BOLxx RPV
                Tab tabBOL = new Tab("BOLxx");
                tabPane.getTabs().add(tabBOL);

                TabPane tabPaneBOL = new TabPane();
                // The nested BOLxx tabs are locked the same way as the outer pane.
                tabPaneBOL.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
                tabBOL.setContent(tabPaneBOL);

                // BOLxx RPV Positionen löschen
                Tab tabRpvLoeschen = new Tab("1. Position Löschen");
                tabPaneBOL.getTabs().add(tabRpvLoeschen);

                BorderPane bpUpdate4 = new BorderPane();
                Button bPreview = new Button("Preview");
                Button bDoChange = new Button("Do Change");
                TextArea textAreaKodexesToDelete = new TextArea();
                // The prompt asks for one Kodex per line, in sorted order. Nothing in this method
                // checks the order or trims the input.
                textAreaKodexesToDelete.setPromptText("Füge Zeile für Zeile sortiert die Kodexe ein die gelöscht werden sollen");
                TextArea textArea6 = new TextArea();
                textArea6.setEditable(false);
                BorderPane bpTop = new BorderPane();
                FlowPane flowPaneType = new FlowPane();
                ToggleGroup toggleGroup = new ToggleGroup();
                RadioButton radioButtonMark = new RadioButton("Gelöscht markieren");
                // Marking is the default, so a Do Change without touching the toggle marks entries
                // rather than deleting them.
                radioButtonMark.setSelected(true);
                radioButtonMark.setToggleGroup(toggleGroup);
                RadioButton radioButtonDelete = new RadioButton("Effektiv löschen");
                radioButtonDelete.setToggleGroup(toggleGroup);
                flowPaneType.getChildren().addAll(radioButtonMark, radioButtonDelete);
                bpTop.setTop(flowPaneType);
                bpTop.setCenter(textAreaKodexesToDelete);
                bpUpdate4.setTop(bpTop);
                bpUpdate4.setCenter(textArea6);
                bpUpdate4.setBottom(new FlowPane(bPreview, bDoChange));
                tabRpvLoeschen.setContent(bpUpdate4);

                // Only radioButtonDelete is passed on, never radioButtonMark. Its selected state
                // alone chooses between marking and deleting, so the mark option is simply "delete
                // not selected".
                bPreview.setOnAction(event -> _lambda$handleExtendedRpvActionsForFolder$79(textArea6,
                        textAreaKodexesToDelete, selectedDirectory, radioButtonDelete, newWindow, event));

                bDoChange.setOnAction(event -> _lambda$handleExtendedRpvActionsForFolder$80(newWindow, textArea6, // actual change
                        textAreaKodexesToDelete, selectedDirectory, radioButtonDelete, event));

                // New Positionen von aktueller BOL RPV übernehmen
                Tab tabRpvNeuePositionen = new Tab("2. Neue Position von RPV übernehmen");
                tabPaneBOL.getTabs().add(tabRpvNeuePositionen);
                Label labelRPV = new Label();
                // The button text warns that the chosen RPV is matched by its BOLxx_ prefix.
                Button bRpvChooser = new Button("Choose RPV (BOLxx_ Prefix Match!!)");

                BorderPane bpUpdate5 = new BorderPane();
                Button bPreview1 = new Button("Preview");
                Button bDoChange1 = new Button("Do Change");
                TextArea textAreaKodexesToImport = new TextArea();
                textAreaKodexesToImport.setPromptText("Füge Zeile für Zeile sortiert die Kodexe ein die hinzugefügt werden sollen");
                TextArea textArea7 = new TextArea();
                textArea7.setEditable(false);
                BorderPane bpTop1 = new BorderPane();
                bpTop1.setTop(new FlowPane(bRpvChooser, labelRPV));
                bpTop1.setCenter(textAreaKodexesToImport);

                bpUpdate5.setTop(bpTop1);
                bpUpdate5.setCenter(textArea7);
                bpUpdate5.setBottom(new FlowPane(bPreview1, bDoChange1));

                tabRpvNeuePositionen.setContent(bpUpdate5);

                // The chooser and the Preview/Do Change handlers share nothing but labelRPV (and
                // newWindow). The label text is the only place where the chosen RPV is carried
                // between clicks. Until a choice is made it is empty.
                bRpvChooser.setOnAction(event -> _lambda$handleExtendedRpvActionsForFolder$81(newWindow, labelRPV, event));

                bPreview1.setOnAction(event -> _lambda$handleExtendedRpvActionsForFolder$82(labelRPV, textArea7,
                        textAreaKodexesToImport, selectedDirectory, newWindow, event));

                bDoChange1.setOnAction(event -> _lambda$handleExtendedRpvActionsForFolder$83(newWindow, labelRPV, // actual change
                        textArea7, textAreaKodexesToImport, selectedDirectory, event));

                // BOLxx RPV Angleichen
                Tab tabBOLxxRpv = new Tab("3. Angleichen");
                tabPaneBOL.getTabs().add(tabBOLxxRpv);
                Label labelRPV1 = new Label();
                Button bRpvChooser1 = new Button("Choose RPV");

                BorderPane bpUpdate6 = new BorderPane();
                Button bUpdatePreview4 = new Button("Angleichen BOLxx RPV - Preview");
                Button bUpdateDoChange4 = new Button("Angleichen BOLxx RPV - Do Change");
                TextArea textArea8 = new TextArea();
                textArea8.setEditable(false);
                bpUpdate6.setTop(new FlowPane(bRpvChooser1, labelRPV1));
                bpUpdate6.setCenter(textArea8);
                bpUpdate6.setBottom(new FlowPane(bUpdatePreview4, bUpdateDoChange4));

                tabBOLxxRpv.setContent(bpUpdate6);

                // choose Rpv
                bRpvChooser1.setOnAction(event -> _lambda$handleExtendedRpvActionsForFolder$84(newWindow, labelRPV1, event));

                // Angleichen BOLxx RPV - Preview
                bUpdatePreview4.setOnAction(event -> _lambda$handleExtendedRpvActionsForFolder$85(labelRPV1, textArea8,
                        selectedDirectory, newWindow, event));

                // Angleichen BOLxx RPV - Do Change
                bUpdateDoChange4.setOnAction(event -> _lambda$handleExtendedRpvActionsForFolder$86(newWindow,
                        labelRPV1, textArea8, selectedDirectory, event));

                // INFOs
                Tab tabRpvInfos = new Tab("4. INFOs");
                tabRpvInfos.setGraphic(new FontAwesomeIconView(FontAwesomeIcon.INFO));

                tabPaneBOL.getTabs().add(tabRpvInfos);
                TextArea textArea9 = new TextArea();
                textArea9.setEditable(false);
                textArea9.setWrapText(true);
                // Fixed, read-only help text with wrapping on. Its points 1 to 3 describe the
                // workflow behind the sub-tabs numbered "1." to "3.". Later points refer to the
                // Marktpreis and Preisanalyse tabs.
                textArea9.setText("Documentation\n\n0. Aus BOL25 muss ein RPV erstellt werden wo \u00fcberall BOL25 mit BOLxx getauscht wurde und\n   der Berechnungsausgleich entfernt wurde.\n\n1. Dateien/Positionen l\u00f6schen die es *nicht* mehr gibt\n\n   DIFF der Kodexe MUSS zwischen offiziellem BOL24/1 und BOL25 gemacht werden damit man nicht Positionen l\u00f6scht,\n   die im BOLxx_ neu erstellt wurden!!!!\n\n   Achtung, manche Dateien m\u00fcssen manuell gel\u00f6scht werden!! Es gibt dann auch Mother Probleme,\n   also im Lesemodus zum Test \u00f6ffnen.\n\n2. Neue Positionen hinzuf\u00fcgen\n   DIFF der Kodexe zum Hinzuf\u00fcgen muss zwischen BOLxx und BOL25 gemacht werden damit nicht bereits bekannte Positionen,\n   hinzugef\u00fcgt werden!\n   Dazu z.B. BOL25 RPV den Prefix von Positionen *und* Preisanalysen auf BOLxx \u00e4ndern und dann einfach importieren?\n   Achtung: BOLxx muss ohne Rundungsausgleich sein!\n   Achtung: BOLxx muss auch in den Preisanalysen sein und nicht BOL25_ oder so!\n   Achtung wenn Kodexe Wurzel sind, wie BOLxx_88 -> muss Datei manuell angelegt werden!!!\n   15.90 .. Diff mit Kodexen muss basierend auf BOLxx RPV gemacht werden ansonsten scheint z.B. 15.90 als neu auf, obwohl es das gibt.\n   Issues Manually=9, gibt es auch, wenn Dateien manuell angelegt werden m\u00fcssen:\n   01.02.20, 01.04.22, 01.04.35, 01.04.73, 01.04.82, 01.10, 15.91, 59.10, 88\n\n3. Align Positionen Mit Positionen aus z.B. BOL25 mit PA aber ohne Ausgleich\n   - neu Texte etc \u00fcbernehmen\n   - bei Konflikten? Preisanalysen existieren in beiden.. was ist aktueller!! weniger INOFFIZIELLE POSITIONEN!??! etc\n\n4. Angleichen Marktpreise mit zeigen auf Ordner aller Preislisten (SEL, GIOV etc)\n\n5. Danach Angleichen der Preisanalysen, weil Marktpreis sich ge\u00e4ndert haben kann\n   - Daf\u00fcr derzeitigen Stand als RPV abspeichern und mehrfach testen ob die *gro\u00dfe* Konsistenzpr\u00fcfung nicht\n     sagt dass ein Position in der Preisanalyse noch den falschen/alten Preis hat.\n   - z.B. Fehler Typ \"Position vs. Preisanalyse\" BOLxx_01.01.01.01A.01\t44,39\u20ac\tvs. 44,40\u20ac\t\u20ac PA BOLxx_01.02.05.10.A\n\n");
                tabRpvInfos.setContent(textArea9);

                // Angleichen MARKTPREIS
                Tab tabAngleichenMarktpreis = new Tab("Angleichen Marktpreis-Erhebung");
                tabPane.getTabs().add(tabAngleichenMarktpreis);

                TabPane subMP = new TabPane();
                subMP.setPadding(new Insets(10, 10, 10, 10));
                subMP.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
                tabAngleichenMarktpreis.setContent(subMP);

                // Bulk works on a directory of price lists, Single on one chosen list. Each tab
                // has its own label and output area.
                Tab tabAngleichenMPBulk = new Tab("Bulk");
                subMP.getTabs().add(tabAngleichenMPBulk);
                Tab tabAngleichenMPSingle = new Tab("Single");
                subMP.getTabs().add(tabAngleichenMPSingle);

                Label labelPreislistenDir = new Label();
                Button bRpvChooser2 = new Button("Choose Preislisten directory");

                BorderPane bpUpdate7 = new BorderPane();
                Button bUpdateMarktpreisPreview = new Button("Angleichen Marktpreis - Preview");
                Button bUpdateMarktpreisDoChange = new Button("Angleichen Marktpreis - Do Change");
                TextArea textArea10 = new TextArea();
                textArea10.setEditable(false);
                bpUpdate7.setTop(new FlowPane(bRpvChooser2, labelPreislistenDir));
                bpUpdate7.setCenter(textArea10);
                bpUpdate7.setBottom(new FlowPane(bUpdateMarktpreisPreview, bUpdateMarktpreisDoChange));

                tabAngleichenMPBulk.setContent(bpUpdate7);

                // choose Preislisten directory
                bRpvChooser2.setOnAction(event -> _lambda$handleExtendedRpvActionsForFolder$87(labelPreislistenDir,
                        newWindow, event));

                // Angleichen Marktpreis - Preview
                bUpdateMarktpreisPreview.setOnAction(event -> _lambda$handleExtendedRpvActionsForFolder$88(labelPreislistenDir,
                        textArea10, selectedDirectory, newWindow, event));

                // Angleichen Marktpreis - Do Change
                bUpdateMarktpreisDoChange.setOnAction(event -> _lambda$handleExtendedRpvActionsForFolder$89(newWindow,
                        labelPreislistenDir, textArea10, selectedDirectory, event));

                // SINGLE Preisliste
                Label labelPreisliste = new Label();
                Button bRpvChooser3 = new Button("Choose Preisliste");

                BorderPane bpUpdate8 = new BorderPane();
                Button bUpdateMarktpreisPreview1 = new Button("Angleichen Marktpreis - Preview");
                Button bUpdateMarktpreisDoChange1 = new Button("Angleichen Marktpreis - Do Change");
                TextArea textArea11 = new TextArea();
                textArea11.setEditable(false);
                bpUpdate8.setTop(new FlowPane(bRpvChooser3, labelPreisliste));
                bpUpdate8.setCenter(textArea11);
                bpUpdate8.setBottom(new FlowPane(bUpdateMarktpreisPreview1, bUpdateMarktpreisDoChange1));

                tabAngleichenMPSingle.setContent(bpUpdate8);

                // choose Preisliste
                bRpvChooser3.setOnAction(event -> _lambda$handleExtendedRpvActionsForFolder$90(newWindow,
                        labelPreisliste, event));

                // Angleichen Marktpreis - Preview
                bUpdateMarktpreisPreview1.setOnAction(event -> _lambda$handleExtendedRpvActionsForFolder$91(labelPreisliste,
                        textArea11, selectedDirectory, newWindow, event));

                // Angleichen Marktpreis - Do Change
                bUpdateMarktpreisDoChange1.setOnAction(event -> _lambda$handleExtendedRpvActionsForFolder$92(newWindow,
                        labelPreisliste, textArea11, selectedDirectory, event));

                // Angleichen Preisanalyse
                Tab tabAngleichenPreisanalyse = new Tab("Angleichen Preisanalyse");
                tabPane.getTabs().add(tabAngleichenPreisanalyse);
                Label labelRPV2 = new Label();
                Button bRpvChooser4 = new Button("Choose RPV");

                BorderPane bpUpdate9 = new BorderPane();
                Button bUpdatePreisanalysePreview = new Button("Angleichen Preisanalyse - Preview");
                Button bUpdatePreisanalyseDoChange = new Button("Angleichen Preisanalyse - Do Change");
                TextArea textArea12 = new TextArea();
                textArea12.setEditable(false);
                bpUpdate9.setTop(new FlowPane(bRpvChooser4, labelRPV2));
                bpUpdate9.setCenter(textArea12);
                bpUpdate9.setBottom(new FlowPane(bUpdatePreisanalysePreview, bUpdatePreisanalyseDoChange));

                tabAngleichenPreisanalyse.setContent(bpUpdate9);

                // choose Rpv
                bRpvChooser4.setOnAction(event -> _lambda$handleExtendedRpvActionsForFolder$93(newWindow, labelRPV2, event));

                // Angleichen Preisanalyse - Preview
                bUpdatePreisanalysePreview.setOnAction(event -> _lambda$handleExtendedRpvActionsForFolder$94(labelRPV2,
                        textArea12, selectedDirectory, newWindow, event));

                // Angleichen Preisanalyse - Do Change
                bUpdatePreisanalyseDoChange.setOnAction(event -> _lambda$handleExtendedRpvActionsForFolder$95(newWindow,
                        labelRPV2, textArea12, selectedDirectory, event));

                // show() is called last, after every tab and handler is wired. With the default
                // modality the main window stays usable. Each call opens another independent
                // window, so several folders can be open at once.
                newWindow.show();
            }
        } catch (Exception e) {
            // getMessage() can be null, in which case the log line carries no text. The dialog
            // still receives the full exception and the main window as owner.
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

}
