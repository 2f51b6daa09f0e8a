/*
 * Exposes a Dokument as JavaFX properties, and every later change to one of them is written back
 * into the document through InfosUtil. The type and the model are worked out once in the
 * constructor. The date is loaded before its listener is attached, so loading it does not write it
 * back. String, date and integer properties are made on the first request for an id, cached per
 * map, and returned as the same object on later calls. Each id therefore gets exactly one
 * write-back listener in each map.
 */
package eu.beltelix.myava.beans;

import eu.beltelix.myava.project._2017.Dokument;
import eu.beltelix.myava.util.DokumentUtil.DokumentModell;
import eu.beltelix.myava.util.DokumentUtil.DokumentTyp;
import eu.beltelix.myava.util.DokumentUtil.DokumentValueID;
import eu.beltelix.myava.util.InfosUtil;
import eu.beltelix.myava.util.TimeUtil;

import static eu.beltelix.myava.util.DokumentUtil.getModell;

import java.math.BigInteger;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Bean class wrapping a {@link Dokument}.
 */
public class Dokument2 {
    
    /**
     * These have no write-back listener, so setting them changes only the bean and never the
     * wrapped document.
     */
    private final SimpleObjectProperty<DokumentTyp> dokumentTyp;
    private final SimpleObjectProperty<DokumentModell> modell;
    private final SimpleObjectProperty<LocalDate> datum;
    
    /**
     * Shared with callers; the listeners below change it in place whenever a bound property
     * changes.
     */
    public final Dokument dokument;
    
    /** Bean properties mapped by their IDs. */
    private final Map<String, StringProperty> strings;
    /**
     * Each map has its own keys, so one id can have a string, a date and an integer property side
     * by side, each bound to its own stored value.
     */
    private final Map<String, SimpleObjectProperty<LocalDate>> dates;
    private final Map<String, SimpleObjectProperty<BigInteger>> integers;
    
    public Dokument2 (Dokument dokument) {
        this.dokument = dokument;
        
        dokumentTyp = new SimpleObjectProperty<>();
        // Enum valueOf needs the exact constant name, so a type string that matches no DokumentTyp
        // makes the constructor throw.
        dokumentTyp.set(DokumentTyp.valueOf(dokument.getType()));
        
        // Taken from the type only once, so a later set on dokumentTyp leaves modell unchanged.
        modell = new SimpleObjectProperty<>(getModell(dokumentTyp.get()));
        
        datum = new SimpleObjectProperty<>();
        
        /**
         * Load date from InfosUtil and convert it.
         */
        XMLGregorianCalendar xgc = InfosUtil.getDate(dokument, DokumentValueID.DATUM.name());
        if (xgc != null) {
            // This runs before the listener exists, so the first load does not write the date
            // straight back.
            datum.set(TimeUtil.toLocalDate(xgc));
        }
        
        /** Add listener for modifying datum and changing date in InfosUtil. */
        datum.addListener((ChangeListener<Object>) (observable, oldValue, newValue) -> {
            // A null date clears the stored value instead of being converted.
            if (newValue == null) {
                InfosUtil.setDate(dokument, DokumentValueID.DATUM.name(), null);
            } else {
                InfosUtil.setDate(dokument, DokumentValueID.DATUM.name(), TimeUtil.toXMLGregorianCalendar((LocalDate) newValue));
            }
        });
        
        strings = new HashMap<>();
        dates = new HashMap<>();
        integers = new HashMap<>();
    }
    
    public SimpleObjectProperty<DokumentTyp> dokumentTypProperty() {
        return dokumentTyp;
    }
    
    public SimpleObjectProperty<DokumentModell> modellProperty() {
        return modell;
    }
    
    public SimpleObjectProperty<LocalDate> datumProperty() {
        return datum;
    }
    
    /**
     * getDate(DokumentValueID.DATUM.name()) would build a second property over the same stored
     * date, and it would not update datum.
     */
    public StringProperty getString (String id) {
        StringProperty sp = strings.get(id);
        if (sp == null) {
            sp = new SimpleStringProperty();
            strings.put(id, sp);
            
            // The stored value is read before the listener is added, so filling the property does
            // not write back to the document.
            sp.setValue(InfosUtil.getString(dokument, id));
            sp.addListener((ChangeListener<Object>) (observable, oldValue,
                    newValue) -> {
                InfosUtil.setString(dokument, id, (String) newValue);
            });
        }
        return sp;
    }
    
    public SimpleObjectProperty <LocalDate> getDate (String id) {
        SimpleObjectProperty<LocalDate> sp = dates.get(id);
        if (sp == null) {
            sp = new SimpleObjectProperty<>();
            dates.put(id, sp);
            
            XMLGregorianCalendar d = InfosUtil.getDate(dokument, id);
            // If no date is stored, the property starts out null.
            sp.setValue(d == null ? null : TimeUtil.toLocalDate(d));
            sp.addListener((ChangeListener<Object>) (observable, oldValue,
                    newValue) -> {
                if (newValue == null) {
                    InfosUtil.setDate(dokument, id, null);
                } else {
                    InfosUtil.setDate(dokument, id,
                            TimeUtil.toXMLGregorianCalendar((LocalDate) newValue));
                }
            });
        }
        return sp;
    }
    
    public SimpleObjectProperty <BigInteger> getInteger (String id) {
        SimpleObjectProperty<BigInteger> sop = integers.get(id);
        if (sop == null) {
            sop = new SimpleObjectProperty<>();
            integers.put(id, sop);
            
            sop.setValue(InfosUtil.getInteger(dokument, id));
            sop.addListener((ChangeListener<Object>) (observable, oldValue,
                    newValue) -> {
                
                // A null value is passed on as null, the same as the string listener does.
                InfosUtil.setInteger(dokument, id, (BigInteger) newValue);
            });
        }
        return sop;
    }
}
