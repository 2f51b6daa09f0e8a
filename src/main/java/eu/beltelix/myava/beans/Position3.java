package eu.beltelix.myava.beans;

import eu.beltelix.myava.project._2017.MarktpreisErhebung;
import eu.beltelix.myava.project._2017.Position;

/**
 * Row bean of a position that carries prices (Leistung or Richtpreis).
 */
public abstract class Position3 extends PositionAbstract3 {

    protected Position3(PositionAbstract3 parent, Position p) {
        super(parent, p);
    }

    public boolean hasEinheitspreisBerechnung() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean hasPreisanalyse() {
        throw new UnsupportedOperationException("not written yet");
    }

    public MarktpreisErhebung getMarktpreisErhebung() {
        throw new UnsupportedOperationException("not written yet");
    }
}
