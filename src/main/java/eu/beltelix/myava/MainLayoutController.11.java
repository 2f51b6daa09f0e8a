package eu.beltelix.myava;

import eu.beltelix.myava.forms.FormsManager;
import eu.beltelix.myava.project._2017.AusschreibungTyp;
import eu.beltelix.myava.project._2017.Baufortschritt;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.LeistungTyp;
import eu.beltelix.myava.project._2017.Position;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.reports.MassenAbrechnungBean;
import eu.beltelix.myava.reports.PrintManager;
import eu.beltelix.myava.serdes.ProjectSerDes;
import eu.beltelix.myava.util.BigDecimalUtil;
import eu.beltelix.myava.util.FileChooserUtil;
import eu.beltelix.myava.util.MassenUtil;
import eu.beltelix.myava.util.PositionUtil;
import eu.beltelix.myava.util.ProjectUtil;
import eu.beltelix.myava.util.RichtpreisUtil;
import eu.beltelix.myava.util.StringUtil;
import eu.beltelix.myava.util.WorkingModeUtil;
import eu.beltelix.myava.util.cache.ProjectCache;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Logger;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.layout.BorderPane;

public class MainLayoutController extends BorderPane implements Initializable {
	private static final Logger LOGGER = Logger.getLogger(MainLayoutController.class.getName());
	private MainScene mainScene;
	
	final AnalysisComparator analysisComparator = new AnalysisComparator();

	/**
	 * Task.updateProgress is protected; this subclass lets code outside the task, such as analyze,
	 * report progress.
	 */
	abstract static class MyTask extends Task<Void> {
		public abstract void doUpdateProgress(long workDone, long max);
	}
	
