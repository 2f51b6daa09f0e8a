package eu.beltelix.myava.util.rpv;

import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.MasseBaufortschritt;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.LeistungPositionUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

/**
 * Import and export of ÖNORM A 2063 files: Leistungsverzeichnis (ONLV) and Abrechnung (ONRE).
 */
public class OenormA2063 {

    /** Kind of Leistungsverzeichnis written by the ONLV export. */
    public enum LV_TYPE {
        AUSSCHREIBUNG, ANGEBOT
    }

    public static List<LeistungPosition> importLeistungen(InputStream is) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Map<LeistungPositionUtil.LeistungUID, List<MasseBaufortschritt>> importAbrechnungMengen(InputStream is) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void exportLeistungen(Project project, LV_TYPE lvType, OutputStream os) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void exportAbrechnungMengen(Project project, LocalDate from, LocalDate to, OutputStream os) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }
}
