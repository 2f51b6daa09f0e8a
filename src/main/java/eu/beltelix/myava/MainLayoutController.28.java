package eu.beltelix.myava;
import eu.beltelix.myava.abrechnung.AbrechnungPaneLayoutController;
import eu.beltelix.myava.filelock.LockException;
import eu.beltelix.myava.javafx.ComboBoxUtil;
import eu.beltelix.myava.project._2017.AusschreibungTyp;
import eu.beltelix.myava.project._2017.Baufortschritt;
import eu.beltelix.myava.project._2017.Bauteil;
import eu.beltelix.myava.project._2017.Information;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.MassbuchPosition;
import eu.beltelix.myava.project._2017.PositionGruppe;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.resource.ResourceBundleHelper;
import eu.beltelix.myava.util.BaufortschrittUtil;
import eu.beltelix.myava.util.LeistungPositionUtil;
import eu.beltelix.myava.util.ProjectUtil;
import eu.beltelix.myava.util.WorkingModeUtil;
import eu.beltelix.myava.util.cache.ProjectCache;

import jakarta.xml.bind.JAXBException;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.logging.Logger;
import java.util.stream.StreamSupport;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.MenuItem;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.DefaultPropertyEditorFactory;
import org.controlsfx.property.editor.PropertyEditor;

public class MainLayoutController extends BorderPane implements Initializable {

    private static final Logger LOGGER = Logger.getLogger(MainLayoutController.class.getName());

    private ResourceBundleHelper resourceBundleHelper;

    @FXML
    private Pane logoPane;
    private int logoPaneClicks = 0;

    @FXML
    private MenuItem menuItemExtended;

    /**
     * Holds one input value for a callback; setInput must run before call, because call reads
     * input and returns no result.
     */
    public abstract static class FilterCallback<T> implements Callable<Void> {

        T input;

        void setInput(T input) {
            this.input = input;
        }

        @Override
        public abstract Void call();
    }

    /**
     * One row of the filter property sheet. Its key selects both the label text and, in
     * FilterPropertyEditorFactory, the editor that is built.
     */
    public class FilterItem implements PropertySheet.Item {

        /**
         * These keys are also resource bundle keys, since getDescription passes them straight to
         * getResourceString.
         */
        public static final String KEY_FILTER_BAUTEIL = "lbl.filterBauteil";
        public static final String KEY_FILTER_BAUFORTSCHRITT = "lbl.filterBaufortschritt";
        public static final String KEY_FILTER_LEISTUNG = "lbl.filterLeistung";
        public static final String KEY_FILTER_POSITION = "lbl.filterPosition";
        public static final String KEY_FILTER_KODEX = "lbl.filterKodex";
        public static final String KEY_FILTER_ARBEITSKATEGORIE = "lbl.filterArbeitskategorie";
        public static final String KEY_FILTER_TEILABSCHNITT = "lbl.filterTeilabschnitt";
        public static final String KEY_FILTER_GRUPPE = "lbl.filterGruppe";
        
        final String key;
        private final ObjectProperty<List<?>> property;
        private final eu.beltelix.myava.project._2017.Gruppe gruppe;

        public FilterItem(String key, ObjectProperty<List<?>> property) {
            this(key, property, null);
        }

        public FilterItem(String key, ObjectProperty<List<?>> property, eu.beltelix.myava.project._2017.Gruppe gruppe) {
            this.key = key;
            this.property = property;
            this.gruppe = gruppe;
        }

        @Override
        public Class<?> getType() {
            // The switch matches whole keys only. Listed keys edit a list of choices and every
            // other key is typed as String.
            Class c;
            switch (key) {
                case KEY_FILTER_BAUTEIL:
                case KEY_FILTER_LEISTUNG:
                case KEY_FILTER_KODEX:
                case KEY_FILTER_TEILABSCHNITT:
                case KEY_FILTER_GRUPPE:
                    c = ObservableList.class;
                    break;
                default:
                    c = String.class;
                    break;
            }
            return c;
        }

        @Override
        public String getCategory() {
            // Every filter returns the same empty category, so the sheet shows them as a single
            // group.
            return "";
        }

