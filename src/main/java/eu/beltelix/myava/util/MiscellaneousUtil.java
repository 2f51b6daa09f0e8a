/*
 * Counts what the project holds and shows the numbers in a modal information dialog. collect
 * flattens the position tree of the project and of every Bauteil into one list, group nodes
 * included, so all counts run over the same list. Positions are counted only as leaves, while
 * quantity lines, price analyses and pictures are summed over every node. Labels are Italian when
 * the locale is Locale.ITALY and German otherwise, and a missing Abrechnung gives zeros for its
 * figures.
 */
package eu.beltelix.myava.util;

import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.resource.LanguageResourceBundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.stage.Window;

/**
 * Dialog of miscellaneous project tools.
 */
public class MiscellaneousUtil {

    /** Shows the key figures of the project: how many positions, quantities, offers and so on it holds. */
    public void showDialog(Project project, Window owner) {
        // This is an identity comparison with the Locale.ITALY constant; every other locale gets
        // the German labels.
        boolean it = LanguageResourceBundle.getLocalee() == Locale.ITALY;
        List<LeistungPosition> all = new ArrayList<>();
        collect(project.getLeistung(), all);
        project.getBauteil().forEach(bt -> collect(bt.getLeistung(), all));
        Project.Abrechnung abrechnung = project.getAbrechnung();
        // A LinkedHashMap keeps insertion order, so the dialog rows appear in the order in which
        // they are put below.
        Map<String, Integer> figures = new LinkedHashMap<>();
        // Only leaves count as positions; groups are in the list but are filtered out here.
        figures.put(it ? "Voci" : "Positionen", (int) all.stream().filter(lp -> lp.getLeistung().isEmpty()).count());
        figures.put(it ? "Parti d'opera" : "Bauteile", project.getBauteil().size());
        figures.put(it ? "Righe delle quantità" : "Massenzeilen", all.stream().mapToInt(lp -> lp.getMasse().size()).sum());
        figures.put(it ? "Analisi prezzi" : "Preisanalysen", all.stream().mapToInt(lp -> lp.getPreisanalyse().size()).sum());
        figures.put(it ? "Immagini" : "Bilder", all.stream().mapToInt(lp -> lp.getBild().size()).sum());
        figures.put(it ? "Offerte" : "Angebote", project.getAngebot().size());
        figures.put(it ? "Varianti" : "Varianten", abrechnung == null ? 0 : abrechnung.getVariante().size());
        figures.put(it ? "Stati d'avanzamento" : "Baufortschritte", abrechnung == null ? 0 : abrechnung.getBaufortschritt().size());
        figures.put(it ? "Voci del libretto delle misure" : "Massbuch-Einträge", abrechnung == null ? 0 : abrechnung.getMassbuch().size());
        figures.put(it ? "Liste in economia" : "Regielisten", abrechnung == null ? 0 : abrechnung.getRegieliste().size());
        figures.put(it ? "Documenti" : "Dokumente", abrechnung == null ? 0 : abrechnung.getDokument().size());
        GridPane grid = new GridPane();
        grid.setHgap(20);
        grid.setVgap(4);
        int row = 0;
        for (Map.Entry<String, Integer> e : figures.entrySet()) {
            // Each figure becomes one grid row, with the label on the left and the number on the
            // right.
            grid.addRow(row++, new Label(e.getKey()), new Label(String.valueOf(e.getValue())));
        }
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.initOwner(owner);
        alert.setTitle(it ? "Varie" : "Verschiedenes");
        alert.setHeaderText(it ? "Il progetto in cifre" : "Das Projekt in Zahlen");
        alert.getDialogPane().setContent(grid);
        // showAndWait blocks until the dialog is closed and must run on the JavaFX application
        // thread.
        alert.showAndWait();
    }

    private static void collect(List<LeistungPosition> leistungen, List<LeistungPosition> all) {
        for (LeistungPosition lp : leistungen) {
            // Each parent is added before its children, depth-first.
            all.add(lp);
            collect(lp.getLeistung(), all);
        }
    }
}
