/*
 * Adapts a price-list position to the Position3 tree: its id is its own Kodex without the parent's
 * prefix, it is a leaf when it holds no Richtpreis entries, and it never computes an amount.
 */
package eu.beltelix.myava.beans;

import eu.beltelix.myava.project._2017.RichtpreisPosition;

/**
 * View wrapper of a {@link RichtpreisPosition}; edits go straight into the wrapped position.
 */
public class Richtpreis3 extends Position3 {

    public Richtpreis3(Richtpreis3 parent, RichtpreisPosition rp) {
        super(parent, rp);
    }

    @Override
    public String getIdComposed() {
        return p.getId();
    }

    @Override
    public boolean isLeaf() {
        return ((RichtpreisPosition) p).getRichtpreis().isEmpty();
    }

    @Override
    public void updateBetrag() {
        // a price-list entry has a unit price but no quantity, so there is no amount to total
    }
}
