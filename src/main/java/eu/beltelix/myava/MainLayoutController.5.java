package eu.beltelix.myava;
import eu.beltelix.myava.allgemein.GruppierungLayoutController;
import eu.beltelix.myava.allgemein.ProjekteinstellungenLayoutController;
import eu.beltelix.myava.allgemein.ProjektparameterLayoutController;
import eu.beltelix.myava.ausschreibung.AusschreibungPaneLayoutController;
import eu.beltelix.myava.ausschreibung.BauteileLayoutController;
import eu.beltelix.myava.ausschreibung.LeistungLayout3Controller;
import eu.beltelix.myava.contacts.Contact2LayoutController;
import eu.beltelix.myava.contacts.ContactLayoutController;
import eu.beltelix.myava.javafx.Cleanable;
import eu.beltelix.myava.javafx.util.converter.NumberToFormat;
import eu.beltelix.myava.project._2017.Contact;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.project._2017.ProjectContact;
import eu.beltelix.myava.resource.CombinedResourceBundle;
import eu.beltelix.myava.resource.LanguageResourceBundle;
import eu.beltelix.myava.resource.ResourceBundleHelper;
import eu.beltelix.myava.task.ConfigurationTask;
import eu.beltelix.myava.util.BauteilUtil;
import eu.beltelix.myava.util.ContactUtil;
import eu.beltelix.myava.util.InfosConfigurationUtil;
import eu.beltelix.myava.util.ProjectUtil;
import eu.beltelix.myava.util.cache.ProjectCache;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TabPane.TabClosingPolicy;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;