        @Override
        public String getName() {
            return getDescription();
        }

        @Override
        public String getDescription() {
            // A group filter is labelled with the generic group text plus the group's own name.
            // This lets several group filters carry separate labels.
            if (key != null && key.startsWith(KEY_FILTER_GRUPPE) && gruppe != null) {
                return resourceBundleHelper.getResourceString(KEY_FILTER_GRUPPE) + " " + gruppe.getName();
            } else {
                return resourceBundleHelper.getResourceString(key);
            }
        }

        @Override
        public Object getValue() {
            return property.get();
        }

        @Override
        public void setValue(Object value) {
            // Anything that is not a List is dropped, null included, so setValue cannot clear the
            // property.
            if (value instanceof List<?>) {
                List<?> lvalue = (List<?>) value;
                property.set(lvalue);
            }
        }

        @Override
        public Optional<ObservableValue<?>> getObservableValue() {
            return Optional.of(property);
        }
    }

    /**
     * Builds a check-combo editor whose choices come from the current project, and the Abrechnung
     * data when isAbrechnung is true. Items that are not FilterItem, and keys without a case, fall
     * back to the default editors.
     */
    public class FilterPropertyEditorFactory extends DefaultPropertyEditorFactory {

        final ProjectCache projectCache;
        final boolean isAbrechnung;
        public static final String FILTER_BAUTEIL_LEISTUNGEN = "-";

        public FilterPropertyEditorFactory(ProjectCache projectCache, boolean isAbrechnung) {
            this.projectCache = projectCache;
            this.isAbrechnung = isAbrechnung;
        }

        /**
         * Collects the Arbeitskategorie of leaf positions only, meaning those with no child
         * Leistung; parent positions are only recursed into. A null category is stored as "" and
         * each value is added once. Nothing happens if either list is null.
         */
        void updateSOAs(List<String> soas, List<LeistungPosition> lps) {
            if (soas != null && lps != null) {
                for (LeistungPosition lp : lps) {
                    if (lp.getLeistung().isEmpty()) {
                        String ak = lp.getArbeitskategorie();
                        if (ak == null) {
                            ak = "";
                        }
                        if (!soas.contains(ak)) {
                            soas.add(ak);
                        }
                    } else {
                        updateSOAs(soas, lp.getLeistung()); // recurse
                    }
                }
            }
        }

