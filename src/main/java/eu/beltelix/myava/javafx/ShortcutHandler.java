package eu.beltelix.myava.javafx;

import javafx.scene.control.ContextMenu;

/**
 * Fires the context-menu item whose accelerator matches a shortcut pressed in a table. The
 * table's user data holds its ContextMenus.
 */
public class ShortcutHandler {

    /** The menu of the empty table area (nullable) and the menu of the rows. */
    public record ContextMenus(ContextMenu emptyAreaMenu, ContextMenu rowMenu) {
    }
}
