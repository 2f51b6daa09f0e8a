package eu.beltelix.myava;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;
import eu.beltelix.myava.abrechnung.AbrechnungPaneLayoutController;
import eu.beltelix.myava.project._2017.Baufortschritt;
import eu.beltelix.myava.project._2017.Bauteil;
import eu.beltelix.myava.project._2017.Gruppe;
import eu.beltelix.myava.project._2017.Information;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.LeistungTyp;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.resource.ResourceBundleHelper;
import eu.beltelix.myava.serdes.ProjectSerDes;
import eu.beltelix.myava.util.AvaxUtil;
import eu.beltelix.myava.util.BaufortschrittUtil;
import eu.beltelix.myava.util.LeistungPositionUtil;
import eu.beltelix.myava.util.ProjectUtil;
import eu.beltelix.myava.util.cache.ProjectCache;
import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.logging.Logger;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.Initializable;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.MenuButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import org.controlsfx.control.PropertySheet;

public class MainLayoutController extends BorderPane implements Initializable {

    private final static Logger LOGGER = Logger.getLogger(MainLayoutController.class.getName());

    private File fileChooserFile = null;

    private ResourceBundleHelper resourceBundleHelper;

    private MainScene mainScene;

    /**
     * Task run by the filter button. input is set before call(), so the callback can read the
     * filtered result from it.
     */
    public static abstract class FilterCallback<T> implements Callable<Void> {
        T input;

        void setInput(T input) {
            this.input = input;
        }

        @Override
        abstract public Void call();
    }

