/*
 * Declares the update call for controllers that display a position's quantity entry.
 */
package eu.beltelix.myava;

import eu.beltelix.myava.beans.Position3;

/**
 * A controller that shows the quantity entry of a position.
 */
public interface MassenUpdatable {

    void updateDetailsMasseneingabe(Position3 p3);
}
