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
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public boolean isLeaf() {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public void updateBetrag() {
        throw new UnsupportedOperationException("not written yet");
    }
}