    /**
     * Builds the collapsible filter panel. Each filter is keyed by its label key and backed by an
     * ObjectProperty holding the selected values. Editors fill these lists, and the filter button
     * reads them.
     */
    Node getFilterPane(ProjectCache projectCache, AbstractPaneLayoutController layoutControllerFilterButtons, FilterCallback<Project> cb, boolean isAbrechnung) {
        // LAYOUT

        BorderPane bpTop = new BorderPane();

        TitledPane titledPane = new TitledPane(resourceBundleHelper.getResourceString("lbl.filterErweiterteMoeglichkeiten"), bpTop);
        titledPane.setGraphic(new FontAwesomeIconView(FontAwesomeIcon.FILTER));
        titledPane.setExpanded(false);
        titledPane.setAnimated(false);

        PropertySheet ps1 = new PropertySheet();
        // always show all properties
        ps1.setModeSwitcherVisible(false);
        ps1.setSearchBoxVisible(false);

        ps1.setPropertyEditorFactory(new FilterPropertyEditorFactory(projectCache, isAbrechnung));
        PropertySheet ps2 = new PropertySheet();
        // always show all properties
        ps2.setModeSwitcherVisible(false);
        ps2.setSearchBoxVisible(false);

        ps2.setPropertyEditorFactory(new FilterPropertyEditorFactory(projectCache, isAbrechnung));

        HBox hbox = new HBox();
        // Equal, oversized preferred widths let the HBox shrink both sheets evenly to the space it
        // has.
        ps1.setPrefWidth(10000);
        ps2.setPrefWidth(10000);

        hbox.getChildren().add(ps1);

        bpTop.setCenter(hbox);

        // SELECTION

        Map<String, ObjectProperty<List<?>>> filterOptions = new HashMap<>();

        //Kodex
        {
            if (!filterOptions.containsKey("lbl.filterKodex")) {
                ObservableList<String> ol = FXCollections.observableArrayList();
                filterOptions.put("lbl.filterKodex", new SimpleObjectProperty(ol));
            }
            ps1.getItems().add(new FilterItem("lbl.filterKodex", filterOptions.get("lbl.filterKodex")));
        }
        //NP
        {
            if (!filterOptions.containsKey("lbl.filterPosition")) {
                ObservableList<AbstractPaneLayoutController.InfoTypI18N> ol = FXCollections.observableArrayList();
                filterOptions.put("lbl.filterPosition", new SimpleObjectProperty(ol));
            }
            ps1.getItems().add(new FilterItem("lbl.filterPosition", filterOptions.get("lbl.filterPosition")));
        }
        //Leistung
        {
            if (!filterOptions.containsKey("lbl.filterLeistung")) {
                ObservableList<AbstractPaneLayoutController.LeistungTypI18N> ol = FXCollections.observableArrayList();
                filterOptions.put("lbl.filterLeistung", new SimpleObjectProperty(ol));
            }
            ps1.getItems().add(new FilterItem("lbl.filterLeistung", filterOptions.get("lbl.filterLeistung")));
        }

        //Bauteil/Baufortschritt
        if (isAbrechnung) {
            if (!filterOptions.containsKey("lbl.filterBaufortschritt")) {
                ObservableList<Integer> ol = FXCollections.observableArrayList();
                filterOptions.put("lbl.filterBaufortschritt", new SimpleObjectProperty(ol));
            }
            ps1.getItems().add(new FilterItem("lbl.filterBaufortschritt", filterOptions.get("lbl.filterBaufortschritt")));
        } else {
            if (!filterOptions.containsKey("lbl.filterBauteil")) {
                ObservableList<String> ol = FXCollections.observableArrayList();
                filterOptions.put("lbl.filterBauteil", new SimpleObjectProperty(ol));
            }
            ps1.getItems().add(new FilterItem("lbl.filterBauteil", filterOptions.get("lbl.filterBauteil")));
        }
        //SOA
        {
            if (!filterOptions.containsKey("lbl.filterArbeitskategorie")) {
                ObservableList<String> ol = FXCollections.observableArrayList();
                filterOptions.put("lbl.filterArbeitskategorie", new SimpleObjectProperty(ol));
            }
            ps2.getItems().add(new FilterItem("lbl.filterArbeitskategorie", filterOptions.get("lbl.filterArbeitskategorie")));
        }

        //Teilabschnitt
        {
            // The Teilabschnitt filter is only offered when the project defines a Teilabschnitt
            // with a non-empty value.
            if (projectCache.getInformation().getTeilabschnitt() != null && !projectCache.getInformation().getTeilabschnitt().getWert().isEmpty()) {
                if (!filterOptions.containsKey("lbl.filterTeilabschnitt")) {
                    ObservableList<LeistungPositionUtil.GruppenWertWahl> ol = FXCollections.observableArrayList();
                    filterOptions.put("lbl.filterTeilabschnitt", new SimpleObjectProperty(ol));
                }
                ps2.getItems().add(new FilterItem("lbl.filterTeilabschnitt", filterOptions.get("lbl.filterTeilabschnitt")));
            }
        }

        //Gruppe
        {
            for (Gruppe g : projectCache.getInformation().getGruppe()) {
                // Each group gets its own key from its id. Groups with the same id would share one
                // selection list.
                String gid = "lbl.filterGruppe" + g.getId();
                if (!filterOptions.containsKey(gid)) {
                    ObservableList<LeistungPositionUtil.GruppenWahl> ol = FXCollections.observableArrayList();
                    filterOptions.put(gid, new SimpleObjectProperty(ol));
                }
                ps2.getItems().add(new FilterItem(gid, filterOptions.get(gid), g));
            }
        }
        //only show the second sheet if it has items
        if (!ps2.getItems().isEmpty()) {
            hbox.getChildren().add(ps2);
        }

        // ACTION

        ToolBar toolBar = new ToolBar();
        bpTop.setBottom(toolBar);
        toolBar.setOrientation(Orientation.HORIZONTAL);

        Pane paneStretch = new Pane();
        toolBar.getItems().add(paneStretch);
        // The growing empty pane pushes the print and filter buttons to the right end of the
        // toolbar.
        HBox.setHgrow(paneStretch, Priority.ALWAYS);


        Project proj = mainScene.getProject();
        // The filter-buttons controller must be updated before its toolbar items are read below.
        layoutControllerFilterButtons.updateData(proj, fileChooserFile);
        layoutControllerFilterButtons.setWindow(getOwner());

        ObservableList<Node> nlist = layoutControllerFilterButtons.toolBar.getItems();

        for (Node n : nlist) {
            if (n instanceof MenuButton mb) {
                // In Abrechnung the menu is replaced by a plain print button that reuses the
                // menu's icon.
                if (isAbrechnung) {
                    Button bDrucken = new Button(resourceBundleHelper.getResourceString("lbl.filterDrucken"));
                    bDrucken.setGraphic(mb.getGraphic());
                    toolBar.getItems().add(bDrucken);

                    bDrucken.setOnAction(event -> _lambda$getFilterPane$38(layoutControllerFilterButtons, proj, event));
                } else {
                    mb.setText(resourceBundleHelper.getResourceString("lbl.filterDrucken"));
                    toolBar.getItems().add(mb);
                }
            }
        }

        Button bFilter = new Button(resourceBundleHelper.getResourceString("lbl.filterAnwenden"));
        bFilter.setGraphic(new FontAwesomeIconView(FontAwesomeIcon.FILTER));
        toolBar.getItems().add(bFilter);


        // EVENT

        bFilter.setOnAction(event -> {
            _lambda$getFilterPane$39(projectCache, filterOptions, isAbrechnung, cb, event);
        });

        return titledPane;
    }


