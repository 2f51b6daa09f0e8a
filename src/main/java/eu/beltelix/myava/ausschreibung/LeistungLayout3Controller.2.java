package eu.beltelix.myava.ausschreibung;

import eu.beltelix.myava.AbstractPositionLayoutController;
import eu.beltelix.myava.DialogUtil;
import eu.beltelix.myava.LeistungSearchStage;
import eu.beltelix.myava.MassenUpdatable;
import eu.beltelix.myava.RichtpreisAddable;
import eu.beltelix.myava.beans.Leistung3;
import eu.beltelix.myava.beans.Masse3Leistung;
import eu.beltelix.myava.beans.Position3View;
import eu.beltelix.myava.javafx.Cleanable;
import eu.beltelix.myava.javafx.util.TableUtil;
import eu.beltelix.myava.javafx.util.table.TableFilter2;
import eu.beltelix.myava.project._2017.Gruppe;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.LeistungTyp;
import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.project._2017.RichtpreisPosition;
import eu.beltelix.myava.serdes.ProjectSerDes;
import eu.beltelix.myava.util.ClipboardUtil;
import eu.beltelix.myava.util.MassenUtil;
import eu.beltelix.myava.util.ProjectUtil;
import eu.beltelix.myava.util.cache.ProjectCache;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TableView;
import javafx.stage.Window;
import org.controlsfx.control.PopOver;

/**
 * Controller for the Leistung table and its Masse table. When viewOnly is set, every handler that
 * changes data does nothing.
 */
public class LeistungLayout3Controller extends AbstractPositionLayoutController<Leistung3> implements Initializable, Cleanable, RichtpreisAddable, MassenUpdatable {

	protected Window owner;
    boolean viewOnly;

    private static final Logger LOGGER = Logger.getLogger(LeistungLayout3Controller.class.getName());
	
	ProjectCache projectCache;
	
	List<LeistungPosition> leistungen;
	
	@FXML
	TableView<Leistung3> tblLeistungsverzeichnis;
	
	ObservableList<Leistung3> detailData = FXCollections.observableArrayList();
	TableFilter2<Leistung3> tableFilter;

	@FXML
	TableView<Masse3Leistung> tblMasse;
	
	@FXML
	Button bMassenReferenz;
	final PopOver massenReferenzPopOver = new PopOver();
	
	LeistungSearchStage<Leistung3> searchStage = null;
	
	/**
	 * Exports the selected Leistungen to the clipboard together with all their ancestors below the
	 * root, so that a paste can rebuild the hierarchy. Each entry keeps the parent id taken from
	 * its composed id.
	 */
	protected void handleButtonCopy(boolean exportMassen) {
		try {			
			ObservableList<Leistung3> selectedItems = tblLeistungsverzeichnis.getSelectionModel().getSelectedItems();

			if (selectedItems != null && !selectedItems.isEmpty()) {
				
				List<ClipboardUtil.ParentIdLeistung> leistungen2Export = new ArrayList<ClipboardUtil.ParentIdLeistung>();
				
				for (Leistung3 l3 : selectedItems) {		
					
					if (l3.getParent() instanceof Leistung3) {
						Leistung3 parent = (Leistung3) l3.getParent();
						// Walks upward until it reaches the root or a parent that is not a
						// Leistung3.
						while (parent != null && parent != getLeistungRoot()) {
							String parentParentId = ClipboardUtil.getParentId(parent.getIdComposed());
							ClipboardUtil.ParentIdLeistung pil = new ClipboardUtil.ParentIdLeistung(parentParentId, parent.l);
							// Skips an ancestor that another selected item has already collected,
							// as judged by ParentIdLeistung equality.
							if (!leistungen2Export.contains(pil)) {
								leistungen2Export.add(pil);
							}
							if (parent.getParent() instanceof Leistung3) {
								parent = (Leistung3) parent.getParent();
							} else {
								parent = null;
							}
						}
					}
					
					LeistungPosition l = l3.l;

					String parentId = ClipboardUtil.getParentId(l3.getIdComposed());
					ClipboardUtil.ParentIdLeistung pil = new ClipboardUtil.ParentIdLeistung(parentId, l);
					leistungen2Export.add(pil);
				}
				
				// A paste calls addEntry in list order, so this sort order is also the order in
				// which entries are re-added.
				Collections.sort(leistungen2Export);
				
				ClipboardUtil.exportLeistungen(leistungen2Export, exportMassen);
			} 

		} catch (Exception e) {
			DialogUtil.showAlertDialog(e, owner);
		}		
	}
	
