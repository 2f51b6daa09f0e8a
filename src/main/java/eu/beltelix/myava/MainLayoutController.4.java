package eu.beltelix.myava;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;
import eu.beltelix.myava.abrechnung.AbrechnungPaneLayoutController;
import eu.beltelix.myava.allgemein.AllgemeinPaneLayoutController;
import eu.beltelix.myava.allgemein.ProjektdatenLayoutController;
import eu.beltelix.myava.angebot.AngebotPaneLayoutController;
import eu.beltelix.myava.ausschreibung.AusschreibungPaneLayoutController;
import eu.beltelix.myava.javafx.Cleanable;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.resource.CombinedResourceBundle;
import eu.beltelix.myava.resource.LanguageResourceBundle;
import eu.beltelix.myava.resource.ResourceBundleHelper;
import eu.beltelix.myava.variante.VariantePaneLayoutController;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Logger;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

/**
 * Main layout controller: handles the navigation accordion, the module locks
 * and the loading of the section panes and their toolbar items.
 */
public class MainLayoutController extends BorderPane implements Initializable {
	private static final Logger LOGGER = Logger.getLogger(MainLayoutController.class.getName());

	@FXML
	ToolBar toolBarTop;

	@FXML
	Label labelLanguage;

	@FXML
	protected BorderPane content;

	@FXML
	protected SplitPane mainSplitPane;

	@FXML
	protected ListView<Navigation> listViewAllgemein;

	@FXML
	protected ListView<Navigation> listViewAusschreibung;

	@FXML
	protected ListView<Navigation> listViewAngebot;

	@FXML
	protected ListView<Navigation> listViewVariante;

	@FXML
	protected ListView<Navigation> listViewAbrechnung;

	@FXML
	TitledPane titlePaneAllgemein;
	@FXML
	TitledPane titlePaneAusschreibung;
	@FXML
	TitledPane titlePaneAngebot;
	@FXML
	TitledPane titlePaneVariante;
	@FXML
	TitledPane titlePaneAbrechnung;

	private File fileChooserFile = null;
	private ResourceBundleHelper resourceBundleHelper;
	private MainScene mainScene;

	@FXML
	private Pane bottomNaviPane;

	/**
	 * Controllers to be cleaned when handleAccordion switches to a different pane; the list is
	 * emptied at each switch.
	 */
	final List<Cleanable> cleanables = new ArrayList<>();

	/**
	 * The pane and list index of the last load, used by handleAccordion to decide whether a reload
	 * is needed.
	 */
	TitledPane prevTitlePane;
	int prevTitlePaneIndex = Integer.MIN_VALUE;
	boolean prevAllTitlePanesNotExpanded = false;

