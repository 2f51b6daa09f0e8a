package eu.beltelix.myava.util.pdf;

import eu.beltelix.myava.project._2017.Project;

import java.io.File;
import java.io.IOException;

import jakarta.xml.bind.JAXBException;

/**
 * Reads the project embedded in an AVAX PDF.
 */
public class ExportImportPDF {

    public static Project getProjectFromPDF(File f) throws IOException, JAXBException {
        throw new UnsupportedOperationException("not written yet");
    }
}