	@FXML
	protected void handleMenuVergleichAusschreibung() {
		try {
            LOGGER.info("About to start Vergleich Ausschreibung");
            boolean ignoreFirstLevelKodexTillUnderscore =true;
            File f = FileChooserUtil.getFileChooserAVAX(mainScene.getProjectFile()).showOpenDialog(getOwner());
            // Null when the dialog is cancelled.
            if (f != null) {
                FileChooserUtil.setInitialDirectory(f);
                String rpvToCompareName = f.getName();
                String thisName = getProjectName();
                try (FileInputStream fis = new FileInputStream(f)) {
                	Project projToCompare = ProjectSerDes.unmarshalProject(fis);
                	handleVergleich(thisName, mainScene.getProject(), rpvToCompareName, projToCompare, ignoreFirstLevelKodexTillUnderscore);
                }
            }
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
	}
	
	protected void handleVergleich(String projThisName, Project projThis, String projToCompareName, Project projToCompare, boolean ignoreFirstLevelKodexTillUnderscore) throws Exception {
		if (projThis != null && projToCompare != null) {
			ResourceBundle resourceBundle = ResourceBundle.getBundle("eu/beltelix/myava/ausschreibung/LeistungLayout3");
			// headers and dataFormats are filled in lockstep and must match the eleven cells that
			// each row from addVergleichAusschreibung holds.
			List<String> headers = new ArrayList<>();
			List<FormsManager.ExcelDataFormat> dataFormats = new ArrayList<>();
			headers.add("⇄");
			dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
			headers.add(resourceBundle.getString("tbl.column.id") + " (" + ignoreFirstLevelKodexTillUnderscore + ")");
			dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
			headers.add(resourceBundle.getString("tbl.column.neupreis"));
			dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
			headers.add(resourceBundle.getString("tbl.column.typ"));
			dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
			headers.add(resourceBundle.getString("tbl.column.arbeitskategorie"));
			dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
			headers.add("");
			dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
			headers.add(resourceBundle.getString("tbl.column.einheitspreis") + "\n(" + projToCompareName + ")");
			dataFormats.add(FormsManager.ExcelDataFormat.CURRENCY);
			headers.add(resourceBundle.getString("tbl.column.masse") + "\n(" + projToCompareName + ")");
			dataFormats.add(FormsManager.ExcelDataFormat.NUMBER);
			headers.add("");
			dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
			headers.add(resourceBundle.getString("tbl.column.einheitspreis") + "\n(" + projThisName + ")");
			dataFormats.add(FormsManager.ExcelDataFormat.CURRENCY);
			headers.add(resourceBundle.getString("tbl.column.masse") + "\n(" + projThisName + ")");
			dataFormats.add(FormsManager.ExcelDataFormat.NUMBER);

			ProjectCache projectCacheThis = new ProjectCache(projThis);
			ProjectCache projectCacheToCompare = new ProjectCache(projToCompare);
			List<LeistungPosition> lpsThis = projectCacheThis.getLeistungenAllSorted();
			List<LeistungPosition> lpsToCompare = projectCacheToCompare.getLeistungenAllSorted();
			List<List<FormsManager.ExcelDataCell>> data = new ArrayList<>();
			// The opened file is passed as the from side and the current project as the to side.
			// Its columns therefore come first, and "+" marks positions found only in the current
			// project.
			addVergleichAusschreibung(data, null, lpsToCompare, lpsThis, ignoreFirstLevelKodexTillUnderscore);
			FormsManager.exportTable("W", headers, dataFormats, data);
		} else {
			// Missing projects are only logged, and nothing is exported.
			LOGGER.warning("Projects empty " + projThis + ", " + projToCompare);
		}
	}

	/**
	 * Appends four cells: the id, "*" for a Neupreis, "P" or "S" for the PAUSCHAL or SICHERHEIT
	 * type, and the trimmed Arbeitskategorie or "".
	 */
	private void addKodexNeupreisTypSOA(List<FormsManager.ExcelDataCell> datai, FormsManager.ExcelDataCell.Options options, String cId, LeistungPosition lp) {
		datai.add(new FormsManager.ExcelDataCell(cId, options));
		datai.add(new FormsManager.ExcelDataCell(PositionUtil.isNeupreis(lp) ? "*" : "", options));
		if (lp.getTyp() == LeistungTyp.PAUSCHAL) {
			datai.add(new FormsManager.ExcelDataCell("P", options));
		} else if (lp.getTyp() == LeistungTyp.SICHERHEIT) {
			datai.add(new FormsManager.ExcelDataCell("S", options));
		} else {
			datai.add(new FormsManager.ExcelDataCell("", options));
		}
		if (lp.getArbeitskategorie() != null && !lp.getArbeitskategorie().trim().isEmpty()) {
			datai.add(new FormsManager.ExcelDataCell(lp.getArbeitskategorie().trim(), options));
		} else {
			datai.add(new FormsManager.ExcelDataCell("", options));
		}
	}
	
	private void addEinheitspreisMasse(List<FormsManager.ExcelDataCell> datai, FormsManager.ExcelDataCell.Options optionsEP, FormsManager.ExcelDataCell.Options optionsM, LeistungPosition lp) {
		// Only leaf positions get a price and quantity. Groups and missing sides still get two
		// empty cells so every row keeps its column count.
		if (lp != null && lp.getLeistung().isEmpty()) {
			BigDecimal bdEpIncomingDelta = PositionUtil.getEinheitspreisIncludingDelta(lp);
			datai.add(new FormsManager.ExcelDataCell(bdEpIncomingDelta, optionsEP));
			ProjectCache projectCache = new ProjectCache(mainScene.getProject());
			datai.add(new FormsManager.ExcelDataCell(MassenUtil.getMasse(lp.getMasse(), projectCache), optionsM));
		} else {
			datai.add(new FormsManager.ExcelDataCell(null, optionsEP));
			datai.add(new FormsManager.ExcelDataCell(null, optionsM));
		}
	}
	
	/**
	 * Two positions that both have children count as the same here, whatever their totals.
	 * Otherwise the unit price including delta and the quantity must both match.
	 */
	private boolean isTheSame(LeistungPosition lpFrom, LeistungPosition lpTo) {
		if (lpFrom != null && lpTo != null) {
			if (!lpFrom.getLeistung().isEmpty() && !lpTo.getLeistung().isEmpty()) {
				return true;
			} else {
				if (!isTheSameEinheitspreis(lpFrom, lpTo)) {
					return false;
				} else {
					return isTheSameMasse(lpFrom, lpTo);
				}
			}
		} else {
			return false;
		}
	}
	
	private boolean isTheSameEinheitspreis(Position lpFrom, Position lpTo) {
		if (lpFrom != null && lpTo != null) {
			BigDecimal epFrom = PositionUtil.getEinheitspreisIncludingDelta(lpFrom);
			BigDecimal epTo = PositionUtil.getEinheitspreisIncludingDelta(lpTo);
			return (BigDecimalUtil.compare(epFrom, epTo) == 0);
		} else {
			return false;
		}
	}
	
	private boolean isTheSameMasse(LeistungPosition lpFrom, LeistungPosition lpTo) {
		if (lpFrom != null && lpTo != null) {
			ProjectCache projectCache = new ProjectCache(mainScene.getProject());
			BigDecimal mFrom = MassenUtil.getMasse(lpFrom.getMasse(), projectCache);
			BigDecimal mTo = MassenUtil.getMasse(lpTo.getMasse(), projectCache);
			return (BigDecimalUtil.compare(mFrom, mTo) == 0);
		} else {
			return false;
		}
	}

	/**
	 * Merge walk over two lists that must both be sorted the way StringUtil.compare orders the
	 * ids. Each pass consumes the head of one list, or of both on a match, then descends into the
	 * children. A row is marked "-" (red) when only lpsFrom has the position, "+" (green) when
	 * only lpsTo has it, and "=" or "~" (orange) when both do.
	 */
	void addVergleichAusschreibung(List<List<FormsManager.ExcelDataCell>> data, String parentId, List<LeistungPosition> lpsFrom, List<LeistungPosition> lpsTo, boolean ignoreFirstLevelKodexTillUnderscore) {
		List<LeistungPosition> lpsCopyFrom = new ArrayList<>();
		if (lpsFrom != null) {
			lpsCopyFrom.addAll(lpsFrom);
		}
		List<LeistungPosition> lpsCopyTo = new ArrayList<>();
		if (lpsTo != null) {
			lpsCopyTo.addAll(lpsTo);
		}
	    while (!lpsCopyFrom.isEmpty() || !lpsCopyTo.isEmpty()) {
	    	LeistungPosition lpNextFrom = null;
	    	LeistungPosition lpNextTo = null;
			if (!lpsCopyFrom.isEmpty()) {
				lpNextFrom = lpsCopyFrom.getFirst();
			}
			if (!lpsCopyTo.isEmpty()) {
				lpNextTo = lpsCopyTo.getFirst();
			}
			String thisId = "";
			if (lpNextFrom != null) {
				thisId = (parentId == null) ? lpNextFrom.getId() : parentId + "." + lpNextFrom.getId();
			}
			String thisIdTo = "";
			if (lpNextTo != null) {
				thisIdTo = (parentId == null) ? lpNextTo.getId() : parentId + "." + lpNextTo.getId();
			}
			// Negative means the from head comes first or the to list is exhausted; positive means
			// the reverse. Both heads are non-null in the else branch, since the loop ends once
			// both lists are empty.
			int compare;
			if (lpNextFrom != null && lpNextTo == null) {
				compare = -1;
			} else if (lpNextFrom == null && lpNextTo != null) {
				compare = 1;
			} else {
				// Underscore prefixes are stripped only on the top level, so the children of a
				// matched pair inherit the stripped id as their parentId.
				if (parentId == null && ignoreFirstLevelKodexTillUnderscore) {
					thisId = RichtpreisUtil.removePossibleUnderscorePrefix(thisId);
					thisIdTo = RichtpreisUtil.removePossibleUnderscorePrefix(thisIdTo);
				}
				compare = StringUtil.compare(thisId, thisIdTo, true);
				if (compare == 0) {
					// Equal ids are split by Neupreis, with regular positions before Neupreis
					// ones, then by Arbeitskategorie.
					compare = Boolean.compare(PositionUtil.isNeupreis(lpNextFrom), PositionUtil.isNeupreis(lpNextTo)); //FALSE, TRUE
					if (compare == 0) {
						compare = StringUtil.compare(lpNextFrom.getArbeitskategorie(), lpNextTo.getArbeitskategorie(), true);
					}
				}
			}
			if (compare == 0) {
				List<FormsManager.ExcelDataCell> datai = new ArrayList<>();
				data.add(datai);
				// Nesting depth comes from the dotted id, e.g. "2.3.1" gives level 3.
				int level = (int) thisId.chars().filter(num -> num == '.').count() + 1;
				FormsManager.ExcelDataCell.Options optionsLevel = FormsManager.newInstanceOptionsBuilder(level).build();
				FormsManager.ExcelDataCell.Options optionsOrange = FormsManager.newInstanceOptionsBuilder(level).fillForegroundColor(FormsManager.RGB_ORANGE_LIGHT).build();
				boolean isSame = isTheSame(lpNextFrom, lpNextTo);
				boolean isTheSameEinheitspreis = isTheSameEinheitspreis(lpNextFrom, lpNextTo);
				boolean isTheSameMasse = isTheSameMasse(lpNextFrom, lpNextTo);
				datai.add(new FormsManager.ExcelDataCell(isSame ? "=" : "~", isSame ? optionsLevel : optionsOrange));
				addKodexNeupreisTypSOA(datai, optionsLevel, thisId, lpNextFrom);
				datai.add(new FormsManager.ExcelDataCell("|", optionsLevel));
				addEinheitspreisMasse(datai, isTheSameEinheitspreis ? optionsLevel : optionsOrange, isTheSameMasse ? optionsLevel : optionsOrange, lpNextFrom);
				datai.add(new FormsManager.ExcelDataCell(">>", optionsLevel));
				addEinheitspreisMasse(datai, isTheSameEinheitspreis ? optionsLevel : optionsOrange, isTheSameMasse ? optionsLevel : optionsOrange, lpNextTo);

				lpsCopyFrom.removeFirst();
				lpsCopyTo.removeFirst();
				// Recurse when either side has children. A null child list on one side is treated
				// as empty, so all children of the other side become "-" or "+" rows.
				if (!lpNextFrom.getLeistung().isEmpty() || !lpNextTo.getLeistung().isEmpty()) {
					addVergleichAusschreibung(data, thisId, lpNextFrom.getLeistung(), lpNextTo.getLeistung(), ignoreFirstLevelKodexTillUnderscore);
				}
			} else if (compare < 0) {
				List<FormsManager.ExcelDataCell> datai = new ArrayList<>();
				data.add(datai);
				int level = (int) thisId.chars().filter(num -> num == '.').count() + 1;
				FormsManager.ExcelDataCell.Options optionsLevel = FormsManager.newInstanceOptionsBuilder(level).build();
				FormsManager.ExcelDataCell.Options optionsRed = FormsManager.newInstanceOptionsBuilder(level).fillForegroundColor(FormsManager.RGB_RED_LIGHT).build();
				datai.add(new FormsManager.ExcelDataCell("-", optionsRed));
				addKodexNeupreisTypSOA(datai, optionsLevel, thisId, lpNextFrom);
				datai.add(new FormsManager.ExcelDataCell("|", optionsLevel));
				addEinheitspreisMasse(datai, optionsLevel, optionsLevel, lpNextFrom);
				datai.add(new FormsManager.ExcelDataCell(">>", optionsLevel));
				addEinheitspreisMasse(datai, optionsLevel, optionsLevel, null);
				lpsCopyFrom.removeFirst();
				if (lpNextFrom != null && !lpNextFrom.getLeistung().isEmpty()) {
					addVergleichAusschreibung(data, thisId, lpNextFrom.getLeistung(), null, ignoreFirstLevelKodexTillUnderscore);
				}
			} else {
				List<FormsManager.ExcelDataCell> datai = new ArrayList<>();
				data.add(datai);
				int level = (int) thisIdTo.chars().filter(num -> num == '.').count() + 1;
				FormsManager.ExcelDataCell.Options optionsLevel = FormsManager.newInstanceOptionsBuilder(level).build();
				FormsManager.ExcelDataCell.Options optionsGreen = FormsManager.newInstanceOptionsBuilder(level).fillForegroundColor(FormsManager.RGB_GREEN_LIGHT).build();
				datai.add(new FormsManager.ExcelDataCell("+", optionsGreen));
				addKodexNeupreisTypSOA(datai, optionsLevel, thisIdTo, lpNextTo);
				datai.add(new FormsManager.ExcelDataCell("|", optionsLevel));
				addEinheitspreisMasse(datai, optionsLevel, optionsLevel, null);
				datai.add(new FormsManager.ExcelDataCell(">>", optionsLevel));
				addEinheitspreisMasse(datai, optionsLevel, optionsLevel, lpNextTo);
				lpsCopyTo.removeFirst();
				if (lpNextTo != null && !lpNextTo.getLeistung().isEmpty()) {
					addVergleichAusschreibung(data, thisIdTo, null, lpNextTo.getLeistung(), ignoreFirstLevelKodexTillUnderscore);
				}
			}
		}
	}

	@FXML
	protected void handleMenuVergleichAbrechnung() {
		try {
            LOGGER.info("About to start Vergleich Abrechnung");
            boolean ignoreFirstLevelKodexTillUnderscore =true;
            File f = FileChooserUtil.getFileChooserAVAX(mainScene.getProjectFile()).showOpenDialog(getOwner());
            if (f != null) {
                FileChooserUtil.setInitialDirectory(f);
                String rpvToCompareName = f.getName();
                String thisName = getProjectName();
                try (FileInputStream fis = new FileInputStream(f)) {
                	// Both sides are converted with getExportAbrechnungAlsAusschreibung before the
                	// comparison, so both go through the same handleVergleich path as the tender
                	// comparison.
                	Project projToCompare = ProjectUtil.getExportAbrechnungAlsAusschreibung(ProjectSerDes.unmarshalProject(fis));
                	Project projectThis = ProjectUtil.getExportAbrechnungAlsAusschreibung(mainScene.getProject());
                	handleVergleich(thisName, projectThis, rpvToCompareName, projToCompare, ignoreFirstLevelKodexTillUnderscore);
                }
            }
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
	}

	/**
	 * The files of a folder are processed before its subfolders. curr is the running count of
	 * files seen across the whole tree and is returned so the caller can continue from it; a
	 * cancelled task returns 0 instead.
	 */
	private long analyze(File folder, MyTask task, ObservableList<AnalysisProperty> list, long curr, long max, String filePrefix, int folderLevel) {
		if (task.isCancelled()) {
			return 0;
		}
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				if (task.isCancelled()) {
					return 0;
				}
				if (file.isFile()) {
					// Every regular file advances progress, not only project files, so max has to
					// count all regular files for progress to end at max.
					curr++;
					System.out.println(curr + " -> " + max);
					task.doUpdateProgress(curr , max);
					// Matches any name ending in "avax", with or without a dot before it.
					if (file.getName().endsWith("avax")) {
						// Path relative to filePrefix, which must be a prefix of every absolute
						// path under the root folder.
						String fName = file.getAbsolutePath().substring(filePrefix.length());
						try {
							Project project;
							try (FileInputStream fis = new FileInputStream(file)) {
								project = ProjectSerDes.unmarshalProject(fis);
							}
							ProjectCache projectCache = new ProjectCache(project);
							WorkingModeUtil.Type type = WorkingModeUtil.getType(project);
							AusschreibungTyp typ = switch (type) {
								// The tender type and total are read only for offer and billing
								// modes; other modes leave them null.
								case ANGEBOT, ABRECHNUNG, ABRECHNUNG_ENDSTAND  -> projectCache.getAngebotSummary().typ;
								default -> null;
							};
							BigDecimal bdAngebot = switch (type) {
								case ANGEBOT, ABRECHNUNG, ABRECHNUNG_ENDSTAND  -> projectCache.getAngebotSummary().sumGesamt;
								default -> null;
							};
							BigDecimal bdAbrechnung = switch (type) {
								// The billing total is computed only for billing modes, from the
								// beans PrintManager.prepareAbrechnung0 prepares with summing-up
								// on.
								case ABRECHNUNG, ABRECHNUNG_ENDSTAND  -> {
									boolean summingUp = true;
									Baufortschritt baufortschritt = null;
									Map<String, Object> parameters = PrintManager.getDefaultParameters(projectCache.getProject(), new PrintManager.PrintOptions(), Language.Language1.Deutsch, Language.Language2.Italienisch);
									List<MassenAbrechnungBean> dataBeanListAfter = PrintManager.prepareAbrechnung0(parameters, projectCache, null, summingUp, false, false, false, null,
											Language.Language1.Deutsch, Language.Language2.Italienisch, true, true, false, false, false, false, false, false, false, null, baufortschritt);
									yield MassenAbrechnungBean.getGesamtbetrag(dataBeanListAfter);
								}
								default -> null;
							};
							list.add(new AnalysisProperty(file, fName, type, folderLevel, projectCache.getSumAllMergedSorted(), typ, bdAngebot, bdAbrechnung));
						} catch (Exception e) {
							LOGGER.warning(e.getMessage());
							list.add(new AnalysisProperty(file, fName, WorkingModeUtil.Type.ERROR, folderLevel, null, null, null, null));
						}
						// Resorted after each addition so the list stays ordered while it grows.
						FXCollections.sort(list, analysisComparator);
					}
				}
			}
		}
		if (files != null) {
			for (File file : files) {
				if (task.isCancelled()) {
					return 0;
				}
				if (file.isDirectory()) {
					curr = analyze(file, task, list, curr, max, filePrefix, folderLevel + 1);
				}
			}
		}
		return curr;
	}

}
