package eu.beltelix.myava;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;
import eu.beltelix.myava.resource.LanguageResourceBundle;
import eu.beltelix.myava.resource.ResourceBundleHelper;
import eu.beltelix.myava.task.VersionTask;
import eu.beltelix.myava.util.RichtpreisUtil;
import java.net.URL;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitMenuButton;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;

import org.controlsfx.control.HyperlinkLabel;

public class MainLayoutController extends BorderPane implements Initializable {

    private static final Logger LOGGER = Logger.getLogger(MainLayoutController.class.getName());

    @FXML
    protected SplitMenuButton splitMenuButtonUndo;
    @FXML
    protected SplitMenuButton splitMenuButtonRedo;

    @FXML HyperlinkLabel hyperlinkUpdate;

    @FXML protected Menu menuLanguage;

    @FXML
    protected BorderPane content;

    @FXML
    protected SplitPane mainSplitPane;

    /**
     * Entry of a navigation list. toString returns the name so a cell showing the item as text
     * displays it; borderBottom defaults to false.
     */
    public record Navigation(String name, boolean borderBottom) {
        public Navigation(String name) { this(name, false); }

        public String toString() { return name; }

    }
    @FXML protected ListView<Navigation> listViewAllgemein;
    @FXML protected ListView<Navigation> listViewAusschreibung;
    @FXML protected ListView<Navigation> listViewAngebot;
    @FXML protected ListView<Navigation> listViewVariante;
    @FXML protected ListView<Navigation> listViewAbrechnung;

    @FXML TitledPane titlePaneAllgemein;
    @FXML TitledPane titlePaneAusschreibung;
    @FXML TitledPane titlePaneAngebot;
    @FXML TitledPane titlePaneVariante;
    @FXML TitledPane titlePaneAbrechnung;

    @FXML Menu menuLandesRichtpreise;
    @FXML Menu menuHerstellerRichtpreise;
    @FXML Menu menuBenutzerRichtpreiseOpen;
    @FXML Menu menuBenutzerRichtpreiseEdit;

    @FXML Menu menuAlignLandesRichtpreise;
    @FXML Menu menuAlignHerstellerRichtpreise;
    @FXML Menu menuAlignBenutzerRichtpreise;
    @FXML Menu menuAlignPreisanalysenLandesRichtpreise;
    @FXML Menu menuAlignPreisanalysenHerstellerRichtpreise;
    @FXML Menu menuAlignPreisanalysenBenutzerRichtpreise;
    @FXML Menu menuAlignPreiserhebungenHerstellerRichtpreise;
    @FXML Menu menuAlignPreiserhebungenBenutzerRichtpreise;

    @FXML
    MenuItem menuItemPromoCode;
    @FXML SeparatorMenuItem separatorExtended;
    @FXML Menu menuExtended;
    @FXML MenuItem menuItemDevToolsFX;

    private ResourceBundleHelper resourceBundleHelper;

    @FXML
    private Pane logoPane;

    @FXML
    private MenuItem menuItemExtended;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.resourceBundleHelper = new ResourceBundleHelper(resources);
        LOGGER.info("Init called");

        // disabled History
        splitMenuButtonUndo.setVisible(false);
        splitMenuButtonUndo.setManaged(false);
        splitMenuButtonRedo.setVisible(false);
        splitMenuButtonRedo.setManaged(false);

        // logoPane and menuItemExtended may be absent from the FXML and are checked for null. The
        // other injected fields are used directly and must be present.
        if(logoPane != null) {
            // The same string is applied here and handed to the click handler, so both work with
            // the identical style text.
            final String styleExtendedMode = "-fx-background-color:#f9f3c520;";
            logoPane.setOnMouseClicked(event -> _lambda$initialize$3(styleExtendedMode, event));
            if(menuItemExtended != null) {
                // Once bound, visibility follows EXTENDED_MODE and cannot be set directly; calling
                // setVisible would throw.
                menuItemExtended.visibleProperty().bind( Constants.EXTENDED_MODE);
                // Only the state at startup is checked here.
                if(Constants.EXTENDED_MODE.get()) {
                    // highlight backgroud
                    addStyle(logoPane, styleExtendedMode);
                }
            }
        }


