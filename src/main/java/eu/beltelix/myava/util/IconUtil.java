/*
 * Creates the FontAwesome icon nodes that several screens share.
 */
package eu.beltelix.myava.util;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import javafx.scene.Node;

/**
 * Icons used in several screens.
 */
public class IconUtil {

    public static Node getIconFilterKategorien() {
        // A new view is made on every call because a JavaFX Node can have only one parent.
        return new FontAwesomeIconView(FontAwesomeIcon.TAGS);
    }

    /** Null without subcontracts; one share icon, a double one for several. */
    public static Node getIconWeitervergabe(int count) {
        // A zero or negative count gives no icon.
        if (count <= 0) {
            return null;
        }
        return new FontAwesomeIconView(count == 1 ? FontAwesomeIcon.SHARE : FontAwesomeIcon.SHARE_ALT);
    }
}
