/*
 * Unmarshals an Atom feed stream into the generated FeedType. One JAXB context, built on first use
 * from the Atom ObjectFactory, is shared by all calls.
 */
package eu.beltelix.myava.serdes;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

import javax.xml.transform.stream.StreamSource;

import org.w3._2005.atom.FeedType;
import org.w3._2005.atom.ObjectFactory;

/**
 * Reads an Atom 1.0 feed (the update feed of the program).
 */
public final class AtomSerDes {

    private static final Logger LOGGER = Logger.getLogger(AtomSerDes.class.getName());

    private static JAXBContext context;

    private AtomSerDes() {
    }

    /**
     * Synchronized so that concurrent first calls create only one context; later calls return the
     * cached one.
     */
    private static synchronized JAXBContext getContext() throws JAXBException {
        if (context == null) {
            context = JAXBContext.newInstance(ObjectFactory.class);
        }
        return context;
    }

    /** Reads the feed from the stream and closes it. */
    public static FeedType unmarshal(InputStream is) throws JAXBException, IOException {
        try (is) {
            // Unmarshalling with a declared type needs no root-element mapping for the feed
            // element; getValue unwraps the JAXBElement.
            FeedType feed = getContext().createUnmarshaller().unmarshal(new StreamSource(is), FeedType.class)
                    .getValue();
            // Counts the whole mixed child list of the feed (authors, categories, contributors and
            // the rest together), not only entries.
            LOGGER.fine("Atom feed read: " + feed.getAuthorOrCategoryOrContributor().size() + " items");
            return feed;
        }
    }
}
