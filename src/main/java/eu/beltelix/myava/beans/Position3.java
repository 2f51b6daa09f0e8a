/*
 * The shared base for row beans that wrap a priced position. It passes the questions of whether a
 * unit-price calculation or a price analysis exists to PositionUtil, and it gives access to the
 * position's market-price survey.
 */
package eu.beltelix.myava.beans;

import eu.beltelix.myava.project._2017.MarktpreisErhebung;
import eu.beltelix.myava.project._2017.Position;
import eu.beltelix.myava.util.PositionUtil;

/**
 * Row bean of a position that carries prices (Leistung or Richtpreis).
 */
public abstract class Position3 extends PositionAbstract3 {

    protected Position3(PositionAbstract3 parent, Position p) {
        super(parent, p);
    }

    public boolean hasEinheitspreisBerechnung() {
        return PositionUtil.hasEinheitspreisBerechnung(p);
    }

    public boolean hasPreisanalyse() {
        return PositionUtil.hasPreisanalyse(p);
    }

    /** The survey of the position; a position without one gets an empty one, to which the survey tab adds its rows. */
    public MarktpreisErhebung getMarktpreisErhebung() {
        // This getter changes the position: the first call on a position without a survey creates
        // one and stores it, so later calls return that same object.
        if (p.getMarktpreisErhebung() == null) {
            p.setMarktpreisErhebung(new MarktpreisErhebung());
        }
        return p.getMarktpreisErhebung();
    }
}
