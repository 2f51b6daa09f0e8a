package eu.beltelix.myava.util;

import eu.beltelix.myava.project._2017.Project;

/**
 * Helpers for the images of a project.
 */
public class ImageUtil {

    /** Reduces images larger than {@code maxBytes}; returns how many were reduced. */
    public static int reduceImage(Project project, int maxBytes) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Returns how many images were removed. */
    public static int removeAllImages(Project project) {
        throw new UnsupportedOperationException("not written yet");
    }
}
