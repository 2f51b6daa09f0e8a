/*
 * Builds one price list from a folder tree of .rpvx files. Each file is read with RPVSerDes and
 * its entries are folded into a shared result, walking the folders depth-first in sorted order.
 */
package eu.beltelix.myava.util.rpv;

import eu.beltelix.myava.project._2017.RichtpreisPosition;
import eu.beltelix.myava.project._2017.RichtpreisVerzeichnis;
import eu.beltelix.myava.serdes.RPVSerDes;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import jakarta.xml.bind.JAXBException;

/**
 * Helpers for price lists (RPV) kept as folders of files.
 */
public class RPVUtil {

    /**
     * Merges all price-list files of a folder and its subfolders (in name order) into one
     * RichtpreisVerzeichnis: entries with the same Kodex at the same level become one, holding the
     * entries of all of them; the meta information is that of the first file that has one.
     */
    public static RichtpreisVerzeichnis createRpvFromFolder(File dir) throws IOException, JAXBException {
        RichtpreisVerzeichnis merged = new RichtpreisVerzeichnis();
        addFolder(merged, dir);
        return merged;
    }

    private static void addFolder(RichtpreisVerzeichnis merged, File dir) throws IOException, JAXBException {
        // Only subfolders and .rpvx files are listed. listFiles returns null when dir is not a
        // folder or cannot be read.
        File[] files = dir.listFiles(f -> f.isDirectory() || f.getName().endsWith(".rpvx"));
        if (files == null) {
            throw new IOException("Not a folder: " + dir);
        }
        // Sorting by path fixes the merge order, and with it which file's infos are kept,
        // regardless of how the file system lists entries.
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                addFolder(merged, f);
                continue;
            }
            RichtpreisVerzeichnis rpv = RPVSerDes.unmarshal(new FileInputStream(f));
            // Only the first file that has infos sets them; later infos are ignored.
            if (merged.getInfos() == null) {
                merged.setInfos(rpv.getInfos());
            }
            merge(merged.getRichtpreis(), rpv.getRichtpreis());
        }
    }

    /**
     * Each entry is matched by id against the entries of the same list, taking the first equal
     * one; two null ids also match. Matches recurse into their children, and an unmatched entry is
     * appended with its whole subtree.
     */
    private static void merge(List<RichtpreisPosition> into, List<RichtpreisPosition> from) {
        for (RichtpreisPosition rp : from) {
            RichtpreisPosition same = into.stream().filter(r -> Objects.equals(r.getId(), rp.getId())).findFirst().orElse(null);
            if (same == null) {
                into.add(rp);
            } else {
                merge(same.getRichtpreis(), rp.getRichtpreis());
            }
        }
    }
}
