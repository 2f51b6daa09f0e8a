package eu.beltelix.myava.util;

import eu.beltelix.myava.project._2017.Bauteil;
import eu.beltelix.myava.project._2017.Project;

/**
 * Helpers for the Bauteile (building parts) of a project.
 */
public class BauteilUtil {

    public static Bauteil createAndAddBauteil(Project project, String name) {
        throw new UnsupportedOperationException("not written yet");
    }
}
