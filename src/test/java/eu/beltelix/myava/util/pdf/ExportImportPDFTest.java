/*
 * Creates two PDFs with PDFBox. One holds only an empty page; the other is the same document with
 * the XMLPweTest sample project marshalled and attached as the embedded file lv.avax.
 * ExportImportPDF.getProjectFromPDF must unmarshal the attachment and throw an IOException for the
 * PDF without one.
 */
package eu.beltelix.myava.util.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.serdes.ProjectSerDes;
import eu.beltelix.myava.util.rpv.XMLPweTest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import jakarta.xml.bind.JAXBException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExportImportPDFTest {

    @TempDir
    Path dir;

    @Test
    void theAttachedProjectIsReadAndAPdfWithoutOneRefused() throws IOException, JAXBException {
        File plain = dir.resolve("plain.pdf").toFile();
        File withProject = dir.resolve("lv.pdf").toFile();
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            // The plain file is saved before the attachment is added, so it holds only the empty
            // page.
            doc.save(plain);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ProjectSerDes.marshalProject(XMLPweTest.project(), bos, true);
            PDComplexFileSpecification fs = new PDComplexFileSpecification();
            fs.setFile("lv.avax");
            fs.setEmbeddedFile(new PDEmbeddedFile(doc, new ByteArrayInputStream(bos.toByteArray())));
            PDEmbeddedFilesNameTreeNode tree = new PDEmbeddedFilesNameTreeNode();
            tree.setNames(Map.of("lv.avax", fs));
            // The attachment is only reachable once the embedded-files tree sits in a name
            // dictionary set on the document catalog; the document is saved after that.
            PDDocumentNameDictionary names = new PDDocumentNameDictionary(doc.getDocumentCatalog());
            names.setEmbeddedFiles(tree);
            doc.getDocumentCatalog().setNames(names);
            doc.save(withProject);
        }
        Project project = ExportImportPDF.getProjectFromPDF(withProject);
        // Three positions under category 1, as in the sample project, show that the attached
        // project was read in full.
        assertEquals(3, project.getLeistung().getFirst().getLeistung().size());
        assertThrows(IOException.class, () -> ExportImportPDF.getProjectFromPDF(plain));
    }
}