    /**
     * Builds a filtered copy of the project. Each active filter narrows the result of the ones
     * before it, so their order matters. An empty selection list means that filter is not applied.
     * Every key read here must exist in filterOptions, so the map has to come from getFilterPane
     * for the same projectCache and isAbrechnung; otherwise get() on a missing key fails with a
     * NullPointerException.
     */
    private Project filterProject(ProjectCache projectCache, Map<String, ObjectProperty<List<?>>> filterOptions, boolean isAbrechnung) {

        LOGGER.info("Execute Filter");
        LOGGER.info("\tBT: " + filterOptions.get("lbl.filterBauteil"));
        LOGGER.info("\tBF: " + filterOptions.get("lbl.filterBaufortschritt"));
        LOGGER.info("\tNP : " + filterOptions.get("lbl.filterPosition"));
        LOGGER.info("\tL : " + filterOptions.get("lbl.filterLeistung"));
        LOGGER.info("\tK : " + filterOptions.get("lbl.filterKodex"));
        LOGGER.info("\tAK: " + filterOptions.get("lbl.filterArbeitskategorie"));
        // Same condition as in getFilterPane, because the Teilabschnitt key only exists then.
        if (projectCache.getInformation().getTeilabschnitt() != null && !projectCache.getInformation().getTeilabschnitt().getWert().isEmpty()) {
            LOGGER.info("\tTA: " + filterOptions.get("lbl.filterTeilabschnitt"));
        }
        for (Gruppe g : projectCache.getInformation().getGruppe()) {
            String gid = "lbl.filterGruppe" + g.getId();
            LOGGER.info("\tGR: " + filterOptions.get(gid));
        }

        // All filtering works on a deep copy, so the project held by projectCache is never changed
        // by a filter run.
        Project projCopy = ProjectSerDes.deepCopyJAXB(projectCache.getProject());

        if (!isAbrechnung && !filterOptions.get("lbl.filterBauteil").get().isEmpty()) {
            // Unless "-" is among the selected entries, the project-level Leistung list is
            // dropped. After that, only the Bauteile whose id is selected are kept.
            if (!filterOptions.get("lbl.filterBauteil").get().contains("-")) {
                projCopy.getLeistung().clear();
            }
            List<Bauteil> bt2Remove = new ArrayList<>();
            for (Bauteil bt : projCopy.getBauteil()) {
                if (!filterOptions.get("lbl.filterBauteil").get().contains(bt.getId())) {
                    bt2Remove.add(bt);
                }
            }
            projCopy.getBauteil().removeAll(bt2Remove);
        }

        if (isAbrechnung && !filterOptions.get("lbl.filterBaufortschritt").get().isEmpty()) {
            List<Baufortschritt> bfs = new ArrayList<>();
            // Baufortschritt selections are handled only in Abrechnung mode. Bauteil selections
            // are handled only outside it.
            List<AbrechnungPaneLayoutController.BaufortschrittWahl> bfsIds = (List<AbrechnungPaneLayoutController.BaufortschrittWahl>) filterOptions.get("lbl.filterBaufortschritt").get();
            for (AbrechnungPaneLayoutController.BaufortschrittWahl bfw : bfsIds) {
                if (bfw.baufortschritt() != null && bfw.bfId() != null) {
                    // bfId is 1-based, so bfId 3 picks index 2 of the copy's Baufortschritt list.
                    Baufortschritt bf = projCopy.getAbrechnung().getBaufortschritt().get(bfw.bfId() - 1);
                    bfs.add(bf);
                } else {
                    //SYSTEM BAUFORTSCHRITT
                    bfs.add(null);
                }
            }

            // Rebuilds the copy so that it only contains the selected Baufortschritte.
            projCopy = BaufortschrittUtil.getProjectCopyForBaufortschritte(new ProjectCache(projCopy), bfs, false);
        }

        if (!filterOptions.get("lbl.filterPosition").get().isEmpty()) {
            List<AbstractPaneLayoutController.InfoTypI18N> listTypes = (List<AbstractPaneLayoutController.InfoTypI18N>) filterOptions.get("lbl.filterPosition").get();
            LeistungPositionUtil.InfoTyp[] npts = new LeistungPositionUtil.InfoTyp[listTypes.size()];
            for (int i = 0; i < listTypes.size(); i++) {
                npts[i] = listTypes.get(i).npt;
            }

            // Rebuilt from the current copy so that the positions reflect the filters already
            // applied.
            ProjectCache projectCacheCopyTypes = new ProjectCache(projCopy);

            List<LeistungPosition> lAll = projectCacheCopyTypes.getLeistungenAllMergedAndSorted();
            List<LeistungPosition> lFilter = new ArrayList<>();
            for (LeistungPosition lp : lAll) {
                LeistungPosition lpCopy = ProjectSerDes.deepCopyJAXB(lp);
                lFilter.add(lpCopy);
            }

            LeistungPositionUtil.filterNeupreis(lFilter, npts);
            // The merged positions replace both the project-level list and all Bauteile. Later
            // filters therefore see one flat Leistung list.
            projCopy.getLeistung().clear();
            projCopy.getBauteil().clear();
            projCopy.getLeistung().addAll(lFilter);

            // In Abrechnung the Neupreis list of the accounting is filtered with the same types,
            // on copies of its entries.
            if (isAbrechnung) {

                List<LeistungPosition> lFilterNPs = new ArrayList<>();
                for (LeistungPosition lp : projCopy.getAbrechnung().getNeupreis()) {
                    LeistungPosition lpCopy = ProjectSerDes.deepCopyJAXB(lp);
                    lFilterNPs.add(lpCopy);
                }

                LeistungPositionUtil.filterNeupreis(lFilterNPs, npts);
                projCopy.getAbrechnung().getNeupreis().clear();
                projCopy.getAbrechnung().getNeupreis().addAll(lFilterNPs);
            }
        }
        if (!filterOptions.get("lbl.filterLeistung").get().isEmpty()) {
            List<AbstractPaneLayoutController.LeistungTypI18N> listTypes = (List<AbstractPaneLayoutController.LeistungTypI18N>) filterOptions.get("lbl.filterLeistung").get();
            LeistungTyp[] lts = new LeistungTyp[listTypes.size()];
            for (int i = 0; i < listTypes.size(); i++) {
                lts[i] = listTypes.get(i).lt;
            }

            // Rebuilt from the current copy so that this filter narrows the result of the position
            // filter above.
            ProjectCache projectCacheCopyTypes = new ProjectCache(projCopy);

            List<LeistungPosition> lAll = projectCacheCopyTypes.getLeistungenAllMergedAndSorted();
            List<LeistungPosition> lFilter = new ArrayList<>();
            for (LeistungPosition lp : lAll) {
                LeistungPosition lpCopy = ProjectSerDes.deepCopyJAXB(lp);
                lFilter.add(lpCopy);
            }

            LeistungPositionUtil.filterTyp(lFilter, lts);
            // The filtered positions are again flattened into the project-level list, and the
            // Bauteile are cleared.
            projCopy.getLeistung().clear();
            projCopy.getBauteil().clear();
            projCopy.getLeistung().addAll(lFilter);

            if (isAbrechnung) {

                List<LeistungPosition> lFilterNPs = new ArrayList<>();
                for (LeistungPosition lp : projCopy.getAbrechnung().getNeupreis()) {
                    LeistungPosition lpCopy = ProjectSerDes.deepCopyJAXB(lp);
                    lFilterNPs.add(lpCopy);
                }

                LeistungPositionUtil.filterTyp(lFilterNPs, lts);
                projCopy.getAbrechnung().getNeupreis().clear();
                projCopy.getAbrechnung().getNeupreis().addAll(lFilterNPs);
            }
        }

        if (!filterOptions.get("lbl.filterKodex").get().isEmpty()) {

            List<String> listKodexe = (List<String>) filterOptions.get("lbl.filterKodex").get();
            if (listKodexe != null && !listKodexe.isEmpty()) {

                // Built from the already narrowed copy, so the Kodex filter only sees positions
                // left by the earlier steps.
                ProjectCache projectCacheCopyKodexe = new ProjectCache(projCopy);

                List<LeistungPosition> leistungenKodexe = LeistungPositionUtil.filterKodexe(projectCacheCopyKodexe.getLeistungenAllSorted(), listKodexe);
                projCopy.getLeistung().clear();
                projCopy.getBauteil().clear();
                projCopy.getLeistung().addAll(leistungenKodexe);

                if (isAbrechnung) {

                    List<LeistungPosition> leistungenKodexeNPs = LeistungPositionUtil.filterKodexe(projCopy.getAbrechnung().getNeupreis(), listKodexe);
                    projCopy.getAbrechnung().getNeupreis().clear();
                    projCopy.getAbrechnung().getNeupreis().addAll(leistungenKodexeNPs);
                }
            }
        }
        if (!filterOptions.get("lbl.filterArbeitskategorie").get().isEmpty()) {

            List<String> listSOAs = (List<String>) filterOptions.get("lbl.filterArbeitskategorie").get();
            if (listSOAs != null && !listSOAs.isEmpty()) {

                ProjectCache projectCacheCopyKodexe = new ProjectCache(projCopy);

                List<LeistungPosition> leistungenKodexe = LeistungPositionUtil.filterArbeitskategorie(projectCacheCopyKodexe.getLeistungenAllSorted(), listSOAs);
                projCopy.getLeistung().clear();
                projCopy.getBauteil().clear();
                projCopy.getLeistung().addAll(leistungenKodexe);

                if (isAbrechnung) {
                    LeistungPositionUtil.filterArbeitskategorie(projCopy.getAbrechnung().getNeupreis(), listSOAs);
                }
            }
        }


        // This is the same condition under which getFilterPane creates the Teilabschnitt entry.
        // Without it, the key would be missing from the map.
        if (projectCache.getInformation().getTeilabschnitt() != null && !projectCache.getInformation().getTeilabschnitt().getWert().isEmpty()) {

            if (!filterOptions.get("lbl.filterTeilabschnitt").get().isEmpty()) {

                List<LeistungPositionUtil.GruppenWertWahl> listTeilabschnitte = (List<LeistungPositionUtil.GruppenWertWahl>) filterOptions.get("lbl.filterTeilabschnitt").get();

                filterGruppenWerte(projCopy, projCopy.getInformation().getTeilabschnitt(), listTeilabschnitte, true, isAbrechnung);
            }
        }
        // Groups come from the original cache, matching the keys created in getFilterPane.
        for (Gruppe g : projectCache.getInformation().getGruppe()) {

            String gid = "lbl.filterGruppe" + g.getId();

            if (!filterOptions.get(gid).get().isEmpty()) {

                List<LeistungPositionUtil.GruppenWertWahl> listGruppenWerte = (List<LeistungPositionUtil.GruppenWertWahl>) filterOptions.get(gid).get();

                filterGruppenWerte(projCopy, g, listGruppenWerte, false, isAbrechnung);
            }
        }

        return projCopy;
    }