    @FXML
    protected void handleButtonPaste() {
    	try {
    		if (!viewOnly) {
    			List<ClipboardUtil.ParentIdLeistung> leistungen2Import = ClipboardUtil.importLeistungen();
    			
    			// Each entry is added under its stored parent id, in clipboard order.
    			for (ClipboardUtil.ParentIdLeistung l : leistungen2Import) {
    				addEntry(l.parentId, l.leistung);
    			}
    		}
    	} catch (Exception e) {
    		DialogUtil.showAlertDialog(e, owner);
    	}
    }
    
    /**
     * Creates one new price position from the last copied Richtpreis and gives it the Massen of
     * the last copied Leistung. Without a copied Richtpreis nothing is added. Without a copied
     * Leistung, massen stays null.
     */
    protected void handleButtonPasteAs() {
        try {
        	if (!viewOnly) {
	        	List<Masse> massen = null;
	        	
	        	List<ClipboardUtil.ParentIdLeistung> leistungen2Import = ClipboardUtil.importLeistungen();
				if (!leistungen2Import.isEmpty()) {
					//only the last one is added
					ClipboardUtil.ParentIdLeistung toImport = leistungen2Import.getLast();
					massen = toImport.leistung.getMasse();
				}
				
				List<ClipboardUtil.ParentIdRichtpreis> richtpreise2Import = ClipboardUtil.importRichtpreise();
				if (!richtpreise2Import.isEmpty()) {
					//only the last one is added					
					ClipboardUtil.ParentIdRichtpreis toImport = richtpreise2Import.getLast();
					// For example, parent "01.02" and id "003" give "01.02.003". A null parent
					// uses the id alone.
					String id = (toImport.parentId == null) ? toImport.richtpreis.getId() : toImport.parentId + "." + toImport.richtpreis.getId();
					// Works on a deep copy, so the clipboard object is not changed by setId or
					// setNeupreis.
					RichtpreisPosition rp = ProjectSerDes.deepCopyJAXB(toImport.richtpreis);
					rp.setId(getInitialKodex(id));
					rp.setNeupreis(Boolean.TRUE);
					
					handleAddPreisposition(rp, massen);
				}
        	}			
        } catch (Exception e) {
            DialogUtil.showAlertDialog(e, owner);
        }
    }

	protected void handleButtonSearch() {
		try {
			// Only one search stage is kept open at a time.
			if (searchStage != null && searchStage.isShowing()) {
				return;
			}
			
			List<Leistung3> sortedFilteredData = new ArrayList<Leistung3>();
			for (Leistung3 lvg : tableFilter.getFilteredList()) {
				if (containedInFilteredList(lvg)) {
					sortedFilteredData.add(lvg);
				}
			}
			// The comparator sorts codes numerically or as text, depending on the project
			// information.
			sortedFilteredData.sort(new Position3View.Position3Comparator(ProjectUtil.isKodexSortingNumeric(projectCache.getInformation()), null));
			
			this.searchStage = new LeistungSearchStage<Leistung3>();
			searchStage.handleButtonSearch(sortedFilteredData, tblLeistungsverzeichnis, owner, projectCache.getInformation());
		} catch (Exception e) {
			DialogUtil.showAlertDialog(e, owner);
		}
	}

    protected void handleButtonDelete(boolean copy) {
    	if (!viewOnly) {
    		// The copy runs before removeLeistung asks for confirmation, so the clipboard is
    		// filled even if the user cancels.
    		if (copy) {
    			handleButtonCopy(false);
    		}
    		removeLeistung();
    	}
    }

