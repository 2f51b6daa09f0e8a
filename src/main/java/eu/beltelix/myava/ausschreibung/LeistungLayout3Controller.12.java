package eu.beltelix.myava.ausschreibung;

import eu.beltelix.myava.AbstractPositionLayoutController;
import eu.beltelix.myava.DialogUtil;
import eu.beltelix.myava.EinheitspreisBerechnungLayoutController;
import eu.beltelix.myava.MassenUpdatable;
import eu.beltelix.myava.RichtpreisAddable;
import eu.beltelix.myava.beans.Leistung3;
import eu.beltelix.myava.beans.Masse3Leistung;
import eu.beltelix.myava.beans.Position3View;
import eu.beltelix.myava.forms.FormsManager;
import eu.beltelix.myava.javafx.Cleanable;
import eu.beltelix.myava.javafx.util.table.TableFilter2;
import eu.beltelix.myava.project._2017.LanguageString;
import eu.beltelix.myava.project._2017.LeistungTyp;
import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.project._2017.Position;
import eu.beltelix.myava.util.BigDecimalUtil;
import eu.beltelix.myava.util.ExportUtil;
import eu.beltelix.myava.util.LanguageStringUtil;
import eu.beltelix.myava.util.MassenUtil;
import eu.beltelix.myava.util.ProjectUtil;
import eu.beltelix.myava.util.cache.ProjectCache;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Logger;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.stage.Window;

/**
 * Controller for the Leistungsverzeichnis table of a tender. It handles the table export to a
 * spreadsheet and the Einheitspreis Berechnung tab of the selected Leistung.
 */
@SuppressWarnings({"unused", "SpellCheckingInspection"})
public class LeistungLayout3Controller extends AbstractPositionLayoutController<Leistung3> implements Initializable, Cleanable, RichtpreisAddable, MassenUpdatable {

    // Parent window for the export options dialog and error alerts.
    protected Window owner;
    boolean viewOnly;

    private static final Logger LOGGER = Logger.getLogger(LeistungLayout3Controller.class.getName());

    ProjectCache projectCache;
    Properties props;

    @FXML
    TableView<Leistung3> tblLeistungsverzeichnis;
    TableFilter2<Leistung3> tableFilter;
    @FXML
    TableColumn<Leistung3, String> colNr;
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

    // colGroups fixes the order of the group columns in the export. colGroupsId maps each of those
    // columns to its group id and must hold every column in the list.
    final java.util.List<TableColumn<Leistung3, String>> colGroups = new ArrayList<>();
    final java.util.Map<TableColumn<Leistung3, String>, String> colGroupsId = new HashMap<>();

    @FXML
    TableColumn<Leistung3, String> colDescriptionShortDe;
    @FXML
    TableColumn<Leistung3, String> colDescriptionShortIt;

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
    TableColumn<Leistung3, BigDecimal> colBetrag;

    @FXML
    TableColumn<Masse3Leistung, String> colBeschreibungDe;
    @FXML
    TableColumn<Masse3Leistung, String> colBeschreibungIt;

    // region Tab Einheitspreis Berechnung

    @FXML
    Tab tabEinheitspreisBerechnung;

    // endregion

    // region Tab "Table" Button Export