        @Override
        public PropertyEditor<?> call(PropertySheet.Item item) {
            if (item instanceof FilterItem) {
                final FilterItem filterItem = (FilterItem) item;
                switch (filterItem.key) {
                    case FilterItem.KEY_FILTER_BAUTEIL:
                        List<String> l = new ArrayList<>();

                        // The "-" choice is added only when the project has at least one Bauteil,
                        // and it always comes before the Bauteil ids.
                        List<Bauteil> bts = projectCache.getProject().getBauteil();
                        if (!bts.isEmpty()) {
                            l.add(FILTER_BAUTEIL_LEISTUNGEN);
                            for (Bauteil bt : bts) {
                                l.add(bt.getId());
                            }
                        }

                        return ComboBoxUtil.createCheckComboBoxEditor(item, l);

                    case FilterItem.KEY_FILTER_BAUFORTSCHRITT:
                        List<AbrechnungPaneLayoutController.BaufortschrittWahl> l2 = new ArrayList<>();

                        List<Baufortschritt> bfs = projectCache.getAbrechnung().getBaufortschritt();
                        if (!bfs.isEmpty()) {
                            for (Baufortschritt bf : bfs) {
                                Integer bfId = BaufortschrittUtil.getBaufortschrittId(projectCache.getAbrechnung(), bf);
                                l2.add(new AbrechnungPaneLayoutController.BaufortschrittWahl(bf, bfId));
                            }
                        }

                        // The entry with a null Baufortschritt is always appended last, even when
                        // none exist, so this list is never empty.
                        l2.add(new AbrechnungPaneLayoutController.BaufortschrittWahl(null, null));

                        return ComboBoxUtil.createCheckComboBoxEditor(item, l2);

                    case FilterItem.KEY_FILTER_LEISTUNG:
                        List<AbstractPaneLayoutController.LeistungTypI18N> l3 = new ArrayList<>();
                        l3.add(AbstractPaneLayoutController.LeistungTypI18N.NACH_MASS);
                        l3.add(AbstractPaneLayoutController.LeistungTypI18N.PAUSCHAL);
                        l3.add(AbstractPaneLayoutController.LeistungTypI18N.SICHERHEIT);

                        return ComboBoxUtil.createCheckComboBoxEditor(item, l3);

                    case FilterItem.KEY_FILTER_POSITION:
                        List<AbstractPaneLayoutController.InfoTypI18N> l4 = new ArrayList<>();
                        l4.add(AbstractPaneLayoutController.InfoTypI18N.NUR_STERNCHENPOSITION);
                        l4.add(AbstractPaneLayoutController.InfoTypI18N.STERNCHENPOSITION_MIT_PREISANALYSE);
                        l4.add(AbstractPaneLayoutController.InfoTypI18N.NUR_PREISANALYSE);
                        l4.add(AbstractPaneLayoutController.InfoTypI18N.STERNCHENPOSITION_MIT_MARKTPREISERHEBUNG);
                        l4.add(AbstractPaneLayoutController.InfoTypI18N.NUR_MARKTPREISERHEBUNG);

                        return ComboBoxUtil.createCheckComboBoxEditor(item, l4);

                    case FilterItem.KEY_FILTER_KODEX:
                        List<String> l5 = new ArrayList<>();

                        // Codes are built for three levels only and joined with dots, e.g. "01",
                        // "01.02", "01.02.03". Deeper children are not listed.
                        List<LeistungPosition> lps = projectCache.getLeistungenAllMergedAndSorted();
                        for (LeistungPosition lp1 : lps) {
                            l5.add(lp1.getId());

                            for (LeistungPosition lp2 : lp1.getLeistung()) {
                                l5.add(lp1.getId() + "." + lp2.getId());

                                for (LeistungPosition lp3 : lp2.getLeistung()) {
                                    l5.add(lp1.getId() + "." + lp2.getId() + "." + lp3.getId());
                                }
                            }
                        }
                        // Neupreis codes are appended after the regular ones and are not checked
                        // against them for repeats.
                        if (isAbrechnung) {
                            List<LeistungPosition> lpsn = projectCache.getAbrechnung().getNeupreis();
                            for (LeistungPosition lp1 : lpsn) {
                                l5.add(lp1.getId());

                                for (LeistungPosition lp2 : lp1.getLeistung()) {
                                    l5.add(lp1.getId() + "." + lp2.getId());

                                    for (LeistungPosition lp3 : lp2.getLeistung()) {
                                        l5.add(lp1.getId() + "." + lp2.getId() + "." + lp3.getId());
                                    }
                                }
                            }
                        }

                        return ComboBoxUtil.createCheckComboBoxEditor(item, l5);

                    case FilterItem.KEY_FILTER_ARBEITSKATEGORIE:
                        List<String> soas = new ArrayList<>();

                        updateSOAs(soas, projectCache.getLeistungenAllMergedAndSorted());

                        if (isAbrechnung) {
                            updateSOAs(soas, projectCache.getAbrechnung().getNeupreis());
                        }

                        // Natural String order is used, so a "" category, if present, sorts first.
                        Collections.sort(soas);

                        return ComboBoxUtil.createCheckComboBoxEditor(item, soas);

                    case FilterItem.KEY_FILTER_TEILABSCHNITT:
                        // With no Teilabschnitt values, the break falls through to the group check
                        // below. This key does not start with the group key, so the default editor
                        // is used.
                        if (projectCache.getInformation().getTeilabschnitt() == null
                                || projectCache.getInformation().getTeilabschnitt().getWert().isEmpty()) {
                            break;
                        }
                        List<LeistungPositionUtil.GruppenWertWahl> l6 = new ArrayList<>();
                        // The null choice always comes first, ahead of the defined values.
                        l6.add(new LeistungPositionUtil.GruppenWertWahl(null));

                        List<eu.beltelix.myava.project._2017.Gruppe.Wert> l7 = projectCache.getInformation()
                                .getTeilabschnitt().getWert();
                        for (eu.beltelix.myava.project._2017.Gruppe.Wert w : l7) {
                            l6.add(new LeistungPositionUtil.GruppenWertWahl(w));
                        }

                        return ComboBoxUtil.createCheckComboBoxEditor(item, l6);
                    default:
                        break;
                }
                // Reached for keys with no case above. Only a FilterItem with a Gruppe and a
                // group-prefixed key gets a choice list built from that Gruppe's values.
                if (filterItem.gruppe != null && filterItem.key != null
                        && filterItem.key.startsWith(FilterItem.KEY_FILTER_GRUPPE)) {
                    List<LeistungPositionUtil.GruppenWertWahl> lx = new ArrayList<>();
                    lx.add(new LeistungPositionUtil.GruppenWertWahl(null));

                    List<eu.beltelix.myava.project._2017.Gruppe.Wert> l7 = filterItem.gruppe.getWert();
                    for (eu.beltelix.myava.project._2017.Gruppe.Wert w : l7) {
                        lx.add(new LeistungPositionUtil.GruppenWertWahl(w));
                    }

                    return ComboBoxUtil.createCheckComboBoxEditor(item, lx);
                }
            }

            return super.call(item);
        }
    }

