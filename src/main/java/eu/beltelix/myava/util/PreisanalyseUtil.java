package eu.beltelix.myava.util;

import eu.beltelix.myava.project._2017.Infos;
import eu.beltelix.myava.project._2017.MarktpreisErhebung;
import eu.beltelix.myava.project._2017.Preisanalyse;
import eu.beltelix.myava.project._2017.Preiserhebung;
import eu.beltelix.myava.project._2017.RichtpreisPosition;

import java.math.BigDecimal;

/**
 * Price analyses and market price surveys.
 */
public class PreisanalyseUtil {

    /** Defaults for Sicherheit, Allgemeinspesen and Unternehmergewinn; each may be null. */
    public record S_AGS_UG(BigDecimal sicherheit, BigDecimal allgemeinspesen, BigDecimal unternehmergewinn) {
    }

    public static Preiserhebung createPreiserhebung(String parentId, RichtpreisPosition parent, RichtpreisPosition rp, Infos meta) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Preisanalyse createPreisanalyse(String parentId, RichtpreisPosition parent, RichtpreisPosition rp) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static BigDecimal getMarktpreisErhebung(MarktpreisErhebung marktpreisErhebung) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static BigDecimal getMarktpreisErhebung(MarktpreisErhebung marktpreisErhebung, boolean withoutSAgsUg) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String getMarktpreisErhebungInfos(MarktpreisErhebung marktpreisErhebung) {
        throw new UnsupportedOperationException("not written yet");
    }
}
