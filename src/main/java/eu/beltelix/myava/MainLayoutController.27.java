package eu.beltelix.myava;
import eu.beltelix.myava.abrechnung.AbrechnungPaneLayoutController;
import eu.beltelix.myava.abrechnung.WeitervergabeAufteilungLayoutController;
import eu.beltelix.myava.ausschreibung.LeistungLayout3Controller;
import eu.beltelix.myava.javafx.Cleanable;
import eu.beltelix.myava.javafx.FolderChooserPropertyEditor;
import eu.beltelix.myava.project._2017.Baufortschritt;
import eu.beltelix.myava.project._2017.Information;
import eu.beltelix.myava.project._2017.LeistungTyp;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.project._2017.ProjectContact;
import eu.beltelix.myava.project._2017.Variante;
import eu.beltelix.myava.reports.PrintManager;
import eu.beltelix.myava.resource.LanguageResourceBundle;
import eu.beltelix.myava.util.FileOperations;
import eu.beltelix.myava.util.cache.ProjectCache;
import eu.beltelix.myava.variante.VarianteMasseLayoutController;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.Screen;
import javafx.stage.WindowEvent;

public class MainLayoutController extends BorderPane implements Initializable {

    private static final Logger LOGGER = Logger.getLogger(MainLayoutController.class.getName());
    private static final List<MainScene> openScenes;
    /**
     * Handed to the new window when the language is switched.
     */
    private File fileChooserFile = null;
    private MainScene mainScene;
    /**
     * Controllers created for lazily filled tabs are collected here.
     */
    final List<Cleanable> cleanables = new ArrayList<>();

    /**
     * borderBottom is read only by the bordered cell. toString gives the text shown in the list.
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

    /**
     * setInput must be called before call(), which reads the input field.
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
     * Task.updateProgress is protected, so this public wrapper lets the recursive analysis report
     * progress through the task.
     */
    abstract static class MyTask extends Task<Void> {

        public abstract void doUpdateProgress(long workDone, long max);
    }

