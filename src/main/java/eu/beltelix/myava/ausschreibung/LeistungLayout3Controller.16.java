package eu.beltelix.myava.ausschreibung;

import eu.beltelix.myava.AbstractPositionLayoutController;
import eu.beltelix.myava.MassenUpdatable;
import eu.beltelix.myava.RichtpreisAddable;
import eu.beltelix.myava.beans.Leistung3;
import eu.beltelix.myava.beans.Masse3Leistung;
import eu.beltelix.myava.beans.Teilabschnitt;
import eu.beltelix.myava.javafx.BlockedAutoShowComboBoxTableCell;
import eu.beltelix.myava.javafx.Cleanable;
import eu.beltelix.myava.javafx.EditCell;
import eu.beltelix.myava.javafx.util.converter.MyBigDecimalStringConverter;
import eu.beltelix.myava.javafx.util.converter.NumberToFormat;
import eu.beltelix.myava.project._2017.Gruppe;
import eu.beltelix.myava.project._2017.LeistungTyp;
import eu.beltelix.myava.util.cache.ProjectCache;
import java.math.BigDecimal;
import java.util.logging.Logger;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Tab;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.Toggle;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.util.converter.DefaultStringConverter;

/**
 * Controller for the Leistung3 table layout. The FXML handlers only forward to the handle and
 * update methods of the base class, and the static value methods bind table columns to bean
 * properties. Cell classes are reused across rows, so every updateItem below resets the text and
 * style it sets.
 */
