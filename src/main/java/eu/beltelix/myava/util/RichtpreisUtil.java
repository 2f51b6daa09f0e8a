package eu.beltelix.myava.util;

import eu.beltelix.myava.DialogUtil;
import eu.beltelix.myava.configuration._2017.Configuration;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.project._2017.RichtpreisPosition;
import eu.beltelix.myava.project._2017.RichtpreisVerzeichnis;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.stage.Window;
import javafx.util.Callback;

/**
 * Price lists (Richtpreisverzeichnisse): loading, menus and aligning a project with them.
 * For the methods taking a Set of AlignUpdate: null only computes the updates, otherwise all
 * updates except those in the set are applied.
 */
public class RichtpreisUtil {

    /** One change found (or made) when aligning a project. */
    public static class AlignUpdate {

        public final String kodex;
        public final AlignUpdateType type;
        public final String info;
        private final Object data1;
        private final Object data2;

        public AlignUpdate(String kodex, AlignUpdateType type, String info, Object data1, Object data2) {
            this.kodex = kodex;
            this.type = type;
            this.info = info;
            this.data1 = data1;
            this.data2 = data2;
        }

        public Object getData1() {
            return data1;
        }

        public Object getData2() {
            return data2;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof AlignUpdate other && type == other.type && Objects.equals(kodex, other.kodex)
                    && Objects.equals(info, other.info) && Objects.equals(data1, other.data1) && Objects.equals(data2, other.data2);
        }

        @Override
        public int hashCode() {
            return Objects.hash(kodex, type, info, data1, data2);
        }
    }

    public enum AlignUpdateType {
        NOT_FOUND;

        public static String getLocaleText(AlignUpdateType type) {
            throw new UnsupportedOperationException("not written yet");
        }
    }

    /** A price list shown beside the main one. */
    public record AdditionalRPV(String name, URL url, boolean richtpreise, boolean heavyMemory, boolean treeView) {
    }

    /** What a menu entry of refreshMenuBenutzerRichtpreise hands to its callback. */
    public record RpvInfos(URL url, String hint, List<AdditionalRPV> additionalRPVs, Properties properties) {
    }

    /** A bulk change of price lists. */
    public record Update(UPDATE_TYPE type, String from, String to) {
    }

    public enum UPDATE_TYPE {
        NEUPREIS_FLAG_ENTFERNEN,
        MARKTPREIS_UNTERNEHMEN_BEZEICHNUNG,
        MARKTPREIS_UNTERNEHMEN_STEUERNUMMER,
        PREISANALYSE_TYP,
        MASSEINHEIT_DE,
        MASSEINHEIT_IT,
        PREISANALYSE_MASSEINHEIT_DE,
        PREISANALYSE_MASSEINHEIT_IT
    }

    public static RichtpreisVerzeichnis loadRichtpreisReadOnly(URL url) throws Exception {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void refreshMenuBenutzerRichtpreise(Menu menu, Callback<RpvInfos, Void> callback, ResourceBundle rpvEditorBundle,
            boolean b, Window owner) {
        refreshMenuBenutzerRichtpreise(menu, callback, rpvEditorBundle, b, owner, false);
    }

    /**
     * Fills the menu with the user's price lists, the .rpvx files of the configured price list
     * folders. b: the lists open read-only (their entries say so); edit: only writable files.
     */
    public static void refreshMenuBenutzerRichtpreise(Menu menu, Callback<RpvInfos, Void> callback, ResourceBundle rpvEditorBundle,
            boolean b, Window owner, boolean edit) {
        menu.getItems().clear();
        Configuration conf = ConfigurationUtil.loadConfigurationAndSilentlyIgnoreAnyIssues();
        if (conf == null) {
            return;
        }
        for (String folder : conf.getRpvsFolder()) {
            File[] files = new File(folder).listFiles((dir, name) -> name.endsWith(".rpvx"));
            if (files == null) {
                continue;
            }
            Arrays.sort(files);
            for (File f : files) {
                if (edit && !f.canWrite()) {
                    continue;
                }
                MenuItem mi = new MenuItem(f.getName() + (b ? " " + rpvEditorBundle.getString("lbl.lesemodus") : ""));
                mi.setMnemonicParsing(false);
                mi.setOnAction(event -> {
                    try {
                        callback.call(new RpvInfos(f.toURI().toURL(), f.getName(), List.of(), new Properties()));
                    } catch (MalformedURLException e) {
                        DialogUtil.showAlertDialog(e, owner);
                    }
                });
                menu.getItems().add(mi);
            }
        }
    }

    public static String getUrlName(URL url) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Map<String, RichtpreisPosition> getRichtpreisPositionMap(RichtpreisVerzeichnis rpv, boolean ignoreKodexPrefix) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static LeistungPosition toLeistungPosition(RichtpreisPosition rp) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String removePossibleUnderscorePrefix(String kodex) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static File getFileFromURL(URL url) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static List<AlignUpdate> alignProject(Project project, List<RichtpreisPosition> richtpreise, Set<AlignUpdate> doNotChangeFor) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static List<AlignUpdate> alignDescriptionMassenReferenzen(Project project, Set<AlignUpdate> doNotChangeFor) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static List<AlignUpdate> convertProject2023_2024(Project project, Set<AlignUpdate> doNotChangeFor) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static List<AlignUpdate> convertPreisanalyse2023_2024(Project project, Set<AlignUpdate> doNotChangeFor, Boolean forAusschreibung,
            Boolean forAngebote) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static List<AlignUpdate> alignPALeistungen(Project project, RichtpreisVerzeichnis rpv, Set<AlignUpdate> doNotChangeFor,
            Boolean forAusschreibung, Boolean forAngebote) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static List<AlignUpdate> alignPreiserhebungenLeistungen(Project project, RichtpreisVerzeichnis rpv, Set<AlignUpdate> doNotChangeFor,
            Boolean forAusschreibung, Boolean forAngebote) {
        throw new UnsupportedOperationException("not written yet");
    }
}
