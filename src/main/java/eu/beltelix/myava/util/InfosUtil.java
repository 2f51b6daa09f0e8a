/*
 * Provides typed get and set access, for dates, strings and integers, to the keyed Info entries of
 * the project model. All six methods go through getInfo. The getters never create entries and
 * return null for a missing key. The setters create the entry on first use, so a set followed by a
 * get returns the stored value.
 */
package eu.beltelix.myava.util;

import eu.beltelix.myava.project._2017.Infos;

import java.math.BigInteger;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Key-value access to the Infos of the project model.
 */
public class InfosUtil {

    public static XMLGregorianCalendar getDate(Infos infos, String key) {
        Infos.Info info = getInfo(infos, key, false);
        return info == null ? null : info.getDate();
    }

    /** Null clears the value. */
    public static void setDate(Infos infos, String key, XMLGregorianCalendar date) {
        // Setting null keeps the entry with its key and only clears the date.
        getInfo(infos, key, true).setDate(date);
    }

    public static String getString(Infos infos, String key) {
        Infos.Info info = getInfo(infos, key, false);
        return info == null ? null : info.getString();
    }

    public static void setString(Infos infos, String key, String value) {
        getInfo(infos, key, true).setString(value);
    }

    public static BigInteger getInteger(Infos infos, String key) {
        Infos.Info info = getInfo(infos, key, false);
        return info == null ? null : info.getInteger();
    }

    public static void setInteger(Infos infos, String key, BigInteger value) {
        getInfo(infos, key, true).setInteger(value);
    }

    /**
     * A linear search in which the first entry with the key wins; infos and key must be non-null.
     * With create set, the new entry is appended to the live list, so it becomes part of the
     * model.
     */
    private static Infos.Info getInfo(Infos infos, String key, boolean create) {
        for (Infos.Info info : infos.getInfo()) {
            if (key.equals(info.getKey())) {
                return info;
            }
        }
        if (!create) {
            return null;
        }
        Infos.Info info = new Infos.Info();
        info.setKey(key);
        infos.getInfo().add(info);
        return info;
    }
}
