package eu.beltelix.myava.beans;

import eu.beltelix.myava.project._2017.Contact;
import eu.beltelix.myava.project._2017.Weitervergabe;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.math.BigDecimal;
import java.util.Objects;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * One row of the subcontracting table, wrapping a {@link Weitervergabe} of a position.
 */
public class AbrechnungWeitervergabe {

    public final Leistung3AngebotVarianteBaufortschritt l3a;
    public final Weitervergabe weitervergabe;

    private final ObjectProperty<BigDecimal> masse = new SimpleObjectProperty<>();
    private final ObjectProperty<BietergemeinschaftEntry> bietergemeinschaftInfo = new SimpleObjectProperty<>();

    public AbrechnungWeitervergabe(Weitervergabe weitervergabe, Leistung3AngebotVarianteBaufortschritt l3a,
            ObjectProperty<BigDecimal> einheitspreisAngebot, ProjectCache projectCache) {
        throw new UnsupportedOperationException("not written yet");
    }

    public ObjectProperty<BigDecimal> masseProperty() {
        return masse;
    }

    public ObjectProperty<BietergemeinschaftEntry> bietergemeinschaftInfoProperty() {
        return bietergemeinschaftInfo;
    }

    /** Index of the main contractor in the project contacts; null = none. */
    public void setBietergemeinschaft(Integer index) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The amount in euro subcontracted to the contact with that index. */
    public ObjectProperty<BigDecimal> unternehmerProperty(int contactIndex) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** One choice of the Bietergemeinschaft combo box; both null = none. */
    public static class BietergemeinschaftEntry {

        public final Integer index;
        private final Contact contact;

        public BietergemeinschaftEntry(Integer index, Contact contact) {
            this.index = index;
            this.contact = contact;
        }

        @Override
        public String toString() {
            throw new UnsupportedOperationException("not written yet");
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof BietergemeinschaftEntry other && Objects.equals(index, other.index);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(index);
        }
    }
}
