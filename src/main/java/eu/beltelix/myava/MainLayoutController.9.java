package eu.beltelix.myava;

import eu.beltelix.myava.abrechnung.AbrechnungDokumenteLayoutController;
import eu.beltelix.myava.abrechnung.AbrechnungPaneLayoutController;
import eu.beltelix.myava.abrechnung.BaufortschritteLayoutController;
import eu.beltelix.myava.abrechnung.MassbuchLayoutController;
import eu.beltelix.myava.abrechnung.PreisrevisionenLayoutController;
import eu.beltelix.myava.abrechnung.RegiearbeitenLayoutController;
import eu.beltelix.myava.javafx.Cleanable;
import eu.beltelix.myava.project._2017.Baufortschritt;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.resource.CombinedResourceBundle;
import eu.beltelix.myava.resource.ResourceBundleHelper;
import eu.beltelix.myava.serdes.ProjectSerDes;
import eu.beltelix.myava.util.BaufortschrittUtil;
import eu.beltelix.myava.util.ProjectUtil;
import eu.beltelix.myava.util.RegielisteUtil;
import eu.beltelix.myava.util.cache.ProjectCache;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.logging.Logger;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;

/**
 * Each navigation handler loads an FXML view with its resource bundle, hands the project data to
 * the view's controller and shows the view in the Abrechnung pane. Any exception is logged and
 * shown in a dialog instead of being thrown.
 */
public class MainLayoutController extends BorderPane implements Initializable {

    private final static Logger LOGGER = Logger.getLogger(MainLayoutController.class.getName());
    private File fileChooserFile = null;
    private ResourceBundleHelper resourceBundleHelper;
    private MainScene mainScene;
    /**
     * Only the Massbuch and Preisrevisionen controllers are collected here. Controllers from other
     * views are never added.
     */
    final List<Cleanable> cleanables = new ArrayList<>();

