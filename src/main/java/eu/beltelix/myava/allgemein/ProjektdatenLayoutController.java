/*
 * Fills read-only labels with the project's language and tender type, and with counts of its
 * Leistungen, Bauteile, Angebote and Baufortschritte. The language and tender type use the same
 * bundle and key prefixes as the settings tab.
 */
package eu.beltelix.myava.allgemein;

import eu.beltelix.myava.project._2017.Information;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Project;

import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

/**
 * Controller of the project data screen (Projektdaten): an overview of the project.
 */
public class ProjektdatenLayoutController {

    @FXML
    Label labelSprache;
    @FXML
    Label labelAusschreibungTyp;
    @FXML
    Label labelLeistungen;
    @FXML
    Label labelBauteile;
    @FXML
    Label labelAngebote;
    @FXML
    Label labelBaufortschritte;

    public void updateData(Project project) {
        Information information = project.getInformation();
        // The texts come from the settings screen's bundle, so the labels read the same as the
        // settings combo boxes.
        ResourceBundle names = ResourceBundle.getBundle("eu/beltelix/myava/allgemein/ProjekteinstellungenLayout");
        labelSprache.setText(information == null ? "" : ProjekteinstellungenLayoutController.converter(names, "lang.").toString(information.getLang()));
        labelAusschreibungTyp.setText(information == null ? "" : ProjekteinstellungenLayoutController.converter(names, "ausschreibungTyp.").toString(information.getAusschreibungTyp()));
        labelLeistungen.setText(String.valueOf(count(project.getLeistung())));
        labelBauteile.setText(String.valueOf(project.getBauteil().size()));
        labelAngebote.setText(String.valueOf(project.getAngebot().size()));
        // A project without Abrechnung counts zero Baufortschritte.
        labelBaufortschritte.setText(String.valueOf(project.getAbrechnung() == null ? 0 : project.getAbrechnung().getBaufortschritt().size()));
    }

    /** The number of Leistungen with all their sub-Leistungen. */
    private static int count(List<LeistungPosition> leistungen) {
        int n = leistungen.size();
        for (LeistungPosition leistung : leistungen) {
            // The recursion adds each level's size. Two top Leistungen, one of them with three
            // children, one of which has a child of its own, give 2 + 3 + 1 = 6.
            n += count(leistung.getLeistung());
        }
        return n;
    }
}
