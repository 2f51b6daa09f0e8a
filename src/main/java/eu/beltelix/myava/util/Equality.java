package eu.beltelix.myava.util;

import eu.beltelix.myava.project._2017.Project;

import java.io.File;

/**
 * Comparison of a project with its file.
 */
public class Equality {

    /** True when the project serialises to the same XML as the file holds. */
    public static boolean checkXMLProjectEquality(Project project, File file) {
        throw new UnsupportedOperationException("not written yet");
    }
}
