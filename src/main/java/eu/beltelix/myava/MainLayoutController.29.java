package eu.beltelix.myava;

import eu.beltelix.myava.javafx.RangeDatePicker;
import eu.beltelix.myava.project._2017.LanguageString;
import eu.beltelix.myava.project._2017.MassbuchPosition;
import eu.beltelix.myava.project._2017.MasseBaufortschritt;
import eu.beltelix.myava.project._2017.MasseVariante;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.project._2017.RichtpreisVerzeichnis;
import eu.beltelix.myava.project._2017.Weitervergabe;
import eu.beltelix.myava.resource.LanguageResourceBundle;
import eu.beltelix.myava.util.BaufortschrittUtil;
import eu.beltelix.myava.util.LanguageStringUtil;
import eu.beltelix.myava.util.ProjectUtil;
import eu.beltelix.myava.util.RichtpreisUtil;
import eu.beltelix.myava.util.rpv.RPVUtil;
import java.io.File;
import java.time.LocalDate;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;

public class MainLayoutController extends BorderPane implements Initializable {
    private static final Logger LOGGER = Logger.getLogger(MainLayoutController.class.getName());

    /**
     * Row model for one quantity entry from progress data. It holds the candidate positions it may
     * belong to, a combo box to choose among them, and an info label that flags ambiguity or
     * errors.
     */
    public static class AbrechnungProperty {

        final ObservableList<MassbuchPositionAuswahl> l;
        final ComboBox<MassbuchPositionAuswahl> comboBoxAuswahl;
        final Label labelInfo;

        private final SimpleStringProperty info;
        private final SimpleStringProperty kodex;
        private final SimpleStringProperty neupreis;
        private final SimpleStringProperty soa;
        private final ObjectProperty<LocalDate> datum;
        private final SimpleStringProperty beschreibung;
        private final SimpleStringProperty a;
        private final SimpleStringProperty b;
        private final SimpleStringProperty c;
        private final SimpleStringProperty d;
        private final SimpleStringProperty e;
        private final SimpleStringProperty f;

        private final RangeDatePicker.DateRange dateRange;
        final List<MassbuchPosition> mbps;
        final MasseBaufortschritt mbf;

        public AbrechnungProperty(Project proj, List<MassbuchPosition> mbps, MasseBaufortschritt mbf, String kodex, String neupreis, String soa, LocalDate datum, List<LanguageString> lsBeschreibung, String a, String b, String c, String d, String e, String f) {

            this.mbps = mbps;
            this.mbf = mbf;

            this.info = new SimpleStringProperty();
            this.kodex = new SimpleStringProperty(kodex);
            this.neupreis = new SimpleStringProperty(neupreis);
            this.soa = new SimpleStringProperty(soa);
            this.datum = new SimpleObjectProperty<>(datum);
            this.beschreibung = new SimpleStringProperty();
            this.a = new SimpleStringProperty(a);
            this.b = new SimpleStringProperty(b);
            this.c = new SimpleStringProperty(c);
            this.d = new SimpleStringProperty(d);
            this.e = new SimpleStringProperty(e);
            this.f = new SimpleStringProperty(f);

            Locale locale = LanguageResourceBundle.getLocalee();
            // Only Locale.ITALY selects Italian. Every other locale falls back to German.
            String slang = locale == Locale.ITALY ? "it" : "de";
            LanguageString ls = LanguageStringUtil.retrieveLanguageString(lsBeschreibung, slang);
            if (ls != null) {
                beschreibung.set(ls.getValue());
            }

            Project.Abrechnung abrechnung = ProjectUtil.getAbrechnung(proj);
            dateRange = BaufortschrittUtil.getPossibleRange(abrechnung);

            l = FXCollections.observableArrayList();
            // With a Weitervergabe index on the entry, that index is used when the position has an
            // entry at it. Otherwise the position is offered plain, plus once per Weitervergabe.
            // For example, index 3 against a position with 2 entries gives 3 choices: null, 0 and
            // 1. Without an index, there is one choice per position.
            for (MassbuchPosition mbp : mbps) {
                if (mbf.getWeitervergabe() != null) {
                    if (mbf.getWeitervergabe() < mbp.getWeitervergabe().size()) {
                        l.add(new MassbuchPositionAuswahl(proj, mbp, mbf.getWeitervergabe()));
                    } else {
                        l.add(new MassbuchPositionAuswahl(proj, mbp, null));

                        int iwv = 0;
                        for (Weitervergabe wv : mbp.getWeitervergabe()) {
                            l.add(new MassbuchPositionAuswahl(proj, mbp, iwv));
                            ++iwv;
                        }
                    }
                } else {
                    l.add(new MassbuchPositionAuswahl(proj, mbp));
                }
            }

            comboBoxAuswahl = new ComboBox<>();
            comboBoxAuswahl.setItems(l);
            // With zero or one choice there is nothing to pick, so the box is disabled. With more,
            // the first choice is preselected.
            if (l.size() <= 1) {
                comboBoxAuswahl.setDisable(true);
            } else {
                comboBoxAuswahl.getSelectionModel().select(0);
            }
            labelInfo = new Label();
            String info;
            // Exactly one position needs no message. None means no match was found, and several
            // mean the user must assign one.
            if (mbps.size() == 1)
                info = null;
            else if (mbps.isEmpty()) {
                if (locale == Locale.ITALY)
                    info = "La voce non esiste (o non univoco da SOA, nuovo prezzo, ...)";
                else
                    info = "Position nicht vorhanden (bzw. nicht eindeutig durch SOA, Neupreis, ...)";
            } else {
                if (locale == Locale.ITALY)
                    info = "Assegnare la posizione";
                else
                    info = "Position zuordnen";
            }
            // check date
            if (!isValidDatum()) {
                String sD;
                if (locale == Locale.ITALY)
                    sD = "Data nell'intervallo bloccato";
                else
                    sD = "Datum nicht im erlaubten Bereich";
                // A date problem is appended to an existing message, separated by ", ".
                if (info == null)
                    info = sD;
                else
                    info += ", " + sD;
            }
            labelInfo.setText(info);
            // Red marks an error (no choice or date out of range). Yellow marks an ambiguity that
            // needs a choice. This matches hasIssueError and hasIssueWarning.
            if (l.isEmpty() || !isValidDatum())
                labelInfo.setStyle("-fx-background-color: RGB(255,0,0, 0.1);");
            else if (l.size() > 1)
                labelInfo.setStyle("-fx-background-color: RGB(255,255,0, 0.1);");
        }

