/*
 * Converts between XML calendar dates and LocalDate, passing null through unchanged in both
 * directions.
 */
package eu.beltelix.myava.util;

import java.time.LocalDate;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Conversion between the xs:date values of the model and LocalDate.
 */
public class TimeUtil {

    public static LocalDate toLocalDate(XMLGregorianCalendar xgc) {
        // Only year, month and day are read; any time or time zone in the calendar is dropped.
        return xgc == null ? null : LocalDate.of(xgc.getYear(), xgc.getMonth(), xgc.getDay());
    }

    public static XMLGregorianCalendar toXMLGregorianCalendar(LocalDate ld) {
        // FIELD_UNDEFINED leaves the time zone unset.
        return ld == null ? null : DatatypeFactory.newDefaultInstance().newXMLGregorianCalendarDate(
                ld.getYear(), ld.getMonthValue(), ld.getDayOfMonth(), DatatypeConstants.FIELD_UNDEFINED);
    }
}
