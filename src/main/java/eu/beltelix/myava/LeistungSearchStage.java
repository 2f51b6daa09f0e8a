/*
 * Opens a small search window over the position rows of one table and jumps through the hits by
 * selecting and scrolling. The hit list and cursor are fields, so consecutive searches with the
 * same text walk on through the same hits. Each call builds the window's content afresh and shows
 * it.
 */
package eu.beltelix.myava;

import eu.beltelix.myava.beans.Leistung3;
import eu.beltelix.myava.project._2017.Information;
import eu.beltelix.myava.resource.LanguageResourceBundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Search window over the rows of a position table; hits are selected in the table.
 */
public class LeistungSearchStage<T extends Leistung3> extends Stage {

    /**
     * Rows matching the last searched text, in the order of the searched list; current is the
     * index of the hit last shown, -1 before the first.
     */
    private final List<T> hits = new ArrayList<>();
    private int current = -1;

    /**
     * Each search (Enter or the button) with a changed text collects the rows whose Kodex, short
     * or long texts (de/it) contain it, ignoring case; repeating it moves on to the next hit.
     */
    public void handleButtonSearch(List<T> rows, TableView<T> table, Window owner, Information information) {
        // Italian labels only when the locale is Locale.ITALY; every other locale gets German.
        boolean it = LanguageResourceBundle.getLocalee() == Locale.ITALY;
        TextField text = new TextField();
        Label result = new Label();
        // the window grows with the hit count, so the button and the count stay readable
        result.textProperty().addListener((o, a, v) -> sizeToScene());
        Button search = new Button(it ? "Cerca" : "Suchen");
        // A one-element array so the lambda can remember the last text; starting at null makes the
        // first search always collect.
        String[] searched = { null };
        Runnable next = () -> {
            String s = text.getText().trim().toLowerCase(Locale.ROOT);
            if (!s.equals(searched[0])) {
                searched[0] = s;
                hits.clear();
                current = -1;
                for (T row : rows) {
                    // An empty text matches no row, so searching blank shows "0/0".
                    if (!s.isEmpty() && Stream.of(row.getIdComposed(), row.getDescriptionShortDe(), row.getDescriptionShortIt(),
                            row.descriptionLongDeProperty().get(), row.descriptionLongItProperty().get())
                            .anyMatch(v -> v != null && v.toLowerCase(Locale.ROOT).contains(s))) {
                        hits.add(row);
                    }
                }
            }
            if (hits.isEmpty()) {
                result.setText("0/0");
                return;
            }
            // Wraps around. Example: with 3 hits, current goes 0, 1, 2 and back to 0, and the
            // label shows 1/3, 2/3, 3/3, 1/3.
            current = (current + 1) % hits.size();
            // The hit's position is looked up in the table's own items, because the searched rows
            // and the table's rows can be ordered differently.
            int index = table.getItems().indexOf(hits.get(current));
            table.getSelectionModel().clearAndSelect(index);
            table.scrollTo(index);
            result.setText((current + 1) + "/" + hits.size());
        };
        text.setOnAction(e -> next.run());
        search.setOnAction(e -> next.run());
        HBox box = new HBox(8, text, search, result);
        box.setPadding(new Insets(10));
        setScene(new Scene(box));
        setTitle(it ? "Cerca" : "Suchen");
        if (owner != null) {
            initOwner(owner);
        }
        show();
    }
}
