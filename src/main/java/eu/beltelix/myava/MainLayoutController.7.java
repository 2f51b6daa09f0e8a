package eu.beltelix.myava;

import eu.beltelix.myava.angebot.AngeboteLayoutController;
import eu.beltelix.myava.angebot.AngebotsverfahrenLayoutController;
import eu.beltelix.myava.ausschreibung.LeistungsverzeichnisGruppenLayoutController;
import eu.beltelix.myava.ausschreibung.LohnkostenanteilLayoutController;
import eu.beltelix.myava.ausschreibung.ProjektkostenLayoutController;
import eu.beltelix.myava.ausschreibung.VertragsbedingungenLayoutController;
import eu.beltelix.myava.beans.LeistungsverzeichnisGruppe;
import eu.beltelix.myava.javafx.Cleanable;
import eu.beltelix.myava.project._2017.Angebot;
import eu.beltelix.myava.project._2017.Bauteil;
import eu.beltelix.myava.project._2017.Gruppe;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.resource.ResourceBundleHelper;
import eu.beltelix.myava.serdes.ProjectSerDes;
import eu.beltelix.myava.util.AngebotUtil;
import eu.beltelix.myava.util.LeistungPositionUtil;
import eu.beltelix.myava.util.ProjectUtil;
import eu.beltelix.myava.util.cache.ProjectCache;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;

/**
 * Root pane of the main window. Each navigation handler loads an FXML view with the resource
 * bundle of the same base name and gives it the current project. It then places the view in the
 * Ausschreibung or Angebot pane and calls updatePane. Any failure is logged and shown as an alert
 * dialog rather than thrown.
 */
public class MainLayoutController extends BorderPane implements Initializable {

    private static final Logger LOGGER = Logger.getLogger(MainLayoutController.class.getName());

    private ResourceBundleHelper resourceBundleHelper;

    private MainScene mainScene;

    private File fileChooserFile = null;

