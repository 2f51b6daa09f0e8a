/*
 * Writes a project with one category through ExportUtil.exportAnlageC1 and reads it back with
 * FormsManager.importAnlageC1. Given c1.xlsx, the export writes one workbook per language,
 * c1_de.xlsx and c1_it.xlsx. The import combines the two into positions with both descriptions.
 * The checks cover the German kurztext, the Italian langtext, the unit price and the quantity.
 */
package eu.beltelix.myava.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.beltelix.myava.forms.FormsManager;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.project._2017.Masseinheit;
import eu.beltelix.myava.project._2017.Position;
import eu.beltelix.myava.project._2017.Project;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Anlage C1 written per language and read back into positions of a new project. */
class ExportUtilAnlageC1Test {

    @TempDir
    Path dir;

    /**
     * Adds a description in the language lang; the fourth argument is the langtext, null for the
     * category.
     */
    private static void text(Position p, String lang, String kurz, String lang2) {
        Position.Beschreibung b = new Position.Beschreibung();
        b.setLang(lang);
        b.setKurztext(kurz);
        b.setLangtext(lang2);
        p.getBeschreibung().add(b);
    }

    @Test
    void bothLanguagesComeBackWithQuantityAndPrice() throws Exception {
        // Category 01 holds position 001, so the imported position is found under the full code
        // 01.001.
        LeistungPosition category = new LeistungPosition();
        category.setId("01");
        text(category, "de", "Erdarbeiten", null);
        text(category, "it", "Scavi", null);
        LeistungPosition position = new LeistungPosition();
        position.setId("001");
        text(position, "de", "Aushub", "Aushub lang");
        text(position, "it", "Scavo", "Scavo lungo");
        position.setEinheitspreis(new BigDecimal("12.50"));
        Masseinheit me = new Masseinheit();
        // The unit m3 gets a description in both languages, one for each workbook.
        for (String lang : List.of("de", "it")) {
            Masseinheit.Beschreibung b = new Masseinheit.Beschreibung();
            b.setLang(lang);
            b.setValue("m3");
            me.getBeschreibung().add(b);
        }
        position.setMasseinheit(me);
        // One line of 2 × 4, so the read-back quantity must be 8.
        Masse m = new Masse();
        m.setA("2");
        m.setB("4");
        position.getMasse().add(m);
        category.getLeistung().add(position);
        Project project = new Project();
        project.getLeistung().add(category);

        ExportUtil.exportAnlageC1(project, dir.resolve("c1.xlsx").toFile());
        List<LeistungPosition> imported = FormsManager.importAnlageC1(dir.resolve("c1_de.xlsx").toFile(), dir.resolve("c1_it.xlsx").toFile());

        LeistungPosition lp = imported.stream().filter(l -> "01.001".equals(l.getId())).findFirst().orElseThrow();
        assertEquals("Aushub", LanguageStringUtil.retrieveBeschreibung(lp.getBeschreibung(), "de").getKurztext());
        assertEquals("Scavo lungo", LanguageStringUtil.retrieveBeschreibung(lp.getBeschreibung(), "it").getLangtext());
        // 12.50 may come back as 12.5; compareTo ignores the difference in scale.
        assertEquals(0, new BigDecimal("12.5").compareTo(lp.getEinheitspreis()));
        assertEquals(0, new BigDecimal("8").compareTo(MassenUtil.getMasse(lp.getMasse(), null)));
    }
}