        /**
         * Both range bounds are inclusive. A missing date always counts as invalid.
         */
        private boolean isValidDatum() {
            LocalDate ld = this.datum.get();
            if (ld != null) {
                return !(ld.isBefore(dateRange.getInitialDate()) || ld.isAfter(dateRange.getEndDate()));
            }
            return false;
        }
        public boolean hasIssueWarning() {
            return l.size() > 1;
        }
        public boolean hasIssueError() {
            return l.isEmpty() || !isValidDatum();
        }
        public ComboBox<MassbuchPositionAuswahl> getComboBoxAuswahl() {
            return comboBoxAuswahl;
        }
        public Label getTextFieldInfo() {
            return labelInfo;
        }
        public ObservableList<MassbuchPositionAuswahl> getAuswahl() {
            return l;
        }
        public SimpleStringProperty infoProperty() {
            return info;
        }
        public SimpleStringProperty kodexProperty() {
            return kodex;
        }
        public SimpleStringProperty neupreisProperty() {
            return neupreis;
        }
        public SimpleStringProperty soaProperty() {
            return soa;
        }
        public ObjectProperty<LocalDate> datumProperty() {
            return datum;
        }
        public SimpleStringProperty beschreibungProperty() {
            return beschreibung;
        }
        public SimpleStringProperty aProperty() {
            return a;
        }
        public SimpleStringProperty bProperty() {
            return b;
        }
        public SimpleStringProperty cProperty() {
            return c;
        }
        public SimpleStringProperty dProperty() {
            return d;
        }
        public SimpleStringProperty eProperty() {
            return e;
        }
        public SimpleStringProperty fProperty() {
            return f;
        }
    }

    /**
     * Same as AbrechnungProperty but for a quantity variant. It has no date check, and each
     * candidate position gives exactly one choice.
     */
    public static class VarianteProperty {

        final ObservableList<MassbuchPositionAuswahl> l;
        final ComboBox<MassbuchPositionAuswahl> comboBoxAuswahl;
        final Label labelInfo;

        private final SimpleStringProperty info;
        private final SimpleStringProperty kodex;
        private final SimpleStringProperty neupreis;
        private final SimpleStringProperty soa;
        private final ObjectProperty<Integer> variante;
        private final SimpleStringProperty beschreibung;
        private final SimpleStringProperty a;
        private final SimpleStringProperty b;
        private final SimpleStringProperty c;
        private final SimpleStringProperty d;
        private final SimpleStringProperty e;
        private final SimpleStringProperty f;

        final List<MassbuchPosition> mbps;
        final MasseVariante mv;

