package eu.beltelix.myava;

import eu.beltelix.myava.project._2017.Angebot;
import eu.beltelix.myava.util.cache.ProjectCache;

/**
 * Controller of the analysis view (AnalyseLayout.fxml).
 */
public class AnalyseLayoutController {

    public void updateDataForAngebot(ProjectCache projectCache, Angebot angebot) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void updateDataForProject(ProjectCache projectCache) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** fromAbrechnungExport: the data is the Abrechnung exported as an Ausschreibung. */
    public void updateDataForProject(ProjectCache projectCache, boolean fromAbrechnungExport) {
        // the exported Abrechnung is an Ausschreibung project, analysed like any other
        updateDataForProject(projectCache);
    }
}
