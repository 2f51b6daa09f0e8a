package eu.beltelix.myava.ausschreibung;

import eu.beltelix.myava.AbstractPositionLayoutController;
import eu.beltelix.myava.DialogUtil;
import eu.beltelix.myava.MassenUpdatable;
import eu.beltelix.myava.RichtpreisAddable;
import eu.beltelix.myava.beans.Leistung3;
import eu.beltelix.myava.beans.Richtpreis3;
import eu.beltelix.myava.javafx.Cleanable;
import eu.beltelix.myava.javafx.util.TableUtil;
import eu.beltelix.myava.javafx.util.table.TableFilter2;
import eu.beltelix.myava.project._2017.Gruppe;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.project._2017.PositionGruppe;
import eu.beltelix.myava.project._2017.RichtpreisPosition;
import eu.beltelix.myava.resource.LanguageResourceBundle;
import eu.beltelix.myava.util.MassenUtil;
import eu.beltelix.myava.util.PositionUtil;
import eu.beltelix.myava.util.RichtpreisUtil;
import eu.beltelix.myava.util.StringUtil;
import eu.beltelix.myava.util.cache.ProjectCache;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;
import javafx.util.Pair;

public class LeistungLayout3Controller extends AbstractPositionLayoutController<Leistung3> implements Initializable, Cleanable, RichtpreisAddable, MassenUpdatable {

	/**
	 * Entry shown when choosing a new parent: composed id plus short description in the current
	 * language. Leaves get a marker that depends on whether a unit price is set.
	 */
	final static class CodexName {
		final Leistung3 l3;
		final String idComposed;
		public CodexName(Leistung3 l3) {
			this.l3 = l3;
			this.idComposed = l3.getIdComposed();
		}
		public String toString() {
			String desc;
			if (LanguageResourceBundle.getLocalee() == Locale.ITALY)
				desc = l3.getDescriptionShortIt();
			else
				desc = l3.getDescriptionShortDe();

			if (desc != null && !desc.isEmpty()) {
				// Descriptions over 100 characters are cut. A 150-character text becomes its first
				// 100 characters plus "...".
				int newLen = Math.min(100, desc.length());
				if (newLen != desc.length()) {
					desc = desc.substring(0, newLen) + "...";
				}
			}

			// A null description leaves just the id. An empty one leaves the id with a trailing
			// space.
			String s = idComposed + (desc == null ? "" : " " + desc);
			if (l3.isLeaf())
				if (l3.getEinheitspreis() != null)
					s += " (\u20AC)";
				else
					s += " (\uD83C\uDF41)";

			return s;
		}
	}

	@Override
	public void add(String parentId, RichtpreisPosition parent, RichtpreisPosition rp, Options options) {
		add(parentId, parent, rp, options, false);
	}

	/**
	 * With useCurrentGroups and exactly one selected row, its type, work category and group values
	 * are copied onto the new position.
	 */
	public Leistung3 add(String parentId, RichtpreisPosition parent, RichtpreisPosition rp, Options options, boolean onlyIfChildDoesNotExists) {
		LeistungPosition l = RichtpreisUtil.toLeistungPosition(rp);

		// Get the groups of one selected Leistung and add them
		if (options != null && options.useCurrentGroups()) {
			ObservableList<Leistung3> sel = tblLeistungsverzeichnis.getSelectionModel().getSelectedItems();
			if (sel != null && sel.size() == 1) {
				Leistung3 l3 = sel.getFirst();
				if (l3.getTyp() != null) {
					l.setTyp(l3.getTyp());
				}
				if (l3.getArbeitskategorie() != null) {
					l.setArbeitskategorie(l3.getArbeitskategorie());
				}
				for (Gruppe gr : projectCache.getInformation().getGruppe()) {
					String gruppe = l3.getGruppe(gr.getId());
					if (gruppe != null && !gruppe.isEmpty()) {
						PositionGruppe lg = new PositionGruppe();
						lg.setRef(gr.getId());
						String wertRef = null;
						for (Gruppe.Wert w : gr.getWert()) {
							// A group value is matched by name to a Wert id. The last match wins,
							// and a value with no matching Wert is left out.
							if (gruppe.equals(w.getName())) {
								wertRef = w.getId();
							}
						}
						if (wertRef != null) {
							lg.setWertRef(wertRef);
							l.getGruppe().add(lg);
						}
					}
				}
			}
		}
		return addEntry(parentId, l, onlyIfChildDoesNotExists);
	}

