/*
 * Shows the positions of the Abrechnung as a tree flattened into one table, with the offer's unit
 * price, the billed quantity and the amount, plus a total line. Below that it shows the dated
 * quantity lines of the selected leaf position. updateData builds the row tree under leistungRoot,
 * which computes the amounts; selecting a row calls updateMassen, which binds the lines table to
 * that position's lines. Every change of lines goes through edit or the add and remove handlers.
 * These only touch lines dated in the open stage, and then call refreshSelected, which recomputes
 * the amounts from the root and the sum.
 */
package eu.beltelix.myava.abrechnung;

import eu.beltelix.myava.beans.Leistung3AngebotVarianteBaufortschritt;
import eu.beltelix.myava.javafx.Cleanable;
import eu.beltelix.myava.javafx.util.TableUtil;
import eu.beltelix.myava.javafx.util.converter.MyBigDecimalStringConverter;
import eu.beltelix.myava.javafx.util.converter.MyExpressionConverter;
import eu.beltelix.myava.project._2017.Angebot;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.MassbuchPosition;
import eu.beltelix.myava.project._2017.MasseBaufortschritt;
import eu.beltelix.myava.util.BaufortschrittUtil;
import eu.beltelix.myava.util.LanguageStringUtil;
import eu.beltelix.myava.util.MassbuchUtil;
import eu.beltelix.myava.util.MassenUtil;
import eu.beltelix.myava.util.TimeUtil;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.stage.Window;
import javafx.util.StringConverter;
import javafx.util.converter.LocalDateStringConverter;

/**
 * Controller of the quantity book (Massbuch): per position of the Abrechnung its dated quantity
 * lines (A–F expressions), the billed quantity and its amount at the offer's price. Lines dated
 * in a closed Baufortschritt stay as they are; new lines are dated in the open one.
 */
public class MassbuchLayoutController implements Cleanable {

    private Window owner;

    @FXML
    Label labelInfo;
    @FXML
    TableView<Leistung3AngebotVarianteBaufortschritt> tblPositionen;
    @FXML
    TableColumn<Leistung3AngebotVarianteBaufortschritt, String> colKodex;
    @FXML
    TableColumn<Leistung3AngebotVarianteBaufortschritt, String> colKurztextDe;
    @FXML
    TableColumn<Leistung3AngebotVarianteBaufortschritt, String> colKurztextIt;
    @FXML
    TableColumn<Leistung3AngebotVarianteBaufortschritt, String> colMasseinheit;
    @FXML
    TableColumn<Leistung3AngebotVarianteBaufortschritt, BigDecimal> colEinheitspreis;
    @FXML
    TableColumn<Leistung3AngebotVarianteBaufortschritt, BigDecimal> colMenge;
    @FXML
    TableColumn<Leistung3AngebotVarianteBaufortschritt, BigDecimal> colBetrag;
    @FXML
    TextField labelSum;
    @FXML
    ToolBar toolBarMassen;
    @FXML
    TableView<MasseBaufortschritt> tblMassen;
    @FXML
    TableColumn<MasseBaufortschritt, LocalDate> colDatum;
    @FXML
    TableColumn<MasseBaufortschritt, String> colBeschreibung;
    @FXML
    TableColumn<MasseBaufortschritt, String> colA;
    @FXML
    TableColumn<MasseBaufortschritt, String> colB;
    @FXML
    TableColumn<MasseBaufortschritt, String> colC;
    @FXML
    TableColumn<MasseBaufortschritt, String> colD;
    @FXML
    TableColumn<MasseBaufortschritt, String> colE;
    @FXML
    TableColumn<MasseBaufortschritt, String> colF;
    @FXML
    TableColumn<MasseBaufortschritt, Integer> colWeitervergabe;
    @FXML
    TableColumn<MasseBaufortschritt, BigDecimal> colMasse;
    @FXML
    ResourceBundle resources;

