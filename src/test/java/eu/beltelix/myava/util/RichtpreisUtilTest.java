/*
 * Builds a small three-level project of Leistung positions and runs two RichtpreisUtil operations
 * on it, each first as a preview pass and then as an apply pass. alignProject compares the project
 * with the built-in BZ price list. With a null skip set it only reports AlignUpdate entries; with
 * a set it applies every update except those in the set. convertProject2023_2024 follows the same
 * null-versus-set pattern for recoding ids, while convertPreisanalyse2023_2024 recodes the
 * price-analysis codes in a call of its own.
 */
package eu.beltelix.myava.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.beltelix.myava.Resources;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.MassbuchPosition;
import eu.beltelix.myava.project._2017.Preisanalyse;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.project._2017.RichtpreisVerzeichnis;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Aligning a project with a built-in list and recoding it from the 2023 to the 2024 codes, each
 * with its preview pass and its apply pass.
 */
class RichtpreisUtilTest {

    /**
     * Creates a position with an id and, when they are given, a unit price and a German short
     * text; categories pass nulls and so carry neither.
     */
    private static LeistungPosition position(String id, String einheitspreis, String kurztext) {
        LeistungPosition l = new LeistungPosition();
        l.setId(id);
        if (einheitspreis != null) {
            l.setEinheitspreis(new BigDecimal(einheitspreis));
        }
        if (kurztext != null) {
            LanguageStringUtil.retrieveOrInitBeschreibung(l.getBeschreibung(), "de").setKurztext(kurztext);
        }
        return l;
    }

    /** 01 > 01 > {010, 020, 999}: 010 differs in price, 020 in its text, 999 is not in the list. */
    private static Project project(String... leafIds) {
        Project p = new Project();
        LeistungPosition kategorie = position("01", null, null);
        // The category and the subcategory both use the id "01", so each leaf is addressed by
        // 01.01 plus its own id, as in 01.01.010.
        LeistungPosition unterkategorie = position("01", null, null);
        kategorie.getLeistung().add(unterkategorie);
        unterkategorie.getLeistung().add(position(leafIds[0], "20.00", "Aushub von Hand"));
        unterkategorie.getLeistung().add(position(leafIds[1], "8.50", "Aushub"));
        p.getLeistung().add(kategorie);
        return p;
    }

    @Test
    void previewChangesNothingAndApplyLeavesOutTheSkippedUpdate() throws Exception {
        Project p = project("010", "020");
        // Adds a third leaf, 999, so that one position has no match in the list and yields a
        // NOT_FOUND update.
        p.getLeistung().getFirst().getLeistung().getFirst().getLeistung().add(position("999", "1", "X"));
        RichtpreisVerzeichnis rpv = RichtpreisUtil.loadRichtpreisReadOnly(Resources.RICHTPREISE_PROVINZ_BZ.getFirst().url());
        List<LeistungPosition> leaves = p.getLeistung().getFirst().getLeistung().getFirst().getLeistung();

        // A null skip set makes this a preview, so the price of 010 must still be 20.00
        // afterwards.
        List<RichtpreisUtil.AlignUpdate> preview = RichtpreisUtil.alignProject(p, rpv.getRichtpreis(), null);
        assertEquals(0, new BigDecimal("20.00").compareTo(leaves.get(0).getEinheitspreis()));
        RichtpreisUtil.AlignUpdate price = preview.stream().filter(au -> au.type == RichtpreisUtil.AlignUpdateType.EINHEITSPREIS).findFirst().orElseThrow();
        assertEquals("01.01.010", price.kodex);
        assertTrue(preview.stream().anyMatch(au -> au.type == RichtpreisUtil.AlignUpdateType.NOT_FOUND && au.kodex.equals("01.01.999")));
        assertTrue(preview.stream().anyMatch(au -> au.type == RichtpreisUtil.AlignUpdateType.KURZTEXT && au.kodex.equals("01.01.020")));

        // the review hands back new objects of the preview: they must match by value
        Set<RichtpreisUtil.AlignUpdate> skip = new HashSet<>(Set.of(new RichtpreisUtil.AlignUpdate(price.kodex, price.type, price.info,
                price.getData1(), price.getData2())));
        // The skip set holds a newly built AlignUpdate copied from the preview's values, not the
        // preview object, so matching rests on equals and hashCode. The price update is therefore
        // left out, while the text update of 020 is applied in both German and Italian.
        RichtpreisUtil.alignProject(p, rpv.getRichtpreis(), skip);
        assertEquals(0, new BigDecimal("20.00").compareTo(leaves.get(0).getEinheitspreis()));
        assertEquals("Aushub mit Bagger", LanguageStringUtil.retrieveBeschreibung(leaves.get(1).getBeschreibung(), "de").getKurztext());
        assertEquals("Scavo con escavatore", LanguageStringUtil.retrieveBeschreibung(leaves.get(1).getBeschreibung(), "it").getKurztext());
        // A second preview after the apply pass finds only the skipped price update and the
        // NOT_FOUND for 999, which shows that everything else was applied.
        assertTrue(RichtpreisUtil.alignProject(p, rpv.getRichtpreis(), null).stream()
                .allMatch(au -> au.equals(price) || au.type == RichtpreisUtil.AlignUpdateType.NOT_FOUND));
    }

    @Test
    void recodingRenamesTheOldCodesAndWhatNamesThemButNoPrice() throws Exception {
        // Leaves 01 and 02 carry the old codes. The first leaf also gets a Preisanalyse coded
        // BZ_02.01.01, and a Massbuch line points at 01.01.02.
        Project p = project("01", "02");
        Preisanalyse pa = new Preisanalyse();
        pa.setKodex("BZ_02.01.01");
        p.getLeistung().getFirst().getLeistung().getFirst().getLeistung().getFirst().getPreisanalyse().add(pa);
        p.setAbrechnung(new Project.Abrechnung());
        MassbuchPosition mb = new MassbuchPosition();
        mb.setLeistungId("01.01.02");
        p.getAbrechnung().getMassbuch().add(mb);

        // A null set returns the planned changes without applying them; two are expected here.
        assertEquals(2, RichtpreisUtil.convertProject2023_2024(p, null).size());
        // An empty set applies every change: the ids become 010 and 020, the Massbuch reference
        // follows to 01.01.020, and the unit prices stay as they were.
        RichtpreisUtil.convertProject2023_2024(p, new HashSet<>());
        List<LeistungPosition> leaves = p.getLeistung().getFirst().getLeistung().getFirst().getLeistung();
        assertEquals("010", leaves.get(0).getId());
        assertEquals("020", leaves.get(1).getId());
        assertEquals(0, new BigDecimal("20.00").compareTo(leaves.get(0).getEinheitspreis()));
        assertEquals(0, new BigDecimal("8.50").compareTo(leaves.get(1).getEinheitspreis()));
        assertEquals("01.01.020", mb.getLeistungId());

        // The Preisanalyse code is recoded by a separate call, which turns BZ_02.01.01 into
        // BZ_02.01.010.
        RichtpreisUtil.convertPreisanalyse2023_2024(p, new HashSet<>(), true, false);
        assertEquals("BZ_02.01.010", pa.getKodex());
    }
}
