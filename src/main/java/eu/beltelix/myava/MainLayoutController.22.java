package eu.beltelix.myava;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;
import eu.beltelix.myava.filelock.FileLock;
import eu.beltelix.myava.project._2017.RichtpreisVerzeichnis;
import eu.beltelix.myava.resource.LanguageResourceBundle;
import eu.beltelix.myava.resource.ResourceBundleHelper;
import eu.beltelix.myava.util.PreisanalyseUtil;
import eu.beltelix.myava.util.RichtpreisUtil;

import java.awt.Desktop;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Font;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Screen;
import javafx.stage.Stage;

public class MainLayoutController extends BorderPane implements Initializable {

	private final static Logger LOGGER = Logger.getLogger(MainLayoutController.class.getName());

	private ResourceBundleHelper resourceBundleHelper;

	private static final Set<Stage> rpvEditorStages;

	private MainScene mainScene;

	/**
	 * Opens a price list either in the read-only viewer or in the editor window. When extra price
	 * lists are given, the editor also gets a side window with one tab per list. Any exception is
	 * logged and shown as an alert, so callers never see it.
	 */
	protected void handleRPVEditor(URL url, boolean readOnly, String rpvHint,
			List<RichtpreisUtil.AdditionalRPV> additionalRPVs, Properties properties) {
		try {
			LOGGER.info("About to start RPV Editor for " + url + " // readOnly == " + readOnly);

			if (additionalRPVs == null) {
				LOGGER.info("AdditionalRPV -> none!");
			} else {
				LOGGER.info("AdditionalRPV (size=" + additionalRPVs.size() + "): " + Arrays.toString(additionalRPVs.toArray()));
			}

			// check first if rpv is locked
			if (!readOnly) {
				FileLock.LockInformation li = RPVEditorLayoutController.isLocked(url);
				if (li.isLocked()) {
					Optional<ButtonType> result = DialogUtil.showYesNoDialog(null,
							resourceBundleHelper.getResourceString("dialog.dateiBereitsGeoeffnetLesemodus",
									li.file(), li.lockUsername()),
							null, getOwner());
					// Closing the dialog or answering anything but Yes cancels the whole open, and
					// no window is created.
					if (!result.isPresent() || result.get() != ButtonType.YES) {
						return;
					}
					// A file locked by someone else is still opened, but only in the viewer branch
					// below.
					readOnly = true;
				}
			}

			if (readOnly) {
				ResourceBundle resourceBundle = RichtpreiseLayout3Controller.getResourceBundle();

				FXMLLoader fxmlLoader = new FXMLLoader(
						Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/RichtpreiseLayout3.fxml"),
						resourceBundle);
				Node node = fxmlLoader.load();
				RichtpreiseLayout3Controller rpvLayoutController = (RichtpreiseLayout3Controller) fxmlLoader.getController();

				rpvLayoutController.setLeistungAddable(null);

				StackPane root = new StackPane();

				Scene scene = new Scene(root);

				final Stage stage = new Stage();

				stage.setTitle("myAVA " + resourceBundle.getString("title.richtpreise"));

				if (rpvHint != null && !rpvHint.trim().isEmpty())
					stage.setTitle(stage.getTitle() + " " + rpvHint);

				stage.setScene(scene);
				if (Resources.IMAGE_MYAVA_ICO != null)
					stage.getIcons().add(new Image(Resources.IMAGE_MYAVA_ICO.openStream()));

				root.getChildren().add(node);

				// The price list is loaded off the FX thread so the window can appear at once.
				// Task.failed() runs on the FX thread, so closing the stage and showing the alert
				// there is allowed.
				final Task<Void> task = new Task<Void>() {
					@Override
					protected Void call() throws Exception {
						RichtpreisVerzeichnis rpv = RichtpreisUtil.loadRichtpreisReadOnly(url);

						rpvLayoutController.updateData(rpv, rpvHint);

						return null;
					}

					@Override
					protected void failed() {
						LOGGER.warning("Failed to open " + url);
						stage.close();
						DialogUtil.showAlertDialog(getException(), "Failed to open " + url, getOwner());
					}
				};
				Thread th = new Thread(task);
				// Daemon, so a slow load does not keep the JVM alive after the application exits.
				th.setDaemon(true);
				th.start();

				// Shown right after the load starts, so the window may appear before its data.
				rpvLayoutController.showStage(stage, getOwner());
			} else {
				ResourceBundle resourceBundle = RPVEditorLayoutController.getResourceBundle();

				FXMLLoader fxmlLoader = new FXMLLoader(
						Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/RPVEditorLayout.fxml"),
						resourceBundle);
				Node node = fxmlLoader.load();
				RPVEditorLayoutController layoutController = (RPVEditorLayoutController) fxmlLoader.getController();

				Scene scene = new Scene((Parent) node);

				final Stage stage = new Stage();

				// The editor sits 25 px inside the main window and is 50 px smaller. For example,
				// a main window of 1200×800 at (100,100) gives 1150×750 at (125,125). With no main
				// stage, the size is left to the scene.
				if (mainScene != null && mainScene.stage != null) {
					stage.setWidth(mainScene.stage.getWidth() - 50);
					stage.setHeight(mainScene.stage.getHeight() - 50);
					stage.setMaximized(mainScene.stage.isMaximized());

					stage.setX(mainScene.stage.getX() + 25);
					stage.setY(mainScene.stage.getY() + 25);
				}

				stage.setScene(scene);
				if (Resources.IMAGE_MYAVA_ICO != null)
					stage.getIcons().add(new Image(Resources.IMAGE_MYAVA_ICO.openStream()));

				Stage stageAdditional = null;
				boolean fillscreen = false;
				double fillscreenMain = 0.7;
				boolean showWindow = true;
				if (additionalRPVs != null && !additionalRPVs.isEmpty()) {
					layoutController.setDividerPosition(0, 0.1);

					LOGGER.info("AdditionalRPV, starting");

					if (properties != null) {
						// Boolean.parseBoolean gives false for a missing key.
						layoutController.setNewPositionNoNP(Boolean.parseBoolean(properties.getProperty("newPosition.noNP")));

						BigDecimal sicherheit = null;
						BigDecimal allgemeinspesen = null;
						BigDecimal unternehmergewinn = null;
						try {
							// A missing or non-numeric value makes the BigDecimal constructor
							// throw, and the field stays null.
							sicherheit = new BigDecimal(properties.getProperty("marktpreisErhebung.s"));
						} catch (Exception ex) {

						}
						try {
							allgemeinspesen = new BigDecimal(properties.getProperty("marktpreisErhebung.ags"));
						} catch (Exception ex) {

						}
						try {
							unternehmergewinn = new BigDecimal(properties.getProperty("marktpreisErhebung.ug"));
						} catch (Exception ex) {

						}
						PreisanalyseUtil.S_AGS_UG defaults = null;
						// Defaults are built only when S is set or both AGS and UG are set. A lone
						// AGS or UG without S is dropped, and null is passed on.
						if (sicherheit != null || (allgemeinspesen != null && unternehmergewinn != null))
							defaults = new PreisanalyseUtil.S_AGS_UG(sicherheit, allgemeinspesen, unternehmergewinn);
						layoutController.setMarktpreisErhebungS_AGS_UG(defaults);
					}

					stageAdditional = new Stage();

					layoutController.setAdditionalInformation(stageAdditional, additionalRPVs);

					//
					// TAB PANE
					//
					TabPane tabPane = new TabPane();
					tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
					tabPane.setStyle("-fx-opacity: 0.9; -fx-background-color: WhiteSmoke;");

					Scene sceneAdditional = new Scene(tabPane);

					stageAdditional.setScene(sceneAdditional);
					if (Resources.IMAGE_MYAVA_ICO != null)
						stageAdditional.getIcons().add(new Image(Resources.IMAGE_MYAVA_ICO.openStream()));

					// INFO TAB
					Tab tabInfo = new Tab("INFO");
					tabPane.getTabs().add(tabInfo);

					if (properties != null) {

						String title = properties.getProperty("additionalRPV.title");
						if (title != null)
							stageAdditional.setTitle(title);

						String infoDe = properties.getProperty("additionalRPV.info.de");
						String infoIt = properties.getProperty("additionalRPV.info.it");
						// A missing key reads as false here and for showWindow. So with a
						// properties object present, the side window stays hidden unless the key
						// says "true". It only defaults to shown when properties is null.
						fillscreen = Boolean.parseBoolean(properties.getProperty("additionalRPV.fillscreen"));
						try {
							// A missing or bad value leaves the 0.7 default; only a warning is
							// logged.
							fillscreenMain = Double.parseDouble(properties.getProperty("additionalRPV.fillscreen.main"));
						} catch (Exception ign) {
							LOGGER.warning(ign.getMessage());
						}
						showWindow = Boolean.parseBoolean(properties.getProperty("additionalRPV.showWindow"));
						String info;
						// Italian text is used for the Italian locale and German otherwise. Each
						// falls back to the other language when blank.
						if (LanguageResourceBundle.getLocalee() == Locale.ITALY) {
							info = infoIt;
							if (info == null || info.trim().isEmpty()) {
								info = infoDe;
							}
						} else {
							info = infoDe;
							if (info == null || info.trim().isEmpty()) {
								info = infoIt;
							}
						}
						if (info != null && !info.trim().isEmpty()) {
							info = info.trim();
							// Text starting with "<" is treated as HTML and rendered in a WebView.
							// Anything else becomes a wrapped label.
							if (info.startsWith("<")) {
								setWebView(tabInfo, info);
							} else {

								Label labelInfo = new Label();
								labelInfo.setPadding(new Insets(10));
								labelInfo.setFont(new Font(16));
								labelInfo.setWrapText(true);
								labelInfo.setText(info);

								tabInfo.setContent(labelInfo);
							}
						}
					}

					// Favorites are read once. Non-Richtpreise entries are then split by name:
					// each goes into exactly one of the Favorites or Others panes. Richtpreise
					// entries get top-level tabs.
					List<String> favorites = getAdditionalRPVsFavorites();

					// richtpreise tabs
					for (RichtpreisUtil.AdditionalRPV additionalRPV : additionalRPVs) {
						if (additionalRPV.richtpreise()) {
							LOGGER.info("Add Richtpreise tab for " + additionalRPV.name() + " --> " + additionalRPV.url());
							Tab tab = createAdditionalRpvTab(additionalRPV, false, null, null);
							tabPane.getTabs().add(tab);
						}
					}

					// externe preislisten
					TabPane tabPaneOthers = new TabPane();
					TabPane tabPaneFavorites = new TabPane();
					Tab tabFavorites = new Tab( LanguageResourceBundle.getLocalee() == Locale.ITALY ? "Listini (preferiti)" : "Preislisten (Favoriten)");
					tabPane.getTabs().add(tabFavorites);
					tabPaneFavorites.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
					tabFavorites.setContent(tabPaneFavorites);
					// favorite tabs
					for (RichtpreisUtil.AdditionalRPV additionalRPV : additionalRPVs) {
						if (!additionalRPV.richtpreise()) {
							if (favorites.contains(additionalRPV.name())) {
								LOGGER.info("Add Favorite tab for " + additionalRPV.name() + " --> " + additionalRPV.url());
								Tab tab = createAdditionalRpvTab(additionalRPV, true, tabPaneFavorites, tabPaneOthers);
								tabPaneFavorites.getTabs().add(tab);
							}
						}
					}
					Tab tabOthers = new Tab(LanguageResourceBundle.getLocalee() == Locale.ITALY ? "Listini (altri)" : "Preislisten (Weitere)");
					tabPane.getTabs().add(tabOthers);
					tabPaneOthers.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
					tabOthers.setContent(tabPaneOthers);
					// sonstige tabs
					for (RichtpreisUtil.AdditionalRPV additionalRPV : additionalRPVs) {
						if (!additionalRPV.richtpreise()) {
							if (!favorites.contains(additionalRPV.name())) {
								LOGGER.info("Add Non-Favorite tab for " + additionalRPV.name() + " --> " + additionalRPV.url());
								Tab tab = createAdditionalRpvTab(additionalRPV, false, tabPaneFavorites, tabPaneOthers);
								tabPaneOthers.getTabs().add(tab);
							}
						}
					}

					tabPane.getSelectionModel().selectedItemProperty().addListener(new DelayedChangeListener());
					tabPaneFavorites.getSelectionModel().selectedItemProperty().addListener(new DelayedChangeListener());
					tabPaneOthers.getSelectionModel().selectedItemProperty().addListener(new DelayedChangeListener());

					LOGGER.info("AdditionalRPV, fillscreen: " + fillscreen);
					if (fillscreen) {
						// Un-maximized first, otherwise the explicit bounds below would not take
						// effect.
						stage.setMaximized(false);
						Screen screen = getScreenForStage(mainScene.stage);
						if (screen == null) {
							screen = Screen.getPrimary();
						}
						// Ratios outside 0.1 to 0.95 fall back to 0.7. On a 1920 px wide screen,
						// 0.7 gives the editor 1344 px from the left edge. The side window gets
						// the other 576 px, directly to its right.
						if (fillscreenMain < 0.1 || fillscreenMain > 0.95)
							fillscreenMain = 0.7;

						Rectangle2D screenBounds = screen.getVisualBounds();

						stage.setX(screenBounds.getMinX());
						stage.setY(screenBounds.getMinY());
						stage.setWidth(screenBounds.getWidth() * fillscreenMain);
						stage.setHeight(screenBounds.getHeight());

						stageAdditional.setY(screenBounds.getMinY());
						stageAdditional.setX(stage.getX() + stage.getWidth());
						stageAdditional.setWidth(screenBounds.getWidth() * (1 - fillscreenMain));
						stageAdditional.setHeight(screenBounds.getHeight());
					}

				}

				stage.show();
				// Registered after showing; the editor receives the shared set together with its
				// own stage.
				rpvEditorStages.add(stage);

				layoutController.openURL(url, readOnly, stage, rpvEditorStages);

				if (stageAdditional != null) {
					if (!fillscreen) {
						// Without fillscreen, the side window overlaps the editor's right edge by
						// 50 px.
						stageAdditional.setX(stage.getX() + stage.getWidth() - 50);
					}

					LOGGER.info("AdditionalRPV, stageAdditional X/Y width/height: " + stageAdditional.getX() + "/" + stageAdditional.getY()
							+ "  " + stageAdditional.getWidth() + "/" + stageAdditional.getHeight());
					if (showWindow) {
						stageAdditional.show();
					}
				}
			}
		} catch (Exception ex) {
			LOGGER.warning(ex.getMessage());
			DialogUtil.showAlertDialog(ex, getOwner());
		}
	}

