/*
 * Tests reading a SIX document with JAXB: listing its price lists, listing the price-quotation
 * lists of one price list, and importing positions with prices from the chosen quotation list. The
 * inline document has a first price list with texts, one unit, two quotation lists, a category
 * product and one priced product, and a second price list that is empty. The import builds a tree
 * from the dotted product id and takes the price from the chosen list.
 */
package eu.beltelix.myava.util.rpv;

import static eu.beltelix.myava.util.rpv.XMLPweTest.text;
import static eu.beltelix.myava.util.rpv.XMLPweTest.unit;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import eu.beltelix.myava.project._2017.LeistungPosition;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;

import jakarta.xml.bind.JAXBException;

import org.junit.jupiter.api.Test;

import xsd.six.Documento;

class XMLSIXTest {

    /**
     * Product "A.01.001" becomes the tree A > 01 > 001, although no product declares the level
     * "01". Its two quotations give 10.50 and 12.00, one per list, so the imported price shows
     * which list was used.
     */
    private static final String SIX = """
            <Documento xmlns="six.xsd">
              <prezzario prezzarioId="P1">
                <przDescrizione lingua="de" breve="Richtpreise"/>
                <przDescrizione lingua="it" breve="Prezzario 2026"/>
                <unitaDiMisura unitaDiMisuraId="U1" simbolo="m²"><udmDescrizione lingua="de" breve="m2"/></unitaDiMisura>
                <listaQuotazione listaQuotazioneId="L1"><lqtDescrizione lingua="it" breve="Bolzano"/></listaQuotazione>
                <listaQuotazione listaQuotazioneId="L2"><lqtDescrizione lingua="it" breve="Trento"/></listaQuotazione>
                <prodotto prodottoId="1" prdId="A"><prdDescrizione lingua="it" breve="Scavi"/></prodotto>
                <prodotto prodottoId="2" prdId="A.01.001" unitaDiMisuraId="U1">
                  <prdDescrizione lingua="it" breve="Scavo" estesa="Scavo di sbancamento"/>
                  <prdDescrizione lingua="de" breve="Aushub" estesa="Baugrubenaushub"/>
                  <prdQuotazione listaQuotazioneId="L1" valore="10.50"/>
                  <prdQuotazione listaQuotazioneId="L2" valore="12.00"/>
                </prodotto>
              </prezzario>
              <prezzario prezzarioId="P2"/>
            </Documento>""";

    @Test
    void bothPriceListsAreOfferedAndTheChosenOneImported() throws JAXBException {
        Documento doc = XMLSIX.loadDocumento(new ByteArrayInputStream(SIX.getBytes(StandardCharsets.UTF_8)));
        // The first price list shows its Italian short text rather than the German one. The second
        // has no description and shows its id.
        assertEquals(List.of("Prezzario 2026", "P2"), XMLSIX.getPrezzarioDescrizione(doc.getPrezzario()).stream().map(Object::toString).toList());
        Documento.Prezzario prezzario = doc.getPrezzario().getFirst();
        // The choices follow document order and show each list's Italian short text.
        List<XMLSIX.ListaQuotazioneDescrizione> choices = XMLSIX.getListaQuotazioneDescrizione(XMLSIX.getListaQuotazione(prezzario));
        assertEquals(List.of("Bolzano", "Trento"), choices.stream().map(Object::toString).toList());

        // Picks the second choice, the list with id L2, so its value 12.00 is used.
        List<LeistungPosition> lv = XMLSIX.importLeistungen(prezzario, null, choices.get(1).listaQuotazione.getListaQuotazioneId());
        assertEquals(1, lv.size());
        assertEquals("Scavi", text(lv.getFirst(), "it", false));
        LeistungPosition p = lv.getFirst().getLeistung().getFirst().getLeistung().getFirst();
        // The position keeps only the last part of the product id.
        assertEquals("001", p.getId());
        assertEquals("Aushub", text(p, "de", false));
        assertEquals("Scavo di sbancamento", text(p, "it", true));
        // The unit has only a German description, so the German unit comes from it and the Italian
        // unit falls back to the symbol "m²".
        assertEquals(List.of("m2", "m²"), List.of(unit(p, "de"), unit(p, "it")));
        // equals also checks the scale: the text "12.00" keeps two decimals.
        assertEquals(new BigDecimal("12.00"), p.getEinheitspreis());
    }

    @Test
    void aFileOfAnotherFormatIsRefused() {
        // A root element that is not a SIX document makes loading fail with a JAXBException.
        assertThrows(JAXBException.class, () -> XMLSIX.loadDocumento(new ByteArrayInputStream("<pwe/>".getBytes())));
    }
}