	/**
	 * Duplicates selected leaf positions under their own parent. If any group is selected, nothing
	 * is duplicated and an information dialog is shown instead.
	 */
	@FXML
    protected void handleButtonDuplicate() {
    	try {
    		ObservableList<Leistung3> selectedItems = tblLeistungsverzeichnis.getSelectionModel().getSelectedItems();

    		if (selectedItems != null && !selectedItems.isEmpty()) {
    			
    			boolean allLeafs = true;
    			List<Leistung3> selectedItemsNow = new ArrayList<Leistung3>();
    			for (Leistung3 l3 : selectedItems) {
    				if (!l3.isLeaf()) {
    					allLeafs = false;
    				} else {
    					selectedItemsNow.add(l3);
    				}
    			}
    			
    			if (allLeafs) {
	    			for (Leistung3 l3 : selectedItemsNow) {
	    				LeistungPosition lp = ProjectSerDes.deepCopyJAXB(l3.l);
	    				// The duplicate must not carry the original's Massenreferenz id.
	    				lp.setMassenReferenzId(null);
	    				addEntry(l3.getParent().getIdComposed(), lp);
	    			}
    			} else {
    				DialogUtil.showInformationDialog(
    						resourceBundleHelper.getResourceString("dlg.duplizieren.title"), 
    						resourceBundleHelper.getResourceString("dlg.duplizieren.headerText"), 
    						resourceBundleHelper.getResourceString("dlg.duplizieren.contentText"), 
    						owner);
    			}
    		} 

    	} catch (Exception e) {
    		DialogUtil.showAlertDialog(e, owner);
    	}		
    }

	@FXML
	protected void handleAddMasse() {
		try {
			if (!viewOnly) {
				Masse newMasse = new Masse();
				addMasse(newMasse);
			}
		} catch (Exception e) {
			DialogUtil.showAlertDialog(e, owner);
		}
	}	

	private void addMasse(Masse newMasse) {
		addMasse(newMasse, false);
	}
	
	/**
	 * Requires a selected Leistung. The new Masse goes right after the selected Masse row. With no
	 * selection, or with the last row selected, it is appended. For example, with 3 rows and row 1
	 * selected it is inserted at 2; with row 2 selected it is appended at 3. With removeFirstEmpty
	 * set, a single all-unset row is replaced instead of kept.
	 */
	private void addMasse(Masse newMasse, boolean removeFirstEmpty) {
		Leistung3 l3 = tblLeistungsverzeichnis.getSelectionModel().selectedItemProperty().get();
		int selIndex = tblMasse.getSelectionModel().getSelectedIndex();
		if (selIndex >= 0 && selIndex < l3.l.getMasse().size() - 1) {
			l3.l.getMasse().add(selIndex + 1, newMasse);
			TableUtil.scrollToAndSelect(tblMasse, selIndex + 1);
		} else {
			if (removeFirstEmpty && (l3.l.getMasse().size() == 1) && (MassenUtil.isAllUnset(l3.l.getMasse().getFirst()))) {
				l3.l.getMasse().clear();
			}
			l3.l.getMasse().add(newMasse);
			TableUtil.scrollToAndSelect(tblMasse, l3.l.getMasse().size() -1 );
		}

		updateDetails(l3);
	}
	
	@FXML
	protected void handleAddZwischensumme() {
		try {
			if (!viewOnly) {			
				Masse newMasse = new Masse();
				newMasse.setZwischensumme(Boolean.TRUE);				
				addMasse(newMasse);
			}
		} catch (Exception e) {
			DialogUtil.showAlertDialog(e, owner);
		}		
	}

	@FXML
    protected void handleAddMassenReferenz() {
		try {
			if (!viewOnly) {
				LOGGER.info("Try to add Massenreferenz");
				// The popover opens only when there are Leistungen and it is not already showing.
				if (leistungen != null && !leistungen.isEmpty() && !massenReferenzPopOver.isShowing()) {
					updateMassenReferenzPopOver();
					massenReferenzPopOver.show(bMassenReferenz);			
				}
			}
		} catch (Exception e) {
			DialogUtil.showAlertDialog(e, owner);
		}
    }

	@FXML
	protected void handleCopyMasse() {
		try {
			ObservableList<Masse3Leistung> selectedItems = tblMasse.getSelectionModel().getSelectedItems();

			if (selectedItems != null && !selectedItems.isEmpty()) {
				List<Masse> massen = new ArrayList<Masse>();
				boolean isMassenReferenz = false;
				for (Masse3Leistung m3 : selectedItems) {
					massen.add(m3.m);
					if (MassenUtil.isMassenReferenz(m3.m)) {
						isMassenReferenz = true;
					}
				}
				
				// This is only an information message. The Massen are exported either way.
				if (isMassenReferenz) {
					Alert alert = new Alert(Alert.AlertType.INFORMATION);
					alert.setHeaderText(resourceBundleHelper.getResourceString("lbl.kopierenMassenReferenzInfo"));					
					if (owner != null) {
						alert.initOwner(owner);
					}
					
					alert.showAndWait();
				}
				
				ClipboardUtil.exportMassen(massen, projectCache.getInformation().getTeilabschnitt());
			} 

		} catch (Exception e) {
			DialogUtil.showAlertDialog(e, owner);
		}
	}