	/**
	 * Favorites are stored in user preferences as one string of names joined by "#". A name
	 * containing "#" is split on reload, and a stored empty string reads back as one empty name.
	 */
	List<String> getAdditionalRPVsFavorites() {
		List<String> list = new ArrayList<>();

		Preferences prefs = Preferences.userNodeForPackage(Constants.PREFERENCES_PACKAGE);
		if (prefs != null) {
			String additionalRPVsFavorites = prefs.get("additionalRPVsFavorites", null);
			if (additionalRPVsFavorites != null) {
				list.addAll(Arrays.asList(additionalRPVsFavorites.split("#")));
			}
		}

		return list;
	}

	void setAdditionalRPVsFavorites(final List<String> list) {
		Preferences prefs = Preferences.userNodeForPackage(Constants.PREFERENCES_PACKAGE);
		// A null list leaves the stored favorites unchanged.
		if (prefs != null && list != null) {
			prefs.put("additionalRPVsFavorites", String.join("#", list));
		}
	}

	private void setWebView(final Tab tabInfo, final String info) {

		final WebView webView = new WebView();

		// Styling is injected as a data: URL user stylesheet, so the info HTML needs no CSS of its
		// own.
		webView.getEngine().setUserStyleSheetLocation("data:,body { font: 14px Arial; padding:10; }");
		webView.getEngine().loadContent(info);

		webView.setContextMenuEnabled(false);

		webView.getEngine().locationProperty().addListener((observable, oldValue, newValue) ->
				_lambda$setWebView$153(tabInfo, info, observable, oldValue, newValue));

		tabInfo.setContent(webView);
	}

