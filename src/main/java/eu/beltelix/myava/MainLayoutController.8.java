package eu.beltelix.myava;

import eu.beltelix.myava.abrechnung.AbrechnungAllgemeinLayoutController;
import eu.beltelix.myava.abrechnung.WeitervergabeAufteilungLayoutController;
import eu.beltelix.myava.abrechnung.WeitervergabeLayoutController;
import eu.beltelix.myava.angebot.AngebotAnalyseAufAbgebotLayoutController;
import eu.beltelix.myava.angebot.AngebotAnalyseEinheitspreisLayout3Controller;
import eu.beltelix.myava.angebot.AngebotPaneLayoutController;
import eu.beltelix.myava.javafx.Cleanable;
import eu.beltelix.myava.project._2017.Angebot;
import eu.beltelix.myava.project._2017.AusschreibungTyp;
import eu.beltelix.myava.project._2017.Information;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.project._2017.Variante;
import eu.beltelix.myava.resource.CombinedResourceBundle;
import eu.beltelix.myava.resource.ResourceBundleHelper;
import eu.beltelix.myava.util.AngebotUtil;
import eu.beltelix.myava.util.BigDecimalUtil;
import eu.beltelix.myava.util.ProjectUtil;
import eu.beltelix.myava.util.VarianteUtil;
import eu.beltelix.myava.util.cache.ProjectCache;
import eu.beltelix.myava.variante.LeistungNeupreisLayout3Controller;
import eu.beltelix.myava.variante.NeupreisProtokolleLayoutController;
import eu.beltelix.myava.variante.VarianteMasseLayoutController;
import eu.beltelix.myava.variante.VariantenLayoutController;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.logging.Logger;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;

/**
 * Each navigation handler builds its view into a section pane from getAngebotPane, getVariantePane
 * or getAbrechnungPane and then passes that pane to updatePane.
 */
public class MainLayoutController extends BorderPane implements Initializable {

	private final static Logger LOGGER = Logger.getLogger(MainLayoutController.class.getName());

	private ResourceBundleHelper resourceBundleHelper;
	private MainScene mainScene;
	/**
	 * Controllers registered here stay in the list, because this class only ever adds to it. Not
	 * every loaded controller is registered.
	 */
	final List<Cleanable> cleanables = new ArrayList<>();

	/**
	 * setInput must be called before call(), because subclasses read input there. call() returns
	 * null since the result type is Void.
	 */
	public static abstract class FilterCallback<T> implements Callable<Void> {
		T input;

		void setInput(T input) {
			this.input = input;
		}

		@Override
		public abstract Void call();

	}

