package eu.beltelix.myava.util;

import eu.beltelix.myava.project._2017.Project;

import javafx.stage.Window;

/**
 * Dialog of miscellaneous project tools.
 */
public class MiscellaneousUtil {

    public void showDialog(Project project, Window owner) {
        throw new UnsupportedOperationException("not written yet");
    }
}
