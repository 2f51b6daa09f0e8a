/*
 * Price-list counterpart to ProjectSerDes. It reuses that class's shared JAXB context, so price
 * lists and projects bind through the same model package, and unlike project reading and writing
 * it closes the streams it is given.
 */
package eu.beltelix.myava.serdes;

import eu.beltelix.myava.project._2017.RichtpreisVerzeichnis;

import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;

/**
 * Reads and writes a price list (".rpvx", the XML of {@link RichtpreisVerzeichnis}). Both
 * directions close the stream they are given.
 */
public final class RPVSerDes {

    private static final Logger LOGGER = Logger.getLogger(RPVSerDes.class.getName());

    private RPVSerDes() {
    }

    /** Writes the price list, formatted, to the stream and closes it. */
    public static void marshal(RichtpreisVerzeichnis rpv, OutputStream os) throws JAXBException, IOException {
        // try (os) closes the stream even when marshalling throws; closing can fail, hence the
        // declared IOException.
        try (os) {
            Marshaller marshaller = ProjectSerDes.getContext().createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            marshaller.marshal(rpv, os);
        }
    }

    /** Reads a price list from the stream and closes it. */
    public static RichtpreisVerzeichnis unmarshal(InputStream is) throws JAXBException, IOException {
        try (is) {
            // The cast expects the root element to map to RichtpreisVerzeichnis; any other root
            // type throws ClassCastException.
            RichtpreisVerzeichnis rpv = (RichtpreisVerzeichnis) ProjectSerDes.getContext().createUnmarshaller()
                    .unmarshal(is);
            // Only the direct children of the getRichtpreis list are counted; nested entries are
            // not.
            LOGGER.fine("Price list read: " + rpv.getRichtpreis().size() + " top-level entries");
            return rpv;
        }
    }

    /** Deep copy of a model object, see {@link ProjectSerDes#deepCopyJAXB(Object)}. */
    public static <T> T deepCopyJAXB(T object) {
        // Delegates unchanged, so copies are made through the same context and "copy" wrapper.
        return ProjectSerDes.deepCopyJAXB(object);
    }
}
