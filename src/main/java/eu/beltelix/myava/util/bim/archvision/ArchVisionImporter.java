package eu.beltelix.myava.util.bim.archvision;

import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.project._2017.RichtpreisVerzeichnis;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Import of quantities from BIM ArchVision Excel files into a project.
 */
public class ArchVisionImporter {

    /** Changes found by updateProject, keyed by ArchVision id. */
    public static class ArchVisionUpdateResult {
        public Map<String, List<Masse>> archvisionIdsDeleted = new LinkedHashMap<>();
        public Map<String, List<ArchVisionChange>> archvisionIdsUpdated = new LinkedHashMap<>();
        public List<ArchVisionLine> archvisionIdsNew = new ArrayList<>();
    }

    /** A quantity that changes from m1 to m2 because of avLine. */
    public static class ArchVisionChange {
        public ArchVisionLine avLine;
        public Masse m1;
        public Masse m2;
    }

    public static List<ArchVisionLine> importMassen(InputStream is) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Compares the lines with the project's quantities and, when apply is true, updates the project. */
    public static ArchVisionUpdateResult updateProject(Project project, List<ArchVisionLine> avLines, List<RichtpreisVerzeichnis> rpvs,
            boolean newPositionForEachMasse, boolean apply) {
        throw new UnsupportedOperationException("not written yet");
    }
}