    /**
     * All the numbered Richtpreis actions pass only rpr.url() on; the editor variants also pass
     * true and rpr.toString(). The ActionEvent is ignored.
     */
    private void alignRpvAction4(Resources.RichtpreisResource rpr, ActionEvent t) {
        handleAlignRPV(rpr.url());
    }

    private void rpvEditorAction4(Resources.RichtpreisResource rpr, ActionEvent t) {
        handleRPVEditor(rpr.url(), true, rpr.toString());
    }

    private void alignPaAction3(Resources.RichtpreisResource rpr, ActionEvent t) {
        handleAlignPA(rpr.url());
    }

    private void alignRpvAction3(Resources.RichtpreisResource rpr, ActionEvent t) {
        handleAlignRPV(rpr.url());
    }

    private void rpvEditorAction3(Resources.RichtpreisResource rpr, ActionEvent t) {
        handleRPVEditor(rpr.url(), true, rpr.toString());
    }

    private void alignPaAction2(Resources.RichtpreisResource rpr, ActionEvent t) {
        handleAlignPA(rpr.url());
    }

    private void alignRpvAction2(Resources.RichtpreisResource rpr, ActionEvent t) {
        handleAlignRPV(rpr.url());
    }

    private void rpvEditorAction2(Resources.RichtpreisResource rpr, ActionEvent t) {
        handleRPVEditor(rpr.url(), true, rpr.toString());
    }

    private void alignPaAction1(Resources.RichtpreisResource rpr, ActionEvent t) {
        handleAlignPA(rpr.url());
    }

    private void alignRpvAction1(Resources.RichtpreisResource rpr, ActionEvent t) {
        handleAlignRPV(rpr.url());
    }

    private void rpvEditorAction1(Resources.RichtpreisResource rpr, ActionEvent t) {
        handleRPVEditor(rpr.url(), true, rpr.toString());
    }

    /**
     * The counter is never reset. Extended mode is switched on at the eleventh click and switched
     * on again at every later click, and only if menuItemExtended was injected.
     */
    private void enableExtendedMode(String styleExtendedMode, MouseEvent ev) {
        logoPaneClicks++;

        if (logoPaneClicks > 10) {
            if (menuItemExtended != null) {
                LOGGER.info("DEBUGGING switched on");
                Constants.EXTENDED_MODE.set(true);
                addStyle(logoPane, styleExtendedMode);
            }
        }
    }

    /**
     * One row of the file analysis table. It is non-static because the phase label is looked up
     * through the outer resourceBundleHelper.
     */
    public class AnalysisProperty {

        final String[] fnameSplit = null;

