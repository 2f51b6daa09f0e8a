/*
 * Splits every billed position's amount among the billing's companies and lists one row per
 * company with its total. PrintManager.prepareAbrechnung0 is called with fixed flags and yields
 * one bean per position, with code, amount and unit price. Each bean is matched with the Massbuch
 * positions whose service id equals its code. The totals are kept in an array indexed like the
 * contact list, and the rows are rebuilt on every call.
 */
package eu.beltelix.myava.abrechnung;

import eu.beltelix.myava.Language;
import eu.beltelix.myava.javafx.util.converter.MyBigDecimalStringConverter;
import eu.beltelix.myava.contacts.Contact2LayoutController;
import eu.beltelix.myava.project._2017.MassbuchPosition;
import eu.beltelix.myava.project._2017.ProjectContact;
import eu.beltelix.myava.project._2017.Weitervergabe;
import eu.beltelix.myava.reports.MassenAbrechnungBean;
import eu.beltelix.myava.reports.PrintManager;
import eu.beltelix.myava.util.AbrechnungUtil;
import eu.beltelix.myava.util.ContactUtil;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.TextFieldTableCell;

/**
 * Controller of the subcontracting split tab (Weitervergabe Aufteilung): the billed amount of
 * every company. Of a position's amount, each subcontracting entry gives its euro shares to the
 * subcontractors and the rest of its quantity's amount to its main company; what is left goes to
 * the position's main contractor (the first company unless another is set).
 */
public class WeitervergabeAufteilungLayoutController {

    /** One company with its share. */
    public record Anteil(int index, ProjectContact contact, BigDecimal betrag) {
    }

    @FXML
    TableView<Anteil> tableAufteilung;
    @FXML
    TableColumn<Anteil, String> colUnternehmen;
    @FXML
    TableColumn<Anteil, String> colRelation;
    @FXML
    TableColumn<Anteil, BigDecimal> colBetrag;

    public void updateData(ProjectCache projectCache) {
        List<ProjectContact> contacts = projectCache.getAbrechnung().getProjectContact();
        // One running total per contact, in the same order as the contact list; each starts at
        // zero.
        BigDecimal[] betraege = new BigDecimal[contacts.size()];
        java.util.Arrays.fill(betraege, BigDecimal.ZERO);
        List<MassenAbrechnungBean> beans = PrintManager.prepareAbrechnung0(new HashMap<>(), projectCache, null, true, false, false,
                false, null, Language.Language1.Deutsch, Language.Language2.Italienisch, true, true, false, false, false, false, false,
                false, false, null, null);
        for (MassenAbrechnungBean bean : beans) {
            // Beans without an amount are skipped, and everything is skipped when there are no
            // contacts to credit.
            if (bean.betrag == null || contacts.isEmpty()) {
                continue;
            }
            BigDecimal rest = bean.betrag;
            Integer hauptunternehmen = null;
            for (MassbuchPosition mp : projectCache.getAbrechnung().getMassbuch()) {
                if (!bean.kodex.equals(mp.getLeistungId())) {
                    continue;
                }
                // Keeps the first non-null main company among the matching positions.
                hauptunternehmen = hauptunternehmen != null ? hauptunternehmen : mp.getBietergemeinschaft();
                for (Weitervergabe w : mp.getWeitervergabe()) {
                    BigDecimal anteile = BigDecimal.ZERO;
                    // Euro shares are credited by contact index, limited to both list lengths;
                    // shares beyond the contact count are neither credited nor subtracted from the
                    // rest.
                    for (int i = 0; i < w.getUnternehmer().size() && i < contacts.size(); i++) {
                        betraege[i] = betraege[i].add(w.getUnternehmer().get(i));
                        anteile = anteile.add(w.getUnternehmer().get(i));
                    }
                    rest = rest.subtract(anteile);
                    if (w.getBietergemeinschaft() != null && w.getBietergemeinschaft() < contacts.size() && w.getMasse() != null
                            && bean.einheitspreis != null) {
                        // Example: quantity 10 at 25.00 gives 250.00; with shares 60 and 40 the
                        // entry's main company gets 150.00 and the rest drops by 250.00. If the
                        // shares exceed the quantity's amount, teil is negative.
                        BigDecimal teil = w.getMasse().multiply(bean.einheitspreis).setScale(2, RoundingMode.HALF_UP).subtract(anteile);
                        betraege[w.getBietergemeinschaft()] = betraege[w.getBietergemeinschaft()].add(teil);
                        rest = rest.subtract(teil);
                    }
                }
            }
            // A missing or out-of-range main company falls back to the first contact, who then
            // receives the rest.
            int index = hauptunternehmen == null || hauptunternehmen >= contacts.size() ? 0 : hauptunternehmen;
            betraege[index] = betraege[index].add(rest);
        }
        ResourceBundle rb = Contact2LayoutController.getResourceBundle();
        // The cell factories are set again on every call; the company name uses the row's index.
        colUnternehmen.setCellValueFactory(cdf -> new ReadOnlyStringWrapper(
                AbrechnungUtil.getProjectContactName(cdf.getValue().contact(), cdf.getValue().index())));
        colRelation.setCellValueFactory(cdf -> new ReadOnlyStringWrapper(cdf.getValue().contact().getRelation() == null ? ""
                : ContactUtil.getRelationName(rb, cdf.getValue().contact().getRelation())));
        colBetrag.setCellValueFactory(cdf -> new ReadOnlyObjectWrapper<>(cdf.getValue().betrag()));
        colBetrag.setCellFactory(TextFieldTableCell.forTableColumn(new MyBigDecimalStringConverter(" \u20ac", 2)));
        // Rows are cleared and rebuilt, one per contact, in list order.
        tableAufteilung.getItems().clear();
        for (int i = 0; i < contacts.size(); i++) {
            tableAufteilung.getItems().add(new Anteil(i, contacts.get(i), betraege[i]));
        }
    }
}