    /**
     * These three are set by updateData and are needed by every handler. clean sets the cache and
     * root to null again.
     */
    private ProjectCache projectCache;
    private Leistung3AngebotVarianteBaufortschritt leistungRoot;
    private boolean readOnly;

    public static ResourceBundle getResourceBundle() {
        return ResourceBundle.getBundle("eu/beltelix/myava/abrechnung/MassbuchLayout");
    }

    public void setOwner(Window owner) {
        this.owner = owner;
    }

    /** Shows an information text above the book. */
    public void setInfo(String info) {
        labelInfo.setText(info);
        // Managed follows visible, so a hidden label leaves no empty space in the layout.
        labelInfo.setVisible(info != null && !info.isEmpty());
        labelInfo.setManaged(labelInfo.isVisible());
    }

    /**
     * @param propsTable the table settings of the project
     * @param readOnly true when the book is closed (Endstand) or shows a copy
     */
    public void updateData(ProjectCache projectCache, Properties propsTable, boolean readOnly) {
        this.projectCache = projectCache;
        this.readOnly = readOnly;
        // The offer marked as chosen is used; otherwise the first offer, or null when the project
        // has none.
        Angebot angebot = projectCache.getProject().getAngebot().stream().filter(Angebot::isAusgewaehlt).findFirst()
                .orElse(projectCache.getProject().getAngebot().isEmpty() ? null : projectCache.getProject().getAngebot().getFirst());
        // Unit prices of new prices (Neupreise) are collected once and handed to every row.
        Map<String, BigDecimal> neupreise = MassbuchUtil.getEinheitspreiseForNeupreise(projectCache.getAbrechnung());
        // The root has no parent and no position; it only collects the top-level rows so that
        // their amounts add up.
        leistungRoot = new Leistung3AngebotVarianteBaufortschritt(null, null, projectCache, angebot, neupreise, null);
        List<Leistung3AngebotVarianteBaufortschritt> rows = new ArrayList<>();
        addLeistungen(rows, projectCache.getLeistungenAllSortedAbrechnung(), leistungRoot, angebot, neupreise);
        // Amounts are computed once the whole tree exists, because every parent sums its children.
        leistungRoot.forceUpdateBetragAngebotBaufortschrittChildren();

        colKodex.setCellValueFactory(cdf -> cdf.getValue().idComposedProperty());
        colKurztextDe.setCellValueFactory(cdf -> cdf.getValue().descriptionShortDeProperty());
        colKurztextIt.setCellValueFactory(cdf -> cdf.getValue().descriptionShortItProperty());
        colMasseinheit.setCellValueFactory(cdf -> cdf.getValue().masseinheitDeProperty());
        colEinheitspreis.setCellValueFactory(cdf -> cdf.getValue().einheitspreisAngebotProperty());
        // Prices and amounts are shown with two decimals and a euro sign.
        colEinheitspreis.setCellFactory(TextFieldTableCell.forTableColumn(new MyBigDecimalStringConverter(" \u20ac", 2)));
        colMenge.setCellValueFactory(cdf -> cdf.getValue().masseVarianteProperty());
        colMenge.setCellFactory(TextFieldTableCell.forTableColumn(new MyBigDecimalStringConverter()));
        colBetrag.setCellValueFactory(cdf -> cdf.getValue().betragAngebotVarianteProperty());
        colBetrag.setCellFactory(TextFieldTableCell.forTableColumn(new MyBigDecimalStringConverter(" \u20ac", 2)));
        // The table shows the flat depth-first list, while the sums run through the tree.
        tblPositionen.setItems(FXCollections.observableList(rows));
        // Each selection refills the lines table and its subcontract choices for the selected row.
        tblPositionen.getSelectionModel().selectedItemProperty().addListener((ov, o, n) -> updateMassen(n));
        updateSum();

        // In read-only mode neither the lines nor the toolbar can be changed.
        tblMassen.setEditable(!readOnly);
        toolBarMassen.setDisable(readOnly);
        colDatum.setCellValueFactory(cdf -> new ReadOnlyObjectWrapper<>(TimeUtil.toLocalDate(cdf.getValue().getDatum())));
        colDatum.setCellFactory(TextFieldTableCell.forTableColumn(new LocalDateStringConverter(DateTimeFormatter.ofPattern("dd.MM.yyyy"), null)));
        // A new date is taken only when it lies in the open stage. A line can therefore never be
        // moved into a closed stage, and edit also refuses lines that are already in one.
        colDatum.setOnEditCommit(e -> edit(e.getRowValue(), m -> {
            if (e.getNewValue() != null && isOpen(e.getNewValue())) {
                m.setDatum(TimeUtil.toXMLGregorianCalendar(e.getNewValue()));
            }
        }));
        // Only the German description is shown and edited.
        colBeschreibung.setCellValueFactory(cdf -> new ReadOnlyStringWrapper(
                beschreibung(cdf.getValue()) == null ? null : beschreibung(cdf.getValue()).getValue()));
        colBeschreibung.setCellFactory(TextFieldTableCell.forTableColumn());
        colBeschreibung.setOnEditCommit(e -> edit(e.getRowValue(),
                m -> LanguageStringUtil.retrieveOrInitLanguageString(m.getBeschreibung(), "de").setValue(e.getNewValue())));
        // The six factor columns A–F share one setup and differ only in the getter and setter.
        initFaktor(colA, MasseBaufortschritt::getA, MasseBaufortschritt::setA);
        initFaktor(colB, MasseBaufortschritt::getB, MasseBaufortschritt::setB);
        initFaktor(colC, MasseBaufortschritt::getC, MasseBaufortschritt::setC);
        initFaktor(colD, MasseBaufortschritt::getD, MasseBaufortschritt::setD);
        initFaktor(colE, MasseBaufortschritt::getE, MasseBaufortschritt::setE);
        initFaktor(colF, MasseBaufortschritt::getF, MasseBaufortschritt::setF);
        colWeitervergabe.setCellValueFactory(cdf -> new ReadOnlyObjectWrapper<>(cdf.getValue().getWeitervergabe()));
        // The value is the index of a subcontract of the position, or null for none.
        colWeitervergabe.setOnEditCommit(e -> edit(e.getRowValue(), m -> m.setWeitervergabe(e.getNewValue())));
        // The line's quantity is computed from its factors by MassenUtil and is never stored in
        // the table.
        colMasse.setCellValueFactory(cdf -> new ReadOnlyObjectWrapper<>(MassenUtil.getMasse(cdf.getValue(), projectCache)));
        colMasse.setCellFactory(TextFieldTableCell.forTableColumn(new MyBigDecimalStringConverter()));

        // Column widths, visibility and order are restored from the project settings and saved
        // back there, under the prefix "TBL_MASSBUCH_".
        if (propsTable != null) {
            TableUtil.restoreTableWidthVisibilityPosition(tblPositionen, propsTable, "TBL_MASSBUCH_");
            TableUtil.listenTableWidthVisibilityPosition(tblPositionen, propsTable, "TBL_MASSBUCH_");
        }
    }

