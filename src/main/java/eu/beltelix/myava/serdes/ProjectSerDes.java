/*
 * Central JAXB access for the project model. One context, built on first use, serves reading,
 * writing and saving projects and deep copies, and RPVSerDes reuses it through getContext.
 */
package eu.beltelix.myava.serdes;

import eu.beltelix.myava.project._2017.ObjectFactory;
import eu.beltelix.myava.project._2017.Project;

import jakarta.xml.bind.DataBindingException;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

/**
 * Reads and writes the project file (".avax", the XML of {@link Project}) and copies model
 * objects through JAXB.
 */
public final class ProjectSerDes {

    private static final Logger LOGGER = Logger.getLogger(ProjectSerDes.class.getName());

    /** Element name of the wrapper that lets a copy pass types without a root element. */
    private static final QName COPY = new QName("copy");

    /**
     * Cached context; it is only read and set inside the synchronized getContext.
     */
    private static JAXBContext context;

    private ProjectSerDes() {
    }

    /** The JAXB context of the model package, created on first use (it is thread-safe). */
    static synchronized JAXBContext getContext() throws JAXBException {
        if (context == null) {
            context = JAXBContext.newInstance(ObjectFactory.class);
        }
        return context;
    }

    /**
     * Returns a deep copy of a model object (a Project or any type of the model package, such as
     * LeistungPosition, RichtpreisPosition or MasseBaufortschritt): the object is written to XML
     * and read back, so the copy shares nothing with the original.
     *
     * @throws DataBindingException when the object cannot be written or read back
     */
    @SuppressWarnings("unchecked")
    public static <T> T deepCopyJAXB(T object) {
        // The runtime class is used, so a subclass instance is copied as that subclass; a null
        // object throws NullPointerException here.
        Class<T> type = (Class<T>) object.getClass();
        try {
            JAXBContext ctx = getContext();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Wrapping the object in a JAXBElement named "copy" lets the marshaller write types
            // without a root element. The bytes stay in memory and are never written to a file.
            ctx.createMarshaller().marshal(new JAXBElement<>(COPY, type, object), bytes);
            // The same type is passed to unmarshal, so the wrapper's element name is never matched
            // against a mapping.
            return ctx.createUnmarshaller()
                    .unmarshal(new StreamSource(new ByteArrayInputStream(bytes.toByteArray())), type).getValue();
        } catch (JAXBException e) {
            // The checked JAXBException becomes the unchecked DataBindingException, so callers
            // need no throws clause.
            throw new DataBindingException(e);
        }
    }

    /** Reads a project file from the stream; the caller closes the stream. */
    public static Project unmarshalProject(InputStream is) throws JAXBException {
        // The cast expects the root element to map to Project; any other root type throws
        // ClassCastException.
        return (Project) getContext().createUnmarshaller().unmarshal(is);
    }

    /**
     * Writes the project as XML (UTF-8) to the stream; the caller closes the stream.
     *
     * @param formatted true: indented, one element a line (as the project file is saved);
     *                  false: everything on one line
     */
    public static void marshalProject(Project project, OutputStream os, boolean formatted) throws JAXBException {
        Marshaller marshaller = getContext().createMarshaller();
        // The formatted flag only changes whitespace, not the data that is written.
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, formatted);
        marshaller.marshal(project, os);
    }

    /**
     * Saves the project to the file, formatted (the bytes {@code marshalProject(project, os, true)}
     * writes). The XML is built in memory first, so a failing project leaves the file untouched.
     */
    public static void saveProject(Project project, File file) throws JAXBException, IOException {
        // Marshalling into a buffer first means a JAXBException is thrown before the file is
        // opened.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        marshalProject(project, bytes, true);
        // Files.write with default options creates the file or truncates it and replaces its whole
        // content.
        Files.write(file.toPath(), bytes.toByteArray());
        LOGGER.info("Project saved: " + file + " (" + bytes.size() + " bytes)");
    }
}
