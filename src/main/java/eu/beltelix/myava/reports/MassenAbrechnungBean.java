package eu.beltelix.myava.reports;

import java.math.BigDecimal;
import java.util.List;

/**
 * Row bean of the Abrechnung report.
 */
public class MassenAbrechnungBean {

    /** Total amount of the report rows. */
    public static BigDecimal getGesamtbetrag(List<MassenAbrechnungBean> beans) {
        throw new UnsupportedOperationException("not written yet");
    }
}
