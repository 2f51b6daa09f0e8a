/*
 * Sums the project's Leistungen into one table row per group value, plus a total row. updateData
 * only stores the cache, group and factor, so it must run before refreshData, which reads them.
 * refreshData builds rows by Arbeitskategorie (no group), by Kostenkategorie, by Teilabschnitt or
 * by Gruppe value, and hands them to refreshData(list). That method copies each row, applies the
 * factor to the Nach-Mass and Pauschal amounts, and appends the total. resources, kept from
 * initialize, supplies the "ohne" and total labels.
 */
package eu.beltelix.myava.ausschreibung;

import eu.beltelix.myava.beans.LeistungsverzeichnisGruppe;
import eu.beltelix.myava.javafx.util.converter.MyBigDecimalStringConverter;
import eu.beltelix.myava.project._2017.Gruppe;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Position;
import eu.beltelix.myava.resource.LanguageResourceBundle;
import eu.beltelix.myava.util.GruppenUtil;
import eu.beltelix.myava.util.LanguageStringUtil;
import eu.beltelix.myava.util.LeistungPositionUtil;
import eu.beltelix.myava.util.MassenUtil;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Function;
import java.util.stream.Stream;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.TextFieldTableCell;

/**
 * Controller of the summary of the bill of quantities by group.
 */
public class LeistungsverzeichnisGruppenLayoutController implements Initializable {

    /** Stands for the grouping by Kostenkategorie. */
    public static final Gruppe KOSTENKATEGORIE = new Gruppe();

    @FXML
    private TableView<LeistungsverzeichnisGruppe> tblGruppen;
    @FXML
    private TableColumn<LeistungsverzeichnisGruppe, String> colBeschreibung;
    @FXML
    private TableColumn<LeistungsverzeichnisGruppe, BigDecimal> colNachMass;
    @FXML
    private TableColumn<LeistungsverzeichnisGruppe, BigDecimal> colPauschal;
    @FXML
    private TableColumn<LeistungsverzeichnisGruppe, BigDecimal> colSicherheit;
    @FXML
    private TableColumn<LeistungsverzeichnisGruppe, BigDecimal> colGesamt;