    /** Wraps the positions depth first; a leaf gets its Massbuch entry where it has one. */
    private void addLeistungen(List<Leistung3AngebotVarianteBaufortschritt> rows, List<LeistungPosition> leistungen,
            Leistung3AngebotVarianteBaufortschritt parent, Angebot angebot, Map<String, BigDecimal> neupreise) {
        // Rows are added in pre-order, so a group comes before its positions: group G with P1 and
        // P2 gives G, P1, P2.
        for (LeistungPosition lp : leistungen) {
            Leistung3AngebotVarianteBaufortschritt row = new Leistung3AngebotVarianteBaufortschritt(parent, lp, projectCache, angebot,
                    neupreise, null);
            // Linking the row to its parent lets the parent's amount sum its children.
            parent.getSubLeistungenAngebotBaufortschritt().add(row);
            rows.add(row);
            if (row.isLeaf()) {
                // The entry is found by id, new price, type, work category and group. When it is
                // null the leaf has no lines yet, and handleMasseHinzufuegen creates the entry on
                // demand.
                MassbuchPosition mp = MassbuchUtil.getMassbuchPosition(projectCache.getAbrechnung().getMassbuch(), row.getIdComposed(),
                        row.getNeupreis(), row.getTyp(), row.getArbeitskategorie(), lp.getGruppe());
                if (mp != null) {
                    row.setMassbuchPosition(mp);
                }
            }
            // Sub-positions are added right after their parent, below it in the tree.
            addLeistungen(rows, lp.getLeistung(), row, angebot, neupreise);
        }
    }