    @FXML
    protected void handleLabelLanguageClicked() {
    	try {
    		LOGGER.info("handleLabelLanguageClicked");
    		// Unmanaged as well as hidden, so the label gives up its layout space in the toolbar.
    		labelLanguage.setManaged(false);
    		labelLanguage.setVisible(false);
		} catch (Exception e) {
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}
    
    /**
     * Applies the license lock to the pane just loaded into content's center, so it must run after
     * the navigation handler has set that center. With none of modules "a", "b" or "p" licensed
     * the program runs in full mode and nothing is locked. Otherwise Allgemein and Angebot are
     * locked when "p" is present, Ausschreibung when "a" is missing, and Variante and Abrechnung
     * when "b" is missing.
     */
    void lockModule(Section section) {
    	boolean hasModuleA = LicenseRuntime.hasLicenseModule("a");
    	boolean hasModuleB = LicenseRuntime.hasLicenseModule("b");
    	boolean hasModuleP = LicenseRuntime.hasLicenseModule("p");
    	boolean isFullMode = !hasModuleA && !hasModuleB && !hasModuleP;
    	if (!isFullMode) {
	    	boolean doLock = false;
	    	switch (section) {
	    	case ALLGEMEIN: case ANGEBOT:
	    		doLock = hasModuleP;
	    		break;
	    	case AUSSCHREIBUNG:
	    		doLock = !hasModuleA;
	    		break;
	    	case VARIANTE: case ABRECHHNUNG:
	    		doLock = !hasModuleB;
	    		break;
	    	default:
	    		break;
	    	}
	    	if (doLock) {
	    		StackPane stackPane = new StackPane();
	    		Node n = content.getCenter();
	    		// Adding the current center to the StackPane takes it out of content, since a
	    		// JavaFX node has only one parent. The disabled pane then sits under the lock
	    		// label, and setCenter below puts the stack back in its place.
	    		stackPane.getChildren().add(n);
	    		n.setDisable(true);
	    		
	    		Locale locale = LanguageResourceBundle.getLocalee();
	    		String m;
	    		// This is an identity check, so the Italian text appears only when getLocalee
	    		// returns the Locale.ITALY constant itself. Every other locale gets the German
	    		// text.
	    		if (locale == Locale.ITALY) {
	    			m = "La Sua licenza non include questa sezione.";
	    		} else {
	    			m = "Ihre Lizenz beinhaltet diesen Bereich nicht.";
	    		}
	    		Label label = new Label(m);
	    		label.setGraphic(new FontAwesomeIconView(FontAwesomeIcon.LOCK));
	    		label.setStyle("-fx-background-color: RGB(255,255,0, 0.1);");
	    		label.setPadding(new Insets(20,20,20,20));
	    		stackPane.getChildren().add(label);
	    		
	            content.setCenter(stackPane);
	    	}
    	}
    }

	enum Section {
		ALLGEMEIN, AUSSCHREIBUNG, ANGEBOT, VARIANTE, ABRECHHNUNG
	}

	/**
	 * List.remove on an absent class does nothing, so this can run whatever section is current and
	 * leaves neither pane with a divider class.
	 */
	private void clearStyle() {
		mainSplitPane.getStyleClass().remove("dividerAllgemein");
		mainSplitPane.getStyleClass().remove("dividerAusschreibung");
		mainSplitPane.getStyleClass().remove("dividerAngebot");
		mainSplitPane.getStyleClass().remove("dividerVariante");
		mainSplitPane.getStyleClass().remove("dividerAbrechnung");

		bottomNaviPane.getStyleClass().remove("dividerAllgemein");
		bottomNaviPane.getStyleClass().remove("dividerAusschreibung");
		bottomNaviPane.getStyleClass().remove("dividerAngebot");
		bottomNaviPane.getStyleClass().remove("dividerVariante");
		bottomNaviPane.getStyleClass().remove("dividerAbrechnung");
	}

	@FXML
	public void handleAccordion() {
		handleAccordion(false);
	}

	public void handleAccordion(boolean forceReload) {
		LOGGER.info("Accordion change");
		boolean allTitlePanesNotExpanded = !titlePaneAllgemein.isExpanded() && !titlePaneAusschreibung.isExpanded() && !titlePaneAngebot.isExpanded() && !titlePaneVariante.isExpanded() && !titlePaneAbrechnung.isExpanded();
		// With forceReload and every pane collapsed, Ausschreibung is expanded so that the branch
		// below has a section to load.
		if (forceReload && allTitlePanesNotExpanded) {
			// open the Ausschreibung pane
			titlePaneAusschreibung.setExpanded(true);
		}

		// Reloading is skipped when no pane is expanded, or when the expanded pane and its
		// selected index match the last load. prevTitlePaneIndex starts at Integer.MIN_VALUE and a
		// selected index is never below -1, so the first call always loads. forceReload bypasses
		// this check entirely.
		if (!forceReload && (allTitlePanesNotExpanded
			|| (titlePaneAllgemein.isExpanded() && prevTitlePane == titlePaneAllgemein && listViewAllgemein.getSelectionModel().getSelectedIndex() == prevTitlePaneIndex) // keep existing pane
			|| (titlePaneAusschreibung.isExpanded() && prevTitlePane == titlePaneAusschreibung && listViewAusschreibung.getSelectionModel().getSelectedIndex() == prevTitlePaneIndex)
			|| (titlePaneAngebot.isExpanded() && prevTitlePane == titlePaneAngebot && listViewAngebot.getSelectionModel().getSelectedIndex() == prevTitlePaneIndex)
			|| (titlePaneVariante.isExpanded() && prevTitlePane == titlePaneVariante && listViewVariante.getSelectionModel().getSelectedIndex() == prevTitlePaneIndex)
			|| (titlePaneAbrechnung.isExpanded() && prevTitlePane == titlePaneAbrechnung && listViewAbrechnung.getSelectionModel().getSelectedIndex() == prevTitlePaneIndex))
		) {
			LOGGER.info("Keep TitlePane (and main window) as is");
		} else {
            // Controllers from the previous pane are cleaned and the list is emptied before the
            // new pane is built, so each clean runs once per switch. After that, clearStyle drops
            // the old divider class so only the new section's class is added.
            for (Cleanable controller : cleanables) controller.clean();
            cleanables.clear();
			clearStyle();

			if (titlePaneAllgemein.isExpanded()) {
				mainSplitPane.getStyleClass().add("dividerAllgemein");
				bottomNaviPane.getStyleClass().add("dividerAllgemein");
				// With no selection the first entry is selected and loaded, so opening a section
				// always shows a pane.
				if (listViewAllgemein.getSelectionModel().getSelectedIndex() < 0) {
					listViewAllgemein.getSelectionModel().select(0);
				}
				if (listViewAllgemein.getSelectionModel().getSelectedIndex() == 0) {
					handleNavAllgemeinProjektdaten();
				} else if (listViewAllgemein.getSelectionModel().getSelectedIndex() == 1) {
					handleNavAllgemeinPersonen();
				} else if (listViewAllgemein.getSelectionModel().getSelectedIndex() == 2) {
					handleNavAllgemeinGruppierung();
				} else if (listViewAllgemein.getSelectionModel().getSelectedIndex() == 3) {
					handleNavAllgemeinProjekteinstellungen();
				} else if (listViewAllgemein.getSelectionModel().getSelectedIndex() == 4) {
				}
				lockModule(Section.ALLGEMEIN);
				prevTitlePane = titlePaneAllgemein;
				// The index is recorded after the default select(0), so an unchanged selection is
				// recognised as "keep" on the next call.
				prevTitlePaneIndex = listViewAllgemein.getSelectionModel().getSelectedIndex();
			} else if (titlePaneAusschreibung.isExpanded()) {
				mainSplitPane.getStyleClass().add("dividerAusschreibung");
				bottomNaviPane.getStyleClass().add("dividerAusschreibung");
				LOGGER.info("Ausschreibung open");
				if (listViewAusschreibung.getSelectionModel().getSelectedIndex() < 0) {
					listViewAusschreibung.getSelectionModel().select(0);
				}
				if (listViewAusschreibung.getSelectionModel().getSelectedIndex() == 0) {
					handleNavAusschreibungLeistungen();
				} else if (listViewAusschreibung.getSelectionModel().getSelectedIndex() == 1) {
					handleNavAusschreibungBauteile();
				} else if (listViewAusschreibung.getSelectionModel().getSelectedIndex() == 2) {
					handleNavAusschreibungZusammenfassung();
				} else if (listViewAusschreibung.getSelectionModel().getSelectedIndex() == 3) {
					handleNavAusschreibungAnalyse();
				} else if (listViewAusschreibung.getSelectionModel().getSelectedIndex() == 4) {
					handleNavAusschreibungVertragsbedingungen();
				} else if (listViewAusschreibung.getSelectionModel().getSelectedIndex() == 5) {
					handleNavAusschreibungProjektkosten();
				}
				lockModule(Section.AUSSCHREIBUNG);
				prevTitlePane = titlePaneAusschreibung;
				prevTitlePaneIndex = listViewAusschreibung.getSelectionModel().getSelectedIndex();
			} else if (titlePaneAngebot.isExpanded()) {
				mainSplitPane.getStyleClass().add("dividerAngebot");
				bottomNaviPane.getStyleClass().add("dividerAngebot");
				LOGGER.info("Vergleich open");
				if (listViewAngebot.getSelectionModel().getSelectedIndex() < 0) {
					listViewAngebot.getSelectionModel().select(0);
				}
				if (listViewAngebot.getSelectionModel().getSelectedIndex() == 0) {
					handleNavAngebotAngebotsverfahren();
				} else if (listViewAngebot.getSelectionModel().getSelectedIndex() == 1) {
					handleNavAngebotEingeben();
				} else if (listViewAngebot.getSelectionModel().getSelectedIndex() == 2) {
					handleNavAngebotAnalyse();
				} else if (listViewAngebot.getSelectionModel().getSelectedIndex() == 3) {
					handleNavAngebotVergleichen();
				}
				lockModule(Section.ANGEBOT);
				prevTitlePane = titlePaneAngebot;
				prevTitlePaneIndex = listViewAngebot.getSelectionModel().getSelectedIndex();
			} else if (titlePaneVariante.isExpanded()) {
				mainSplitPane.getStyleClass().add("dividerVariante");
				bottomNaviPane.getStyleClass().add("dividerVariante");
				LOGGER.info("Variante open");
				if (listViewVariante.getSelectionModel().getSelectedIndex() < 0) {
					listViewVariante.getSelectionModel().select(0);
				}
				if (listViewVariante.getSelectionModel().getSelectedIndex() == 0) {
					handleNavVarianteNeupreise();
				} else if (listViewVariante.getSelectionModel().getSelectedIndex() == 1) {
					handleNavVarianteNeupreisProtokoll();
				} else if (listViewVariante.getSelectionModel().getSelectedIndex() == 2) {
					handleNavVarianteErstellen();
				} else if (listViewVariante.getSelectionModel().getSelectedIndex() == 3) {
					handleNavVarianteGenehmigen();
				} else if (listViewVariante.getSelectionModel().getSelectedIndex() == 4) {
					handleNavVarianteDifferenz();
				}
				lockModule(Section.VARIANTE);
				prevTitlePane = titlePaneVariante;
				prevTitlePaneIndex = listViewVariante.getSelectionModel().getSelectedIndex();
			} else if (titlePaneAbrechnung.isExpanded()) {
				mainSplitPane.getStyleClass().add("dividerAbrechnung");
				bottomNaviPane.getStyleClass().add("dividerAbrechnung");
				LOGGER.info("Lists open");
				if (listViewAbrechnung.getSelectionModel().getSelectedIndex() < 0) {
					listViewAbrechnung.getSelectionModel().select(0);
				}
				if (listViewAbrechnung.getSelectionModel().getSelectedIndex() == 0) {
					handleNavAbrechnungAllgemein();
				} else if (listViewAbrechnung.getSelectionModel().getSelectedIndex() == 1) {
					handleNavAbrechnungWeitervergabe();
				} else if (listViewAbrechnung.getSelectionModel().getSelectedIndex() == 2) {
					handleNavAbrechnungMasseneingabe();
				} else if (listViewAbrechnung.getSelectionModel().getSelectedIndex() == 3) {
					handleNavAbrechnungRegiearbeiten();
				} else if (listViewAbrechnung.getSelectionModel().getSelectedIndex() == 4) {
					handleNavAbrechnungBaufortschritt();
				} else if (listViewAbrechnung.getSelectionModel().getSelectedIndex() == 5) {
					handleNavAbrechnungBuchhaltungsregister();
				} else if (listViewAbrechnung.getSelectionModel().getSelectedIndex() == 6) {
					handleNavAbrechnungAnalyse();
				} else if (listViewAbrechnung.getSelectionModel().getSelectedIndex() == 7) {
					handleNavAbrechnungPreisrevision();
				} else if (listViewAbrechnung.getSelectionModel().getSelectedIndex() == 8) {
					handleNavAbrechnungDokumente();
				} else if (listViewAbrechnung.getSelectionModel().getSelectedIndex() == 9) {
					handleNavAbrechnungGruppen();
				}
				lockModule(Section.ABRECHHNUNG);
				prevTitlePane = titlePaneAbrechnung;
				prevTitlePaneIndex = listViewAbrechnung.getSelectionModel().getSelectedIndex();
			} else {
				LOGGER.info("none open");
			}
		}

		prevAllTitlePanesNotExpanded = allTitlePanesNotExpanded;
	}

	void resetToolBarTop() {
		// The first six toolbar items are fixed. Everything after them came from the previously
		// loaded section and is removed from the end, for example nine items become six. Each
		// getXPane calls this before appending its own items, so section items never pile up.
		while (toolBarTop.getItems().size() > 6) {
			toolBarTop.getItems().remove(toolBarTop.getItems().size() - 1);
		}
	}

	/**
	 * Loads the Allgemein layout only for its controller. The controller gets the project and the
	 * file, and its toolbar items are appended to toolBarTop. The returned BorderPane is a new,
	 * empty one that the caller fills. This needs mainScene set, because it reads the project from
	 * it.
	 */
	BorderPane getAllgemeinPane() throws IOException {
		resetToolBarTop();
		// resource bundles
		ResourceBundle resourceBundleAllgemein = ResourceBundle.getBundle("eu/beltelix/myava/allgemein/AllgemeinPaneLayout");
		ResourceBundle resourceBundleAbstract = ResourceBundle.getBundle("eu/beltelix/myava/AbstractPaneLayout");
		// The section bundle is listed before the shared AbstractPaneLayout bundle, so the FXML
		// can resolve keys from both.
		CombinedResourceBundle combinedResourceBundle = new CombinedResourceBundle(Arrays.asList(resourceBundleAllgemein, resourceBundleAbstract));

		FXMLLoader fxmlLoader = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/allgemein/AllgemeinPaneLayout.fxml"), combinedResourceBundle);
		fxmlLoader.load();

		AllgemeinPaneLayoutController layoutController = fxmlLoader.getController();
		Project proj = mainScene.getProject();
		layoutController.updateData(proj, fileChooserFile);
		layoutController.setWindow(getOwner());

		for (Node n : layoutController.toolBar.getItems()) {
			toolBarTop.getItems().add(n);
		}

		return new BorderPane();
	}

	/**
	 * Same steps as getAllgemeinPane, for the Ausschreibung layout.
	 */
	BorderPane getAuschreibungPane() throws IOException {
		resetToolBarTop();
		// resource bundles
		ResourceBundle resourceBundleAusschreibung = ResourceBundle.getBundle("eu/beltelix/myava/ausschreibung/AusschreibungPaneLayout");
		ResourceBundle resourceBundleAbstract = ResourceBundle.getBundle("eu/beltelix/myava/AbstractPaneLayout");
		CombinedResourceBundle combinedResourceBundle = new CombinedResourceBundle(Arrays.asList(resourceBundleAusschreibung, resourceBundleAbstract));

		FXMLLoader fxmlLoader = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/ausschreibung/AusschreibungPaneLayout.fxml"), combinedResourceBundle);
		fxmlLoader.load();

		AusschreibungPaneLayoutController layoutController = fxmlLoader.getController();
		Project proj = mainScene.getProject();
		layoutController.updateData(proj, fileChooserFile);
		layoutController.setWindow(getOwner());

		for (Node n : layoutController.toolBar.getItems()) {
			toolBarTop.getItems().add(n);
		}

		return new BorderPane();
	}

	/**
	 * Same steps as getAllgemeinPane, for the Angebot layout.
	 */
	BorderPane getAngebotPane() throws IOException {
		resetToolBarTop();
		// resource bundles
		ResourceBundle resourceBundleAngebot = ResourceBundle.getBundle("eu/beltelix/myava/angebot/AngebotPaneLayout");
		ResourceBundle resourceBundleAbstract = ResourceBundle.getBundle("eu/beltelix/myava/AbstractPaneLayout");
		CombinedResourceBundle combinedResourceBundle = new CombinedResourceBundle(Arrays.asList(resourceBundleAngebot, resourceBundleAbstract));

		FXMLLoader fxmlLoader = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/angebot/AngebotPaneLayout.fxml"), combinedResourceBundle);
		fxmlLoader.load();

		AngebotPaneLayoutController layoutController = fxmlLoader.getController();
		Project proj = mainScene.getProject();
		layoutController.updateData(proj, fileChooserFile);
		layoutController.setWindow(getOwner());

		for (Node n : layoutController.toolBar.getItems()) {
			toolBarTop.getItems().add(n);
		}

		return new BorderPane();
	}

	/**
	 * Same steps as getAllgemeinPane, for the Variante layout.
	 */
	BorderPane getVariantePane() throws IOException {
		resetToolBarTop();
		// resource bundles
		ResourceBundle resourceBundleVariante = ResourceBundle.getBundle("eu/beltelix/myava/variante/VariantePaneLayout");
		ResourceBundle resourceBundleAbstract = ResourceBundle.getBundle("eu/beltelix/myava/AbstractPaneLayout");
		CombinedResourceBundle combinedResourceBundle = new CombinedResourceBundle(Arrays.asList(resourceBundleVariante, resourceBundleAbstract));

		FXMLLoader fxmlLoader = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/variante/VariantePaneLayout.fxml"), combinedResourceBundle);
		fxmlLoader.load();

		VariantePaneLayoutController layoutController = fxmlLoader.getController();
		Project proj = mainScene.getProject();
		layoutController.updateData(proj, fileChooserFile);
		layoutController.setWindow(getOwner());

		for (Node n : layoutController.toolBar.getItems()) {
			toolBarTop.getItems().add(n);
		}

		return new BorderPane();
	}

	/**
	 * Same steps as getAllgemeinPane, for the Abrechnung layout.
	 */
	BorderPane getAbrechnungPane() throws IOException {
		resetToolBarTop();
		// resource bundles
		ResourceBundle resourceBundleAbrechnung = ResourceBundle.getBundle("eu/beltelix/myava/abrechnung/AbrechnungPaneLayout");
		ResourceBundle resourceBundleAbstract = ResourceBundle.getBundle("eu/beltelix/myava/AbstractPaneLayout");
		CombinedResourceBundle combinedResourceBundle = new CombinedResourceBundle(Arrays.asList(resourceBundleAbrechnung, resourceBundleAbstract));

		FXMLLoader fxmlLoader = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/abrechnung/AbrechnungPaneLayout.fxml"), combinedResourceBundle);
		fxmlLoader.load();

		AbrechnungPaneLayoutController layoutController = fxmlLoader.getController();
		Project proj = mainScene.getProject();
		layoutController.updateData(proj, fileChooserFile);
		layoutController.setWindow(getOwner());

		for (Node n : layoutController.toolBar.getItems()) {
			toolBarTop.getItems().add(n);
		}

		return new BorderPane();
	}

	@FXML
	protected void handleNavAllgemeinProjektdaten() {
		try {
			// Before mainScene is set there is no project to show. Returning here avoids
			// dereferencing mainScene in getAllgemeinPane.
			if (mainScene == null) {
				return;
			}
			BorderPane bpA = getAllgemeinPane();
			TabPane tabPane = new TabPane();
			// The single Projektdaten tab cannot be closed, so the pane can never be left empty.
			tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
			ResourceBundle resourceBundle = ResourceBundle.getBundle("eu/beltelix/myava/allgemein/ProjektdatenLayout");
			FXMLLoader fxmlLoader = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/allgemein/ProjektdatenLayout.fxml"), resourceBundle);
			Node node = fxmlLoader.load();
			ProjektdatenLayoutController layoutController = fxmlLoader.getController();
			layoutController.updateData(mainScene.getProject());

			Tab tab = new Tab();
			tab.setText(resourceBundleHelper.getResourceString("nav.allgemein.projektdaten"));
			tab.setContent(node);
			tabPane.getTabs().add(tab);
			bpA.setCenter(tabPane);

			updatePane(bpA);
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}
}