	/**
	 * Returns the screen under the stage's top-left corner, or null when there is no stage or no
	 * screen there. A maximized stage's corner can lie just outside its screen. Probing 10 px
	 * inward keeps the 1×1 test rectangle on that screen.
	 */
	public static Screen getScreenForStage(final Stage stage) {
		if (stage != null) {
			double add = 0;
			if (stage.isMaximized())
				add = 10;
			for (Screen screen : Screen.getScreensForRectangle(stage.getX() + add, stage.getY() + add, 1.0, 1.0)) {
				return screen;
			}
		}
		return null;
	}

	Tab createAdditionalRpvTab(final RichtpreisUtil.AdditionalRPV additionalRPV, final boolean favorite, final TabPane tabPaneFavorites,
			TabPane tabPaneOthers) {
		// Underscores in list names are shown as spaces in tab titles.
		String tabName = additionalRPV.name().replaceAll("_", " ");
		final Tab tab = new Tab(tabName);
		final ResourceBundle resourceBundle = RichtpreiseLayout3Controller.getResourceBundle();
		final FXMLLoader fxmlLoader1 = new FXMLLoader(
				Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/RichtpreiseLayout3.fxml"),
				resourceBundle);

		// Content is not loaded here. Each tab carries its own loader inside an RpvLoadingTask in
		// its user data.
		tab.setUserData(new RpvLoadingTask(additionalRPV, tab, fxmlLoader1));

		resetContextMenuTab(tab, resourceBundle, additionalRPV, favorite, tabPaneFavorites, tabPaneOthers);

		return tab;
	}

