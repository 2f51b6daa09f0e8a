/*
 * Loads an XML SIX document through JAXB, offers its price lists and quotation lists as labelled
 * choice entries, and converts one price list into a LeistungPosition tree. Dotted product codes
 * become nested positions through getOrCreate. getOrCreate shares a code-to-position map with
 * importLeistungen for the length of one import. Units are looked up by id, and the unit price
 * comes from the product's quotations.
 */
package eu.beltelix.myava.util.rpv;

import eu.beltelix.myava.project._2017.LeistungPosition;

import eu.beltelix.myava.project._2017.Masseinheit;
import eu.beltelix.myava.project._2017.Position;
import eu.beltelix.myava.util.LanguageStringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

import xsd.six.Descrizione;
import xsd.six.Documento;

/**
 * Import of Italian price lists in the XML SIX format.
 */
public class XMLSIX {

    /** Choice entry for a Prezzario of a document. */
    public static class PrezzarioDescrizione {

        public Documento.Prezzario prezzario;

        public PrezzarioDescrizione(Documento.Prezzario prezzario) {
            this.prezzario = prezzario;
        }

        @Override
        public String toString() {
            return descrizione(prezzario.getPrzDescrizione(), prezzario.getPrezzarioId());
        }
    }

    /** Choice entry for a ListaQuotazione of a Prezzario. */
    public static class ListaQuotazioneDescrizione {

        public Documento.Prezzario.ListaQuotazione listaQuotazione;

        public ListaQuotazioneDescrizione(Documento.Prezzario.ListaQuotazione listaQuotazione) {
            this.listaQuotazione = listaQuotazione;
        }

        @Override
        public String toString() {
            return descrizione(listaQuotazione.getLqtDescrizione(), listaQuotazione.getListaQuotazioneId());
        }
    }

    /** Short text of the first description ("it" before the others), else the id. */
    static String descrizione(List<Descrizione> descrizioni, String id) {
        // Sorting on the boolean puts false first, so entries with lingua it lead; the sort is
        // stable, keeping the others in their order. Example: de "Beton" and a blank it give
        // "Beton", because blank short texts are filtered out. When none is left, the id is
        // returned.
        return descrizioni.stream().sorted(Comparator.comparing(d -> !"it".equalsIgnoreCase(d.getLingua())))
                .map(Descrizione::getBreve).filter(b -> b != null && !b.isBlank()).findFirst().orElse(id);
    }

    /** Reads a document; the stream is closed. A file of another format fails with the unmarshaller's error. */
    public static Documento loadDocumento(InputStream is) throws JAXBException {
        try (is) {
            // A new JAXBContext is built on every call. An IOException from closing the stream is
            // wrapped in JAXBException.
            return (Documento) JAXBContext.newInstance(Documento.class).createUnmarshaller().unmarshal(is);
        } catch (IOException e) {
            throw new JAXBException(e);
        }
    }

    public static List<PrezzarioDescrizione> getPrezzarioDescrizione(List<Documento.Prezzario> prezzari) {
        return prezzari.stream().map(PrezzarioDescrizione::new).toList();
    }

    public static List<Documento.Prezzario.ListaQuotazione> getListaQuotazione(Documento.Prezzario prezzario) {
        return prezzario.getListaQuotazione();
    }

    public static List<ListaQuotazioneDescrizione> getListaQuotazioneDescrizione(List<Documento.Prezzario.ListaQuotazione> listaQuotazione) {
        return listaQuotazione.stream().map(ListaQuotazioneDescrizione::new).toList();
    }

    /** progetto and listaQuotazioneId may be null. */
    public static List<LeistungPosition> importLeistungen(Documento.Prezzario prezzario, Documento.Progetto progetto, String listaQuotazioneId) {
        // When unit ids repeat, the last unit read is kept.
        Map<String, Documento.Prezzario.UnitaDiMisura> units = new HashMap<>();
        prezzario.getUnitaDiMisura().forEach(u -> units.put(u.getUnitaDiMisuraId(), u));
        List<LeistungPosition> top = new ArrayList<>();
        Map<String, LeistungPosition> byCode = new HashMap<>();
        // Each product fills the position of its code. If two products share a code, the later one
        // writes into the same position.
        for (Documento.Prezzario.Prodotto p : prezzario.getProdotto()) {
            // prdId is preferred; prodottoId is used only when prdId is null.
            LeistungPosition lp = getOrCreate(p.getPrdId() != null ? p.getPrdId() : p.getProdottoId(), top, byCode);
            for (Descrizione d : p.getPrdDescrizione()) {
                // A description without lingua counts as Italian.
                String lang = d.getLingua() == null ? "it" : d.getLingua().toLowerCase(Locale.ROOT);
                Position.Beschreibung b = LanguageStringUtil.retrieveOrInitBeschreibung(lp.getBeschreibung(), lang);
                b.setKurztext(d.getBreve());
                b.setLangtext(d.getEstesa());
            }
            // An unknown or missing unit id leaves the position without Masseinheit.
            Documento.Prezzario.UnitaDiMisura udm = units.get(p.getUnitaDiMisuraId());
            if (udm != null) {
                lp.setMasseinheit(new Masseinheit());
                // Each of de and it gets the short text in that language, or else the unit symbol,
                // so both languages receive an entry.
                for (String lang : List.of("de", "it")) {
                    String text = udm.getUdmDescrizione().stream().filter(d -> lang.equalsIgnoreCase(d.getLingua()))
                            .map(Descrizione::getBreve).findFirst().orElse(udm.getSimbolo());
                    LanguageStringUtil.retrieveOrInitMasseinheitBeschreibung(lp.getMasseinheit().getBeschreibung(), lang).setValue(text);
                }
            }
            // without a chosen list the first quotation of the product counts
            p.getPrdQuotazione().stream()
                    .filter(q -> listaQuotazioneId == null || listaQuotazioneId.equals(q.getListaQuotazioneId()))
                    .findFirst().ifPresent(q -> lp.setEinheitspreis(q.getValore()));
        }
        // Only top-level positions are returned; deeper ones are reached through getLeistung().
        return top;
    }

    /** The position of a dotted code, created with its missing parents (a code "A.01.002" lies under "A.01"). */
    private static LeistungPosition getOrCreate(String code, List<LeistungPosition> top, Map<String, LeistungPosition> byCode) {
        // A position created here as a parent holds only its id until a product with exactly that
        // code fills it.
        LeistungPosition lp = byCode.get(code);
        if (lp == null) {
            lp = new LeistungPosition();
            // Each call strips one segment: A.01.002 takes id 002 and asks for A.01, which takes
            // id 01 and asks for A, which has no dot and goes into top.
            int dot = code.lastIndexOf('.');
            lp.setId(code.substring(dot + 1));
            (dot < 0 ? top : getOrCreate(code.substring(0, dot), top, byCode).getLeistung()).add(lp);
            // Registering the code makes later products with the same prefix reuse this position
            // instead of creating a duplicate.
            byCode.put(code, lp);
        }
        return lp;
    }
}