	@FXML
	protected void handlePasteMasse() {
		try {
			if (!viewOnly) {
				List<Masse> massen = ClipboardUtil.importMassen(projectCache.getInformation().getTeilabschnitt());
				
				List<Leistung3> selItems = tblLeistungsverzeichnis.getSelectionModel().getSelectedItems();
				// Pastes only when exactly one Leistung is selected and the clipboard holds
				// Massen.
				if (selItems != null && selItems.size() == 1 && !massen.isEmpty()) {
					Leistung3 l3 = selItems.getFirst();					
					int selIndex = tblMasse.getSelectionModel().getSelectedIndex();
					// For example, with rows [a, empty, c] and row 1 selected, the empty row is
					// removed and the paste starts at 1. With row 0 selected, the paste starts at
					// 1. With row 2 (the last) selected, the Massen are appended.
					if (selIndex >= 0 && selIndex < l3.l.getMasse().size() - 1) {
						//replace the selected position if it is empty, otherwise insert after it
						if (MassenUtil.isAllUnset(l3.l.getMasse().get(selIndex))) {
							l3.l.getMasse().remove(selIndex);
						} else {
							selIndex++;
						}
						l3.l.getMasse().addAll(selIndex, massen);
						
						// Selects the last pasted row.
						TableUtil.scrollToAndSelect(tblMasse, selIndex + massen.size() - 1);
					} else {
						//append at the end, replacing an empty last position
						if (!l3.l.getMasse().isEmpty()) {
							int lastIndex = l3.l.getMasse().size() - 1;
							if (MassenUtil.isAllUnset(l3.l.getMasse().get(lastIndex))) {
								l3.l.getMasse().remove(lastIndex);
							}
						}
						
						l3.l.getMasse().addAll(massen);
						
						TableUtil.scrollToAndSelect(tblMasse, l3.l.getMasse().size() -1 );
					}
					
					updateDetails(l3);
				} 
			}
		} catch (Exception e) {
			DialogUtil.showAlertDialog(e, owner);
		}
	}
	
	/**
	 * Deleting rows that are all unset needs no confirmation and never copies them. Otherwise the
	 * user must confirm with OK, and only then is the optional copy made.
	 */
	protected void handleDeleteMasse(boolean copy) {
		try {
			if (!viewOnly) {				
				ObservableList<Masse3Leistung> selectedItems = tblMasse.getSelectionModel().getSelectedItems();
	
				if (selectedItems != null && !selectedItems.isEmpty()) {
					
					int cntUnsets = 0;
					for (Masse3Leistung m3 : selectedItems) {
						if (MassenUtil.isAllUnset(m3.m)) {
							cntUnsets++;
						}
					}										
	
					if (cntUnsets != selectedItems.size()) {
						Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
						alert.setTitle(resourceBundleHelper.getResourceString("lbl.loeschen"));
						
						String msg = resourceBundleHelper.getResourceString("lbl.loeschePositionen", selectedItems.size());
						alert.setHeaderText(msg);
						alert.setContentText(resourceBundleHelper.getResourceString("lbl.fortfahren"));					
						if (owner != null) {
							alert.initOwner(owner);
						}
						
						Optional<ButtonType> result = alert.showAndWait();
						if ((result.isPresent()) && (result.get() == ButtonType.OK)) {
						    //remove
						} else {
						    // else don't remove
							return;
						}
						
						if (copy) {
							handleCopyMasse();
						}
					}
	
					// The index is read before the removal so the same position can be selected
					// again afterwards.
					int selIndex = tblMasse.getSelectionModel().getSelectedIndex();
					
					Leistung3 l3MassenReferenz = null;
					for (Masse3Leistung m3 : selectedItems) {
						// Each row is removed from its own Leistung, so a selection may span
						// several Leistungen.
						m3.l3.l.getMasse().remove(m3.m);
						if (MassenUtil.isMassenReferenz(m3.m)) {
							l3MassenReferenz = m3.l3;
						}
					}
					
					// Removing a Massenreferenz row triggers a project-wide cleanup and refreshes
					// the reference info on every row. Only the last affected Leistung has its
					// Betrag recalculated.
					if (l3MassenReferenz != null) {	
						ProjectUtil.doCleanUpMassenReferenzen(projectCache.getProject());
						l3MassenReferenz.updateBetrag();
						updateMassenReferenz(l3MassenReferenz.l.getMassenReferenzId());					
						for (Leistung3 l3 : detailData) {
							l3.updateMassenReferenzInfo();
						}
					}
					
					// Details are refreshed for the Leistung of the first selected row only.
					updateDetails(selectedItems.getFirst().l3);
	
					if (selIndex >= 0) {
						//restore the selection
						tblMasse.getSelectionModel().select(selIndex);
						tblMasse.scrollTo(selIndex);
					}
				} 
			}			
		} catch (Exception e) {
			DialogUtil.showAlertDialog(e, owner);
		}
	}