    /**
     * Removes from projCopy every value of the group that was not selected. The removal list
     * starts with all values plus null, which stands for positions without a value. Example:
     * values A, B, C with B and "none" selected leaves A and C, and only those two are removed.
     */
    private void filterGruppenWerte(Project projCopy, Gruppe gruppe, List<LeistungPositionUtil.GruppenWertWahl> listGruppenWerte, boolean isTeilabschnitt, boolean isAbrechnung) {
        List<Gruppe.Wert> lTasToRemove = new ArrayList<>();
        lTasToRemove.add(null);
        lTasToRemove.addAll(gruppe.getWert());

        for (LeistungPositionUtil.GruppenWertWahl taw : listGruppenWerte) {
            // A selection with a null value is the "no group" choice and keeps positions without a
            // value.
            if (taw.gw == null) {
                //KEINE GRUPPE
                lTasToRemove.remove(null);
            } else {
                List<Gruppe.Wert> toDel = new ArrayList<>();
                for (Gruppe.Wert gw : lTasToRemove) {
                    // Values are matched by id, not by identity, since the selection objects may
                    // not be the instances in this list.
                    if (gw != null && gw.getId().equals(taw.gw.getId())) {
                        toDel.add(gw);
                    }
                }
                lTasToRemove.removeAll(toDel);
            }
        }

        AvaxUtil.MODIFICATION_TYPE type = AvaxUtil.MODIFICATION_TYPE.REMOVE;

        for (Gruppe.Wert gw : lTasToRemove) {
            // Each remaining value is removed from the copy separately; in Abrechnung the update
            // also covers the accounting data.
            AvaxUtil.GruppeWertContainer gwContainer = new AvaxUtil.GruppeWertContainer(gruppe, gw, isTeilabschnitt);
            AvaxUtil.updateProject(projCopy, type, gwContainer, isAbrechnung);
        }
    }