    @FXML
    protected void handleNavAbrechnungMasseneingabe() {
        try {
            BorderPane bpA = getAbrechnungPane();
            TabPane tabPane = new TabPane();
            tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
            Tab tab = new Tab(resourceBundleHelper.getResourceString("nav.abrechnung.masseneingabe"));
            tabPane.getTabs().add(tab);
            // The tab pane is placed before loading. If loading fails, the catch below logs the
            // error and shows a dialog, but the empty tab stays on screen.
            bpA.setCenter(tabPane);

            Project proj = mainScene.getProject();
            ProjectCache projectCache = new ProjectCache(proj);
            BorderPane bp = new BorderPane();

            //The loading of the FXML with resource bundle
            ResourceBundle resourceBundle = MassbuchLayoutController.getResourceBundle();
            FXMLLoader fxmlLoader = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/abrechnung/MassbuchLayout.fxml"), resourceBundle);
            Node node = fxmlLoader.load();
            MassbuchLayoutController controller = fxmlLoader.getController();
            controller.setOwner(getOwner());
            boolean endstand = false;
            // An empty Baufortschritt list leaves endstand false and sets no info text. Otherwise
            // only the last entry decides.
            if (!projectCache.getAbrechnung().getBaufortschritt().isEmpty()) {
                //Obtain Baufortschritt and check for Endstand
                final Baufortschritt bfLast = projectCache.getAbrechnung().getBaufortschritt().getLast();
                if (bfLast.isEndstand()) {
                    endstand = true;
                    controller.setInfo(resourceBundleHelper.getResourceString("phaseAbrechnungEndstand"));
                }
            }
            controller.updateData(projectCache, getPropertiesTable(projectCache.getProject().
                            getInformation()), endstand);
            cleanables.add(controller);

            bp.setCenter(node);

            tab.setContent(bp);
            updatePane(bpA);
        }
        catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    @FXML
    protected void handleNavAbrechnungRegiearbeiten() {
        try {
            BorderPane bpA = getAbrechnungPane();
            Project proj = mainScene.getProject();

            //The loading of the FXML with resource bundle
            LOGGER.info("Load Regiearbeiten");
            ResourceBundle resourceBundle = ResourceBundle.getBundle("eu/beltelix/myava/abrechnung/RegiearbeitenLayout");
            FXMLLoader loader = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/abrechnung/RegiearbeitenLayout.fxml"), resourceBundle);
            Node node = loader.load();
            RegiearbeitenLayoutController blc = loader.getController();
            Project.Abrechnung abrechnung = ProjectUtil.getAbrechnung(proj);
            // A project without a Regieliste gets one created before the controller receives the
            // data.
            if (abrechnung.getRegieliste().isEmpty()) {
                RegielisteUtil.createAndAddRegieliste(proj);
            }
            blc.setOwner(getOwner());
            blc.setOwnerParent(bpA);
            blc.updateData(proj, getPropertiesTable(proj.getInformation()));
            bpA.setCenter(node);
            updatePane(bpA);
        }
        catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    @FXML
    protected void handleNavAbrechnungBaufortschritt() {
        try {
            BorderPane bpA = getAbrechnungPane();

            //The loading of the FXML with resource bundle
            ResourceBundle resourceBundle = ResourceBundle.getBundle("eu/beltelix/myava/abrechnung/BaufortschritteLayout");
            FXMLLoader fxmlLoader = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/abrechnung/BaufortschritteLayout.fxml"), resourceBundle);
            Node node = fxmlLoader.load();
            BaufortschritteLayoutController layoutController = fxmlLoader.getController();
            ProjectCache projectCache = new ProjectCache(mainScene.getProject());
            layoutController.updateData(projectCache);

            bpA.setCenter(node);
            updatePane(bpA);
        }
        catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    /**
     * This is called to set the content of a Buchhaltungsregister tab.
     *
     * @param tab          the tab
     * @param projectCache the existing project cache
     * @param bfId         the chosen id: a negative value is "Baufortschritt offen", null is "Baufortschritt gesamt"
     * @return the new project cache
     * @throws IOException
     */
    private ProjectCache setBaufortschrittContent(Tab tab, final ProjectCache projectCache, final Integer bfId) throws IOException {
        // A null bfId copies the whole project ("gesamt"), a negative one builds the open state by
        // passing no Baufortschritt, and any other value is an index into the Baufortschritt list,
        // so it must lie between 0 and size - 1.
        Project projCopy;
        if (bfId == null) {
            projCopy = ProjectSerDes.deepCopyJAXB(projectCache.getProject());
        } else {
            if (bfId < 0) {
                projCopy = BaufortschrittUtil.getProjectCopyForBaufortschritt(projectCache, null, false);
            } else {
                Baufortschritt bf = projectCache.getAbrechnung().getBaufortschritt().get(bfId);
                projCopy = BaufortschrittUtil.getProjectCopyForBaufortschritt(projectCache, bf, false);
            }
        }
        // The Massbuch in this tab works on projCopy, not on the project held by projectCache, and
        // the copy's cache is returned to the caller.
        ProjectCache projectCacheCopy = new ProjectCache(projCopy);

        BorderPane bp = new BorderPane();
        //The loading of the FXML with resource bundle
        ResourceBundle resourceBundle = MassbuchLayoutController.getResourceBundle();
        FXMLLoader fxmlLoader = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/abrechnung/MassbuchLayout.fxml"), resourceBundle);
        Node node = fxmlLoader.load();
        MassbuchLayoutController controller = fxmlLoader.getController();
        controller.setOwner(getOwner());
        controller.updateData(projectCacheCopy, getPropertiesTable(projectCacheCopy.getProject().getInformation()), true);
        cleanables.add(controller);

        bp.setCenter(node);
        // The filter pane is only shown for the "gesamt" view. Per-Baufortschritt and open tabs
        // show the Massbuch without filters.
        if (bfId == null) {
            ResourceBundle resourceBundleAbrechnung = ResourceBundle.getBundle("eu/beltelix/myava/abrechnung/AbrechnungPaneLayout");
            ResourceBundle resourceBundleAbstract = ResourceBundle.getBundle("eu/beltelix/myava/AbstractPaneLayout");
            CombinedResourceBundle combinedResourceBundle = new CombinedResourceBundle(Arrays.asList(resourceBundleAbrechnung, resourceBundleAbstract));
            FXMLLoader fxmlLoaderX = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/abrechnung/AbrechnungPaneLayout.fxml"), combinedResourceBundle);
            fxmlLoaderX.load();
            AbrechnungPaneLayoutController layoutControllerFilterButtons = fxmlLoaderX.getController();

            // Each filter run refreshes both the filter buttons and the Massbuch from the filtered
            // project in input.
            FilterCallback<Project> cb = new FilterCallback<Project>() {

                @Override
                public Void call() {
                    layoutControllerFilterButtons.updateData(input, mainScene.getProjectFile());
                    controller.updateData(new ProjectCache(input), getPropertiesTable(input.getInformation()), true);
                    return null;
                }
            };
            bp.setTop(getFilterPane(projectCacheCopy, layoutControllerFilterButtons, cb, true));
        }
        tab.setContent(bp);
        return projectCacheCopy;
    }

    /**
     * This handles the navigation to the Buchhaltungsregister.
     */
    protected void handleNavAbrechnungBuchhaltungsregister() {
        try {
            BorderPane bpA = getAbrechnungPane();
            TabPane tabPane = new TabPane();
            tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
            bpA.setCenter(tabPane);

            Project proj = mainScene.getProject();
            final ProjectCache projectCache = new ProjectCache(proj);
            Project.Abrechnung abrechnung = projectCache.getAbrechnung();
            // This adds a fresh Baufortschritt to the abrechnung held by the cache when there is
            // none, so at least one numbered tab always exists.
            if (abrechnung.getBaufortschritt().isEmpty()) {
                abrechnung.getBaufortschritt().add(BaufortschrittUtil.createBaufortschritt());
            }
            Tab lastTab = null;
            for (int i = 0; i < abrechnung.getBaufortschritt().size(); i++) {
                // Labels count from 1 while the user data holds the 0-based list index. For three
                // entries the tabs read "1.", "2.", "3." and carry 0, 1, 2, which
                // setBaufortschrittContent later uses with get(bfId).
                Integer bdId = i + 1;
                Tab tab = new Tab(bdId + ". " + resourceBundleHelper.getResourceString("nav.abrechnung.buchhaltungsregister.tab.baufortschritt"));
                tab.setUserData(i);
                tabPane.getTabs().add(tab);
                lastTab = tab;
            }
            // -1 is the marker for the "offen" tab. Its content is built now, because only the
            // resulting copy shows whether any Leistungen are still open.
            int bdId = -1;
            Tab tab = new Tab(resourceBundleHelper.getResourceString("nav.abrechnung.buchhaltungsregister.tab.baufortschrittOffen"));
            final ProjectCache projectCacheCopy = setBaufortschrittContent(tab, projectCache, bdId);
            // The open tab is added only when the copy has Leistungen left. It then replaces the
            // last numbered tab as the one selected first.
            if (!projectCacheCopy.getLeistungenAllSortedAbrechnung().isEmpty()) {
                tab.setUserData(bdId);
                tabPane.getTabs().add(tab);
                lastTab = tab;
            }

            // The "gesamt" tab carries null as user data, which selects the full deep copy. It is
            // never lastTab, so it is not selected on entry.
            if (!abrechnung.getMassbuch().isEmpty()) {
                Tab tab1 = new Tab(resourceBundleHelper.getResourceString("nav.abrechnung.buchhaltungsregister.tab.baufortschrittGesamt"));
                tab1.setUserData(null);
                tabPane.getTabs().add(tab1);
            }
            // The listener is registered before select(lastTab), so the initial selection also
            // reaches it.
            tabPane.getSelectionModel().selectedItemProperty().addListener((ov, tOld, tNew) ->
                    _lambda$handleNavAbrechnungBuchhaltungsregister$48(projectCache, ov, tOld, tNew));
            tabPane.getSelectionModel().select(lastTab);

            // Only a tab without content is filled here. The open tab already got its content
            // above and is not built twice.
            if (lastTab != null) {
                if (lastTab.getContent() == null) {
                    setBaufortschrittContent(lastTab, projectCache, (Integer)lastTab.getUserData());
                }
            }

            updatePane(bpA);
        }
        catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    /**
     * This handles the navigation to the Analysis.
     */
    protected void handleNavAbrechnungAnalyse() {
        try {
            BorderPane bpA = getAbrechnungPane();
            TabPane tabPane = new TabPane();
            tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
            bpA.setCenter(tabPane);

            //The loading of the FXML with resource bundle
            ResourceBundle resourceBundle = ResourceBundle.getBundle("eu/beltelix/myava/AnalyseLayout");
            FXMLLoader fxmlLoader = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/AnalyseLayout.fxml"), resourceBundle);
            Node node = fxmlLoader.load();
            AnalyseLayoutController layoutController = fxmlLoader.getController();

            // The analysis is fed with the Abrechnung exported as an Ausschreibung project, not
            // with the project itself.
            final Project projAbrechnung = ProjectUtil.getExportAbrechnungAlsAusschreibung(mainScene.getProject());
            layoutController.updateDataForProject(new ProjectCache(projAbrechnung), true);

            Tab tab = new Tab();
            tab.setText(resourceBundleHelper.getResourceString("nav.ausschreibung.analyse.tabPreisanalyse"));
            tab.setContent(node);
            tabPane.getTabs().add(tab);

            updatePane(bpA);
        }
        catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    /**
     * This handles the navigation to the Abrechnung documents.
     */
    protected void handleNavAbrechnungDokumente() {
        try {
            BorderPane bpA = getAbrechnungPane();

            //The loading of the FXML with resource bundle
            ResourceBundle resourceBundle = ResourceBundle.getBundle("eu/beltelix/myava/abrechnung/AbrechnungDokumenteLayout");
            FXMLLoader fxmlLoader = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/abrechnung/AbrechnungDokumenteLayout.fxml"), resourceBundle);
            Node node = fxmlLoader.load();
            AbrechnungDokumenteLayoutController layoutController = fxmlLoader.getController();
            // fileChooserFile starts as null and is passed on unchanged.
            layoutController.updateData(mainScene.getProject(), fileChooserFile);

            bpA.setCenter(node);
            updatePane(bpA);
        }
        catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    /**
     * This handles the navigation to the Abrechnung price revisions.
     */
    @FXML
    protected void handleNavAbrechnungPreisrevision() {
        try {
            BorderPane bpA = getAbrechnungPane();
            Project proj = mainScene.getProject();

            //The loading of the FXML with resource bundle
            ResourceBundle resourceBundle = ResourceBundle.getBundle("eu/beltelix/myava/abrechnung/PreisrevisionenLayout");
            FXMLLoader fxmlLoader = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/abrechnung/PreisrevisionenLayout.fxml"), resourceBundle);
            Node node = fxmlLoader.load();
            PreisrevisionenLayoutController layoutController = fxmlLoader.getController();
            layoutController.setOwner(getOwner());
            layoutController.updateData(new ProjectCache(proj));
            cleanables.add(layoutController);

            bpA.setCenter(node);

            updatePane(bpA);
        }
        catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    /**
     * This handles the navigation to the Gruppen.
     */
    protected void handleNavAbrechnungGruppen() {
        try {
            BorderPane bpA = getAbrechnungPane();
            ProjectCache projectCache = new ProjectCache(mainScene.getProject());
            // This is the same rule as in the Buchhaltungsregister: an empty list gets one new
            // Baufortschritt, so there is at least one tab.
            if (projectCache.getAbrechnung().getBaufortschritt().isEmpty()) {
                projectCache.getAbrechnung().getBaufortschritt().add(BaufortschrittUtil.createBaufortschritt());
            }

            TabPane tabPane = new TabPane();
            bpA.setCenter(tabPane);
            tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
            updatePane(bpA);
            tabPane.setSide(Side.BOTTOM);

            // The listener is added before the tabs, so adding the first tab, which selects it,
            // already reaches the listener.
            tabPane.getSelectionModel().selectedItemProperty().addListener((ov, tOld, tNew) ->
                    _lambda$handleNavAbrechnungGruppen$49(projectCache, ov, tOld, tNew));

            for (int i = 0; i < projectCache.getAbrechnung().getBaufortschritt().size(); i++) {
                Baufortschritt bf = projectCache.getAbrechnung().getBaufortschritt().get(i);
                // Unlike the Buchhaltungsregister, the label number comes from
                // getBaufortschrittId, and the user data is the Baufortschritt object itself, not
                // its index.
                Integer bdId = BaufortschrittUtil.getBaufortschrittId(projectCache.getAbrechnung(), bf);
                Tab tab = new Tab(bdId + ". " + resourceBundleHelper.getResourceString("nav.abrechnung.buchhaltungsregister.tab.baufortschritt"));
                tab.setUserData(bf);
                tabPane.getTabs().add(tab);
            }

            updatePane(bpA);
        }
        catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    /**
     * This is a callback for filter panes. call() reads input, so setInput must run before each
     * call.
     */
    public abstract static class FilterCallback<T> implements Callable<Void> {
        T input;

        void setInput(T input) {
            this.input = input;
        }

        @Override
        public abstract Void call();
    }
}
