/*
 * Checks an Atom feed for a newer release and publishes the result through static JavaFX
 * properties that UI code can bind to. The feed location comes from the myava.versionFeed system
 * property, with a built-in default. The feed is unmarshalled, and each entry, bare or wrapped in
 * a JAXBElement, is scanned for its category, link and id. An entry with category term update is
 * compared with the built-in version string. A larger id marks an update, stores the link and tags
 * the label yellow, while a smaller one tags it orange as a developer build. Any failure is only
 * logged as a warning.
 */
package eu.beltelix.myava.task;

import eu.beltelix.myava.Constants;
import eu.beltelix.myava.Logging;
import eu.beltelix.myava.serdes.AtomSerDes;

import jakarta.xml.bind.JAXBElement;

import java.net.URI;
import java.util.List;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.Task;

import org.w3._2005.atom.CategoryType;
import org.w3._2005.atom.EntryType;
import org.w3._2005.atom.FeedType;
import org.w3._2005.atom.IdType;
import org.w3._2005.atom.LinkType;

public class VersionTask extends Task<Void> {

    public static final String UPDATE_TEXT="Update";
    public static final String DEFAULT_UPDATE_LINK="https://www.vendor.example/#download";
    /**
     * Set directly from the background thread in call(), unlike the label and style properties,
     * which are changed via Platform.runLater.
     */
    public static final BooleanProperty updateAvailable=new SimpleBooleanProperty(false);
    public static final StringProperty versionStringProperty=new SimpleStringProperty();
    public static final StringProperty versionStyleProperty=new SimpleStringProperty();
    public static final StringProperty versionUpdateLinkProperty=new SimpleStringProperty(DEFAULT_UPDATE_LINK);
    private static final Logger LOGGER= Logger.getLogger(VersionTask.class.getName());
    static {
        try {
            if (Logging.LOGGER_FILE_HANDLER!=null) LOGGER.addHandler(Logging.LOGGER_FILE_HANDLER);
        }
        catch (SecurityException e) { /* ignore */ }
    }

    static {
        // Starts as the short version, to which call() appends a suffix.
        versionStringProperty.set(Constants.getVersionShort());
    }

    @Override
    protected Void call() {
        try {
            URI uri=new URI(System.getProperty("myava.versionFeed", "https://updates.example/myava/version.xml"));
            FeedType feedType=AtomSerDes.unmarshal(uri.toURL().openStream());
            List<Object> listFT=feedType.getAuthorOrCategoryOrContributor();
            // Feed children arrive either as entry objects or wrapped in a JAXBElement; anything
            // else is skipped.
            for (Object ft:listFT) {
                EntryType entryType=null;
                if (ft instanceof EntryType) {
                    entryType=(EntryType) ft;
                }
                else if (ft instanceof JAXBElement<?> jaxbElement) {
                    Object element=jaxbElement.getValue();
                    if (element instanceof EntryType) {
                        entryType=(EntryType) element;
                    }
                }
                if (entryType!=null) {
                    List<Object> listET=entryType.getAuthorOrCategoryOrContent();
                    CategoryType categoryType=null;
                    LinkType linkType=null;
                    IdType idType=null;
                    // If an entry holds several items of the same kind, the last one seen is kept.
                    for (Object et:listET) {
                        if (et instanceof CategoryType) {
                            categoryType=(CategoryType) et;
                        }
                        else if (et instanceof JAXBElement<?> jaxbElement) {
                            Object element=jaxbElement.getValue();
                            if (element instanceof CategoryType) {
                                categoryType=(CategoryType) element;
                            }
                        }
                        if (et instanceof LinkType) {
                            linkType=(LinkType) et;
                        }
                        else if (et instanceof JAXBElement<?> jaxbElement) {
                            Object element=jaxbElement.getValue();
                            if (element instanceof LinkType) {
                                linkType=(LinkType) element;
                            }
                        }
                        if (et instanceof IdType) {
                            idType=(IdType) et;
                        }
                        else if (et instanceof JAXBElement<?> jaxbElement) {
                            Object element=jaxbElement.getValue();
                            if (element instanceof IdType) {
                                idType=(IdType) element;
                            }
                        }
                    }
                    // Entries lacking a category, link or id, or with a term other than update,
                    // are ignored.
                    if ((categoryType!=null) && ("update".equals(categoryType.getTerm())) && (linkType!=null) && (idType!=null)) {
                        // the entry id holds the released version string
                        int cmp="2025.10.27".compareTo(idType.getValue());
                        if (cmp==0) {
                            LOGGER.info("Same version");
                        }
                        else if (cmp<0) {
                            LOGGER.info("newer version available");
                            updateAvailable.set(true);
                            versionUpdateLinkProperty.set(linkType.getHref());
                            // The label change runs on the FX thread and appends to the current
                            // text, so each further matching entry appends another suffix.
                            Platform.runLater(() -> {
                                versionStringProperty.set(versionStringProperty.get()+" ["+UPDATE_TEXT+"]");
                                versionStyleProperty.set("-fx-background-color: yellow;");
                            });
                        }
                        else {
                            LOGGER.info("version already newer, not a real release yet");
                            Platform.runLater(() -> {
                                versionStringProperty.set(versionStringProperty.get()+" (Developer)");
                                versionStyleProperty.set("-fx-background-color: orange;");
                            });
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Network, URI and unmarshalling errors end the whole scan, and the properties keep
            // whatever earlier entries set.
            LOGGER.warning(e.getMessage());
        }
        return null;
    }
}
