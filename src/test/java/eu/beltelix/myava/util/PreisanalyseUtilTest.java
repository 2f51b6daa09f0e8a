/*
 * Checks the market price survey. Rows whose ignorieren is null or false count, and the row of
 * 1000 marked true is left out, so the average is (10 + 20) / 2 = 15.00. With the flag true the
 * percentages are not applied. Otherwise Allgemeinspesen and Unternehmergewinn, 10 % each, give
 * 18.15. A row's result applies its factor and then its delta, and the average is built from these
 * results.
 */
package eu.beltelix.myava.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.beltelix.myava.project._2017.MarktpreisErhebung;
import eu.beltelix.myava.project._2017.Preiserhebung;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/**
 * The survey average and the row result that the market price survey tab shows.
 */
class PreisanalyseUtilTest {

    /**
     * Builds one survey row; a null string leaves factor or delta unset.
     */
    private static Preiserhebung row(String ep, String faktor, String delta, Boolean ignorieren) {
        Preiserhebung pe = new Preiserhebung();
        pe.setEinheitspreis(new BigDecimal(ep));
        pe.setFaktor(faktor == null ? null : new BigDecimal(faktor));
        pe.setEinheitspreisDelta(delta == null ? null : new BigDecimal(delta));
        pe.setIgnorieren(ignorieren);
        return pe;
    }

    @Test
    void averageLeavesIgnoredRowsOutAndAddsPercentages() {
        MarktpreisErhebung me = new MarktpreisErhebung();
        me.getPreiserhebung().add(row("10.00", null, null, null));
        me.getPreiserhebung().add(row("20.00", null, null, false));
        me.getPreiserhebung().add(row("1000.00", null, null, true));
        // BigDecimal equals also compares scale, so the average must come out with exactly two
        // decimals.
        assertEquals(new BigDecimal("15.00"), PreisanalyseUtil.getMarktpreisErhebung(me, true));
        me.setAllgemeinspesen(new BigDecimal("10"));
        me.setUnternehmergewinn(new BigDecimal("10"));
        // 15 * 1.10 * 1.10
        assertEquals(new BigDecimal("18.15"), PreisanalyseUtil.getMarktpreisErhebung(me));
        assertEquals(new BigDecimal("15.00"), PreisanalyseUtil.getMarktpreisErhebung(me, true));
    }

    @Test
    void rowResultWithFactorAndDelta() {
        // 10 * 2 - 10 %
        assertEquals(new BigDecimal("18.00"), PreisanalyseUtil.getErgebnis(row("10.00", "2", "-10", null)));
        MarktpreisErhebung me = new MarktpreisErhebung();
        me.getPreiserhebung().add(row("10.00", "2", "-10", null));
        me.getPreiserhebung().add(row("12.00", null, null, null));
        // The first row counts with its result 18, not its price 10: (18 + 12) / 2 = 15.00.
        assertEquals(new BigDecimal("15.00"), PreisanalyseUtil.getMarktpreisErhebung(me));
    }
}
