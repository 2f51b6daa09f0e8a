package eu.beltelix.myava.util.bim.xca;

import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.project._2017.RichtpreisVerzeichnis;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Import of quantities from BIM XCA files into a project.
 */
public class XCAImporter {

    /** Changes found by updateProject, keyed by component id. */
    public static class XCAUpdateResult {
        public Map<String, List<Masse>> allrightCompIdsDeleted = new LinkedHashMap<>();
        public Map<String, List<XCAChange>> allrightCompIdsUpdated = new LinkedHashMap<>();
        public List<XCALine> allrightCompIdsNew = new ArrayList<>();
    }

    /** A quantity that changes from m1 to m2 because of xcaLine. */
    public static class XCAChange {
        public XCALine xcaLine;
        public Masse m1;
        public Masse m2;
    }

    public static List<XCALine> importMassen(InputStream is) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Compares the lines with the project's quantities and, when apply is true, updates the
     * project. descriptionParts holds "MASSE_NOME_OGGETTO", "MASSE_NOME" and/or
     * "MASSE_ALLRIGHT_COMP_ID".
     */
    public static XCAUpdateResult updateProject(Project project, List<XCALine> xcaLines, List<RichtpreisVerzeichnis> rpvs,
            boolean newPositionForEachMasse, Set<String> descriptionParts, boolean apply) {
        throw new UnsupportedOperationException("not written yet");
    }
}
