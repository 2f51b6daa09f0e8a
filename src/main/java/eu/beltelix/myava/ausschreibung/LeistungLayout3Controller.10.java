package eu.beltelix.myava.ausschreibung;

import eu.beltelix.myava.AbstractPositionLayoutController;
import eu.beltelix.myava.MassenUpdatable;
import eu.beltelix.myava.Resources;
import eu.beltelix.myava.RichtpreisAddable;
import eu.beltelix.myava.beans.Leistung3;
import eu.beltelix.myava.beans.Masse3Leistung;
import eu.beltelix.myava.beans.PositionAbstract3;
import eu.beltelix.myava.beans.Teilabschnitt;
import eu.beltelix.myava.javafx.BlockedEditCell;
import eu.beltelix.myava.javafx.Cleanable;
import eu.beltelix.myava.javafx.EditCell;
import eu.beltelix.myava.javafx.util.TextFieldUtil;
import eu.beltelix.myava.javafx.util.converter.MyBigDecimalStringConverter;
import eu.beltelix.myava.javafx.util.converter.MyExpressionConverter;
import eu.beltelix.myava.javafx.util.table.TableFilter2;
import eu.beltelix.myava.project._2017.LeistungTyp;
import eu.beltelix.myava.resource.LanguageResourceBundle;
import eu.beltelix.myava.resource.ResourceBundleHelper;
import eu.beltelix.myava.util.IconUtil;
import eu.beltelix.myava.util.PopOverUtil;
import eu.beltelix.myava.util.Position3CellUtil;
import eu.beltelix.myava.util.RichtpreisUtil;
import java.math.BigDecimal;
import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;
import javafx.util.Callback;
import javafx.util.converter.DefaultStringConverter;
import org.controlsfx.control.MasterDetailPane;
import org.controlsfx.control.PopOver;

public class LeistungLayout3Controller extends AbstractPositionLayoutController<Leistung3> implements Initializable, Cleanable, RichtpreisAddable, MassenUpdatable
{
	/**
	 * This is read once while initialize builds the user price-list menus. A value assigned after
	 * initialize never reaches those menus.
	 */
	protected Window owner;
	private final static Logger LOGGER = Logger.getLogger(LeistungLayout3Controller.class.getName());

	// Tab Positionen / Leistungen
    @FXML
    MasterDetailPane mdpLeistungsverzeichnis;
    @FXML
    TableView<Leistung3> tblLeistungsverzeichnis;
    SortedList<Leistung3> sortedList;
    final ContextMenu tblLeistungsverzeichnisContextMenuEmpty = new ContextMenu();
    @FXML
    ToggleGroup filterToggleGroup;
    @FXML
    ToggleButton toggleButtonFilterKategorien;
	/**
	 * initialize replaces this list with one that has an extractor. Anything that grabs the list
	 * before initialize runs keeps the discarded instance.
	 */
	ObservableList<Leistung3> detailData = FXCollections.observableArrayList();
	TableFilter2<Leistung3> tableFilter;
    @FXML
	TableColumn<Leistung3, String> colNr;
    @FXML
    TableColumn<Leistung3, String> colLevel;
    @FXML
    TableColumn<Leistung3, String> colId;
    @FXML
    TableColumn<Leistung3, LeistungTyp> colTyp;
    @FXML
	TableColumn<Leistung3, String> colNeupreis;
    @FXML
    TableColumn<Leistung3, String> colEventualPosition;
    @FXML
    TableColumn<Leistung3, String> colArbeitskategorie;
	@FXML
	TableColumn<Leistung3, String> colDescriptionShortDe;
	@FXML
	TableColumn<Leistung3, String> colDescriptionShortIt;
	@FXML
	TableColumn<Leistung3, Boolean> colBild;
	@FXML
	TableColumn<Leistung3, String> colMasseinheitDe;
	@FXML
	TableColumn<Leistung3, String> colMasseinheitIt;
	@FXML
	TableColumn<Leistung3, BigDecimal> colEinheitspreisDelta;
	@FXML
	TableColumn<Leistung3, BigDecimal> colEinheitspreis;
	@FXML
	TableColumn<Leistung3, BigDecimal> colEinheitspreisWithDelta;
	@FXML
	TableColumn<Leistung3, BigDecimal> colMasseDelta;
	@FXML
	TableColumn<Leistung3, BigDecimal> colMasse;
    @FXML
    TableColumn<Leistung3, String> colMassenReferenzInOut;
    @FXML
    TableColumn<Leistung3, BigDecimal> colBetrag;
	@FXML
	TableColumn<Leistung3, Boolean> colLeaf;
    @FXML
    MenuButton mbRichtpreise;
    @FXML
    MenuButton mbRichtpreiseVergleich;
    @FXML
	Button bFilterKodex;
	PopOver filterPopOver;