	/**
	 * Rebuilds the tab's context menu, so it can be called again after a tab changes panes. The
	 * "favorite" flag decides whether Add or Remove is offered. Move items appear only for
	 * non-Richtpreise tabs when both panes are given; Richtpreise tabs get Refresh only.
	 */
	void resetContextMenuTab(final Tab tab, final ResourceBundle resourceBundle, final RichtpreisUtil.AdditionalRPV additionalRPV,
			final boolean favorite, TabPane tabPaneFavorites, TabPane tabPaneOthers) {
		ContextMenu contextMenu = new ContextMenu();

		MenuItem refreshMenuItem = new MenuItem(
				LanguageResourceBundle.getLocalee() == Locale.ITALY ? "Aggiorna" : "Aktualisieren");
		refreshMenuItem.setMnemonicParsing(false);
		refreshMenuItem.setGraphic(new FontAwesomeIconView(FontAwesomeIcon.REFRESH));
		contextMenu.getItems().add(refreshMenuItem);
		refreshMenuItem.setOnAction((event) -> {
			_lambda$resetContextMenuTab$154(resourceBundle, additionalRPV, tab, event);
		});

		if (!additionalRPV.richtpreise() && tabPaneFavorites != null && tabPaneOthers != null) {
			// manage favorites menu
			if (favorite == false) {
				MenuItem move = new MenuItem(
						LanguageResourceBundle.getLocalee() == Locale.ITALY ? "Aggiungi ai preferiti" : "Zu Favoriten hinzufügen");
				move.setMnemonicParsing(false);
				move.setGraphic(new FontAwesomeIconView(FontAwesomeIcon.PLUS_CIRCLE));
				contextMenu.getItems().add(move);
				move.setOnAction((event) -> {
					_lambda$resetContextMenuTab$155(tabPaneOthers, tab, resourceBundle, additionalRPV, favorite, tabPaneFavorites, event);
				});
			}
			if (favorite == true) {
				MenuItem move = new MenuItem(
						LanguageResourceBundle.getLocalee() == Locale.ITALY ? "Rimuovere come preferito" : "Als Favorit entfernen");
				move.setMnemonicParsing(false);
				move.setGraphic(new FontAwesomeIconView(FontAwesomeIcon.MINUS_CIRCLE));
				contextMenu.getItems().add(move);
				move.setOnAction((event) -> {
					_lambda$resetContextMenuTab$156(tabPaneFavorites, tab, resourceBundle, additionalRPV, favorite, tabPaneOthers, event);
				});
			}
		}

		tab.setContextMenu(contextMenu);
	}

