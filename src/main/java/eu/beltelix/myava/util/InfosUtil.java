package eu.beltelix.myava.util;

import eu.beltelix.myava.project._2017.Infos;

import java.math.BigInteger;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Key-value access to the Infos of the project model.
 */
public class InfosUtil {

    public static XMLGregorianCalendar getDate(Infos infos, String key) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Null clears the value. */
    public static void setDate(Infos infos, String key, XMLGregorianCalendar date) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String getString(Infos infos, String key) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void setString(Infos infos, String key, String value) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static BigInteger getInteger(Infos infos, String key) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void setInteger(Infos infos, String key, BigInteger value) {
        throw new UnsupportedOperationException("not written yet");
    }
}