	/**
	 * The children are copied and then detached from l before l is added, so each child goes in
	 * through addEntry and its own duplicate checks. If l itself was not added, its children fall
	 * back to the root, where adding is forced.
	 */
	public void addEntryWithChildren(String parentId, LeistungPosition l) {
		Leistung3 l3Added = null;
		if (parentId == null || parentId.isEmpty()) {
			l3Added = addEntry(getLeistungRoot(), l, false, true);
		} else {
			l3Added = addEntry(parentId, l);
		}

		if (!l.getLeistung().isEmpty()) {
			List<LeistungPosition> children = new ArrayList<>(l.getLeistung());
			l.getLeistung().clear();

			for (LeistungPosition lChild : children) {
				addEntryWithChildren(l3Added == null ? null : l3Added.getIdComposed(), lChild);
			}
		}
	}

	public Leistung3 addEntry(String parentId, LeistungPosition l) {
		return addEntry(parentId, l, false);
	}

	/**
	 * A null or empty parentId means the root. An id that findLeistung cannot resolve adds nothing
	 * and returns null.
	 */
	public Leistung3 addEntry(String parentId, LeistungPosition l, boolean onlyIfChildDoesNotExists) {
		LOGGER.info("Find Item for: " + parentId);
		Leistung3 parent;
		if (parentId == null || parentId.isEmpty()) {
			parent = getLeistungRoot();
		} else {
			parent = findLeistung(parentId);
		}
		if (parent != null) {
			return addEntry(parent, l, onlyIfChildDoesNotExists);
		}
		return null;
	}

	/**
	 * Compares ids through StringUtil.compare. A null parent counts as having no such child.
	 */
	private boolean childDoesNotExist(LeistungPosition parent, String childId) {
		if (parent != null) {
			for (LeistungPosition lp : parent.getLeistung()) {
				if (StringUtil.compare(lp.getId(), childId) == 0) {
					return false;
				}
			}
		}
		return true;
	}

	public Leistung3 addEntry(Leistung3 parent, LeistungPosition l, boolean onlyIfChildDoesNotExists) {
		return addEntry(parent, l, onlyIfChildDoesNotExists, false);
	}