    /**
     * Clears the result list and counts the files up front, so the counter can serve as the
     * progress maximum. The folder is then analysed on a separate thread. isAnalyzing is reset on
     * success, cancel and failure, and also right away by the cancel button.
     */
    private void startAnalysis(BooleanProperty isAnalyzing, ObservableList data, FolderChooserPropertyEditor peFolder, final Task[] taskRunning, ProgressBar progressBar, Button bCancel, ActionEvent event) {
        isAnalyzing.set(true);
        data.clear();

        //make the analysis of the folder
        try {
            long filesCount = FileOperations.fileCount(Paths.get(peFolder.getValue()));
            long[] filesAnalyzed = {0};
            Task<?> task = new MyTask() {
                @Override
                public void doUpdateProgress(long workDone, long max) {
                    updateProgress(workDone, max);
                }

                @Override
                public Void call() {
                    // The array acts as a holder so that code outside the task can reach the
                    // running task. It is filled only once call() starts.
                    taskRunning[0] = this;
                    File folder = new File(peFolder.getValue());
                    String filePrefix = folder.getAbsolutePath();
                    analyze(folder, this, data, 0, filesCount, filePrefix, 0);
                    return null;
                }

                void stopUI() {
                    isAnalyzing.set(false);
                }

                @Override
                protected void succeeded() {
                    super.succeeded();
                    stopUI();
                }

                @Override
                protected void cancelled() {
                    super.cancelled();
                    stopUI();
                }

                @Override
                protected void failed() {
                    LOGGER.warning("handleMenuAnalysis() failed with " + getException());
                    super.failed();
                    stopUI();
                }
            };
            progressBar.progressProperty().bind(task.progressProperty());
            // Each start replaces the cancel handler, so the button always cancels the latest
            // task.
            bCancel.setOnAction((ActionEvent t) -> {
                task.cancel();
                isAnalyzing.set(false);
            });
            new Thread(task).start();
        } catch (IOException e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    /**
     * Consuming the close request keeps the configuration window open when closing() refuses.
     */
    private static void onConfigurationClosing(ConfigurationLayoutController layoutController, WindowEvent event) {
        LOGGER.info("Configuration stage is closing");
        boolean doClose = layoutController.closing();
        if (!doClose) {
            event.consume();
        }
    }

    /**
     * Tabs are filled lazily: null content means not loaded yet, so each tab is built once on
     * first selection. Errors are shown in a dialog instead of escaping the selection listener.
     */
    private void loadGruppenTab(ProjectCache projectCache, ObservableValue ov, Tab tOld, Tab tNew) {
        if (tNew != null && tNew.getContent() == null) {
            try {
                // The user data must be a Baufortschritt. Any other type ends in the catch below.
                Baufortschritt bf = (Baufortschritt) tNew.getUserData();
                LOGGER.info("Load Baufortschritt: " + bf.getId());
                loadBaufortschrittGruppen(tNew, projectCache, bf);
            } catch (Exception e) {
                LOGGER.warning(e.getMessage());
                DialogUtil.showAlertDialog(e, getOwner());
            }
        }
    }

    private void loadBuchhaltungsregisterTab(ProjectCache projectCache, ObservableValue ov, Tab tOld, Tab tNew) {
        if (tNew != null && tNew.getContent() == null) {
            try {
                LOGGER.info("Load BHR: " + tNew.getUserData());
                // The user data must be an Integer.
                setBaufortschrittContent(tNew, projectCache, (Integer) tNew.getUserData());
            } catch (Exception e) {
                LOGGER.warning(e.getMessage());
                DialogUtil.showAlertDialog(e, getOwner());
            }
        }
    }

    /**
     * Unlike the lazy loaders, this refreshes the Aufteilung data on every selection of that tab.
     */
    private static void updateWeitervergabeOnSelect(Tab tabAufteilung, WeitervergabeAufteilungLayoutController controllerAufteilung, ProjectCache projectCache, ObservableValue ov, Tab t, Tab tNew) {
        LOGGER.info("Tab Weitervergabe Selection changed " + tNew.textProperty());
        if (tNew == tabAufteilung) {
            controllerAufteilung.updateData(projectCache);
        }
    }

    /**
     * A Variante in the user data loads that variant's comparison. Anything else, null included,
     * loads the overview, built from a new ProjectCache of the current project.
     */
    private void loadVarianteTab(ObservableValue ov, Tab tOld, Tab tNew) {
        if (tNew != null && tNew.getContent() == null) {
            try {
                Object tabData = tNew.getUserData();
                if (tabData instanceof Variante v) {
                    LOGGER.info("Load Variante: " + v);
                    loadVarianteVergleich(mainScene.getProject(), v, tNew);
                } else {
                    LOGGER.info("Load Variante Overview");
                    Project proj = mainScene.getProject();
                    ProjectCache projectCache = new ProjectCache(proj);
                    BorderPane bp = new BorderPane();
                    ResourceBundle resourceBundle = VarianteMasseLayoutController.getResourceBundle();
                    FXMLLoader fxmlLoader = new FXMLLoader(
                            Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/variante/VarianteMasseLayout.fxml"),
                            resourceBundle);
                    Node node = fxmlLoader.load();
                    VarianteMasseLayoutController controller = fxmlLoader.getController();
                    controller.setOwner(getOwner());
                    controller.updateDataOverview(projectCache);
                    cleanables.add(controller);
                    bp.setCenter(node);
                    tNew.setContent(bp);
                }
            } catch (Exception e) {
                LOGGER.warning(e.getMessage());
                DialogUtil.showAlertDialog(e, getOwner());
            }
        }
    }

    private void loadAngebotVergleichTab(ObservableValue ov, Tab tOld, Tab tNew) {
        // Tabs without user data are left empty. The cast unboxes the stored Integer.
        if (tNew != null && tNew.getContent() == null && tNew.getUserData() != null) {
            try {
                LOGGER.info("Load Angebot: " + tNew.getUserData());
                loadAngebotVergleich((int) tNew.getUserData(), tNew);
            } catch (Exception e) {
                LOGGER.warning(e.getMessage());
                DialogUtil.showAlertDialog(e, getOwner());
            }
        }
    }

    private void loadAngebotAnalyseTab(ProjectCache projectCache, ObservableValue ov, Tab tOld, Tab tNew) {
        if (tNew != null && tNew.getContent() == null && tNew.getUserData() != null) {
            try {
                LOGGER.info("Load Angebot Analyse: " + tNew.getUserData());
                loadAngebotAnalyse((int) tNew.getUserData(), tNew, projectCache);
            } catch (Exception e) {
                LOGGER.warning(e.getMessage());
                DialogUtil.showAlertDialog(e, getOwner());
            }
        }
    }

    /**
     * The Task kept in the user data runs on the FX thread through runLater, not in the
     * background. A Task runs only once, so a later selection does nothing more. Exceptions thrown
     * inside it are held by the Task and never reach this catch.
     */
    private void runGruppenTask(ObservableValue ov, Tab tOld, Tab tNew) {
        if (tNew != null && tNew.getContent() == null && tNew.getUserData() instanceof Task) {
            try {
                Platform.runLater(() -> {
                    ((Task) tNew.getUserData()).run();
                });
            } catch (Exception e) {
                LOGGER.warning(e.getMessage());
                DialogUtil.showAlertDialog(e, getOwner());
            }
        }
    }

    private void loadLeistungsverzeichnisTab(Information information, ProjectCache projectCache, ObservableValue ov, Tab tOld, Tab tNew) {
        // With user-defined numbers the table is rebuilt on every selection and replaces the
        // earlier content. Otherwise it is built only on first selection. A null flag counts as
        // false.
        boolean doReloadAlways = information.isUserdefinedNumbers() != null && information.isUserdefinedNumbers();
        if (tNew != null && (tNew.getContent() == null || doReloadAlways)) {
            try {
                LeistungTyp lt;
                // Any user data that is not a LeistungTyp, including null, shows the merged list
                // of all Leistungen.
                if (tNew.getUserData() != null && tNew.getUserData() instanceof LeistungTyp) {
                    lt = (LeistungTyp) tNew.getUserData();
                } else {
                    lt = null;
                }
                ResourceBundle resourceBundle = LeistungLayout3Controller.getResourceBundle();
                FXMLLoader fxmlLoader = new FXMLLoader(
                        Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/ausschreibung/LeistungLayout3.fxml"),
                        resourceBundle);
                Node node = (Node) fxmlLoader.load();
                LeistungLayout3Controller controllerLeistungenBauteileGesamt = (LeistungLayout3Controller) fxmlLoader.getController();
                controllerLeistungenBauteileGesamt.setOwner(getOwner());
                controllerLeistungenBauteileGesamt.setViewOnly(true);
                controllerLeistungenBauteileGesamt.setNoGroups(true);
                // Every rebuild adds another controller to cleanables.
                cleanables.add(controllerLeistungenBauteileGesamt);

                boolean nrsUserDefined = false;
                Boolean b = information.isUserdefinedNumbers();
                if (b != null) {
                    if (b) {
                        nrsUserDefined = true;
                    }
                }
                controllerLeistungenBauteileGesamt.setColumnNrVisibile(true, projectCache.getLeistungenAllMergedAndSortedNumbers(), nrsUserDefined);
                if (lt == null) {
                    controllerLeistungenBauteileGesamt.updateData(mainScene.getProject(),
                            mainScene.getProjectFile(),
                            projectCache.getLeistungenAllMergedAndSorted(),
                            getPropertiesTable(mainScene.getProject().getInformation()));
                } else {
                    controllerLeistungenBauteileGesamt.updateData(mainScene.getProject(),
                            mainScene.getProjectFile(),
                            projectCache.getLeistungenAllMergedAndSorted(lt),
                            getPropertiesTable(mainScene.getProject().getInformation()));
                }
                BorderPane bpTab = getAuschreibungPane();
                bpTab.setCenter(node);
                tNew.setContent(bpTab);
            } catch (Exception e) {
                LOGGER.warning(e.getMessage());
                DialogUtil.showAlertDialog(e, getOwner());
            }
        }
    }

    /**
     * The filtered copy is handed to the callback, which runs at once on the calling thread.
     */
    private void applyFilter(ProjectCache projectCache, Map filterOptions, boolean isAbrechnung, FilterCallback cb, ActionEvent event) {
        Project projCopy = filterProject(projectCache, filterOptions, isAbrechnung);
        cb.setInput(projCopy);
        cb.call();
    }

    /**
     * Only an AbrechnungPaneLayoutController prints. Other controllers do nothing. The options are
     * fixed: unit prices and totals on; quantity take-off, measuring date, summary and Regie lists
     * off.
     */
    private void printFilteredAbrechnung(AbstractPaneLayoutController layoutControllerFilterButtons, Project proj, ActionEvent event) {
        try {
            if (layoutControllerFilterButtons instanceof AbrechnungPaneLayoutController aplc) {
                LOGGER.info("Trying to print Baufortschritt");
                PrintManager.PrintOptions printOptions = new PrintManager.PrintOptions();
                printOptions.put(PrintManager.PrintOptionsKey.TITLE_DE, new SimpleObjectProperty("Baufortschritt (Filter)"));
                printOptions.put(PrintManager.PrintOptionsKey.TITLE_IT, new SimpleObjectProperty("Stato avanzamento lavori (Filtro)"));
                printOptions.put(PrintManager.PrintOptionsKey.WITH_EINHEITSPREIS, new SimpleObjectProperty(Boolean.TRUE));
                printOptions.put(PrintManager.PrintOptionsKey.WITH_GESAMTBETRAG, new SimpleObjectProperty(Boolean.TRUE));
                printOptions.put(PrintManager.PrintOptionsKey.WITH_MASSENBERECHNUNG, new SimpleObjectProperty(Boolean.FALSE));
                printOptions.put(PrintManager.PrintOptionsKey.ABRECHNUNG_AUFMASSDATUM, new SimpleObjectProperty(Boolean.FALSE));
                printOptions.put(PrintManager.PrintOptionsKey.ABRECHNUNG_ZUSAMMENFASSUNG, new SimpleObjectProperty(Boolean.FALSE));
                printOptions.put(PrintManager.PrintOptionsKey.WITH_REGIELISTEN, new SimpleObjectProperty(Boolean.FALSE));
                printOptions.put(PrintManager.PrintOptionsKey.ABRECHNUNG_BAUFORTSCHRITT, new SimpleObjectProperty(
                        new AbrechnungPaneLayoutController.BaufortschrittWahl(null, null)));
                // The file name is always built with the German label.
                String initialFileName = PrintManager.getFileName(proj, "de", "Baufortschritt");
                aplc.handlePrintAbrechnung(printOptions, initialFileName, true, false, false, false, false, AbstractPaneLayoutController.PrintChoice.ABRECHNUNG_BAUFORTSCHRITT_FILTER);
            }
        } catch (Exception e) {
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    /**
     * Only Leistungsverzeichnis and Gruppen get content. Other user data leaves the tab empty, so
     * it is tried again on the next selection.
     */
    private void loadAusschreibungTab(ProjectCache projectCache, ObservableValue ov, Tab tOld, Tab tNew) {
        if (tNew != null && tNew.getContent() == null && tNew.getUserData() != null) {
            try {
                LOGGER.info("Load Tab" + tNew.getUserData());
                Object tabData = tNew.getUserData();
                if (tabData instanceof AusschreibungTab at) {
                    if (at == AusschreibungTab.Leistungsverzeichnis) {
                        TabPane tabLV = getAusschreibungTabPaneLeistungsverzeichnis(projectCache);
                        tabLV.getStyleClass().add("floating");
                        tNew.setContent(tabLV);
                    } else if (at == AusschreibungTab.Gruppen) {
                        TabPane tabG = getAusschreibungTabPaneGruppen(projectCache);
                        tabG.getStyleClass().add("floating");
                        tNew.setContent(tabG);
                    }
                }
            } catch (Exception e) {
                LOGGER.warning(e.getMessage());
                DialogUtil.showAlertDialog(e, getOwner());
            }
        }
    }

    private void loadPersonenTab(ObservableValue ov, Tab tOld, Tab tNew) {
        if (tNew != null && tNew.getContent() == null) {
            try {
                tNew.setContent(loadContact((ProjectContact) tNew.getUserData(), tNew));
            } catch (Exception e) {
                LOGGER.warning(e.getMessage());
                DialogUtil.showAlertDialog(e, getOwner());
            }
        }
    }

    protected enum AusschreibungTab {
        Leistungsverzeichnis, Gruppen;
    }

    private void onNavAllgemeinChanged(ObservableValue observable, Navigation oldValue, Navigation newValue) {
        handleAccordion();
    }

    private ListCell createAllgemeinCell(ListView l) {
        return new ListCell<Navigation>() {
            {
                // A preferred width of 0 makes the cell follow the list width instead of its text
                // length, so long names are clipped rather than adding a horizontal scroll bar.
                setPrefWidth(0);
            }

            @Override
            protected void updateItem(Navigation item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused, so an empty cell must clear the text and style left by an
                // earlier item.
                if (empty) {
                    setText(null);
                    setStyle("");
                } else {
                    setText(item.toString());
                }
            }
        };
    }

    private void onNavAusschreibungChanged(ObservableValue observable, Navigation oldValue, Navigation newValue) {
        handleAccordion();
    }

    private ListCell createAusschreibungCell(ListView l) {
        return new ListCell<Navigation>() {
            {
                setPrefWidth(0);
            }

            @Override
            protected void updateItem(Navigation item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                    setText(null);
                    setStyle("");
                } else {
                    setText(item.toString());
                }
            }
        };
    }

    private void onNavAngebotChanged(ObservableValue observable, Navigation oldValue, Navigation newValue) {
        handleAccordion();
    }

    private ListCell createAngebotCell(ListView l) {
        return new ListCell<Navigation>() {
            {
                setPrefWidth(0);
            }

            @Override
            protected void updateItem(Navigation item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                    setText(null);
                    setStyle("");
                } else {
                    setText(item.toString());
                }
            }
        };
    }

    private void onNavVarianteChanged(ObservableValue observable, Navigation oldValue, Navigation newValue) {
        handleAccordion();
    }

    private ListCell createBorderedNavigationCell(ListView lv) {
        return new ListCell<Navigation>() {

            {
                setPrefWidth(0.);
            }

            @Override
            protected void updateItem(Navigation n, boolean empty) {
                super.updateItem(n, empty);
                // The class is removed first because cells are reused. Otherwise a cell that once
                // showed a bordered item would keep the border, and repeated updates would stack
                // the class.
                getStyleClass().remove("border-bottom");
                if (empty) {
                    setText(null);
                    setStyle("");
                } else {
                    setText(n.toString());
                    if (n.borderBottom) {
                        getStyleClass().add("border-bottom");
                    }
                }
            }
        };
    }

    private void onNavAbrechnungChanged(ObservableValue observable, Navigation oldValue, Navigation newValue) {
        handleAccordion();
    }

    private ListCell createVarianteCell(ListView l) {
        return new ListCell<Navigation>() {
            {
                setPrefWidth(0);
            }

            @Override
            protected void updateItem(Navigation item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                    setText(null);
                    setStyle("");
                } else {
                    setText(item.toString());
                }
            }
        };
    }

    // Reopens the project in a new window with the selected language and closes the current one
    private void switchLanguage(Locale l, ActionEvent e) {
        LanguageResourceBundle.setLocale(l);
        try {
            // A maximized window stays maximized only if a point 20 px inside its top-left corner
            // lies on the first screen. Negative coordinates are clamped to 0 first. Example: a
            // stage at x=-8, y=-8 gives the point (20, 20), which lies on a primary screen at
            // origin 0,0, so it stays maximized. Otherwise it is un-maximized before its size is
            // copied.
            if (mainScene.getStage().isMaximized()) {
                boolean unsetMaximized = true;
                if (!Screen.getScreens().isEmpty()) {
                    Rectangle2D mainScreenBounds = Screen.getScreens().getFirst().getBounds();
                    double x = Math.max(0, mainScene.getStage().getX()) + 20;
                    double y = Math.max(0, mainScene.getStage().getY()) + 20;
                    if (mainScreenBounds.contains(x, y)) {
                        unsetMaximized = false;
                    }
                }
                LOGGER.info("Screen is maximized. New setMaximized==" + !unsetMaximized);
                mainScene.getStage().setMaximized(!unsetMaximized);
            }
            MainScene msNew = openNewWindow(mainScene.getWidth(), mainScene.getHeight());
            msNew.getController().loadProject(mainScene.getProject(), fileChooserFile);

            // Only the first expanded pane, checked in this order, is restored, together with the
            // index selected in its list.
            if (mainScene.getController().titlePaneAllgemein.isExpanded()) {
                msNew.getController().titlePaneAllgemein.setExpanded(true);
                int oldId = mainScene.getController().listViewAllgemein.getSelectionModel().getSelectedIndex();
                msNew.getController().listViewAllgemein.getSelectionModel().clearAndSelect(oldId);
            } else if (mainScene.getController().titlePaneAusschreibung.isExpanded()) {
                msNew.getController().titlePaneAusschreibung.setExpanded(true);
                int oldId = mainScene.getController().listViewAusschreibung.getSelectionModel().getSelectedIndex();
                msNew.getController().listViewAusschreibung.getSelectionModel().clearAndSelect(oldId);
            } else if (mainScene.getController().titlePaneAngebot.isExpanded()) {
                msNew.getController().titlePaneAngebot.setExpanded(true);
                int oldId = mainScene.getController().listViewAngebot.getSelectionModel().getSelectedIndex();
                msNew.getController().listViewAngebot.getSelectionModel().clearAndSelect(oldId);
            } else if (mainScene.getController().titlePaneVariante.isExpanded()) {
                msNew.getController().titlePaneVariante.setExpanded(true);
                int oldId = mainScene.getController().listViewVariante.getSelectionModel().getSelectedIndex();
                msNew.getController().listViewVariante.getSelectionModel().clearAndSelect(oldId);
            }else if (mainScene.getController().titlePaneAbrechnung.isExpanded()) {
                msNew.getController().titlePaneAbrechnung.setExpanded(true);
                int oldId = mainScene.getController().listViewAbrechnung.getSelectionModel().getSelectedIndex();
                msNew.getController().listViewAbrechnung.getSelectionModel().clearAndSelect(oldId);
            }
            // Called after the selection is restored so that the new window shows the content for
            // that entry.
            msNew.getController().handleAccordion();
            msNew.getStage().setX(mainScene.getStage().getX());
            msNew.getStage().setY(mainScene.getStage().getY());

            mainScene.getStage().close();
            openScenes.remove(mainScene);
        } catch (IOException e1) {
            DialogUtil.showAlertDialog(e1, getOwner());
        }
    }

    private void alignPreiserhebungen(Resources.RichtpreisResource rpr, ActionEvent t) {
        handleAlignPreiserhebungen(rpr.url());
    }

    private void alignPA(Resources.RichtpreisResource rpr, ActionEvent t) {
        handleAlignPA(rpr.url());
    }
}