	@FXML
	protected void handleVideosMenuAction() {
		try {
			LOGGER.info("Load Videos");

			// Browser failures are ignored silently. If Desktop is unsupported, getDesktop throws
			// UnsupportedOperationException, which reaches the outer handler and is shown as an
			// alert.
			try {
				Desktop.getDesktop().browse(new URI("https://videos.example/channel/myava-videos"));
			} catch (IOException | URISyntaxException e) {

			}
		} catch (Exception ex) {
			LOGGER.warning(ex.getMessage());
			DialogUtil.showAlertDialog(ex, getOwner());
		}
	}

	@FXML
	protected void handleDocumentationMenuAction() {
		try {
			LOGGER.info("Load Documentation");

			final WebView wv = new WebView();
			WebEngine webEngine = wv.getEngine();

			Locale locale = LanguageResourceBundle.getLocalee();
			// Italian help for the Italian locale, German otherwise. A missing resource leaves the
			// window blank rather than failing.
			if (locale == Locale.ITALY) {
				if (Resources.HELP_DOCUMENTATION_IT != null) {
					webEngine.load(Resources.HELP_DOCUMENTATION_IT.toExternalForm());
				}
			} else {
				if (Resources.HELP_DOCUMENTATION_DE != null) {
					webEngine.load(Resources.HELP_DOCUMENTATION_DE.toExternalForm());
				}
			}

			StackPane root = new StackPane();
			root.getChildren().add(wv);

			final Scene scene = new Scene(root, 1024, 600);

			final Stage stage = new Stage();
			stage.setTitle("myAVA " + resourceBundleHelper.getResourceString("menu.dokumentation") + " - Copyright © Sample Vendor");
			stage.setScene(scene);
			if (Resources.IMAGE_MYAVA_ICO != null)
				stage.getIcons().add(new Image(Resources.IMAGE_MYAVA_ICO.openStream()));
			// Owned by the main window only when one exists; otherwise the stage is standalone.
			if (getOwner() != null) {
				stage.initOwner(getOwner());
			}
			stage.show();

			stage.setOnCloseRequest((event) -> {
				_lambda$handleDocumentationMenuAction$157(wv, event);
			});

		} catch (Exception ex) {
			LOGGER.warning(ex.getMessage());
			DialogUtil.showAlertDialog(ex, getOwner());
		}
	}

}
