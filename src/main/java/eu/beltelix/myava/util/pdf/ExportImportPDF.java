/*
 * Opens a PDF with PDFBox, gathers every embedded file from the name tree of its catalog, picks
 * the project attachment and unmarshals it with ProjectSerDes.
 */
package eu.beltelix.myava.util.pdf;

import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.serdes.ProjectSerDes;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import jakarta.xml.bind.JAXBException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.common.PDNameTreeNode;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;

/**
 * Reads the project embedded in an AVAX PDF.
 */
public class ExportImportPDF {

    /** The attached file named "*.avax" (else the first attached file) read as a project; a PDF without one is refused. */
    public static Project getProjectFromPDF(File f) throws IOException, JAXBException {
        // The document stays open until the project has been read from the embedded stream, and it
        // is closed afterwards.
        try (PDDocument doc = Loader.loadPDF(f)) {
            PDDocumentNameDictionary names = doc.getDocumentCatalog().getNames();
            Map<String, PDComplexFileSpecification> files = new LinkedHashMap<>();
            // A PDF may have no name dictionary or no embedded-files tree; the map then stays
            // empty, which leads to the error below.
            if (names != null && names.getEmbeddedFiles() != null) {
                // The whole name tree is flattened into an ordered map, so "first" below means
                // first in tree order.
                collect(names.getEmbeddedFiles(), files);
            }
            // The file name check ignores case; for example, "Projekt.AVAX" is chosen over an
            // earlier "info.txt". Without any .avax name, the first attachment is used.
            PDComplexFileSpecification fs = files.entrySet().stream().filter(e -> e.getKey().toLowerCase().endsWith(".avax"))
                    .map(Map.Entry::getValue).findFirst().orElse(files.values().stream().findFirst().orElse(null));
            // The Unicode file specification is preferred, with the plain one as fallback.
            PDEmbeddedFile ef = fs == null ? null : fs.getEmbeddedFileUnicode() != null ? fs.getEmbeddedFileUnicode() : fs.getEmbeddedFile();
            if (ef == null) {
                throw new IOException("Kein Projekt im PDF / nessun progetto nel PDF: " + f.getName());
            }
            // The embedded stream is closed after unmarshalling, before the document itself is
            // closed.
            try (InputStream is = ef.createInputStream()) {
                return ProjectSerDes.unmarshalProject(is);
            }
        }
    }

    private static void collect(PDNameTreeNode<PDComplexFileSpecification> node, Map<String, PDComplexFileSpecification> files) throws IOException {
        // Leaf nodes carry names and inner nodes carry kids, so both are checked at every node.
        // Later equal names overwrite earlier ones.
        if (node.getNames() != null) {
            files.putAll(node.getNames());
        }
        if (node.getKids() != null) {
            for (PDNameTreeNode<PDComplexFileSpecification> kid : node.getKids()) {
                collect(kid, files);
            }
        }
    }
}
