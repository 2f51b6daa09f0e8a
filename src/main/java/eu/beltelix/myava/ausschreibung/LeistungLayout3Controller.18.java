package eu.beltelix.myava.ausschreibung;

import eu.beltelix.myava.AbstractPositionLayoutController;
import eu.beltelix.myava.MassenUpdatable;
import eu.beltelix.myava.RichtpreisAddable;
import eu.beltelix.myava.beans.Leistung3;
import eu.beltelix.myava.beans.Masse3Leistung;
import eu.beltelix.myava.javafx.Cleanable;
import eu.beltelix.myava.javafx.util.table.ColumnFilter2;
import eu.beltelix.myava.javafx.util.table.TableFilter2;
import eu.beltelix.myava.project._2017.Gruppe;
import eu.beltelix.myava.project._2017.Information;
import eu.beltelix.myava.project._2017.LeistungTyp;
import eu.beltelix.myava.resource.LanguageResourceBundle;
import eu.beltelix.myava.util.AvaxUtil;
import eu.beltelix.myava.util.MassenUtil;
import eu.beltelix.myava.util.StringUtil;
import eu.beltelix.myava.util.cache.ProjectCache;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Dialog;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.GridPane;
import org.controlsfx.control.PropertySheet;

public class LeistungLayout3Controller extends AbstractPositionLayoutController<Leistung3> implements Initializable, Cleanable, RichtpreisAddable, MassenUpdatable {

    private final static Logger LOGGER = Logger.getLogger(LeistungLayout3Controller.class.getName());

    ProjectCache projectCache;
    TableFilter2<Leistung3> tableFilter;

    @FXML TableColumn<Leistung3,LeistungTyp>   colTyp;
    @FXML TableColumn<Leistung3,String>        colEventualPosition;
    @FXML TableColumn<Leistung3,String>        colArbeitskategorie;
    final List<TableColumn<Leistung3,String>> colGroups = new ArrayList<>();


    /**
     * These cell value factories cast the row value, so they only suit tables whose rows are of
     * the cast type.
     */
    private static ObservableValue getKodexCellValue(TableColumn.CellDataFeatures param) {
        return ((BIMUpdateProperty)param.getValue()).kodexProperty();
    }

    private static ObservableValue getTypeCellValue(TableColumn.CellDataFeatures param) {
        return ((BIMUpdateProperty)param.getValue()).typeProperty();
    }

    private static ObservableValue getTeilabschnittCellValue(TableColumn.CellDataFeatures param) { return ((Masse3Leistung)param.getValue()).teilabschnittProperty(); }

    private void onGruppeWahlChanged(Information projInformation, GridPane gridPane, int frow, Gruppe  g, Dialog dialog, ObservableValue observable, AvaxUtil.GruppeWahl oldValue, AvaxUtil.GruppeWahl newValue) {
        // Matching is by identity. gNew stays null when nothing is chosen or the choice is not
        // among the project's groups, and then the rows are only cleared.
        Gruppe gNew = null;
        for (Gruppe gx : projInformation.getGruppe())
            if (newValue!=null && newValue.g == gx)
                gNew = gx;

        List<Node> toRemove = new ArrayList<>();
        for (Node node : gridPane.getChildren()) {
            int ci  = GridPane.getColumnIndex(node);
            int ri  = GridPane.getRowIndex(node);
            // Clears column 3 and beyond for the rows of the current group, from frow up to frow
            // plus the size of g's values (exclusive). For example, frow 2 with 3 values clears
            // rows 2 to 4.
            if (ci >= 3 && ri >= frow && ri < (frow+g.getWert().size())) {
                GridPane.clearConstraints(node);
                toRemove.add(node);
            }
        }
        // Removal happens after the loop so the children list is not changed while it is being
        // iterated.
        gridPane.getChildren().removeAll(toRemove);
        if (gNew != null) {
            updateGridPaneForWerte(gridPane,3,frow,g.getWert(),gNew.getWert());
        }
        // Resizes the window so it fits the rebuilt rows.
        dialog.getDialogPane().getScene().getWindow().sizeToScene();
    }

    private void onOwnerParentChanged(Node node, ObservableValue obs, Parent oldParent, Parent newParent) {
        // A null parent means the node was detached from the scene graph, so the windows opened
        // from it are closed.
        if (newParent==null) {
            LOGGER.info("Owner Pane closed: "+node);
            // close the richtpreis editors and the search window
            cleanupRichtpreisEditors();
            cleanupSearchWindow();
        }
    }

