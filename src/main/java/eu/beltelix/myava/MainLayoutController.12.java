package eu.beltelix.myava;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;
import eu.beltelix.myava.configuration._2017.Configuration;
import eu.beltelix.myava.javafx.FolderChooserPropertyEditor;
import eu.beltelix.myava.javafx.util.converter.MyBigDecimalStringConverter;
import eu.beltelix.myava.javafx.util.table.TableFilter2;
import eu.beltelix.myava.project._2017.RichtpreisVerzeichnis;
import eu.beltelix.myava.resource.ResourceBundleHelper;
import eu.beltelix.myava.serdes.RPVSerDes;
import eu.beltelix.myava.util.ConfigurationUtil;
import eu.beltelix.myava.util.FileChooserUtil;
import eu.beltelix.myava.util.rpv.RPVUtil;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import org.kordamp.ikonli.javafx.FontIcon;

public class MainLayoutController extends BorderPane implements Initializable {

	private static final Logger LOGGER = Logger.getLogger(MainLayoutController.class.getName());

	private ResourceBundleHelper resourceBundleHelper;

	@FXML
	protected void handleMenuAnalysis() {
		try {
			LOGGER.info("About to start Analysis");

			// Single switch for the running state: the start, progress and cancel bindings below
			// all follow it.
			BooleanProperty isAnalyzing = new SimpleBooleanProperty();

			ProgressBar progressBar = new ProgressBar();
			Button bCancel = new Button(resourceBundleHelper.getResourceString("button.cancel"));
			ObservableList<AnalysisProperty> data = FXCollections.observableArrayList();

			// One-element array so the lambdas, which can only capture effectively final locals,
			// can share and replace the reference to the running analysis task.
			Task<?>[] taskRunning = {null};

			BorderPane borderPane = new BorderPane();
			borderPane.setPadding(new Insets(10, 10, 10, 10));

			BorderPane bpTop = new BorderPane();
			borderPane.setTop(bpTop);

			// Stays empty unless the first configured projects folder exists and is a directory.
			// Later entries in the list are never tried.
			String initialDirectory = "";
			Configuration cnf = ConfigurationUtil.loadConfigurationAndSilentlyIgnoreAnyIssues();
			if (cnf != null && cnf.getProjectsFolder() != null && !cnf.getProjectsFolder().isEmpty()) {
				String pd = cnf.getProjectsFolder().getFirst();
				File fpd = new File(pd);
				if (pd != null && !pd.isEmpty() && fpd.exists() && fpd.isDirectory()) {
					initialDirectory = pd;
				}
			}
			FolderChooserPropertyEditor peFolder = new FolderChooserPropertyEditor();
			peFolder.setValue(initialDirectory);

			Pane pTop = new HBox();
			pTop.setPadding(new Insets(5, 0, 5, 0));
			VBox vBoxDescr = new VBox(new Label(resourceBundleHelper.getResourceString("projekteOrdner") + ": "));
			vBoxDescr.alignmentProperty().set(Pos.CENTER);
			pTop.getChildren().add(vBoxDescr);
			Node folderEditor = peFolder.getEditor();
			pTop.getChildren().add(folderEditor);
			HBox.setHgrow(folderEditor, Priority.ALWAYS);
			bpTop.setTop(pTop);
			Button bstart = new Button(resourceBundleHelper.getResourceString("button.startAnalysis"));
			bstart.setGraphic(new FontAwesomeIconView(FontAwesomeIcon.BAR_CHART));
			// Start is disabled while an analysis runs, so a second run cannot begin until the
			// flag is cleared.
			bstart.disableProperty().bind(isAnalyzing);
			bstart.setPrefWidth(Double.MAX_VALUE);
			bstart.setOnAction(event -> _lambda$handleMenuAnalysis$55(isAnalyzing, data, peFolder, taskRunning,
					progressBar, bCancel, event));
			bpTop.setCenter(bstart);

			BorderPane bpTask = new BorderPane();
			bpTop.setBottom(bpTask);
			// Progress bar and cancel button are both hidden and disabled while idle, and only
			// appear once the flag is set.
			progressBar.disableProperty().bind(isAnalyzing.not());
			progressBar.visibleProperty().bind(isAnalyzing);
			bCancel.disableProperty().bind(isAnalyzing.not());
			bCancel.visibleProperty().bind(isAnalyzing);

			bpTask.setPadding(new Insets(5, 5, 5, 5));
			bpTask.setCenter(progressBar);
			progressBar.setPrefWidth(Double.MAX_VALUE);
			progressBar.setPadding(new Insets(0, 5, 0, 0));
			bpTask.setRight(bCancel);

			TableView<AnalysisProperty> tableAnalysis = new TableView<>();
			tableAnalysis.getStylesheets().add("styles/treeTableView.css");
			borderPane.setCenter(tableAnalysis);
			ObservableList<TableColumn<AnalysisProperty, ?>> ff = tableAnalysis.getColumns();
			TableColumn<AnalysisProperty, String> fileCol = new TableColumn<>(
					resourceBundleHelper.getResourceString("table.column.file"));
			fileCol.setCellValueFactory(cellData -> _lambda$handleMenuAnalysis$56(cellData));
			fileCol.setPrefWidth(500);
			ff.add(fileCol);
			TableColumn<AnalysisProperty, String> phaseCol = new TableColumn<>(
					resourceBundleHelper.getResourceString("table.column.phase"));
			phaseCol.setCellValueFactory(cellData -> _lambda$handleMenuAnalysis$57(cellData));
			phaseCol.setCellFactory(column -> _lambda$handleMenuAnalysis$58(column));
			phaseCol.setPrefWidth(120);
			ff.add(phaseCol);
			TableColumn<AnalysisProperty, BigDecimal> betragAusschreibungCol = new TableColumn<>(
					resourceBundleHelper.getResourceString("table.column.betragAusschreibung"));
			betragAusschreibungCol.setStyle("-fx-alignment: CENTER-RIGHT;");
			betragAusschreibungCol.setCellValueFactory(cellData -> _lambda$handleMenuAnalysis$59(cellData));
			betragAusschreibungCol
					.setCellFactory(TextFieldTableCell.forTableColumn(new MyBigDecimalStringConverter(" €", 2)));
			betragAusschreibungCol.setPrefWidth(100);
			ff.add(betragAusschreibungCol);
			TableColumn<AnalysisProperty, String> angebotsverfahrenCol = new TableColumn<>(
					resourceBundleHelper.getResourceString("table.column.angebotsverfahren"));
			angebotsverfahrenCol.setCellValueFactory(cellData -> _lambda$handleMenuAnalysis$60(cellData));
			angebotsverfahrenCol.setPrefWidth(25);
			ff.add(angebotsverfahrenCol);
			TableColumn<AnalysisProperty, BigDecimal> betragAngebotCol = new TableColumn<>(
					resourceBundleHelper.getResourceString("table.column.betragAngebot"));
			betragAngebotCol.setStyle("-fx-alignment: CENTER-RIGHT;");
			betragAngebotCol.setCellValueFactory(cellData -> _lambda$handleMenuAnalysis$61(cellData));
			betragAngebotCol
					.setCellFactory(TextFieldTableCell.forTableColumn(new MyBigDecimalStringConverter(" €", 2)));
			betragAngebotCol.setPrefWidth(100);
			ff.add(betragAngebotCol);
			TableColumn<AnalysisProperty, BigDecimal> betragAbrechnungCol = new TableColumn<>(
					resourceBundleHelper.getResourceString("table.column.betragAbrechnung"));
			betragAbrechnungCol.setStyle("-fx-alignment: CENTER-RIGHT;");
			betragAbrechnungCol.setCellValueFactory(cellData -> _lambda$handleMenuAnalysis$62(cellData));
			betragAbrechnungCol
					.setCellFactory(TextFieldTableCell.forTableColumn(new MyBigDecimalStringConverter(" €", 2)));
			betragAbrechnungCol.setPrefWidth(100);
			ff.add(betragAbrechnungCol);

			// The table shows the same list the start handler is given, so rows added there appear
			// here without further wiring.
			tableAnalysis.setItems(data);

			// The Excel action is given this filter rather than the raw table.
			TableFilter2<AnalysisProperty> tableFilterAnalysis = new TableFilter2<>(tableAnalysis, false);

			final var mi1 = new MenuItem(resourceBundleHelper.getResourceString("menu.oeffnen"));
			mi1.setOnAction(event -> _lambda$handleMenuAnalysis$63(tableAnalysis, event));

			final var menu = new ContextMenu();
			menu.getItems().add(mi1);
			tableAnalysis.setContextMenu(menu);

			Button bExcel = new Button();
			bExcel.setTooltip(new Tooltip("Excel"));
			bExcel.setGraphic(new FontIcon("mdi2m-microsoft-excel"));
			ToolBar toolBar = new ToolBar();
			toolBar.setOrientation(Orientation.VERTICAL);
			toolBar.getItems().add(bExcel);
			borderPane.setLeft(toolBar);

			// A fixed initial size of 800 by 600.
			Scene scene = new Scene(borderPane, 800, 600);

			bExcel.setOnAction(event -> _lambda$handleMenuAnalysis$64(tableFilterAnalysis, event));

			Stage stage = new Stage();
			stage.setTitle(
					"myAVA " + resourceBundleHelper.getResourceString("menu.analysis") + " - Copyright © Example Vendor");

			// set the scene
			stage.setScene(scene);

			// The icon is optional: the window opens without one when the resource is absent.
			if (Resources.IMAGE_MYAVA_ICO != null)
				stage.getIcons().add(new Image(Resources.IMAGE_MYAVA_ICO.openStream()));

			// Without an owner the window is a free-standing top-level stage.
			if (getOwner() != null) {
				stage.initOwner(getOwner());
			}

			// The close handler gets the shared task holder, so it sees whichever task the start
			// handler last stored.
			stage.setOnCloseRequest((WindowEvent event) -> _lambda$handleMenuAnalysis$65(taskRunning, event));

			stage.show();

		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}

	@FXML
	protected void handleExtendedRpvFromLocation() {
		try {
			LOGGER.info("About to start RPV Editor from Location");

			// Returns null when the dialog is cancelled, and then nothing happens.
			File f = FileChooserUtil.getFileChooserRPVX().showOpenDialog(getOwner());
			if (f != null) {
				// The file is opened in place with the flag false, and its own name is passed
				// along.
				handleRPVEditor(f.toURI().toURL(), false, f.getName());
			}

		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}

	@FXML
	protected void handleExtendedRpvFromFolder() {
		try {
			LOGGER.info("About to start RPV from Folder");

			DirectoryChooser directoryChooser = new DirectoryChooser();

			Configuration conf = ConfigurationUtil.loadConfigurationAndSilentlyIgnoreAnyIssues();
			// Only the first configured RPV folder is used as the starting directory.
			if (conf != null && !conf.getRpvsFolder().isEmpty())
				directoryChooser.setInitialDirectory(new File(conf.getRpvsFolder().getFirst()));

			// Null when the user cancels, and then nothing further happens.
			File selectedDirectory = directoryChooser.showDialog(getOwner());

			if (selectedDirectory != null) {
				// The folder's contents are merged into one RPV and written to a temporary file,
				// because the editor is opened from a URL.
				RichtpreisVerzeichnis rpv = RPVUtil.createRpvFromFolder(selectedDirectory);
				File fTmp = File.createTempFile("RpvMerged", ".rpvx");
				// The merged file lasts only until the JVM exits.
				fTmp.deleteOnExit();
				RPVSerDes.marshal(rpv, new FileOutputStream(fTmp));
				// Unlike the single-file route, this passes true and the selected folder's name.
				handleRPVEditor(fTmp.toURI().toURL(), true, selectedDirectory.getName());
			}

		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}

	/**
	 * Returns the chosen folder, or null if the dialog is cancelled.
	 */
	File getSelectedRpvFolder() {
		DirectoryChooser directoryChooser = new DirectoryChooser();

		// Starting directory priority: the stored "rpvFolder" preference if it is still a
		// directory, otherwise the first configured RPV folder.
		boolean setInitialDirectory = false;
		Preferences prefs = Preferences.userNodeForPackage(Constants.PREFERENCES_PACKAGE);
		String rpvFolder = prefs.get("rpvFolder", null);
		if (rpvFolder != null) {
			File dRpvFolder = new File(rpvFolder);
			if (dRpvFolder.isDirectory()) {
				directoryChooser.setInitialDirectory(dRpvFolder);
				setInitialDirectory = true;
			}
		}

		// Reached when the preference is missing or no longer points to a directory.
		if (!setInitialDirectory) {
			Configuration conf = ConfigurationUtil.loadConfigurationAndSilentlyIgnoreAnyIssues();
			if (conf != null && !conf.getRpvsFolder().isEmpty())
				directoryChooser.setInitialDirectory(new File(conf.getRpvsFolder().getFirst()));
		}

		return directoryChooser.showDialog(getOwner());
	}
}
