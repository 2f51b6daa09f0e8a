/*
 * Builds the price analysis and market price survey submenus for a position table's row context
 * menu. Every action goes through menuItem. menuItem runs the action on each selected leaf's
 * LeistungPosition, recalculates that row's amount, and then refreshes the details once.
 * deleteItem wraps such an item behind an OK/Cancel confirmation. Subclasses supply the dialog
 * owner and the details refresh.
 */
package eu.beltelix.myava;

import eu.beltelix.myava.beans.Leistung3;
import eu.beltelix.myava.project._2017.LanguageString;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.MarktpreisErhebung;
import eu.beltelix.myava.project._2017.Position;
import eu.beltelix.myava.project._2017.Preisanalyse;
import eu.beltelix.myava.project._2017.Preiserhebung;
import eu.beltelix.myava.resource.ResourceBundleHelper;
import eu.beltelix.myava.serdes.ProjectSerDes;
import eu.beltelix.myava.util.ClipboardUtil;
import eu.beltelix.myava.util.PositionUtil;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.stage.Window;

/**
 * Base of the position table controllers (bill of quantities, new prices).
 */
public abstract class AbstractPositionLayoutController<T extends Leistung3> {

    protected ResourceBundleHelper resourceBundleHelper;

    /**
     * Owner of the error and confirmation dialogs shown by the menu actions.
     */
    protected abstract Window getOwner();

    /**
     * Called after each menu action with the focused selected row, which may be null.
     */
    protected abstract void updateDetails(T row);

    protected abstract ProjectCache getProjectCache();

    /**
     * Adds the price analysis submenu to the row context menu of the table: "create" gives each
     * selected leaf without analysis, survey and calculation one analysis row of its own text,
     * unit and unit price (Masse 1); "delete" removes the analyses of the selected rows.
     */
    public void addPreisanalyseContextMenu(ContextMenu contextMenu, TableView<T> table) {
        // The labels come from the market price survey controller's bundle, not from this
        // controller's.
        ResourceBundle rb = ResourceBundle.getBundle(MarktpreisErhebungLayoutController.RESOURCE_BUNDLE);
        Menu menu = new Menu(rb.getString("lbl.preisanalyse"));
        menu.getItems().add(menuItem(rb.getString("lbl.preisanalyseErstellen"), table, l -> {
            // Creates an analysis only when the position has no analysis, survey or calculation
            // yet, so choosing "create" twice does not add a second one.
            if (l.getPreisanalyse().isEmpty() && !PositionUtil.hasMarktpreisErhebung(l) && !PositionUtil.hasEinheitspreisBerechnung(l)) {
                Preisanalyse pa = new Preisanalyse();
                pa.setKodex(l.getId());
                // Copies each language's short text into the analysis description.
                for (Position.Beschreibung b : l.getBeschreibung()) {
                    LanguageString ls = new LanguageString();
                    ls.setLang(b.getLang());
                    ls.setValue(b.getKurztext());
                    pa.getBeschreibung().add(ls);
                }
                if (l.getMasseinheit() != null) {
                    // Deep copy, so the analysis does not share the Masseinheit object with the
                    // position.
                    pa.setMasseinheit(ProjectSerDes.deepCopyJAXB(l.getMasseinheit()));
                }
                // With Masse 1, the analysis amount equals the unit price; for example, 1 × 12.50
                // gives 12.50, so the position's price stays the same.
                pa.setMasse("1");
                pa.setEinheitspreis(l.getEinheitspreis());
                l.getPreisanalyse().add(pa);
            }
        }));
        menu.getItems().add(deleteItem(rb, rb.getString("lbl.preisanalyseLoeschen"), table, l -> l.getPreisanalyse().clear()));
        contextMenu.getItems().add(menu);
    }

    /**
     * Mnemonic parsing is off, so an underscore in a label is shown as it is.
     */
    private MenuItem menuItem(String text, TableView<T> table, Consumer<LeistungPosition> action) {
        MenuItem mi = new MenuItem(text);
        mi.setMnemonicParsing(false);
        mi.setOnAction(e -> {
            try {
                // Loops over a snapshot of the selection, so changes to the selection during the
                // actions do not affect the loop; null rows and group rows are skipped.
                for (T row : new ArrayList<>(table.getSelectionModel().getSelectedItems())) {
                    if (row != null && row.isLeaf()) {
                        action.accept(row.l);
                        // Recalculates this row's amount right after its position has changed.
                        row.updateBetrag();
                    }
                }
                updateDetails(table.getSelectionModel().getSelectedItem());
            } catch (Exception ex) {
                DialogUtil.showAlertDialog(ex, getOwner());
            }
        });
        return mi;
    }

    private MenuItem deleteItem(ResourceBundle rb, String text, TableView<T> table, Consumer<LeistungPosition> action) {
        MenuItem mi = menuItem(text, table, action);
        // Keeps the handler built by menuItem, so it runs only when the user confirms with OK;
        // closing the dialog counts as no.
        var onAction = mi.getOnAction();
        mi.setOnAction(e -> {
            if (DialogUtil.showConfirmationDialog(text, text, rb.getString("lbl.fortfahren"), getOwner())
                    .filter(b -> b == ButtonType.OK).isPresent()) {
                onAction.handle(e);
            }
        });
        return mi;
    }

    /**
     * Adds the market price survey submenu to the row context menu of the table: copy the rows of
     * the selected position, paste them into the selected leaves that have no analysis and no
     * calculation, delete the surveys of the selected rows.
     */
    public void addMarktpreisErhebungContextMenu(ContextMenu contextMenu, TableView<T> table) {
        ResourceBundle rb = ResourceBundle.getBundle(MarktpreisErhebungLayoutController.RESOURCE_BUNDLE);
        Menu menu = new Menu(rb.getString("lbl.marktpreisErhebung"));
        MenuItem copy = new MenuItem(rb.getString("lbl.kopieren"));
        copy.setOnAction(e -> {
            T row = table.getSelectionModel().getSelectedItem();
            // Copies from the focused row only; a row without a survey leaves the clipboard
            // unchanged.
            if (row != null && row.l.getMarktpreisErhebung() != null) {
                ClipboardUtil.exportPreiserhebungen(row.l.getMarktpreisErhebung().getPreiserhebung());
            }
        });
        menu.getItems().add(copy);
        menu.getItems().add(menuItem(rb.getString("lbl.einfuegen"), table, l -> {
            // Pastes only into positions with no analysis and no calculation. An existing survey
            // is extended, not replaced.
            if (l.getPreisanalyse().isEmpty() && !PositionUtil.hasEinheitspreisBerechnung(l)) {
                // The clipboard is read again for each selected row.
                List<Preiserhebung> pes = ClipboardUtil.importPreiserhebungen();
                if (l.getMarktpreisErhebung() == null) {
                    l.setMarktpreisErhebung(new MarktpreisErhebung());
                }
                l.getMarktpreisErhebung().getPreiserhebung().addAll(pes);
            }
        }));
        // Deleting removes the whole survey object, not just its rows.
        menu.getItems().add(deleteItem(rb, rb.getString("lbl.marktpreisErhebungLoeschen"), table, l -> l.setMarktpreisErhebung(null)));
        contextMenu.getItems().add(menu);
    }
}
