/*
 * Runs batch edits and checks over every .rpvx price list file below a folder. The align and
 * update methods share updateFiles, which walks the files in path order, skips locked ones and
 * unmarshals each. It lets a FileUpdater collect AlignUpdate records and, when applying, marshals
 * the file back; a preview makes the same walk without writing. importBOLxxRPV and deleteBOLxxRPV
 * instead load all files once through getEntries into a map of composed Kodexes, edit the shared
 * in-memory trees and write each touched file once through writeFiles.
 */
package eu.beltelix.myava.util.rpv;

import eu.beltelix.myava.filelock.FileLock;
import eu.beltelix.myava.project._2017.Masseinheit;
import eu.beltelix.myava.project._2017.Position;
import eu.beltelix.myava.project._2017.Preisanalyse;
import eu.beltelix.myava.project._2017.Preiserhebung;
import eu.beltelix.myava.project._2017.RichtpreisPosition;
import eu.beltelix.myava.project._2017.RichtpreisVerzeichnis;
import eu.beltelix.myava.serdes.RPVSerDes;
import eu.beltelix.myava.util.LanguageStringUtil;
import eu.beltelix.myava.util.RichtpreisUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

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

        /**
         * Each call wraps the fixed value in a new property for a table cell; later changes to the
         * file are not reflected.
         */
        public ObservableValue<Date> getLastModifiedProperty() {
            return new SimpleObjectProperty<>(lastModified);
        }

        /**
         * The displayed name is the path relative to dir, so the same row shows differently for
         * different folders.
         */
        public ObservableValue<String> getFileNameProperty(File dir) {
            return new SimpleStringProperty(getSimplifiedFileName(dir, file));
        }
    }

    /** The price list files (".rpvx") in the folder and its subfolders, in path order. */
    private static List<File> getRpvFiles(File dir) throws IOException {
        return getFilesForExtension(dir, ".rpvx");
    }

    /** Works out the changes of one file; with apply set they are made in the price list. */
    @FunctionalInterface
    private interface FileUpdater {
        /**
         * The set is empty when changes are to be made and null for a preview; the lambdas shown
         * pass it on unchanged to RichtpreisUtil as skip.
         */
        List<RichtpreisUtil.AlignUpdate> update(RichtpreisVerzeichnis rpv, Set<RichtpreisUtil.AlignUpdate> apply) throws IOException;
    }

    /**
     * Runs the updater on every price list file of the folder; with apply, each file with changes
     * is written again. Files locked by another user are left out and named in the report.
     */
    private static BulkUpdate updateFiles(File dir, boolean apply, FileUpdater updater) throws IOException, JAXBException {
        StringBuilder sb = new StringBuilder();
        Map<File, List<RichtpreisUtil.AlignUpdate>> filesChanged = new LinkedHashMap<>();
        int count = 0;
        for (File f : getRpvFiles(dir)) {
            String name = getSimplifiedFileName(dir, f);
            // The lock is checked before reading, so a locked file is neither read nor written,
            // and it appears in the report even when nothing would change.
            if (FileLock.getInstance().isFileLocked(f).isLocked()) {
                sb.append("Locked, left out: ").append(name).append('\n');
                continue;
            }
            RichtpreisVerzeichnis rpv = RPVSerDes.unmarshal(new FileInputStream(f));
            List<RichtpreisUtil.AlignUpdate> updates = updater.update(rpv, apply ? new HashSet<>() : null);
            // Files without updates are left out of both the report and filesChanged.
            if (updates.isEmpty()) {
                continue;
            }
            filesChanged.put(f, updates);
            sb.append(name).append(": ").append(updates.size()).append(" update(s)\n");
            for (RichtpreisUtil.AlignUpdate au : updates) {
                // NOT_FOUND entries are listed but not counted; for example, three updates with
                // one NOT_FOUND add 2 to the total.
                count += au.type == RichtpreisUtil.AlignUpdateType.NOT_FOUND ? 0 : 1;
                sb.append("   ").append(au.kodex).append(' ').append(au.type).append(au.info == null ? "" : " " + au.info).append(": ")
                        .append(au.getData1()).append(" -> ").append(au.getData2()).append('\n');
            }
            // A file is written only when applying and when at least one update is not NOT_FOUND;
            // a file with only NOT_FOUND entries keeps its bytes.
            if (apply && updates.stream().anyMatch(au -> au.type != RichtpreisUtil.AlignUpdateType.NOT_FOUND)) {
                RPVSerDes.marshal(rpv, new FileOutputStream(f));
            }
        }
        // The last line gives the counted updates and the number of files with any update,
        // NOT_FOUND included.
        sb.append(apply ? "Changed: " : "Preview, to change: ").append(count).append(" in ").append(filesChanged.size()).append(" file(s)\n");
        return new BulkUpdate(sb.toString(), filesChanged);
    }

    /** Aligns the price analysis lines of every entry with the entries of the list that their Kodex names. */
    public static BulkUpdate alignPA(File dir, RichtpreisVerzeichnis rpv, boolean apply) throws IOException, JAXBException {
        // The reference map is built once from the given list and used for every file of the
        // folder.
        Map<String, RichtpreisPosition> map = RichtpreisUtil.getRichtpreisPositionMap(rpv, true);
        return updateFiles(dir, apply, (fileRpv, skip) -> {
            List<RichtpreisUtil.AlignUpdate> updates = new ArrayList<>();
            // Every entry of each folder file is aligned against the reference map under its own
            // Kodex.
            RichtpreisUtil.getRichtpreisPositionMap(fileRpv, false)
                    .forEach((kodex, rp) -> RichtpreisUtil.alignPreisanalysen(updates, skip, kodex, rp.getPreisanalyse(), map));
            return updates;
        });
    }

    /** Aligns the market price survey rows of every entry with the rows of the same Kodex and company in the lists. */
    public static BulkUpdate alignPreiserhebungen(File dir, List<RichtpreisVerzeichnis> listenHersteller, boolean apply) throws IOException, JAXBException {
        // The survey rows of all given lists go into one map, used for every file.
        Map<String, Preiserhebung> map = RichtpreisUtil.getPreiserhebungMap(listenHersteller);
        return updateFiles(dir, apply, (fileRpv, skip) -> {
            List<RichtpreisUtil.AlignUpdate> updates = new ArrayList<>();
            RichtpreisUtil.getRichtpreisPositionMap(fileRpv, false)
                    .forEach((kodex, rp) -> RichtpreisUtil.alignPreiserhebungen(updates, skip, kodex, rp.getMarktpreisErhebung(), map));
            return updates;
        });
    }

    /**
     * Aligns every entry with the entry of the same Kodex (prefix included) in the list: unit
     * price, texts, units and the price analysis lines, which are taken over as a whole.
     */
    public static BulkUpdate alignBOLxxRPV(File dir, RichtpreisVerzeichnis rpv, boolean apply) throws IOException, JAXBException {
        // The reference map is built with false, the same flag used for the folder files, so
        // Kodexes on both sides are formed the same way.
        Map<String, RichtpreisPosition> map = RichtpreisUtil.getRichtpreisPositionMap(rpv, false);
        return updateFiles(dir, apply, (fileRpv, skip) -> {
            List<RichtpreisUtil.AlignUpdate> updates = new ArrayList<>();
            RichtpreisUtil.getRichtpreisPositionMap(fileRpv, false).forEach((kodex, rp) -> {
                // Entries whose Kodex is not in the list are left unchanged and produce no update.
                RichtpreisPosition source = map.get(kodex);
                if (source != null) {
                    RichtpreisUtil.alignPosition(updates, skip, kodex, rp, source);
                    // The analyses are compared by their text form, so any difference in Kodex,
                    // Masse or price counts as a change. The setter replaces all lines with those
                    // of a deep copy of the source, so the file and the list share no objects.
                    RichtpreisUtil.alignValue(updates, skip, kodex, RichtpreisUtil.AlignUpdateType.PREISANALYSEN, null,
                            getPreisanalysenText(rp.getPreisanalyse()), getPreisanalysenText(source.getPreisanalyse()), v -> {
                                rp.getPreisanalyse().clear();
                                rp.getPreisanalyse().addAll(RPVSerDes.deepCopyJAXB(source).getPreisanalyse());
                            });
                }
            });
            return updates;
        });
    }

    /** The lines of a price analysis as text ("Kodex × Masse à Einheitspreis; …"). */
    private static String getPreisanalysenText(List<Preisanalyse> pas) {
        StringBuilder sb = new StringBuilder();
        for (Preisanalyse pa : pas) {
            // Lines are separated by "; "; for example, two lines give "A.1 × 2 à 10; B.2 × 1 à
            // 5".
            sb.append(sb.isEmpty() ? "" : "; ").append(pa.getKodex()).append(" × ").append(pa.getMasse()).append(" à ").append(pa.getEinheitspreis());
        }
        return sb.toString();
    }

    /** An entry of a folder file with the list that holds it. */
    private record Found(File file, RichtpreisVerzeichnis rpv, List<RichtpreisPosition> siblings, RichtpreisPosition rp) {}

    /** Every entry of the folder's files under its composed Kodex; the files are read once. */
    private static Map<String, Found> getEntries(File dir) throws IOException, JAXBException {
        // Each file is unmarshalled once, and all Found records of a file share its
        // RichtpreisVerzeichnis, so edits through any of them land in the one tree that writeFiles
        // marshals.
        Map<String, Found> entries = new HashMap<>();
        for (File f : getRpvFiles(dir)) {
            RichtpreisVerzeichnis rpv = RPVSerDes.unmarshal(new FileInputStream(f));
            putEntries(entries, f, rpv, null, rpv.getRichtpreis());
        }
        return entries;
    }

    private static void putEntries(Map<String, Found> entries, File f, RichtpreisVerzeichnis rpv, String parentId, List<RichtpreisPosition> rps) {
        for (RichtpreisPosition rp : rps) {
            // The composed Kodex joins ids along the path; for example, "02" under "01" is
            // "01.02".
            String kodex = parentId == null ? rp.getId() : parentId + "." + rp.getId();
            // When two files hold the same composed Kodex, the first in path order is kept.
            entries.putIfAbsent(kodex, new Found(f, rpv, rps, rp));
            putEntries(entries, f, rpv, kodex, rp.getRichtpreis());
        }
    }

    private static List<String> getKodexes(String[] kodexes) {
        // Blank items are dropped after trimming; for example, [" 01.02 ", "", "03"] gives
        // ["01.02", "03"].
        return Arrays.stream(kodexes).map(String::trim).filter(k -> !k.isEmpty()).toList();
    }

    /**
     * Adds the entries of the list with the given Kodexes to the folder file that holds their
     * parent; an entry already there is left alone; one without a parent in the folder (a file
     * to be made by hand) is named as an issue.
     */
    public static String importBOLxxRPV(File dir, RichtpreisVerzeichnis rpv, String[] kodexes, boolean apply) throws IOException, JAXBException {
        Map<String, RichtpreisPosition> source = RichtpreisUtil.getRichtpreisPositionMap(rpv, false);
        Map<String, Found> entries = getEntries(dir);
        StringBuilder sb = new StringBuilder();
        Set<Found> changed = new LinkedHashSet<>();
        List<String> issues = new ArrayList<>();
        for (String kodex : getKodexes(kodexes)) {
            // The parent Kodex is everything before the last dot; for example, "01.02.03" gives
            // "01.02". A Kodex without a dot has no parent and ends up as an issue.
            int i = kodex.lastIndexOf('.');
            Found parent = i < 0 ? null : entries.get(kodex.substring(0, i));
            // Issues are checked in this order: missing from the list, already in the folder, then
            // no parent entry in the folder.
            if (source.get(kodex) == null || entries.containsKey(kodex) || parent == null) {
                issues.add(kodex + (source.get(kodex) == null ? " (not in the list)" : entries.containsKey(kodex) ? " (already there)" : " (no parent)"));
                continue;
            }
            sb.append(kodex).append(" -> ").append(getSimplifiedFileName(dir, parent.file())).append('\n');
            if (apply) {
                RichtpreisPosition copy = RPVSerDes.deepCopyJAXB(source.get(kodex));
                parent.rp().getRichtpreis().add(copy);
                // When applying, the copy is registered at once, so a later Kodex of the same call
                // can use it as its parent and a repeated Kodex is reported as already there.
                entries.put(kodex, new Found(parent.file(), parent.rpv(), parent.rp().getRichtpreis(), copy));
                // The parent's Found is recorded; its file is written after the loop.
                changed.add(parent);
            }
        }
        // In a preview the set is empty, so nothing is written.
        writeFiles(changed);
        // The imported count is the number of non-blank Kodexes given, minus the issues.
        sb.append(apply ? "Imported" : "Preview, to import").append(": ").append(getKodexes(kodexes).size() - issues.size())
                .append(", Issues Manually=").append(issues.size()).append('\n');
        issues.forEach(s -> sb.append("   ").append(s).append('\n'));
        return sb.toString();
    }

    private static void writeFiles(Set<Found> changed) throws IOException, JAXBException {
        Set<File> written = new HashSet<>();
        for (Found found : changed) {
            // Several Found records can point to one file; it is written only once because they
            // all share the same in-memory tree.
            if (written.add(found.file())) {
                RPVSerDes.marshal(found.rpv(), new FileOutputStream(found.file()));
            }
        }
    }

    /**
     * Deletes the entries with the given Kodexes from the folder files (effektivLoeschen) or marks
     * them as deleted in their short texts; the top entry of a file (the file itself) is named as
     * an issue, such a file is deleted by hand.
     */
    public static String deleteBOLxxRPV(File dir, String[] kodexes, boolean effektivLoeschen, boolean apply) throws IOException, JAXBException {
        Map<String, Found> entries = getEntries(dir);
        StringBuilder sb = new StringBuilder();
        Set<Found> changed = new LinkedHashSet<>();
        List<String> issues = new ArrayList<>();
        for (String kodex : getKodexes(kodexes)) {
            Found found = entries.get(kodex);
            // An entry whose sibling list is the file's own top-level list is a top entry. This
            // test compares references, not contents.
            if (found == null || found.siblings() == found.rpv().getRichtpreis()) {
                issues.add(kodex + (found == null ? " (not found)" : " (whole file " + getSimplifiedFileName(dir, found.file()) + ")"));
                continue;
            }
            sb.append(kodex).append(effektivLoeschen ? " deleted in " : " marked in ").append(getSimplifiedFileName(dir, found.file())).append('\n');
            if (apply) {
                if (effektivLoeschen) {
                    // The entry is removed from its parent's list by object, which also removes
                    // everything below it.
                    found.siblings().remove(found.rp());
                } else {
                    // Both the German and the Italian short texts are marked, and a missing
                    // description is created for the mark.
                    markDeleted(found.rp(), "de", "[GELÖSCHT] ");
                    markDeleted(found.rp(), "it", "[ELIMINATO] ");
                }
                changed.add(found);
            }
        }
        writeFiles(changed);
        sb.append(apply ? "Done" : "Preview").append(": ").append(getKodexes(kodexes).size() - issues.size())
                .append(", Issues Manually=").append(issues.size()).append('\n');
        issues.forEach(s -> sb.append("   ").append(s).append('\n'));
        return sb.toString();
    }

    private static void markDeleted(RichtpreisPosition rp, String lang, String mark) {
        Position.Beschreibung b = LanguageStringUtil.retrieveOrInitBeschreibung(rp.getBeschreibung(), lang);
        // A text that already starts with the mark is left alone, so repeated runs do not stack
        // marks. A null text becomes just the mark.
        if (b.getKurztext() == null || !b.getKurztext().startsWith(mark)) {
            b.setKurztext(mark + Objects.toString(b.getKurztext(), ""));
        }
    }

    /**
     * One change over all files: remove the new-price flag; rename a survey company (from→to) or
     * set the tax number (to) of a company (from); rename a unit of the entries or of the price
     * analysis lines (from→to); give price analysis lines without a type the type that lines of
     * the same Kodex have in the folder.
     */
    public static String updateRPV(File dir, RichtpreisUtil.Update update, boolean apply) throws IOException, JAXBException {
        // Only PREISANALYSE_TYP needs this map. It reads every file before the update pass and
        // keys types by Kodex without its underscore prefix. When lines differ, which type wins
        // depends on the iteration order of getEntries.
        Map<String, String> typen = new HashMap<>();
        if (update.type() == RichtpreisUtil.UPDATE_TYPE.PREISANALYSE_TYP) {
            for (Found found : getEntries(dir).values()) {
                for (Preisanalyse pa : found.rp().getPreisanalyse()) {
                    if (pa.getTyp() != null && !pa.getTyp().isBlank()) {
                        typen.putIfAbsent(RichtpreisUtil.removePossibleUnderscorePrefix(pa.getKodex()), pa.getTyp());
                    }
                }
            }
        }
        // Only the report text is returned; the per-file updates are dropped.
        return updateFiles(dir, apply, (fileRpv, skip) -> {
            List<RichtpreisUtil.AlignUpdate> updates = new ArrayList<>();
            RichtpreisUtil.getRichtpreisPositionMap(fileRpv, false).forEach((kodex, rp) -> updateEntry(updates, skip, kodex, rp, update, typen));
            return updates;
        }).sUpdates();
    }

    private static void updateEntry(List<RichtpreisUtil.AlignUpdate> updates, Set<RichtpreisUtil.AlignUpdate> skip, String kodex, RichtpreisPosition rp,
            RichtpreisUtil.Update update, Map<String, String> typen) {
        // valueOf requires that AlignUpdateType have a constant with the same name as each
        // UPDATE_TYPE, otherwise it throws IllegalArgumentException.
        RichtpreisUtil.AlignUpdateType type = RichtpreisUtil.AlignUpdateType.valueOf(update.type().name());
        switch (update.type()) {
            case NEUPREIS_FLAG_ENTFERNEN -> {
                // Only flagged entries produce an update, from true to false.
                if (rp.isNeupreis()) {
                    RichtpreisUtil.alignValue(updates, skip, kodex, type, null, true, false, rp::setNeupreis);
                }
            }
            case MARKTPREIS_UNTERNEHMEN_BEZEICHNUNG, MARKTPREIS_UNTERNEHMEN_STEUERNUMMER -> {
                if (rp.getMarktpreisErhebung() != null) {
                    for (Preiserhebung pe : rp.getMarktpreisErhebung().getPreiserhebung()) {
                        // For both types, update.from is matched against the company name, never
                        // against the tax number.
                        if (Objects.equals(update.from(), pe.getUnternehmen())) {
                            // The name type renames the company to update.to; the tax-number type
                            // sets the tax number of the matching company.
                            boolean name = update.type() == RichtpreisUtil.UPDATE_TYPE.MARKTPREIS_UNTERNEHMEN_BEZEICHNUNG;
                            RichtpreisUtil.alignValue(updates, skip, kodex, type, pe.getKodex(), name ? pe.getUnternehmen() : pe.getUnternehmenSteuernummer(),
                                    update.to(), name ? pe::setUnternehmen : pe::setUnternehmenSteuernummer);
                        }
                    }
                }
            }
            case MASSEINHEIT_DE, MASSEINHEIT_IT -> renameEinheit(updates, skip, kodex, type, null, rp.getMasseinheit(), update);
            case PREISANALYSE_MASSEINHEIT_DE, PREISANALYSE_MASSEINHEIT_IT -> {
                for (Preisanalyse pa : rp.getPreisanalyse()) {
                    renameEinheit(updates, skip, kodex, type, pa.getKodex(), pa.getMasseinheit(), update);
                }
            }
            case PREISANALYSE_TYP -> {
                for (Preisanalyse pa : rp.getPreisanalyse()) {
                    if (pa.getTyp() == null || pa.getTyp().isBlank()) {
                        // Only lines without a type are touched. If no typed line of that Kodex
                        // exists in the folder, the proposed value is null.
                        RichtpreisUtil.alignValue(updates, skip, kodex, type, pa.getKodex(), pa.getTyp(),
                                typen.get(RichtpreisUtil.removePossibleUnderscorePrefix(pa.getKodex())), pa::setTyp);
                    }
                }
            }
        }
    }

    private static void renameEinheit(List<RichtpreisUtil.AlignUpdate> updates, Set<RichtpreisUtil.AlignUpdate> skip, String kodex,
            RichtpreisUtil.AlignUpdateType type, String info, Masseinheit me, RichtpreisUtil.Update update) {
        // The language comes from the type name's suffix; "_DE" gives "de" and every other type
        // gives "it".
        String lang = type.name().endsWith("_DE") ? "de" : "it";
        if (me != null) {
            for (Masseinheit.Beschreibung b : me.getBeschreibung()) {
                // Only units of that language whose text equals update.from exactly are renamed.
                if (lang.equals(b.getLang()) && Objects.equals(update.from(), b.getValue())) {
                    RichtpreisUtil.alignValue(updates, skip, kodex, type, info, b.getValue(), update.to(), b::setValue);
                }
            }
        }
    }

    /** Every price list file with its last modification, the latest first. */
    public static List<FileChanges> getFileInformation(File dir) {
        List<FileChanges> list = new ArrayList<>();
        // The method declares no IOException, so a failed folder walk is rethrown unchecked.
        try {
            for (File f : getRpvFiles(dir)) {
                list.add(new FileChanges(f, new Date(f.lastModified())));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Dates are compared in reverse, so the newest file comes first.
        list.sort((a, b) -> b.lastModified.compareTo(a.lastModified));
        return list;
    }

    /** The price list files whose content holds the term (case ignored). */
    public static List<File> getFilesForSearch(File dir, String term) throws IOException {
        List<File> files = new ArrayList<>();
        for (File f : getRpvFiles(dir)) {
            // The whole file is read as text and searched with case ignored, so a term matching
            // element names in the file also counts.
            if (Files.readString(f.toPath()).toLowerCase().contains(term.toLowerCase())) {
                files.add(f);
            }
        }
        return files;
    }

    /** Path of f relative to dir. */
    public static String getSimplifiedFileName(File dir, File f) {
        // For example, dir "/a" and file "/a/b/c.rpvx" give "b/c.rpvx", with the platform's
        // separator.
        return dir.toPath().relativize(f.toPath()).toString();
    }

    /** The files in the folder and its subfolders whose name ends with ext, in path order. */
    public static List<File> getFilesForExtension(File dir, String ext) throws IOException {
        try (Stream<Path> paths = Files.walk(dir.toPath())) {
            // Files.walk includes every subfolder, and the stream is closed by try-with-resources.
            // Paths sort in their natural order, which is the order the bulk methods process files
            // in.
            return paths.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().endsWith(ext)).sorted().map(Path::toFile).toList();
        }
    }

    /**
     * The files whose entries do not all carry the Kodex the file name gives ("01.02.rpvx" holds
     * "01" with "01.02" below it): the Kodexes of the top entries that differ from the name.
     */
    public static Map<File, List<String>> getIssuesWithKodexMismatch(File dir) throws IOException, JAXBException {
        Map<File, List<String>> issues = new LinkedHashMap<>();
        for (File f : getRpvFiles(dir)) {
            // The extension is cut off; for example, "01.02.rpvx" gives "01.02".
            String name = f.getName().substring(0, f.getName().length() - ".rpvx".length());
            RichtpreisVerzeichnis rpv = RPVSerDes.unmarshal(new FileInputStream(f));
            List<String> wrong = new ArrayList<>();
            for (RichtpreisPosition rp : rpv.getRichtpreis()) {
                // Both checks must pass. The id must be a whole leading segment of the name: "01"
                // fits "01.02" because "01.02." starts with "01.", while "010" does not. The
                // composed Kodex equal to the name must also exist in that entry's subtree.
                if (!(name + ".").startsWith(rp.getId() + ".") || !hasKodex(rp, rp.getId(), name)) {
                    wrong.add(rp.getId());
                }
            }
            if (!wrong.isEmpty()) {
                issues.put(f, wrong);
            }
        }
        return issues;
    }

    /** Whether the entry (composed Kodex kodex) or one below it has the Kodex name. */
    private static boolean hasKodex(RichtpreisPosition rp, String kodex, String name) {
        if (kodex.equals(name)) {
            return true;
        }
        for (RichtpreisPosition child : rp.getRichtpreis()) {
            // The search descends depth-first with composed Kodexes and stops at the first match.
            if (hasKodex(child, kodex + "." + child.getId(), name)) {
                return true;
            }
        }
        return false;
    }
}