	@FXML
	protected void handleNavAngebotVergleichen() {
		try {
			BorderPane bpA = getAngebotPane();

			TabPane tabPane = new TabPane();
			tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
			Tab tab = new Tab();
			tabPane.getTabs().add(tab);
			bpA.setCenter(tabPane);

			Project proj = mainScene.getProject();
			ProjectCache projectCache = new ProjectCache(proj);
			Information inf = ProjectUtil.getInformation(proj);
			// Only EINHEITSPREIS gets the filter bar. Every other type shows the AufAbgebot
			// analysis on the unfiltered project.
			if (inf.getAusschreibungTyp() == AusschreibungTyp.EINHEITSPREIS) {
				tab.setText(resourceBundleHelper.getResourceString("nav.angebot.vergleichen.tab.einheitspreis"));

				BorderPane bpFilter = new BorderPane();

				ResourceBundle resourceBundle = ResourceBundle.getBundle("eu/beltelix/myava/angebot/AngebotAnalyseEinheitspreisLayout3");
				// If the FXML resource is not found, getResource returns null and load() throws.
				// The surrounding catch handles that case.
				FXMLLoader fxmlLoader = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/angebot/AngebotAnalyseEinheitspreisLayout3.fxml"), resourceBundle);
				Node node = fxmlLoader.load();
				final AngebotAnalyseEinheitspreisLayout3Controller layoutController = fxmlLoader.getController();
				layoutController.setOwner(getOwner());
				layoutController.updateData(projectCache);
				cleanables.add(layoutController);
				bpFilter.setCenter(node);

				ResourceBundle resourceBundleAngebot = ResourceBundle.getBundle("eu/beltelix/myava/angebot/AngebotPaneLayout");
				ResourceBundle resourceBundleAbstract = ResourceBundle.getBundle("eu/beltelix/myava/AbstractPaneLayout");
				// The FXML can resolve keys from both the AngebotPaneLayout and AbstractPaneLayout
				// bundles.
				CombinedResourceBundle combinedResourceBundle = new CombinedResourceBundle(Arrays.asList(resourceBundleAngebot, resourceBundleAbstract));
				FXMLLoader fxmlLoaderX = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/angebot/AngebotPaneLayout.fxml"), combinedResourceBundle);
				// Only the controller of AngebotPaneLayout is used; the loaded root node is
				// discarded.
				fxmlLoaderX.load();
				final AngebotPaneLayoutController layoutControllerFilterButtons = fxmlLoaderX.getController();

				// Runs with the filtered project set through setInput. Both the filter buttons and
				// the analysis are refreshed from a new ProjectCache built on that input, not from
				// the cache captured above.
				FilterCallback<Project> cb = new FilterCallback<Project>() {

					@Override
					public Void call() {
						layoutControllerFilterButtons.updateData(input, mainScene.getProjectFile());
						ProjectCache projectCacheCopy = new ProjectCache(input);
						layoutController.updateData(projectCacheCopy);
						return null;
					}

				};
				bpFilter.setTop(getFilterPane(projectCache, layoutControllerFilterButtons, cb, false));

				tab.setContent(bpFilter);
			} else {
				tab.setText(resourceBundleHelper.getResourceString("nav.angebot.vergleichen.tab.aufAbgebot"));

				ResourceBundle resourceBundle = ResourceBundle.getBundle("eu/beltelix/myava/angebot/AngebotAnalyseAufAbgebotLayout");
				FXMLLoader fxmlLoader = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/angebot/AngebotAnalyseAufAbgebotLayout.fxml"), resourceBundle);
				Node node = fxmlLoader.load();
				final AngebotAnalyseAufAbgebotLayoutController layoutController = fxmlLoader.getController();
				layoutController.updateData(proj);
				cleanables.add(layoutController);

				tab.setContent(node);
			}

			// The Angebot tabs below are added without content and carry their index as user data.
			tabPane.getSelectionModel().selectedItemProperty().addListener((ov, tOld, tNew) -> _lambda$handleNavAngebotVergleichen$45(ov, tOld, tNew));
			if (!mainScene.getProject().getAngebot().isEmpty()) {
				for (int i = 0; i < mainScene.getProject().getAngebot().size(); i++) {
					Angebot angebot = mainScene.getProject().getAngebot().get(i);
					// The tab title is the Angebot name followed by the localized Gruppen suffix.
					Tab tabAngebot = new Tab(angebot.getName() + " (" + resourceBundleHelper.getResourceString("nav.angebot.vergleichen.gruppen") + ")");
					tabAngebot.setUserData(i);
					tabPane.getTabs().add(tabAngebot);
				}
			}

			updatePane(bpA);
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}

	/**
	 * Fills one Angebot tab on demand, where i is the index into getAngebot() stored as the tab's
	 * user data. For EINHEITSPREIS it works on the copy returned by createCopyOfProjectWithAngebot
	 * and passes no factor. Otherwise it uses the live project, and get(i) throws if i is out of
	 * range.
	 */
	void loadAngebotVergleich(int i, Tab tabAngebot) {

		BigDecimal bdFaktorOhneSicherheit;
		Project projCopy;
		Information inf = ProjectUtil.getInformation(mainScene.getProject());
		if (inf.getAusschreibungTyp() == AusschreibungTyp.EINHEITSPREIS) {
			bdFaktorOhneSicherheit = null;
			projCopy = AngebotUtil.createCopyOfProjectWithAngebot(mainScene.getProject(), i);
		} else {
			projCopy = mainScene.getProject();
			Angebot angebot = projCopy.getAngebot().get(i);
			AngebotUtil.AngebotSummary as = AngebotUtil.getAngebotSummary(new ProjectCache(projCopy), angebot);
			// factor = (100 + delta without safety) / 100
			bdFaktorOhneSicherheit = BigDecimalUtil.BIG_DECIMAL_100.add(as.deltaOhneSicherheit);
			bdFaktorOhneSicherheit = BigDecimalUtil.divide(bdFaktorOhneSicherheit, BigDecimalUtil.BIG_DECIMAL_100);
		}

		TabPane tabPaneAngebot = new TabPane();
		tabPaneAngebot.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
		tabPaneAngebot.getStyleClass().add("floating");
		tabAngebot.setContent(tabPaneAngebot);

		showGruppen(new ProjectCache(projCopy), tabPaneAngebot, bdFaktorOhneSicherheit);

	}

	@FXML
	protected void handleNavVarianteNeupreise() {
		try {
			BorderPane bpA = getVariantePane();

			TabPane tabPane = new TabPane();
			tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
			bpA.setCenter(tabPane);
			Tab tab = new Tab(resourceBundleHelper.getResourceString("nav.variante.neupreise"));
			tabPane.getTabs().add(tab);

			Project proj = mainScene.getProject();
			Project.Abrechnung abrechnung = ProjectUtil.getAbrechnung(proj);
			{
				ResourceBundle resourceBundle = LeistungNeupreisLayout3Controller.getResourceBundle();
				FXMLLoader fxmlLoader = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/variante/LeistungNeupreisLayout3.fxml"), resourceBundle);
				Node node = fxmlLoader.load();
				final LeistungNeupreisLayout3Controller controllerLeistungen = fxmlLoader.getController();
				tab.setContent(node);
				controllerLeistungen.setOwner(getOwner());
				// The Neupreis list is taken from the project's Abrechnung, which
				// ProjectUtil.getAbrechnung provides.
				controllerLeistungen.updateData(proj, abrechnung.getNeupreis(), getPropertiesTable(proj.getInformation()));
				cleanables.add(controllerLeistungen);
			}

			updatePane(bpA);
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}

	@FXML
	protected void handleNavVarianteNeupreisProtokoll() {
		try {
			// The clearing runs before the layout is built, so the controller receives the project
			// after empty entries are removed.
			VarianteUtil.clearEmptyNeupreisProtokolle(mainScene.getProject());

			BorderPane bpA = getVariantePane();

			ResourceBundle resourceBundle = ResourceBundle.getBundle("eu/beltelix/myava/variante/NeupreisProtokolleLayout");
			FXMLLoader fxmlLoader = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/variante/NeupreisProtokolleLayout.fxml"), resourceBundle);
			Node node = fxmlLoader.load();
			final NeupreisProtokolleLayoutController layoutController = fxmlLoader.getController();
			layoutController.updateData(mainScene.getProject());
			bpA.setCenter(node);

			updatePane(bpA);
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}

	@FXML
	protected void handleNavVarianteGenehmigen() {
		try {
			// Empty Varianten are removed from the project before the list is shown.
			VarianteUtil.clearEmptyVarianten(mainScene.getProject());

			BorderPane bpA = getVariantePane();

			ResourceBundle resourceBundle = ResourceBundle.getBundle("eu/beltelix/myava/variante/VariantenLayout");
			FXMLLoader fxmlLoader = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/variante/VariantenLayout.fxml"), resourceBundle);
			Node node = fxmlLoader.load();
			final VariantenLayoutController layoutController = fxmlLoader.getController();
			layoutController.updateData(mainScene.getProject());
			cleanables.add(layoutController);
			bpA.setCenter(node);

			updatePane(bpA);
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}

	@FXML
	protected void handleNavVarianteErstellen() {
		try {
			BorderPane bpA = getVariantePane();

			TabPane tabPane = new TabPane();
			tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
			Tab tab = new Tab(resourceBundleHelper.getResourceString("nav.variante.masseVariante.tab.masseneingabe"));
			tabPane.getTabs().add(tab);
			bpA.setCenter(tabPane);

			Project proj = mainScene.getProject();
			ProjectCache projectCache = new ProjectCache(proj);
			BorderPane bp = new BorderPane();
			ResourceBundle resourceBundle = VarianteMasseLayoutController.getResourceBundle();
			FXMLLoader fxmlLoader = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/variante/VarianteMasseLayout.fxml"), resourceBundle);
			Node node = fxmlLoader.load();
			final VarianteMasseLayoutController controller = fxmlLoader.getController();
			controller.setOwner(getOwner());
			controller.updateData(projectCache, getPropertiesTable(projectCache.getProject().getInformation()));
			cleanables.add(controller);
			bp.setCenter(node);
			tab.setContent(bp);

			updatePane(bpA);
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}

	/**
	 * Loads the same layout as handleNavVarianteErstellen, but on a copy made for the given
	 * Variante and with the extra flag set to true.
	 */
	private void setVarianteContent(Tab tab, Project proj, Variante v) throws IOException {
		Project projCopy = VarianteUtil.getProjectCopyForVariante(proj, v);
		ProjectCache projectCache = new ProjectCache(projCopy);

		BorderPane bp = new BorderPane();
		ResourceBundle resourceBundle = VarianteMasseLayoutController.getResourceBundle();
		FXMLLoader fxmlLoader = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/variante/VarianteMasseLayout.fxml"), resourceBundle);
		Node node = fxmlLoader.load();
		final VarianteMasseLayoutController controller = fxmlLoader.getController();
		controller.setOwner(getOwner());
		controller.updateData(projectCache, getPropertiesTable(projectCache.getProject().getInformation()), true);
		cleanables.add(controller);
		bp.setCenter(node);
		tab.setContent(bp);
	}

	@FXML
	protected void handleNavVarianteDifferenz() {
		try {
			// Empty Varianten are removed first, so no tab is created for them.
			VarianteUtil.clearEmptyVarianten(mainScene.getProject());

			BorderPane bpA = getVariantePane();
			TabPane tabPane = new TabPane();
			bpA.setCenter(tabPane);
			tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
			// Unlike the other handlers, the pane is shown before its tabs are added, so a later
			// exception still leaves it visible.
			updatePane(bpA);

			Project.Abrechnung abrechnung = ProjectUtil.getAbrechnung(mainScene.getProject());
			Tab lastTab = null;
			for (int i = 0; i < abrechnung.getVariante().size(); i++) {
				Variante variante = abrechnung.getVariante().get(i);
				// Titles are 1-based, so the first Variante shows "1. Variante".
				Tab tabVariante = new Tab((i + 1) + ". Variante");
				tabVariante.setUserData(variante);
				tabPane.getTabs().add(tabVariante);
				lastTab = tabVariante;
			}
			Tab tabOverview = new Tab(resourceBundleHelper.getResourceString("nav.variante.differenzVariante.tab.overview"));
			// A null user data marks the overview tab, while every other tab here holds its
			// Variante.
			tabOverview.setUserData(null);
			tabPane.getTabs().add(tabOverview);

			tabPane.getSelectionModel().selectedItemProperty().addListener((ov, tOld, tNew) -> _lambda$handleNavVarianteDifferenz$46(ov, tOld, tNew));

			tabPane.getSelectionModel().select(lastTab);
			// The tab is loaded here only if it is still empty after selection, so a tab already
			// filled during selection is not built twice. lastTab is null when there is no
			// Variante.
			if (lastTab != null && lastTab.getContent() == null) {
				loadVarianteVergleich(mainScene.getProject(), (Variante) lastTab.getUserData(), lastTab);
			}
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}

	/**
	 * The Gruppen tabs use the copy from getProjectCopyUpdateFromVariante. The Positionen tab is
	 * given the original project and builds its own copy through setVarianteContent.
	 */
	void loadVarianteVergleich(Project proj, Variante variante, Tab tabVariante) throws IOException {
		Project projCopy = VarianteUtil.getProjectCopyUpdateFromVariante(proj, variante);

		TabPane tabPaneVariante = new TabPane();
		tabPaneVariante.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
		tabPaneVariante.getStyleClass().add("floating");
		tabVariante.setContent(tabPaneVariante);

		{
			Tab tab = new Tab(resourceBundleHelper.getResourceString("nav.positionen"));
			tabPaneVariante.getTabs().add(tab);
			setVarianteContent(tab, proj, variante);
		}
		showGruppen(new ProjectCache(projCopy), tabPaneVariante, null, false);

	}

	@FXML
	protected void handleNavAbrechnungAllgemein() {
		try {
			BorderPane bpA = getAbrechnungPane();

			ResourceBundle resourceBundle = ResourceBundle.getBundle("eu/beltelix/myava/abrechnung/AbrechnungAllgemeinLayout");
			FXMLLoader fxmlLoader = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/abrechnung/AbrechnungAllgemeinLayout.fxml"), resourceBundle);
			Node node = fxmlLoader.load();
			final AbrechnungAllgemeinLayoutController controller = fxmlLoader.getController();
			ProjectCache projectCache = new ProjectCache(mainScene.getProject());
			controller.updateData(projectCache);
			bpA.setCenter(node);
			updatePane(bpA);
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}

	@FXML
	protected void handleNavAbrechnungWeitervergabe() {
		try {
			BorderPane bpA = getAbrechnungPane();

			ResourceBundle resourceBundle = ResourceBundle.getBundle("eu/beltelix/myava/abrechnung/WeitervergabeLayout");

			TabPane tabPane = new TabPane();
			tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
			Tab tab = new Tab(resourceBundle.getString("lbl.vergabe"));
			tabPane.getTabs().add(tab);
			bpA.setCenter(tabPane);

			Project proj = mainScene.getProject();
			Project.Abrechnung abrechnung = ProjectUtil.getAbrechnung(proj);
			// Weitervergabe needs more than one project contact. With zero or one, only the
			// warning label is shown.
			if (abrechnung.getProjectContact().size() > 1) {
				ProjectCache projectCache = new ProjectCache(proj);

				BorderPane bp = new BorderPane();
				FXMLLoader fxmlLoader = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/abrechnung/WeitervergabeLayout.fxml"), resourceBundle);
				Node node = fxmlLoader.load();
				final WeitervergabeLayoutController controller = fxmlLoader.getController();
				controller.setOwner(getOwner());
				controller.updateData(projectCache, getPropertiesTable(projectCache.getProject().getInformation()));
				cleanables.add(controller);
				bp.setCenter(node);
				tab.setContent(bp);

				ResourceBundle resourceBundleAufteilung = ResourceBundle.getBundle("eu/beltelix/myava/abrechnung/WeitervergabeAufteilungLayout");
				FXMLLoader fxmlLoaderAufteilung = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/abrechnung/WeitervergabeAufteilungLayout.fxml"), resourceBundleAufteilung);
				Node nodeAufteilung = fxmlLoaderAufteilung.load();
				final WeitervergabeAufteilungLayoutController controllerAufteilung = fxmlLoaderAufteilung.getController();
				Tab tabAufteilung = new Tab(resourceBundleAufteilung.getString("lbl.vergabeAufteilung"));
				tabAufteilung.setContent(nodeAufteilung);
				tabPane.getTabs().add(tabAufteilung);

				// The Aufteilung controller gets no data here. It is handed to the selection
				// listener together with the cache shared with the Vergabe tab.
				tabPane.getSelectionModel().selectedItemProperty().addListener((ov, t, tNew) -> _lambda$handleNavAbrechnungWeitervergabe$47(tabAufteilung, controllerAufteilung, projectCache, ov, t, tNew));
			} else {
				String sWarnung = resourceBundle.getString("warnung.weitervergabeNichtMoeglich");
				tab.setContent(createLabel(sWarnung));
			}

			updatePane(bpA);
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}

}
