/*
 * Builds the shared project fixture and the text and unit lookups that the other format tests use.
 * It also tests that XMLPwe can export positions and read them back flat. The fixture has two
 * categories with three and two positions, each with German and Italian texts and units, one
 * quantity line and a unit price. The import takes a language order such as "IT§DE", and reading
 * the same bytes in the other order swaps the languages.
 */
package eu.beltelix.myava.util.rpv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.project._2017.Masseinheit;
import eu.beltelix.myava.project._2017.Position;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.LanguageStringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

public class XMLPweTest {

    /** Two categories with three and two positions, texts de/it, unit, quantity lines and unit price. */
    public static Project project() {
        Project project = new Project();
        // Category c gets 4 − c positions: three in category 1 and two in category 2.
        for (int c = 1; c <= 2; c++) {
            LeistungPosition cat = position(String.valueOf(c), "Kategorie " + c, "Categoria " + c);
            for (int p = 1; p <= 4 - c; p++) {
                LeistungPosition lp = position(String.valueOf(p), "Position " + c + "." + p, "Posizione " + c + "." + p);
                // The long text contains the language code and a second line, so tests can tell
                // which language, and whether the line break, survived.
                lp.getBeschreibung().forEach(b -> b.setLangtext("Langtext " + b.getLang() + "\nzweite Zeile"));
                lp.setMasseinheit(new Masseinheit());
                LanguageStringUtil.retrieveOrInitMasseinheitBeschreibung(lp.getMasseinheit().getBeschreibung(), "de").setValue("m2");
                LanguageStringUtil.retrieveOrInitMasseinheitBeschreibung(lp.getMasseinheit().getBeschreibung(), "it").setValue("mq");
                Masse m = new Masse();
                m.setA(String.valueOf(p));
                m.setB("2.5");
                lp.getMasse().add(m);
                // The price is the digits c and p followed by ".25": category 2, position 2 gives
                // 22.25.
                lp.setEinheitspreis(new BigDecimal(c + "" + p + ".25"));
                cat.getLeistung().add(lp);
            }
            project.getLeistung().add(cat);
        }
        return project;
    }

    private static LeistungPosition position(String id, String de, String it) {
        LeistungPosition lp = new LeistungPosition();
        lp.setId(id);
        LanguageStringUtil.retrieveOrInitBeschreibung(lp.getBeschreibung(), "de").setKurztext(de);
        LanguageStringUtil.retrieveOrInitBeschreibung(lp.getBeschreibung(), "it").setKurztext(it);
        return lp;
    }

    /**
     * Returns null when the position has no description in that language. langtext selects the
     * long text instead of the short one.
     */
    public static String text(LeistungPosition lp, String lang, boolean langtext) {
        Position.Beschreibung b = LanguageStringUtil.retrieveBeschreibung(lp.getBeschreibung(), lang);
        return b == null ? null : langtext ? b.getLangtext() : b.getKurztext();
    }

    /**
     * orElseThrow throws when the unit has no description in that language.
     */
    public static String unit(LeistungPosition lp, String lang) {
        return lp.getMasseinheit().getBeschreibung().stream().filter(b -> lang.equals(b.getLang())).findFirst().orElseThrow().getValue();
    }

    @Test
    void exportThenImportInEitherLanguageOrder() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XMLPwe.exportLeistungen(project(), out);

        List<LeistungPosition> flat = XMLPwe.importLeistungen(new ByteArrayInputStream(out.toByteArray()), "IT§DE");
        // Flat, in tree order: each category comes before its positions, and each position id is
        // prefixed with its category's id.
        assertEquals(List.of("1", "1.1", "1.2", "1.3", "2", "2.1", "2.2"), flat.stream().map(LeistungPosition::getId).toList());
        // Index 6 is the last position, 2.2.
        LeistungPosition p = flat.get(6);
        assertEquals("Position 2.2", text(p, "de", false));
        assertEquals("Posizione 2.2", text(p, "it", false));
        assertEquals("Langtext it\nzweite Zeile", text(p, "it", true));
        assertEquals("mq", unit(p, "it"));
        assertEquals(new BigDecimal("22.25"), p.getEinheitspreis());
        // Here A and B come back unchanged as strings, unlike the OenormA2063 offer, which gives
        // their product.
        assertEquals(List.of("2", "2.5"), List.of(p.getMasse().getFirst().getA(), p.getMasse().getFirst().getB()));

        // read in the other order, the languages swap
        LeistungPosition swapped = XMLPwe.importLeistungen(new ByteArrayInputStream(out.toByteArray()), "DE§IT").get(6);
        // Read as "DE§IT", the Italian short text lands in the German slot and the German unit in
        // the Italian one.
        assertEquals("Posizione 2.2", text(swapped, "de", false));
        assertEquals("m2", unit(swapped, "it"));
    }

    @Test
    void aFileOfAnotherFormatIsRefused() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Output in the OenormA2063 format and text that is not XML must both end in an
        // IOException.
        OenormA2063.exportLeistungen(project(), OenormA2063.LV_TYPE.ANGEBOT, out);
        assertThrows(IOException.class, () -> XMLPwe.importLeistungen(new ByteArrayInputStream(out.toByteArray()), "IT§DE"));
        assertThrows(IOException.class, () -> XMLPwe.importLeistungen(new ByteArrayInputStream("no xml".getBytes()), "IT§DE"));
    }
}