        public VarianteProperty(Project proj, List<MassbuchPosition> mbps, MasseVariante mv, String kodex, String neupreis, String soa, int variante, List<LanguageString> lsBeschreibung, String a, String b, String c, String d, String e, String f) {

            this.mbps = mbps;
            this.mv = mv;

            this.info = new SimpleStringProperty();
            this.kodex = new SimpleStringProperty(kodex);
            this.neupreis = new SimpleStringProperty(neupreis);
            this.soa = new SimpleStringProperty(soa);
            // The stored variant is zero-based, and the shown value is one-based: 0 is displayed
            // as 1.
            this.variante = new SimpleObjectProperty<>(variante + 1);
            this.beschreibung = new SimpleStringProperty();
            this.a = new SimpleStringProperty(a);
            this.b = new SimpleStringProperty(b);
            this.c = new SimpleStringProperty(c);
            this.d = new SimpleStringProperty(d);
            this.e = new SimpleStringProperty(e);
            this.f = new SimpleStringProperty(f);

            Locale locale = LanguageResourceBundle.getLocalee();
            String slang = locale == Locale.ITALY ? "it" : "de";
            LanguageString ls = LanguageStringUtil.retrieveLanguageString(lsBeschreibung, slang);
            if (ls != null) {
                beschreibung.set(ls.getValue());
            }

            l = FXCollections.observableArrayList();
            for (MassbuchPosition mbp : mbps) {
                l.add(new MassbuchPositionAuswahl(proj, mbp));
            }

            comboBoxAuswahl = new ComboBox<>();
            comboBoxAuswahl.setItems(l);
            // With zero or one choice, the box is disabled. With more, the first choice is
            // preselected.
            if (l.size() <= 1) {
                comboBoxAuswahl.setDisable(true);
            } else {
                comboBoxAuswahl.getSelectionModel().select(0);
            }
            labelInfo = new Label();
            String info;
            if (mbps.size() == 1)
                info = null;
            else if (mbps.isEmpty()) {
                if (locale == Locale.ITALY)
                    info = "La voce non esiste (o non univoco da SOA, nuovo prezzo, ...)";
                else
                    info = "Position nicht vorhanden (bzw. nicht eindeutig durch SOA, Neupreis, ...)";
            } else {
                if (locale == Locale.ITALY)
                    info = "Assegnare la posizione";
                else
                    info = "Position zuordnen";
            }
            labelInfo.setText(info);
            // Red means no position was found. Yellow means several candidates need a manual
            // choice.
            if (l.isEmpty())
                labelInfo.setStyle("-fx-background-color: RGB(255,0,0, 0.1);");
            else if (l.size() > 1)
                labelInfo.setStyle("-fx-background-color: RGB(255,255,0, 0.1);");
        }

        public boolean hasIssueWarning() {
            return l.size() > 1;
        }
        public boolean hasIssueError() {
            return l.isEmpty();
        }
        public ComboBox<MassbuchPositionAuswahl> getComboBoxAuswahl() {
            return comboBoxAuswahl;
        }
        public Label getTextFieldInfo() {
            return labelInfo;
        }
        public ObservableList<MassbuchPositionAuswahl> getAuswahl() {
            return l;
        }
        public SimpleStringProperty infoProperty() {
            return info;
        }
        public SimpleStringProperty kodexProperty() {
            return kodex;
        }
        public SimpleStringProperty neupreisProperty() {
            return neupreis;
        }
        public SimpleStringProperty soaProperty() {
            return soa;
        }
        public ObjectProperty<Integer> varianteProperty() {
            return variante;
        }
        public SimpleStringProperty beschreibungProperty() {
            return beschreibung;
        }
        public SimpleStringProperty aProperty() {
            return a;
        }
        public SimpleStringProperty bProperty() {
            return b;
        }
        public SimpleStringProperty cProperty() {
            return c;
        }
        public SimpleStringProperty dProperty() {
            return d;
        }
        public SimpleStringProperty eProperty() {
            return e;
        }
        public SimpleStringProperty fProperty() {
            return f;
        }
    }
    /**
     * One name/value row, for example for an information table.
     */
    public static class AboutProperty {
        private final SimpleStringProperty name;
        private final SimpleStringProperty value;

        private AboutProperty() {
            this(null, null);
        }
        private AboutProperty(String name, String value) {
            this.name = new SimpleStringProperty(name);
            this.value = new SimpleStringProperty(value);
        }

        public StringProperty getNameProperty() {
            return name;
        }
        public StringProperty getValueProperty() {
            return value;
        }
    }

