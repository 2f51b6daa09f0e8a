/*
 * Loads price lists and fills menus with the user's list files. Aligns a project's positions,
 * price analyses, market price surveys and quantity references with list entries, and recodes
 * Kodex values from the 2023 to the 2024 codes. The align methods share one pattern: they walk the
 * project with forEachLeistung or recode, look entries up in maps keyed by composed Kodex with the
 * underscore prefix removed, and report each difference through alignValue as an AlignUpdate. A
 * second run with a set of rejected updates matches them only by equality of all fields, so the
 * project must not change between a listing run and an applying run.
 */
package eu.beltelix.myava.util;

import eu.beltelix.myava.DialogUtil;
import eu.beltelix.myava.Resources;
import eu.beltelix.myava.configuration._2017.Configuration;
import eu.beltelix.myava.project._2017.Angebot;
import eu.beltelix.myava.project._2017.Bauteil;
import eu.beltelix.myava.project._2017.LanguageString;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.MarktpreisErhebung;
import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.project._2017.MassbuchPosition;
import eu.beltelix.myava.project._2017.Masseinheit;
import eu.beltelix.myava.project._2017.Position;
import eu.beltelix.myava.project._2017.Preisanalyse;
import eu.beltelix.myava.project._2017.Preiserhebung;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.project._2017.RichtpreisPosition;
import eu.beltelix.myava.project._2017.RichtpreisVerzeichnis;
import eu.beltelix.myava.resource.LanguageResourceBundle;
import eu.beltelix.myava.serdes.RPVSerDes;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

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
        /**
         * A language tag ("DE", "IT"), a price analysis or survey code, or the old Kodex for KODEX
         * updates; null where the type alone says enough.
         */
        public final String info;
        /**
         * For value updates data1 is the value before the change and data2 the new one; for
         * NOT_FOUND, data1 carries the text or code found and data2 a German description or null.
         */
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
            // All five fields count, so an update in doNotChangeFor matches the recomputed one
            // only when its old and new values are equal too; BigDecimal.equals also compares
            // scale, so 1.5 and 1.50 differ here.
            return o instanceof AlignUpdate other && type == other.type && Objects.equals(kodex, other.kodex)
                    && Objects.equals(info, other.info) && Objects.equals(data1, other.data1) && Objects.equals(data2, other.data2);
        }

        @Override
        public int hashCode() {
            // Hashes the same fields as equals, as the HashSet lookups in doNotChangeFor need.
            return Objects.hash(kodex, type, info, data1, data2);
        }
    }

    /**
     * Kind of an AlignUpdate, each with a German and an Italian display text; the last eight share
     * their names with UPDATE_TYPE.
     */
    public enum AlignUpdateType {
        NOT_FOUND("Nicht gefunden", "Non trovato"),
        EINHEITSPREIS("Einheitspreis", "Prezzo unitario"),
        KURZTEXT("Kurztext", "Testo breve"),
        LANGTEXT("Langtext", "Testo lungo"),
        MASSEINHEIT("Maßeinheit", "Unità di misura"),
        MASSEN_REFERENZ("Massenreferenz", "Riferimento quantità"),
        KODEX("Kodex", "Codice"),
        PREISANALYSE_KODEX("Preisanalyse Kodex", "Analisi prezzo codice"),
        PREISANALYSEN("Preisanalysen", "Analisi prezzi"),
        PREISANALYSE_EINHEITSPREIS("Preisanalyse Einheitspreis", "Analisi prezzo prezzo unitario"),
        PREISANALYSE_TEXT("Preisanalyse Text", "Analisi prezzo testo"),
        PREISANALYSE_MASSEINHEIT("Preisanalyse Maßeinheit", "Analisi prezzo unità di misura"),
        PREISERHEBUNG_EINHEITSPREIS("Preiserhebung Einheitspreis", "Rilevazione prezzo unitario"),
        PREISERHEBUNG_VERSION("Preiserhebung Version", "Rilevazione versione"),
        PREISERHEBUNG_TEXT("Preiserhebung Text", "Rilevazione testo"),
        NEUPREIS_FLAG_ENTFERNEN("Neupreis", "Nuovo prezzo"),
        MARKTPREIS_UNTERNEHMEN_BEZEICHNUNG("Preiserhebung Unternehmen", "Rilevazione impresa"),
        MARKTPREIS_UNTERNEHMEN_STEUERNUMMER("Preiserhebung Steuernummer", "Rilevazione partita IVA"),
        PREISANALYSE_TYP("Preisanalyse Typ", "Analisi prezzo tipo"),
        MASSEINHEIT_DE("Maßeinheit DE", "Unità di misura DE"),
        MASSEINHEIT_IT("Maßeinheit IT", "Unità di misura IT"),
        PREISANALYSE_MASSEINHEIT_DE("Preisanalyse Maßeinheit DE", "Analisi prezzo unità di misura DE"),
        PREISANALYSE_MASSEINHEIT_IT("Preisanalyse Maßeinheit IT", "Analisi prezzo unità di misura IT");

        private final String textDe;
        private final String textIt;

        AlignUpdateType(String textDe, String textIt) {
            this.textDe = textDe;
            this.textIt = textIt;
        }

        public static String getLocaleText(AlignUpdateType type) {
            // Compares by identity with the Locale.ITALY constant: only that instance selects
            // Italian, and any other locale, null included, gets German.
            return LanguageResourceBundle.getLocalee() == Locale.ITALY ? type.textIt : type.textDe;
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
        // Parses the whole list from the URL's stream with RPVSerDes.unmarshal; any I/O or parse
        // failure reaches the caller.
        return RPVSerDes.unmarshal(url.openStream());
    }

    public static void refreshMenuBenutzerRichtpreise(Menu menu, Callback<RpvInfos, Void> callback, ResourceBundle rpvEditorBundle,
            boolean readOnly, Window owner) {
        // Passes edit as false, so read-only files are listed as well.
        refreshMenuBenutzerRichtpreise(menu, callback, rpvEditorBundle, readOnly, owner, false);
    }

    /**
     * Fills the menu with the user's price lists, the .rpvx files of the configured price list
     * folders. readOnly: the lists open read-only (their entries say so); edit: only writable files.
     * The menu is filled again each time its parent menu (else itself) opens, so lists saved
     * meanwhile appear: an empty submenu never opens, so it would not refill itself.
     */
    public static void refreshMenuBenutzerRichtpreise(Menu menu, Callback<RpvInfos, Void> callback, ResourceBundle rpvEditorBundle,
            boolean readOnly, Window owner, boolean edit) {
        fillMenuBenutzerRichtpreise(menu, callback, rpvEditorBundle, readOnly, owner, edit);
        Menu opening = menu.getParentMenu() != null ? menu.getParentMenu() : menu;
        // fill has already run once above, so the menu has entries before its first opening; each
        // later ON_SHOWING empties it and rebuilds it from the disk.
        opening.addEventHandler(Menu.ON_SHOWING, e -> fillMenuBenutzerRichtpreise(menu, callback, rpvEditorBundle, readOnly, owner, edit));
    }

    private static void fillMenuBenutzerRichtpreise(Menu menu, Callback<RpvInfos, Void> callback, ResourceBundle rpvEditorBundle,
            boolean readOnly, Window owner, boolean edit) {
        // Cleared first, so a refill replaces the entries rather than appending to them; when the
        // configuration can't be loaded, the menu stays empty.
        menu.getItems().clear();
        Configuration conf = ConfigurationUtil.loadConfigurationAndSilentlyIgnoreAnyIssues();
        if (conf == null) {
            return;
        }
        for (String folder : conf.getRpvsFolder()) {
            // listFiles gives null for a folder that is missing, is not a directory or can't be
            // read, and the next check skips it.
            File[] files = new File(folder).listFiles((dir, name) -> name.endsWith(".rpvx"));
            if (files == null) {
                continue;
            }
            // Files are compared by path, so within each folder they appear sorted by name, and
            // the folders follow the configuration's order.
            Arrays.sort(files);
            for (File f : files) {
                // In edit mode, files the process cannot write are left out.
                if (edit && !f.canWrite()) {
                    continue;
                }
                MenuItem mi = new MenuItem(f.getName() + (readOnly ? " " + rpvEditorBundle.getString("lbl.lesemodus") : ""));
                // Keeps underscores in file names visible instead of taking them as mnemonic
                // markers.
                mi.setMnemonicParsing(false);
                mi.setOnAction(event -> {
                    // The properties are read when the entry is chosen, not when the menu is
                    // built, so edits to them need no refill; a read failure shows an error dialog
                    // and the callback is not called.
                    try {
                        callback.call(getRpvInfos(f));
                    } catch (IOException e) {
                        DialogUtil.showAlertDialog(e, owner);
                    }
                });
                menu.getItems().add(mi);
            }
        }
    }

    /**
     * The list with its settings from "name.properties" beside it, when there is one: the keys
     * the editor reads and the additional lists of its side window, additionalRPV.1.url (relative
     * to the list's folder; a folder is merged), .name, .richtpreise, .heavyMemory, .treeView,
     * then additionalRPV.2.url and so on.
     */
    private static RpvInfos getRpvInfos(File f) throws IOException {
        Properties props = new Properties();
        // Swaps the ".rpvx" ending for ".properties": "prices.rpvx" looks for "prices.properties"
        // in the same folder; without that file the properties stay empty and no additional lists
        // are found.
        File fProps = new File(f.getParentFile(), f.getName().substring(0, f.getName().length() - ".rpvx".length()) + ".properties");
        if (fProps.isFile()) {
            try (InputStream is = new FileInputStream(fProps)) {
                // Read as UTF-8 through a reader; Properties.load on the raw stream would assume
                // ISO-8859-1.
                props.load(new InputStreamReader(is, StandardCharsets.UTF_8));
            }
        }
        List<AdditionalRPV> additionalRPVs = new ArrayList<>();
        // Counts up from 1 and stops at the first missing url key, so with keys 1, 2 and 4 only
        // the first two are read.
        for (int i = 1; props.getProperty("additionalRPV." + i + ".url") != null; i++) {
            String key = "additionalRPV." + i + ".";
            // File.toURI ends an existing folder with a slash, so the folder /data/rpv and
            // "sub/extra.rpvx" give file:/data/rpv/sub/extra.rpvx; an absolute URL stays as it is.
            URL url = f.getParentFile().toURI().resolve(props.getProperty(key + "url")).toURL();
            // The name defaults to the URL's file name; richtpreise and heavyMemory default to
            // false, since parseBoolean gives false for a missing key, while treeView defaults to
            // true.
            additionalRPVs.add(new AdditionalRPV(props.getProperty(key + "name", getUrlName(url)), url,
                    Boolean.parseBoolean(props.getProperty(key + "richtpreise")), Boolean.parseBoolean(props.getProperty(key + "heavyMemory")),
                    Boolean.parseBoolean(props.getProperty(key + "treeView", "true"))));
        }
        return new RpvInfos(f.toURI().toURL(), f.getName(), additionalRPVs, props);
    }

    /** The file name of the URL without the ".rpvx" ending. */
    public static String getUrlName(URL url) {
        // Decodes percent escapes (and '+' as a space) and drops one trailing slash, so a folder
        // URL yields the folder name: "file:/data/My%20List.rpvx" gives "My List", and
        // "file:/data/rpvs/" gives "rpvs".
        String path = URLDecoder.decode(url.getPath(), StandardCharsets.UTF_8).replaceAll("/$", "");
        String name = path.substring(path.lastIndexOf('/') + 1);
        return name.endsWith(".rpvx") ? name.substring(0, name.length() - ".rpvx".length()) : name;
    }

    /** Every entry of the list under its composed id ("01.02.010"), the prefix of the first part removed if asked. */
    public static Map<String, RichtpreisPosition> getRichtpreisPositionMap(RichtpreisVerzeichnis rpv, boolean ignoreKodexPrefix) {
        Map<String, RichtpreisPosition> map = new HashMap<>();
        // Starts with no parent, so only the top-level ids lose their prefix; child ids are
        // appended to the already stripped id.
        putRichtpreisPositions(map, null, rpv.getRichtpreis(), ignoreKodexPrefix);
        return map;
    }

    private static void putRichtpreisPositions(Map<String, RichtpreisPosition> map, String parentId, List<RichtpreisPosition> rps,
            boolean ignoreKodexPrefix) {
        for (RichtpreisPosition rp : rps) {
            // With the prefix ignored, top "AB_01", child "02" and grandchild "010" give the keys
            // "01", "01.02" and "01.02.010"; a repeated composed id keeps the entry met last.
            String id = parentId != null ? parentId + "." + rp.getId() : ignoreKodexPrefix ? removePossibleUnderscorePrefix(rp.getId()) : rp.getId();
            map.put(id, rp);
            putRichtpreisPositions(map, id, rp.getRichtpreis(), ignoreKodexPrefix);
        }
    }

    /** A position with a copy of the entry's own data (texts, unit, prices, survey, pictures, price analyses), without its children. */
    public static LeistungPosition toLeistungPosition(RichtpreisPosition rp) {
        // Values are taken from the result of RPVSerDes.deepCopyJAXB rather than from rp; the
        // entry's children (getRichtpreis) are not carried over, nor is any field not set below.
        RichtpreisPosition copy = RPVSerDes.deepCopyJAXB(rp);
        LeistungPosition l = new LeistungPosition();
        l.setId(copy.getId());
        l.setNeupreis(copy.isNeupreis());
        l.getBeschreibung().addAll(copy.getBeschreibung());
        l.setMasseinheit(copy.getMasseinheit());
        l.setEinheitspreis(copy.getEinheitspreis());
        l.setEinheitspreisDelta(copy.getEinheitspreisDelta());
        l.setEinheitspreisFest(copy.isEinheitspreisFest());
        l.setEinheitspreisBerechnung(copy.getEinheitspreisBerechnung());
        l.setMarktpreisErhebung(copy.getMarktpreisErhebung());
        l.getBild().addAll(copy.getBild());
        l.getPreisanalyse().addAll(copy.getPreisanalyse());
        return l;
    }

    /** "BOLxx_01.02" gives "01.02"; a Kodex without such a prefix stays as it is. */
    public static String removePossibleUnderscorePrefix(String kodex) {
        if (kodex == null) {
            return null;
        }
        int i = kodex.indexOf('_');
        // The underscore must not be first and no dot may come before it: "AB_01.02" gives
        // "01.02", while "_01" and "01.02_A" stay unchanged; only the text up to the first
        // underscore is removed.
        return i > 0 && kodex.lastIndexOf('.', i) < 0 ? kodex.substring(i + 1) : kodex;
    }

    /** The file of a "file:" URL; null for any other URL. */
    public static File getFileFromURL(URL url) {
        try {
            // Only "file" URLs become files; a URL that is not a valid URI also gives null.
            return "file".equals(url.getProtocol()) ? new File(url.toURI()) : null;
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /**
     * Aligns the unit prices, short and long texts and units of the project's positions with the
     * entries of the same composed Kodex (prefixes ignored); positions without an entry are NOT_FOUND.
     */
    public static List<AlignUpdate> alignProject(Project project, List<RichtpreisPosition> richtpreise, Set<AlignUpdate> doNotChangeFor) {
        RichtpreisVerzeichnis rpv = new RichtpreisVerzeichnis();
        // The entries are wrapped in a fresh list only to reuse getRichtpreisPositionMap with
        // prefixes ignored.
        rpv.getRichtpreis().addAll(richtpreise);
        Map<String, RichtpreisPosition> map = getRichtpreisPositionMap(rpv, true);
        List<AlignUpdate> updates = new ArrayList<>();
        // Only tender positions and building parts are walked, not the billing's new prices.
        forEachLeistung(project, true, false, (kodex, l) -> {
            // Both sides lose their prefix the same way, so project position "AB_01.02" meets
            // entry "02" under "CD_01".
            RichtpreisPosition rp = map.get(removePossibleUnderscorePrefix(kodex));
            if (rp == null) {
                // Only positions without children are reported, with their German short text in
                // data1; a category with no matching entry is passed over silently.
                if (l.getLeistung().isEmpty()) {
                    updates.add(new AlignUpdate(kodex, AlignUpdateType.NOT_FOUND, null, text(l, "de", false), null));
                }
                return;
            }
            alignPosition(updates, doNotChangeFor, kodex, l, rp);
        });
        return updates;
    }

    /** Aligns unit price, short and long texts and units of a position (or entry) with the entry. */
    public static void alignPosition(List<AlignUpdate> updates, Set<AlignUpdate> doNotChangeFor, String kodex, Position l, RichtpreisPosition rp) {
        // The unit price comes first, then for German and then Italian the short text, long text
        // and unit, each with "DE" or "IT" as info; values the entry lacks are left as they are.
        alignValue(updates, doNotChangeFor, kodex, AlignUpdateType.EINHEITSPREIS, l.getEinheitspreis(), rp.getEinheitspreis(), l::setEinheitspreis);
        for (String lang : new String[] { "de", "it" }) {
            String info = lang.toUpperCase();
            alignValue(updates, doNotChangeFor, kodex, AlignUpdateType.KURZTEXT, info, text(l, lang, false), text(rp, lang, false),
                    v -> LanguageStringUtil.retrieveOrInitBeschreibung(l.getBeschreibung(), lang).setKurztext(v));
            alignValue(updates, doNotChangeFor, kodex, AlignUpdateType.LANGTEXT, info, text(l, lang, true), text(rp, lang, true),
                    v -> LanguageStringUtil.retrieveOrInitBeschreibung(l.getBeschreibung(), lang).setLangtext(v));
            // setEinheit creates the Masseinheit when the position has none, then sets the value
            // for the language.
            alignValue(updates, doNotChangeFor, kodex, AlignUpdateType.MASSEINHEIT, info, einheit(l.getMasseinheit(), lang),
                    einheit(rp.getMasseinheit(), lang), v -> l.setMasseinheit(setEinheit(l.getMasseinheit(), lang, v)));
        }
    }

    /** Short text (or long text) of a position in one language; null when there is none. */
    private static String text(Position p, String lang, boolean langtext) {
        Position.Beschreibung b = LanguageStringUtil.retrieveBeschreibung(p.getBeschreibung(), lang);
        // Gives null both when the language has no description and when the chosen text is unset,
        // so alignValue treats the two alike.
        return b == null ? null : langtext ? b.getLangtext() : b.getKurztext();
    }

    private static String einheit(Masseinheit m, String lang) {
        if (m != null) {
            for (Masseinheit.Beschreibung b : m.getBeschreibung()) {
                // The first description in the language wins; a null Masseinheit, or one without
                // that language, gives null.
                if (lang.equals(b.getLang())) {
                    return b.getValue();
                }
            }
        }
        return null;
    }

    private static Masseinheit setEinheit(Masseinheit m, String lang, String value) {
        Masseinheit me = m != null ? m : new Masseinheit();
        LanguageStringUtil.retrieveOrInitMasseinheitBeschreibung(me.getBeschreibung(), lang).setValue(value);
        return me;
    }

    private static String beschreibung(List<LanguageString> list, String lang) {
        LanguageString ls = LanguageStringUtil.retrieveLanguageString(list, lang);
        return ls == null ? null : ls.getValue();
    }

    /**
     * One update when the new value is set and differs from the current one (numbers by value);
     * it is applied unless doNotChangeFor is null or holds it.
     */
    public static <T> void alignValue(List<AlignUpdate> updates, Set<AlignUpdate> doNotChangeFor, String kodex, AlignUpdateType type,
            String info, T current, T value, Consumer<T> setter) {
        // A null new value never produces an update, so gaps in the list don't clear project data.
        // BigDecimals equal by value are no change: 12.5 against 12.50 fails Objects.equals, but
        // compareTo gives 0.
        if (value == null || Objects.equals(current, value)
                || current instanceof BigDecimal c && value instanceof BigDecimal v && c.compareTo(v) == 0) {
            return;
        }
        AlignUpdate au = new AlignUpdate(kodex, type, info, current, value);
        // Recorded before deciding whether to apply, so the returned list holds applied and
        // kept-back updates alike.
        updates.add(au);
        // With a null set nothing is set and the run only lists updates; otherwise the update is
        // applied unless the set holds an equal one.
        if (doNotChangeFor != null && !doNotChangeFor.contains(au)) {
            setter.accept(value);
        }
    }

    private static <T> void alignValue(List<AlignUpdate> updates, Set<AlignUpdate> doNotChangeFor, String kodex, AlignUpdateType type,
            T current, T value, Consumer<T> setter) {
        // Same as the public overload, with no info.
        alignValue(updates, doNotChangeFor, kodex, type, null, current, value, setter);
    }

    /**
     * Walks the positions of the tender (with the building parts) and/or the new prices of the
     * billing, handing each with its composed Kodex to the consumer.
     */
    private static void forEachLeistung(Project project, boolean ausschreibung, boolean neupreise, BiConsumer<String, LeistungPosition> consumer) {
        if (ausschreibung) {
            forEachLeistung(null, project.getLeistung(), consumer);
            for (Bauteil bt : project.getBauteil()) {
                forEachLeistung(null, bt.getLeistung(), consumer);
            }
        }
        if (neupreise && project.getAbrechnung() != null) {
            forEachLeistung(null, project.getAbrechnung().getNeupreis(), consumer);
        }
    }

    private static void forEachLeistung(String parentId, List<LeistungPosition> leistungen, BiConsumer<String, LeistungPosition> consumer) {
        // Iterates over a copy, so a consumer may add or remove siblings without breaking the
        // loop; each child list is copied when its turn comes.
        for (LeistungPosition l : new ArrayList<>(leistungen)) {
            // The walk is pre-order, so "01" is handed over before "01.02" and "01.02.010"; the
            // ids keep any prefix.
            String kodex = parentId == null ? l.getId() : parentId + "." + l.getId();
            consumer.accept(kodex, l);
            forEachLeistung(kodex, l.getLeistung(), consumer);
        }
    }

    /**
     * Sets the descriptions of quantity lines that refer to another position ("Siehe Position
     * 01.02" / "Vedi voce 01.02") to that position's current Kodex.
     */
    public static List<AlignUpdate> alignDescriptionMassenReferenzen(Project project, Set<AlignUpdate> doNotChangeFor) {
        Map<String, String> kodexByReferenz = new HashMap<>();
        // The first pass records, over tender positions and new prices, which composed Kodex
        // carries each MassenReferenzId; if two positions share one, the later wins.
        forEachLeistung(project, true, true, (kodex, l) -> {
            if (l.getMassenReferenzId() != null) {
                kodexByReferenz.put(l.getMassenReferenzId(), kodex);
            }
        });
        List<AlignUpdate> updates = new ArrayList<>();
        forEachLeistung(project, true, true, (kodex, l) -> {
            for (Masse m : l.getMasse()) {
                String target = m.getMassenReferenzId() == null ? null : kodexByReferenz.get(m.getMassenReferenzId());
                // A line referring to its own position, or to an id no position carries, is left
                // alone. A line in 03.01 pointing at the id held by 01.02 gets "Siehe Position
                // 01.02" and "Vedi voce 01.02".
                if (target != null && !target.equals(kodex)) {
                    alignValue(updates, doNotChangeFor, kodex, AlignUpdateType.MASSEN_REFERENZ, "DE", beschreibung(m.getBeschreibung(), "de"),
                            "Siehe Position " + target, v -> LanguageStringUtil.retrieveOrInitLanguageString(m.getBeschreibung(), "de").setValue(v));
                    alignValue(updates, doNotChangeFor, kodex, AlignUpdateType.MASSEN_REFERENZ, "IT", beschreibung(m.getBeschreibung(), "it"),
                            "Vedi voce " + target, v -> LanguageStringUtil.retrieveOrInitLanguageString(m.getBeschreibung(), "it").setValue(v));
                }
            }
        });
        return updates;
    }

    /**
     * Recodes the tender positions from the 2023 to the 2024 codes of the Bozen list (the map of
     * Resources.KODEX_2023_2024): a position whose new code has another parent moves there, the
     * missing categories on the way are made; a code mapped to no code (a list entry deleted) is
     * NOT_FOUND. The billing quantities and offer prices that name a recoded position follow it.
     */
    public static List<AlignUpdate> convertProject2023_2024(Project project, Set<AlignUpdate> doNotChangeFor) throws IOException {
        // Tender positions and each building part are recoded separately, each as its own root, so
        // a moved position only lands in its own tree.
        Properties kodexMap = getKodexMap2023_2024();
        List<AlignUpdate> updates = new ArrayList<>();
        recode(project, project.getLeistung(), null, project.getLeistung(), kodexMap, updates, doNotChangeFor);
        for (Bauteil bt : project.getBauteil()) {
            recode(project, bt.getLeistung(), null, bt.getLeistung(), kodexMap, updates, doNotChangeFor);
        }
        return updates;
    }

    private static void recode(Project project, List<LeistungPosition> root, String parentId, List<LeistungPosition> leistungen,
            Properties kodexMap, List<AlignUpdate> updates, Set<AlignUpdate> doNotChangeFor) {
        // Iterates over a copy, because the setter below may remove the position from this list.
        for (LeistungPosition l : new ArrayList<>(leistungen)) {
            String kodex = parentId == null ? l.getId() : parentId + "." + l.getId();
            // Looked up without the prefix, so "AB_01.02" finds the map's key "01.02".
            String newKodex = kodexMap.getProperty(removePossibleUnderscorePrefix(kodex));
            // A mapped value that is empty or holds whitespace or '#' counts as no new code and is
            // reported NOT_FOUND with that value in data1; an unmapped Kodex stays untouched and
            // gives no update.
            if (newKodex != null && !newKodex.matches("[^#\\s]+")) {
                updates.add(new AlignUpdate(kodex, AlignUpdateType.NOT_FOUND, null, newKodex, null));
            } else if (newKodex != null) {
                // Restores the prefix cut off for the lookup: "AB_01.02.010" mapped to "01.03.020"
                // becomes "AB_01.03.020".
                String prefixed = kodex.substring(0, kodex.length() - removePossibleUnderscorePrefix(kodex).length()) + newKodex;
                // The old Kodex serves as both info and current value, so a mapping to the same
                // code gives no update.
                alignValue(updates, doNotChangeFor, kodex, AlignUpdateType.KODEX, kodex, prefixed, v -> {
                    int i = v.lastIndexOf('.');
                    // Moves the position only when the parent of the new code differs from its
                    // current parent. "AB_01.03.020" under "AB_01.02" goes to the children of
                    // "AB_01.03", which are made if missing; a new code without a dot belongs at
                    // the top level.
                    if (!Objects.equals(i < 0 ? null : v.substring(0, i), parentId)) {
                        List<LeistungPosition> target = getOrCreatePath(root, i < 0 ? "" : v.substring(0, i));
                        // Skips the move when the resolved list is the one the position is already
                        // in.
                        if (target != leistungen) {
                            leistungen.remove(l);
                            target.add(l);
                        }
                    }
                    // Only the last segment is stored as the id, since the rest of the code comes
                    // from the parents.
                    l.setId(v.substring(i + 1));
                    // Offer prices and quantity entries store the full composed Kodex, so they are
                    // renamed from the old to the new one, prefix included.
                    renameLeistungReferences(project, kodex, v);
                });
            }
            // Children are walked under the composed Kodex before recoding, so their own lookups
            // use the old path even when their parent moved.
            recode(project, root, kodex, l.getLeistung(), kodexMap, updates, doNotChangeFor);
        }
    }

    /** The children of the category with the composed Kodex, made where missing ("" gives the top level). */
    private static List<LeistungPosition> getOrCreatePath(List<LeistungPosition> leistungen, String kodex) {
        // "AB_01.03" looks for "AB_01" at the top, then for "03" among its children, appending a
        // bare position with only the id wherever one is missing.
        for (String id : kodex.isEmpty() ? new String[0] : kodex.split("\\.")) {
            LeistungPosition next = leistungen.stream().filter(l -> id.equals(l.getId())).findFirst().orElse(null);
            if (next == null) {
                next = new LeistungPosition();
                next.setId(id);
                leistungen.add(next);
            }
            leistungen = next.getLeistung();
        }
        return leistungen;
    }

    private static Properties getKodexMap2023_2024() throws IOException {
        Properties kodexMap = new Properties();
        // Read anew from the resource on every call, as UTF-8.
        try (InputStream is = Resources.KODEX_2023_2024.openStream()) {
            kodexMap.load(new InputStreamReader(is, StandardCharsets.UTF_8));
        }
        return kodexMap;
    }

    private static void renameLeistungReferences(Project project, String from, String to) {
        for (Angebot a : project.getAngebot()) {
            for (Angebot.Einheitspreis ep : a.getEinheitspreis()) {
                if (from.equals(ep.getLeistungId())) {
                    ep.setLeistungId(to);
                }
            }
        }
        if (project.getAbrechnung() != null) {
            for (MassbuchPosition mp : project.getAbrechnung().getMassbuch()) {
                // Quantity entries flagged isNeupreis keep their id.
                if (!mp.isNeupreis() && from.equals(mp.getLeistungId())) {
                    mp.setLeistungId(to);
                }
            }
        }
    }

    /** Recodes the Kodex of the price analysis lines from the 2023 to the 2024 codes (see convertProject2023_2024). */
    public static List<AlignUpdate> convertPreisanalyse2023_2024(Project project, Set<AlignUpdate> doNotChangeFor, Boolean forAusschreibung,
            Boolean forAngebote) throws IOException {
        Properties kodexMap = getKodexMap2023_2024();
        List<AlignUpdate> updates = new ArrayList<>();
        // forAngebote selects the billing's new prices; null counts as false for both flags.
        forEachLeistung(project, Boolean.TRUE.equals(forAusschreibung), Boolean.TRUE.equals(forAngebote), (kodex, l) -> {
            for (Preisanalyse pa : l.getPreisanalyse()) {
                String paKodex = removePossibleUnderscorePrefix(pa.getKodex());
                // A price analysis line without a Kodex, or whose Kodex the map lacks, gives no
                // update.
                String newKodex = paKodex == null ? null : kodexMap.getProperty(paKodex);
                if (newKodex != null) {
                    // As in recode, the original prefix is put back in front of the new code.
                    alignValue(updates, doNotChangeFor, kodex, AlignUpdateType.PREISANALYSE_KODEX, pa.getKodex(),
                            pa.getKodex().substring(0, pa.getKodex().length() - paKodex.length()) + newKodex, pa::setKodex);
                }
            }
        });
        return updates;
    }

    /**
     * Aligns the lines of the price analyses (unit price, text, unit) with the entries of the
     * list that their Kodex names; forAngebote: those of the new prices of the billing.
     */
    public static List<AlignUpdate> alignPALeistungen(Project project, RichtpreisVerzeichnis rpv, Set<AlignUpdate> doNotChangeFor,
            Boolean forAusschreibung, Boolean forAngebote) {
        // Entries are keyed without prefix, matching the stripped Kodex of each analysis line.
        Map<String, RichtpreisPosition> map = getRichtpreisPositionMap(rpv, true);
        List<AlignUpdate> updates = new ArrayList<>();
        forEachLeistung(project, Boolean.TRUE.equals(forAusschreibung), Boolean.TRUE.equals(forAngebote),
                (kodex, l) -> alignPreisanalysen(updates, doNotChangeFor, kodex, l.getPreisanalyse(), map));
        return updates;
    }

    /** Used for the price analyses of a project and of a price list alike. */
    public static void alignPreisanalysen(List<AlignUpdate> updates, Set<AlignUpdate> doNotChangeFor, String kodex, List<Preisanalyse> pas,
            Map<String, RichtpreisPosition> map) {
        for (Preisanalyse pa : pas) {
            // Lines without a Kodex are neither aligned nor reported.
            if (pa.getKodex() == null) {
                continue;
            }
            RichtpreisPosition rp = map.get(removePossibleUnderscorePrefix(pa.getKodex()));
            if (rp == null) {
                // A Kodex with no entry is reported with the Kodex in data1 and the line's German
                // text in data2.
                updates.add(new AlignUpdate(kodex, AlignUpdateType.NOT_FOUND, null, pa.getKodex(), beschreibung(pa.getBeschreibung(), "de")));
                continue;
            }
            // The analysis line's Kodex is the info, with " DE" or " IT" added for the text and
            // the unit.
            String info = pa.getKodex();
            alignValue(updates, doNotChangeFor, kodex, AlignUpdateType.PREISANALYSE_EINHEITSPREIS, info, pa.getEinheitspreis(), rp.getEinheitspreis(),
                    pa::setEinheitspreis);
            for (String lang : new String[] { "de", "it" }) {
                // The line's single text is aligned with the entry's short text, not its long
                // text.
                alignValue(updates, doNotChangeFor, kodex, AlignUpdateType.PREISANALYSE_TEXT, info + " " + lang.toUpperCase(),
                        beschreibung(pa.getBeschreibung(), lang), text(rp, lang, false),
                        v -> LanguageStringUtil.retrieveOrInitLanguageString(pa.getBeschreibung(), lang).setValue(v));
                alignValue(updates, doNotChangeFor, kodex, AlignUpdateType.PREISANALYSE_MASSEINHEIT, info + " " + lang.toUpperCase(),
                        einheit(pa.getMasseinheit(), lang), einheit(rp.getMasseinheit(), lang),
                        v -> pa.setMasseinheit(setEinheit(pa.getMasseinheit(), lang, v)));
            }
        }
    }

    /**
     * Aligns the rows of the market price surveys with the survey rows of the list that have the
     * same Kodex and company: unit price, date and texts.
     */
    public static List<AlignUpdate> alignPreiserhebungenLeistungen(Project project, RichtpreisVerzeichnis rpv, Set<AlignUpdate> doNotChangeFor,
            Boolean forAusschreibung, Boolean forAngebote) {
        Map<String, Preiserhebung> map = getPreiserhebungMap(List.of(rpv));
        List<AlignUpdate> updates = new ArrayList<>();
        forEachLeistung(project, Boolean.TRUE.equals(forAusschreibung), Boolean.TRUE.equals(forAngebote),
                (kodex, l) -> alignPreiserhebungen(updates, doNotChangeFor, kodex, l.getMarktpreisErhebung(), map));
        return updates;
    }

    /** The survey rows of the lists under "Kodex|company" (Kodex prefix removed). */
    public static Map<String, Preiserhebung> getPreiserhebungMap(List<RichtpreisVerzeichnis> rpvs) {
        Map<String, Preiserhebung> map = new HashMap<>();
        for (RichtpreisVerzeichnis rpv : rpvs) {
            // Entries at every level are visited, children included, through the flattened map.
            for (RichtpreisPosition rp : getRichtpreisPositionMap(rpv, true).values()) {
                if (rp.getMarktpreisErhebung() != null) {
                    for (Preiserhebung pe : rp.getMarktpreisErhebung().getPreiserhebung()) {
                        // Kodex "AB_01.02" and company X give the key "01.02|X"; an equal key from
                        // a later entry or list replaces the earlier row.
                        map.put(removePossibleUnderscorePrefix(pe.getKodex()) + "|" + pe.getUnternehmen(), pe);
                    }
                }
            }
        }
        return map;
    }

    /** Used for the surveys of a project and of a price list alike. */
    public static void alignPreiserhebungen(List<AlignUpdate> updates, Set<AlignUpdate> doNotChangeFor, String kodex, MarktpreisErhebung me,
            Map<String, Preiserhebung> map) {
        // A position without a survey yields nothing.
        if (me == null) {
            return;
        }
        for (Preiserhebung pe : me.getPreiserhebung()) {
            if (pe.getKodex() == null) {
                continue;
            }
            // Built like the keys of getPreiserhebungMap, so the same Kodex and company meet.
            Preiserhebung source = map.get(removePossibleUnderscorePrefix(pe.getKodex()) + "|" + pe.getUnternehmen());
            String info = pe.getKodex() + " " + pe.getUnternehmen();
            if (source == null) {
                // A row with no counterpart is reported with Kodex and company in data1 and the
                // German text in data2.
                updates.add(new AlignUpdate(kodex, AlignUpdateType.NOT_FOUND, null, info, beschreibung(pe.getBeschreibung(), "de")));
                continue;
            }
            // The unit price, the version and both texts are taken from the matching row wherever
            // they differ.
            alignValue(updates, doNotChangeFor, kodex, AlignUpdateType.PREISERHEBUNG_EINHEITSPREIS, info, pe.getEinheitspreis(),
                    source.getEinheitspreis(), pe::setEinheitspreis);
            alignValue(updates, doNotChangeFor, kodex, AlignUpdateType.PREISERHEBUNG_VERSION, info, pe.getVersion(), source.getVersion(),
                    pe::setVersion);
            for (String lang : new String[] { "de", "it" }) {
                alignValue(updates, doNotChangeFor, kodex, AlignUpdateType.PREISERHEBUNG_TEXT, info + " " + lang.toUpperCase(),
                        beschreibung(pe.getBeschreibung(), lang), beschreibung(source.getBeschreibung(), lang),
                        v -> LanguageStringUtil.retrieveOrInitLanguageString(pe.getBeschreibung(), lang).setValue(v));
            }
        }
    }
}
