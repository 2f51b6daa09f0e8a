/*
 * Creates day-work lists in a project's billing and computes their amounts. A line's amount is
 * quantity times unit price, and a list's amount is the sum of its complete lines. RegielisteWahl
 * pairs a list with a display number and an observable selection flag. Its text shows that number,
 * the list's date and the list total from getBetrag.
 */
package eu.beltelix.myava.util;

import eu.beltelix.myava.javafx.util.converter.NumberToFormat;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.project._2017.Regieliste;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * Day-work lists (Regielisten) of the Abrechnung.
 */
public class RegielisteUtil {

    /** A Regieliste offered for selection. */
    public static class RegielisteWahl {

        public final Regieliste regieliste;
        public final int nr;
        /**
         * Observable, so a list cell or checkbox can bind to it; the constructor seeds it with the
         * given value.
         */
        public final BooleanProperty selected;

        public RegielisteWahl(Regieliste regieliste, ProjectCache projectCache, int nr, boolean selected) {
            this.regieliste = regieliste;
            this.nr = nr;
            this.selected = new SimpleBooleanProperty(selected);
        }

        /** "2. 15.03.2026 (1.234,50 €)": number, date and amount of the list. */
        @Override
        public String toString() {
            LocalDate datum = TimeUtil.toLocalDate(regieliste.getDatum());
            // When the list has no date, the date and its trailing space are left out, so the text
            // is just the number, a period and the bracketed amount.
            return nr + ". " + (datum == null ? "" : datum.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) + " ")
                    + "(" + NumberToFormat.format2(getBetrag(regieliste)) + " \u20ac)";
        }
    }

    /** A new list dated today, with a random id, appended to the Abrechnung. */
    public static Regieliste createAndAddRegieliste(Project project) {
        Regieliste regieliste = new Regieliste();
        setRandomID(regieliste);
        // LocalDate.now() takes today in the default time zone of the running system.
        regieliste.setDatum(TimeUtil.toXMLGregorianCalendar(LocalDate.now()));
        ProjectUtil.getAbrechnung(project).getRegieliste().add(regieliste);
        return regieliste;
    }

    public static void setRandomID(Regieliste regieliste) {
        regieliste.setId(UUID.randomUUID().toString());
    }

    /** Quantity times unit price of a line, rounded to cents; null while either is missing. */
    public static BigDecimal getBetrag(Regieliste.Zeile zeile) {
        // Rounds HALF_UP to two places: 2.5 × 13.333 = 33.3325 gives 33.33, while 0.5 × 0.01 =
        // 0.005 gives 0.01.
        return zeile.getMasse() == null || zeile.getEinheitspreis() == null ? null
                : zeile.getMasse().multiply(zeile.getEinheitspreis()).setScale(2, RoundingMode.HALF_UP);
    }

    /** Sum of the line amounts of a list. */
    public static BigDecimal getBetrag(Regieliste regieliste) {
        // Starts at BigDecimal.ZERO, so a list without lines totals zero rather than null, and so
        // does one whose lines all lack a quantity or price; such incomplete lines are skipped.
        BigDecimal sum = BigDecimal.ZERO;
        for (Regieliste.Zeile zeile : regieliste.getZeile()) {
            if (getBetrag(zeile) != null) {
                sum = sum.add(getBetrag(zeile));
            }
        }
        return sum;
    }
}
