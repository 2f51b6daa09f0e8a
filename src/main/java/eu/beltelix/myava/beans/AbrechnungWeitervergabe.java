/*
 * Adapts one Weitervergabe entry of a position into JavaFX properties for a table row, and writes
 * every edit straight back into that entry. The quantity property forwards each change to the
 * entry. The Bietergemeinschaft choice is held as an index into the project's contact list,
 * together with the contact found at that index. Per-contact amounts come out as new properties
 * that grow the entry's amount list when they are written.
 */
package eu.beltelix.myava.beans;

import eu.beltelix.myava.project._2017.Contact;
import eu.beltelix.myava.project._2017.ProjectContact;
import eu.beltelix.myava.project._2017.Weitervergabe;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * One row of the subcontracting table, wrapping a {@link Weitervergabe} of a position.
 */
public class AbrechnungWeitervergabe {

    public final Leistung3AngebotVarianteBaufortschritt l3a;
    public final Weitervergabe weitervergabe;

    /**
     * Seeded from the entry before its listener is attached, so loading the row never writes back
     * into the entry.
     */
    private final ObjectProperty<BigDecimal> masse = new SimpleObjectProperty<>();
    private final ObjectProperty<BietergemeinschaftEntry> bietergemeinschaftInfo = new SimpleObjectProperty<>();

    /**
     * Read once at construction. The Bietergemeinschaft index and the contactIndex of
     * unternehmerProperty both point into this list.
     */
    private final List<ProjectContact> contacts;

    /** The row edits the entry in place; einheitspreisAngebot is not used. */
    public AbrechnungWeitervergabe(Weitervergabe weitervergabe, Leistung3AngebotVarianteBaufortschritt l3a,
            ObjectProperty<BigDecimal> einheitspreisAngebot, ProjectCache projectCache) {
        this.weitervergabe = weitervergabe;
        this.l3a = l3a;
        this.contacts = projectCache.getAbrechnung().getProjectContact();
        masse.set(weitervergabe.getMasse());
        masse.addListener((ov, o, n) -> weitervergabe.setMasse(n));
        bietergemeinschaftInfo.set(entry(weitervergabe.getBietergemeinschaft()));
    }

    /** The choice of the contact with that index; both null for none. */
    private BietergemeinschaftEntry entry(Integer index) {
        // An index past the end of the list still gives an entry with that index but no contact.
        // For example, index 5 with three contacts displays as "6".
        return new BietergemeinschaftEntry(index, index == null || index >= contacts.size() ? null : contacts.get(index).getContact());
    }

    public ObjectProperty<BigDecimal> masseProperty() {
        return masse;
    }

    public ObjectProperty<BietergemeinschaftEntry> bietergemeinschaftInfoProperty() {
        return bietergemeinschaftInfo;
    }

    /** Index of the main contractor in the project contacts; null = none. */
    public void setBietergemeinschaft(Integer index) {
        // The entry is written before the property is set, so listeners on bietergemeinschaftInfo
        // already find the new index stored in the entry.
        weitervergabe.setBietergemeinschaft(index);
        bietergemeinschaftInfo.set(entry(index));
    }

    /** The amount in euro subcontracted to the contact with that index. */
    public ObjectProperty<BigDecimal> unternehmerProperty(int contactIndex) {
        List<BigDecimal> unternehmer = weitervergabe.getUnternehmer();
        // Each call builds a new, uncached property. An index beyond the list's end starts as
        // null.
        ObjectProperty<BigDecimal> property = new SimpleObjectProperty<>(contactIndex < unternehmer.size() ? unternehmer.get(contactIndex) : null);
        property.addListener((ov, o, n) -> {
            // Pads with zeros so that list positions keep matching contact indexes. For example,
            // writing index 3 into a two-element list appends zeros at 2 and 3, then sets 3.
            while (unternehmer.size() <= contactIndex) {
                unternehmer.add(BigDecimal.ZERO);
            }
            // A cleared cell is stored as zero, never as null.
            unternehmer.set(contactIndex, n == null ? BigDecimal.ZERO : n);
        });
        return property;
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
            // Shows the 1-based number, so index 0 becomes "1", followed by ": " and the contact's
            // name when there is one. With no index the text is empty.
            return index == null ? "" : (index + 1) + (contact == null || contact.getName() == null ? "" : ": " + contact.getName());
        }

        @Override
        public boolean equals(Object o) {
            // Equality and hash use only the index, so a combo box matches a choice even when its
            // contact differs or is missing.
            return o instanceof BietergemeinschaftEntry other && Objects.equals(index, other.index);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(index);
        }
    }
}