	@FXML
	protected void handleRemoveMasse() {
		handleDeleteMasse(false);
	}
    
    /**
     * Applies the value to every leaf below the given item, but only to leaves that pass the
     * current table filter.
     */
    void updateArbeitskategorie(String arbeitskategorie, Leistung3 ti) {
    	if (ti.isLeaf()) {
    		if (containedInFilteredList(ti)) {
    			ti.setArbeitskategorie(arbeitskategorie);
    		}
    	} else {
    		for (Leistung3 child : ti.getSubLeistungen()) {
				updateArbeitskategorie(arbeitskategorie, child);
			}
    	}
    }
    
    void updateArbeitskategorie(String arbeitskategorie) {
    	try {
    		ObservableList<Leistung3> selectedItems = tblLeistungsverzeichnis.getSelectionModel().getSelectedItems();
    		if (selectedItems != null && !selectedItems.isEmpty()) {
    			for (Leistung3 ti : selectedItems) {
    				updateArbeitskategorie(arbeitskategorie, ti);
    			}
    		} 
    	} catch (Exception e) {
    		DialogUtil.showAlertDialog(e, owner);
    	}
    }
    
    private boolean containedInFilteredList(Leistung3 l3) {
    	return tableFilter.getFilteredList().contains(l3);
    }
    
    private void updateTyp(LeistungTyp lt, Leistung3 ti) {
    	if (ti.isLeaf()) {
    		if (containedInFilteredList(ti)) {
    			ti.setTyp(lt);
    		}
    	} else {
    		for (Leistung3 child : ti.getSubLeistungen()) {
				updateTyp(lt, child);
			}
    	}
    }
    
    void updateTyp(LeistungTyp lt) {
    	try {
    		ObservableList<Leistung3> selectedItems = tblLeistungsverzeichnis.getSelectionModel().getSelectedItems();
    		if (selectedItems != null && !selectedItems.isEmpty()) {
    			for (Leistung3 ti : selectedItems) {
    				updateTyp(lt, ti);
    			}
    		} 
    	} catch (Exception e) {
    		DialogUtil.showAlertDialog(e, owner);
    	}
    }
        
    private void updateGruppe(Gruppe g, String wert, Leistung3 ti) {
        if (ti.isLeaf()) {
        	if (containedInFilteredList(ti)) {
    			String gruppeId = g.getId();
    			ti.setGruppe(gruppeId, wert);
        	}
    	} else {
    		for (Leistung3 child : ti.getSubLeistungen()) {
				updateGruppe(g, wert, child);
			}
    	}
    }
    
    void updateGruppe(Gruppe g, String wert) {
    	try {
    		ObservableList<Leistung3> selectedItems = tblLeistungsverzeichnis.getSelectionModel().getSelectedItems();
    		if (selectedItems != null && !selectedItems.isEmpty()) {
    			for (Leistung3 ti : selectedItems) {
    				updateGruppe(g, wert, ti);
    			}
    		} 
    	} catch (Exception e) {
    		DialogUtil.showAlertDialog(e, owner);
    	}
    }

