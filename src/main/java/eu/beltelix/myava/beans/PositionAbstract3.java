/*
 * The root of the row-bean hierarchy: it holds the wrapped position, a fixed parent link and an
 * expand/collapse flag. Subclasses supply the composed Kodex, the leaf test and the amount update,
 * which the comparator and the trees rely on.
 */
package eu.beltelix.myava.beans;

import eu.beltelix.myava.project._2017.Position;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * Root of the row-bean hierarchy: one row of a position tree wrapping a {@link Position}.
 */
public abstract class PositionAbstract3 {

    /** The wrapped position; null marks the invisible root. */
    public final Position p;

    /**
     * Set once at construction; it cannot be changed later.
     */
    private final PositionAbstract3 parent;

    /**
     * Rows start expanded.
     */
    private final BooleanProperty showingChildren = new SimpleBooleanProperty(true);

    protected PositionAbstract3(PositionAbstract3 parent, Position p) {
        this.parent = parent;
        this.p = p;
    }

    public PositionAbstract3 getParent() {
        return parent;
    }

    public abstract String getIdComposed();

    public abstract boolean isLeaf();

    public abstract void updateBetrag();

    public boolean isShowingChildren() {
        return showingChildren.get();
    }

    public BooleanProperty showingChildrenProperty() {
        return showingChildren;
    }
}
