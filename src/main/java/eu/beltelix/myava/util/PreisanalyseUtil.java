/*
 * Turns price list entries (RichtpreisPosition) into survey rows (Preiserhebung) and price
 * analysis rows, and computes a market price from a MarktpreisErhebung. getEntries is the common
 * core: it evaluates each row with getErgebnis, drops rows that do not count and merges grouped
 * rows. Because of that, the price from getMarktpreisErhebung and the formula text from
 * getMarktpreisErhebungInfos always rest on the same entries. Percent surcharges go through
 * addPercent, which keeps 8 decimals until the final rounding to cents.
 */
package eu.beltelix.myava.util;

import eu.beltelix.myava.javafx.util.converter.NumberToFormat;
import eu.beltelix.myava.project._2017.Infos;
import eu.beltelix.myava.project._2017.LanguageString;
import eu.beltelix.myava.project._2017.Masseinheit;
import eu.beltelix.myava.project._2017.Position;
import eu.beltelix.myava.project._2017.MarktpreisErhebung;
import eu.beltelix.myava.project._2017.Preisanalyse;
import eu.beltelix.myava.project._2017.Preiserhebung;
import eu.beltelix.myava.project._2017.RichtpreisPosition;
import eu.beltelix.myava.resource.LanguageResourceBundle;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Price analyses and market price surveys.
 */
public class PreisanalyseUtil {

    /** Defaults for Sicherheit, Allgemeinspesen and Unternehmergewinn; each may be null. */
    public record S_AGS_UG(BigDecimal sicherheit, BigDecimal allgemeinspesen, BigDecimal unternehmergewinn) {
    }

    /**
     * A survey row from a price list entry: its code (under the parent's dotted path), short
     * texts, unit and unit price; company, tax number and version from the list's meta
     * information (keys "unternehmen", "unternehmenSteuernummer", "version"), which may be null.
     */
    public static Preiserhebung createPreiserhebung(String parentId, RichtpreisPosition parent, RichtpreisPosition rp, Infos meta) {
        Preiserhebung pe = new Preiserhebung();
        pe.setKodex(getKodex(parentId, rp));
        copyTexts(rp, pe.getBeschreibung());
        // The unit is rebuilt into new objects, so the row does not share the entry's Masseinheit.
        pe.setMasseinheit(copyMasseinheit(rp.getMasseinheit()));
        pe.setEinheitspreis(rp.getEinheitspreis());
        if (meta != null) {
            for (Infos.Info info : meta.getInfo()) {
                // Keys other than the three are ignored; a later info with the same key overwrites
                // an earlier one.
                switch (info.getKey()) {
                    case "unternehmen" -> pe.setUnternehmen(info.getString());
                    case "unternehmenSteuernummer" -> pe.setUnternehmenSteuernummer(info.getString());
                    case "version" -> pe.setVersion(info.getDate());
                    default -> {
                    }
                }
            }
        }
        return pe;
    }

    /**
     * Example: parentId "01" and entry id "03" give "01.03"; a null or empty parentId gives "03".
     */
    private static String getKodex(String parentId, RichtpreisPosition rp) {
        return parentId == null || parentId.isEmpty() ? rp.getId() : parentId + "." + rp.getId();
    }

    /**
     * Only the short text of each language is taken over, one LanguageString per Beschreibung,
     * appended to the target list.
     */
    private static void copyTexts(Position rp, List<LanguageString> target) {
        for (Position.Beschreibung b : rp.getBeschreibung()) {
            LanguageString ls = new LanguageString();
            ls.setLang(b.getLang());
            ls.setValue(b.getKurztext());
            target.add(ls);
        }
    }

    private static Masseinheit copyMasseinheit(Masseinheit m) {
        if (m == null) {
            return null;
        }
        Masseinheit copy = new Masseinheit();
        for (Masseinheit.Beschreibung b : m.getBeschreibung()) {
            Masseinheit.Beschreibung bc = new Masseinheit.Beschreibung();
            bc.setLang(b.getLang());
            bc.setValue(b.getValue());
            copy.getBeschreibung().add(bc);
        }
        return copy;
    }

    /** A price analysis row from a price list entry; the caller sets its Masse. */
    public static Preisanalyse createPreisanalyse(String parentId, RichtpreisPosition parent, RichtpreisPosition rp) {
        Preisanalyse pa = new Preisanalyse();
        pa.setKodex(getKodex(parentId, rp));
        copyTexts(rp, pa.getBeschreibung());
        pa.setMasseinheit(copyMasseinheit(rp.getMasseinheit()));
        pa.setEinheitspreis(rp.getEinheitspreis());
        return pa;
    }

    /** The survey's average with Sicherheit, Allgemeinspesen and Unternehmergewinn; null when no row counts. */
    public static BigDecimal getMarktpreisErhebung(MarktpreisErhebung marktpreisErhebung) {
        return getMarktpreisErhebung(marktpreisErhebung, false);
    }

