package eu.beltelix.myava.util;

/**
 * Types of the accounting documents and the model of each type.
 */
public class DokumentUtil {

    /** Stored by name in {@code Dokument.type}. */
    public enum DokumentTyp {
    }

    /** The Infos keys of a document's values. */
    public enum DokumentValueID {
        DATUM
    }

    /** Model of a document type. */
    public static class DokumentModell {
    }

    public static DokumentModell getModell(DokumentTyp dokumentTyp) {
        throw new UnsupportedOperationException("not written yet");
    }
}
