package eu.beltelix.myava.util;

import javafx.scene.Node;

/**
 * Icons used in several screens.
 */
public class IconUtil {

    public static Node getIconFilterKategorien() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** May return null. */
    public static Node getIconWeitervergabe(int count) {
        throw new UnsupportedOperationException("not written yet");
    }
}
