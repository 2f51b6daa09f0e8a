package eu.beltelix.myava.util.rpv;

import eu.beltelix.myava.project._2017.RichtpreisVerzeichnis;
import eu.beltelix.myava.util.RichtpreisUtil;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;

import jakarta.xml.bind.JAXBException;

/**
 * Operations on all price-list files under a folder. The trailing boolean of the bulk methods
 * chooses between applying the changes (true) and a preview (false).
 */
public class BulkOperations {

    /** Report text of a bulk run and the updates per changed file. */
    public record BulkUpdate(String sUpdates, Map<File, List<RichtpreisUtil.AlignUpdate>> filesChanged) {}

    /** Row of the "last changes" table: a file and its last modification. */
    public static class FileChanges {

        private final File file;
        private final Date lastModified;

        public FileChanges(File file, Date lastModified) {
            this.file = file;
            this.lastModified = lastModified;
        }

        public ObservableValue<Date> getLastModifiedProperty() {
            return new SimpleObjectProperty<>(lastModified);
        }

        public ObservableValue<String> getFileNameProperty(File dir) {
            return new SimpleStringProperty(getSimplifiedFileName(dir, file));
        }
    }

    public static BulkUpdate alignPA(File dir, RichtpreisVerzeichnis rpv, boolean apply) throws IOException, JAXBException {
        throw new UnsupportedOperationException("not written yet");
    }

    public static BulkUpdate alignPreiserhebungen(File dir, List<RichtpreisVerzeichnis> listenHersteller, boolean apply) throws IOException, JAXBException {
        throw new UnsupportedOperationException("not written yet");
    }

    public static BulkUpdate alignBOLxxRPV(File dir, RichtpreisVerzeichnis rpv, boolean apply) throws IOException, JAXBException {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String importBOLxxRPV(File dir, RichtpreisVerzeichnis rpv, String[] kodexes, boolean apply) throws IOException, JAXBException {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String deleteBOLxxRPV(File dir, String[] kodexes, boolean effektivLoeschen, boolean apply) throws IOException, JAXBException {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String updateRPV(File dir, RichtpreisUtil.Update update, boolean apply) throws IOException, JAXBException {
        throw new UnsupportedOperationException("not written yet");
    }

    public static List<FileChanges> getFileInformation(File dir) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static List<File> getFilesForSearch(File dir, String term) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Path of f relative to dir. */
    public static String getSimplifiedFileName(File dir, File f) {
        return dir.toPath().relativize(f.toPath()).toString();
    }

    public static List<File> getFilesForExtension(File dir, String ext) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Map<File, List<String>> getIssuesWithKodexMismatch(File dir) throws IOException, JAXBException {
        throw new UnsupportedOperationException("not written yet");
    }
}
