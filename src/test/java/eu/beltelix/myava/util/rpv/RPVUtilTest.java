/*
 * Builds price lists from dotted codes and writes them to files; BulkOperationsTest reuses both
 * helpers. The test writes three lists into a folder, one of them in a subfolder, next to a file
 * that is not a list. It checks that RPVUtil merges them into one tree in which shared levels
 * appear once.
 */
package eu.beltelix.myava.util.rpv;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.beltelix.myava.project._2017.RichtpreisPosition;
import eu.beltelix.myava.project._2017.RichtpreisVerzeichnis;
import eu.beltelix.myava.serdes.RPVSerDes;
import eu.beltelix.myava.util.RichtpreisUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A price list made of a folder of files. */
class RPVUtilTest {

    @TempDir
    Path dir;

    /**
     * Splits each code on dots and walks down one level per part, reusing a node that already has
     * that id. For example, "01.01.010" and then "01.01.020" give one "01" > "01" node holding
     * "010" and "020". Each node stores only its own part, not the full code.
     */
    static RichtpreisVerzeichnis list(String... kodexes) {
        RichtpreisVerzeichnis rpv = new RichtpreisVerzeichnis();
        for (String kodex : kodexes) {
            java.util.List<RichtpreisPosition> level = rpv.getRichtpreis();
            for (String id : kodex.split("\\.")) {
                // Searches the current level for a sibling with the same id; when none exists, a
                // new node is added at the end.
                RichtpreisPosition rp = level.stream().filter(r -> r.getId().equals(id)).findFirst().orElse(null);
                if (rp == null) {
                    rp = new RichtpreisPosition();
                    rp.setId(id);
                    level.add(rp);
                }
                level = rp.getRichtpreis();
            }
        }
        return rpv;
    }

    static void write(RichtpreisVerzeichnis rpv, File f) throws Exception {
        // Creates missing folders, so paths such as sub/02.rpvx can be written.
        f.getParentFile().mkdirs();
        RPVSerDes.marshal(rpv, new FileOutputStream(f));
    }

    @Test
    void folderMergeHoldsEveryFilesEntries() throws Exception {
        write(list("01.01.010", "01.01.020"), dir.resolve("01.01.rpvx").toFile());
        write(list("01.02.010"), dir.resolve("01.02.rpvx").toFile());
        write(list("02.01"), dir.resolve("sub/02.rpvx").toFile());
        // A file that is not a list must be skipped without adding entries.
        dir.resolve("notes.txt").toFile().createNewFile();

        RichtpreisVerzeichnis merged = RPVUtil.createRpvFromFolder(dir.toFile());
        // Both top-level files start with "01", and their trees merge into one node, so there are
        // only two top-level entries: "01" and "02".
        assertEquals(2, merged.getRichtpreis().size());
        // The map keys are full codes built from the ids along each path, including the group
        // levels.
        assertEquals(java.util.Set.of("01", "01.01", "01.01.010", "01.01.020", "01.02", "01.02.010", "02", "02.01"),
                RichtpreisUtil.getRichtpreisPositionMap(merged, false).keySet());
    }
}