    // Tab Massen
	@FXML
	TableView<Masse3Leistung> tblMasse;
	@FXML
	TableColumn<Masse3Leistung, String> colID;
	@FXML
    TableColumn<Masse3Leistung, Teilabschnitt> colTeilabschnitt;
	@FXML
    TableColumn<Masse3Leistung, String> colMassenReferenz;
	@FXML
	TableColumn<Masse3Leistung, String> colA;
	@FXML
	TableColumn<Masse3Leistung, String> colB;
	@FXML
	TableColumn<Masse3Leistung, String> colC;
	@FXML
	TableColumn<Masse3Leistung, String> colD;
	@FXML
	TableColumn<Masse3Leistung, String> colE;
	@FXML
	TableColumn<Masse3Leistung, String> colF;
	@FXML
	TableColumn<Masse3Leistung, String> colFormel;
	@FXML
	TableColumn<Masse3Leistung, BigDecimal> colErgebnis;
	@FXML
	TableColumn<Masse3Leistung, BigDecimal> colMasseBetrag;
	@FXML
	TableColumn<Masse3Leistung, String> colBeschreibungDe;
	@FXML
	TableColumn<Masse3Leistung, String> colBeschreibungIt;
    @FXML
	TabPane tabPaneMasseneingabe;
    @FXML
    TextField labelSum;
    @FXML
    TextField labelSumSelected;
    @FXML
    TextField labelSumMasseSelectedBetrag;
    @FXML
    TextField labelSumMasseSelected;
	ObservableList<Masse3Leistung> detailDataMassen;
    /**
     * Keyed by row index in tblMasse, not by item. Rows are looked up by the position they have at
     * the time of the lookup.
     */
    final ObservableMap<Integer, Boolean> editableBlocked = FXCollections.observableHashMap();

	// Einfügen und suchen
	final KeyCodeCombination pasteKeyCodeCombination = new KeyCodeCombination(KeyCode.V, KeyCombination.CONTROL_DOWN);
	/**
	 * Ctrl+F is set as the accelerator of the search item in the context menu.
	 */
	final KeyCodeCombination searchKeyCodeCombination = new KeyCodeCombination(KeyCode.F, KeyCombination.CONTROL_DOWN);

    /**
     * Wraps handleAddMasse as a Callable so it can be handed to the editable quantity cells. It
     * returns null because the result type is Void.
     */
    class CallableAdd implements Callable<Void> {
    	@Override
    	public Void call() {
    		handleAddMasse();
    		return null;
    	}
    };

