/*
 * Round-trips the project fixture from XMLPweTest through the OenormA2063 export and import, both
 * for positions and for billing quantities. An offer keeps the category tree, texts, quantities
 * and unit prices; a tender comes back without unit prices. Billing export writes only the
 * progress lines whose dates lie in the given range, and it keeps their groups and descriptions.
 * Each importer must reject a file that the other exporter wrote.
 */
package eu.beltelix.myava.util.rpv;

import static eu.beltelix.myava.util.rpv.XMLPweTest.text;
import static eu.beltelix.myava.util.rpv.XMLPweTest.unit;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.LeistungTyp;
import eu.beltelix.myava.project._2017.MassbuchPosition;
import eu.beltelix.myava.project._2017.MasseBaufortschritt;
import eu.beltelix.myava.project._2017.PositionGruppe;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.LanguageStringUtil;
import eu.beltelix.myava.util.LeistungPositionUtil.LeistungUID;
import eu.beltelix.myava.util.LeistungPositionUtil.LeistungUIDGruppen;
import eu.beltelix.myava.util.TimeUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class OenormA2063Test {

    /**
     * Builds a fresh fixture each time, exports it as the given type and imports the bytes again.
     */
    private static List<LeistungPosition> roundTrip(OenormA2063.LV_TYPE type) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OenormA2063.exportLeistungen(XMLPweTest.project(), type, out);
        return OenormA2063.importLeistungen(new ByteArrayInputStream(out.toByteArray()));
    }

    @Test
    void offerKeepsTreeTextsQuantitiesAndPricesTenderNoPrices() throws IOException {
        List<LeistungPosition> lv = roundTrip(OenormA2063.LV_TYPE.ANGEBOT);
        // Two categories come back as a tree. The child ids stay local ("1", "2", "3"), not dotted
        // as in the flat XMLPwe import.
        assertEquals(2, lv.size());
        assertEquals(List.of("1", "2", "3"), lv.getFirst().getLeistung().stream().map(LeistungPosition::getId).toList());
        LeistungPosition p = lv.get(1).getLeistung().get(1);
        assertEquals("Kategorie 2", text(lv.get(1), "de", false));
        assertEquals("Position 2.2", text(p, "de", false));
        // A long text with two lines keeps its line break.
        assertEquals("Langtext de\nzweite Zeile", text(p, "de", true));
        assertEquals("m2", unit(p, "de"));
        // The fixture line for 2.2 has A "2" and B "2.5", yet the quantity read back is 5, the
        // product 2 × 2.5. It is compared as a number because its string form may differ.
        assertEquals(0, new BigDecimal("5").compareTo(new BigDecimal(p.getMasse().getFirst().getA())));
        // The fixture price for category 2, position 2 is "22.25".
        assertEquals(new BigDecimal("22.25"), p.getEinheitspreis());

        // A tender file carries no prices, so the same position has a null unit price.
        assertNull(roundTrip(OenormA2063.LV_TYPE.AUSSCHREIBUNG).get(1).getLeistung().get(1).getEinheitspreis());
    }

    @Test
    void billingQuantitiesOfTheDateRangeGoAndComeBack() throws IOException {
        Project project = XMLPweTest.project();
        // A measured billing position for 1.2 in group g1 with value w1. It has three progress
        // lines, each with A 4, B 1.5 and an Italian description that contains its date.
        MassbuchPosition mp = new MassbuchPosition();
        mp.setLeistungId("1.2");
        mp.setTyp(LeistungTyp.NACH_MASS);
        PositionGruppe pg = new PositionGruppe();
        pg.setRef("g1");
        pg.setWertRef("w1");
        mp.getGruppe().add(pg);
        for (String date : List.of("2026-03-01", "2026-05-10", "2026-07-01")) {
            MasseBaufortschritt m = new MasseBaufortschritt();
            m.setDatum(TimeUtil.toXMLGregorianCalendar(LocalDate.parse(date)));
            m.setA("4");
            m.setB("1.5");
            LanguageStringUtil.retrieveOrInitLanguageString(m.getBeschreibung(), "it").setValue("piano " + date);
            mp.getMasseBaufortschritt().add(m);
        }
        project.setAbrechnung(new Project.Abrechnung());
        project.getAbrechnung().getMassbuch().add(mp);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first date equals the start of the range and is included. The second lies inside the
        // range and the third after its end, so two lines come back.
        OenormA2063.exportAbrechnungMengen(project, LocalDate.parse("2026-03-01"), LocalDate.parse("2026-06-30"), out);
        Map<LeistungUID, List<MasseBaufortschritt>> in = OenormA2063.importAbrechnungMengen(new ByteArrayInputStream(out.toByteArray()));

        // The lookup uses a plain LeistungUID, yet finds the entry whose key is a
        // LeistungUIDGruppen, as the cast below shows.
        List<MasseBaufortschritt> lines = in.get(new LeistungUID("1.2", LeistungTyp.NACH_MASS, false, null));
        assertEquals(List.of(LocalDate.parse("2026-03-01"), LocalDate.parse("2026-05-10")),
                lines.stream().map(m -> TimeUtil.toLocalDate(m.getDatum())).toList());
        // In the billing file B comes back as its own value and is not multiplied into A.
        assertEquals("1.5", lines.getFirst().getB());
        assertEquals("w1", ((LeistungUIDGruppen) in.keySet().iterator().next()).getGruppen().getFirst().getWertRef());
        assertEquals("piano 2026-05-10", LanguageStringUtil.retrieveLanguageString(lines.get(1).getBeschreibung(), "it").getValue());
    }

    @Test
    void aBillingFileIsNoLvAndTheOtherWayRound() throws IOException {
        ByteArrayOutputStream onlv = new ByteArrayOutputStream();
        OenormA2063.exportLeistungen(XMLPweTest.project(), OenormA2063.LV_TYPE.ANGEBOT, onlv);
        assertThrows(IOException.class, () -> OenormA2063.importAbrechnungMengen(new ByteArrayInputStream(onlv.toByteArray())));
        ByteArrayOutputStream onre = new ByteArrayOutputStream();
        // Even an empty project yields a billing file, and the position importer must refuse it.
        OenormA2063.exportAbrechnungMengen(new Project(), LocalDate.now(), LocalDate.now(), onre);
        assertThrows(IOException.class, () -> OenormA2063.importLeistungen(new ByteArrayInputStream(onre.toByteArray())));
    }
}