    public class TableFilter2Leistung3 extends TableFilter2<Leistung3> {
        TableFilter2Leistung3(TableView<Leistung3> tableView, boolean isLazy) {
            super(tableView, isLazy);
        }

        @Override
        public void applyForAllColumns() {
            // Rebuilds the filters for all nested columns with the subclass, so the leaf-only rule
            // applies.
            columnFilters.setAll(tableView.getColumns().stream()
                    .flatMap(this::extractNestedColumns)
                    .map(c -> new ColumnFilter2Leistung3<>(this, c))
                    .collect(Collectors.toList()));
        }
    }

    public class ColumnFilter2Leistung3<R> extends ColumnFilter2<Leistung3, R> {

        public ColumnFilter2Leistung3(TableFilter2<Leistung3> tableFilter, TableColumn<Leistung3, R> tableColumn) {
            super(tableFilter, tableColumn);
        }

        @Override
        public boolean evaluate(Leistung3 item) {
            // For type, eventual position, work category and group columns, a non-leaf row matches
            // only if at least one leaf below it matches, so groups stay visible when a child
            // fits. All other columns use the normal evaluation.
            if (colTyp == getTableColumn() || colEventualPosition == getTableColumn()
                || colArbeitskategorie == getTableColumn()
                || colGroups.contains(getTableColumn())) {

                // these we only look in the leaf items !!
                if (item.isLeaf()) // we are a leaf evaluate like super!
                    return super.evaluate(item);

                // Recurses through the whole subtree. A non-leaf item with no sub-Leistungen never
                // matches these columns.
                for (Leistung3 l3Sub : item.getSubLeistungen()) {
                    boolean bSub = evaluate(l3Sub);
                    if (bSub)
                        return true;
                }

                return false; // no leaf match found
            }
            return super.evaluate(item);
        }
    }



    /**
     * The key strings here match UserdefinedNrItem's keys and must stay in sync with them.
     */
    public static class UserdefinedNrsOptions extends HashMap<String, ObjectProperty<Object>> {

        private static final long serialVersionUID = -5338867113751585554L;
        public static final String PREFIX = "PREFIX";
        public static final String START_NUMBER = "NUMBER";
        public static final String SUFFIX = "SUFFIX";


    }

    public class UserdefinedNrItem implements PropertySheet.Item {

        public static final String KEY_PREFIX = "PREFIX";
        public static final String KEY_START_NUMBER = "NUMBER";
        public static final String KEY_SUFFIX = "SUFFIX";

        final String key;
        private final ObjectProperty<Object> property;

        public UserdefinedNrItem(String key, ObjectProperty<Object> property) {
            this.key = key;
            this.property = property;
        }

        @Override
        public Class<?> getType() {
            Class c;
            // The start number is edited as an Integer. Prefix, suffix and any unknown key are
            // edited as String.
            switch (key) {
                case KEY_START_NUMBER:
                    c = Integer.class;
                    break;
                case KEY_PREFIX:
                case KEY_SUFFIX:
                    c = String.class;
                    break;
                default:
                    c = String.class;
            }
            return c;
        }

        public String getCategory() {
            return "";
        }

        @Override
        public String getName() {
            // The displayed name and the description are always the same text.
            return getDescription();
        }

        @Override
        public String getDescription() {
            String desc;
            // A null or empty key yields an empty description instead of a resource lookup.
            if (key!=null && !key.isEmpty())
                desc = resourceBundleHelper.getResourceString(key);
            else
                desc = "";
            return desc;
        }

        public Object getValue() {
            return property.get();
        }

        public void setValue(Object value) {
            property.set(value);
        }

        @Override
        public Optional<ObservableValue<?>> getObservableValue() {
            return Optional.of(property);
        }
    }


    class CallableAdd implements Callable<Void> {

        @Override
        public Void call() {
            handleAddMasse();
            return null;
        }
    }

    static final class CodexName {

        final Leistung3 l3;
        final String idComposed;

        public CodexName(Leistung3 l3) {
            this.l3 = l3;
            // The composed id is captured once, while the description is read again on every
            // toString call.
            this.idComposed = l3.getIdComposed();
        }

