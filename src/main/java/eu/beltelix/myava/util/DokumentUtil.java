/*
 * Lists the kinds of accounting record and gives each its German and Italian title. getModell maps
 * a kind to its pair of titles, and the pair's toString picks the title for the locale of the
 * program.
 */
package eu.beltelix.myava.util;

import eu.beltelix.myava.resource.LanguageResourceBundle;

import java.util.Locale;

/**
 * Types of the accounting documents and the model of each type.
 */
public class DokumentUtil {

    /** Stored by name in {@code Dokument.type}. */
    public enum DokumentTyp {
        UEBERGABE, UNTERBRECHUNG, WIEDERAUFNAHME, FERTIGSTELLUNG
    }

    /** The Infos keys of a document's values. */
    public enum DokumentValueID {
        DATUM
    }

    /** Model of a document type: the title of the record in both languages. */
    public record DokumentModell(String titelDe, String titelIt) {

        @Override
        public String toString() {
            // Compared by identity with Locale.ITALY; any other locale object shows the German
            // title.
            return LanguageResourceBundle.getLocalee() == Locale.ITALY ? titelIt : titelDe;
        }
    }

    public static DokumentModell getModell(DokumentTyp dokumentTyp) {
        // The switch expression covers every constant, so a new DokumentTyp fails to compile until
        // it gets its titles here; each call builds a new record.
        return switch (dokumentTyp) {
            case UEBERGABE -> new DokumentModell("Protokoll der \u00dcbergabe der Arbeiten", "Verbale di consegna dei lavori");
            case UNTERBRECHUNG -> new DokumentModell("Protokoll der Unterbrechung der Arbeiten", "Verbale di sospensione dei lavori");
            case WIEDERAUFNAHME -> new DokumentModell("Protokoll der Wiederaufnahme der Arbeiten", "Verbale di ripresa dei lavori");
            case FERTIGSTELLUNG -> new DokumentModell("Bescheinigung der Fertigstellung der Arbeiten", "Certificato di ultimazione dei lavori");
        };
    }
}