    @FXML
    protected void handleNavAusschreibungProjektkosten() {
        try {
            BorderPane bpA = getAuschreibungPane();

            ResourceBundle resourceBundle = ResourceBundle.getBundle("eu/beltelix/myava/ausschreibung/ProjektkostenLayout");
            FXMLLoader fxmlLoader = new FXMLLoader(
                    Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/ausschreibung/ProjektkostenLayout.fxml"),
                    resourceBundle);

            Node node = (Node) fxmlLoader.load();

            ProjektkostenLayoutController layoutController = (ProjektkostenLayoutController) fxmlLoader.getController();
            layoutController.updateData(mainScene.getProject());
            // The new view replaces the center only after the FXML load and updateData have
            // succeeded. Otherwise the previous content stays.
            bpA.setCenter(node);

            updatePane(bpA);
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    @FXML
    protected void handleNavAngebotAngebotsverfahren() {
        try {
            BorderPane bpA = getAngebotPane();
            Project proj = mainScene.getProject();

            TabPane tabPane = new TabPane();
            // The tabs are fixed navigation targets, so closing them is disabled.
            tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
            tabPane.getStyleClass().add("contentAngebot");

            ResourceBundle resourceBundle = ResourceBundle.getBundle("eu/beltelix/myava/angebot/AngebotsverfahrenLayout");
            FXMLLoader fxmlLoader = new FXMLLoader(
                    Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/angebot/AngebotsverfahrenLayout.fxml"),
                    resourceBundle);

            Node node = (Node) fxmlLoader.load();

            AngebotsverfahrenLayoutController layoutController = (AngebotsverfahrenLayoutController) fxmlLoader.getController();
            layoutController.updateData(proj);

            Tab tab = new Tab();
            tab.setText(resourceBundleHelper.getResourceString("nav.angebot.angebotsverfahren"));
            tab.setContent(node);
            tabPane.getTabs().add(tab);

            // The tab pane is placed only after the view has loaded, so a failure leaves the
            // previous center.
            bpA.setCenter(tabPane);

            updatePane(bpA);
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    @FXML
    protected void handleNavAngebotEingeben() {
        try {
            BorderPane bpA = getAngebotPane();

            Project proj = mainScene.getProject();

            ResourceBundle resourceBundle = ResourceBundle.getBundle("eu/beltelix/myava/angebot/AngeboteLayout");
            FXMLLoader fxmlLoader = new FXMLLoader(
                    Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/angebot/AngeboteLayout.fxml"),
                    resourceBundle);

            Node node = (Node) fxmlLoader.load();

            AngeboteLayoutController layoutController = (AngeboteLayoutController) fxmlLoader.getController();
            // The owner is set before updateData, so the controller has its window before it
            // receives the data.
            layoutController.setOwner(getOwner());

            // fileChooserFile starts as null.
            layoutController.updateData(proj, fileChooserFile, getPropertiesTable(proj.getInformation()));
            // The controller is registered only after updateData succeeded. A failed load does not
            // add it.
            cleanables.add(layoutController);

            bpA.setCenter(node);

            updatePane(bpA);
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    @FXML
    protected void handleNavAngebotAnalyse() {
        try {
            BorderPane bpA = getAngebotPane();

            TabPane tabPane = new TabPane();
            tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
            // The empty tab pane is placed before any tab is built. If loading fails later, the
            // pane keeps what was added up to that point.
            bpA.setCenter(tabPane);

            Project proj = mainScene.getProject();

            // A single cache is shared by every Angebot tab and by the selection listener.
            ProjectCache projectCache = new ProjectCache(proj);
            Tab firstTab = null;

            // Called before the Angebot list is read, so the tab loop works on the list as it
            // stands after this call.
            AngebotUtil.makeSureAngebotExists(proj);

            if (!proj.getAngebot().isEmpty()) {
                for (int i = 0; i < proj.getAngebot().size(); i++) {
                    final Angebot angebot = proj.getAngebot().get(i);

                    Tab tabAngebot = new Tab(angebot.getName() + " (" + resourceBundleHelper.getResourceString("nav.angebot.analyse.tabPreisanalyse") + ")");
                    // The user data is the index into proj.getAngebot(); loadAngebotAnalyse
                    // resolves it again against the cache's project.
                    tabAngebot.setUserData(i);
                    if (firstTab == null) {
                        firstTab = tabAngebot;
                    }
                    tabPane.getTabs().add(tabAngebot);
                }
            }

            // The listener is registered before the first tab is selected, so that selection
            // already reaches it.
            tabPane.getSelectionModel().selectedItemProperty().addListener((ov, tOld, tNew) -> {
                _lambda$handleNavAngebotAnalyse$44(projectCache, ov, tOld, tNew);
            });

            tabPane.getSelectionModel().select(firstTab);

            // Loads the first tab directly if it still has no content after being selected. With
            // no Angebot, firstTab stays null and nothing is loaded.
            if (firstTab != null && firstTab.getContent() == null) {
                loadAngebotAnalyse((int) firstTab.getUserData(), firstTab, projectCache);
            }

            updatePane(bpA);
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    /**
     * Loads the price analysis of the Angebot at index i into tabAngebot. An index outside the
     * Angebot list leaves the tab unchanged without an error.
     */
    void loadAngebotAnalyse(int i, Tab tabAngebot, ProjectCache projectCache) throws IOException {
        if (i >= 0 && i < projectCache.getProject().getAngebot().size()) {
            Angebot angebot = projectCache.getProject().getAngebot().get(i);

            ResourceBundle resourceBundle = ResourceBundle.getBundle("eu/beltelix/myava/AnalyseLayout");
            FXMLLoader fxmlLoader = new FXMLLoader(
                    Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/AnalyseLayout.fxml"),
                    resourceBundle);

            Node node = (Node) fxmlLoader.load();

            AnalyseLayoutController layoutController = (AnalyseLayoutController) fxmlLoader.getController();

            layoutController.updateDataForAngebot(projectCache, angebot);
            tabAngebot.setContent(node);
        }
    }

    /**
     * Builds the group tabs on tabPane. Only the first tab is loaded right away; every other tab
     * holds a Task in its user data. bdFaktorOhneSicherheit is passed unchanged to every group
     * controller.
     */
    protected void showGruppen(ProjectCache projectCache, TabPane tabPane, BigDecimal bdFaktorOhneSicherheit, boolean showBauteile) {
        Tab t = new Tab(resourceBundleHelper.getResourceString("nav.ausschreibung.gruppen.tab.arbeitskategorie"));
        tabPane.getTabs().add(t);

        // The first tab is not given a task. It is loaded on the FX application thread after
        // showGruppen has returned and the tabs have been added.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                try {
                    BorderPane bp = new BorderPane();

                    ResourceBundle resourceBundle = ResourceBundle.getBundle("eu/beltelix/myava/ausschreibung/LeistungsverzeichnisGruppenLayout");
                    FXMLLoader fxmlLoader = new FXMLLoader(
                            Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/ausschreibung/LeistungsverzeichnisGruppenLayout.fxml"),
                            resourceBundle);

                    Node node = (Node) fxmlLoader.load();

                    LeistungsverzeichnisGruppenLayoutController controllerArbeitskategorien = (LeistungsverzeichnisGruppenLayoutController) fxmlLoader.getController();

                    bp.setCenter(node);
                    t.setContent(bp);

                    // A null group is passed for this tab. The Kostenkategorie tab passes
                    // KOSTENKATEGORIE instead, and the other tabs pass a project group.
                    controllerArbeitskategorien.updateData(projectCache, null, bdFaktorOhneSicherheit);
                    controllerArbeitskategorien.refreshData();
                } catch (Exception e) {
                    LOGGER.warning(e.getMessage());
                    DialogUtil.showAlertDialog(e, getOwner());
                }
            }
        });
        tabPane.getSelectionModel().
                selectedItemProperty().addListener((ov, tOld, tNew) -> {
            _lambda$showGruppen$43(ov, tOld, tNew);
        });

        // The remaining tabs keep their loading task as user data
        Tab t1 = new Tab(resourceBundleHelper.getResourceString("nav.ausschreibung.gruppen.tab.kostenkategorie"));
        tabPane.getTabs().add(t1);
        // The task is only created and attached to the tab here; it is not started in this method.
        Task<Void> taskKK = new Task<Void>() {
            @Override
            protected Void call() throws IOException {
                BorderPane bp = new BorderPane();

                ResourceBundle resourceBundle = ResourceBundle.getBundle("eu/beltelix/myava/ausschreibung/LeistungsverzeichnisGruppenLayout");
                FXMLLoader fxmlLoader = new FXMLLoader(
                        Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/ausschreibung/LeistungsverzeichnisGruppenLayout.fxml"),
                        resourceBundle);

                Node node = (Node) fxmlLoader.load();

                LeistungsverzeichnisGruppenLayoutController lvgController = (LeistungsverzeichnisGruppenLayoutController) fxmlLoader.getController();

                lvgController.updateData(projectCache, LeistungsverzeichnisGruppenLayoutController.KOSTENKATEGORIE, bdFaktorOhneSicherheit);
                lvgController.refreshData();

                bp.setCenter(node);
                t1.setContent(bp);
                return null;
            }

            @Override
            protected void failed() {
                LOGGER.warning("showGruppen() failed with " + String.valueOf(getException()));
                DialogUtil.showAlertDialog(getException(), getOwner());
            };
        };
        t1.setUserData(taskKK);

        final Gruppe gruppeTeilabschnitt = ProjectUtil.getInformation(projectCache.getProject()).getTeilabschnitt();

        // The Teilabschnitt tab is added only when the project's Teilabschnitt group has a
        // non-empty value.
        if (!gruppeTeilabschnitt.getWert().isEmpty()) {
            Tab t2 = new Tab(resourceBundleHelper.getResourceString("nav.ausschreibung.gruppen.tab.teilabschnitt"));
            tabPane.getTabs().add(t2);
            Task<Void> taskTA = new Task<Void>() {
                @Override
                protected Void call() throws IOException {
                    BorderPane bp = new BorderPane();

                    ResourceBundle resourceBundle = ResourceBundle.getBundle("eu/beltelix/myava/ausschreibung/LeistungsverzeichnisGruppenLayout");
                    FXMLLoader fxmlLoader = new FXMLLoader(
                            Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/ausschreibung/LeistungsverzeichnisGruppenLayout.fxml"),
                            resourceBundle);

                    Node node = (Node) fxmlLoader.load();

                    LeistungsverzeichnisGruppenLayoutController lvgController = (LeistungsverzeichnisGruppenLayoutController) fxmlLoader.getController();

                    lvgController.updateData(projectCache, gruppeTeilabschnitt, bdFaktorOhneSicherheit);
                    lvgController.refreshData();

                    bp.setCenter(node);
                    t2.setContent(bp);
                    return null;
                }

                @Override
                protected void failed() {
                    LOGGER.warning("showGruppen() failed with " + String.valueOf(getException()));
                    DialogUtil.showAlertDialog(getException(), getOwner());
                };
            };
            t2.setUserData(taskTA);
        }

        // One lazily loaded tab per project group, in the order the groups are listed.
        for (final Gruppe gruppe : ProjectUtil.getInformation(projectCache.getProject()).getGruppe()) {
            Tab t2 = new Tab(gruppe.getName());
            tabPane.getTabs().add(t2);
            Task<Void> taskG = new Task<Void>() {
                @Override
                protected Void call() throws IOException {
                    BorderPane bp = new BorderPane();

                    ResourceBundle resourceBundle = ResourceBundle.getBundle("eu/beltelix/myava/ausschreibung/LeistungsverzeichnisGruppenLayout");
                    FXMLLoader fxmlLoader = new FXMLLoader(
                            Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/ausschreibung/LeistungsverzeichnisGruppenLayout.fxml"),
                            resourceBundle);

                    Node node = (Node) fxmlLoader.load();

                    LeistungsverzeichnisGruppenLayoutController lvgController = (LeistungsverzeichnisGruppenLayoutController) fxmlLoader.getController();

                    lvgController.updateData(projectCache, gruppe, bdFaktorOhneSicherheit);
                    lvgController.refreshData();

                    bp.setCenter(node);
                    t2.setContent(bp);
                    return null;
                }

                @Override
                protected void failed() {
                    LOGGER.warning("showGruppen() failed with " + String.valueOf(getException()));
                    DialogUtil.showAlertDialog(getException(), getOwner());
                };
            };
            t2.setUserData(taskG);
        }

        // When showBauteile is false, the tab pane ends with the group tabs.
        if (showBauteile) {
            Tab t2 = new Tab(resourceBundleHelper.getResourceString("nav.ausschreibung.leistungen") + " & " + resourceBundleHelper.getResourceString("nav.ausschreibung.bauteile"));
            tabPane.getTabs().add(t2);
            Task<Void> taskLB = new Task<Void>() {
                @Override
                protected Void call() throws IOException {
                    BorderPane bp = new BorderPane();

                    ResourceBundle resourceBundle = ResourceBundle.getBundle("eu/beltelix/myava/ausschreibung/LeistungsverzeichnisGruppenLayout");
                    FXMLLoader fxmlLoader = new FXMLLoader(
                            Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/ausschreibung/LeistungsverzeichnisGruppenLayout.fxml"),
                            resourceBundle);

                    Node node = (Node) fxmlLoader.load();

                    LeistungsverzeichnisGruppenLayoutController controllerArbeitskategorien = (LeistungsverzeichnisGruppenLayoutController) fxmlLoader.getController();

                    bp.setCenter(node);

                    List<LeistungsverzeichnisGruppe> lbs = new ArrayList<>();

                    // Leistungen only: copy of the project without any Bauteil
                    Project projLeistungen = ProjectSerDes.deepCopyJAXB(projectCache.getProject());
                    projLeistungen.getBauteil().clear();
                    ProjectCache projectCacheLeistungen = new ProjectCache(projLeistungen);

                    List<LeistungPosition> leistungen = projectCacheLeistungen.getLeistungenAllSorted();

                    LeistungsverzeichnisGruppe lg = getLeistungsverzeichnisGruppe(leistungen, projectCache, "Leistungen", "Prestazioni");
                    lbs.add(lg);

                    // One group per Bauteil: copy holding only that Bauteil and no Leistungen
                    for (int i = 0; i < projectCache.getProject().getBauteil().size(); i++) {
                        Project projBauteil = ProjectSerDes.deepCopyJAXB(projectCache.getProject());
                        // The Bauteil is taken from the copy before clear(), so the same object
                        // can be added back as the copy's only Bauteil.
                        Bauteil bt = projBauteil.getBauteil().get(i);
                        projBauteil.getBauteil().clear();
                        projBauteil.getBauteil().add(bt);
                        // Clearing the Leistungen means this group's positions come only from the
                        // single Bauteil.
                        projBauteil.getLeistung().clear();
                        ProjectCache projectCacheBauteil = new ProjectCache(projBauteil);
                        List<LeistungPosition> leistungenBauteil = projectCacheBauteil.getLeistungenAllSorted();

                        String btDe = "Bauteil: ";
                        String btIt = "Elemento d'opera: ";

                        // The summary is built with the full projectCache, not
                        // projectCacheBauteil; only the position list is restricted to this
                        // Bauteil.
                        LeistungsverzeichnisGruppe lg1 = getLeistungsverzeichnisGruppe(leistungenBauteil, projectCache, btDe + bt.getId(), btIt + bt.getId());
                        lbs.add(lg1);
                    }

                    // No group is passed; the rows are given explicitly through refreshData(lbs).
                    controllerArbeitskategorien.updateData(projectCache, null, bdFaktorOhneSicherheit);
                    controllerArbeitskategorien.refreshData(lbs);

                    t2.setContent(bp);
                    return null;
                }

                @Override
                protected void failed() {
                    LOGGER.warning("showGruppen() failed with " + String.valueOf(getException()));
                    DialogUtil.showAlertDialog(getException(), getOwner());
                };
            };
            t2.setUserData(taskLB);
        }
    }

    /**
     * Builds one summary row named in German and Italian. It holds the measured, lump-sum and
     * safety prices that LeistungPositionUtil derives from the given positions.
     */
    private LeistungsverzeichnisGruppe getLeistungsverzeichnisGruppe(List<LeistungPosition> leistungen, ProjectCache projectCache, String nameDe, String nameIt) {
        List<LeistungsverzeichnisGruppe> lbs = LeistungPositionUtil.getLeistungsbeschreibungenSOA(leistungen, projectCache);
        LeistungPositionUtil.LeistungenTyp leistungenTyp = LeistungPositionUtil.getLeistungenTyp(lbs);
        LeistungsverzeichnisGruppe lg = new LeistungsverzeichnisGruppe();
        lg.setBeschreibungDe(nameDe);
        lg.setBeschreibungIt(nameIt);
        lg.setAufMassPreis(leistungenTyp.nachMass);
        lg.setPauschalPreis(leistungenTyp.pauschal);
        lg.setSicherheitsPreis(leistungenTyp.sicherheit);
        return lg;
    }

    /**
     * Controllers registered here for later cleanup. In this class, only the Angebote view
     * registers itself, and it does so each time it is opened.
     */
    final List<Cleanable> cleanables = new ArrayList<>();

    @FXML
    protected void handleNavAusschreibungAnalyse() {
        try {
            BorderPane bpA = getAuschreibungPane();

            TabPane tabPane = new TabPane();
            tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
            tabPane.getStyleClass().add("contentAusschreibung");

            ResourceBundle resourceBundle = ResourceBundle.getBundle("eu/beltelix/myava/AnalyseLayout");
            FXMLLoader fxmlLoader = new FXMLLoader(
                    Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/AnalyseLayout.fxml"),
                    resourceBundle);

            Node node = (Node) fxmlLoader.load();

            AnalyseLayoutController layoutController = (AnalyseLayoutController) fxmlLoader.getController();

            Project proj = mainScene.getProject();
            // A new ProjectCache is built on every navigation, so the analysis reflects the
            // project as it is at that moment.
            layoutController.updateDataForProject(new ProjectCache(proj));

            Tab tab = new Tab();
            tab.setText(resourceBundleHelper.getResourceString("nav.ausschreibung.analyse.tabPreisanalyse"));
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
    protected void handleNavAusschreibungVertragsbedingungen() {
        try {
            BorderPane bpA = getAuschreibungPane();

            TabPane tabPane = new TabPane();
            tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
            tabPane.getStyleClass().add("contentAusschreibung");

            ResourceBundle resourceBundle = ResourceBundle.getBundle("eu/beltelix/myava/ausschreibung/VertragsbedingungenLayout");
            FXMLLoader fxmlLoader = new FXMLLoader(
                    Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/ausschreibung/VertragsbedingungenLayout.fxml"),
                    resourceBundle);

            Node node = (Node) fxmlLoader.load();

            VertragsbedingungenLayoutController layoutController = (VertragsbedingungenLayoutController) fxmlLoader.getController();
            // Both tabs get the same project object from mainScene.
            layoutController.updateData(mainScene.getProject());

            Tab tab = new Tab();
            tab.setText(resourceBundleHelper.getResourceString("nav.ausschreibung.vertragsbedingungen.tab.vertragsbedingungen"));
            tab.setContent(node);
            tabPane.getTabs().add(tab);

            ResourceBundle resourceBundle1 = ResourceBundle.getBundle("eu/beltelix/myava/ausschreibung/LohnkostenanteilLayout");
            FXMLLoader fxmlLoader1 = new FXMLLoader(
                    Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/ausschreibung/LohnkostenanteilLayout.fxml"),
                    resourceBundle1);

            Node node1 = (Node) fxmlLoader1.load();

            LohnkostenanteilLayoutController layoutController1 = (LohnkostenanteilLayoutController) fxmlLoader1.getController();
            layoutController1.updateData(mainScene.getProject());

            Tab tab1 = new Tab();
            tab1.setText(resourceBundleHelper.getResourceString("nav.ausschreibung.vertragsbedingungen.tab.lohnkostenanteil"));
            tab1.setContent(node1);
            tabPane.getTabs().add(tab1);

            bpA.setCenter(tabPane);

            updatePane(bpA);
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

}