    /**
     * The average of the counted entries: ignored rows and rows without a unit price are left
     * out; rows of one group add up to one entry. Unless withoutSAgsUg, the average is raised by
     * S, then AGS, then UG percent. Rounded to 2 decimals; null when nothing counts.
     */
    public static BigDecimal getMarktpreisErhebung(MarktpreisErhebung marktpreisErhebung, boolean withoutSAgsUg) {
        List<BigDecimal> entries = getEntries(marktpreisErhebung);
        if (entries.isEmpty()) {
            return null;
        }
        BigDecimal sum = entries.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        // The division keeps 8 decimals so that the surcharges compound on an unrounded value, and
        // only the result is rounded. Example: entries 10.00 and 12.00 give 11; S 10 gives 12.1,
        // an unset AGS leaves it, UG 5 gives 12.705, returned as 12.71.
        BigDecimal avg = sum.divide(BigDecimal.valueOf(entries.size()), 8, RoundingMode.HALF_UP);
        if (!withoutSAgsUg) {
            avg = addPercent(avg, marktpreisErhebung.getSicherheit());
            avg = addPercent(avg, marktpreisErhebung.getAllgemeinspesen());
            avg = addPercent(avg, marktpreisErhebung.getUnternehmergewinn());
        }
        return avg.setScale(2, RoundingMode.HALF_UP);
    }

    /** The result of one survey row: unit price * factor (1 when unset) * (1 + delta %); null without unit price. */
    public static BigDecimal getErgebnis(Preiserhebung pe) {
        if (pe.getEinheitspreis() == null) {
            return null;
        }
        // Example: unit price 5.00, factor 3 and delta -10 give 15.00 minus 1.50, so 13.50. Each
        // row is rounded to cents here, before it enters any average.
        BigDecimal r = pe.getEinheitspreis();
        if (pe.getFaktor() != null) {
            r = r.multiply(pe.getFaktor());
        }
        return addPercent(r, pe.getEinheitspreisDelta()).setScale(2, RoundingMode.HALF_UP);
    }

    private static BigDecimal addPercent(BigDecimal value, BigDecimal percent) {
        if (percent == null) {
            return value;
        }
        // The percentage is applied as value * percent / 100, so a negative percent lowers the
        // value; a null percent leaves it unchanged.
        return value.add(value.multiply(percent).divide(BigDecimalUtil.BIG_DECIMAL_100, 8, RoundingMode.HALF_UP));
    }

    private static List<BigDecimal> getEntries(MarktpreisErhebung marktpreisErhebung) {
        List<BigDecimal> entries = new ArrayList<>();
        if (marktpreisErhebung == null) {
            return entries;
        }
        Map<String, BigDecimal> groups = new LinkedHashMap<>();
        for (Preiserhebung pe : marktpreisErhebung.getPreiserhebung()) {
            BigDecimal e = getErgebnis(pe);
            // A row counts unless its unit price is missing or ignorieren is exactly TRUE; an
            // unset flag counts as not ignored.
            if (e == null || Boolean.TRUE.equals(pe.isIgnorieren())) {
                continue;
            }
            if (pe.getGruppe() == null || pe.getGruppe().isBlank()) {
                entries.add(e);
            } else {
                // Rows sharing a group name are summed into one entry, e.g. two rows of group "X"
                // with 4.00 and 6.00 become 10.00. The LinkedHashMap keeps groups in first-seen
                // order, and all group sums are placed after the ungrouped entries.
                groups.merge(pe.getGruppe(), e, BigDecimal::add);
            }
        }
        entries.addAll(groups.values());
        return entries;
    }

    /** The counted entries as a formula, e.g. "(10,00 + 12,00) / 2 + 10,00 % S"; "" when nothing counts. */
    public static String getMarktpreisErhebungInfos(MarktpreisErhebung marktpreisErhebung) {
        List<BigDecimal> entries = getEntries(marktpreisErhebung);
        if (entries.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder("(");
        for (BigDecimal e : entries) {
            // The builder holds only "(" before the first entry, so only later entries get the " +
            // " separator.
            sb.append(sb.length() > 1 ? " + " : "").append(NumberToFormat.format2(e));
        }
        sb.append(") / ").append(entries.size());
        // With the Italy locale, the abbreviations of Allgemeinspesen and Unternehmergewinn change
        // to SA and UI.
        boolean it = LanguageResourceBundle.getLocalee() == Locale.ITALY;
        appendPercent(sb, marktpreisErhebung.getSicherheit(), "S");
        appendPercent(sb, marktpreisErhebung.getAllgemeinspesen(), it ? "SA" : "AGS");
        appendPercent(sb, marktpreisErhebung.getUnternehmergewinn(), it ? "UI" : "UG");
        return sb.toString();
    }

    private static void appendPercent(StringBuilder sb, BigDecimal percent, String name) {
        // Unset and zero percentages are left out of the text; in the computed price they leave
        // the value unchanged.
        if (percent != null && percent.signum() != 0) {
            sb.append(" + ").append(NumberToFormat.format2(percent)).append(" % ").append(name);
        }
    }
}