        private final File file;
        private final SimpleStringProperty fname;
        private final ObjectProperty<BigDecimal> betragAusschreibung;
        private final SimpleStringProperty angebotsverfahren;
        private final ObjectProperty<BigDecimal> betragAngebot;
        private final ObjectProperty<BigDecimal> betragAbrechnung;
        private final WorkingModeUtil.Type type;
        private final SimpleStringProperty value;

        private AnalysisProperty(File file, String fname, WorkingModeUtil.Type type, int folderLevel, final BigDecimal betragAusschreibung, AusschreibungTyp angebotsverfahren, final BigDecimal betragAngebot, BigDecimal betragAbrechnung) {
            this.file = file;
            this.fname = new SimpleStringProperty(fname);
            this.angebotsverfahren = new SimpleStringProperty();
            // Any other AusschreibungTyp, null included, leaves this property with a null value.
            if (angebotsverfahren == AusschreibungTyp.EINHEITSPREIS) {
                this.angebotsverfahren.set("€");
            } else if (angebotsverfahren == AusschreibungTyp.AUF_ABGEBOT) {
                this.angebotsverfahren.set("↑↓");
            }
            this.betragAusschreibung = new SimpleObjectProperty(betragAusschreibung);
            this.betragAngebot = new SimpleObjectProperty(betragAngebot);
            this.betragAbrechnung = new SimpleObjectProperty(betragAbrechnung);

            // A null type is mapped to ERROR before the switch, since switching on a null enum
            // throws NullPointerException.
            if (type == null) {
                type = WorkingModeUtil.Type.ERROR;
            }

            this.type = type;
            switch (type) {
                case AUSSCHREIBUNG:
                    this.value = new SimpleStringProperty(resourceBundleHelper.getResourceString("phaseAusschreibung"));
                    break;
                case ANGEBOT:
                    this.value = new SimpleStringProperty(resourceBundleHelper.getResourceString("phaseAngebot"));
                    break;
                case ABRECHNUNG:
                    this.value = new SimpleStringProperty(resourceBundleHelper.getResourceString("phaseAbrechnung"));
                    break;
                case ABRECHNUNG_ENDSTAND:
                    this.value = new SimpleStringProperty(resourceBundleHelper.getResourceString("phaseAbrechnungEndstand"));
                    break;
                default:
                    this.value = new SimpleStringProperty(resourceBundleHelper.getResourceString("phaseError"));
                    break;
            }
        }

        public StringProperty getFileNameProperty() {
            return fname;
        }

        public StringProperty getTypeProperty() {
            return value;
        }

        public ObjectProperty<BigDecimal> getBetragAusschreibungProperty() {
            return betragAusschreibung;
        }

        public StringProperty getAngebotsverfahrenProperty() {
            return angebotsverfahren;
        }

        public ObjectProperty<BigDecimal> getBetragAngebotProperty() {
            return betragAngebot;
        }

        public ObjectProperty<BigDecimal> getBetragAbrechnungProperty() {
            return betragAbrechnung;
        }

        /**
         * fnameSplit is always null, so the path is split again on every call. The elements
         * exclude any root, e.g. "a/b/c.xml" gives ["a", "b", "c.xml"].
         */
        String[] getFileSeparated() {
            if (fnameSplit == null) {
                Path path = Paths.get(fname.get());

                return StreamSupport.stream(path.spliterator(), false).map(Path::toString).toArray(String[]::new);
            }

            return fnameSplit;
        }

    }

    /**
     * Orders paths element by element, ignoring case. When depths differ and a mismatch hits the
     * last element of the shorter path, the file in that folder sorts before the deeper path.
     */
    class AnalysisComparator implements Comparator<AnalysisProperty> {