    /**
     * Result of an alignment dialog: the button the user pressed, if any, together with the
     * consistency issues that were found.
     */
    public record AlignUpdates(Optional<ButtonType> buttonType,
                               ObservableList<AbstractPaneLayoutController.ConsistencyProperty> listIssues) {

    }
    class DelayedChangeListener implements ChangeListener<Tab> {
        @Override
        public void changed(ObservableValue<? extends Tab> observableValue, Tab tOld, Tab tNew) {

            if (tOld != null && tOld.getUserData() instanceof MainLayoutController.RpvLoadingTask) {
                MainLayoutController.RpvLoadingTask task = (MainLayoutController.RpvLoadingTask) tOld.getUserData();

                // old content free
                long maxMemory = Runtime.getRuntime().maxMemory();
                // Old tab content is dropped only when the heap is tight: below about 2.5 GB
                // always, and below about 5 GB when the price list is marked as heavy. With more
                // memory, the loaded tab is kept for quick switching back.
                if (maxMemory < 2500000000L || (maxMemory < 5000000000L && task.additionalRPV.heavyMemory())) {
                    LOGGER.info("Free tab " + tOld.getText());
                    // Removes the tab's reference to the loaded node graph so the garbage
                    // collector can reclaim it.
                    task.tab.setContent(null);
                    System.gc();
                    ResourceBundle resourceBundle = RichtpreiseLayout3Controller.getResourceBundle();
                    // The used loader has already loaded its layout, so a fresh loader is created
                    // for the next selection. The new task also starts with no cached price list,
                    // so both are loaded again from scratch.
                    FXMLLoader newLoader = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/RichtpreiseLayout3.fxml"), resourceBundle);
                    tOld.setUserData(new MainLayoutController.RpvLoadingTask(task.additionalRPV, task.tab, newLoader));
                }
            }
            if (tNew != null) {
                // Loading runs off the FX thread so the UI stays responsive. The thread is a
                // daemon so it never keeps the application alive on exit.
                if (tNew.getUserData() instanceof RpvLoadingTask task) {
                    Thread th = new Thread(task);
                    th.setDaemon(true);
                    th.start();
                }

                if (tNew.getContent() instanceof TabPane tabPane) {
                    // always new selection
                    int selIndex = tabPane.getSelectionModel().getSelectedIndex();
                    tabPane.getSelectionModel().clearSelection();
                    tabPane.getSelectionModel().select(selIndex);
                }
            }
        }
    }
    /**
     * Loads one additional price list into its tab on a background thread. Each instance carries
     * its own loader and caches the loaded price list in rpv.
     */
    class RpvLoadingTask extends Task<Void> {
        final RichtpreisUtil.AdditionalRPV additionalRPV;
        final Tab tab;
        final FXMLLoader fxmlLoader;
        RichtpreisVerzeichnis rpv;


        public RpvLoadingTask(RichtpreisUtil.AdditionalRPV additionalRPV, Tab tab, FXMLLoader fxmlLoader) {
            this.additionalRPV = additionalRPV;
            this.tab = tab;
            this.fxmlLoader = fxmlLoader;
        }


        /**
         * Loads lazily and caches the result, so repeated calls return the same instance. A URL
         * that resolves to a directory is built from the folder; anything else is loaded read-only
         * from the URL.
         */
        RichtpreisVerzeichnis getRichtpreisVerzeichnis() throws Exception {
            if (rpv == null) {
                File fDir = RichtpreisUtil.getFileFromURL(additionalRPV.url());

                if (fDir != null && fDir.isDirectory()) {
                    rpv = RPVUtil.createRpvFromFolder(fDir);
                } else {
                    rpv = RichtpreisUtil.loadRichtpreisReadOnly(additionalRPV.url());
                }
            }

            return rpv;
        }
        @Override
        protected Void call() throws Exception {
            // Runs on the background thread. The scene graph is built here but not attached yet.
            Node node = fxmlLoader.load();
            RichtpreiseLayout3Controller rpvLayoutController = fxmlLoader.getController();
            rpvLayoutController.setLeistungAddable(null);
            rpvLayoutController.hideDragAndDrop();

            // Without a tree view, the divider is moved to 0.0 so the tree side takes no space.
            // Otherwise it takes 20 % of the width.
            if (!additionalRPV.treeView()) {
                rpvLayoutController.avoidTreeView();
                rpvLayoutController.setDividerPosition(0, 0.0);
            } else
                rpvLayoutController.setDividerPosition(0, 0.2);

            // set the content on the FX application thread
            Platform.runLater(() -> tab.setContent(node));

            // This runs after the content has been scheduled, so the tab can show the empty layout
            // while the price list is still loading.
            rpvLayoutController.updateData(getRichtpreisVerzeichnis(), tab.getText());

            return null;
        }
        @Override
        protected void failed () {
            LOGGER.warning("RpvLoadingTask failed with " + getException());
            DialogUtil.showAlertDialog(getException(), getOwner());
        }
    }
}
