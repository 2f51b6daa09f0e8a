/*
 * Checks that the general pane's tips come from the language bundle of the current locale. A fresh
 * controller reads them once in Italian and once in German, and both lists must be non-empty and
 * differ.
 */
package eu.beltelix.myava.allgemein;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import eu.beltelix.myava.resource.LanguageResourceBundle;

import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class AllgemeinPaneLayoutControllerTest {

    @Test
    void tipsInGermanAndItalian() {
        Locale before = LanguageResourceBundle.getLocalee();
        try {
            LanguageResourceBundle.setLocale(Locale.ITALY);
            List<String> it = new AllgemeinPaneLayoutController().getAllTips();
            LanguageResourceBundle.setLocale(Locale.GERMANY);
            List<String> de = new AllgemeinPaneLayoutController().getAllTips();
            assertFalse(it.isEmpty());
            assertFalse(de.isEmpty());
            assertNotEquals(it, de);
        } finally {
            // The locale is global, so it is restored for the tests that follow.
            LanguageResourceBundle.setLocale(before);
        }
    }
}