    // The license module is queried once; the property is never updated afterwards, so later
    // license changes do not affect these menus.
    BooleanProperty bpExtended = new SimpleBooleanProperty(LicenseRuntime.hasLicenseModule("extended-richtpreise"));
    if(separatorExtended != null) {
        // Visible when extended mode is on or the license module is present.
        separatorExtended.visibleProperty().bind(Bindings.or(Constants.EXTENDED_MODE, bpExtended));
    }
    if(menuExtended != null) {
        menuExtended.visibleProperty().bind(Bindings.or(Constants.EXTENDED_MODE, bpExtended));
    }
    if(menuItemDevToolsFX != null) {
        menuItemDevToolsFX.visibleProperty().bind(Constants.EXTENDED_MODE);
    }


        menuItemPromoCode.setDisable(LicenseRuntime.isLicenseTest());

        updateRecentFiles();

        // Loaded eagerly; a missing bundle throws MissingResourceException and aborts initialize
        // before any menu is built.
        ResourceBundle resourceBundleRPV = ResourceBundle.getBundle("eu/beltelix/myava/RPVEditorLayout");

        // The price-list menus are filled on the FX thread after initialize has returned, so they
        // stay empty until this runs.
        Platform.runLater(() -> {

            for(var rpr : Resources.RICHTPREISE_PROVINZ_BZ) {
                MenuItem mi = new MenuItem(rpr.toString() + " " + resourceBundleRPV.getString("lbl.lesemodus"));
                // Without this, an underscore in a price-list name would be taken as a mnemonic
                // marker and disappear from the label.
                mi.setMnemonicParsing(false);
                mi.setOnAction(event -> _lambda$initialize$4(rpr, event));
                menuLandesRichtpreise.getItems().add(mi);

                MenuItem mi1 = new MenuItem(rpr.toString());
                mi1.setMnemonicParsing(false);
                mi1.setOnAction(event -> _lambda$initialize$5(rpr, event));
                menuAlignLandesRichtpreise.getItems().add(mi1);

                MenuItem mi2 = new MenuItem(rpr.toString());
                mi2.setMnemonicParsing(false);
                mi2.setOnAction(event -> _lambda$initialize$6(rpr, event));
                menuAlignPreisanalysenLandesRichtpreise.getItems().add(mi2);
            }
            // The three menus receive the same entries in the same order, with a separator after
            // the BZ group and after the BZ_ALT group. An empty group still adds its separator, so
            // two separators can end up adjacent. No separator follows the TN group.
            menuLandesRichtpreise.getItems().add(new SeparatorMenuItem());
            menuAlignLandesRichtpreise.getItems().add(new SeparatorMenuItem());
            menuAlignPreisanalysenLandesRichtpreise.getItems().add(new SeparatorMenuItem());

            for(var rpr : Resources.RICHTPREISE_PROVINZ_BZ_ALT) {
                MenuItem mi = new MenuItem(rpr.toString() + " " + resourceBundleRPV.getString("lbl.lesemodus"));
                mi.setMnemonicParsing(false);
                mi.setOnAction(event -> _lambda$initialize$7(rpr, event));
                menuLandesRichtpreise.getItems().add(mi);

                MenuItem mi1 = new MenuItem(rpr.toString());
                mi1.setMnemonicParsing(false);
                mi1.setOnAction(event -> _lambda$initialize$8(rpr, event));
                menuAlignLandesRichtpreise.getItems().add(mi1);

                MenuItem mi2 = new MenuItem(rpr.toString());
                mi2.setMnemonicParsing(false);
                mi2.setOnAction(event -> _lambda$initialize$9(rpr, event));
                menuAlignPreisanalysenLandesRichtpreise.getItems().add(mi2);
            }
            menuLandesRichtpreise.getItems().add(new SeparatorMenuItem());
            menuAlignLandesRichtpreise.getItems().add(new SeparatorMenuItem());
            menuAlignPreisanalysenLandesRichtpreise.getItems().add(new SeparatorMenuItem());

            for(var rpr : Resources.RICHTPREISE_PROVINZ_TN) {
                MenuItem mi = new MenuItem(rpr.toString() + " " + resourceBundleRPV.getString("lbl.lesemodus"));
                mi.setMnemonicParsing(false);
                mi.setOnAction(event -> _lambda$initialize$10(rpr, event));
                menuLandesRichtpreise.getItems().add(mi);

                MenuItem mi1 = new MenuItem(rpr.toString());
                mi1.setMnemonicParsing(false);
                mi1.setOnAction(event -> _lambda$initialize$11(rpr, event));
                menuAlignLandesRichtpreise.getItems().add(mi1);

                MenuItem mi2 = new MenuItem(rpr.toString());
                mi2.setMnemonicParsing(false);
                mi2.setOnAction(event -> _lambda$initialize$12(rpr, event));
                menuAlignPreisanalysenLandesRichtpreise.getItems().add(mi2);
            }

            // Hersteller entries also go into the Preiserhebungen menu, which the Landes groups
            // never fill.
            for(var rpr : Resources.RICHTPREISE_HERSTELLER) {
                MenuItem mi = new MenuItem(rpr.toString() + " " + resourceBundleRPV.getString("lbl.lesemodus"));
                mi.setMnemonicParsing(false);
                mi.setOnAction(event -> _lambda$initialize$13(rpr, event));
                menuHerstellerRichtpreise.getItems().add(mi);

                MenuItem mi1 = new MenuItem(rpr.toString());
                mi1.setMnemonicParsing(false);
                mi1.setOnAction(event -> _lambda$initialize$14(rpr, event));
                menuAlignHerstellerRichtpreise.getItems().add(mi1);

                MenuItem mi2 = new MenuItem(rpr.toString());
                mi2.setMnemonicParsing(false);
                mi2.setOnAction(event -> _lambda$initialize$15(rpr, event));
                menuAlignPreisanalysenHerstellerRichtpreise.getItems().add(mi2);

                MenuItem mi3 = new MenuItem(rpr.toString());
                mi3.setMnemonicParsing(false);
                mi3.setOnAction(event -> _lambda$initialize$16(rpr, event));
                menuAlignPreiserhebungenHerstellerRichtpreise.getItems().add(mi3);
            }

            // The callback must return a value, so null is returned. The Open menu calls
            // handleRPVEditor with true and the hint only, while the Edit menu below passes false
            // together with the additional RPVs and properties.
            RichtpreisUtil.refreshMenuBenutzerRichtpreise(menuBenutzerRichtpreiseOpen, rpvInfos -> {
                handleRPVEditor(rpvInfos.url(), true, rpvInfos.hint());
                return null;
            }, resourceBundleRPV, true, getOwner());

            RichtpreisUtil.refreshMenuBenutzerRichtpreise(menuBenutzerRichtpreiseEdit, rpvInfos -> {
                handleRPVEditor(rpvInfos.url(), false, rpvInfos.hint(), rpvInfos.additionalRPVs(), rpvInfos.properties());
                return null;
            }, resourceBundleRPV, false, getOwner(), true);

            RichtpreisUtil.refreshMenuBenutzerRichtpreise(menuAlignBenutzerRichtpreise, rpvInfos -> {
                handleAlignRPV(rpvInfos.url());
                return null;
            }, resourceBundleRPV, true, getOwner());

            RichtpreisUtil.refreshMenuBenutzerRichtpreise(menuAlignPreisanalysenBenutzerRichtpreise, rpvInfos -> {
                handleAlignPA(rpvInfos.url());
                return null;
            }, resourceBundleRPV, true, getOwner());

            RichtpreisUtil.refreshMenuBenutzerRichtpreise(menuAlignPreiserhebungenBenutzerRichtpreise, rpvInfos -> {
                handleAlignPreiserhebungen(rpvInfos.url());
                return null;
            }, resourceBundleRPV, true, getOwner());

        });

