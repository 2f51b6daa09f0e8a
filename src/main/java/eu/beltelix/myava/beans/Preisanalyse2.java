package eu.beltelix.myava.beans;

import java.math.BigDecimal;

/**
 * Price analysis bean of a position.
 */
public class Preisanalyse2 {

    public BigDecimal getEinheitspreis() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Recomputes the result after changes of the market price survey. */
    public void updateErgebnis() {
        throw new UnsupportedOperationException("not written yet");
    }
}
