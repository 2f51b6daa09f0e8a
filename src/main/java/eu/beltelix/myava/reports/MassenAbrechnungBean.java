/*
 * Immutable row of the Abrechnung report, built and printed by PrintManager. datum is null on
 * summed rows, and getGesamtbetrag adds up the amounts of a list of rows.
 */
package eu.beltelix.myava.reports;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Objects;

/**
 * Row bean of the Abrechnung report: a position summed up, or one of its quantity lines (with its
 * date).
 */
public class MassenAbrechnungBean {

    public final String kodex;
    public final String kurztext1;
    public final String kurztext2;
    public final String einheit;
    public final LocalDate datum;
    public final BigDecimal masse;
    public final BigDecimal einheitspreis;
    public final BigDecimal betrag;

    public MassenAbrechnungBean(String kodex, String kurztext1, String kurztext2, String einheit, LocalDate datum,
            BigDecimal masse, BigDecimal einheitspreis, BigDecimal betrag) {
        this.kodex = kodex;
        this.kurztext1 = kurztext1;
        this.kurztext2 = kurztext2;
        this.einheit = einheit;
        this.datum = datum;
        this.masse = masse;
        this.einheitspreis = einheitspreis;
        this.betrag = betrag;
    }

    /** Total amount of the report rows. */
    public static BigDecimal getGesamtbetrag(List<MassenAbrechnungBean> beans) {
        // Rows with a null amount are skipped, and an empty list gives zero; for example, amounts
        // 10.50, null and 4.25 give 14.75.
        return beans.stream().map(b -> b.betrag).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
