/*
 * Lists the two language choices of bilingual output; only the first one carries a language code.
 */
package eu.beltelix.myava;

/**
 * Holder of the first and second language choices of bilingual output.
 */
public class Language {

    public enum Language1 {
        Deutsch("de"),
        Italienisch("it");

        /** Language code as used in the project's language strings. */
        public final String lang;

        Language1(String lang) {
            this.lang = lang;
        }
    }

    public enum Language2 {
        Deutsch,
        Italienisch
    }
}