	/**
	 * Deletion is refused if any selected Leistung has a non-empty Massenreferenz id. Otherwise
	 * the user must confirm, and the message mentions sub-positions when a group is selected.
	 */
	void removeLeistung() {

		try {
			ObservableList<Leistung3> selectedItems = tblLeistungsverzeichnis.getSelectionModel().getSelectedItems();

			if (selectedItems != null && !selectedItems.isEmpty()) {

				boolean hasDependentMassenReferenzen = false;
				for (Leistung3 l3 : selectedItems) {
					if (l3.l != null) {
						if (l3.l.getMassenReferenzId() != null && !l3.l.getMassenReferenzId().isEmpty()) {
							hasDependentMassenReferenzen = true;
							break;
						}
					}
				}
				if (hasDependentMassenReferenzen) {
					Alert alert = new Alert(Alert.AlertType.WARNING);
					alert.setHeaderText(resourceBundleHelper.getResourceString("lbl.loeschenNichtMoeglichMassenReferenz"));
					if (owner != null) {
						alert.initOwner(owner);
					}

					alert.showAndWait();
					return;
				}

				Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
				alert.setTitle(resourceBundleHelper.getResourceString("lbl.loeschen"));

				String msg = resourceBundleHelper.getResourceString("lbl.loeschePositionen", selectedItems.size());
				boolean notLeaf = false;
				for (Leistung3 ti : selectedItems) {
					if (!ti.isLeaf()) {
						notLeaf = true;
					}										
				}
				if (notLeaf) {
					msg += "\n(" + resourceBundleHelper.getResourceString("lbl.loeschePositionenSub") + ")";
				}
				alert.setHeaderText(msg);
				alert.setContentText(resourceBundleHelper.getResourceString("lbl.fortfahren"));
				if (owner != null) {
					alert.initOwner(owner);
				}

				Optional<ButtonType> result = alert.showAndWait();
				if ((result.isPresent()) && (result.get() == ButtonType.OK)) {
					// Works on a copy, because removing from detailData may change the live
					// selection list.
					List<Leistung3> til = new ArrayList<Leistung3>(selectedItems);																			
					removeLeistungen(til);								
					ProjectUtil.doCleanUpMassenReferenzen(projectCache.getProject());							
					
					for (Leistung3 l3 : detailData) {
						l3.updateMassenReferenzInfo();
					}

					tblLeistungsverzeichnis.getSelectionModel().clearSelection();
					tblLeistungsverzeichnis.refresh();
				}
			} 

		} catch (Exception e) {
			DialogUtil.showAlertDialog(e, owner);
		}		
	}
    
	void removeLeistungen(List<Leistung3> til) {				
		for (Leistung3 ti : til) {					
			if (ti.getParent() != null) {						
				removeLeistungUI(ti);					

				// A parent without p is the root, so the position is removed from the top-level
				// list. Otherwise it is removed from the parent's child list.
				if (ti.getParent().p == null) {
					leistungen.remove(ti.l);
				} else if (ti.getParent() instanceof Leistung3 l3p) {
					l3p.l.getLeistung().remove(ti.l);
				}

				if (ti.getParent() instanceof Leistung3 l3p) {
					l3p.getSubLeistungen().remove(ti);
				}
				
				// Parent sums are recalculated after the child is gone.
				ti.getParent().updateBetrag();
				ti.updateBetrag();
			}

		}		
	}
    
    /**
     * Removes the descendants first and then the item itself, from detailData only. The model
     * lists are left untouched.
     */
    void removeLeistungUI(Leistung3 l3) {
    	if (!l3.getSubLeistungen().isEmpty()) {
    		for (Leistung3 sub : l3.getSubLeistungen()) {
    			removeLeistungUI(sub);
    		}
    	}
    	
    	detailData.remove(l3);
    }
    
    /**
     * Returns the first entry with an equal id. Returns null if either argument is null or nothing
     * matches.
     */
    LeistungPosition getChildEntry(List<LeistungPosition> leistungen, LeistungPosition l) {
		if (leistungen != null && l != null) {
			for (LeistungPosition ll : leistungen) {
				if (ll.getId().equals(l.getId())) {
					return ll;
				}
			}
		}
		
		return null;
	}
    
    /**
     * Searches from the end, so among equal composed ids the last one in detailData wins. Returns
     * null if none matches.
     */
    Leistung3 findLeistung(String id) {
    	for (int i=detailData.size(); i-->0;) {				
			Leistung3 l3 = detailData.get(i);
			if (l3.getIdComposed().equals(id)) {
				return l3;
			}
    	}
		
		return null;
    }
	
}