    /**
     * Returns null when the line has no German description.
     */
    private static eu.beltelix.myava.project._2017.LanguageString beschreibung(MasseBaufortschritt m) {
        return LanguageStringUtil.retrieveLanguageString(m.getBeschreibung(), "de");
    }

    private void initFaktor(TableColumn<MasseBaufortschritt, String> col, Function<MasseBaufortschritt, String> get,
            BiConsumer<MasseBaufortschritt, String> set) {
        // Factors are kept as the entered expressions, not as numbers.
        col.setCellValueFactory(cdf -> new ReadOnlyStringWrapper(get.apply(cdf.getValue())));
        col.setCellFactory(TextFieldTableCell.forTableColumn(new MyExpressionConverter()));
        // Commits go through edit, so closed and read-only lines keep their values.
        col.setOnEditCommit(e -> edit(e.getRowValue(), m -> set.accept(m, e.getNewValue())));
    }

    /** Whether the date lies in the open Baufortschritt, where lines may be entered. */
    private boolean isOpen(LocalDate date) {
        // von is the first day of the open stage; null means every date is open.
        LocalDate von = BaufortschrittUtil.getPossibleRange(projectCache.getAbrechnung()).getInitialDate();
        // With von on day D, a line on D-1 is closed and a line on D is open. Without a date, a
        // line counts as open only when there is no lower limit.
        return von == null || (date != null && !date.isBefore(von));
    }

    /** Applies the change to a line of the open Baufortschritt and shows the new quantities. */
    private void edit(MasseBaufortschritt m, java.util.function.Consumer<MasseBaufortschritt> change) {
        // The check uses the line's current date, before the change, so a line already in a closed
        // stage is never changed.
        if (!readOnly && isOpen(TimeUtil.toLocalDate(m.getDatum()))) {
            change.accept(m);
            // The lines are sorted again, because the change may have moved the date.
            MassbuchUtil.sortMasseBaufortschritte(tblMassen.getItems());
        }
        // This also runs when the change was refused, so the cell shows the stored value again
        // instead of the rejected input.
        refreshSelected();
    }

    private void updateMassen(Leistung3AngebotVarianteBaufortschritt row) {
        boolean leaf = row != null && row.isLeaf();
        // Lines can be added only to a leaf and only when not read-only.
        toolBarMassen.setDisable(readOnly || !leaf);
        // A leaf with an entry gets a table backed by its own list, so adds and removes change the
        // Massbuch. Any other row gets a fresh empty list.
        tblMassen.setItems(leaf && row.bf != null ? FXCollections.observableList(row.bf.getMasseBaufortschritt())
                : FXCollections.observableArrayList());
        List<Integer> weitervergaben = new ArrayList<>();
        // null comes first, so a line can be set back to no subcontract.
        weitervergaben.add(null);
        for (int i = 0; leaf && row.bf != null && i < row.bf.getWeitervergabe().size(); i++) {
            // With two subcontracts the choices are null, 0 and 1, shown as "", "1" and "2".
            weitervergaben.add(i);
        }
        // The cell factory is replaced on each selection, because the choices depend on the
        // selected position.
        colWeitervergabe.setCellFactory(ComboBoxTableCell.forTableColumn(new StringConverter<Integer>() {
            @Override
            public String toString(Integer index) {
                return index == null ? "" : String.valueOf(index + 1);
            }

            @Override
            public Integer fromString(String string) {
                // Values are only picked from the list, never typed in.
                throw new UnsupportedOperationException("chosen, not typed");
            }
        }, FXCollections.observableList(weitervergaben)));
    }

