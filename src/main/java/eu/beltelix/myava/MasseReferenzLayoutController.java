/*
 * Fills the quantity references table. A recursive walk over the position tree records, for every
 * position declaring a reference id, its dotted Kodex and short text, and collects the Kodexe of
 * positions whose quantity lines use each id. Each row is a three-element string array of Kodex,
 * description and users.
 */
package eu.beltelix.myava;

import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.project._2017.Position;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.resource.LanguageResourceBundle;
import eu.beltelix.myava.util.LanguageStringUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

/**
 * Controller of the quantity references view (MasseReferenzLayout.fxml).
 */
public class MasseReferenzLayoutController {

    @FXML
    TableView<String[]> tblMasseReferenz;
    @FXML
    TableColumn<String[], String> colKodex;
    @FXML
    TableColumn<String[], String> colBeschreibung;
    @FXML
    TableColumn<String[], String> colVerwendetIn;

    @FXML
    void initialize() {
        // Each column shows one fixed slot of the row array: 0 Kodex, 1 description, 2 users.
        colKodex.setCellValueFactory(f -> new ReadOnlyStringWrapper(f.getValue()[0]));
        colBeschreibung.setCellValueFactory(f -> new ReadOnlyStringWrapper(f.getValue()[1]));
        colVerwendetIn.setCellValueFactory(f -> new ReadOnlyStringWrapper(f.getValue()[2]));
    }

    /** One row per position that carries a quantity reference id, with the Kodexe of the positions whose lines use it. */
    public void updateData(Project project) {
        // LinkedHashMap keeps rows in tree order. A second declaration of the same id overwrites
        // the row but keeps the first one's place in the order.
        Map<String, String[]> referenced = new LinkedHashMap<>();
        // TreeSet sorts the using Kodexe and drops duplicates when several lines of one position
        // use the same id.
        Map<String, TreeSet<String>> users = new LinkedHashMap<>();
        collect(project.getLeistung(), null, referenced, users);
        tblMasseReferenz.getItems().clear();
        // Ids that are only used but never declared get no row. Example: R1 declared at 01.02 and
        // used by 01.03 and 01.02.01 gives the row {01.02, short text, "01.02.01, 01.03"}.
        referenced.forEach((id, row) -> {
            row[2] = String.join(", ", users.getOrDefault(id, new TreeSet<>()));
            tblMasseReferenz.getItems().add(row);
        });
    }

    private static void collect(List<LeistungPosition> leistungen, String parentKodex, Map<String, String[]> referenced,
            Map<String, TreeSet<String>> users) {
        String lang = LanguageResourceBundle.getLocalee() == Locale.ITALY ? "it" : "de";
        for (LeistungPosition lp : leistungen) {
            // Joins ids with dots down the tree. Example: id 03 under 01.02 becomes 01.02.03.
            String kodex = parentKodex == null ? lp.getId() : parentKodex + "." + lp.getId();
            if (lp.getMassenReferenzId() != null && !lp.getMassenReferenzId().isEmpty()) {
                Position.Beschreibung b = LanguageStringUtil.retrieveBeschreibung(lp.getBeschreibung(), lang);
                // A missing description gives an empty text; the users slot is filled in later by
                // updateData.
                referenced.put(lp.getMassenReferenzId(), new String[] { kodex, b == null ? "" : b.getKurztext(), "" });
            }
            for (Masse m : lp.getMasse()) {
                if (m.getMassenReferenzId() != null && !m.getMassenReferenzId().isEmpty()) {
                    users.computeIfAbsent(m.getMassenReferenzId(), k -> new TreeSet<>()).add(kodex);
                }
            }
            collect(lp.getLeistung(), kodex, referenced, users);
        }
    }
}