        // Bound to static properties, so the label text and style follow every update made through
        // VersionTask.
        hyperlinkUpdate.textProperty().bind(VersionTask.versionStringProperty);
        hyperlinkUpdate.styleProperty().bind(VersionTask.versionStyleProperty);

        // The toggle group keeps at most one language selected. Locale.equals compares language,
        // country and variant, so a current locale that differs only in country or variant leaves
        // no item selected.
        ToggleGroup languageToggleGroup = new ToggleGroup();
        Locale localeCurrent = LanguageResourceBundle.getLocalee();
        for(var l : LanguageResourceBundle.getAvailableLocales()) {
            // The name is shown in the JVM default locale, not in the listed locale.
            RadioMenuItem rmi = new RadioMenuItem(l.getDisplayLanguage());
            rmi.setToggleGroup(languageToggleGroup);
            if (l.equals(localeCurrent)) {
                rmi.setSelected(true);
            }
            rmi.setOnAction(event -> _lambda$initialize$23(l, event));
            menuLanguage.getItems().add(rmi);
        }

        mainSplitPane.getStylesheets().add("styles/listViewHighlighting.css");

        titlePaneAllgemein.getStylesheets().add("styles/listViewHighlighting.css");
        titlePaneAllgemein.getStyleClass().add("allgemein");
        listViewAllgemein.setCellFactory(view -> _lambda$initialize$24(view));
        listViewAllgemein.getItems().add(new Navigation(resourceBundleHelper.getResourceString (("nav.allgemein.projektdaten"))));
        listViewAllgemein.getItems().add(new Navigation(resourceBundleHelper.getResourceString (("nav.allgemein.personen"))));
        listViewAllgemein.getItems().add(new Navigation(resourceBundleHelper.getResourceString (("nav.allgemein.gruppierung"))));
        listViewAllgemein.getItems().add(new Navigation(resourceBundleHelper.getResourceString (("nav.allgemein.projekteinstellungen"))));
        // Provisional height of 28 px per row, replaced in the later runLater block; 4 entries
        // give 112.
        listViewAllgemein.setPrefHeight(listViewAllgemein.getItems().size() * 28);
        listViewAllgemein.getStylesheets().add("styles/listViewHighlighting.css");
        listViewAllgemein.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> _lambda$initialize$25(observable, oldValue, newValue));

        titlePaneAusschreibung.getStylesheets().add("styles/listViewHighlighting.css");
        titlePaneAusschreibung.getStyleClass().add("ausschreibung");
        listViewAusschreibung.setCellFactory(view -> _lambda$initialize$26(view));
        listViewAusschreibung.getItems().add(new Navigation(resourceBundleHelper.getResourceString ("nav.ausschreibung.leistungen")));
        listViewAusschreibung.getItems().add(new Navigation(resourceBundleHelper.getResourceString ("nav.ausschreibung.bauteile")));
        // Zusammenfassung, Analyse and Vertragsbedingungen are the entries with borderBottom set.
        listViewAusschreibung.getItems().add(new Navigation(resourceBundleHelper.getResourceString ("nav.ausschreibung.zusammenfassung"), true));


        listViewAusschreibung.getItems().add(new Navigation(resourceBundleHelper.getResourceString ("nav.ausschreibung.analyse"), true));

        listViewAusschreibung.getItems().add(new Navigation(resourceBundleHelper.getResourceString ("nav.ausschreibung.vertragsbedingungen"), true));
        listViewAusschreibung.getItems().add(new Navigation(resourceBundleHelper.getResourceString ("nav.ausschreibung.projektkosten")));
        // 6 entries * 28 + 2 = 170.
        listViewAusschreibung.setPrefHeight(listViewAusschreibung.getItems().size() * 28 + 2);
        listViewAusschreibung.getStylesheets().add("styles/listViewHighlighting.css");
        listViewAusschreibung.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> _lambda$initialize$27(observable, oldValue, newValue));

        titlePaneAngebot.getStylesheets().add("styles/listViewHighlighting.css");
        titlePaneAngebot.getStyleClass().add("angebot");
        listViewAngebot.setCellFactory(view -> _lambda$initialize$28(view));
        listViewAngebot.getItems().add(new Navigation(resourceBundleHelper.getResourceString ("nav.angebot.angebotsverfahren")));
        listViewAngebot.getItems().add(new Navigation(resourceBundleHelper.getResourceString ("nav.angebot.eingeben")));
        listViewAngebot.getItems().add(new Navigation(resourceBundleHelper.getResourceString ("nav.angebot.analyse")));
        listViewAngebot.getItems().add(new Navigation(resourceBundleHelper.getResourceString ("nav.angebot.vergleichen")));
        listViewAngebot.setPrefHeight(listViewAngebot.getItems().size() * 28);
        listViewAngebot.getStylesheets().add("styles/listViewHighlighting.css");
        listViewAngebot.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> _lambda$initialize$29(observable, oldValue, newValue));

        titlePaneVariante.getStylesheets().add("styles/listViewHighlighting.css");
        titlePaneVariante.getStyleClass().add("variante");
        listViewVariante.setCellFactory(view -> _lambda$initialize$30(view));
        listViewVariante.getItems().add(new Navigation(resourceBundleHelper.getResourceString ("nav.variante.neupreise")));
        listViewVariante.getItems().add(new Navigation(resourceBundleHelper.getResourceString ("nav.variante.neupreisProtokoll")));
        listViewVariante.getItems().add(new Navigation(resourceBundleHelper.getResourceString ("nav.variante.varianteErstellen")));
        listViewVariante.getItems().add(new Navigation(resourceBundleHelper.getResourceString ("nav.variante.varianteGenehmigen")));
        listViewVariante.getItems().add(new Navigation(resourceBundleHelper.getResourceString ("nav.variante.differenzVariante")));
        listViewVariante.setPrefHeight(listViewVariante.getItems().size() * 28);
        listViewVariante.getStylesheets().add("styles/listViewHighlighting.css");
        listViewVariante.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> _lambda$initialize$31(observable, oldValue, newValue));

        titlePaneAbrechnung.getStylesheets().add("styles/listViewHighlighting.css");
        titlePaneAbrechnung.getStyleClass().add("abrechnung");
        listViewAbrechnung.setCellFactory(view -> _lambda$initialize$32(view));
        listViewAbrechnung.getItems().add(new Navigation(resourceBundleHelper.getResourceString ("nav.abrechnung.allgemein")));
        listViewAbrechnung.getItems().add(new Navigation(resourceBundleHelper.getResourceString ("nav.abrechnung.weitervergabe")));
        listViewAbrechnung.getItems().add(new Navigation(resourceBundleHelper.getResourceString ("nav.abrechnung.masseneingabe")));
        listViewAbrechnung.getItems().add(new Navigation(resourceBundleHelper.getResourceString ("nav.abrechnung.regiearbeiten")));
        listViewAbrechnung.getItems().add(new Navigation(resourceBundleHelper.getResourceString ("nav.abrechnung.baufortschritt")));
        listViewAbrechnung.getItems().add(new Navigation(resourceBundleHelper.getResourceString ("nav.abrechnung.buchhaltungsregister")));
        listViewAbrechnung.getItems().add(new Navigation(resourceBundleHelper.getResourceString ("nav.ausschreibung.analyse")));
        listViewAbrechnung.getItems().add(new Navigation(resourceBundleHelper.getResourceString ("nav.abrechnung.preisrevision")));
        listViewAbrechnung.getItems().add(new Navigation(resourceBundleHelper.getResourceString ("nav.abrechnung.dokumente")));
        listViewAbrechnung.setPrefHeight(listViewAbrechnung.getItems().size() * 28);
        listViewAbrechnung.getStylesheets().add("styles/listViewHighlighting.css");
        listViewAbrechnung.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> _lambda$initialize$33(observable, oldValue, newValue));

        setAccordionDefault();

        // Runs after the current pulse, when cells should exist, so the real row height can
        // replace the provisional 28 px. Only the Allgemein list is measured, and its height is
        // applied to all five lists, so their rows are assumed to be equally tall.
        Platform.runLater(() -> {
            // Gives initial keyboard focus to the Ausschreibung list.
            listViewAusschreibung.requestFocus();

            double h = getListCellHeight(listViewAllgemein);
            listViewAllgemein.setPrefHeight(listViewAllgemein.getItems().size() * h + 1);
            // Ausschreibung gets 4 extra pixels instead of 1 and is the only list holding entries
            // with borderBottom set. With h = 24 and 6 entries the result is 6 * 24 + 4 = 148.
            listViewAusschreibung.setPrefHeight(listViewAusschreibung.getItems().size() * h + 4);
            listViewAngebot.setPrefHeight(listViewAngebot.getItems().size() * h + 1);
            listViewVariante.setPrefHeight(listViewVariante.getItems().size() * h + 1);
            listViewAbrechnung.setPrefHeight(listViewAbrechnung.getItems().size() * h + 1);

        });
    }

    /**
     * calculate height of one listcell
     * @return  height of the first list cell found, or 28 if none is found
     */
    double getListCellHeight(ListView<Navigation> listView) {
        Double hh = _getListCellHeight(listView);
        return Objects.requireNonNullElse(hh, 28.0);
    }

    /**
     * Searches depth-first and returns the height of the first ListCell reached, or null if the
     * subtree has none. A cell that exists but has not been laid out yet reports 0, and that 0 is
     * returned rather than the 28 fallback.
     */
    Double _getListCellHeight(Node n) {
        // check in childrens
        if (n instanceof ListCell<?> lc) {
            return lc.getHeight();
        }
        if (n instanceof Parent p) {
            for (Node nn : p.getChildrenUnmodifiable()) {
                Double hh = _getListCellHeight(nn);
                if(hh != null) {
                    return hh;
                }
            }
        }
        return null;

    }


    /**
     * The centre is read before clearing so the log can name both nodes. Clearing removes every
     * child of content, not just the centre, so nodes in its other regions go too.
     */
    private void updatePane(Node newCenterNode) {
        Node prev = content.getCenter();
        content.getChildren().clear();
        content.setCenter(newCenterNode);
        LOGGER.info("update pane from " + prev + " to " + newCenterNode);
    }

    Label createLabel(String msg) {
        Label label = new Label(msg);
        label.setGraphic(new FontAwesomeIconView(FontAwesomeIcon.INFO_CIRCLE));
        label.setStyle("-fx-padding: 10 10 10 10; -fx-font-size: large");
        return label;
    }

    Label createNotReadyLabel() {
        return createLabel("Nicht freigeschaltet");
    }
}