    @FXML
    protected void handleExportTable() {

        try {
            LOGGER.info("Export");

            ExportUtil.ExportOptions exportOptions = new ExportUtil.ExportOptions();

            // export options defaults
            exportOptions.put("POSITIONEN", new SimpleObjectProperty<>(ExportUtil.Positionen.AktuelleAnsichtFilter));
            exportOptions.put("MIT_MASSENZEILEN", new SimpleObjectProperty<>(Boolean.FALSE));

            // let the user change if necessary
            ExportUtil exportUtil = new ExportUtil();
            // The dialog is modal and writes the user's choices back into exportOptions. If it
            // returns false, nothing is exported.
            if (exportUtil.showExportOptionsDialog(projectCache.getInformation(), owner, exportOptions)) {   // modal dialog

                // options

                boolean withEinheitspreisDelta = false;
                boolean withZusatzinfo = false;
                boolean withZusatzvermerk = false;
                boolean withMassen = false;

                ExportUtil.Positionen positionenAuswahl = ExportUtil.Positionen.AktuelleAnsichtFilter;
                // The default chosen above is kept if the key is missing or holds a value of
                // another type.
                if (exportOptions.containsKey("POSITIONEN")) {
                    if (exportOptions.get("POSITIONEN").getValue() instanceof ExportUtil.Positionen p) {
                        positionenAuswahl = p;
                    }
                }

                // items
                java.util.List<Leistung3> leistungenOfInterest = new ArrayList<>();
                if (positionenAuswahl == ExportUtil.Positionen.Alle) {
                    // The backing list also holds rows the current filter hides.
                    leistungenOfInterest.addAll(tableFilter.getBackingList());
                } else if (positionenAuswahl == ExportUtil.Positionen.AktuelleAnsichtFilter) {
                    leistungenOfInterest.addAll(tableFilter.getFilteredList());
                } else if (positionenAuswahl == ExportUtil.Positionen.Selektiert) {
                    // Selected rows come in selection order and are then sorted like the other
                    // choices.
                    leistungenOfInterest.addAll(tblLeistungsverzeichnis.getSelectionModel().getSelectedItems());
                }
                // Sorts the copied list only, so the table's own order and the selection stay
                // untouched. The numeric or textual Kodex ordering follows the project
                // information.
                leistungenOfInterest.sort(new Position3View.Position3Comparator(ProjectUtil.isKodexSortingNumeric(projectCache.getInformation()), null));

                // analyze -> determine options

                for (Leistung3 lvg : leistungenOfInterest) {

                    if (lvg == null) {
                        continue;
                    }

                    // export options: Einheitspreis Delta
                    if (lvg.getEinheitspreisDelta() != null) {
                        // Delta columns appear only if at least one exported Leistung has an
                        // Einheitspreis delta. Rows without one get an empty percentage cell.
                        withEinheitspreisDelta = true;
                    }

                    // export options: Zusatzinfo, Zusatzvermerk
                    if (lvg.l != null) {
                        // Zusatzinfo and Zusatzvermerk columns are added only if at least one
                        // exported Leistung has non-blank text in German or Italian. Both language
                        // columns are then always added together.
                        Position.Beschreibung pbDe = LanguageStringUtil.retrieveBeschreibung(lvg.l.getBeschreibung(), "de");
                        if (pbDe != null) {
                            if (pbDe.getZusatzinfo() != null && !pbDe.getZusatzinfo().trim().isEmpty()) {
                                withZusatzinfo = true;
                            }
                            if (pbDe.getZusatzvermerk() != null && !pbDe.getZusatzvermerk().trim().isEmpty()) {
                                withZusatzvermerk = true;
                            }
                        }
                        Position.Beschreibung pbIt = LanguageStringUtil.retrieveBeschreibung(lvg.l.getBeschreibung(), "it");
                        if (pbIt != null) {
                            if (pbIt.getZusatzinfo() != null && !pbIt.getZusatzinfo().trim().isEmpty()) {
                                withZusatzinfo = true;
                            }
                            if (pbIt.getZusatzvermerk() != null && !pbIt.getZusatzvermerk().trim().isEmpty()) {
                                withZusatzvermerk = true;
                            }
                        }
                    }

                }

                // export options: Massenzeilen
                if (exportOptions.containsKey("MIT_MASSENZEILEN")) {
                    // Unlike the Delta and Zusatz columns, Massen rows follow the user's choice,
                    // not the data.
                    if (exportOptions.get("MIT_MASSENZEILEN").getValue() instanceof Boolean mitMassenzeilen) {
                        withMassen = mitMassenzeilen;
                    }
                }

                // data

                // headers
                java.util.List<String> headers = new ArrayList<>();
                java.util.List<FormsManager.ExcelDataFormat> dataFormats = new ArrayList<>();
                // Headers and dataFormats are built in step and must stay equal in length and
                // order to the cells added per row below. Every condition here (column visibility,
                // withZusatzinfo, withZusatzvermerk, withEinheitspreisDelta, withMassen) is
                // repeated in the row loop.
                if (colNr.isVisible()) {
                    headers.add(colNr.getText());
                    dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                }
                // Id and Neupreis columns are exported whether or not they are visible.
                headers.add(colId.getText());
                dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                headers.add(colNeupreis.getText());
                dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                if (colEventualPosition.isVisible()) {
                    headers.add(colEventualPosition.getText());
                    dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                }
                headers.add(colDescriptionShortDe.getText());
                dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                headers.add(colDescriptionShortIt.getText());
                dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                headers.add(resourceBundleHelper.getResourceString("tbl.column.langtextDE"));
                dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                headers.add(resourceBundleHelper.getResourceString("tbl.column.langtextIT"));
                dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                if (withZusatzinfo) {
                    headers.add(resourceBundleHelper.getResourceString("zusatzinfoDE"));
                    dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                    headers.add(resourceBundleHelper.getResourceString("zusatzinfoIT"));
                    dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                }
                if (withZusatzvermerk) {
                    headers.add(resourceBundleHelper.getResourceString("zusatzvermerkDE"));
                    dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                    headers.add(resourceBundleHelper.getResourceString("zusatzvermerkIT"));
                    dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                }
                headers.add(colTyp.getText());
                dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                headers.add(colArbeitskategorie.getText());
                dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                for (TableColumn<?, ?> cg : colGroups) {
                    headers.add(cg.getText());
                    dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT); // assumed to be text
                }
                headers.add(colEinheitspreis.getText());
                dataFormats.add(FormsManager.ExcelDataFormat.CURRENCY);
                if (withEinheitspreisDelta) {
                    headers.add(colEinheitspreisDelta.getText());
                    dataFormats.add(FormsManager.ExcelDataFormat.PERCENTAGE);
                    headers.add(colEinheitspreisWithDelta.getText());
                    dataFormats.add(FormsManager.ExcelDataFormat.CURRENCY);
                }
                if (withMassen) {
                    headers.add(colBeschreibungDe.getText());
                    dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                    headers.add(colBeschreibungIt.getText());
                    dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                    // A to F name the factors from Masse.getA() to getF() written into these
                    // columns.
                    headers.add("A");
                    dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                    headers.add("B");
                    dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                    headers.add("C");
                    dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                    headers.add("D");
                    dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                    headers.add("E");
                    dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                    headers.add("F");
                    dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                    // The "=" column receives the Masse computed by MassenUtil.getMasse for each
                    // Massen line.
                    headers.add("=");
                    dataFormats.add(FormsManager.ExcelDataFormat.NUMBER);
                }
                headers.add(colMasse.getText());
                dataFormats.add(FormsManager.ExcelDataFormat.NUMBER);
                headers.add(colMasseinheitDe.getText());
                dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                headers.add(colMasseinheitIt.getText());
                dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
                headers.add(colMasseDelta.getText());
                dataFormats.add(FormsManager.ExcelDataFormat.PERCENTAGE);
                headers.add(colBetrag.getText());
                dataFormats.add(FormsManager.ExcelDataFormat.CURRENCY);

                // table

                java.util.List<java.util.List<FormsManager.ExcelDataCell>> data = new ArrayList<>();

                for (Leistung3 lvg : leistungenOfInterest) {

                    java.util.List<FormsManager.ExcelDataCell> datai = new ArrayList<>();
                    data.add(datai);

                    // One options object per Leistung, also used for all of its Massen rows.
                    FormsManager.ExcelDataCell.Options options = FormsManager.newInstanceOptionsBuilder(lvg).build();

                    // Same visibility check as for the header, so the Nr cell appears only when
                    // its header does.
                    if (colNr.isVisible()) {
                        datai.add(new FormsManager.ExcelDataCell(lvg.getNr(), options));
                    }
                    datai.add(new FormsManager.ExcelDataCell(lvg.getIdComposed(), options));
                    datai.add(new FormsManager.ExcelDataCell(lvg.neupreisInfoProperty().get(), options));
                    if (colEventualPosition.isVisible()) {
                        datai.add(new FormsManager.ExcelDataCell(lvg.eventualPositionInfoProperty().get(), options));
                    }
                    datai.add(new FormsManager.ExcelDataCell(lvg.descriptionShortDeProperty().get(), options));
                    datai.add(new FormsManager.ExcelDataCell(lvg.descriptionShortItProperty().get(), options));
                    datai.add(new FormsManager.ExcelDataCell(lvg.descriptionLongDeProperty().get(), options));
                    datai.add(new FormsManager.ExcelDataCell(lvg.descriptionLongItProperty().get(), options));
                    // Missing or blank texts become empty strings instead of skipped cells, so
                    // every row has the same columns once Zusatzinfo or Zusatzvermerk is on.
                    if (withZusatzinfo || withZusatzvermerk) {
                        String zusatzinfoDe = "";
                        String zusatzinfoIt = "";
                        String zusatzvermerkDe = "";
                        String zusatzvermerkIt = "";
                        if (lvg.l != null) {
                            Position.Beschreibung pbDe = LanguageStringUtil.retrieveBeschreibung(lvg.l.getBeschreibung(), "de");
                            Position.Beschreibung pbIt = LanguageStringUtil.retrieveBeschreibung(lvg.l.getBeschreibung(), "it");
                            if (pbDe != null) {
                                if (pbDe.getZusatzinfo() != null && !pbDe.getZusatzinfo().trim().isEmpty()) {
                                    zusatzinfoDe = pbDe.getZusatzinfo().trim();
                                }
                                if (pbDe.getZusatzvermerk() != null && !pbDe.getZusatzvermerk().trim().isEmpty()) {
                                    zusatzvermerkDe = pbDe.getZusatzvermerk().trim();
                                }
                            }
                            if (pbIt != null) {
                                if (pbIt.getZusatzinfo() != null && !pbIt.getZusatzinfo().trim().isEmpty()) {
                                    zusatzinfoIt = pbIt.getZusatzinfo().trim();
                                }
                                if (pbIt.getZusatzvermerk() != null && !pbIt.getZusatzvermerk().trim().isEmpty()) {
                                    zusatzvermerkIt = pbIt.getZusatzvermerk().trim();
                                }
                            }
                        }
                        if (withZusatzinfo) {
                            datai.add(new FormsManager.ExcelDataCell(zusatzinfoDe, options));
                            datai.add(new FormsManager.ExcelDataCell(zusatzinfoIt, options));
                        }
                        if (withZusatzvermerk) {
                            datai.add(new FormsManager.ExcelDataCell(zusatzvermerkDe, options));
                            datai.add(new FormsManager.ExcelDataCell(zusatzvermerkIt, options));
                        }
                    }
                    LeistungTyp lt = lvg.typProperty().get();
                    String lts = null;
                    if (lt != null) {
                        // Type is exported as a two-character code, with NACH_MASS as blanks. A
                        // null type gives an empty cell, so the column is still filled.
                        lts = switch (lt) {
                            case NACH_MASS -> "  ";
                            case PAUSCHAL -> "P ";
                            case SICHERHEIT -> "S ";
                        };
                    }
                    datai.add(new FormsManager.ExcelDataCell(lts, options));
                    datai.add(new FormsManager.ExcelDataCell(lvg.arbeitskategorieProperty().get(), options));
                    for (TableColumn<?, ?> cg : colGroups) {
                        // Each column in colGroups needs an entry in colGroupsId to find its group
                        // value. Iterating colGroups here and for the headers keeps group cells in
                        // header order.
                        String gId = colGroupsId.get(cg);
                        datai.add(new FormsManager.ExcelDataCell(lvg.gruppeProperty(gId).get(), options));
                    }
                    datai.add(new FormsManager.ExcelDataCell(lvg.einheitspreisProperty().get(), options));
                    if (withEinheitspreisDelta) {
                        BigDecimal d = lvg.einheitspreisDeltaProperty().get();
                        if (d != null) {
                            // The delta is stored as a fraction and converted for the PERCENTAGE
                            // format of its column.
                            datai.add(new FormsManager.ExcelDataCell(BigDecimalUtil.getPercentage(d), options));
                        } else {
                            datai.add(new FormsManager.ExcelDataCell(null, options));
                        }
                        datai.add(new FormsManager.ExcelDataCell(lvg.getEinheitspreisWithDeltaProperty().get(), options));
                    }
                    // Marks the column where the Massen block starts, so each Massen row can be
                    // padded with this many empty cells and line up under the Massen headers. The
                    // index counts the optional Nr, Eventualposition, Zusatz and Delta cells
                    // already added, so it stays right whichever of them are present.
                    int indexMassen = datai.size();
                    if (withMassen) {
                        // Nine empty cells fill the Massen columns on the Leistung row: two
                        // descriptions, A to F and the "=" result. This count must match the
                        // headers added under withMassen.
                        for (int i = 0; i < 9; i++) {
                            datai.add(new FormsManager.ExcelDataCell(null, options));
                        }
                    }
                    datai.add(new FormsManager.ExcelDataCell(lvg.masseProperty().get(), options));
                    datai.add(new FormsManager.ExcelDataCell(lvg.masseinheitDeProperty().get(), options));
                    datai.add(new FormsManager.ExcelDataCell(lvg.masseinheitItProperty().get(), options));
                    BigDecimal d = lvg.masseDeltaProperty().get();
                    if (d != null) {
                        datai.add(new FormsManager.ExcelDataCell(BigDecimalUtil.getPercentage(d), options));
                    } else {
                        datai.add(new FormsManager.ExcelDataCell(null, options));
                    }
                    datai.add(new FormsManager.ExcelDataCell(lvg.betragProperty().get(), options));

                    // rows for Massen, if any
                    if (withMassen && lvg.l != null) {
                        for (Masse m : lvg.l.getMasse()) {
                            // Zwischensumme lines are left out of the export. A null flag counts
                            // as a normal line.
                            if (m.isZwischensumme() != null && m.isZwischensumme()) {
                                continue;
                            }
                            java.util.List<FormsManager.ExcelDataCell> datam = new ArrayList<>();
                            data.add(datam);
                            // Empty cells up to indexMassen, so the description lands under the
                            // Beschreibung DE header.
                            for (int i = 0; i < indexMassen; i++) {
                                datam.add(new FormsManager.ExcelDataCell(null, options));
                            }
                            LanguageString lsDe = LanguageStringUtil.retrieveLanguageString(m.getBeschreibung(), "de");
                            LanguageString lsIt = LanguageStringUtil.retrieveLanguageString(m.getBeschreibung(), "it");
                            datam.add(new FormsManager.ExcelDataCell(lsDe == null ? "" : lsDe.getValue(), options));
                            datam.add(new FormsManager.ExcelDataCell(lsIt == null ? "" : lsIt.getValue(), options));
                            datam.add(new FormsManager.ExcelDataCell(m.getA(), options));
                            datam.add(new FormsManager.ExcelDataCell(m.getB(), options));
                            datam.add(new FormsManager.ExcelDataCell(m.getC(), options));
                            datam.add(new FormsManager.ExcelDataCell(m.getD(), options));
                            datam.add(new FormsManager.ExcelDataCell(m.getE(), options));
                            datam.add(new FormsManager.ExcelDataCell(m.getF(), options));
                            datam.add(new FormsManager.ExcelDataCell(MassenUtil.getMasse(m, projectCache), options));
                            // Empty cell under the Masse column, so the units that follow line up
                            // with Masseinheit DE and IT. Massen rows end there and have no Delta
                            // or Betrag cell.
                            datam.add(new FormsManager.ExcelDataCell(null, options));
                            datam.add(new FormsManager.ExcelDataCell(lvg.masseinheitDeProperty().get(), options));
                            datam.add(new FormsManager.ExcelDataCell(lvg.masseinheitItProperty().get(), options));
                        }
                    }
                }

                // export
                FormsManager.exportTable("Werte", headers, dataFormats, data);
            }
        } catch (Exception e) {
            // Any failure while building or writing the export is logged and shown to the user in
            // a dialog owned by the main window.
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, owner);
        }
    }

    // endregion

    // region Tab Einheitspreis Berechnung Update

    private void updateEinheitspreisBerechnungTab(final Leistung3 l3, final boolean doViewOnly) {

        // Unit price calculation exists only for leaf positions. The tab is disabled and emptied
        // for all others.
        tabEinheitspreisBerechnung.setDisable(!l3.isLeaf());

        if (l3.isLeaf()) {
            try {
                // load
                String eblLocation = "eu/beltelix/myava/EinheitspreisBerechnungLayout";
                ResourceBundle resourceBundle = ResourceBundle.getBundle(eblLocation);
                // The layout and its controller are loaded anew on every update, so the tab never
                // shows a stale controller from a previous Leistung.
                FXMLLoader fxmlLoader = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource(eblLocation + ".fxml"), resourceBundle);
                Node node = fxmlLoader.load();
                EinheitspreisBerechnungLayoutController layoutController = fxmlLoader.getController();
                // update
                boolean viewOnly = false;
                // Editing is allowed only when the caller does not request view-only and the
                // Leistung is a Neupreis. A null Neupreis flag counts as false and gives
                // view-only.
                if (node == null || (!doViewOnly && l3.getNeupreis() != null && l3.getNeupreis())) {
                    // editing only allowed for Neupreise
                } else {
                    viewOnly = true;
                }
                // The controller gets its data before its node is placed in the tab.
                layoutController.updateData(l3, props, viewOnly);
                // set
                tabEinheitspreisBerechnung.setContent(node);
            } catch (IOException e) {
                LOGGER.warning(e.getMessage());
                DialogUtil.showAlertDialog(e, owner);
            }
        } else {
            // Clearing the content drops the previous Leistung's calculation view.
            tabEinheitspreisBerechnung.setContent(null);
        }
    }

    // endregion

}