    private ResourceBundle resources;
    private ProjectCache projectCache;
    private Gruppe gruppe;
    /**
     * Scales the Nach-Mass and Pauschal amounts in refreshData(list); null leaves them as they
     * are.
     */
    private BigDecimal factorOhneSicherheit;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.resources = resources;
        // The language is fixed once here, so the description column keeps it for the controller's
        // lifetime.
        boolean italian = LanguageResourceBundle.getLocalee() == Locale.ITALY;
        colBeschreibung.setCellValueFactory(cd -> new SimpleStringProperty(italian ? cd.getValue().getBeschreibungIt() : cd.getValue().getBeschreibungDe()));
        setupColumn(colNachMass, LeistungsverzeichnisGruppe::getAufMassPreis);
        setupColumn(colPauschal, LeistungsverzeichnisGruppe::getPauschalPreis);
        setupColumn(colSicherheit, LeistungsverzeichnisGruppe::getSicherheitsPreis);
        // Null amounts are skipped. For example, 100 + null + 5 gives 105, and a row with all
        // three null shows 0.
        setupColumn(colGesamt, g -> Stream.of(g.getAufMassPreis(), g.getPauschalPreis(), g.getSicherheitsPreis())
                .filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add));
    }

    private static void setupColumn(TableColumn<LeistungsverzeichnisGruppe, BigDecimal> column, Function<LeistungsverzeichnisGruppe, BigDecimal> value) {
        // Each cell gets a fresh property built from the bean's getter; the column shows a
        // snapshot, not a live binding.
        column.setCellValueFactory(cd -> new SimpleObjectProperty<>(value.apply(cd.getValue())));
        // All amount columns share the MyBigDecimalStringConverter format with the " €" suffix.
        column.setCellFactory(TextFieldTableCell.forTableColumn(new MyBigDecimalStringConverter(" €", 2)));
    }

    /**
     * @param gruppe the group to sum up by; null = Arbeitskategorie
     * @param factorOhneSicherheit may be null
     */
    public void updateData(ProjectCache projectCache, Gruppe gruppe, BigDecimal factorOhneSicherheit) {
        this.projectCache = projectCache;
        this.gruppe = gruppe;
        this.factorOhneSicherheit = factorOhneSicherheit;
    }

    public void refreshData() {
        List<LeistungPosition> leistungen = projectCache.getLeistungenAllSorted();
        // A null gruppe selects the Arbeitskategorie summary built by LeistungPositionUtil.
        if (gruppe == null) {
            refreshData(LeistungPositionUtil.getLeistungsbeschreibungenSOA(leistungen, projectCache));
        } else {
            refreshData(getGruppen(leistungen));
        }
    }

    /** Rows per Kostenkategorie (the top-level positions), per Teilabschnitt or per value of the group. */
    private List<LeistungsverzeichnisGruppe> getGruppen(List<LeistungPosition> leistungen) {
        // Insertion order is display order: Kostenkategorie rows follow the Leistungen, Wert rows
        // follow the Gruppe's definition, and the "ohne" row is appended after them.
        Map<String, LeistungsverzeichnisGruppe> rows = new LinkedHashMap<>();
        // Compared by identity: only the very Gruppe object held as the project's Teilabschnitt
        // gets the quantity-splitting path.
        boolean isTeilabschnitt = gruppe == projectCache.getInformation().getTeilabschnitt();
        // The KOSTENKATEGORIE sentinel is also matched by identity.
        if (gruppe == KOSTENKATEGORIE) {
            for (LeistungPosition lp : leistungen) {
                // One row per top-level LeistungPosition, keyed by its id and labelled id plus
                // Kurztext. A repeated id adds to the first row and keeps that row's label.
                LeistungsverzeichnisGruppe row = getRow(rows, lp.getId(), lp.getId() + " " + getKurztext(lp, "de"), lp.getId() + " " + getKurztext(lp, "it"));
                // Every leaf under this position contributes its amount for its whole quantity.
                LeistungPositionUtil.forEachLeaf(List.of(lp), null, (kodex, leaf) -> LeistungPositionUtil.addBetrag(row, leaf,
                        LeistungPositionUtil.getBetrag(leaf, MassenUtil.getMasse(leaf.getMasse(), projectCache))));
            }
            return new ArrayList<>(rows.values());
        }
        // Rows for all values are created up front, so a value no leaf uses still appears, and in
        // the Gruppe order.
        for (Gruppe.Wert w : gruppe.getWert()) {
            getRow(rows, w.getId(), w.getName(), w.getName());
        }
        LeistungPositionUtil.forEachLeaf(leistungen, null, (kodex, leaf) -> {
            BigDecimal masseGesamt = MassenUtil.getMasse(leaf.getMasse(), projectCache);
            // A leaf's quantity is split across Teilabschnitte and whatever is not assigned goes
            // to "ohne". For example, total 10, TA1 4 and TA2 null give 4 to TA1 and 6 to "ohne".
            if (isTeilabschnitt) {
                BigDecimal masseOhne = masseGesamt == null ? BigDecimal.ZERO : masseGesamt;
                for (Gruppe.Wert w : gruppe.getWert()) {
                    BigDecimal masse = MassenUtil.getMasse(leaf.getMasse(), Optional.of(w.getId()), projectCache);
                    LeistungPositionUtil.addBetrag(rows.get(w.getId()), leaf, LeistungPositionUtil.getBetrag(leaf, masse));
                    masseOhne = masse == null ? masseOhne : masseOhne.subtract(masse);
                }
                // The "ohne" row only gets an amount when a remainder is left.
                if (masseOhne.signum() != 0) {
                    LeistungPositionUtil.addBetrag(getRowOhne(rows), leaf, LeistungPositionUtil.getBetrag(leaf, masseOhne));
                }
            } else {
                String wertRef = GruppenUtil.getGruppeWertRef(leaf.getGruppe(), gruppe.getId());
                // A leaf without a value for this Gruppe, or with a reference to a value the
                // Gruppe no longer lists, counts under "ohne".
                LeistungsverzeichnisGruppe row = wertRef == null || !rows.containsKey(wertRef) ? getRowOhne(rows) : rows.get(wertRef);
                LeistungPositionUtil.addBetrag(row, leaf, LeistungPositionUtil.getBetrag(leaf, masseGesamt));
            }
        });
        return new ArrayList<>(rows.values());
    }

    private static LeistungsverzeichnisGruppe getRow(Map<String, LeistungsverzeichnisGruppe> rows, String key, String de, String it) {
        // The labels matter only when the key is first seen; later calls return the existing row
        // unchanged.
        return rows.computeIfAbsent(key, k -> newRow(de, it));
    }

    private static LeistungsverzeichnisGruppe newRow(String de, String it) {
        LeistungsverzeichnisGruppe row = new LeistungsverzeichnisGruppe();
        row.setBeschreibungDe(de);
        row.setBeschreibungIt(it);
        return row;
    }

    private LeistungsverzeichnisGruppe getRowOhne(Map<String, LeistungsverzeichnisGruppe> rows) {
        // Keyed by null, which LinkedHashMap accepts, and labelled the same in both languages.
        return getRow(rows, null, resources.getString("lbl.ohne"), resources.getString("lbl.ohne"));
    }

    private static String getKurztext(LeistungPosition lp, String lang) {
        Position.Beschreibung b = LanguageStringUtil.retrieveBeschreibung(lp.getBeschreibung(), lang);
        // An empty string instead of null keeps the Kostenkategorie label free of the word "null".
        return b == null || b.getKurztext() == null ? "" : b.getKurztext();
    }

    /** Shows the given rows instead of those of a group, with the factor applied and a total row. */
    public void refreshData(List<LeistungsverzeichnisGruppe> gruppen) {
        // New rows are built rather than changing the given ones, so the caller's list keeps its
        // unscaled amounts.
        List<LeistungsverzeichnisGruppe> rows = new ArrayList<>();
        for (LeistungsverzeichnisGruppe g : gruppen) {
            LeistungsverzeichnisGruppe row = newRow(g.getBeschreibungDe(), g.getBeschreibungIt());
            row.setAufMassPreis(applyFactor(g.getAufMassPreis()));
            row.setPauschalPreis(applyFactor(g.getPauschalPreis()));
            // Sicherheit is copied unscaled.
            row.setSicherheitsPreis(g.getSicherheitsPreis());
            rows.add(row);
        }
        // The total is taken over the already scaled rows, so it matches the column sums shown.
        LeistungPositionUtil.LeistungenTyp summe = LeistungPositionUtil.getLeistungenTyp(rows);
        LeistungsverzeichnisGruppe total = newRow(resources.getString("lbl.gesamt"), resources.getString("lbl.gesamt"));
        total.setAufMassPreis(summe.nachMass);
        total.setPauschalPreis(summe.pauschal);
        total.setSicherheitsPreis(summe.sicherheit);
        rows.add(total);
        // Replaces all earlier rows, including the old total.
        tblGruppen.getItems().setAll(rows);
    }

    private BigDecimal applyFactor(BigDecimal preis) {
        // Rounded HALF_UP to two places. For example, 123.45 × 1.1 = 135.795 becomes 135.80. A
        // null amount or a null factor returns the amount unchanged and unrounded.
        return preis == null || factorOhneSicherheit == null ? preis : preis.multiply(factorOhneSicherheit).setScale(2, RoundingMode.HALF_UP);
    }
}
