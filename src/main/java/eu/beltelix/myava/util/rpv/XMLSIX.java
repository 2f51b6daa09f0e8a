package eu.beltelix.myava.util.rpv;

import eu.beltelix.myava.project._2017.LeistungPosition;

import java.io.InputStream;
import java.util.List;

import jakarta.xml.bind.JAXBException;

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
            throw new UnsupportedOperationException("not written yet");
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
            throw new UnsupportedOperationException("not written yet");
        }
    }

    public static Documento loadDocumento(InputStream is) throws JAXBException {
        throw new UnsupportedOperationException("not written yet");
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
        throw new UnsupportedOperationException("not written yet");
    }
}
