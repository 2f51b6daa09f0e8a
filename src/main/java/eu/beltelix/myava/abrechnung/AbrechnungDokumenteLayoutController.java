package eu.beltelix.myava.abrechnung;

import eu.beltelix.myava.project._2017.Project;

import java.io.File;

/**
 * Controller of the accounting documents screen (Abrechnung Dokumente).
 */
public class AbrechnungDokumenteLayoutController {

    /** @param file the project file, may be null */
    public void updateData(Project project, File file) {
        throw new UnsupportedOperationException("not written yet");
    }
}
