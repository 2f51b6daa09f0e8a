package eu.beltelix.myava.util;

import java.io.File;

import javafx.stage.FileChooser;

/**
 * File choosers of the file formats; the initial directory comes from the given file (null allowed).
 */
public class FileChooserUtil {

    /** Project files (.avax). */
    public static FileChooser getFileChooserAVAX(File file) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static FileChooser getFileChooserAVAXExport(File file) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Price lists (.rpvx). */
    public static FileChooser getFileChooserRPVX() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static FileChooser getFileChooserExcel(File file) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static FileChooser getFileChooserONRE(File file) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static FileChooser getFileChooserONLV(File file) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static FileChooser getFileChooserXML(File file) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static FileChooser getFileChooserX81(File file) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static FileChooser getFileChooserX82(File file) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static FileChooser getFileChooserPDF(File file) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static FileChooser getFileChooserLV(File file) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static FileChooser getFileChooserMDB(File file) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static FileChooser getFileChooserXCA(File file) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Remembers the directory of the chosen file for the next chooser. */
    public static void setInitialDirectory(File chosen) {
        throw new UnsupportedOperationException("not written yet");
    }
}