	/**
	 * Adding is refused when a child with the same id already exists under parent, with these
	 * exceptions. If the existing one is a leaf below a non-root parent, the new entry is added
	 * anyway. Otherwise it is added only when forced or when both the existing and the new entry
	 * are leaves. At the root the existing entry is looked up in leistungen, not in a parent's
	 * children.
	 */
	public Leistung3 addEntry(Leistung3 parent, LeistungPosition l, boolean onlyIfChildDoesNotExists, boolean forceAddingIt) {
		Leistung3 l3Added = null;

		if (parent != null) {
			LeistungPosition prev;
			if (parent == getLeistungRoot()) {
				prev = getChildEntry(leistungen, l);
			} else {
				prev = getChildEntry(parent.l.getLeistung(), l);
			}

			if (prev == null) {
				if (onlyIfChildDoesNotExists) {
					if (childDoesNotExist(parent.l, l.getId())) {
						l3Added = addPositionToParent(parent, l);
					}
				} else {
					l3Added = addPositionToParent(parent, l);
				}
			} else {
				// Currently, one entry with same id exists.
				// There are only two possibilities:
				// 1) The existing one is a leaf -> then it allways make sense to add the new one (folder position)
				// 2) The new one is a leaf -> only add it, if the existing one already exists as leaf -> otherwise, don't add it (because the existing one is the "sub tree")
				if (prev.getLeistung().isEmpty() && parent != getLeistungRoot()) {
					if (onlyIfChildDoesNotExists) {
						if (childDoesNotExist(parent.l, l.getId())) {
							l3Added = addPositionToParent(parent, l);
						}
					} else {
						l3Added = addPositionToParent(parent, l);
					}
				} else {
					boolean prevLeaf = prev.getLeistung().isEmpty();
					boolean newLeaf = l.getLeistung().isEmpty();
					if (forceAddingIt || (prevLeaf && newLeaf)) {
						// Both are leaves -> add it
						l3Added = addPositionToParent(parent, l);
					}
				}
			}
		}

		if (l3Added != null) {
			int index = tableFilter.getFilteredList().indexOf(l3Added);
			TableUtil.scrollTo(tblLeistungsverzeichnis, index);
			// The row is marked as new for 2000 ms. Then the flag is cleared and the table
			// refreshed so the marking goes away.
			l3Added.recentlyAdded = true;

			Timer myTimer = new Timer();
			Leistung3 finalL3Added = l3Added;
			myTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					finalL3Added.recentlyAdded = false;
					tblLeistungsverzeichnis.refresh();
				}
			}, 2000);
		}

		return l3Added;
	}

	/**
	 * The selection picks the parent. A row one level above thisLevel becomes the parent. A row at
	 * thisLevel gives its own parent, and the row is returned as the reference entry. For level 2
	 * with a single top entry, the first table row is used. Otherwise an information dialog is
	 * shown and both values are null. The pair itself is never null.
	 */
	protected Pair<LeistungPosition, Leistung3> getSelectedParent(int thisLevel) {
		LeistungPosition selected = null;
		Leistung3 parent = null;

		ObservableList<Leistung3> selectedItems = tblLeistungsverzeichnis.getSelectionModel().getSelectedItems();

		if (selectedItems.size() == 1 && selectedItems.getFirst().getLevel() == thisLevel -1) {
			parent = selectedItems.getFirst();
		} else if (selectedItems.size() == 1 && selectedItems.getFirst().getLevel() == thisLevel) {
			Leistung3 rp3ToInsert = selectedItems.getFirst();
			selected = rp3ToInsert.l;
			if (rp3ToInsert.getParent() instanceof Leistung3) {
				parent = (Leistung3) rp3ToInsert.getParent();
			}
		} else if (thisLevel == 2 && leistungen.size() == 1 && !tblLeistungsverzeichnis.getItems().isEmpty()) {
			parent = tblLeistungsverzeichnis.getItems().getFirst();
		} else {
			DialogUtil.showInformationDialog(
					resourceBundleHelper.getResourceString("dlg.positionEinfuegen.title"),
					resourceBundleHelper.getResourceString("dlg.positionEinfuegen.headerText"),
					resourceBundleHelper.getResourceString("dlg.positionEinfuegen.contentText"),
					owner
			);
		}

		return new Pair<>(selected, parent);
	}

	@FXML
	protected void handleButtonKategorie() {
		try {
			LOGGER.info("handleButtonKategorie");
			int thisLevel = 1;
			LeistungPosition selected = null;

			ObservableList<Leistung3> selectedItems = tblLeistungsverzeichnis.getSelectionModel().getSelectedItems();

			if (selectedItems.size() == 1 && selectedItems.getFirst().getLevel() == thisLevel) {
				selected = selectedItems.getFirst().l;
			}
			// Level 1 entries always go directly under the root. A selected level 1 row is only
			// passed as the reference entry.
			addEntry(getLeistungRoot(), createLeistung(null, selected, thisLevel), false);
		} catch (Exception e) {
			DialogUtil.showAlertDialog(e, owner);
		}
	}

	@FXML
	protected void handleButtonUnterkategorie() {
		try {
			LOGGER.info("handleButtonUnterkategorie");
			int thisLevel = 2;

			Pair<LeistungPosition, Leistung3> selectedParent = getSelectedParent(thisLevel);
			if (selectedParent != null && selectedParent.getValue() != null)
				addEntry(selectedParent.getValue(), createLeistung(selectedParent.getValue().l, selectedParent.getKey(), thisLevel), false);
		} catch (Exception e) {
			DialogUtil.showAlertDialog(e, owner);
		}
	}

	@FXML
	protected void handleButtonHauptposition() {
		try {
			LOGGER.info("handleButtonHauptposition");
			int thisLevel = 3;

			Pair<LeistungPosition, Leistung3> selectedParent = getSelectedParent(thisLevel);
			if (selectedParent != null && selectedParent.getValue() != null)
				addEntry(selectedParent.getValue(), createLeistung(selectedParent.getValue().l, selectedParent.getKey(), thisLevel), false);
		} catch (Exception e) {
			DialogUtil.showAlertDialog(e, owner);
		}
	}

	@FXML
	protected void handleButtonPosition() {
		try {
			LOGGER.info("handleButtonPosition");
			int thisLevel = 4;

			Pair<LeistungPosition, Leistung3> selectedParent = getSelectedParent(thisLevel);
			if (selectedParent != null && selectedParent.getValue() != null)
				addEntry(selectedParent.getValue(), createLeistung(selectedParent.getValue().l, selectedParent.getKey(), thisLevel), false);
		} catch (Exception e) {
			DialogUtil.showAlertDialog(e, owner);
		}
	}

	@FXML
	protected void handleButtonUnterposition() {
		try {
			LOGGER.info("handleButtonUnterposition");
			int thisLevel = 5;

			Pair<LeistungPosition, Leistung3> selectedParent = getSelectedParent(thisLevel);
			if (selectedParent != null && selectedParent.getValue() != null)
				addEntry(selectedParent.getValue(), createLeistung(selectedParent.getValue().l, selectedParent.getKey(), thisLevel), false);
		} catch (Exception e) {
			DialogUtil.showAlertDialog(e, owner);
		}
	}

	@FXML
	protected void handleButtonPreisposition() {
		try {
			LOGGER.info("handleButtonPreisposition");

			RichtpreisPosition rp = new RichtpreisPosition();
			// "01.01.01" is used when not exactly one row is selected.
			rp.setId(getInitialKodex("01.01.01"));
			rp.setNeupreis(Boolean.TRUE);
			handleAddPreisposition(rp, null);
		} catch (Exception e) {
			DialogUtil.showAlertDialog(e, owner);
		}
	}

	/**
	 * With exactly one row selected, the next free id among its siblings is proposed and prefixed
	 * with the parent's composed id. For example, a parent "01.02" gives "01.02.<next>". Otherwise
	 * def is returned unchanged.
	 */
	String getInitialKodex(String def) {
		ObservableList<Leistung3> selectedItems = tblLeistungsverzeichnis.getSelectionModel().getSelectedItems();
		String initialId = def;

		if (selectedItems.size() == 1) {
			Leistung3 l3 = selectedItems.getFirst();
			int level = l3.getLevel();
			LeistungPosition parent = null;
			String idPrefix = null;
			if (l3.getParent() instanceof Leistung3 l3Parent) {
				idPrefix = l3Parent.getIdComposed();
				parent = l3Parent.l;
			}
			List<String> ssiblings = getListOfSiblings(parent);
			initialId = PositionUtil.getNextId(ssiblings, l3.getId(), level);
			if (idPrefix != null && !idPrefix.trim().isEmpty())
				initialId = idPrefix + "." + initialId;
		}

		return initialId;
	}

	/**
	 * After OK, an id like "01. 02..03" is split on dots and blank parts are dropped, giving 01,
	 * 02 and 03. Missing groups 01 and 01.02 are created only if no such child exists. rp is then
	 * renamed to "03" and added under "01.02".
	 */
	void handleAddPreisposition(RichtpreisPosition rp, List<Masse> massen) throws IOException {
		Dialog<ButtonType> dialog = new Dialog<ButtonType>();
		dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
		ResourceBundle resourceBundleDetails = ResourceBundle.getBundle("eu/beltelix/myava/ausschreibung/LeistungDetailsLayout");
		final FXMLLoader fxmlLoaderDetails = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/ausschreibung/LeistungDetailsLayout.fxml"), resourceBundleDetails);
		Node nodeDetails = fxmlLoaderDetails.load();
		LeistungDetailsLayoutController layoutControllerDetails = fxmlLoaderDetails.getController();

		ResourceBundle resourceBundleText = ResourceBundle.getBundle("eu/beltelix/myava/ausschreibung/LeistungTextLayout");
		final FXMLLoader fxmlLoaderText = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/ausschreibung/LeistungTextLayout.fxml"), resourceBundleText);
		Node nodeText = fxmlLoaderText.load();
		LeistungTextLayoutController layoutControllerText = fxmlLoaderText.getController();

		BorderPane bp = new BorderPane();
		bp.setTop(nodeDetails);

		VBox vbox = new VBox();
		vbox.setPadding(new Insets(10, 10, 0, 10));
		vbox.getChildren().add(nodeText);
		bp.setCenter(vbox);

		CheckBox checkBoxMassen = new CheckBox();
		if (massen != null && !massen.isEmpty()) {
			BigDecimal bdMasse = MassenUtil.getMasse(massen, projectCache);
			if (bdMasse != null) {
				VBox vboxMassen = new VBox();
				vboxMassen.setPadding(new Insets(10, 10, 0, 10));
				checkBoxMassen.setText(resourceBundleHelper.getResourceString("lbl.mitMassen") + ": " + bdMasse.toPlainString());
				checkBoxMassen.setSelected(true);
				vboxMassen.getChildren().add(checkBoxMassen);
				bp.setBottom(vboxMassen);
			}
		}

		Richtpreis3 p3 = new Richtpreis3(null, rp);

		layoutControllerDetails.setForbiddenChars(null);
		layoutControllerDetails.updateDetails(p3, null, false, null);
		layoutControllerText.updateText(p3, false);

		dialog.getDialogPane().setContent(bp);

		// Deferred so the focus request runs after the dialog content has been laid out.
		Platform.runLater(() -> {
			if (layoutControllerDetails.kodexEditor != null)
				layoutControllerDetails.kodexEditor.requestFocus();
		});

		if (owner != null)
			dialog.initOwner(owner);

		Optional<ButtonType> result = dialog.showAndWait();
		result.ifPresent(buttonType -> {
			if (ButtonType.OK == buttonType || ButtonType.APPLY == buttonType) {
				// ... user chose OK
				if (rp.getId() != null && !rp.getId().trim().isEmpty()) {
					String composedId = rp.getId().trim();
					String[] ids = composedId.split(Pattern.quote("."));
					List<String> lids = new ArrayList<>();
					for (String id : ids) {
						id = id.trim();
						if (!id.isEmpty())
							lids.add(id);
					}

					String parentId = null;
					RichtpreisPosition parent = null;
					for (int i = 0; i < lids.size() - 1; i++) {
						String id = lids.get(i);
						RichtpreisPosition rpi = new RichtpreisPosition();
						rpi.setId(id);
						rpi.setNeupreis(Boolean.TRUE);

						add(parentId, parent, rpi, new RichtpreisAddable.Options(), true);
						parent = rpi;
						parentId = parentId == null ? id : parentId + "." + id;
					}
					rp.setId(lids.getLast());
					Leistung3 l3 = add(parentId, parent, rp, new Options(), false);
					// checkBoxMassen starts unselected and is only shown when a total could be
					// computed, so quantities are attached only when the box was shown and left
					// ticked.
					if (l3 != null && checkBoxMassen.isSelected()) {
						if (massen != null)
							l3.l.getMasse().addAll(massen);
						l3.updateBetrag();
					}
				}
			}
		});
	}

	/**
	 * Adds a child one level below the single selected row. With no or several rows selected,
	 * nothing happens and no dialog is shown.
	 */
	protected void handleButtonSub() {
		LOGGER.info("handleButtonSub");
		ObservableList<Leistung3> selectedItems = tblLeistungsverzeichnis.getSelectionModel().getSelectedItems();
		if (selectedItems.size() == 1) {
			Leistung3 parent = selectedItems.getFirst();
			int thisLevel = parent.getLevel()+1;
			addEntry(parent, createLeistung(parent.l, null, thisLevel), false);
		}
	}

	/**
	 * Offers every entry except the ones being moved and their descendants, so nothing can be
	 * moved under itself.
	 */
	List<CodexName> getPossibleNewParents(List<String> composedIdsToMove) {
		List<CodexName> newParents = new ArrayList<>();
		for (Leistung3 l3 : detailData) {
			CodexName cn = new CodexName(l3);

			// Now remove all codes that comes from the selected detail entry that should be moved
			boolean inSubHierarchy = false;
			for (String composedIdToMove : composedIdsToMove) {
				// The "." suffix keeps a move of "01.1" from also excluding "01.10".
				if (cn.idComposed.equals(composedIdToMove) || cn.idComposed.startsWith(composedIdToMove + ".")) {
					inSubHierarchy = true;
					break;
				}
			}

			if (!inSubHierarchy)
				newParents.add(cn);
		}

		// Sorting is plain string order, so "01.10" comes before "01.2".
		newParents.sort((a, b) -> {
			if (a != null && b != null) {
				return a.idComposed.compareTo(b.idComposed);
			}
			return 0;
		});
		return newParents;
	}

	private static final Logger LOGGER = Logger.getLogger(LeistungLayout3Controller.class.getName());

	protected Window owner;

	ProjectCache projectCache;

	List<LeistungPosition> leistungen;

	@FXML
    TableView<Leistung3> tblLeistungsverzeichnis;
    ObservableList<Leistung3> detailData = FXCollections.observableArrayList();

    TableFilter2<Leistung3> tableFilter;
}