    /**
     * Tabs for the Leistungsverzeichnis. Each tab carries the Leistung type it shows in its
     * userData, and null means all types.
     */
    protected TabPane getAusschreibungTabPaneLeistungsverzeichnis(ProjectCache projectCache) {

        TabPane tabPane = new TabPane();
        // The tab set is fixed and cannot be closed by the user.
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);

        Information information = ProjectUtil.getInformation(projectCache.getProject());

        // Registered before the tabs are added, so it also sees the automatic selection of the
        // first tab.
        tabPane.getSelectionModel().selectedItemProperty().addListener(
                (ChangeListener<Tab>) (ov, tOld, tNew) -> {
                    _lambda$getAusschreibungTabPaneLeistungsverzeichnis$40(information, projectCache, ov, tOld, tNew);
                });

        Tab tabGesamt = new Tab(resourceBundleHelper.getResourceString("nav.ausschreibung.leistungsverzeichnis.tab.gesamt"));
        //userData are used to find selected tab later to filter particular tab
        tabGesamt.setUserData(null);
        tabPane.getTabs().add(tabGesamt);

        Tab tabNachMass = new Tab(resourceBundleHelper.getResourceString("nav.ausschreibung.leistungsverzeichnis.tab.nachMass"));
        tabNachMass.setUserData(LeistungTyp.NACH_MASS);
        tabPane.getTabs().add(tabNachMass);

        Tab tabPauschal = new Tab(resourceBundleHelper.getResourceString("nav.ausschreibung.leistungsverzeichnis.tab.pauschal"));
        tabPauschal.setUserData(LeistungTyp.PAUSCHAL);
        tabPane.getTabs().add(tabPauschal);

        Tab tabSicherheit = new Tab(resourceBundleHelper.getResourceString("nav.ausschreibung.leistungsverzeichnis.tab.sicherheit"));
        tabSicherheit.setUserData(LeistungTyp.SICHERHEIT);
        tabPane.getTabs().add(tabSicherheit);

        return tabPane;
    }

    /**
     * Group tabs without a factor, since null is passed as bdFaktorOhneSicherheit.
     */
    protected TabPane getAusschreibungTabPaneGruppen(ProjectCache projectCache) {

        TabPane tabPane = new TabPane();
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);

        showGruppen(projectCache, tabPane, null);

        return tabPane;
    }

    /**
     * Shorthand that always passes true as the last argument.
     */
    protected void showGruppen(ProjectCache projectCache, TabPane tabPane, BigDecimal bdFaktorOhneSicherheit) {
        showGruppen(projectCache, tabPane, bdFaktorOhneSicherheit, true);
    }

}