public class LeistungLayout3Controller extends AbstractPositionLayoutController<Leistung3>
        implements Initializable, Cleanable, RichtpreisAddable, MassenUpdatable {

	private static final Logger LOGGER = Logger.getLogger(LeistungLayout3Controller.class.getName());

	@FXML
	TableView<Leistung3> tblLeistungsverzeichnis;
	@FXML
	Tab tabEinheitspreisBerechnung, tabPreisanalyse, tabPreiserhebung;

	/**
	 * Keyed by row index. The Teilabschnitt cells only check whether a key holds a non-null value,
	 * so a row mapped to false counts the same as one mapped to true.
	 */
	final ObservableMap<Integer, Boolean> editableBlocked = FXCollections.observableHashMap();

	private void onLeistungTypAction(LeistungTyp lt, ActionEvent event) {
		updateTyp(lt);
		// After the type change the details are rebuilt for the current selection. The selected
		// item may be null, which updateDetails accepts, as onSelectionChanged shows.
		if (tblLeistungsverzeichnis.getSelectionModel().selectedItemProperty() != null)
			updateDetails(tblLeistungsverzeichnis.getSelectionModel().selectedItemProperty().get());
	}

	private void onSternchenAusAction(ActionEvent event) {
		handleSetSternchenposition(false);
	}

	private void onSternchenAnAction(ActionEvent event) {
		handleSetSternchenposition(true);
	}

	private void onButtonUpAction(ActionEvent event) {
		handleButtonUp();
	}

	private void onButtonDownAction(ActionEvent event) {
		handleButtonDown();
	}

	private void onButtonSubAction(ActionEvent event) {
		handleButtonSub();
	}

	private void onButtonDuplicateAction(ActionEvent event) {
		handleButtonDuplicate();
	}

	private void onButtonSearchAction(ActionEvent event) {
		handleButtonSearch();
	}

	private void onButtonDeleteWithoutCopyAction(ActionEvent event) {
		handleButtonDelete(false);
	}

	private void onButtonPasteAsAction(ActionEvent event) {
		handleButtonPasteAs();
	}

	private void onButtonPasteAction(ActionEvent event) {
		handleButtonPaste();
	}

	private void onButtonCopyMassenAction(ActionEvent event) {
		handleButtonCopy(true);
	}

	private void onButtonCopyAction(ActionEvent event) {
		handleButtonCopy(false);
	}

	private void onButtonDeleteWithCopyAction(ActionEvent event) {
		handleButtonDelete(true);
	}

	private void onButtonUserdefinedNrsAction(ActionEvent event) {
		handleButtonUserdefinedNrs();
	}

	private static void onTeilabschnittEdited(TableColumn.CellEditEvent t) {
		Teilabschnitt newT = (Teilabschnitt) t.getNewValue();
		ObservableList<Masse3Leistung> items = t.getTableView().getItems();
		TablePosition<Masse3Leistung, Teilabschnitt> tablePosition = t.getTablePosition();
		// The row index comes from the edit event's own table. The items there must be
		// Masse3Leistung, or the cast fails.
		Masse3Leistung fieldRow = (Masse3Leistung) items.get(tablePosition.getRow());
		fieldRow.setTeilabschnitt(newT);
	}

	private TableCell createTeilabschnittCell(ObservableList teilabschnitte, TableColumn column) {
		// The empty body creates an anonymous subclass of the cell.
		return new BlockedAutoShowComboBoxTableCell<Masse3Leistung, Teilabschnitt>(
				i -> Bindings.valueAt(editableBlocked, i).isNull(), Teilabschnitt.getTeilabschnittConverter(teilabschnitte),
				teilabschnitte) {
		};
	}

	private static ObservableValue gruppeValue(Gruppe g, TableColumn.CellDataFeatures param) {
		// Each Gruppe has its own column, bound to the property stored under the group's id.
		return ((Leistung3) param.getValue()).gruppeProperty(g.getId());
	}

	private TableCell createEditCell(TableColumn column) {
		return new EditCell<Leistung3, String>(new DefaultStringConverter(), true) {
			@Override
			public void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				// Both classes are removed first, because a reused cell would otherwise keep the
				// style of the row it showed before.
				getStyleClass().remove("warningCell");
				getStyleClass().remove("inputCell");
				if (getTableRow() != null) {
					int row = getTableRow().getIndex();
					ObservableList<Leistung3> obsLVAs = getTableView().getItems();
					// TableView also renders filler rows past the end of the items, so the row
					// index is checked before get to avoid an IndexOutOfBoundsException.
					if (obsLVAs != null && indexExists(obsLVAs, row)) {
						Leistung3 lva = getTableView().getItems().get(row);
						// Only rows that have a Masse get either style. A null or empty string
						// counts as missing input and shows the warning style.
						if (lva != null && lva.getMasse() != null)
							if (item != null && !empty && !item.isEmpty()) {
								setText(item);
								getStyleClass().add("inputCell");
							} else {
								setText(null);
								getStyleClass().add("warningCell");
							}
					}
				}
			}
		};
	}

	private TableCell createMassenPrecisionCell(ProjectCache.Precision precision, TableColumn column) {
		// The number of decimal places for parsing and display comes from the project precision
		// passed in.
		return new EditCell<Masse3Leistung, BigDecimal>(new MyBigDecimalStringConverter(precision.precision)) {
			@Override
			protected void updateItem(BigDecimal item, boolean empty) {
				super.updateItem(item, empty);
				// A row can be both a Zwischensumme and a Massenreferenz. In that case both
				// classes are added.
				getStyleClass().remove("zwischensummeCell");
				getStyleClass().remove("massenReferenzCell");
				if (getTableRow() != null) {
					int row = getTableRow().getIndex();
					ObservableList<Masse3Leistung> obsLVAs = getTableView().getItems();
					if (obsLVAs != null && indexExists(obsLVAs, row)) {
						Masse3Leistung lva = getTableView().getItems().get(row);
						if (lva != null) {
							if (lva.isZwischensumme())
								getStyleClass().add("zwischensummeCell");
							if (lva.isMassenReferenz())
								getStyleClass().add("massenReferenzCell");
						}
					}
				}
			}
		};
	}

	/**
	 * The flags are captured when the listener is created, and the old and new values are not
	 * read. Property sheets and Preisanalyse use fDoViewOnly, while Einheitspreis and
	 * Preiserhebung use doViewOnly.
	 */
	private void onViewOnlyChanged(Leistung3 l3, boolean fDoViewOnly, boolean doViewOnly, ObservableValue observable,
	        Boolean oldValue, Boolean newValue) {
		updatePropertySheets(l3, fDoViewOnly);
		updateEinheitspreisBerechnungTab(l3, doViewOnly);
		updatePreisanalyseTab(l3, fDoViewOnly);
		updatePreiserhebungTab(l3, doViewOnly);
	}

	private void onTabSelectionChanged(Leistung3 l3, boolean fDoViewOnly, boolean doViewOnly, ObservableValue ov, Tab tOld,
	        Tab tNew) {
		LOGGER.info("Tab Selection changed from " + tOld + " --> " + tNew);
		// Only leaving one of the three detail tabs triggers a refresh. Switching between any
		// other tabs does nothing here.
		if (tOld == tabEinheitspreisBerechnung || tOld == tabPreisanalyse || tOld == tabPreiserhebung) {
			updatePropertySheets(l3, fDoViewOnly);
			// The Einheitspreis tab is refreshed unless it is the tab being left.
			if (tOld != tabEinheitspreisBerechnung)
				updateEinheitspreisBerechnungTab(l3, doViewOnly);
		}
	}

	private void onSoaArbeitskategorieAction(String ak, ActionEvent event) {
		updateArbeitskategorie(ak);
		if (tblLeistungsverzeichnis.getSelectionModel().selectedItemProperty() != null)
			updateDetails(tblLeistungsverzeichnis.getSelectionModel().selectedItemProperty().get());
	}

	private void onGruppeWertAction(Gruppe g, Gruppe.Wert w, ActionEvent event) {
		updateGruppe(g, w.getName());
		if (tblLeistungsverzeichnis.getSelectionModel().selectedItemProperty() != null)
			updateDetails(tblLeistungsverzeichnis.getSelectionModel().selectedItemProperty().get());
	}

	private void onGruppeClearAction(Gruppe g, ActionEvent event) {
		// An empty name clears the group value for the selection.
		updateGruppe(g, "");
		if (tblLeistungsverzeichnis.getSelectionModel().selectedItemProperty() != null)
			updateDetails(tblLeistungsverzeichnis.getSelectionModel().selectedItemProperty().get());
	}

	private void onSumChanged(ObservableValue observable, BigDecimal oldValue, BigDecimal newValue) {
		updateSums(newValue);
	}

	private void onMasseWidthChanged(ObservableValue observable, Number oldValue, Number newValue) {
		handleTableMasseWidthChange(newValue);
	}

	@SuppressWarnings("unchecked")
	private TableCell createMasseBetragCell(TableColumn column) {
		return new TableCell<Masse3Leistung, BigDecimal>() {
			@Override
			protected void updateItem(BigDecimal item, boolean empty) {
				super.updateItem(item, empty);
				if (item != null && empty == false) {
					// Amounts are formatted with two decimals and a euro suffix. Null or empty
					// cells show no text.
					setText(NumberToFormat.format2(item) + " €");
				} else {
					setText(null);
				}
				// The style is reset after the text is set, so rows with a null Betrag still show
				// subtotal and reference styling.
				getStyleClass().remove("zwischensummeCell");
				getStyleClass().remove("massenReferenzCell");
				if (getTableRow() != null) {
					int row = getTableRow().getIndex();
					ObservableList<Masse3Leistung> obsLVAs = getTableView().getItems();
					if (obsLVAs != null && indexExists(obsLVAs, row)) {
						Masse3Leistung lva = getTableView().getItems().get(row);
						if (lva != null) {
							if (lva.isZwischensumme())
								getStyleClass().add("zwischensummeCell");
							if (lva.isMassenReferenz())
								getStyleClass().add("massenReferenzCell");
						}
					}
				}
			}
		};
	}

	private static ObservableValue betragValue(TableColumn.CellDataFeatures param) {
		return ((Masse3Leistung) param.getValue()).betragProperty();
	}

	private static ObservableValue ergebnisValue(TableColumn.CellDataFeatures param) {
		return ((Masse3Leistung) param.getValue()).ergebnisProperty();
	}

	private static ObservableValue formelValue(TableColumn.CellDataFeatures param) {
		return ((Masse3Leistung) param.getValue()).formelProperty();
	}

	private static ObservableValue fValue(TableColumn.CellDataFeatures param) {
		return ((Masse3Leistung) param.getValue()).fProperty();
	}

	private static ObservableValue eValue(TableColumn.CellDataFeatures param) {
		return ((Masse3Leistung) param.getValue()).eProperty();
	}

	private static ObservableValue dValue(TableColumn.CellDataFeatures param) {
		return ((Masse3Leistung) param.getValue()).dProperty();
	}

	private static ObservableValue cValue(TableColumn.CellDataFeatures param) {
		return ((Masse3Leistung) param.getValue()).cProperty();
	}

	private static ObservableValue bValue(TableColumn.CellDataFeatures param) {
		return ((Masse3Leistung) param.getValue()).bProperty();
	}

	private static ObservableValue aValue(TableColumn.CellDataFeatures param) {
		return ((Masse3Leistung) param.getValue()).aProperty();
	}

	private static ObservableValue massenReferenzValue(TableColumn.CellDataFeatures param) {
		return ((Masse3Leistung) param.getValue()).massenReferenzProperty();
	}

	private static void onBeschreibungItEdited(TableColumn.CellEditEvent t) {
		((Masse3Leistung) t.getTableView().getItems().get(t.getTablePosition().getRow())).setBeschreibungIt((String) t
		        .getNewValue());
	}

	private static ObservableValue beschreibungItValue(TableColumn.CellDataFeatures param) {
		return ((Masse3Leistung) param.getValue()).beschreibungItProperty();
	}

	private static void onBeschreibungDeEdited(TableColumn.CellEditEvent t) {
		((Masse3Leistung) t.getTableView().getItems().get(t.getTablePosition().getRow())).setBeschreibungDe((String) t
		        .getNewValue());
	}

	private static ObservableValue beschreibungDeValue(TableColumn.CellDataFeatures param) {
		return ((Masse3Leistung) param.getValue()).beschreibungDeProperty();
	}

	private static ObservableValue teilabschnittValue(TableColumn.CellDataFeatures param) {
		return ((Masse3Leistung) param.getValue()).teilabschnittProperty();
	}

	private static ObservableValue idValue(TableColumn.CellDataFeatures param) {
		return ((Masse3Leistung) param.getValue()).idProperty();
	}

	private void onSearchAction(ActionEvent event) {
		handleButtonSearch();
	}

	private void onPasteAsAction(ActionEvent event) {
		handleButtonPasteAs();
	}

	private void onPasteAction(ActionEvent event) {
		handleButtonPaste();
	}

	// Swallows primary double clicks so they are not processed further.
	private static void consumeDoubleClick(MouseEvent t) {
		// Single clicks and other mouse buttons are left untouched.
		if (t.getButton() == MouseButton.PRIMARY) {
			if (t.getClickCount() >= 2) {
				t.consume();
			}
		}
	}

	private void onTableLeistungsverzeichnisWidthChanged(ObservableValue observable, Number oldValue, Number newValue) {
		handleTableLeistungsverzeichnisWidthChange(newValue);
	}

	private void onSelectionChanged(ObservableValue observable, Leistung3 oldValue, Leistung3 newValue) {
		// Details are shown only for exactly one selected item. No selection or a multi-selection
		// passes null, which clears the panel. The selection sum is refreshed in every case.
		if (newValue != null && tblLeistungsverzeichnis.getSelectionModel().getSelectedItems().size() == 1)
			updateDetails(newValue);
		else
			updateDetails(null);
		// Runs after updateDetails, whether or not a single item was selected.
		updateSumSelection();
	}

	private void onToggleChanged(ObservableValue ov, Toggle oldToggle, Toggle newToggle) {
		LOGGER.info("Toggle changed to " + newToggle);
		filter();
	}

	private static Observable[] idComposedObservables(Leistung3 l3) {
		// When this is used as a list extractor, only changes to idComposed are reported as
		// updates of the element.
		return new Observable[] { l3.idComposedProperty() };
	}

	private static ObservableValue leafValue(TableColumn.CellDataFeatures param) {
		return ((Leistung3) param.getValue()).leafProperty();
	}

	private static ObservableValue leistungBetragValue(TableColumn.CellDataFeatures param) {
		return ((Leistung3) param.getValue()).betragProperty();
	}

	private static ObservableValue massenReferenzInOutValue(TableColumn.CellDataFeatures param) {
		return ((Leistung3) param.getValue()).massenReferenzInOutProperty();
	}

	private static ObservableValue masseValue(TableColumn.CellDataFeatures param) {
		return ((Leistung3) param.getValue()).masseProperty();
	}

	@SuppressWarnings("unchecked")
	private TableCell createMasseDeltaCell(TableColumn column) {
		return new TableCell<Leistung3, BigDecimal>() {
			@Override
			protected void updateItem(BigDecimal item, boolean empty) {
				super.updateItem(item, empty);
				if (item != null && empty == false) {
					String pfx;
					// Negative values already carry their own minus sign from formatting. Zero and
					// positive values get "+", so -3.5 shows without a prefix and 0 shows as "+"
					// followed by the formatted zero.
					if (item.compareTo(BigDecimal.ZERO) < 0)
						pfx = "";
					else
						pfx = "+";
					setText(pfx + NumberToFormat.format2(item) + " %");
				} else {
					setText(null);
				}
			}
		};
	}

	private static ObservableValue masseDeltaValue(TableColumn.CellDataFeatures param) {
		return ((Leistung3) param.getValue()).masseDeltaProperty();
	}

	private TableCell createEinheitspreisWithDeltaCell(TableColumn column) {
		return new TableCell<Leistung3, BigDecimal>() {
			@Override
			protected void updateItem(BigDecimal item, boolean empty) {
				super.updateItem(item, empty);
				if (item != null && empty == false) {
					setText(NumberToFormat.format2(item) + " €");
				} else {
					setText(null);
				}
			}
		};
	}

	private static ObservableValue einheitspreisWithDeltaValue(TableColumn.CellDataFeatures param) {
		return ((Leistung3) param.getValue()).getEinheitspreisWithDeltaProperty();
	}

	@SuppressWarnings("unchecked")
	private TableCell createEinheitspreisCell(TableColumn column) {
		return new TableCell<Leistung3, BigDecimal>() {
			@Override
			protected void updateItem(BigDecimal item, boolean empty) {
				super.updateItem(item, empty);
				if (item != null && empty == false) {
					setText(NumberToFormat.format2(item) + " €");
				} else {
					setText(null);
				}
			}
		};
	}

	private static ObservableValue einheitspreisValue(TableColumn.CellDataFeatures param) {
		return ((Leistung3) param.getValue()).einheitspreisProperty();
	}

	@SuppressWarnings("unchecked")
	private TableCell createEinheitspreisDeltaCell(TableColumn column) {
		return new TableCell<Leistung3, BigDecimal>() {
			@Override
			protected void updateItem(BigDecimal item, boolean empty) {
				super.updateItem(item, empty);
				if (item != null && empty == false) {
					String pfx;
					// Same sign rule as the Masse delta: zero is shown with "+".
					if (item.compareTo(BigDecimal.ZERO) < 0)
						pfx = "";
					else
						pfx = "+";
					setText(pfx + NumberToFormat.format2(item) + " %");
				} else {
					setText(null);
				}
			}
		};
	}

	private static ObservableValue einheitspreisDeltaValue(TableColumn.CellDataFeatures param) {
		return ((Leistung3) param.getValue()).einheitspreisDeltaProperty();
	}

	private static ObservableValue masseinheitItValue(TableColumn.CellDataFeatures param) {
		return ((Leistung3) param.getValue()).masseinheitItProperty();
	}

	private static ObservableValue masseinheitDeValue(TableColumn.CellDataFeatures param) {
		return ((Leistung3) param.getValue()).masseinheitDeProperty();
	}

	@SuppressWarnings("unchecked")
	private TableCell createBildCell(TableColumn column) {
		return new TableCell<Leistung3, Boolean>() {
			@Override
			protected void updateItem(Boolean item, boolean empty) {
				super.updateItem(item, empty);
				// A null or false flag leaves the cell blank. Only true shows the picture symbol.
				if (item != null && item && !empty) {
					setText("🖼");
				} else {
					setText(null);
				}
			}
		};
	}

	private static ObservableValue bildValue(TableColumn.CellDataFeatures param) {
		return ((Leistung3) param.getValue()).bildProperty();
	}

	private static ObservableValue descriptionShortItValue(TableColumn.CellDataFeatures param) {
		return ((Leistung3) param.getValue()).descriptionShortItProperty();
	}

	private static ObservableValue descriptionShortDeValue(TableColumn.CellDataFeatures param) {
		return ((Leistung3) param.getValue()).descriptionShortDeProperty();
	}

	private static ObservableValue arbeitskategorieValue(TableColumn.CellDataFeatures param) {
		return ((Leistung3) param.getValue()).arbeitskategorieProperty();
	}

	@SuppressWarnings("unchecked")
	private TableCell createTypCell(TableColumn column) {
		return new TableCell<Leistung3, LeistungTyp>() {
			@Override
			protected void updateItem(LeistungTyp item, boolean empty) {
				super.updateItem(item, empty);
				if (item != null && !empty) {
					// Each code is two characters wide. NACH_MASS shows two blanks rather than no
					// text.
					switch (item) {
					case NACH_MASS:
						setText("  ");
						break;
					case PAUSCHAL:
						setText("P ");
						break;
					case SICHERHEIT:
						setText("S ");
						break;
					}
				} else {
					setText(null);
				}
			}
		};
	}

	private static ObservableValue typValue(TableColumn.CellDataFeatures param) {
		return ((Leistung3) param.getValue()).typProperty();
	}

	private static ObservableValue eventualPositionInfoValue(TableColumn.CellDataFeatures param) {
		return ((Leistung3) param.getValue()).eventualPositionInfoProperty();
	}

	private static ObservableValue neupreisInfoValue(TableColumn.CellDataFeatures param) {
		return ((Leistung3) param.getValue()).neupreisInfoProperty();
	}
}