        @Override
        public int compare(AnalysisProperty first, AnalysisProperty second) {
            // Null on either side compares as equal rather than throwing.
            if (first == null || second == null) {
                return 0;
            }
            String[] fnamesA = first.getFileSeparated();
            String[] fnamesB = second.getFileSeparated();

            if (fnamesA.length == fnamesB.length) {
                for (int i = 0; i < fnamesA.length; i++) {
                    String a = fnamesA[i];
                    String b = fnamesB[i];
                    int cmp = a.compareToIgnoreCase(b);
                    if (cmp != 0) {
                        return cmp;
                    }
                }
            } else {
                int minLength = Math.min(fnamesA.length, fnamesB.length);
                for (int i = 0; i < minLength; i++) {
                    String a = fnamesA[i];
                    String b = fnamesB[i];
                    int cmp = a.compareToIgnoreCase(b);
                    if (cmp != 0) {
                        // With "a/z.x" against "a/b/c.x", index 1 differs and is A's last element,
                        // so -1 is returned and "a/z.x" sorts first even though "z.x" > "b".
                        if (i == fnamesA.length - 1) {
                            return -1;
                        }

                        if (i == fnamesB.length - 1) {
                            return 1;
                        }

                        return cmp;
                    }
                }
            }

            // Also reached when the shorter path is a prefix of the longer one, e.g. ["a"] and
            // ["a", "b"], so such paths compare as equal.
            return 0;
        }
    }

    /**
     * Open failures are shown in an alert dialog owned by this window instead of being thrown back
     * to the menu action.
     */
    private void openRecentFile(File f, ActionEvent t) {
        try {
            open(f);

        } catch (JAXBException | IOException | LockException e) {
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    private void openRecentDirectoryFile(File f, ActionEvent t) {
        try {
            open(f);

        } catch (JAXBException | IOException | LockException e) {
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    enum Section {
        ALLGEMEIN,
        AUSSCHREIBUNG,
        ANGEBOT,
        VARIANTE,
        ABRECHHNUNG;
    }

    /**
     * toString returns only name, so list cells show the name; borderBottom defaults to false.
     */
    public record Navigation(String name, boolean borderBottom) {

        public Navigation(String name) {
            this(name, false);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static enum ImportTyp {
        AVAX,
        AVAX_PDF,
        LV_2017,
        ARCHITEXT,
        KOSTEN32,
        XML_SIX,
        XML_PWE,
        OENORM,
        GAEB32X81,
        GAEB32X82,
        EXCEL_LEISTUNGEN,
        EXCEL_MASSEN,
        EXCEL_PRIMUS,
        ANLAGE_C1,
        XCA,
        ARCHVISION;
    }

    protected enum AusschreibungTab {
        Leistungsverzeichnis,
        Gruppen;
    }

    /**
     * Adds a public hook for reporting progress as work done out of max.
     */
    abstract static class MyTask extends Task<Void> {

        public abstract void doUpdateProgress(long workDone, long max);
    }

    public static class MassbuchPositionAuswahl {

        final Project proj;
        final MassbuchPosition mbp;
        final Integer weitervergabe;
        String s = null;

        public MassbuchPositionAuswahl(Project proj, MassbuchPosition mbp) {
            this(proj, mbp, null);
        }

        public MassbuchPositionAuswahl(Project proj, MassbuchPosition mbp, Integer weitervergabe) {
            this.proj = proj;
            this.mbp = mbp;
            this.weitervergabe = weitervergabe;
        }

        /**
         * The text is built on the first call and cached in s, so later changes to mbp or proj are
         * not reflected. Example output: "WV=2, [Name=Wert]".
         */
        @Override
        public String toString() {
            if (s == null) {
                StringBuilder sb = new StringBuilder();

                if (weitervergabe != null) {
                    sb.append("WV=");
                    sb.append(weitervergabe);
                    sb.append(", ");
                }

                Information information = ProjectUtil.getInformation(proj);
                // Each position group is matched to a project group by id. A group with no
                // matching value id still prints as "[Name=]", and groups with no matching id
                // print nothing.
                for (PositionGruppe g : mbp.getGruppe()) {

                    for (eu.beltelix.myava.project._2017.Gruppe gg : information.getGruppe()) {
                        if (gg.getId().equals(g.getRef())) {
                            sb.append("[");
                            sb.append(gg.getName());
                            sb.append("=");
                            for (eu.beltelix.myava.project._2017.Gruppe.Wert w : gg.getWert()) {
                                if (w.getId().equals(g.getWertRef())) {
                                    sb.append(w.getName());
                                }
                            }
                            sb.append("]");
                        }
                    }
                }

                s = sb.toString();
            }

            return s;
        }
    }

}