public class MainLayoutController extends BorderPane implements
      Initializable {

   private final static Logger LOGGER = Logger.getLogger(MainLayoutController.class.getName());

   final Properties propsBauteilActive = new Properties();

   private ResourceBundleHelper resourceBundleHelper;
   private MainScene mainScene;

   @FXML
   protected SplitPane mainSplitPane;

   @FXML
   private Pane bottomNaviPane;

   @FXML
   protected ListView<Navigation> listViewAusschreibung;

   @FXML
   TitledPane titlePaneAusschreibung;

   final List<Cleanable> cleanables = new ArrayList<>();

   TitledPane prevTitlePane;
   /**
    * MIN_VALUE means no title pane has been remembered yet.
    */
   int prevTitlePaneIndex = Integer.MIN_VALUE;
   boolean prevAllTitlePanesNotExpanded = false;

   /**
    * Stored as tab user data to tell the Leistungsverzeichnis and Gruppen tabs apart.
    */
   protected enum AusschreibungTab {
      Leistungsverzeichnis, Gruppen
   }

   /**
    * Each value maps to exactly one import handler in switchToLeistungen.
    */
   public enum ImportTyp {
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
   };

   /**
    * Wraps the contact view in its own BorderPane. The tab's text property is handed to the
    * controller together with the contact.
    */
   BorderPane loadContact(ProjectContact pj, Tab t) throws IOException {

      BorderPane bp = new BorderPane();
      final FXMLLoader fxmlLoader = new FXMLLoader(Thread.currentThread().getContextClassLoader()
            .getResource("eu/beltelix/myava/contacts/Contact2Layout.fxml"),
            Contact2LayoutController.getResourceBundle());
      final Node node = (Node) fxmlLoader.load();
      Contact2LayoutController layoutController = ((Contact2LayoutController) fxmlLoader.getController());
      layoutController.updateData(pj, t.textProperty());
      bp.setCenter(node);
      return bp;
   }

   @FXML
   protected void handleNavAllgemeinPersonen() {
      try {
         // Without a scene nothing is loaded and the current view stays unchanged.
         if (mainScene == null) {
            return;
         }

         final ResourceBundle rb = Contact2LayoutController.getResourceBundle();

         final BorderPane bpA = getAllgemeinPane();

         final Project proj = mainScene.getProject();
         final List<ProjectContact> constacts = ProjectUtil.getProjectContacts(proj);

         // Copied so that adding the configured relations never changes the shared Constants list.
         final List<String> pRelations = new ArrayList<>(Constants.PERSONEN_RELATIONS);
         if (ConfigurationTask.configuration != null) {
            String p1 = InfosConfigurationUtil.getString(ConfigurationTask.configuration.getReportOptions(), 
                  "projPerson1");
            // A non-blank label in the report options adds this relation, so its tab appears even
            // when the project has no such contact.
            if((p1 != null && !p1.trim().isEmpty()) || pRelations.contains("projPerson1")) {
               pRelations.add("projPerson1");
            }
            String p2 = InfosConfigurationUtil.getString(ConfigurationTask.configuration.getReportOptions(),
                  "projPerson2");
            if((p2 != null && !p2.trim().isEmpty()) || pRelations.contains("projPerson2")) {
               pRelations.add("projPerson2");
            }
         }
         // Each relation without a contact gets a placeholder with an empty Contact, so every
         // relation gets a tab.
         for (final String p : pRelations) {
            if (!ContactUtil.containsRelation(constacts, p)) {

               final ProjectContact pc = new ProjectContact();
               pc.setRelation(p);

               final Contact contact = new Contact();
               pc.setContact(contact);

               constacts.add(pc);
            }
         }

         final TabPane tabPanePersonen = new TabPane();
         tabPanePersonen.setTabClosingPolicy(TabClosingPolicy.UNAVAILABLE);

         // Registered before any tab exists, so adding the first tab, which the TabPane selects,
         // already fires onAllgemeinPersonenTabChanged.
         tabPanePersonen.getSelectionModel().selectedItemProperty()
               .addListener((ChangeListener<Tab>) (ov, tOld, tNew) -> onAllgemeinPersonenTabChanged(ov, tOld, tNew));

         for (final ProjectContact pj : constacts) {
            final String key = ContactLayoutController.getResourceKeyForRelation(pj.getRelation());

            // The key itself is the fallback title. A key missing from the bundle throws, and then
            // the configured label is used for projPerson1 and projPerson2.
            String name = key;
            try {
               name = rb.getString(key);
            } catch (Exception e) {
               if( ConfigurationTask.configuration != null) {
                  if( "projPerson1".equals(key)) {
                     String p1 = InfosConfigurationUtil.getString(ConfigurationTask.configuration.getReportOptions(), 
                           "projPerson1");
                     if(p1 != null && !p1.trim().isEmpty()) {
                        name = p1;
                     }
                  }
                  if( "projPerson2".equals(key)) {
                     String p2 = InfosConfigurationUtil.getString(ConfigurationTask.configuration.getReportOptions(), 
                           "projPerson2");
                     if(p2 != null && !p2.trim().isEmpty()) {
                        name = p2;
                     }
                  }
               }
            }

            final Tab t = new Tab(name);
            t.setUserData(pj);

            tabPanePersonen.getTabs().add(t);
         }

         bpA.setCenter(tabPanePersonen);
         updatePane(bpA);
      } catch (Exception e) {
         // Errors are logged and shown in a dialog instead of reaching the FX event handler.
         LOGGER.warning(e.getMessage());
         DialogUtil.showAlertDialog(e, getOwner());
      }
   }

   @FXML
   protected void handleNavAllgemeinProjekteinstellungen() {

      try {
         if (mainScene == null) {
            return;
         }

         final BorderPane bpA = getAllgemeinPane();

         final TabPane tabPane = new TabPane();
         tabPane.setTabClosingPolicy(TabClosingPolicy.UNAVAILABLE);

         ResourceBundle resourceBundle = ResourceBundle
               .getBundle("eu/beltelix/myava/allgemein/ProjekteinstellungenLayout");
         FXMLLoader fxmlLoader = new FXMLLoader(Thread.currentThread().getContextClassLoader()
               .getResource("eu/beltelix/myava/allgemein/ProjekteinstellungenLayout.fxml"), resourceBundle);
         final Node node = (Node) fxmlLoader.load();
         ProjekteinstellungenLayoutController layoutController = ((ProjekteinstellungenLayoutController) fxmlLoader
               .getController());
         layoutController.updateData(mainScene.getProject());

         Tab tab = new Tab();
         tab.setText(resourceBundleHelper.getResourceString("nav.allgemein.projekteinstellungen"));
         tab.setContent(node);
         tabPane.getTabs().add(tab);

         ResourceBundle resourceBundle1 = ResourceBundle
               .getBundle("eu/beltelix/myava/allgemein/ProjektparameterLayout");
         FXMLLoader fxmlLoader1 = new FXMLLoader(Thread.currentThread().getContextClassLoader()
               .getResource("eu/beltelix/myava/allgemein/ProjektparameterLayout.fxml"), resourceBundle1);
         final Node node1 = (Node) fxmlLoader1.load();
         ProjektparameterLayoutController layoutController1 = ((ProjektparameterLayoutController) fxmlLoader1
               .getController());
         layoutController1.updateData(mainScene.getProject());

         Tab tab1 = new Tab();
         tab1.setText(resourceBundleHelper.getResourceString("nav.allgemein.projektparameter"));
         tab1.setContent(node1);
         tabPane.getTabs().add(tab1);

         bpA.setCenter(tabPane);

         updatePane(bpA);

      } catch (Exception e) {
         LOGGER.warning(e.getMessage());
         DialogUtil.showAlertDialog(e, getOwner());
      }
   }

   @FXML
   protected void handleNavAllgemeinMasseReferenz() {

      try {
         if (mainScene == null) {
            return;
         }

         final BorderPane bpA = getAllgemeinPane();

         final TabPane tabPane = new TabPane();
         tabPane.setTabClosingPolicy(TabClosingPolicy.UNAVAILABLE);

         ResourceBundle resourceBundle = ResourceBundle
               .getBundle("eu/beltelix/myava/MasseReferenzLayout");
         FXMLLoader fxmlLoader = new FXMLLoader(Thread.currentThread().getContextClassLoader()
               .getResource("eu/beltelix/myava/MasseReferenzLayout.fxml"), resourceBundle);
         final Node node = (Node) fxmlLoader.load();
         MasseReferenzLayoutController layoutController = ((MasseReferenzLayoutController) fxmlLoader
               .getController());
         layoutController.updateData(mainScene.getProject());

         Tab tab = new Tab();
         tab.setText("Masse-Referenz");
         tab.setContent(node);
         tabPane.getTabs().add(tab);

         bpA.setCenter(tabPane);

         updatePane(bpA);

      } catch (Exception e) {
         LOGGER.warning(e.getMessage());
         DialogUtil.showAlertDialog(e, getOwner());
      }
   }

   @FXML
   protected void handleNavAllgemeinGruppierung() {

      try {
         if (mainScene == null) {
            return;
         }
         final BorderPane bpA = getAllgemeinPane();

         ResourceBundle resourceBundle = ResourceBundle
               .getBundle("eu/beltelix/myava/allgemein/GruppierungLayout");
         FXMLLoader fxmlLoader = new FXMLLoader(Thread.currentThread().getContextClassLoader()
               .getResource("eu/beltelix/myava/allgemein/GruppierungLayout.fxml"), resourceBundle);
         final Node node = (Node) fxmlLoader.load();
         GruppierungLayoutController layoutController = ((GruppierungLayoutController) fxmlLoader.getController());
         layoutController.updateData(mainScene.getProject());

         bpA.setCenter(node);
         updatePane(bpA);

      } catch (Exception e) {
         LOGGER.warning(e.getMessage());
         DialogUtil.showAlertDialog(e, getOwner());
      }

   }

   @FXML
   protected void handleNavAusschreibungLeistungen() {

      try {
         LOGGER.info("Load Leistungen");
         switchToLeistungen(null);

      } catch (Exception e) {
         LOGGER.warning(e.getMessage());
         DialogUtil.showAlertDialog(e, getOwner());
      }
   }

   /**
    * A non-null importTyp first expands the Ausschreibung pane and selects the first navigation
    * entry, then runs that import on the new view. With null, only the view is shown.
    */
   void switchToLeistungen(final ImportTyp importTyp) throws Exception {
      // mainScene is not checked here. A null value throws, and the caller's catch reports it.
      final Project proj = mainScene.getProject();

      if(importTyp != null) {
         if(!titlePaneAusschreibung.isExpanded()) {
            titlePaneAusschreibung.setExpanded(true);
         }

         listViewAusschreibung.getSelectionModel().clearAndSelect(0);
      }

      // Resets the remembered title-pane state. MIN_VALUE marks no previous index.
      prevTitlePane = null;
      prevTitlePaneIndex = Integer.MIN_VALUE;
      prevAllTitlePanesNotExpanded = false;

      final BorderPane bpA = getAuschreibungPane();
      updatePane(bpA);

      final TabPane tabPane = new TabPane();
      tabPane.getStyleClass().add("contentAusschreibung");

      Tab tab = new Tab(resourceBundleHelper.getResourceString("nav.ausschreibung.leistungen.tab"));
      tab.setClosable(false);
      tabPane.getTabs().add(tab);

      final ResourceBundle resourceBundle = LeistungLayout3Controller.getResourceBundle();

      final FXMLLoader fxmlLoader = new FXMLLoader(Thread.currentThread().getContextClassLoader()
            .getResource("eu/beltelix/myava/ausschreibung/LeistungLayout3.fxml"), resourceBundle);
      Node node = (Node) fxmlLoader.load();
      LeistungLayout3Controller layoutController = ((LeistungLayout3Controller) fxmlLoader.getController());
      layoutController.updateData(proj, mainScene.getProjectFile(), proj.getLeistung(), 
            getPropertiesTable(proj.getInformation()));
      layoutController.setOwner(getOwner());
      layoutController.setOwnerParent(bpA);
      // Each call adds one more controller. Entries are never removed in this class.
      cleanables.add(layoutController);

      tab.setContent(node);

      bpA.setCenter(tabPane);

      clearStyle();
      mainSplitPane.getStyleClass().add("dividerAusschreibung");
      bottomNaviPane.getStyleClass().add("dividerAusschreibung");

      // The import runs only after the controller has its data, owner and parent, and its node is
      // in the scene tree.
      if(importTyp != null) {
         // There is no default branch. An ImportTyp without a case shows the view and imports
         // nothing.
         switch (importTyp) {
            case AVAX: {
               layoutController.handleImportAvax();
               break;
            }
            case AVAX_PDF: {
               layoutController.handleImportAvaxPDF();
               break;
            }
            case LV_2017: {
               layoutController.handleImportLV();
               break;
            }
            case ARCHITEXT: {
               layoutController.handleImportArchitext();
               break;
            }
            case KOSTEN32: {
               layoutController.handleImportKosten32();
               break;
            }
            case XML_SIX: {
               layoutController.handleImportXMLSIX();
               break;
            }
            case XML_PWE: {
               layoutController.handleImportXMLPwe();
               break;
            }
            case OENORM: {
               layoutController.handleImportOenorm();
               break;
            }
            case GAEB32X81: {
               layoutController.handleImportGaeb32x81();
               break;
            }
            case GAEB32X82: {
               layoutController.handleImportGaeb32x82();
               break;
            }
            case EXCEL_LEISTUNGEN: {
               layoutController.handleImportExcelLeistungen();
               break;
            }
            case EXCEL_MASSEN: {
               layoutController.handleImportExcelMassen();
               break;
            }
            case EXCEL_PRIMUS: {
               layoutController.handleImportExcelPriMus();
               break;
            }
            case ANLAGE_C1: {
               layoutController.handleImportAnlageC1();
               break;
            }
            case XCA: {
               layoutController.handleImportXCA();
               break;
            }
            case ARCHVISION: {
               layoutController.handleImportArchVision();
               break;
            }
         }
      }
   }

   @FXML
   protected void handleNavAusschreibungBauteile() {

      try {
         final Project proj = mainScene.getProject();

         LOGGER.info("Load Bauteile");

         final BorderPane bpA = getAuschreibungPane();

         final ResourceBundle resourceBundle = ResourceBundle
               .getBundle("eu/beltelix/myava/ausschreibung/BauteileLayout");
         FXMLLoader loader = new FXMLLoader(Thread.currentThread().getContextClassLoader()
               .getResource("eu/beltelix/myava/ausschreibung/BauteileLayout.fxml"), resourceBundle);
         final Node node = (Node) loader.load();
         BauteileLayoutController blc = ((BauteileLayoutController) loader.getController());
         cleanables.add(blc);

         // The Bauteile view is opened with at least one Bauteil. An empty project gets "Bauteil
         // 1" added before updateData sees it.
         if (proj.getBauteil().isEmpty()) {
            BauteilUtil.createAndAddBauteil(proj, "Bauteil 1");
         }

         blc.setOwner(getOwner());
         blc.setOwnerParent(bpA);
         // The same Properties instance is passed on every visit, so its entries outlive the view.
         blc.updateData(proj, mainScene.getProjectFile(), propsBauteilActive, getPropertiesTable(proj.getInformation()));

         bpA.setCenter(node);

         updatePane(bpA);

      } catch (Exception e) {
         LOGGER.warning(e.getMessage());
         DialogUtil.showAlertDialog(e, getOwner());
      }
   }

   @FXML
   protected void handleNavAusschreibungZusammenfassung() {

      try {
         LOGGER.info("Load Zusammenfassung Leistungen & Bauteile");

         final BorderPane bpA = getAuschreibungPane();

         final TabPane tabPane = new TabPane();
         // The pane is placed and shown before its tabs are filled. Failures after this point
         // leave a partly filled view.
         bpA.setCenter(tabPane);
         tabPane.setTabClosingPolicy(TabClosingPolicy.UNAVAILABLE);
         tabPane.getStyleClass().add("contentAusschreibung");
         updatePane(bpA);

         // Built once from the current project. The summary tab, the filter pane, the warning and
         // the tab listener all share it.
         final ProjectCache projectCache = new ProjectCache(mainScene.getProject());

         final Tab t = new Tab(resourceBundleHelper.getResourceString("nav.ausschreibung.zusammenfassung.tab"));
         tabPane.getTabs().add(t);

         final BorderPane bpFilter = getAuschreibungPane();
         t.setContent(bpFilter);

         final ResourceBundle resourceBundle = LeistungLayout3Controller.getResourceBundle();

         final FXMLLoader fxmlLoader = new FXMLLoader(Thread.currentThread().getContextClassLoader()
               .getResource("eu/beltelix/myava/ausschreibung/LeistungLayout3.fxml"), resourceBundle);
         final Node node = (Node) fxmlLoader.load();
         final LeistungLayout3Controller controllerLeistungenBauteile = (LeistungLayout3Controller) fxmlLoader
               .getController();
         // The summary view is read-only.
         controllerLeistungenBauteile.setViewOnly(true);
         controllerLeistungenBauteile.setOwner(getOwner());
         controllerLeistungenBauteile.updateData(mainScene.getProject(), mainScene.getProjectFile(),
               projectCache.getLeistungenAllSorted(), getPropertiesTable(mainScene.getProject().getInformation()));
         cleanables.add(controllerLeistungenBauteile);

         bpFilter.setCenter(node);

         final ResourceBundle resourceBundleAusschreibung = ResourceBundle
               .getBundle("eu/beltelix/myava/ausschreibung/AusschreibungPaneLayout");
         final ResourceBundle resourceBundleAbstract = ResourceBundle
               .getBundle("eu/beltelix/myava/AbstractPaneLayout");

         // Combined so the FXML can resolve keys from both bundles.
         final CombinedResourceBundle combinedResourceBundle = new CombinedResourceBundle(
               Arrays.asList(resourceBundleAusschreibung, resourceBundleAbstract));

         final FXMLLoader fxmlLoaderX = new FXMLLoader(Thread.currentThread().getContextClassLoader()
               .getResource("eu/beltelix/myava/ausschreibung/AusschreibungPaneLayout.fxml"),
               combinedResourceBundle);
         fxmlLoaderX.load();
         final AusschreibungPaneLayoutController layoutControllerFilterButtons = ((AusschreibungPaneLayoutController) fxmlLoaderX
               .getController());

         // call() reads input, which must be set through setInput first. A null input ends in a
         // NullPointerException, which is not caught here.
         final FilterCallback<Project> cb = new FilterCallback<Project>() {
            public Void call() {
               layoutControllerFilterButtons.updateData(this.input, mainScene.getProjectFile());
               // A fresh cache is built from the filtered project. The warning and the tab
               // listener keep using the original projectCache built from the unfiltered project.
               final ProjectCache projectCacheCopy = new ProjectCache(this.input);
               controllerLeistungenBauteile.updateData(this.input, mainScene.getProjectFile(),
                     projectCacheCopy.getLeistungenAllSorted(), getPropertiesTable(this.input.getInformation()));
               controllerLeistungenBauteile.updateFilter();
               return null;
            }
         };

         bpFilter.setTop(getFilterPane(projectCache, layoutControllerFilterButtons, cb, false));

         // Deferred onto the FX queue, so it runs only after this handler has returned. If the
         // totals differ, setTop replaces the filter pane installed above with the warning label.
         Platform.runLater(() -> {
            final BigDecimal bdSum = projectCache.getSumAllMergedSorted();
            final BigDecimal bdGesamt = controllerLeistungenBauteile.getLeistungRoot().getBetrag();

            // compareTo ignores scale, so 1000.0 and 1000.00 count as equal and raise no warning.
            // If either total is null, no warning is shown.
            if (bdSum != null && bdGesamt != null && ((bdGesamt.compareTo(bdSum) != 0))) {

               final Label labelWarning = new Label();

               labelWarning.setStyle("-fx-background-color: RGB(255,255,0, 0.1); -fx-padding: 5 5 5 5;");

               // The sign follows the summary. A sum of 1000.05 against an LV total of 1000.00
               // gives 0.05, and the reverse gives -0.05.
               final BigDecimal roundingIssue = bdSum.subtract(bdGesamt);

               String sIssues;
               Locale locale = LanguageResourceBundle.getLocalee();
               // With any precision other than PRECISION_2, the text names the rounding adjustment
               // as a possible cause. Otherwise it only points to the consistency check.
               if(projectCache.getMassenAmountPrecision() != ProjectCache.Precision.PRECISION_2) {
                  // Only Locale.ITALY gets Italian text; every other locale gets German.
                  if(locale == Locale.ITALY) {
                     sIssues = "\nQuesto può essere dovuto all'aggiustamento dell'arrotondamento. Tuttavia, si raccomanda di effettuare anche il controllo di consistenza!";
                  } else {
                     sIssues = "\nDieser kann dem gewählten Rundungsausleich geschuldet sein. Es wird jedoch empfohlen auch die Konsistenzprüfung durchzuführen!";
                  }
               } else {
                  if(locale == Locale.ITALY) {
                     sIssues = "\nSi raccomanda di risolvere il problema con l'aiuto del controllo di consistenza!";
                  } else {
                     sIssues = "\nEs wird empfohlen das Problem mit Hilfe der Konsistenzprüfung zu lösen!";
                  }
               }

               labelWarning.setText((locale == Locale.ITALY ? "Attenzione errore di " : "Achtung Fehler gegenüber Leistungsverzeichnis von ") + NumberToFormat.format2(roundingIssue) + " €." + sIssues);

               bpFilter.setTop(labelWarning);
            }
         });

         // Registered after t was added, so the automatic selection of the first tab does not
         // reach the listener. Only later switches to t1 or t2 call onAusschreibungTabChanged.
         tabPane.getSelectionModel().selectedItemProperty()
               .addListener((ChangeListener<Tab>) (ov, tOld, tNew) -> onAusschreibungTabChanged(projectCache, ov, tOld, tNew));

         final Tab t1 = new Tab(resourceBundleHelper.getResourceString("nav.ausschreibung.leistungsverzeichnis"));
         tabPane.getTabs().add(t1);
         t1.setUserData(AusschreibungTab.Leistungsverzeichnis);

         final Tab t2 = new Tab(resourceBundleHelper.getResourceString("nav.ausschreibung.gruppen"));
         tabPane.getTabs().add(t2);
         t2.setUserData(AusschreibungTab.Gruppen);

      } catch (Exception e) {
         LOGGER.warning(e.getMessage());
         DialogUtil.showAlertDialog(e, getOwner());
      }
   }

   /**
    * A Callable whose result is always null. input is set through setInput and read inside call.
    */
   public static abstract class FilterCallback<T> implements Callable<Void> {
      T input;

      void setInput(T input) {
         this.input = input;
      }

      @Override
      abstract public Void call();
   }

}