        @Override
        public String toString() {
            String desc;
            // Only Locale.ITALY selects the Italian text. Every other locale shows the German
            // text.
            if (LanguageResourceBundle.getLocalee() == Locale.ITALY)
                desc = l3.getDescriptionShortIt();
            else
                desc = l3.getDescriptionShortDe();

            if (desc != null && !desc.isEmpty()) {
                // Caps the description at 100 characters plus "...". A 130-character text becomes
                // 103 characters.
                int newLen = Math.min(100, desc.length());
                if (newLen != desc.length())
                    desc = desc.substring(0, newLen) + "...";
            }
            // A null description gives only the id. An empty one gives the id followed by a space.
            String s = idComposed + (desc == null ? "" : " " + desc);
            // Leaf items get a euro marker when a unit price is set, and the maple leaf marker
            // otherwise.
            if (l3.isLeaf()) {
                if (l3.getEinheitspreis() != null)
                    s += " (€)";
                else
                    s += " (\uD83C\uDF41)"; // maple leaf
            }
            return s;
        }

    }



    public enum BIMUpdateType {
        DELETE,
        UPDATE,
        NEW
    }


    public static class BIMUpdateProperty {

        private final SimpleObjectProperty<BIMUpdateType> type;
        private final SimpleStringProperty kodex;
        private final SimpleStringProperty value1;
        private final SimpleStringProperty value2;
        private final SimpleStringProperty hint;

        public BIMUpdateProperty(BIMUpdateType type, String kodex, String value1, String value2) {
            this.type = new SimpleObjectProperty(type);
            this.kodex = new SimpleStringProperty(kodex);
            this.value1 = new SimpleStringProperty(value1);
            this.value2 = new SimpleStringProperty(value2);
            this.hint = new SimpleStringProperty();
            // Only UPDATE entries get a hint: " = " when StringUtil.compare finds the values
            // equal, " ≠ " otherwise. The hint stays null for other types.
            if (type == BIMUpdateType.UPDATE)
                this.hint.set(StringUtil.compare(value1, value2) == 0 ? " = " : " ≠ ");
        }

        public BIMUpdateType getType() {
            return type.get();
        }

        public SimpleObjectProperty<BIMUpdateType> typeProperty() {
            return type;
        }

        public String getKodex() {
            return kodex.get();
        }

        public SimpleStringProperty kodexProperty() {
            return kodex;
        }

        public String getValue1() {
            return value1.get();
        }

        public SimpleStringProperty value1Property() {
            return value1;
        }

        public String getValue2() {
            return value2.get();
        }

        public SimpleStringProperty value2Property() {
            return value2;
        }

        public String getHint() { return hint.get(); }

        public SimpleStringProperty hintProperty() {
            return hint;
        }
    }


    class Leistung3TreeItem {

        public final Leistung3 lp;
        public final String parentId;

        public Leistung3TreeItem(Leistung3 lp, String parentId) {
            this.lp = lp;
            this.parentId = parentId;
        }

        /**
         * Evaluated once per instance, so a later locale change does not affect existing items.
         */
        final String TREE_VIEW_ROOT = LanguageResourceBundle.getLocalee() == Locale.ITALY
                ? "Tutti Codici" : "Alle Kodexe";

        @Override
        public String toString() {
            // A null Leistung stands for the tree root.
            if (lp == null)
                return TREE_VIEW_ROOT;
            // Prefixes the parent id, so parent "3" and id "2" give "3.2".
            String cId = (parentId == null) ? lp.getId() : parentId + "." + lp.getId();
            String sDesc;
            if (LanguageResourceBundle.getLocalee() == Locale.ITALY)
                sDesc = lp.getDescriptionShortIt();
            else
                sDesc = lp.getDescriptionShortDe();


            if (sDesc == null)
                sDesc = "";
            // Only items without sub-Leistungen show group info and mass. A null mass is shown as
            // 0.
            if (lp.getSubLeistungen().isEmpty()) {

                String sGruppen = getGruppenInfos(lp.l);
                if (sGruppen != null && !sGruppen.isEmpty())
                    sDesc += " " + sGruppen;

                BigDecimal bdMasse = MassenUtil.getMasse(lp.l.getMasse(), projectCache);
                if (bdMasse == null)
                    bdMasse = BigDecimal.ZERO;
                sDesc += " (" + bdMasse.toPlainString() + ")";
            }
            return cId + " " + sDesc;
        }
    }

}