	/**
	 * Wires all columns, menus and listeners for both tabs. The FXML loader calls it once. Calling
	 * it again would append the " (de)"/" (it)" header suffixes and the menu entries a second
	 * time.
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources)
	{
		LOGGER.info("Init called");
		this.resourceBundleHelper = new ResourceBundleHelper(resources);

		toggleButtonFilterKategorien.setGraphic(IconUtil.getIconFilterKategorien());

        tabPaneMasseneingabe.getStylesheets().add("styles/disabledLighter.css");

		// Tab Positionen / Leistungen
        mdpLeistungsverzeichnis.getStylesheets().add("styles/copyable-text.css");

        TextFieldUtil.initCopyableLabel(labelSum);
        TextFieldUtil.initCopyableLabel(labelSumSelected);
        TextFieldUtil.initCopyableLabel(labelSumMasseSelectedBetrag);
        TextFieldUtil.initCopyableLabel(labelSumMasseSelected);

        // if the language is italian then swap the beschreibung deutsch with beschreibung italien columns
		Locale locale = LanguageResourceBundle.getLocalee();
		// This compares references, so it matches only when getLocalee returns the Locale.ITALY
		// constant itself.
		if (locale == Locale.ITALY)
		{
			// Moves the German description column one place to the right, behind the column that
			// follows it. colBeschreibungDe must be in tblMasse and must not be the last column;
			// otherwise remove(-1) or add(i + 1) throws.
			int i = tblMasse.getColumns().indexOf(colBeschreibungDe);
			tblMasse.getColumns().add(i + 1, tblMasse.getColumns().remove(i));
		}

		// Richtpreise
		mbRichtpreiseVergleich.setVisible(true);
		// Managed as well as visible, so the button also takes space in the layout.
		mbRichtpreiseVergleich.setManaged(true);

		// The same resources fill two menus: one applies a price list, the other compares against
		// it. Each menu gets its own MenuItem instances.
		for (Resources.RichtpreisResource rpr : Resources.RICHTPREISE_PROVINZ_BZ)
		{
			final MenuItem mi = new MenuItem(rpr.toString());
			// Without this, underscores in resource names would be parsed as mnemonic markers
			// instead of being shown.
			mi.setMnemonicParsing(false);
			mi.setOnAction(event -> _lambda$initialize$54(rpr, event));
			mbRichtpreise.getItems().add(mi);
		}
		for (Resources.RichtpreisResource rpr : Resources.RICHTPREISE_PROVINZ_BZ)
		{
			final MenuItem mi = new MenuItem(rpr.toString());
			mi.setMnemonicParsing(false);
			mi.setOnAction(event -> _lambda$initialize$55(rpr, event));
			mbRichtpreiseVergleich.getItems().add(mi);
		}

		Menu mProvinzBZAltRPV = new Menu(Resources.getGroupName(Resources.GROUP.PROVINZ_BZ_ALT));
		mProvinzBZAltRPV.setMnemonicParsing(false);
		mbRichtpreise.getItems().add(mProvinzBZAltRPV);
		for (Resources.RichtpreisResource rpr : Resources.RICHTPREISE_PROVINZ_BZ_ALT)
		{
			final MenuItem mi = new MenuItem(rpr.toString());
			mi.setMnemonicParsing(false);
			mi.setOnAction(event -> _lambda$initialize$56(rpr, event));
			mProvinzBZAltRPV.getItems().add(mi);
		}
		Menu mProvinzBZAltRPVVergleich = new Menu(Resources.getGroupName(Resources.GROUP.PROVINZ_BZ_ALT));
		mProvinzBZAltRPVVergleich.setMnemonicParsing(false);
		mbRichtpreiseVergleich.getItems().add(mProvinzBZAltRPVVergleich);
		for (Resources.RichtpreisResource rpr : Resources.RICHTPREISE_PROVINZ_BZ_ALT)
		{
			final MenuItem mi = new MenuItem(rpr.toString());
			mi.setMnemonicParsing(false);
			mi.setOnAction(event -> _lambda$initialize$57(rpr, event));
			mProvinzBZAltRPVVergleich.getItems().add(mi);
		}

		Menu mProvinzTNRPV = new Menu(Resources.getGroupName(Resources.GROUP.PROVINZ_TN));
		mProvinzTNRPV.setMnemonicParsing(false);
		mbRichtpreise.getItems().add(mProvinzTNRPV);
		for (Resources.RichtpreisResource rpr : Resources.RICHTPREISE_PROVINZ_TN)
		{
			final MenuItem mi = new MenuItem(rpr.toString());
			mi.setMnemonicParsing(false);
			mi.setOnAction(event -> _lambda$initialize$58(rpr, event));
			mProvinzTNRPV.getItems().add(mi);
		}
		Menu mProvinzTNRPVVergleich = new Menu(Resources.getGroupName(Resources.GROUP.PROVINZ_TN));
		mProvinzTNRPVVergleich.setMnemonicParsing(false);
		mbRichtpreiseVergleich.getItems().add(mProvinzTNRPVVergleich);
		for (Resources.RichtpreisResource rpr : Resources.RICHTPREISE_PROVINZ_TN)
		{
			final MenuItem mi = new MenuItem(rpr.toString());
			mi.setMnemonicParsing(false);
			mi.setOnAction(event -> _lambda$initialize$59(rpr, event));
			mProvinzTNRPVVergleich.getItems().add(mi);
		}

		Menu mHerstellerRPV = new Menu(Resources.getGroupName(Resources.GROUP.HERSTELLER));
		mHerstellerRPV.setMnemonicParsing(false);
		mbRichtpreise.getItems().add(mHerstellerRPV);
		for (Resources.RichtpreisResource rpr : Resources.RICHTPREISE_HERSTELLER)
		{
			final MenuItem mi = new MenuItem(rpr.toString());
			mi.setMnemonicParsing(false);
			mi.setOnAction(event -> _lambda$initialize$60(rpr, event));
			mHerstellerRPV.getItems().add(mi);
		}
		Menu mHerstellerRPVVergleich = new Menu(Resources.getGroupName(Resources.GROUP.HERSTELLER));
		mHerstellerRPVVergleich.setMnemonicParsing(false);
		mbRichtpreiseVergleich.getItems().add(mHerstellerRPVVergleich);
		for (Resources.RichtpreisResource rpr : Resources.RICHTPREISE_HERSTELLER)
		{
			final MenuItem mi = new MenuItem(rpr.toString());
			mi.setMnemonicParsing(false);
			mi.setOnAction(event -> _lambda$initialize$61(rpr, event));
			mHerstellerRPVVergleich.getItems().add(mi);
		}

		Menu mUserRPV = new Menu(Resources.getGroupName(Resources.GROUP.BENUTZER_RPV));
		mUserRPV.setMnemonicParsing(false);
		mbRichtpreise.getItems().add(mUserRPV);
		ResourceBundle resourceBundleRPV = ResourceBundle.getBundle("eu/beltelix/myava/RPVEditorLayout");
		// The callback must return a value, so it returns null after handling the selection. The
		// apply menu passes the hint; the comparison menu at 306 passes a name derived from the
		// URL.
		RichtpreisUtil.refreshMenuBenutzerRichtpreise(mUserRPV, rpvInfos -> { handleRichtpreise(rpvInfos.url(), rpvInfos.hint()); return null; }, resourceBundleRPV, true, owner);
		Menu mUserRPVVergleich = new Menu(Resources.getGroupName(Resources.GROUP.BENUTZER_RPV));
		mUserRPVVergleich.setMnemonicParsing(false);
		mbRichtpreiseVergleich.getItems().add(mUserRPVVergleich);
		// The bundle is loaded again for the comparison menu, so each menu receives its own
		// reference.
		ResourceBundle resourceBundleRPVVergleich = ResourceBundle.getBundle("eu/beltelix/myava/RPVEditorLayout");
		RichtpreisUtil.refreshMenuBenutzerRichtpreise(mUserRPVVergleich, rpvInfos -> { handleRichtpreiseVergleich(rpvInfos.url(), RichtpreisUtil.getUrlName(rpvInfos.url())); return null; }, resourceBundleRPVVergleich, true, owner);

        // Filter Kodex
        filterPopOver = new PopOver();
		bFilterKodex.setOnAction(event -> _lambda$initialize$64(event));

		colNr.setCellValueFactory(cellData -> _lambda$initialize$65(cellData));
		colNr.setVisible(false);
		colLevel.setCellValueFactory(cellData -> _lambda$initialize$66(cellData));
		// Shared by every cell this level factory creates, so all of them work with the same
		// copy-popover reference.
		final AtomicReference<PopOver> currentCopyPopOver = new AtomicReference<>();
		colLevel.setCellFactory(new Callback<TableColumn<Leistung3, String>, TableCell<Leistung3, String>>() {
			@Override
			public TableCell<Leistung3, String> call(TableColumn<Leistung3, String> column)
			{
				final TableCell<Leistung3, String> cell = new TableCell<Leistung3, String>() {
					@Override
					public void updateItem(String item, boolean empty)
					{
						super.updateItem(item, empty);
						Position3CellUtil.updateItemCellLevel(item, empty, this, true);
					}
				};
				PopOverUtil.initPopOverCopy(cell, currentCopyPopOver);
				// fold / unfold the children of a clicked non-leaf position
				cell.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
					// The cell may not be attached to a row or a table yet.
					if (cell.getTableRow() != null && cell.getTableView() != null)
					{
						final int row = cell.getTableRow().getIndex();
						final ObservableList<? extends PositionAbstract3> obsLVAs = cell.getTableView().getItems();
						// Empty filler rows below the last item have indices past the end of the
						// list.
						if (obsLVAs != null && indexExists(obsLVAs, row))
						{
							PositionAbstract3 lva = cell.getTableView().getItems().get(row);
							String codexClicked = lva.getIdComposed();
							if (codexClicked != null && !lva.isLeaf())
							{
								LOGGER.info("Fold/unfold codex tree for " + codexClicked);
								boolean isShowingChildrenBefore = lva.isShowingChildren();
								boolean isShowingChildrenAfter = !isShowingChildrenBefore;
								// This iterates the backing list, not the filtered one, so
								// descendants that are currently hidden are reached as well.
								for (Leistung3 l3 : tableFilter.getBackingList())
								{
									if (l3.getIdComposed() != null && l3.getIdComposed().startsWith(codexClicked) && !l3.getIdComposed().equals(codexClicked))
									{
										// When unfolding, only descendants that l3.isVisible(lva)
										// accepts are shown again. When folding, all descendants
										// are hidden.
										if (isShowingChildrenAfter && l3.isVisible(lva))
										{
											tableFilter.selectValue(colId, l3.getIdComposed());
										}
										else
										{
											tableFilter.unselectValue(colId, l3.getIdComposed());
										}
									}
								}
								// The filter runs once, after every select/unselect call, instead
								// of once per row.
								tableFilter.executeFilter();
								// The flag is flipped only after the filter has run, and only for
								// the clicked row. The descendants' own flags stay as they were.
								lva.showingChildrenProperty().set(isShowingChildrenAfter);
							}
						}
					}
				});
				return cell;
			}
		});
		colId.setCellValueFactory(cellData -> _lambda$initialize$67(cellData));
		colId.setCellFactory(column -> _lambda$initialize$68(column));
		colNeupreis.setCellValueFactory(cellData -> _lambda$initialize$69(cellData));
		colEventualPosition.setCellValueFactory(cellData -> _lambda$initialize$70(cellData));
		colTyp.setCellValueFactory(cellData -> _lambda$initialize$71(cellData));
		colTyp.setCellFactory(column -> _lambda$initialize$72(column));
		colArbeitskategorie.setCellValueFactory(cellData -> _lambda$initialize$73(cellData));
		// The language suffix is appended to the header text that comes from the FXML.
		colDescriptionShortDe.setText(colDescriptionShortDe.getText() + " (de)");
		colDescriptionShortDe.setCellValueFactory(cellData -> _lambda$initialize$74(cellData));
		colDescriptionShortDe.setCellFactory(new Callback<TableColumn<Leistung3, String>, TableCell<Leistung3, String>>() {
			@Override
			public TableCell<Leistung3, String> call(TableColumn<Leistung3, String> tableColumn)
			{
				final TableCell<Leistung3, String> cell = new TableCell<Leistung3, String>() {
					@Override
					public void updateItem(String item, boolean empty)
					{
						super.updateItem(item, empty);
						setText(item);
						Position3CellUtil.updateTooltip(this);
					}
				};
				// Resizing a column changes truncation without calling updateItem. This listener
				// keeps the tooltip in step.
				cell.textTruncatedProperty().addListener((observableValue, from, to) -> {
					Position3CellUtil.updateTooltip(cell);
				});
				return cell;
			}
		});
		colDescriptionShortIt.setText(colDescriptionShortIt.getText() + " (it)");
		colDescriptionShortIt.setCellValueFactory(cellData -> _lambda$initialize$75(cellData));
		colDescriptionShortIt.setCellFactory(new Callback<TableColumn<Leistung3, String>, TableCell<Leistung3, String>>() {
			@Override
			public TableCell<Leistung3, String> call(TableColumn<Leistung3, String> tableColumn)
			{
				final TableCell<Leistung3, String> cell = new TableCell<Leistung3, String>() {
					@Override
					public void updateItem(String item, boolean empty)
					{
						super.updateItem(item, empty);
						setText(item);
						Position3CellUtil.updateTooltip(this);
					}
				};
				cell.textTruncatedProperty().addListener((observableValue, from, to) -> {
					Position3CellUtil.updateTooltip(cell);
				});
				return cell;
			}
		});
		colBild.setCellValueFactory(cellData -> _lambda$initialize$76(cellData));
		colBild.setCellFactory(column -> _lambda$initialize$77(column));
		colMasseinheitDe.setText(colMasseinheitDe.getText() + " (de)");
		colMasseinheitDe.setCellValueFactory(cellData -> _lambda$initialize$78(cellData));
		colMasseinheitIt.setText(colMasseinheitIt.getText() + " (it)");
		colMasseinheitIt.setCellValueFactory(cellData -> _lambda$initialize$79(cellData));
		colEinheitspreisDelta.setCellValueFactory(cellData -> _lambda$initialize$80(cellData));
		colEinheitspreisDelta.setCellFactory(column -> _lambda$initialize$81(column));
		colEinheitspreis.setCellValueFactory(cellData -> _lambda$initialize$82(cellData));
		colEinheitspreis.setCellFactory(column -> _lambda$initialize$83(column));
		colEinheitspreisWithDelta.setCellValueFactory(cellData -> _lambda$initialize$84(cellData));
		colEinheitspreisWithDelta.setCellFactory(column -> _lambda$initialize$85(column));
		colMasseDelta.setCellValueFactory(cellData -> _lambda$initialize$86(cellData));
		colMasseDelta.setCellFactory(column -> _lambda$initialize$87(column));
		colMasse.setEditable(false);
		colMasse.setCellValueFactory(cellData -> _lambda$initialize$88(cellData));
		colMassenReferenzInOut.setCellValueFactory(cellData -> _lambda$initialize$89(cellData));
		colBetrag.setEditable(false);
		colBetrag.setCellValueFactory(cellData -> _lambda$initialize$90(cellData));
		// Amounts are shown with two decimals and a " €" suffix.
		colBetrag.setCellFactory(TextFieldTableCell.<Leistung3, BigDecimal>forTableColumn(new MyBigDecimalStringConverter(" €", 2)));
		colLeaf.setEditable(false);
		colLeaf.setCellValueFactory(cellData -> _lambda$initialize$91(cellData));
		colLeaf.setCellFactory(CheckBoxTableCell.forTableColumn(colLeaf));

		// Daten Positionen / Leistungen
		Callback<Leistung3, Observable[]> cb = l3 -> _lambda$initialize$92(l3);
		detailData = FXCollections.observableArrayList(cb);
		// No comparator is bound here, so rows keep the order of detailData. The sort order set at
		// 451 does not reorder this list.
		sortedList = new SortedList<>((ObservableList<Leistung3>) detailData);
	    tblLeistungsverzeichnis.setItems(sortedList);

	    filterToggleGroup.selectedToggleProperty().addListener(
				(observable, oldValue, newValue) -> _lambda$initialize$93(observable, oldValue, newValue));

		// Tab Positionen / Leistungen
		tblLeistungsverzeichnis.setEditable(false);
		tblLeistungsverzeichnis.getSortOrder().add(colId);
		tblLeistungsverzeichnis.setTableMenuButtonVisible(true);
		tblLeistungsverzeichnis.getStylesheets().add("styles/treeTableView.css");
		tblLeistungsverzeichnis.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		// disable sorting on all columns
		for (TableColumn<Leistung3, ?> c : tblLeistungsverzeichnis.getColumns()) {
			c.setSortable(false);
		}
		// update details when selection changed, details only are supported for one selected item
		tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().addListener((ListChangeListener<Leistung3>) change -> {
			if (tblLeistungsverzeichnis != null && tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().size() != 1) {
				updateDetails(null);
				updateSumSelection();
			}
		});
		tblLeistungsverzeichnis.getSelectionModel().selectedItemProperty().addListener(
				(observable, oldValue, newValue) -> _lambda$initialize$95(observable, oldValue, newValue));
		// Start with an empty detail pane before anything is selected.
		updateDetails(null);
		// Showing or hiding a column changes the available width and possibly which texts are
		// truncated.
		tblLeistungsverzeichnis.getVisibleLeafColumns().addListener((ListChangeListener<TableColumn<Leistung3, ?>>) change -> {
			reloadTableLeistungsverzeichnisWidthChange();
			updateToolTip();
		});
    	tblLeistungsverzeichnis.widthProperty().addListener(
    			(observable, oldValue, newValue) -> _lambda$initialize$97(observable, oldValue, newValue));
		tblLeistungsverzeichnis.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> _lambda$initialize$98(e));
		// Context Menu Empty
		tblLeistungsverzeichnis.setContextMenu(tblLeistungsverzeichnisContextMenuEmpty);
		MenuItem pasteMenuItem = new MenuItem(this.resourceBundleHelper.getResourceString("lbl.einfuegen"));
		pasteMenuItem.setMnemonicParsing(false);
		pasteMenuItem.setAccelerator(pasteKeyCodeCombination);
		tblLeistungsverzeichnisContextMenuEmpty.getItems().add(pasteMenuItem);
		pasteMenuItem.setOnAction(event -> _lambda$initialize$99(event));
		MenuItem pasteAsMenuItem = new MenuItem(this.resourceBundleHelper.getResourceString("lbl.einfuegenAls"));
		pasteAsMenuItem.setMnemonicParsing(false);
		tblLeistungsverzeichnisContextMenuEmpty.getItems().add(pasteAsMenuItem);
		pasteAsMenuItem.setOnAction(event -> _lambda$initialize$100(event));
		MenuItem searchMenuItem = new MenuItem(this.resourceBundleHelper.getResourceString("lbl.suchen"));
		searchMenuItem.setMnemonicParsing(false);
		searchMenuItem.setAccelerator(searchKeyCodeCombination);
		tblLeistungsverzeichnisContextMenuEmpty.getItems().add(searchMenuItem);
		searchMenuItem.setOnAction(event -> _lambda$initialize$101(event));

        // Tab Massen
        tblMasse.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		// disable sorting on all columns
		for (TableColumn<Masse3Leistung, ?> c : tblMasse.getColumns()) {
			c.setSortable(false);
		}
        // One instance is shared by all editable quantity cells.
        final CallableAdd callableAdd = new CallableAdd();
    	colID.setCellValueFactory(cellData -> _lambda$initialize$102(cellData));
        ((TableColumn)colID).setUserData(EditCell.NOT_TRAVERSABLE);
    	colTeilabschnitt.setCellValueFactory(cellData -> _lambda$initialize$103(cellData));
    	colBeschreibungDe.setCellValueFactory(cellData -> _lambda$initialize$104(cellData));
		colBeschreibungDe.setCellFactory(new Callback<TableColumn<Masse3Leistung, String>, TableCell<Masse3Leistung, String>>() {
			@Override
			public TableCell<Masse3Leistung, String> call(TableColumn<Masse3Leistung, String> tableColumn)
			{
				// The binding is true while editableBlocked has no non-null value for that row
				// index. Storing Boolean.FALSE for an index therefore flips it just as TRUE does.
				final TableCell<Masse3Leistung, String> cell = new BlockedEditCell<>(index -> Bindings.valueAt(editableBlocked, index).isNull(), BlockedEditCell.IDENTITY_CONVERTER, true, callableAdd)
				{
					@Override
					public void updateItem(String item, boolean empty)
					{
						super.updateItem(item, empty);
						Position3CellUtil.updateTooltip(this);
						// The check runs on redraw and again after a commit.
						Position3CellUtil.informAbout(this);
					}

					@Override
					public void commitEdit(String item) {
						super.commitEdit(item);
						Position3CellUtil.informAbout(this);
					}
				};
				cell.textTruncatedProperty().addListener((observableValue, from, to) -> {
					Position3CellUtil.updateTooltip(cell);
				});
				return cell;
			}
		});
		colBeschreibungDe.setOnEditCommit(event -> _lambda$initialize$105(event));
		colBeschreibungIt.setCellValueFactory(cellData -> _lambda$initialize$106(cellData));
		colBeschreibungIt.setCellFactory(new Callback<TableColumn<Masse3Leistung, String>, TableCell<Masse3Leistung, String>>() {
			@Override
			public TableCell<Masse3Leistung, String> call(TableColumn<Masse3Leistung, String> tableColumn)
			{
				final TableCell<Masse3Leistung, String> cell = new BlockedEditCell<>(index -> Bindings.valueAt(editableBlocked, index).isNull(), BlockedEditCell.IDENTITY_CONVERTER, true, callableAdd)
				{
					@Override
					public void updateItem(String item, boolean empty)
					{
						super.updateItem(item, empty);
						Position3CellUtil.updateTooltip(this);
						Position3CellUtil.informAbout(this);
					}

					@Override
					public void commitEdit(String item) {
						super.commitEdit(item);
						Position3CellUtil.informAbout(this);
					}
				};
				cell.textTruncatedProperty().addListener((observableValue, from, to) -> {
					Position3CellUtil.updateTooltip(cell);
				});
				return cell;
			}
		});
		colBeschreibungIt.setOnEditCommit(event -> _lambda$initialize$107(event));
		colMassenReferenz.setCellValueFactory(cellData -> _lambda$initialize$108(cellData));
		colMassenReferenz.setEditable(false);
		colA.setCellValueFactory(cellData -> _lambda$initialize$109(cellData));
		colA.setCellFactory(new Callback<TableColumn<Masse3Leistung, String>, TableCell<Masse3Leistung, String>>() {
			@Override
			public TableCell<Masse3Leistung, String> call(TableColumn<Masse3Leistung, String> tableColumn)
			{
				// Each cell gets its own expression converter instance.
				final TableCell<Masse3Leistung, String> cell = new BlockedEditCell<>(index -> Bindings.valueAt(editableBlocked, index).isNull(), new MyExpressionConverter(), true, callableAdd)
				{
					@Override
					public void updateItem(String item, boolean empty)
					{
						super.updateItem(item, empty);
						Position3CellUtil.updateTooltip(this);
						// Possible expression errors are reported both when the cell is redrawn
						// and right after a commit.
						Position3CellUtil.informAboutPossibleError(this);
					}

					@Override
					public void commitEdit(String item)
					{
						super.commitEdit(item);
						Position3CellUtil.informAboutPossibleError(this);
					}
				};
				cell.textTruncatedProperty().addListener((observableValue, from, to) -> {
					Position3CellUtil.updateTooltip(cell);
				});
				return cell;
			}
		});
		colB.setCellValueFactory(cellData -> _lambda$initialize$110(cellData));
		colB.setCellFactory(new Callback<TableColumn<Masse3Leistung, String>, TableCell<Masse3Leistung, String>>() {
			@Override
			public TableCell<Masse3Leistung, String> call(TableColumn<Masse3Leistung, String> tableColumn)
			{
				final TableCell<Masse3Leistung, String> cell = new BlockedEditCell<>(index -> Bindings.valueAt(editableBlocked, index).isNull(), new MyExpressionConverter(), true, callableAdd)
				{
					@Override
					public void updateItem(String item, boolean empty)
					{
						super.updateItem(item, empty);
						Position3CellUtil.updateTooltip(this);
						Position3CellUtil.informAboutPossibleError(this);
					}

					@Override
					public void commitEdit(String item)
					{
						super.commitEdit(item);
						Position3CellUtil.informAboutPossibleError(this);
					}
				};
				cell.textTruncatedProperty().addListener((observableValue, from, to) -> {
					Position3CellUtil.updateTooltip(cell);
				});
				return cell;
			}
		});
		colC.setCellValueFactory(cellData -> _lambda$initialize$111(cellData));
		colC.setCellFactory(new Callback<TableColumn<Masse3Leistung, String>, TableCell<Masse3Leistung, String>>() {
			@Override
			public TableCell<Masse3Leistung, String> call(TableColumn<Masse3Leistung, String> tableColumn)
			{
				final TableCell<Masse3Leistung, String> cell = new BlockedEditCell<>(index -> Bindings.valueAt(editableBlocked, index).isNull(), new MyExpressionConverter(), true, callableAdd)
				{
					@Override
					public void updateItem(String item, boolean empty)
					{
						super.updateItem(item, empty);
						Position3CellUtil.updateTooltip(this);
						Position3CellUtil.informAboutPossibleError(this);
					}

					@Override
					public void commitEdit(String item)
					{
						super.commitEdit(item);
						Position3CellUtil.informAboutPossibleError(this);
					}
				};
				cell.textTruncatedProperty().addListener((observableValue, from, to) -> {
					Position3CellUtil.updateTooltip(cell);
				});
				return cell;
			}
		});
		colD.setCellValueFactory(cellData -> _lambda$initialize$112(cellData));
		colD.setCellFactory(new Callback<TableColumn<Masse3Leistung, String>, TableCell<Masse3Leistung, String>>() {
			@Override
			public TableCell<Masse3Leistung, String> call(TableColumn<Masse3Leistung, String> tableColumn)
			{
				final TableCell<Masse3Leistung, String> cell = new BlockedEditCell<>(index -> Bindings.valueAt(editableBlocked, index).isNull(), new MyExpressionConverter(), true, callableAdd)
				{
					@Override
					public void updateItem(String item, boolean empty)
					{
						super.updateItem(item, empty);
						Position3CellUtil.updateTooltip(this);
						Position3CellUtil.informAboutPossibleError(this);
					}

					@Override
					public void commitEdit(String item)
					{
						super.commitEdit(item);
						Position3CellUtil.informAboutPossibleError(this);
					}
				};
				cell.textTruncatedProperty().addListener((observableValue, from, to) -> {
					Position3CellUtil.updateTooltip(cell);
				});
				return cell;
			}
		});
		colE.setCellValueFactory(cellData -> _lambda$initialize$113(cellData));
		colE.setCellFactory(new Callback<TableColumn<Masse3Leistung, String>, TableCell<Masse3Leistung, String>>() {
			@Override
			public TableCell<Masse3Leistung, String> call(TableColumn<Masse3Leistung, String> tableColumn)
			{
				final TableCell<Masse3Leistung, String> cell = new BlockedEditCell<>(index -> Bindings.valueAt(editableBlocked, index).isNull(), new MyExpressionConverter(), true, callableAdd)
				{
					@Override
					public void updateItem(String item, boolean empty)
					{
						super.updateItem(item, empty);
						Position3CellUtil.updateTooltip(this);
						Position3CellUtil.informAboutPossibleError(this);
					}

					@Override
					public void commitEdit(String item)
					{
						super.commitEdit(item);
						Position3CellUtil.informAboutPossibleError(this);
					}
				};
				cell.textTruncatedProperty().addListener((observableValue, from, to) -> {
					Position3CellUtil.updateTooltip(cell);
				});
				return cell;
			}
		});
		colF.setCellValueFactory(cellData -> _lambda$initialize$114(cellData));
		colF.setCellFactory(new Callback<TableColumn<Masse3Leistung, String>, TableCell<Masse3Leistung, String>>() {
			@Override
			public TableCell<Masse3Leistung, String> call(TableColumn<Masse3Leistung, String> tableColumn)
			{
				final TableCell<Masse3Leistung, String> cell = new BlockedEditCell<>(index -> Bindings.valueAt(editableBlocked, index).isNull(), new MyExpressionConverter(), true, callableAdd)
				{
					@Override
					public void updateItem(String item, boolean empty)
					{
						super.updateItem(item, empty);
						Position3CellUtil.updateTooltip(this);
						Position3CellUtil.informAboutPossibleError(this);
					}

					@Override
					public void commitEdit(String item)
					{
						super.commitEdit(item);
						Position3CellUtil.informAboutPossibleError(this);
					}
				};
				cell.textTruncatedProperty().addListener((observableValue, from, to) -> {
					Position3CellUtil.updateTooltip(cell);
				});
				return cell;
			}
		});
		colFormel.setCellValueFactory(cellData -> _lambda$initialize$115(cellData));
		colFormel.setCellFactory(new Callback<TableColumn<Masse3Leistung, String>, TableCell<Masse3Leistung, String>>() {
			@Override
			public TableCell<Masse3Leistung, String> call(TableColumn<Masse3Leistung, String> tableColumn)
			{
				final TableCell<Masse3Leistung, String> cell = new EditCell<>(new DefaultStringConverter())
				{
					@Override
					public void updateItem(String item, boolean empty)
					{
						super.updateItem(item, empty);
						Position3CellUtil.updateTooltip(this);
						// Cells are reused for other rows, so the highlight classes from a
						// previous row must be removed before they are reapplied.
						this.getStyleClass().remove("zwischensummeCell");
						this.getStyleClass().remove("massenReferenzCell");
						// Set Background for cell with Zwischensumme Type or Massenreferenz
						if (getTableRow() != null)
						{
							int row = getTableRow().getIndex();
							ObservableList<Masse3Leistung> obsLVAs = getTableView().getItems();
							if (obsLVAs != null && indexExists(obsLVAs, row))
							{
								Masse3Leistung lva = getTableView().getItems().get(row);
								if (lva != null) {
									// A row can be both a subtotal and a quantity reference; then
									// both classes are added.
									if (lva.isZwischensumme())
										this.getStyleClass().add("zwischensummeCell");
									if (lva.isMassenReferenz())
										this.getStyleClass().add("massenReferenzCell");
								}
							}
						}
					}
				};
				cell.textTruncatedProperty().addListener((observableValue, from, to) -> {
					Position3CellUtil.updateTooltip(cell);
				});
				return cell;
			}
		});
        // The formula column uses an EditCell, but because the column is not editable, its cells
        // never enter edit mode.
        colFormel.setEditable(false);
		colErgebnis.setCellValueFactory(cellData -> _lambda$initialize$116(cellData));
        colErgebnis.setEditable(false);
		colMasseBetrag.setCellValueFactory(cellData -> _lambda$initialize$117(cellData));
		colMasseBetrag.setCellFactory(column -> _lambda$initialize$118(column));
        colMasseBetrag.setEditable(false);
		// No extractor here, unlike detailData. Editing a property of a row does not by itself
		// fire a list change.
		detailDataMassen = FXCollections.observableArrayList();
		tblMasse.getVisibleLeafColumns().addListener((ListChangeListener<TableColumn<Masse3Leistung, ?>>) change -> {
			reloadTableMasseWidthChange();
			updateToolTip();
		});
    	tblMasse.widthProperty().addListener(
    			(observable, oldValue, newValue) -> _lambda$initialize$120(observable, oldValue, newValue));
		tblMasse.setRowFactory(tblMasseRowFactory);
		SortedList<Masse3Leistung> sortedListMassen = new SortedList<>(detailDataMassen);
	    tblMasse.setItems(sortedListMassen);
		// Unlike the positions table, this sorted list follows the table's comparator, so its
		// order is whatever tblMasse's sort order yields.
		sortedListMassen.comparatorProperty().bind(tblMasse.comparatorProperty());
	    tblMasse.setEditable(true);
		tblMasse.setTableMenuButtonVisible(true);
		tblMasse.getStylesheets().add("styles/treeTableView.css");
		// The sums for the selected quantities are recomputed on every selection change.
		tblMasse.getSelectionModel().getSelectedItems().addListener((ListChangeListener<Masse3Leistung>) change -> updateSumMasseSelection());

		// Keeps the totals in step with the amount of the root position.
		getLeistungRoot().betragProperty().addListener(
				(observable, oldValue, newValue) -> _lambda$initialize$122(observable, oldValue, newValue));
		// Initialises the sum fields before any amount change has been reported.
		updateSums(BigDecimal.ZERO);
	}
}