    /** Adds a line dated today, or on the first day of the open Baufortschritt if that is later. */
    @FXML
    void handleMasseHinzufuegen() {
        Leistung3AngebotVarianteBaufortschritt row = tblPositionen.getSelectionModel().getSelectedItem();
        if (readOnly || row == null || !row.isLeaf()) {
            return;
        }
        if (row.bf == null) {
            // A leaf without an entry gets one now. updateMassen then rebinds the table to the new
            // entry's list, so the line added below lands in the Massbuch and not in a throwaway
            // empty list.
            row.setMassbuchPosition(MassbuchUtil.getOrCreateMassbuchPosition(projectCache.getAbrechnung().getMassbuch(),
                    row.getIdComposed(), row.getNeupreis(), row.getTyp(), row.getArbeitskategorie(), row.l.getGruppe()));
            updateMassen(row);
        }
        LocalDate von = BaufortschrittUtil.getPossibleRange(projectCache.getAbrechnung()).getInitialDate();
        // A line dated today would fall into a closed stage when the open one starts later; in
        // that case the open stage's first day is used instead.
        LocalDate datum = von != null && von.isAfter(LocalDate.now()) ? von : LocalDate.now();
        MasseBaufortschritt m = new MasseBaufortschritt();
        m.setDatum(TimeUtil.toXMLGregorianCalendar(datum));
        tblMassen.getItems().add(m);
        // Sorting keeps the lines in order, and the new line is then selected wherever it ends up.
        MassbuchUtil.sortMasseBaufortschritte(tblMassen.getItems());
        tblMassen.getSelectionModel().select(m);
        refreshSelected();
    }

    /** Removes the selected lines of the open Baufortschritt. */
    @FXML
    void handleMasseEntfernen() {
        if (!readOnly) {
            // Only selected lines of the open stage are removed, and selected lines in closed
            // stages stay. The list is collected before removeAll, because removing items changes
            // the selection being read.
            tblMassen.getItems().removeAll(tblMassen.getSelectionModel().getSelectedItems().stream()
                    .filter(m -> isOpen(TimeUtil.toLocalDate(m.getDatum()))).toList());
            refreshSelected();
        }
    }

    /** Shows the quantities and amounts again after a change of lines. */
    private void refreshSelected() {
        // Amounts are recomputed from the root down, and the lines table is redrawn so its
        // quantity column is recomputed as well.
        leistungRoot.forceUpdateBetragAngebotBaufortschrittChildren();
        tblMassen.refresh();
        updateSum();
    }

    private void updateSum() {
        // A missing total is shown as zero, in the same format as the amount column.
        BigDecimal sum = leistungRoot.getBetragAngebotVariante();
        labelSum.setText("\u2211 " + resources.getString("lbl.gesamt") + ": "
                + new MyBigDecimalStringConverter(" \u20ac", 2).toString(sum == null ? BigDecimal.ZERO : sum));
    }

    @Override
    public void clean() {
        // Replacing the items and dropping the cache and root leaves the controller holding no
        // project data. updateData must run again before further use.
        tblPositionen.setItems(FXCollections.observableArrayList());
        tblMassen.setItems(FXCollections.observableArrayList());
        leistungRoot = null;
        projectCache = null;
    }
}
