package eu.beltelix.myava;

import eu.beltelix.myava.ImportItemEditorFactory.ImportItem;
import eu.beltelix.myava.ImportItemEditorFactory.SpalteWahl;
import eu.beltelix.myava.abrechnung.AbrechnungAllgemeinLayoutController;
import eu.beltelix.myava.abrechnung.AbrechnungDokumenteLayoutController;
import eu.beltelix.myava.abrechnung.AbrechnungPaneLayoutController;
import eu.beltelix.myava.abrechnung.BaufortschritteLayoutController;
import eu.beltelix.myava.abrechnung.MassbuchLayoutController;
import eu.beltelix.myava.abrechnung.PreisrevisionenLayoutController;
import eu.beltelix.myava.abrechnung.RegiearbeitenLayoutController;
import eu.beltelix.myava.abrechnung.WeitervergabeAufteilungLayoutController;
import eu.beltelix.myava.abrechnung.WeitervergabeLayoutController;
import eu.beltelix.myava.allgemein.AllgemeinPaneLayoutController;
import eu.beltelix.myava.allgemein.GruppierungLayoutController;
import eu.beltelix.myava.allgemein.ProjektdatenLayoutController;
import eu.beltelix.myava.allgemein.ProjekteinstellungenLayoutController;
import eu.beltelix.myava.allgemein.ProjektparameterLayoutController;
import eu.beltelix.myava.angebot.AngebotAnalyseAufAbgebotLayoutController;
import eu.beltelix.myava.angebot.AngebotAnalyseEinheitspreisLayout3Controller;
import eu.beltelix.myava.angebot.AngebotPaneLayoutController;
import eu.beltelix.myava.angebot.AngeboteLayoutController;
import eu.beltelix.myava.angebot.AngebotsverfahrenLayoutController;
import eu.beltelix.myava.ausschreibung.AusschreibungPaneLayoutController;
import eu.beltelix.myava.ausschreibung.BauteileLayoutController;
import eu.beltelix.myava.ausschreibung.LeistungLayout3Controller;
import eu.beltelix.myava.ausschreibung.LeistungsverzeichnisGruppenLayoutController;
import eu.beltelix.myava.ausschreibung.LohnkostenanteilLayoutController;
import eu.beltelix.myava.ausschreibung.ProjektkostenLayoutController;
import eu.beltelix.myava.ausschreibung.VertragsbedingungenLayoutController;
import eu.beltelix.myava.beans.LeistungsverzeichnisGruppe;
import eu.beltelix.myava.configuration._2017.Configuration;
import eu.beltelix.myava.contacts.Contact2LayoutController;
import eu.beltelix.myava.contacts.ContactLayoutController;
import eu.beltelix.myava.filelock.FileLock;
import eu.beltelix.myava.filelock.LockException;
import eu.beltelix.myava.forms.FormsManager;
import eu.beltelix.myava.javafx.Cleanable;
import eu.beltelix.myava.javafx.ComboBoxUtil;
import eu.beltelix.myava.javafx.FolderChooserPropertyEditor;
import eu.beltelix.myava.javafx.RangeDatePicker;
import eu.beltelix.myava.javafx.ShortcutHandler;
import eu.beltelix.myava.javafx.util.TableUtil;
import eu.beltelix.myava.javafx.util.converter.MyBigDecimalStringConverter;
import eu.beltelix.myava.javafx.util.converter.NumberToFormat;
import eu.beltelix.myava.javafx.util.table.TableFilter2;
import eu.beltelix.myava.project._2017.Angebot;
import eu.beltelix.myava.project._2017.AusschreibungTyp;
import eu.beltelix.myava.project._2017.Baufortschritt;
import eu.beltelix.myava.project._2017.Bauteil;
import eu.beltelix.myava.project._2017.Contact;
import eu.beltelix.myava.project._2017.Gruppe;
import eu.beltelix.myava.project._2017.Information;
import eu.beltelix.myava.project._2017.LanguageString;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.LeistungTyp;
import eu.beltelix.myava.project._2017.MassbuchPosition;
import eu.beltelix.myava.project._2017.MasseBaufortschritt;
import eu.beltelix.myava.project._2017.MasseVariante;
import eu.beltelix.myava.project._2017.Position;
import eu.beltelix.myava.project._2017.PositionGruppe;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.project._2017.ProjectContact;
import eu.beltelix.myava.project._2017.Regieliste;
import eu.beltelix.myava.project._2017.RichtpreisVerzeichnis;
import eu.beltelix.myava.project._2017.Variante;
import eu.beltelix.myava.project._2017.Weitervergabe;
import eu.beltelix.myava.reports.MassenAbrechnungBean;
import eu.beltelix.myava.reports.PrintManager;
import eu.beltelix.myava.resource.CombinedResourceBundle;
import eu.beltelix.myava.resource.LanguageResourceBundle;
import eu.beltelix.myava.resource.ResourceBundleHelper;
import eu.beltelix.myava.serdes.ProjectSerDes;
import eu.beltelix.myava.serdes.RPVSerDes;
import eu.beltelix.myava.task.BackupTask;
import eu.beltelix.myava.task.ConfigurationTask;
import eu.beltelix.myava.task.DirectoryWatchTask;
import eu.beltelix.myava.task.VersionTask;
import eu.beltelix.myava.util.AbrechnungUtil;
import eu.beltelix.myava.util.AngebotUtil;
import eu.beltelix.myava.util.AvaxUtil;
import eu.beltelix.myava.util.BaufortschrittUtil;
import eu.beltelix.myava.util.BauteilUtil;
import eu.beltelix.myava.util.BigDecimalUtil;
import eu.beltelix.myava.util.ConfigurationUtil;
import eu.beltelix.myava.util.ContactUtil;
import eu.beltelix.myava.util.Equality;
import eu.beltelix.myava.util.ExportUtil;
import eu.beltelix.myava.util.FileChooserUtil;
import eu.beltelix.myava.util.FileOperations;
import eu.beltelix.myava.util.ImageUtil;
import eu.beltelix.myava.util.InfosConfigurationUtil;
import eu.beltelix.myava.util.LanguageStringUtil;
import eu.beltelix.myava.util.LeistungPositionUtil;
import eu.beltelix.myava.util.MassbuchUtil;
import eu.beltelix.myava.util.MassenUtil;
import eu.beltelix.myava.util.MiscellaneousUtil;
import eu.beltelix.myava.util.PositionUtil;
import eu.beltelix.myava.util.PreisanalyseUtil;
import eu.beltelix.myava.util.ProjectUtil;
import eu.beltelix.myava.util.RegielisteUtil;
import eu.beltelix.myava.util.RichtpreisUtil;
import eu.beltelix.myava.util.StringUtil;
import eu.beltelix.myava.util.TimeUtil;
import eu.beltelix.myava.util.VarianteUtil;
import eu.beltelix.myava.util.WorkingModeUtil;
import eu.beltelix.myava.util.cache.ProjectCache;
import eu.beltelix.myava.util.gaeb.GAEB32_TYP;
import eu.beltelix.myava.util.gaeb.Gaeb32x81;
import eu.beltelix.myava.util.gaeb.Gaeb32x82;
import eu.beltelix.myava.util.rpv.BulkOperations;
import eu.beltelix.myava.util.rpv.OenormA2063;
import eu.beltelix.myava.util.rpv.RPVUtil;
import eu.beltelix.myava.util.rpv.XMLPwe;
import eu.beltelix.myava.variante.LeistungNeupreisLayout3Controller;
import eu.beltelix.myava.variante.NeupreisProtokolleLayoutController;
import eu.beltelix.myava.variante.VarianteMasseLayoutController;
import eu.beltelix.myava.variante.VariantePaneLayoutController;
import eu.beltelix.myava.variante.VariantenLayoutController;

import jakarta.xml.bind.JAXBException;

import java.awt.Desktop;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.stream.StreamSupport;

import javax.swing.JOptionPane;
import javax.xml.stream.XMLStreamException;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Accordion;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitMenuButton;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane.TabClosingPolicy;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import devtoolsfx.gui.GUI;

import org.controlsfx.control.HyperlinkLabel;
import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.DefaultPropertyEditorFactory;
import org.controlsfx.property.editor.PropertyEditor;
import org.kordamp.ikonli.javafx.FontIcon;

public class MainLayoutController extends BorderPane implements Initializable {

	/**
	 * The logger is named after the class, so logging levels and handlers configured for this
	 * class name or its package apply here.
	 */
	private static final Logger LOGGER = Logger.getLogger(MainLayoutController.class.getName());

	/**
	 * This is a slash-separated path to the FXML markup, with no leading slash. It has to be
	 * updated if the markup is moved or renamed.
	 */
	public static final String RESOURCE_LOCATION = "eu/beltelix/myava/MainLayout.fxml";

	/**
	 * This is the bundle's base name, without a locale suffix or file extension; each language
	 * file adds its own suffix to this stem. It shares its stem with the FXML path above.
	 */
	public static final String RESOURCE_BUNDLE = "eu/beltelix/myava/MainLayout";

	/**
	 * Every key from here on must match an entry in each language file of the bundle exactly,
	 * including case. If a value changes and the files do not, lookups break:
	 * ResourceBundle.getString throws MissingResourceException for an absent key rather than
	 * returning null. Constant names do not always spell out the key, so search by the string
	 * value when tracing or renaming.
	 */
	static final String RESOURCE_KEY_DIALOG_SCHLIESSEN = "dialog.schliessen";

	static final String RESOURCE_KEY_DIALOG_NICHTGESICHERTEAENDERUNGEN = "dialog.nichtGesicherteAenderungen";

	static final String RESOURCE_KEY_DIALOG_AENDERUNGENSPEICHERN = "dialog.aenderungenSpeichern";

	static final String RESOURCE_KEY_DIALOG_DATEI_BEREITS_GEOEFFNET_LESEMODUS = "dialog.dateiBereitsGeoeffnetLesemodus";

	static final String RESOURCE_KEY_DIALOG_BACKUP_TITLE = "dialog.backup.title";

	static final String RESOURCE_KEY_DIALOG_BACKUP_HEADER = "dialog.backup.header";

	static final String RESOURCE_KEY_DIALOG_BACKUP_CONTENTTEXT = "dialog.backup.contentText";

	static final String RESOURCE_KEY_DIALOG_BILDGROESSE = "dialog.bildgroesse";

	static final String RESOURCE_KEY_DIALOG_BILDGROESSE_MAXIMAL = "dialog.bildgroesseMaximal";

	static final String RESOURCE_KEY_DIALOG_BILDGROESSE_REDUZIERT = "dialog.bildgroesseReduziert";

	static final String RESOURCE_KEY_DIALOG_BILDLOESCHEN = "dialog.bildloeschen";

	static final String RESOURCE_KEY_DIALOG_BILDLOESCHEN_FORTFAHREN = "dialog.bildloeschenFortfahren";

	static final String RESOURCE_KEY_DIALOG_LOESCHEN = "dialog.loeschen";

	static final String RESOURCE_KEY_DIALOG_LOESCHEN_MASSEN_AUSSCHREIBUNG_ALL = "dialog.loeschenMassenAusschreibungAll";

	/**
	 * This key and the one below differ only in their last part, "0" versus "Null". They point to
	 * separate entries, and both must be present in every bundle file.
	 */
	static final String RESOURCE_KEY_DIALOG_LOESCHEN_MASSEN_AUSSCHREIBUNG_0 = "dialog.loeschenMassenAusschreibung0";

	static final String RESOURCE_KEY_DIALOG_LOESCHEN_MASSEN_AUSSCHREIBUNG_NULL = "dialog.loeschenMassenAusschreibungNull";

	static final String RESOURCE_KEY_DIALOG_LOESCHEN_MASSEN_AUSSCHREIBUNG_ZWISCHENSUMME = "dialog.loeschenMassenAusschreibungZwischensumme";

	static final String RESOURCE_KEY_DIALOG_LOESCHEN_EINHEITSPREIS_AUSSCHREIBUNG = "dialog.loeschenEinheitspreisAusschreibung";

	static final String RESOURCE_KEY_DIALOG_LOESCHEN_MASSEN_REFERENZEN = "dialog.loeschenMassenReferenzen";

	static final String RESOURCE_KEY_DIALOG_LOESCHEN_SOA_AUSSCHREIBUNG = "dialog.loeschenSOAAusschreibung";

	static final String RESOURCE_KEY_DIALOG_LOESCHEN_AUSSCHREIBUNG = "dialog.loeschenAusschreibung";

	static final String RESOURCE_KEY_DIALOG_LOESCHEN_ANGEBOTE = "dialog.loeschenAngebote";

	static final String RESOURCE_KEY_DIALOG_LOESCHEN_ABRECHNUNG = "dialog.loeschenAbrechnung";

	static final String RESOURCE_KEY_DIALOG_LOESCHEN_PREISANALYSEN = "dialog.loeschenPreisanalysen";

	static final String RESOURCE_KEY_DIALOG_LOESCHEN_LANGTEXTE = "dialog.loeschenLangtexte";

	static final String RESOURCE_KEY_DIALOG_LOESCHEN_ZUSATZINFOS = "dialog.loeschenZusatzinfos";

	static final String RESOURCE_KEY_DIALOG_LOESCHEN_ZUSATZVERMERK = "dialog.loeschenZusatzvermerk";

	static final String RESOURCE_KEY_DIALOG_LOESCHEN_FORTFAHREN = "dialog.loeschenFortfahren";

	static final String RESOURCE_KEY_MENU_DANGER_ABRECHNUNG_MASSEN = "menu.dangerAbrechnungMassen";

	static final String RESOURCE_KEY_MENU_DANGER_AUSSCHREIBUNG_MERGE_NODES = "menu.dangerAusschreibungMergeNodes";

	/**
	 * Unlike most keys above, these are public, so code outside this package can depend on them. A
	 * change to their values reaches beyond this package.
	 */
	public static final String RESOURCE_KEY_DIALOG_DATEI_BEREITS_GEOEFFNET = "dialog.dateiBereitsGeoeffnet";

	public static final String RESOURCE_KEY_DIALOG_DATEI_OEFFNEN_FEHLGESCHLAGEN = "dialog.dateiOeffnenFehlgeschlagen";

	public static final String RESOURCE_KEY_DIALOG_RICHTPREISE_OFFEN = "dialog.richtpreiseOffen";

	static final String RESOURCE_KEY_NAV_POSITIONEN = "nav.positionen";

	static final String RESOURCE_KEY_NAV_ALLGEMEIN_PROJEKTDATEN = "nav.allgemein.projektdaten";

	static final String RESOURCE_KEY_NAV_ALLGEMEIN_PROJEKTPARAMETER = "nav.allgemein.projektparameter";

	static final String RESOURCE_KEY_NAV_ALLGEMEIN_PERSONEN = "nav.allgemein.personen";

	static final String RESOURCE_KEY_NAV_ALLGEMEIN_GRUPPIERUNG = "nav.allgemein.gruppierung";

	static final String RESOURCE_KEY_NAV_ALLGEMEIN_PROJEKTEINSTELLUNGEN = "nav.allgemein.projekteinstellungen";

	static final String RESOURCE_KEY_NAV_ALLGEMEIN_MASSEREFERENZ = "nav.allgemein.masseReferenz";

	static final String RESOURCE_KEY_NAV_AUSSCHREIBUNG_LEISTUNGEN = "nav.ausschreibung.leistungen";

	/**
	 * "nav.ausschreibung.leistungen" is both a key of its own and the prefix of this one. Bundle
	 * keys are flat, so both exist as separate entries; the dots only group names and create no
	 * nesting.
	 */
	static final String RESOURCE_KEY_NAV_AUSSCHREIBUNG_LEISTUNGEN_TAB = "nav.ausschreibung.leistungen.tab";

	static final String RESOURCE_KEY_NAV_AUSSCHREIBUNG_BAUTEILE = "nav.ausschreibung.bauteile";

	static final String RESOURCE_KEY_NAV_AUSSCHREIBUNG_ZUSAMMENFASSUNG = "nav.ausschreibung.zusammenfassung";

	static final String RESOURCE_KEY_NAV_AUSSCHREIBUNG_ANALYSE = "nav.ausschreibung.analyse";

	static final String RESOURCE_KEY_NAV_AUSSCHREIBUNG_ANALYSE_TAB_PREISANALYSE = "nav.ausschreibung.analyse.tabPreisanalyse";

	static final String RESOURCE_KEY_NAV_AUSSCHREIBUNG_GRUPPEN = "nav.ausschreibung.gruppen";

	static final String RESOURCE_KEY_NAV_AUSSCHREIBUNG_ZUSAMMENFASSUNG_TAB = "nav.ausschreibung.zusammenfassung.tab";

	static final String RESOURCE_KEY_NAV_AUSSCHREIBUNG_LEISTUNGSVERZEICHNIS = "nav.ausschreibung.leistungsverzeichnis";

	static final String RESOURCE_KEY_NAV_AUSSCHREIBUNG_LEISTUNGSVERZEICHNIS_TAB_GESAMT = "nav.ausschreibung.leistungsverzeichnis.tab.gesamt";

	static final String RESOURCE_KEY_NAV_AUSSCHREIBUNG_LEISTUNGSVERZEICHNIS_TAB_NACHMASS = "nav.ausschreibung.leistungsverzeichnis.tab.nachMass";

	static final String RESOURCE_KEY_NAV_AUSSCHREIBUNG_LEISTUNGSVERZEICHNIS_TAB_PAUSCHAL = "nav.ausschreibung.leistungsverzeichnis.tab.pauschal";

	static final String RESOURCE_KEY_NAV_AUSSCHREIBUNG_LEISTUNGSVERZEICHNIS_TAB_SICHERHEIT = "nav.ausschreibung.leistungsverzeichnis.tab.sicherheit";

	static final String RESOURCE_KEY_NAV_AUSSCHREIBUNG_GRUPPEN_TAB_ARBEITSKATEGORIE = "nav.ausschreibung.gruppen.tab.arbeitskategorie";

	static final String RESOURCE_KEY_NAV_AUSSCHREIBUNG_GRUPPEN_TAB_KOSTENKATEGORIE = "nav.ausschreibung.gruppen.tab.kostenkategorie";

	static final String RESOURCE_KEY_NAV_AUSSCHREIBUNG_GRUPPEN_TAB_TEILABSCHNITT = "nav.ausschreibung.gruppen.tab.teilabschnitt";

	static final String RESOURCE_KEY_NAV_AUSSCHREIBUNG_VERTRAGSBEDINGUNGEN = "nav.ausschreibung.vertragsbedingungen";

	static final String RESOURCE_KEY_NAV_AUSSCHREIBUNG_VERTRAGSBEDINGUNGEN_TAB_VERTRAGSBEDINGUNGEN = "nav.ausschreibung.vertragsbedingungen.tab.vertragsbedingungen";

	static final String RESOURCE_KEY_NAV_AUSSCHREIBUNG_VERTRAGSBEDINGUNGEN_TAB_LOHNKOSTENANTEIL = "nav.ausschreibung.vertragsbedingungen.tab.lohnkostenanteil";

	static final String RESOURCE_KEY_NAV_AUSSCHREIBUNG_PROJEKTKOSTEN = "nav.ausschreibung.projektkosten";

	static final String RESOURCE_KEY_NAV_ANGEBOT_ANGEBOTSVERFAHREN = "nav.angebot.angebotsverfahren";

	static final String RESOURCE_KEY_NAV_ANGEBOT_EINGEBEN = "nav.angebot.eingeben";

	static final String RESOURCE_KEY_NAV_ANGEBOT_ANALYSE = "nav.angebot.analyse";

	static final String RESOURCE_KEY_NAV_ANGEBOT_ANALYSE_TAB_PREISANALYSE = "nav.angebot.analyse.tabPreisanalyse";

	static final String RESOURCE_KEY_NAV_ANGEBOT_VERGLEICHEN = "nav.angebot.vergleichen";

	static final String RESOURCE_KEY_NAV_ANGEBOT_VERGLEICHEN_TAB_EINHEITSPREIS = "nav.angebot.vergleichen.tab.einheitspreis";

	static final String RESOURCE_KEY_NAV_ANGEBOT_VERGLEICHEN_TAB_AUF_ABGEBOT = "nav.angebot.vergleichen.tab.aufAbgebot";

	static final String RESOURCE_KEY_NAV_ANGEBOT_VERGLEICHEN_GRUPPEN = "nav.angebot.vergleichen.gruppen";

	static final String RESOURCE_KEY_NAV_VARIANTE_NEUPREISE = "nav.variante.neupreise";

	static final String RESOURCE_KEY_NAV_VARIANTE_NEUPREIS_PROTOKOLL = "nav.variante.neupreisProtokoll";

	static final String RESOURCE_KEY_NAV_VARIANTE_VARIANTE_ERSTELLEN = "nav.variante.varianteErstellen";

	static final String RESOURCE_KEY_NAV_VARIANTE_MASSEVARIANTE_TAB_MASSENEINGABE = "nav.variante.masseVariante.tab.masseneingabe";

	static final String RESOURCE_KEY_NAV_VARIANTE_VARIANTE_GENEHMIGEN = "nav.variante.varianteGenehmigen";

	static final String RESOURCE_KEY_NAV_VARIANTE_DIFFERENZVARIANTE = "nav.variante.differenzVariante";

	static final String RESOURCE_KEY_NAV_VARIANTE_DIFFERENZVARIANTE_OVERVIEW_TAB = "nav.variante.differenzVariante.tab.overview";

	static final String RESOURCE_KEY_NAV_ABRECHNUNG_ALLGEMEIN = "nav.abrechnung.allgemein";

	static final String RESOURCE_KEY_NAV_ABRECHNUNG_WEITERVERGABE = "nav.abrechnung.weitervergabe";

	static final String RESOURCE_KEY_NAV_ABRECHNUNG_MASSENEINGABE = "nav.abrechnung.masseneingabe";

	static final String RESOURCE_KEY_NAV_ABRECHNUNG_REGIEARBEITEN = "nav.abrechnung.regiearbeiten";

	static final String RESOURCE_KEY_NAV_ABRECHNUNG_BAUFORTSCHRITT = "nav.abrechnung.baufortschritt";

	static final String RESOURCE_KEY_NAV_ABRECHNUNG_BUCHHALTUNGSREGISTER = "nav.abrechnung.buchhaltungsregister";

	static final String RESOURCE_KEY_NAV_ABRECHNUNG_BUCHHALTUNGSREGISTER_TAB_BAUFORTSCHRITT = "nav.abrechnung.buchhaltungsregister.tab.baufortschritt";

	static final String RESOURCE_KEY_NAV_ABRECHNUNG_BUCHHALTUNGSREGISTER_TAB_BAUFORTSCHRITT_OFFEN = "nav.abrechnung.buchhaltungsregister.tab.baufortschrittOffen";

	static final String RESOURCE_KEY_NAV_ABRECHNUNG_BUCHHALTUNGSREGISTER_TAB_BAUFORTSCHRITT_GESAMT = "nav.abrechnung.buchhaltungsregister.tab.baufortschrittGesamt";

	static final String RESOURCE_KEY_NAV_ABRECHNUNG_DOKUMENTE = "nav.abrechnung.dokumente";

	static final String RESOURCE_KEY_NAV_ABRECHNUNG_PREISREVISION = "nav.abrechnung.preisrevision";

	static final String RESOURCE_KEY_MENU_INFO = "menu.info";

	static final String RESOURCE_KEY_MENU_KONFIGURATION = "menu.konfiguration";

	static final String RESOURCE_KEY_MENU_ANALYSIS = "menu.analysis";

	static final String RESOURCE_KEY_MENU_DOKUMENTATION = "menu.dokumentation";

	static final String RESOURCE_KEY_MENU_TASTATURKURZBEFEHLE = "menu.tastaturkurzbefehle";

	static final String RESOURCE_KEY_MENU_TIPS_AND_TRICKS = "menu.tipsAndTricks";

	static final String RESOURCE_KEY_MENU_SUPPORT_TICKET = "menu.supportTicket";

	static final String RESOURCE_KEY_MENU_SUPPORT_TICKET_ERSTELLEN = "menu.supportTicketErstellen";

	static final String RESOURCE_KEY_MENU_TELEFON_SUPPORT = "menu.telefonSupport";

	static final String RESOURCE_KEY_DESC_PROPERTIES = "desc.properties";

	static final String RESOURCE_KEY_TABLE_COLUMN_PROPERTY = "table.column.property";

	static final String RESOURCE_KEY_TABLE_COLUMN_VALUE = "table.column.value";

	/**
	 * Some keys, such as this one and the phase keys below, have no dotted prefix. They still live
	 * in the same bundle, at its top level.
	 */
	static final String RESOURCE_KEY_PROJEKTE_ORDNER = "projekteOrdner";

	static final String RESOURCE_KEY_TABLE_COLUMN_FILE = "table.column.file";

	static final String RESOURCE_KEY_TABLE_COLUMN_PHASE = "table.column.phase";

	static final String RESOURCE_KEY_TABLE_COLUMN_BETRAG_AUSSCHREIBUNG = "table.column.betragAusschreibung";

	static final String RESOURCE_KEY_TABLE_COLUMN_ANGEBOTSVERFAHREN = "table.column.angebotsverfahren";

	static final String RESOURCE_KEY_TABLE_COLUMN_BETRAG_ANGEBOT = "table.column.betragAngebot";

	static final String RESOURCE_KEY_TABLE_COLUMN_BETRAG_ABRECHNUNG = "table.column.betragAbrechnung";

	static final String RESOURCE_KEY_BUTTON_CANCEL = "button.cancel";

	/**
	 * The key value contains "button." but the constant name has no BUTTON part. Search by the
	 * string when tracing where it is used.
	 */
	static final String RESOURCE_KEY_START_ANALYSIS = "button.startAnalysis";

	static final String RESOURCE_KEY_MENU_OEFFNEN = "menu.oeffnen";

	static final String RESOURCE_KEY_PHASE_AUSSCHREIBUNG = "phaseAusschreibung";

	static final String RESOURCE_KEY_PHASE_ANGEBOT = "phaseAngebot";

	static final String RESOURCE_KEY_PHASE_ABRECHNUNG = "phaseAbrechnung";

	static final String RESOURCE_KEY_PHASE_ABRECHNUNG_ENDSTAND = "phaseAbrechnungEndstand";

	static final String RESOURCE_KEY_PHASE_ERROR = "phaseError";

	static final String RESOURCE_KEY_TABLE_COLUMN_ANWENDEN = "table.column.anwenden";

	static final String RESOURCE_KEY_TABLE_COLUMN_UNTERSCHIED_TYP = "table.column.unterschiedTyp";

	static final String RESOURCE_KEY_TABLE_COLUMN_KODEX = "table.column.kodex";

	static final String RESOURCE_KEY_TABLE_COLUMN_WERT_JETZT = "table.column.wertJetzt";

	static final String RESOURCE_KEY_TABLE_COLUMN_WERT_NEU = "table.column.wertNeu";

	static final String RESOURCE_KEY_TABLE_COLUMN_HINWEIS = "table.column.hinweis";

	static final String RESOURCE_KEY_DIALOG_ANGLEICHEN_TITLE = "dialog.angleichen.title";

	static final String RESOURCE_KEY_DIALOG_ANGLEICHEN_NICHT_GEFUNDEN = "dialog.angleichen.nichtGefunden";

	static final String RESOURCE_KEY_DIALOG_ANGLEICHEN_KEINE_ANPASSUNGEN = "dialog.angleichen.keineAnpassungen";

	static final String RESOURCE_KEY_DIALOG_ANGLEICHEN_FOLGENDE_ANGLEICHUNGEN = "dialog.angleichen.folgendeAngleichungen";

	static final String RESOURCE_KEY_DIALOG_ANGLEICHEN_ANGLEICHUNGEN = "dialog.angleichen.angleichungen";

	static final String RESOURCE_KEY_DLG_IMPORT_EXCEL_INFO = "dlg.import.excel.info";

	static final String RESOURCE_KEY_DLG_IMPORT_TITLE = "dlg.import.title";

	static final String RESOURCE_KEY_DLG_IMPORT_HEADERTEXT_NO = "dlg.import.headerText.no";

	static final String RESOURCE_KEY_DLG_IMPORT_HEADERTEXT_YES = "dlg.import.headerText.yes";

	static final String RESOURCE_KEY_DLG_IMPORT_SUCCESS = "dlg.import.success";

	static final String RESOURCE_KEY_DLG_IMPORT_SUCCESS_VARIANTE = "dlg.import.successVariante";

	static final String RESOURCE_KEY_DLG_IMPORT_ISSUE_HEADERTEXT = "dlg.import.issue.headerText";

	static final String RESOURCE_KEY_DLG_IMPORT_ISSUE_CONTENTTEXT = "dlg.import.issue.contentText";

	static final String RESOURCE_KEY_TABLE_COLUMN_INFO = "table.column.info";

	static final String RESOURCE_KEY_TABLE_COLUMN_AUSWAHL = "table.column.auswahl";

	static final String RESOURCE_KEY_TABLE_COLUMN_NEUPREIS = "table.column.neupreis";

	static final String RESOURCE_KEY_TABLE_COLUMN_DATUM = "table.column.datum";

	static final String RESOURCE_KEY_TABLE_COLUMN_BESCHREIBUNG = "table.column.beschreibung";

	static final String RESOURCE_KEY_TAB_ABRECHNUNG_IMPORT = "tab.abrechnung.import";

	static final String RESOURCE_KEY_TAB_ABRECHNUNG_BESTEHENDEMASSEN = "tab.abrechnung.bestehendeMassen";

	static final String RESOURCE_KEY_LBL_FILTER_ERWEITERTE_MOEGLICHKEITEN = "lbl.filterErweiterteMoeglichkeiten";

	static final String RESOURCE_KEY_LBL_FILTER_BAUTEIL = "lbl.filterBauteil";

	static final String RESOURCE_KEY_LBL_FILTER_BAUFORTSCHRITT = "lbl.filterBaufortschritt";

	static final String RESOURCE_KEY_LBL_FILTER_LEISTUNG = "lbl.filterLeistung";

	static final String RESOURCE_KEY_LBL_FILTER_POSITION = "lbl.filterPosition";

	static final String RESOURCE_KEY_LBL_FILTER_KODEX = "lbl.filterKodex";

	static final String RESOURCE_KEY_LBL_FILTER_ARBEITSKATEGORIE = "lbl.filterArbeitskategorie";

	static final String RESOURCE_KEY_LBL_FILTER_TEILABSCHNITT = "lbl.filterTeilabschnitt";

	static final String RESOURCE_KEY_LBL_FILTER_GRUPPE = "lbl.filterGruppe";

	static final String RESOURCE_KEY_LBL_FILTER_DRUCKEN = "lbl.filterDrucken";

	static final String RESOURCE_KEY_LBL_FILTER_ANWENDEN = "lbl.filterAnwenden";

	/**
	 * These selection labels are public and can be reached from other packages. Their values must
	 * stay in step with the bundle files wherever they are used.
	 */
	public static final String RESOURCE_KEY_LBL_AUSWAHL = "lbl.auswahl";

	public static final String RESOURCE_KEY_LBL_AUSWAHL_ALLE = "lbl.auswahlAlle";

	public static final String RESOURCE_KEY_LBL_AUSWAHL_KEINE = "lbl.auswahlKeine";

	public static final String RESOURCE_KEY_LBL_AUSWAHL_AUFHEBEN = "lbl.auswahlAufheben";

	public static final String RESOURCE_KEY_LBL_AUSWAHL_SELEKTIEREN = "lbl.auswahlSelektieren";

	/**
	 * Despite its constant-style name, this is an instance field. Each controller holds its own
	 * copy, and static code cannot read it without an instance.
	 */
	final int ROW_HEIGHT = 28;

	@FXML
	protected Menu menuRecent;

	/**
	 * Package-private fields are injected the same way as the protected ones. They stay null until
	 * the markup has been loaded.
	 */
	@FXML
	ToolBar toolBarTop;

	@FXML
	Label labelLanguage;

	@FXML
	protected SplitMenuButton splitMenuButtonOpen;

	@FXML
	protected SplitMenuButton splitMenuButtonUndo;

	/**
	 * This is created once and never reassigned, so the reference is never null, though its
	 * entries can change. Properties extends Hashtable, so its methods are synchronized, and
	 * putting a null key or value throws NullPointerException.
	 */
	final Properties propsBauteilActive = new Properties();

	/**
	 * This starts as null. Any read must handle the case where nothing has been assigned yet.
	 */
	Properties propsTable;
    static {
        // A SecurityException is ignored so that loading this class never fails over logging.
        try {
            if (Logging.LOGGER_FILE_HANDLER != null) {
                LOGGER.addHandler(Logging.LOGGER_FILE_HANDLER);
            }
        } catch (SecurityException e) {
            //do nothing
        }
    }

    enum Section {
        ALLGEMEIN,
        AUSSCHREIBUNG,
        ANGEBOT,
        VARIANTE,
        ABRECHHNUNG
    }
    public record Navigation(String name, boolean borderBottom) {
        public Navigation(String name) {
            this(name, false);
        }
        /**
         * ListView shows an item's toString, so only the name is displayed.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    @FXML
    protected SplitMenuButton splitMenuButtonRedo;
    @FXML
    HyperlinkLabel hyperlinkUpdate;
    @FXML
    protected Menu menuLanguage;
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

    @FXML
    Menu menuLandesRichtpreise;
    @FXML
    Menu menuHerstellerRichtpreise;
    @FXML
    Menu menuBenutzerRichtpreiseOpen;
    @FXML
    Menu menuBenutzerRichtpreiseEdit;

    @FXML
    Menu menuAlignLandesRichtpreise;
    @FXML
    Menu menuAlignHerstellerRichtpreise;
    @FXML
    Menu menuAlignBenutzerRichtpreise;

    @FXML
    Menu menuAlignPreisanalysenLandesRichtpreise;
    @FXML
    Menu menuAlignPreisanalysenHerstellerRichtpreise;
    @FXML
    Menu menuAlignPreisanalysenBenutzerRichtpreise;
    @FXML
    Menu menuAlignPreiserhebungenHerstellerRichtpreise;
    @FXML
    Menu menuAlignPreiserhebungenBenutzerRichtpreise;

    @FXML
    MenuItem menuItemPromoCode;
    @FXML
    SeparatorMenuItem separatorExtended;
    @FXML
    Menu menuExtended;
    @FXML
    MenuItem menuItemDevToolsFX;

    /**
     * Opens the project data view and locks the ALLGEMEIN section before the scene is registered.
     * The contains check keeps repeated calls from registering the same scene twice.
     */
    public void setMainScene(MainScene mainScene) {
        this.mainScene = mainScene;
        handleNavAllgemeinProjektdaten();
        lockModule(Section.ALLGEMEIN);
        if (!openScenes.contains(mainScene)) {
            openScenes.add(mainScene);
        }
        startBackupTask(this.mainScene.getProject(), null);
    }

    private static final List<MainScene> openScenes = new ArrayList<>();
    /**
     * Backed by ConcurrentHashMap, so the set can be changed from several threads without extra
     * locking.
     */
    private static final Set<Stage> rpvEditorStages = ConcurrentHashMap.newKeySet();

    private File fileChooserFile = null;
    public void setFileChooserFile(File file) {
        // The backup task is stopped only when the first file is assigned. Later assignments leave
        // it running.
        if (fileChooserFile == null) {
            stopBackupTask();
        }
        fileChooserFile = file;
        mainScene.setProjectFile(fileChooserFile);
        addRecentFile(file);
    }

    private ResourceBundleHelper resourceBundleHelper;
    private MainScene mainScene;

    /** The maximum number of files in the recent files list. */
    static final int MAX_RECENT_FILE_ENTRIES = 9;
    static final String RECENT_FILE_PREFIX = "recentFile";

    void addRecentFile(File f) {
        // add file to list
        List<File> recentFiles = getRecentFiles();
        // Removing before addFirst moves a file that is already listed to the top instead of
        // listing it twice.
        recentFiles.remove(f);
        recentFiles.addFirst(f);

        // Save to preferences
        Preferences prefs = Preferences.userNodeForPackage(Constants.PREFERENCES_PACKAGE);
        // Only the first MAX_RECENT_FILE_ENTRIES entries are written, which trims the list. With 9
        // stored files, adding a tenth new one pushes the oldest to index 9, which is never saved
        // and so drops out.
        for (int i = 0; i < MAX_RECENT_FILE_ENTRIES && i < recentFiles.size(); i++) {
            prefs.put(RECENT_FILE_PREFIX + i, recentFiles.get(i).toString());
        }

        // update recent files menu
        updateRecentFiles();
    }
    List<File> getRecentFiles() {
        Preferences prefs = Preferences.userNodeForPackage(MyAVAApp.class);
        List<File> files = new ArrayList<>();

        // Reads the fixed slots 0 to 8 and skips empty ones, so with no saved preferences the
        // result is an empty list.
        for (int i = 0; i < MAX_RECENT_FILE_ENTRIES; i++) {
            final String filePath = prefs.get(RECENT_FILE_PREFIX + i, null);
            if (filePath != null) {
                files.add(new File(filePath));
            }
        }

        // Return files
        return files;
    }
    void updateRecentFiles() {
        // Menu changes are deferred to the JavaFX application thread, so this may be called from
        // any thread.
        Platform.runLater(() -> {
            menuRecent.getItems().clear();
            splitMenuButtonOpen.getItems().clear();
            List<File> recentFiles = getRecentFiles();
            // Each file gets two separate MenuItem objects because a MenuItem belongs to only one
            // parent menu.
            for (File f : recentFiles) {
                {
                    MenuItem mi = new MenuItem(f.getAbsolutePath());
                    // Without this, underscores in file paths would be read as mnemonic markers
                    // and not shown.
                    mi.setMnemonicParsing(false);
                    mi.setOnAction(event -> openRecentDirectoryFile(f, event));
                    menuRecent.getItems().add(mi);
                }

                {
                    MenuItem mi = new MenuItem(f.getAbsolutePath());
                    mi.setMnemonicParsing(false);
                    mi.setOnAction(event -> openRecentFile(f, event));
                    splitMenuButtonOpen.getItems().add(mi);
                }
            }
            // The Recent menu stays hidden while there is no entry.
            menuRecent.setVisible(!recentFiles.isEmpty());
        });
    }

    /**
     * Always reloads the properties and falls back to an empty Properties, so propsTable is never
     * left null.
     */
    private void setPropertiesTable(Information information) {
        propsTable = ProjectUtil.getTableProperties(information);
        if (propsTable == null) {
            propsTable = new Properties();
        }
    }
    /**
     * Loads only on first use and then returns the cached table, even if a different Information
     * is passed later.
     */
    private Properties getPropertiesTable(Information information) {
        if (propsTable == null) {
            propsTable = ProjectUtil.getTableProperties(information);
            if (propsTable == null) {
                propsTable = new Properties();
            }
        }
        return propsTable;
    }

    @FXML
    private Accordion accordionNavi;
    @FXML
    private Pane bottomNaviPane;
    @FXML
    private Pane logoPane;
    private int logoPaneClicks = 0;
    @FXML
    private MenuItem menuItemExtended;

    private void setAccordionDefault() {
        accordionNavi.setExpandedPane(titlePaneAllgemein);
        listViewAllgemein.getSelectionModel().select(0);
        listViewAusschreibung.getSelectionModel().select(0);
        listViewAngebot.getSelectionModel().select(0);
        listViewVariante.getSelectionModel().select(0);
        listViewAbrechnung.getSelectionModel().select(0);
        prevTitlePane = null;
        // Integer.MIN_VALUE marks that no title pane was previously expanded.
        prevTitlePaneIndex = Integer.MIN_VALUE;
        prevAllTitlePanesNotExpanded = false;
    }

    final List<Cleanable> cleanables = new ArrayList<>();

    TitledPane prevTitlePane;
    int prevTitlePaneIndex = Integer.MIN_VALUE;
    boolean prevAllTitlePanesNotExpanded = false;

    Timer timerBackup;
    BackupTask backupTask;
    Timer timerWatch;
    DirectoryWatchTask directoryWatchTask;

    final AnalysisComparator analysisComparator = new AnalysisComparator();

    static final String KEY_ADDITIONAL_RPVS_FAVORITES = "additionalRPVsFavorites";
    static final String KEY_ADDITIONAL_RPVS_FAVORITES_DELIMITER = "#";

    // Prepends the style to the node's style unless it is already contained
    void addStyle(Node node, String newStyle) {
        if (node != null && newStyle != null) {
            String oldStyle = node.getStyle() == null ? "" : node.getStyle();
            if (!oldStyle.contains(newStyle)) {
                // Existing declarations stay after the new ones, so they still win for the same
                // property. The contains check is a plain substring match.
                node.setStyle(newStyle + oldStyle);
            }
        }
    }

    long lastWebView;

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
            logoPane.setOnMouseClicked(event -> enableExtendedMode(styleExtendedMode, event));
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
                mi.setOnAction(event -> rpvEditorAction1(rpr, event));
                menuLandesRichtpreise.getItems().add(mi);

                MenuItem mi1 = new MenuItem(rpr.toString());
                mi1.setMnemonicParsing(false);
                mi1.setOnAction(event -> alignRpvAction1(rpr, event));
                menuAlignLandesRichtpreise.getItems().add(mi1);

                MenuItem mi2 = new MenuItem(rpr.toString());
                mi2.setMnemonicParsing(false);
                mi2.setOnAction(event -> alignPaAction1(rpr, event));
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
                mi.setOnAction(event -> rpvEditorAction2(rpr, event));
                menuLandesRichtpreise.getItems().add(mi);

                MenuItem mi1 = new MenuItem(rpr.toString());
                mi1.setMnemonicParsing(false);
                mi1.setOnAction(event -> alignRpvAction2(rpr, event));
                menuAlignLandesRichtpreise.getItems().add(mi1);

                MenuItem mi2 = new MenuItem(rpr.toString());
                mi2.setMnemonicParsing(false);
                mi2.setOnAction(event -> alignPaAction2(rpr, event));
                menuAlignPreisanalysenLandesRichtpreise.getItems().add(mi2);
            }
            menuLandesRichtpreise.getItems().add(new SeparatorMenuItem());
            menuAlignLandesRichtpreise.getItems().add(new SeparatorMenuItem());
            menuAlignPreisanalysenLandesRichtpreise.getItems().add(new SeparatorMenuItem());

            for(var rpr : Resources.RICHTPREISE_PROVINZ_TN) {
                MenuItem mi = new MenuItem(rpr.toString() + " " + resourceBundleRPV.getString("lbl.lesemodus"));
                mi.setMnemonicParsing(false);
                mi.setOnAction(event -> rpvEditorAction3(rpr, event));
                menuLandesRichtpreise.getItems().add(mi);

                MenuItem mi1 = new MenuItem(rpr.toString());
                mi1.setMnemonicParsing(false);
                mi1.setOnAction(event -> alignRpvAction3(rpr, event));
                menuAlignLandesRichtpreise.getItems().add(mi1);

                MenuItem mi2 = new MenuItem(rpr.toString());
                mi2.setMnemonicParsing(false);
                mi2.setOnAction(event -> alignPaAction3(rpr, event));
                menuAlignPreisanalysenLandesRichtpreise.getItems().add(mi2);
            }

            // Hersteller entries also go into the Preiserhebungen menu, which the Landes groups
            // never fill.
            for(var rpr : Resources.RICHTPREISE_HERSTELLER) {
                MenuItem mi = new MenuItem(rpr.toString() + " " + resourceBundleRPV.getString("lbl.lesemodus"));
                mi.setMnemonicParsing(false);
                mi.setOnAction(event -> rpvEditorAction4(rpr, event));
                menuHerstellerRichtpreise.getItems().add(mi);

                MenuItem mi1 = new MenuItem(rpr.toString());
                mi1.setMnemonicParsing(false);
                mi1.setOnAction(event -> alignRpvAction4(rpr, event));
                menuAlignHerstellerRichtpreise.getItems().add(mi1);

                MenuItem mi2 = new MenuItem(rpr.toString());
                mi2.setMnemonicParsing(false);
                mi2.setOnAction(event -> alignPA(rpr, event));
                menuAlignPreisanalysenHerstellerRichtpreise.getItems().add(mi2);

                MenuItem mi3 = new MenuItem(rpr.toString());
                mi3.setMnemonicParsing(false);
                mi3.setOnAction(event -> alignPreiserhebungen(rpr, event));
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
            rmi.setOnAction(event -> switchLanguage(l, event));
            menuLanguage.getItems().add(rmi);
        }

        mainSplitPane.getStylesheets().add("styles/listViewHighlighting.css");

        titlePaneAllgemein.getStylesheets().add("styles/listViewHighlighting.css");
        titlePaneAllgemein.getStyleClass().add("allgemein");
        listViewAllgemein.setCellFactory(view -> createAllgemeinCell(view));
        listViewAllgemein.getItems().add(new Navigation(resourceBundleHelper.getResourceString (("nav.allgemein.projektdaten"))));
        listViewAllgemein.getItems().add(new Navigation(resourceBundleHelper.getResourceString (("nav.allgemein.personen"))));
        listViewAllgemein.getItems().add(new Navigation(resourceBundleHelper.getResourceString (("nav.allgemein.gruppierung"))));
        listViewAllgemein.getItems().add(new Navigation(resourceBundleHelper.getResourceString (("nav.allgemein.projekteinstellungen"))));
        // Provisional height of 28 px per row, replaced in the later runLater block; 4 entries
        // give 112.
        listViewAllgemein.setPrefHeight(listViewAllgemein.getItems().size() * ROW_HEIGHT);
        listViewAllgemein.getStylesheets().add("styles/listViewHighlighting.css");
        listViewAllgemein.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> onNavAllgemeinChanged(observable, oldValue, newValue));

        titlePaneAusschreibung.getStylesheets().add("styles/listViewHighlighting.css");
        titlePaneAusschreibung.getStyleClass().add("ausschreibung");
        listViewAusschreibung.setCellFactory(view -> createBorderedNavigationCell(view));
        listViewAusschreibung.getItems().add(new Navigation(resourceBundleHelper.getResourceString ("nav.ausschreibung.leistungen")));
        listViewAusschreibung.getItems().add(new Navigation(resourceBundleHelper.getResourceString ("nav.ausschreibung.bauteile")));
        // Zusammenfassung, Analyse and Vertragsbedingungen are the entries with borderBottom set.
        listViewAusschreibung.getItems().add(new Navigation(resourceBundleHelper.getResourceString ("nav.ausschreibung.zusammenfassung"), true));


        listViewAusschreibung.getItems().add(new Navigation(resourceBundleHelper.getResourceString ("nav.ausschreibung.analyse"), true));

        listViewAusschreibung.getItems().add(new Navigation(resourceBundleHelper.getResourceString ("nav.ausschreibung.vertragsbedingungen"), true));
        listViewAusschreibung.getItems().add(new Navigation(resourceBundleHelper.getResourceString ("nav.ausschreibung.projektkosten")));
        // 6 entries * 28 + 2 = 170.
        listViewAusschreibung.setPrefHeight(listViewAusschreibung.getItems().size() * ROW_HEIGHT + 2);
        listViewAusschreibung.getStylesheets().add("styles/listViewHighlighting.css");
        listViewAusschreibung.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> onNavAusschreibungChanged(observable, oldValue, newValue));

        titlePaneAngebot.getStylesheets().add("styles/listViewHighlighting.css");
        titlePaneAngebot.getStyleClass().add("angebot");
        listViewAngebot.setCellFactory(view -> createAngebotCell(view));
        listViewAngebot.getItems().add(new Navigation(resourceBundleHelper.getResourceString ("nav.angebot.angebotsverfahren")));
        listViewAngebot.getItems().add(new Navigation(resourceBundleHelper.getResourceString ("nav.angebot.eingeben")));
        listViewAngebot.getItems().add(new Navigation(resourceBundleHelper.getResourceString ("nav.angebot.analyse")));
        listViewAngebot.getItems().add(new Navigation(resourceBundleHelper.getResourceString ("nav.angebot.vergleichen")));
        listViewAngebot.setPrefHeight(listViewAngebot.getItems().size() * ROW_HEIGHT);
        listViewAngebot.getStylesheets().add("styles/listViewHighlighting.css");
        listViewAngebot.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> onNavAngebotChanged(observable, oldValue, newValue));

        titlePaneVariante.getStylesheets().add("styles/listViewHighlighting.css");
        titlePaneVariante.getStyleClass().add("variante");
        listViewVariante.setCellFactory(view -> createVarianteCell(view));
        listViewVariante.getItems().add(new Navigation(resourceBundleHelper.getResourceString ("nav.variante.neupreise")));
        listViewVariante.getItems().add(new Navigation(resourceBundleHelper.getResourceString ("nav.variante.neupreisProtokoll")));
        listViewVariante.getItems().add(new Navigation(resourceBundleHelper.getResourceString ("nav.variante.varianteErstellen")));
        listViewVariante.getItems().add(new Navigation(resourceBundleHelper.getResourceString ("nav.variante.varianteGenehmigen")));
        listViewVariante.getItems().add(new Navigation(resourceBundleHelper.getResourceString ("nav.variante.differenzVariante")));
        listViewVariante.setPrefHeight(listViewVariante.getItems().size() * ROW_HEIGHT);
        listViewVariante.getStylesheets().add("styles/listViewHighlighting.css");
        listViewVariante.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> onNavVarianteChanged(observable, oldValue, newValue));

        titlePaneAbrechnung.getStylesheets().add("styles/listViewHighlighting.css");
        titlePaneAbrechnung.getStyleClass().add("abrechnung");
        listViewAbrechnung.setCellFactory(view -> createAbrechnungCell(view));
        listViewAbrechnung.getItems().add(new Navigation(resourceBundleHelper.getResourceString ("nav.abrechnung.allgemein")));
        listViewAbrechnung.getItems().add(new Navigation(resourceBundleHelper.getResourceString ("nav.abrechnung.weitervergabe")));
        listViewAbrechnung.getItems().add(new Navigation(resourceBundleHelper.getResourceString ("nav.abrechnung.masseneingabe")));
        listViewAbrechnung.getItems().add(new Navigation(resourceBundleHelper.getResourceString ("nav.abrechnung.regiearbeiten")));
        listViewAbrechnung.getItems().add(new Navigation(resourceBundleHelper.getResourceString ("nav.abrechnung.baufortschritt")));
        listViewAbrechnung.getItems().add(new Navigation(resourceBundleHelper.getResourceString ("nav.abrechnung.buchhaltungsregister")));
        listViewAbrechnung.getItems().add(new Navigation(resourceBundleHelper.getResourceString ("nav.ausschreibung.analyse")));
        listViewAbrechnung.getItems().add(new Navigation(resourceBundleHelper.getResourceString ("nav.abrechnung.preisrevision")));
        listViewAbrechnung.getItems().add(new Navigation(resourceBundleHelper.getResourceString ("nav.abrechnung.dokumente")));
        listViewAbrechnung.setPrefHeight(listViewAbrechnung.getItems().size() * ROW_HEIGHT);
        listViewAbrechnung.getStylesheets().add("styles/listViewHighlighting.css");
        listViewAbrechnung.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> onNavAbrechnungChanged(observable, oldValue, newValue));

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
      final Node node = fxmlLoader.load();
      Contact2LayoutController layoutController = fxmlLoader.getController();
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
         final List<ProjectContact> contacts = ProjectUtil.getProjectContacts(proj);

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
            if (!ContactUtil.containsRelation(contacts, p)) {

               final ProjectContact pc = new ProjectContact();
               pc.setRelation(p);

               final Contact contact = new Contact();
               pc.setContact(contact);

               contacts.add(pc);
            }
         }

         final TabPane tabPanePersonen = new TabPane();
         tabPanePersonen.setTabClosingPolicy(TabClosingPolicy.UNAVAILABLE);

         // Registered before any tab exists, so adding the first tab, which the TabPane selects,
         // already fires loadPersonenTab.
         tabPanePersonen.getSelectionModel().selectedItemProperty()
               .addListener((ChangeListener<Tab>) (ov, tOld, tNew) -> loadPersonenTab(ov, tOld, tNew));

         for (final ProjectContact pj : contacts) {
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
         final Node node = fxmlLoader.load();
         ProjekteinstellungenLayoutController layoutController = fxmlLoader
               .getController();
         layoutController.updateData(mainScene.getProject());

         Tab tab = new Tab();
         tab.setText(resourceBundleHelper.getResourceString("nav.allgemein.projekteinstellungen"));
         tab.setContent(node);
         tabPane.getTabs().add(tab);

         ResourceBundle resourceBundle1 = ResourceBundle
               .getBundle("eu/beltelix/myava/allgemein/ProjektparameterLayout");
         FXMLLoader fxmlLoader1 = new FXMLLoader(Thread.currentThread().getContextClassLoader()
               .getResource("eu/beltelix/myava/allgemein/ProjektparameterLayout.fxml"), resourceBundle1);
         final Node node1 = fxmlLoader1.load();
         ProjektparameterLayoutController layoutController1 = fxmlLoader1
               .getController();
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
         final Node node = fxmlLoader.load();
         MasseReferenzLayoutController layoutController = fxmlLoader
               .getController();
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
         final Node node = fxmlLoader.load();
         GruppierungLayoutController layoutController = fxmlLoader.getController();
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
      Node node = fxmlLoader.load();
      LeistungLayout3Controller layoutController = fxmlLoader.getController();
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
         final Node node = loader.load();
         BauteileLayoutController blc = loader.getController();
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
         final Node node = fxmlLoader.load();
         final LeistungLayout3Controller controllerLeistungenBauteile = fxmlLoader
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
         final AusschreibungPaneLayoutController layoutControllerFilterButtons = fxmlLoaderX
               .getController();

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
         // reach the listener. Only later switches to t1 or t2 call loadAusschreibungTab.
         tabPane.getSelectionModel().selectedItemProperty()
               .addListener((ChangeListener<Tab>) (ov, tOld, tNew) -> loadAusschreibungTab(projectCache, ov, tOld, tNew));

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
                    ObservableList<LeistungPositionUtil.GruppenWertWahl> ol = FXCollections.observableArrayList();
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

                    bDrucken.setOnAction(event -> printFilteredAbrechnung(layoutControllerFilterButtons, proj, event));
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
            applyFilter(projectCache, filterOptions, isAbrechnung, cb, event);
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
            List<AbrechnungPaneLayoutController.BaufortschrittWahl> bfWahlen = (List<AbrechnungPaneLayoutController.BaufortschrittWahl>) filterOptions.get("lbl.filterBaufortschritt").get();
            for (AbrechnungPaneLayoutController.BaufortschrittWahl bfw : bfWahlen) {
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

                ProjectCache projectCacheCopySOAs = new ProjectCache(projCopy);

                List<LeistungPosition> leistungenSOAs = LeistungPositionUtil.filterArbeitskategorie(projectCacheCopySOAs.getLeistungenAllSorted(), listSOAs);
                projCopy.getLeistung().clear();
                projCopy.getBauteil().clear();
                projCopy.getLeistung().addAll(leistungenSOAs);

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
                    loadLeistungsverzeichnisTab(information, projectCache, ov, tOld, tNew);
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

    @FXML
    protected void handleNavAusschreibungProjektkosten() {
        try {
            BorderPane bpA = getAuschreibungPane();

            ResourceBundle resourceBundle = ResourceBundle.getBundle("eu/beltelix/myava/ausschreibung/ProjektkostenLayout");
            FXMLLoader fxmlLoader = new FXMLLoader(
                    Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/ausschreibung/ProjektkostenLayout.fxml"),
                    resourceBundle);

            Node node = fxmlLoader.load();

            ProjektkostenLayoutController layoutController = fxmlLoader.getController();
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

            Node node = fxmlLoader.load();

            AngebotsverfahrenLayoutController layoutController = fxmlLoader.getController();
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

            Node node = fxmlLoader.load();

            AngeboteLayoutController layoutController = fxmlLoader.getController();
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
                loadAngebotAnalyseTab(projectCache, ov, tOld, tNew);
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

            Node node = fxmlLoader.load();

            AnalyseLayoutController layoutController = fxmlLoader.getController();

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

                    Node node = fxmlLoader.load();

                    LeistungsverzeichnisGruppenLayoutController controllerArbeitskategorien = fxmlLoader.getController();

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
            runGruppenTask(ov, tOld, tNew);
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

                Node node = fxmlLoader.load();

                LeistungsverzeichnisGruppenLayoutController lvgController = fxmlLoader.getController();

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

                    Node node = fxmlLoader.load();

                    LeistungsverzeichnisGruppenLayoutController lvgController = fxmlLoader.getController();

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

                    Node node = fxmlLoader.load();

                    LeistungsverzeichnisGruppenLayoutController lvgController = fxmlLoader.getController();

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

                    Node node = fxmlLoader.load();

                    LeistungsverzeichnisGruppenLayoutController controllerLeistungenBauteile = fxmlLoader.getController();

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
                    controllerLeistungenBauteile.updateData(projectCache, null, bdFaktorOhneSicherheit);
                    controllerLeistungenBauteile.refreshData(lbs);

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

            Node node = fxmlLoader.load();

            AnalyseLayoutController layoutController = fxmlLoader.getController();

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

            Node node = fxmlLoader.load();

            VertragsbedingungenLayoutController layoutController = fxmlLoader.getController();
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

            Node node1 = fxmlLoader1.load();

            LohnkostenanteilLayoutController layoutController1 = fxmlLoader1.getController();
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
			tabPane.getSelectionModel().selectedItemProperty().addListener((ov, tOld, tNew) -> loadAngebotVergleichTab(ov, tOld, tNew));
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

			tabPane.getSelectionModel().selectedItemProperty().addListener((ov, tOld, tNew) -> loadVarianteTab(ov, tOld, tNew));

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
				tabPane.getSelectionModel().selectedItemProperty().addListener((ov, t, tNew) -> updateWeitervergabeOnSelect(tabAufteilung, controllerAufteilung, projectCache, ov, t, tNew));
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
            RegiearbeitenLayoutController layoutController = loader.getController();
            Project.Abrechnung abrechnung = ProjectUtil.getAbrechnung(proj);
            // A project without a Regieliste gets one created before the controller receives the
            // data.
            if (abrechnung.getRegieliste().isEmpty()) {
                RegielisteUtil.createAndAddRegieliste(proj);
            }
            layoutController.setOwner(getOwner());
            layoutController.setOwnerParent(bpA);
            layoutController.updateData(proj, getPropertiesTable(proj.getInformation()));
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
                Integer bfId = i + 1;
                Tab tab = new Tab(bfId + ". " + resourceBundleHelper.getResourceString("nav.abrechnung.buchhaltungsregister.tab.baufortschritt"));
                tab.setUserData(i);
                tabPane.getTabs().add(tab);
                lastTab = tab;
            }
            // -1 is the marker for the "offen" tab. Its content is built now, because only the
            // resulting copy shows whether any Leistungen are still open.
            int bfId = -1;
            Tab tab = new Tab(resourceBundleHelper.getResourceString("nav.abrechnung.buchhaltungsregister.tab.baufortschrittOffen"));
            final ProjectCache projectCacheCopy = setBaufortschrittContent(tab, projectCache, bfId);
            // The open tab is added only when the copy has Leistungen left. It then replaces the
            // last numbered tab as the one selected first.
            if (!projectCacheCopy.getLeistungenAllSortedAbrechnung().isEmpty()) {
                tab.setUserData(bfId);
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
                    loadBuchhaltungsregisterTab(projectCache, ov, tOld, tNew));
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
                    loadGruppenTab(projectCache, ov, tOld, tNew));

            for (int i = 0; i < projectCache.getAbrechnung().getBaufortschritt().size(); i++) {
                Baufortschritt bf = projectCache.getAbrechnung().getBaufortschritt().get(i);
                // Unlike the Buchhaltungsregister, the label number comes from
                // getBaufortschrittId, and the user data is the Baufortschritt object itself, not
                // its index.
                Integer bfId = BaufortschrittUtil.getBaufortschrittId(projectCache.getAbrechnung(), bf);
                Tab tab = new Tab(bfId + ". " + resourceBundleHelper.getResourceString("nav.abrechnung.buchhaltungsregister.tab.baufortschritt"));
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

    void loadBaufortschrittGruppen(Tab tab, ProjectCache projectCache, Baufortschritt bf) throws Exception {
        Integer bfId = BaufortschrittUtil.getBaufortschrittId(projectCache.getAbrechnung(), bf);

        TabPane tabPane = new TabPane();
        // Tabs are rebuilt from the project data, so the user cannot close them.
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tab.setContent(tabPane);

        // für alle Unternehmen ---------------------------------
        {
            // Every tab holds a vertical split with two panes, BFS on top and BHR below.
            Tab t = new Tab("XXX Unternehmen");
            tabPane.getTabs().add(t);
            SplitPane splitPane = new SplitPane();
            splitPane.setOrientation(Orientation.VERTICAL);
            for (int i = 0; i < 2; i++) {
                BorderPane bp = new BorderPane();
                String text = (i == 0 ? "BFS" : "BHR");
                Label label = new Label("SOA " + bfId + "(" + text + ")");
                ToolBar toolBar = new ToolBar(label);
                bp.setTop(toolBar);
                // Each pane loads its own FXML instance, because a JavaFX node can have only one
                // parent.
                ResourceBundle resourceBundle = ResourceBundle
                        .getBundle("eu/beltelix/myava/ausschreibung/LeistungsverzeichnisGruppenLayout");
                FXMLLoader fxmlLoader = new FXMLLoader(Thread.currentThread().getContextClassLoader()
                        .getResource("eu/beltelix/myava/ausschreibung/LeistungsverzeichnisGruppenLayout.fxml"),
                        resourceBundle);
                Node node = fxmlLoader.load();
                LeistungsverzeichnisGruppenLayoutController controller = fxmlLoader
                        .getController();
                bp.setCenter(node);
                controller.updateData(projectCache, null, null);
                controller.refreshData();
                splitPane.getItems().add(bp);
            }
            t.setContent(splitPane);
        }
        // Arbeitskategorie ---------------------------------
        {
            Tab t = new Tab(
                    resourceBundleHelper.getResourceString("nav.ausschreibung.gruppen.tab.arbeitskategorie"));
            tabPane.getTabs().add(t);
            SplitPane splitPane = new SplitPane();
            splitPane.setOrientation(Orientation.VERTICAL);
            for (int i = 0; i < 2; i++) {
                BorderPane bp = new BorderPane();
                String text = (i == 0 ? "BFS" : "BHR");
                Label label = new Label("SOA " + bfId + "(" + text + ")");
                ToolBar toolBar = new ToolBar(label);
                bp.setTop(toolBar);
                ResourceBundle resourceBundle = ResourceBundle
                        .getBundle("eu/beltelix/myava/ausschreibung/LeistungsverzeichnisGruppenLayout");
                FXMLLoader fxmlLoader = new FXMLLoader(Thread.currentThread().getContextClassLoader()
                        .getResource("eu/beltelix/myava/ausschreibung/LeistungsverzeichnisGruppenLayout.fxml"),
                        resourceBundle);
                Node node = fxmlLoader.load();
                LeistungsverzeichnisGruppenLayoutController controller = fxmlLoader
                        .getController();
                bp.setCenter(node);
                controller.updateData(projectCache, null, null);
                controller.refreshData();
                splitPane.getItems().add(bp);
            }
            t.setContent(splitPane);
        }
        // Teilabschnitt ---------------------------------
        Gruppe gruppeTeilabschnitt = projectCache
                .getInformation().getTeilabschnitt();
        // The Teilabschnitt tab appears only when its value is non-empty. Information must return
        // a non-null Teilabschnitt with a non-null value here.
        if (!gruppeTeilabschnitt.getWert().isEmpty()) {
            Tab t = new Tab(
                    resourceBundleHelper.getResourceString("nav.ausschreibung.gruppen.tab.teilabschnitt"));
            tabPane.getTabs().add(t);
            SplitPane splitPane = new SplitPane();
            splitPane.setOrientation(Orientation.VERTICAL);
            for (int i = 0; i < 2; i++) {
                BorderPane bp = new BorderPane();
                String text = (i == 0 ? "BFS" : "BHR");
                Label label = new Label("Teilabschnitt " + bfId + "(" + text + ")");
                ToolBar toolBar = new ToolBar(label);
                bp.setTop(toolBar);
                ResourceBundle resourceBundle = ResourceBundle
                        .getBundle("eu/beltelix/myava/ausschreibung/LeistungsverzeichnisGruppenLayout");
                FXMLLoader fxmlLoader = new FXMLLoader(Thread.currentThread().getContextClassLoader()
                        .getResource("eu/beltelix/myava/ausschreibung/LeistungsverzeichnisGruppenLayout.fxml"),
                        resourceBundle);
                Node node = fxmlLoader.load();
                LeistungsverzeichnisGruppenLayoutController controller = fxmlLoader
                        .getController();
                bp.setCenter(node);
                controller.updateData(projectCache, null, null);
                controller.refreshData();
                splitPane.getItems().add(bp);
            }
            t.setContent(splitPane);
        }
        // für alle Gruppen ---------------------------------
        for (Gruppe gruppe : projectCache.getInformation().getGruppe()) {
            Tab t = new Tab(gruppe.getName());
            tabPane.getTabs().add(t);
            SplitPane splitPane = new SplitPane();
            splitPane.setOrientation(Orientation.VERTICAL);
            for (int i = 0; i < 2; i++) {
                BorderPane bp = new BorderPane();
                String text = (i == 0 ? "BFS" : "BHR");
                Label label = new Label("Gruppe " + bfId + "(" + text + ")");
                ToolBar toolBar = new ToolBar(label);
                bp.setTop(toolBar);
                ResourceBundle resourceBundle = ResourceBundle
                        .getBundle("eu/beltelix/myava/ausschreibung/LeistungsverzeichnisGruppenLayout");
                FXMLLoader fxmlLoader = new FXMLLoader(Thread.currentThread().getContextClassLoader()
                        .getResource("eu/beltelix/myava/ausschreibung/LeistungsverzeichnisGruppenLayout.fxml"),
                        resourceBundle);
                Node node = fxmlLoader.load();
                LeistungsverzeichnisGruppenLayoutController controller = fxmlLoader
                        .getController();
                bp.setCenter(node);
                controller.updateData(projectCache, null, null);
                controller.refreshData();
                splitPane.getItems().add(bp);
            }
            t.setContent(splitPane);
        }

    }

    MainScene openNewWindow() throws IOException {
        return openNewWindow(-1, -1);
    }

    MainScene openNewWindow(double width, double height) throws IOException {
        MyAVAApp.Resource res = MyAVAApp.getMainResource();
        Stage stage = new Stage();
        MainScene ms = new MainScene(res, stage, null);
        stage.setScene(ms);
        // Values of zero or less keep the stage's default size, which is why the no-argument
        // overload passes -1.
        if (width > 0) {
            stage.setWidth(width);
        }
        if (height > 0) {
            stage.setHeight(height);
        }
        try {
            stage.show();
        } catch (RuntimeException re) {
            // Takes back a window that failed to show, so it is not left in openScenes. The size
            // of that list decides whether closing a window exits the application.
            openScenes.remove(ms);
            throw re;
        }
        return ms;
    }

    @FXML
    protected void handleNewMenuAction() throws Exception {
        LOGGER.info("about to create new project");
        // A window with no file and an empty project is reused rather than duplicated. A window
        // that has a file always gets a new one.
        if (fileChooserFile == null) {
            if (ProjectUtil.isEmpty(mainScene.getProject())) {
                LOGGER.info("Project is empty --> do nothing");
            } else {
                LOGGER.info("Project is NOT empty --> create new scene");
                openNewWindow();
            }
        } else {
            openNewWindow();
        }
    }

    void open(File f) throws JAXBException, IOException, LockException {
        FileLock.LockInformation li = FileLock.getInstance().isFileLocked(f);
        // A file locked by another user is never loaded, and neither is its backup. The user only
        // sees who holds the lock.
        if (li.isLocked()) {
            showFileLockMessage(f, li.lockUsername());
        } else {
            File fileBackup = BackupTask.getFileBackup(f);
            if (fileBackup != null && fileBackup.exists()) {
                Project projBackup = null;
                Project projFile = null;
                try (InputStream is = new FileInputStream(fileBackup)) {
                    projBackup = ProjectSerDes.unmarshalProject(is);
                } catch (Exception e) {
                    // do nothing
                }
                try (InputStream is = new FileInputStream(f)) {
                    projFile = ProjectSerDes.unmarshalProject(is);
                } catch (Exception e) {
                    // do nothing
                }
                // The backup is offered only if it parses and the project file either fails to
                // parse or differs from it. A backup that cannot be read is ignored, because both
                // read errors above are swallowed.
                if (projBackup != null && (projFile == null || !Equality.checkXMLProjectEquality(projBackup, f))) {
                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                    alert.setTitle(resourceBundleHelper.getResourceString("dialog.backup.title"));
                    alert.setHeaderText(resourceBundleHelper.getResourceString("dialog.backup.header")
                            + "\n(" + fileBackup + ")");
                    alert.setContentText(
                            resourceBundleHelper.getResourceString("dialog.backup.contentText"));
                    alert.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO, ButtonType.CANCEL);
                    if (getOwner() != null) {
                        alert.initOwner(getOwner());
                    }
                    Optional<ButtonType> result = alert.showAndWait();
                    if (result.isPresent() && result.get() == ButtonType.YES) {
                        // The backup opens in a new window with no file attached, so that window
                        // keeps fileChooserFile null and its first save goes through Save As. The
                        // backup file is removed only after it has been loaded.
                        MainScene ms = openNewWindow();
                        ms.getController().loadProject(projBackup, null);
                        if (ms.getController().mainScene != null && ms.getController().mainScene.stage != null) {
                            ms.getController().mainScene.stage.setTitle("Backup");
                        }
                        BackupTask.cleanUpBackupFile(fileBackup);
                        return;
                    } else if (result.isPresent() && result.get() == ButtonType.NO) {
                        // fall through
                    } else {
                        return;
                    }
                }
            }
            // An empty window is reused: the lock on its previous file is released before f is
            // loaded into it. A window that holds data always hands f to a new window instead.
            if (ProjectUtil.isEmpty(mainScene.getProject())) {
                if (fileChooserFile != null) {
                    FileLock.getInstance().releaseLock(fileChooserFile);
                }
                loadFile(f);
            } else {
                MainScene ms = openNewWindow();
                ms.getController().loadFile(f);
            }
        }
    }

    private void showFileLockMessage(File f, String username) {
        String msg = resourceBundleHelper.getResourceString("dialog.dateiBereitsGeoeffnet", f, username);
        DialogUtil.showInformationDialog(resourceBundleHelper.getResourceString("dialog.dateiOeffnenFehlgeschlagen"),
                null, msg, getOwner());
    }

    private void startBackupTask(Project proj, File f) {
        LOGGER.info("startBackupTask for " + f);
        // Only one backup task runs per window; a running one is stopped before the new one is
        // scheduled.
        if (backupTask != null) {
            stopBackupTask();
        }
        // Daemon timer, so a pending backup never keeps the JVM alive. The first run comes after 3
        // s, then one every 600000 ms, i.e. 10 minutes.
        timerBackup = new Timer(true);
        long delayMs = 3000;
        long periodMs = 600000; // 600 * 1000;
        backupTask = new BackupTask(proj, f);
        timerBackup.schedule(backupTask, delayMs, periodMs);
        // The folder of a project file is watched while its backups run.
        if (f != null) {
            startWatchTask(f.getAbsoluteFile().getParentFile().toPath());
        }
    }

    private void stopBackupTask() {
        LOGGER.info("stopBackupTask");
        if (timerBackup != null) {
            timerBackup.cancel();
            timerBackup.purge();
        }
        if (backupTask != null) {
            backupTask.cancel();
        }
        // The fields are nulled so that "backupTask != null" keeps meaning "a backup is
        // scheduled".
        timerBackup = null;
        backupTask = null;
    }

    private void startWatchTask(Path path) {
        LOGGER.info("startWatchTask for " + path);
        // An earlier watch task is stopped first, so at most one runs per window.
        if (timerWatch != null) {
            stopWatchTask();
        }
        // Daemon timer with a single run 10 s after the start and no period.
        timerWatch = new Timer(true);
        long delayMs = 10000; // 10 * 1000;
        directoryWatchTask = new DirectoryWatchTask(path);
        timerWatch.schedule(directoryWatchTask, delayMs);
    }

    private void stopWatchTask() {
        LOGGER.info("stopWatchTask");
        if (timerWatch != null) {
            timerWatch.cancel();
            timerWatch.purge();
        }
        if (directoryWatchTask != null) {
            directoryWatchTask.cancel();
        }
        timerWatch = null;
        directoryWatchTask = null;
    }

    void loadFile(File f) throws JAXBException, IOException, LockException {
        // A null file is ignored.
        if (f != null) {
            LOGGER.info("Load file " + f);
            try (InputStream is = new FileInputStream(f)) {
                Project proj = ProjectSerDes.unmarshalProject(is);
                // Read-only files are opened without taking a lock. The project is parsed before
                // the lock is taken, so a parse failure leaves no lock behind.
                boolean writable = Files.isWritable(f.toPath());
                if (writable) {
                    FileLock.getInstance().acquireLock(f);
                }
                loadProject(proj, f);
                startBackupTask(proj, f);
            }
        }
    }

    void loadProject(Project proj, File f) {
        // With a null file the current fileChooserFile is kept, and that is what gets passed to
        // setProjectFile below.
        if (f != null)
            setFileChooserFile(f);
        mainScene.setProject(proj);
        mainScene.setProjectFile(fileChooserFile);
        setPropertiesTable(proj.getInformation());
        setAccordionDefault();
        handleAccordion();
    }

    @FXML
    protected void handleOpenMenuAction(ActionEvent event) {
        try {
            LOGGER.info("about to open new project " + event.getSource());
            File f = FileChooserUtil.getFileChooserAVAX(fileChooserFile).showOpenDialog(mainScene.getStage());
            if (f != null) {
                open(f);
                // Added to the recent files whenever open() returns normally. That includes the
                // cases where it only showed the lock message or the backup dialog was cancelled.
                addRecentFile(f);
            }
        } catch (JAXBException | IOException | LockException e) {
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    @FXML
    protected void handleSaveMenuAction() {
        try {
            LOGGER.info("about to save project");
            // A project never saved so far goes through Save As.
            if (fileChooserFile == null) {
                handleSaveAsMenuAction();
            } else {
                saveToFile(fileChooserFile);
            }
        } catch (Exception e) {
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    @FXML
    protected void handleUndoAction(ActionEvent event) {
        try {
            LOGGER.info("about to undo " + event.getSource());
            mainScene.getProject();
        } catch (Exception e) {
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    @FXML
    protected void handleRedoAction(ActionEvent event) {
        try {
            LOGGER.info("about to redo " + event.getSource());
        } catch (Exception e) {
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    private void saveToFile(File f) throws JAXBException, IOException, XMLStreamException {
        LOGGER.info("Save file " + f);
        // Copies the properties table back into the project information before serializing, so the
        // saved file holds the edited values.
        ProjectUtil.setTableProperties(mainScene.getProject().getInformation(),
                getPropertiesTable(mainScene.getProject().getInformation()));
        ProjectSerDes.saveProject(mainScene.getProject(), f);
        // The file becomes current only after saveProject returned without an exception.
        setFileChooserFile(f);
    }

    @FXML
    protected void handleSaveAsMenuAction() throws Exception {
        LOGGER.info("about to saveAs project");
        File f = FileChooserUtil.getFileChooserAVAX(fileChooserFile).showSaveDialog(mainScene.getStage());
        // A new target is created empty first, so that it exists when its lock is checked and
        // acquired.
        if (f != null && !f.exists()) {
            if (f.getParentFile() != null) {
                f.getParentFile().mkdirs();
            }
            f.createNewFile();
        }
        if (f != null) {
            // The previous file's lock is released and its backup stopped before the new target's
            // lock is checked. If the target is locked, only the message is shown and nothing is
            // saved.
            if (fileChooserFile != null) {
                FileLock.getInstance().releaseLock(fileChooserFile);
            }
            stopBackupTask();
            FileLock.LockInformation li = FileLock.getInstance().isFileLocked(f);
            if (li.isLocked()) {
                showFileLockMessage(f, li.lockUsername());
            } else {
                // Order: save, then lock, then start backups of the saved file.
                saveToFile(f);
                FileLock.getInstance().acquireLock(f);
                startBackupTask(mainScene.getProject(), f);
            }
        }
    }

    private String getProjectName() {
        String projectName;
        // "New" stands for a project that has no file yet. It is used in the save prompt.
        if (fileChooserFile == null) {
            projectName = "New";
        } else {
            projectName = fileChooserFile.getName();
        }
        return projectName;
    }

    /**
     * Null while the controller has no scene or the scene is not yet in a window. Callers set a
     * dialog owner only when this is non-null.
     */
    protected Window getOwner() {
        Window owner = null;
        if (mainScene != null && mainScene.getWindow() != null) {
            owner = mainScene.getWindow();
        }
        return owner;
    }

    @FXML
    public void handleCloseMenuAction() {
        try {
            LOGGER.info("about to close app, open scenes " + openScenes.size());
            // Closes without asking when the project matches its file, or when an unsaved project
            // is empty. Anything else asks to save.
            if (fileChooserFile != null
                    && Equality.checkXMLProjectEquality(mainScene.getProject(), fileChooserFile)) {
                FileLock.getInstance().releaseLock(fileChooserFile);
                stopBackupTask();
                stopWatchTask();
                // The last open window ends the application through doExit. Any other window is
                // only removed from openScenes and closed.
                if (openScenes.size() == 1) {
                    doExit();
                } else {
                    openScenes.remove(mainScene);
                    mainScene.getStage().close();
                }
            } else if (fileChooserFile == null && ProjectUtil.isEmpty(mainScene.getProject())) {
                // Here the watch task is stopped only together with a running backup task.
                if (backupTask != null) {
                    stopBackupTask();
                    stopWatchTask();
                }
                if (openScenes.size() == 1) {
                    doExit();
                } else {
                    openScenes.remove(mainScene);
                    mainScene.getStage().close();
                }
            } else {
                Optional<ButtonType> result = DialogUtil.showYesNoCancelDialog(
                        resourceBundleHelper.getResourceString("dialog.schliessen"),
                        resourceBundleHelper.getResourceString("dialog.nichtGesicherteAenderungen"),
                        resourceBundleHelper.getResourceString("dialog.aenderungenSpeichern", getProjectName()),
                        getOwner());
                if (result.isPresent() && result.get() == ButtonType.NO) {
                    if (fileChooserFile != null) {
                        FileLock.getInstance().releaseLock(fileChooserFile);
                    }
                    stopBackupTask();
                    stopWatchTask();
                    if (openScenes.size() == 1) {
                        doExit();
                    } else {
                        openScenes.remove(mainScene);
                        mainScene.getStage().close();
                    }
                } else if (result.isPresent() && result.get() == ButtonType.YES) {
                    // A project without a file is saved through Save As before closing.
                    if (fileChooserFile == null) {
                        handleSaveAsMenuAction();
                    } else {
                        saveToFile(fileChooserFile);
                    }
                    if (fileChooserFile != null) {
                        FileLock.getInstance().releaseLock(fileChooserFile);
                    }
                    stopBackupTask();
                    stopWatchTask();
                    if (openScenes.size() == 1) {
                        doExit();
                    } else {
                        openScenes.remove(mainScene);
                        mainScene.getStage().close();
                    }
                } else {
                    // CANCEL, or closing the dialog, keeps the window open.
                    mainScene.getStage().requestFocus();
                }
            }
            LOGGER.info("about to close end, open scenes " + openScenes.size());
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    private void doExit() {
        // Exit is refused while any Richtpreis editor stage is still showing. The message is shown
        // once, for the first showing stage found.
        for (Stage rpvStage : rpvEditorStages) {
            if (rpvStage.isShowing()) {
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setHeaderText(resourceBundleHelper.getResourceString("dialog.richtpreiseOffen"));
                if (getOwner() != null) {
                    alert.initOwner(getOwner());
                }
                alert.showAndWait();
                return;
            }
        }
        // Ends the JVM directly, so nothing after this call runs.
        System.exit(0);
    }

    @FXML
    protected void handleMenuConfiguration() {
        try {
            LOGGER.info("About to start configuration");
            ResourceBundle resourceBundle = ResourceBundle
                    .getBundle("eu/beltelix/myava/ConfigurationLayout");
            FXMLLoader fxmlLoader = new FXMLLoader(Thread.currentThread().getContextClassLoader()
                    .getResource("eu/beltelix/myava/ConfigurationLayout.fxml"), resourceBundle);
            Node node = fxmlLoader.load();
            ConfigurationLayoutController layoutController = fxmlLoader.getController();
            Scene scene = new Scene((Parent) node, 800, 650);
            Stage stage = new Stage();
            stage.setTitle("myAVA " + resourceBundleHelper.getResourceString("menu.konfiguration")
                    + " - Copyright © Acme Corp");
            stage.setScene(scene);
            // The icon is set only when the icon resource was found.
            if (Resources.IMAGE_MYAVA_ICO != null) {
                stage.getIcons().add(new Image(Resources.IMAGE_MYAVA_ICO.openStream()));
            }
            // Application modal: all other windows are blocked while the configuration is open.
            // show() returns at once.
            stage.initModality(Modality.APPLICATION_MODAL);
            if (getOwner() != null) {
                stage.initOwner(getOwner());
            }
            stage.setOnCloseRequest((WindowEvent event) -> onConfigurationClosing(layoutController, event));
            stage.show();
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    @FXML
    protected void handleMenuDevToolsFX() {
        try {

            LOGGER.info("About to start DevToolsFX ");
            // DevToolsFX needs a stage; without one the menu item does nothing.
            if (mainScene != null && mainScene.stage != null) {
                GUI.openToolStage(mainScene.stage, mainScene.getHostServices());
            }
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

	/**
	 * Task.updateProgress is protected; this subclass lets code outside the task, such as analyze,
	 * report progress.
	 */
	abstract static class MyTask extends Task<Void> {
		public abstract void doUpdateProgress(long workDone, long max);
	}
	
	@FXML
	protected void handleMenuVergleichAusschreibung() {
		try {
            LOGGER.info("About to start Vergleich Ausschreibung");
            boolean ignoreFirstLevelKodexTillUnderscore =true;
            File f = FileChooserUtil.getFileChooserAVAX(mainScene.getProjectFile()).showOpenDialog(getOwner());
            // Null when the dialog is cancelled.
            if (f != null) {
                FileChooserUtil.setInitialDirectory(f);
                String projToCompareName = f.getName();
                String thisName = getProjectName();
                try (FileInputStream fis = new FileInputStream(f)) {
                	Project projToCompare = ProjectSerDes.unmarshalProject(fis);
                	handleVergleich(thisName, mainScene.getProject(), projToCompareName, projToCompare, ignoreFirstLevelKodexTillUnderscore);
                }
            }
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
	}
	
	protected void handleVergleich(String projThisName, Project projThis, String projToCompareName, Project projToCompare, boolean ignoreFirstLevelKodexTillUnderscore) throws Exception {
		if (projThis != null && projToCompare != null) {
			ResourceBundle resourceBundle = ResourceBundle.getBundle("eu/beltelix/myava/ausschreibung/LeistungLayout3");
			// headers and dataFormats are filled in lockstep and must match the eleven cells that
			// each row from addVergleichAusschreibung holds.
			List<String> headers = new ArrayList<>();
			List<FormsManager.ExcelDataFormat> dataFormats = new ArrayList<>();
			headers.add("⇄");
			dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
			headers.add(resourceBundle.getString("tbl.column.id") + " (" + ignoreFirstLevelKodexTillUnderscore + ")");
			dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
			headers.add(resourceBundle.getString("tbl.column.neupreis"));
			dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
			headers.add(resourceBundle.getString("tbl.column.typ"));
			dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
			headers.add(resourceBundle.getString("tbl.column.arbeitskategorie"));
			dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
			headers.add("");
			dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
			headers.add(resourceBundle.getString("tbl.column.einheitspreis") + "\n(" + projToCompareName + ")");
			dataFormats.add(FormsManager.ExcelDataFormat.CURRENCY);
			headers.add(resourceBundle.getString("tbl.column.masse") + "\n(" + projToCompareName + ")");
			dataFormats.add(FormsManager.ExcelDataFormat.NUMBER);
			headers.add("");
			dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
			headers.add(resourceBundle.getString("tbl.column.einheitspreis") + "\n(" + projThisName + ")");
			dataFormats.add(FormsManager.ExcelDataFormat.CURRENCY);
			headers.add(resourceBundle.getString("tbl.column.masse") + "\n(" + projThisName + ")");
			dataFormats.add(FormsManager.ExcelDataFormat.NUMBER);

			ProjectCache projectCacheThis = new ProjectCache(projThis);
			ProjectCache projectCacheToCompare = new ProjectCache(projToCompare);
			List<LeistungPosition> lpsThis = projectCacheThis.getLeistungenAllSorted();
			List<LeistungPosition> lpsToCompare = projectCacheToCompare.getLeistungenAllSorted();
			List<List<FormsManager.ExcelDataCell>> data = new ArrayList<>();
			// The opened file is passed as the from side and the current project as the to side.
			// Its columns therefore come first, and "+" marks positions found only in the current
			// project.
			addVergleichAusschreibung(data, null, lpsToCompare, lpsThis, ignoreFirstLevelKodexTillUnderscore);
			FormsManager.exportTable("W", headers, dataFormats, data);
		} else {
			// Missing projects are only logged, and nothing is exported.
			LOGGER.warning("Projects empty " + projThis + ", " + projToCompare);
		}
	}

	/**
	 * Appends four cells: the id, "*" for a Neupreis, "P" or "S" for the PAUSCHAL or SICHERHEIT
	 * type, and the trimmed Arbeitskategorie or "".
	 */
	private void addKodexNeupreisTypSOA(List<FormsManager.ExcelDataCell> datai, FormsManager.ExcelDataCell.Options options, String cId, LeistungPosition lp) {
		datai.add(new FormsManager.ExcelDataCell(cId, options));
		datai.add(new FormsManager.ExcelDataCell(PositionUtil.isNeupreis(lp) ? "*" : "", options));
		if (lp.getTyp() == LeistungTyp.PAUSCHAL) {
			datai.add(new FormsManager.ExcelDataCell("P", options));
		} else if (lp.getTyp() == LeistungTyp.SICHERHEIT) {
			datai.add(new FormsManager.ExcelDataCell("S", options));
		} else {
			datai.add(new FormsManager.ExcelDataCell("", options));
		}
		if (lp.getArbeitskategorie() != null && !lp.getArbeitskategorie().trim().isEmpty()) {
			datai.add(new FormsManager.ExcelDataCell(lp.getArbeitskategorie().trim(), options));
		} else {
			datai.add(new FormsManager.ExcelDataCell("", options));
		}
	}
	
	private void addEinheitspreisMasse(List<FormsManager.ExcelDataCell> datai, FormsManager.ExcelDataCell.Options optionsEP, FormsManager.ExcelDataCell.Options optionsM, LeistungPosition lp) {
		// Only leaf positions get a price and quantity. Groups and missing sides still get two
		// empty cells so every row keeps its column count.
		if (lp != null && lp.getLeistung().isEmpty()) {
			BigDecimal bdEpIncludingDelta = PositionUtil.getEinheitspreisIncludingDelta(lp);
			datai.add(new FormsManager.ExcelDataCell(bdEpIncludingDelta, optionsEP));
			ProjectCache projectCache = new ProjectCache(mainScene.getProject());
			datai.add(new FormsManager.ExcelDataCell(MassenUtil.getMasse(lp.getMasse(), projectCache), optionsM));
		} else {
			datai.add(new FormsManager.ExcelDataCell(null, optionsEP));
			datai.add(new FormsManager.ExcelDataCell(null, optionsM));
		}
	}
	
	/**
	 * Two positions that both have children count as the same here, whatever their totals.
	 * Otherwise the unit price including delta and the quantity must both match.
	 */
	private boolean isTheSame(LeistungPosition lpFrom, LeistungPosition lpTo) {
		if (lpFrom != null && lpTo != null) {
			if (!lpFrom.getLeistung().isEmpty() && !lpTo.getLeistung().isEmpty()) {
				return true;
			} else {
				if (!isTheSameEinheitspreis(lpFrom, lpTo)) {
					return false;
				} else {
					return isTheSameMasse(lpFrom, lpTo);
				}
			}
		} else {
			return false;
		}
	}
	
	private boolean isTheSameEinheitspreis(Position lpFrom, Position lpTo) {
		if (lpFrom != null && lpTo != null) {
			BigDecimal epFrom = PositionUtil.getEinheitspreisIncludingDelta(lpFrom);
			BigDecimal epTo = PositionUtil.getEinheitspreisIncludingDelta(lpTo);
			return (BigDecimalUtil.compare(epFrom, epTo) == 0);
		} else {
			return false;
		}
	}
	
	private boolean isTheSameMasse(LeistungPosition lpFrom, LeistungPosition lpTo) {
		if (lpFrom != null && lpTo != null) {
			ProjectCache projectCache = new ProjectCache(mainScene.getProject());
			BigDecimal mFrom = MassenUtil.getMasse(lpFrom.getMasse(), projectCache);
			BigDecimal mTo = MassenUtil.getMasse(lpTo.getMasse(), projectCache);
			return (BigDecimalUtil.compare(mFrom, mTo) == 0);
		} else {
			return false;
		}
	}

	/**
	 * Merge walk over two lists that must both be sorted the way StringUtil.compare orders the
	 * ids. Each pass consumes the head of one list, or of both on a match, then descends into the
	 * children. A row is marked "-" (red) when only lpsFrom has the position, "+" (green) when
	 * only lpsTo has it, and "=" or "~" (orange) when both do.
	 */
	void addVergleichAusschreibung(List<List<FormsManager.ExcelDataCell>> data, String parentId, List<LeistungPosition> lpsFrom, List<LeistungPosition> lpsTo, boolean ignoreFirstLevelKodexTillUnderscore) {
		List<LeistungPosition> lpsCopyFrom = new ArrayList<>();
		if (lpsFrom != null) {
			lpsCopyFrom.addAll(lpsFrom);
		}
		List<LeistungPosition> lpsCopyTo = new ArrayList<>();
		if (lpsTo != null) {
			lpsCopyTo.addAll(lpsTo);
		}
	    while (!lpsCopyFrom.isEmpty() || !lpsCopyTo.isEmpty()) {
	    	LeistungPosition lpNextFrom = null;
	    	LeistungPosition lpNextTo = null;
			if (!lpsCopyFrom.isEmpty()) {
				lpNextFrom = lpsCopyFrom.getFirst();
			}
			if (!lpsCopyTo.isEmpty()) {
				lpNextTo = lpsCopyTo.getFirst();
			}
			String thisId = "";
			if (lpNextFrom != null) {
				thisId = (parentId == null) ? lpNextFrom.getId() : parentId + "." + lpNextFrom.getId();
			}
			String thisIdTo = "";
			if (lpNextTo != null) {
				thisIdTo = (parentId == null) ? lpNextTo.getId() : parentId + "." + lpNextTo.getId();
			}
			// Negative means the from head comes first or the to list is exhausted; positive means
			// the reverse. Both heads are non-null in the else branch, since the loop ends once
			// both lists are empty.
			int compare;
			if (lpNextFrom != null && lpNextTo == null) {
				compare = -1;
			} else if (lpNextFrom == null && lpNextTo != null) {
				compare = 1;
			} else {
				// Underscore prefixes are stripped only on the top level, so the children of a
				// matched pair inherit the stripped id as their parentId.
				if (parentId == null && ignoreFirstLevelKodexTillUnderscore) {
					thisId = RichtpreisUtil.removePossibleUnderscorePrefix(thisId);
					thisIdTo = RichtpreisUtil.removePossibleUnderscorePrefix(thisIdTo);
				}
				compare = StringUtil.compare(thisId, thisIdTo, true);
				if (compare == 0) {
					// Equal ids are split by Neupreis, with regular positions before Neupreis
					// ones, then by Arbeitskategorie.
					compare = Boolean.compare(PositionUtil.isNeupreis(lpNextFrom), PositionUtil.isNeupreis(lpNextTo)); //FALSE, TRUE
					if (compare == 0) {
						compare = StringUtil.compare(lpNextFrom.getArbeitskategorie(), lpNextTo.getArbeitskategorie(), true);
					}
				}
			}
			if (compare == 0) {
				List<FormsManager.ExcelDataCell> datai = new ArrayList<>();
				data.add(datai);
				// Nesting depth comes from the dotted id, e.g. "2.3.1" gives level 3.
				int level = (int) thisId.chars().filter(num -> num == '.').count() + 1;
				FormsManager.ExcelDataCell.Options optionsLevel = FormsManager.newInstanceOptionsBuilder(level).build();
				FormsManager.ExcelDataCell.Options optionsOrange = FormsManager.newInstanceOptionsBuilder(level).fillForegroundColor(FormsManager.RGB_ORANGE_LIGHT).build();
				boolean isSame = isTheSame(lpNextFrom, lpNextTo);
				boolean isTheSameEinheitspreis = isTheSameEinheitspreis(lpNextFrom, lpNextTo);
				boolean isTheSameMasse = isTheSameMasse(lpNextFrom, lpNextTo);
				datai.add(new FormsManager.ExcelDataCell(isSame ? "=" : "~", isSame ? optionsLevel : optionsOrange));
				addKodexNeupreisTypSOA(datai, optionsLevel, thisId, lpNextFrom);
				datai.add(new FormsManager.ExcelDataCell("|", optionsLevel));
				addEinheitspreisMasse(datai, isTheSameEinheitspreis ? optionsLevel : optionsOrange, isTheSameMasse ? optionsLevel : optionsOrange, lpNextFrom);
				datai.add(new FormsManager.ExcelDataCell(">>", optionsLevel));
				addEinheitspreisMasse(datai, isTheSameEinheitspreis ? optionsLevel : optionsOrange, isTheSameMasse ? optionsLevel : optionsOrange, lpNextTo);

				lpsCopyFrom.removeFirst();
				lpsCopyTo.removeFirst();
				// Recurse when either side has children. A null child list on one side is treated
				// as empty, so all children of the other side become "-" or "+" rows.
				if (!lpNextFrom.getLeistung().isEmpty() || !lpNextTo.getLeistung().isEmpty()) {
					addVergleichAusschreibung(data, thisId, lpNextFrom.getLeistung(), lpNextTo.getLeistung(), ignoreFirstLevelKodexTillUnderscore);
				}
			} else if (compare < 0) {
				List<FormsManager.ExcelDataCell> datai = new ArrayList<>();
				data.add(datai);
				int level = (int) thisId.chars().filter(num -> num == '.').count() + 1;
				FormsManager.ExcelDataCell.Options optionsLevel = FormsManager.newInstanceOptionsBuilder(level).build();
				FormsManager.ExcelDataCell.Options optionsRed = FormsManager.newInstanceOptionsBuilder(level).fillForegroundColor(FormsManager.RGB_RED_LIGHT).build();
				datai.add(new FormsManager.ExcelDataCell("-", optionsRed));
				addKodexNeupreisTypSOA(datai, optionsLevel, thisId, lpNextFrom);
				datai.add(new FormsManager.ExcelDataCell("|", optionsLevel));
				addEinheitspreisMasse(datai, optionsLevel, optionsLevel, lpNextFrom);
				datai.add(new FormsManager.ExcelDataCell(">>", optionsLevel));
				addEinheitspreisMasse(datai, optionsLevel, optionsLevel, null);
				lpsCopyFrom.removeFirst();
				if (lpNextFrom != null && !lpNextFrom.getLeistung().isEmpty()) {
					addVergleichAusschreibung(data, thisId, lpNextFrom.getLeistung(), null, ignoreFirstLevelKodexTillUnderscore);
				}
			} else {
				List<FormsManager.ExcelDataCell> datai = new ArrayList<>();
				data.add(datai);
				int level = (int) thisIdTo.chars().filter(num -> num == '.').count() + 1;
				FormsManager.ExcelDataCell.Options optionsLevel = FormsManager.newInstanceOptionsBuilder(level).build();
				FormsManager.ExcelDataCell.Options optionsGreen = FormsManager.newInstanceOptionsBuilder(level).fillForegroundColor(FormsManager.RGB_GREEN_LIGHT).build();
				datai.add(new FormsManager.ExcelDataCell("+", optionsGreen));
				addKodexNeupreisTypSOA(datai, optionsLevel, thisIdTo, lpNextTo);
				datai.add(new FormsManager.ExcelDataCell("|", optionsLevel));
				addEinheitspreisMasse(datai, optionsLevel, optionsLevel, null);
				datai.add(new FormsManager.ExcelDataCell(">>", optionsLevel));
				addEinheitspreisMasse(datai, optionsLevel, optionsLevel, lpNextTo);
				lpsCopyTo.removeFirst();
				if (lpNextTo != null && !lpNextTo.getLeistung().isEmpty()) {
					addVergleichAusschreibung(data, thisIdTo, null, lpNextTo.getLeistung(), ignoreFirstLevelKodexTillUnderscore);
				}
			}
		}
	}

	@FXML
	protected void handleMenuVergleichAbrechnung() {
		try {
            LOGGER.info("About to start Vergleich Abrechnung");
            boolean ignoreFirstLevelKodexTillUnderscore =true;
            File f = FileChooserUtil.getFileChooserAVAX(mainScene.getProjectFile()).showOpenDialog(getOwner());
            if (f != null) {
                FileChooserUtil.setInitialDirectory(f);
                String projToCompareName = f.getName();
                String thisName = getProjectName();
                try (FileInputStream fis = new FileInputStream(f)) {
                	// Both sides are converted with getExportAbrechnungAlsAusschreibung before the
                	// comparison, so both go through the same handleVergleich path as the tender
                	// comparison.
                	Project projToCompare = ProjectUtil.getExportAbrechnungAlsAusschreibung(ProjectSerDes.unmarshalProject(fis));
                	Project projectThis = ProjectUtil.getExportAbrechnungAlsAusschreibung(mainScene.getProject());
                	handleVergleich(thisName, projectThis, projToCompareName, projToCompare, ignoreFirstLevelKodexTillUnderscore);
                }
            }
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
	}

	/**
	 * The files of a folder are processed before its subfolders. curr is the running count of
	 * files seen across the whole tree and is returned so the caller can continue from it; a
	 * cancelled task returns 0 instead.
	 */
	private long analyze(File folder, MyTask task, ObservableList<AnalysisProperty> list, long curr, long max, String filePrefix, int folderLevel) {
		if (task.isCancelled()) {
			return 0;
		}
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				if (task.isCancelled()) {
					return 0;
				}
				if (file.isFile()) {
					// Every regular file advances progress, not only project files, so max has to
					// count all regular files for progress to end at max.
					curr++;
					System.out.println(curr + " -> " + max);
					task.doUpdateProgress(curr , max);
					// Matches any name ending in "avax", with or without a dot before it.
					if (file.getName().endsWith("avax")) {
						// Path relative to filePrefix, which must be a prefix of every absolute
						// path under the root folder.
						String fName = file.getAbsolutePath().substring(filePrefix.length());
						try {
							Project project;
							try (FileInputStream fis = new FileInputStream(file)) {
								project = ProjectSerDes.unmarshalProject(fis);
							}
							ProjectCache projectCache = new ProjectCache(project);
							WorkingModeUtil.Type type = WorkingModeUtil.getType(project);
							AusschreibungTyp typ = switch (type) {
								// The tender type and total are read only for offer and billing
								// modes; other modes leave them null.
								case ANGEBOT, ABRECHNUNG, ABRECHNUNG_ENDSTAND  -> projectCache.getAngebotSummary().typ;
								default -> null;
							};
							BigDecimal bdAngebot = switch (type) {
								case ANGEBOT, ABRECHNUNG, ABRECHNUNG_ENDSTAND  -> projectCache.getAngebotSummary().sumGesamt;
								default -> null;
							};
							BigDecimal bdAbrechnung = switch (type) {
								// The billing total is computed only for billing modes, from the
								// beans PrintManager.prepareAbrechnung0 prepares with summing-up
								// on.
								case ABRECHNUNG, ABRECHNUNG_ENDSTAND  -> {
									boolean summingUp = true;
									Baufortschritt baufortschritt = null;
									Map<String, Object> parameters = PrintManager.getDefaultParameters(projectCache.getProject(), new PrintManager.PrintOptions(), Language.Language1.Deutsch, Language.Language2.Italienisch);
									List<MassenAbrechnungBean> dataBeanListAfter = PrintManager.prepareAbrechnung0(parameters, projectCache, null, summingUp, false, false, false, null,
											Language.Language1.Deutsch, Language.Language2.Italienisch, true, true, false, false, false, false, false, false, false, null, baufortschritt);
									yield MassenAbrechnungBean.getGesamtbetrag(dataBeanListAfter);
								}
								default -> null;
							};
							addAnalysisRow(list, new AnalysisProperty(file, fName, type, folderLevel, projectCache.getSumAllMergedSorted(), typ, bdAngebot, bdAbrechnung));
						} catch (Exception e) {
							LOGGER.warning(e.getMessage());
							addAnalysisRow(list, new AnalysisProperty(file, fName, WorkingModeUtil.Type.ERROR, folderLevel, null, null, null, null));
						}
					}
				}
			}
		}
		if (files != null) {
			for (File file : files) {
				if (task.isCancelled()) {
					return 0;
				}
				if (file.isDirectory()) {
					curr = analyze(file, task, list, curr, max, filePrefix, folderLevel + 1);
				}
			}
		}
		return curr;
	}

	/**
	 * analyze runs on a worker thread, so the table's list is changed on the FX thread, each row
	 * going in at its sorted place so the list stays ordered while it grows.
	 */
	private void addAnalysisRow(ObservableList<AnalysisProperty> list, AnalysisProperty row) {
		Platform.runLater(() -> {
			int index = Collections.binarySearch(list, row, analysisComparator);
			list.add(index < 0 ? -index - 1 : index, row);
		});
	}

	@FXML
	protected void handleMenuAnalysis() {
		try {
			LOGGER.info("About to start Analysis");

			// Single switch for the running state: the start, progress and cancel bindings below
			// all follow it.
			BooleanProperty isAnalyzing = new SimpleBooleanProperty();

			ProgressBar progressBar = new ProgressBar();
			Button bCancel = new Button(resourceBundleHelper.getResourceString("button.cancel"));
			ObservableList<AnalysisProperty> data = FXCollections.observableArrayList();

			// One-element array so the lambdas, which can only capture effectively final locals,
			// can share and replace the reference to the running analysis task.
			Task<?>[] taskRunning = {null};

			BorderPane borderPane = new BorderPane();
			borderPane.setPadding(new Insets(10, 10, 10, 10));

			BorderPane bpTop = new BorderPane();
			borderPane.setTop(bpTop);

			// Stays empty unless the first configured projects folder exists and is a directory.
			// Later entries in the list are never tried.
			String initialDirectory = "";
			Configuration cnf = ConfigurationUtil.loadConfigurationAndSilentlyIgnoreAnyIssues();
			if (cnf != null && cnf.getProjectsFolder() != null && !cnf.getProjectsFolder().isEmpty()) {
				String pd = cnf.getProjectsFolder().getFirst();
				File fpd = new File(pd);
				if (pd != null && !pd.isEmpty() && fpd.exists() && fpd.isDirectory()) {
					initialDirectory = pd;
				}
			}
			FolderChooserPropertyEditor peFolder = new FolderChooserPropertyEditor();
			peFolder.setValue(initialDirectory);

			Pane pTop = new HBox();
			pTop.setPadding(new Insets(5, 0, 5, 0));
			VBox vBoxDescr = new VBox(new Label(resourceBundleHelper.getResourceString("projekteOrdner") + ": "));
			vBoxDescr.alignmentProperty().set(Pos.CENTER);
			pTop.getChildren().add(vBoxDescr);
			Node folderEditor = peFolder.getEditor();
			pTop.getChildren().add(folderEditor);
			HBox.setHgrow(folderEditor, Priority.ALWAYS);
			bpTop.setTop(pTop);
			Button bstart = new Button(resourceBundleHelper.getResourceString("button.startAnalysis"));
			bstart.setGraphic(new FontAwesomeIconView(FontAwesomeIcon.BAR_CHART));
			// Start is disabled while an analysis runs, so a second run cannot begin until the
			// flag is cleared.
			bstart.disableProperty().bind(isAnalyzing);
			bstart.setPrefWidth(Double.MAX_VALUE);
			bstart.setOnAction(event -> startAnalysis(isAnalyzing, data, peFolder, taskRunning,
					progressBar, bCancel, event));
			bpTop.setCenter(bstart);

			BorderPane bpTask = new BorderPane();
			bpTop.setBottom(bpTask);
			// Progress bar and cancel button are both hidden and disabled while idle, and only
			// appear once the flag is set.
			progressBar.disableProperty().bind(isAnalyzing.not());
			progressBar.visibleProperty().bind(isAnalyzing);
			bCancel.disableProperty().bind(isAnalyzing.not());
			bCancel.visibleProperty().bind(isAnalyzing);

			bpTask.setPadding(new Insets(5, 5, 5, 5));
			bpTask.setCenter(progressBar);
			progressBar.setPrefWidth(Double.MAX_VALUE);
			progressBar.setPadding(new Insets(0, 5, 0, 0));
			bpTask.setRight(bCancel);

			TableView<AnalysisProperty> tableAnalysis = new TableView<>();
			tableAnalysis.getStylesheets().add("styles/treeTableView.css");
			borderPane.setCenter(tableAnalysis);
			ObservableList<TableColumn<AnalysisProperty, ?>> columns = tableAnalysis.getColumns();
			TableColumn<AnalysisProperty, String> fileCol = new TableColumn<>(
					resourceBundleHelper.getResourceString("table.column.file"));
			fileCol.setCellValueFactory(cellData -> analysisFileNameCellValue(cellData));
			fileCol.setPrefWidth(500);
			columns.add(fileCol);
			TableColumn<AnalysisProperty, String> phaseCol = new TableColumn<>(
					resourceBundleHelper.getResourceString("table.column.phase"));
			phaseCol.setCellValueFactory(cellData -> typeCellValue(cellData));
			phaseCol.setCellFactory(column -> analysisCellFactory(column));
			phaseCol.setPrefWidth(120);
			columns.add(phaseCol);
			TableColumn<AnalysisProperty, BigDecimal> betragAusschreibungCol = new TableColumn<>(
					resourceBundleHelper.getResourceString("table.column.betragAusschreibung"));
			betragAusschreibungCol.setStyle("-fx-alignment: CENTER-RIGHT;");
			betragAusschreibungCol.setCellValueFactory(cellData -> betragAusschreibungCellValue(cellData));
			betragAusschreibungCol
					.setCellFactory(TextFieldTableCell.forTableColumn(new MyBigDecimalStringConverter(" €", 2)));
			betragAusschreibungCol.setPrefWidth(100);
			columns.add(betragAusschreibungCol);
			TableColumn<AnalysisProperty, String> angebotsverfahrenCol = new TableColumn<>(
					resourceBundleHelper.getResourceString("table.column.angebotsverfahren"));
			angebotsverfahrenCol.setCellValueFactory(cellData -> angebotsverfahrenCellValue(cellData));
			angebotsverfahrenCol.setPrefWidth(25);
			columns.add(angebotsverfahrenCol);
			TableColumn<AnalysisProperty, BigDecimal> betragAngebotCol = new TableColumn<>(
					resourceBundleHelper.getResourceString("table.column.betragAngebot"));
			betragAngebotCol.setStyle("-fx-alignment: CENTER-RIGHT;");
			betragAngebotCol.setCellValueFactory(cellData -> betragAngebotCellValue(cellData));
			betragAngebotCol
					.setCellFactory(TextFieldTableCell.forTableColumn(new MyBigDecimalStringConverter(" €", 2)));
			betragAngebotCol.setPrefWidth(100);
			columns.add(betragAngebotCol);
			TableColumn<AnalysisProperty, BigDecimal> betragAbrechnungCol = new TableColumn<>(
					resourceBundleHelper.getResourceString("table.column.betragAbrechnung"));
			betragAbrechnungCol.setStyle("-fx-alignment: CENTER-RIGHT;");
			betragAbrechnungCol.setCellValueFactory(cellData -> betragAbrechnungCellValue(cellData));
			betragAbrechnungCol
					.setCellFactory(TextFieldTableCell.forTableColumn(new MyBigDecimalStringConverter(" €", 2)));
			betragAbrechnungCol.setPrefWidth(100);
			columns.add(betragAbrechnungCol);

			// The table shows the same list the start handler is given, so rows added there appear
			// here without further wiring.
			tableAnalysis.setItems(data);

			// The Excel action is given this filter rather than the raw table.
			TableFilter2<AnalysisProperty> tableFilterAnalysis = new TableFilter2<>(tableAnalysis, false);

			final var mi1 = new MenuItem(resourceBundleHelper.getResourceString("menu.oeffnen"));
			mi1.setOnAction(event -> openSelectedAnalysisFiles(tableAnalysis, event));

			final var menu = new ContextMenu();
			menu.getItems().add(mi1);
			tableAnalysis.setContextMenu(menu);

			Button bExcel = new Button();
			bExcel.setTooltip(new Tooltip("Excel"));
			bExcel.setGraphic(new FontIcon("mdi2m-microsoft-excel"));
			ToolBar toolBar = new ToolBar();
			toolBar.setOrientation(Orientation.VERTICAL);
			toolBar.getItems().add(bExcel);
			borderPane.setLeft(toolBar);

			// A fixed initial size of 800 by 600.
			Scene scene = new Scene(borderPane, 800, 600);

			bExcel.setOnAction(event -> exportAnalysisTable(tableFilterAnalysis, event));

			Stage stage = new Stage();
			stage.setTitle(
					"myAVA " + resourceBundleHelper.getResourceString("menu.analysis") + " - Copyright © Example Vendor");

			// set the scene
			stage.setScene(scene);

			// The icon is optional: the window opens without one when the resource is absent.
			if (Resources.IMAGE_MYAVA_ICO != null)
				stage.getIcons().add(new Image(Resources.IMAGE_MYAVA_ICO.openStream()));

			// Without an owner the window is a free-standing top-level stage.
			if (getOwner() != null) {
				stage.initOwner(getOwner());
			}

			// The close handler gets the shared task holder, so it sees whichever task the start
			// handler last stored.
			stage.setOnCloseRequest((WindowEvent event) -> cancelAnalysisTaskOnClose(taskRunning, event));

			stage.show();

		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}

	@FXML
	protected void handleExtendedRpvFromLocation() {
		try {
			LOGGER.info("About to start RPV Editor from Location");

			// Returns null when the dialog is cancelled, and then nothing happens.
			File f = FileChooserUtil.getFileChooserRPVX().showOpenDialog(getOwner());
			if (f != null) {
				// The file is opened in place with the flag false, and its own name is passed
				// along.
				handleRPVEditor(f.toURI().toURL(), false, f.getName());
			}

		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}

	@FXML
	protected void handleExtendedRpvFromFolder() {
		try {
			LOGGER.info("About to start RPV from Folder");

			DirectoryChooser directoryChooser = new DirectoryChooser();

			Configuration conf = ConfigurationUtil.loadConfigurationAndSilentlyIgnoreAnyIssues();
			// Only the first configured RPV folder is used as the starting directory.
			if (conf != null && !conf.getRpvsFolder().isEmpty())
				directoryChooser.setInitialDirectory(new File(conf.getRpvsFolder().getFirst()));

			// Null when the user cancels, and then nothing further happens.
			File selectedDirectory = directoryChooser.showDialog(getOwner());

			if (selectedDirectory != null) {
				// The folder's contents are merged into one RPV and written to a temporary file,
				// because the editor is opened from a URL.
				RichtpreisVerzeichnis rpv = RPVUtil.createRpvFromFolder(selectedDirectory);
				File fTmp = File.createTempFile("RpvMerged", ".rpvx");
				// The merged file lasts only until the JVM exits.
				fTmp.deleteOnExit();
				RPVSerDes.marshal(rpv, new FileOutputStream(fTmp));
				// Unlike the single-file route, this passes true and the selected folder's name.
				handleRPVEditor(fTmp.toURI().toURL(), true, selectedDirectory.getName());
			}

		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}

	/**
	 * Returns the chosen folder, or null if the dialog is cancelled.
	 */
	File getSelectedRpvFolder() {
		DirectoryChooser directoryChooser = new DirectoryChooser();

		// Starting directory priority: the stored "rpvFolder" preference if it is still a
		// directory, otherwise the first configured RPV folder.
		boolean setInitialDirectory = false;
		Preferences prefs = Preferences.userNodeForPackage(Constants.PREFERENCES_PACKAGE);
		String rpvFolder = prefs.get("rpvFolder", null);
		if (rpvFolder != null) {
			File dRpvFolder = new File(rpvFolder);
			if (dRpvFolder.isDirectory()) {
				directoryChooser.setInitialDirectory(dRpvFolder);
				setInitialDirectory = true;
			}
		}

		// Reached when the preference is missing or no longer points to a directory.
		if (!setInitialDirectory) {
			Configuration conf = ConfigurationUtil.loadConfigurationAndSilentlyIgnoreAnyIssues();
			if (conf != null && !conf.getRpvsFolder().isEmpty())
				directoryChooser.setInitialDirectory(new File(conf.getRpvsFolder().getFirst()));
		}

		return directoryChooser.showDialog(getOwner());
	}

    @FXML
    protected void handleExtendedRpvActionsForFolder() {
        try {
            LOGGER.info("About to start RPV Actions for Folder");
            File selectedDirectory = getSelectedRpvFolder();
            // When getSelectedRpvFolder returns null, no window is built and no message is shown.
            // The method just ends.
            if (selectedDirectory != null) {
                BorderPane bp = new BorderPane();
                bp.setPadding(new Insets(10));
                // The scene is 1000 x 600. The two table columns at 700 + 200 = 900 fit inside it,
                // even with the 10 px padding on each side.
                Scene secondScene = new Scene(bp, 1000, 600);

                // New window (Stage)
                Stage newWindow = new Stage();
                newWindow.setTitle("RPV Actions for Folder");
                newWindow.setScene(secondScene);
                // The new stage never gets an owner, so getOwner is used only for placement. With
                // an owner at (50, 40) the window opens at (250, 140). Without one, the platform
                // picks the position.
                if (getOwner() != null) {
                    newWindow.setX(getOwner().getX() + 200);
                    newWindow.setY(getOwner().getY() + 100);
                }

                TextField tfDirectory = new TextField(selectedDirectory.getAbsolutePath());
                HBox.setHgrow(tfDirectory, Priority.ALWAYS);
                // The path is shown read-only. All handlers are given selectedDirectory itself, so
                // the text in this field is never what they act on.
                tfDirectory.setEditable(false);
                HBox hBoxTop = new HBox(tfDirectory);
                bp.setTop(hBoxTop);

                TabPane tabPane = new TabPane();
                tabPane.setPadding(new Insets(10, 10, 10, 10));
                // Tabs cannot be closed, so every action and its controls stay in place for as
                // long as the window is open.
                tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
                bp.setCenter(tabPane);

                // Analyze
                Tab tabAnalyze = new Tab("Analyze");
                tabPane.getTabs().add(tabAnalyze);

                TextArea textArea = new TextArea();
                textArea.setEditable(false);
                BorderPane bpAnalyze = new BorderPane();
                Button bAnalyze = new Button("Analyze");
                bpAnalyze.setCenter(textArea);
                bpAnalyze.setBottom(bAnalyze);
                tabAnalyze.setContent(bpAnalyze);

                // Each handler receives the controls it reads from and writes to as arguments.
                // Results of this action appear in textArea.
                bAnalyze.setOnAction(event -> reportFileStatus(textArea, selectedDirectory, event));

                // Search
                Tab tabSearch = new Tab("Search");
                tabPane.getTabs().add(tabSearch);

                TextField textFieldSearchTerm = new TextField();
                textFieldSearchTerm.setPromptText("Insert what you want to search");
                TextArea textAreaSearchResult = new TextArea();
                textAreaSearchResult.setEditable(false);
                BorderPane bpSearch = new BorderPane();
                Button bSearch = new Button("Search");
                bpSearch.setTop(textFieldSearchTerm);
                bpSearch.setCenter(textAreaSearchResult);
                bpSearch.setBottom(bSearch);
                tabSearch.setContent(bpSearch);

                bSearch.setOnAction(event -> searchFilesAndReport(textFieldSearchTerm, textAreaSearchResult,
                        selectedDirectory, event));

                // Last changes
                Tab tabLastChanges = new Tab("Last changes");
                tabPane.getTabs().add(tabLastChanges);
                TableView<BulkOperations.FileChanges> tableChanges = new TableView<>();
                tableChanges.setEditable(false);
                TableColumn<BulkOperations.FileChanges, String> colFileName = new TableColumn<>("FileName");
                // The file name column also receives selectedDirectory, so each row's value is
                // computed against the folder this window was opened for.
                colFileName.setCellValueFactory(cellData -> changesFileNameCellValue(selectedDirectory, cellData));
                colFileName.setPrefWidth(700);
                tableChanges.getColumns().add(colFileName);
                TableColumn<BulkOperations.FileChanges, Date> colLastModified = new TableColumn<>("LastModified");
                colLastModified.setCellValueFactory(cellData -> lastModifiedCellValue(cellData));
                colLastModified.setPrefWidth(200);
                tableChanges.getColumns().add(colLastModified);
                BorderPane bpAnalyze1 = new BorderPane();
                Button bAnalyze1 = new Button("Check for changes");
                bpAnalyze1.setCenter(tableChanges);
                bpAnalyze1.setBottom(bAnalyze1);
                tabLastChanges.setContent(bpAnalyze1);

                bAnalyze1.setOnAction(event -> refreshChangesTable(tableChanges,
                        selectedDirectory, event));

                // Masseinheit
                Tab tabAnalyze2 = new Tab("Masseinheit");
                tabPane.getTabs().add(tabAnalyze2);

                GridPane grid = new GridPane();
                grid.setHgap(10);
                grid.setVgap(10);
                // Insets are top, right, bottom, left. The 150 on the right keeps the From/To
                // fields from stretching across the whole width.
                grid.setPadding(new Insets(20, 150, 10, 10));

                RadioButton rbMasseinheitDe = new RadioButton("Masseinheit (de)");
                RadioButton rbMasseinheitIt = new RadioButton("Masseinheit (it)");
                RadioButton rbPreisanalyseMasseinheitDe = new RadioButton("Preisanalyse - Masseinheit (de)");
                RadioButton rbPreisanalyseMasseinheitIt = new RadioButton("Preisanalyse - Masseinheit (it)");
                // A JavaFX RadioButton in a ToggleGroup cannot be unselected by clicking it again.
                // With rbMasseinheitDe preselected, exactly one type is always selected when
                // Preview or Do Change runs.
                final ToggleGroup radioGroup = new ToggleGroup();
                rbMasseinheitDe.setToggleGroup(radioGroup);
                rbMasseinheitDe.setSelected(true);
                rbMasseinheitIt.setToggleGroup(radioGroup);
                rbPreisanalyseMasseinheitDe.setToggleGroup(radioGroup);
                rbPreisanalyseMasseinheitIt.setToggleGroup(radioGroup);
                VBox vboxTypeChange = new VBox(rbMasseinheitDe, rbMasseinheitIt, rbPreisanalyseMasseinheitDe, rbPreisanalyseMasseinheitIt);
                TextField from = new TextField();
                // The fields are prefilled with an example conversion ("lfm" to "m"). Preview
                // works without typing, but it uses these values unless they are changed.
                from.setText("lfm");
                TextField to = new TextField();
                to.setText("m");
                grid.add(new Label("Type:"), 0, 0);
                grid.add(vboxTypeChange, 1, 0);
                grid.add(new Label("From:"), 0, 1);
                grid.add(from, 1, 1);
                grid.add(new Label("To:"), 0, 2);
                grid.add(to, 1, 2);

                TextArea textArea2 = new TextArea();
                textArea2.setEditable(false);
                BorderPane bpUpdate = new BorderPane();
                Button bUpdatePreview = new Button("Preview");
                Button bUpdateDoChange = new Button("Do Change");
                bpUpdate.setTop(grid);
                bpUpdate.setCenter(textArea2);
                bpUpdate.setBottom(new FlowPane(bUpdatePreview, bUpdateDoChange));
                tabAnalyze2.setContent(bpUpdate);

                // Preview and Do Change receive the same controls. Editing the type, From or To
                // between the two clicks therefore makes Do Change act on different input than the
                // preview showed.
                bUpdatePreview.setOnAction(event -> unitUpdate(textArea2, radioGroup,
                        rbMasseinheitDe, rbMasseinheitIt, rbPreisanalyseMasseinheitDe, rbPreisanalyseMasseinheitIt,
                        from, to, selectedDirectory, newWindow, event));

                // Do Change also gets newWindow first, followed by the same inputs Preview uses.
                // Keep both argument lists in step when adding a field.
                bUpdateDoChange.setOnAction(event -> confirmedUnitUpdate(newWindow, textArea2,
                        radioGroup, rbMasseinheitDe, rbMasseinheitIt, rbPreisanalyseMasseinheitDe,
                        rbPreisanalyseMasseinheitIt, from, to, selectedDirectory, event));

                // Change Preisanalyse Type
                Tab tabPreisanalyseType = new Tab("Preisanalyse Typ");
                tabPane.getTabs().add(tabPreisanalyseType);

                TextArea textArea3 = new TextArea();
                textArea3.setEditable(false);
                BorderPane bpUpdate1 = new BorderPane();
                Button bUpdatePreview1 = new Button("Preview");
                Button bUpdateDoChange1 = new Button("Do Change");
                bpUpdate1.setCenter(textArea3);
                bpUpdate1.setBottom(new FlowPane(bUpdatePreview1, bUpdateDoChange1));
                tabPreisanalyseType.setContent(bpUpdate1);

                bUpdatePreview1.setOnAction(event -> priceTypeUpdate(textArea3,
                        selectedDirectory, newWindow, event));
                bUpdateDoChange1.setOnAction(event -> confirmedPriceTypeUpdate(newWindow,
                        textArea3, selectedDirectory, event));

                // Preiserhebung Unternehmen
                Tab tabPreiserhebungUnternehmen = new Tab("Preiserhebung Unternehmen");
                tabPane.getTabs().add(tabPreiserhebungUnternehmen);

                GridPane grid1 = new GridPane();
                grid1.setHgap(10);
                grid1.setVgap(10);
                grid1.setPadding(new Insets(20, 150, 10, 10));

                // The label holds a line break and an arrow character, so each option shows its
                // description on one line and an example on the next.
                RadioButton rbPreisanalyseUnternehmenBezeichnung = new RadioButton("Marktpreis Erhebung - Unternehmen Bezeichnung (von/nach Bezeichnung)\n'Brandoni' \u2192 'BRANDONI S.P.A.'");
                RadioButton rbPreisanalyseUnternehmenSteuernummer = new RadioButton("Marktpreis Erhebung - Unternehmen Steuernummer (ausgehen von Bezeichnung die Steuernummer setzen)\n'BRANDONI S.P.A.' \u2192 '12345678'");
                // Same rule as the first group. The Bezeichnung option starts selected, so the
                // group never reports an empty selection.
                final ToggleGroup radioGroup1 = new ToggleGroup();
                rbPreisanalyseUnternehmenBezeichnung.setToggleGroup(radioGroup1);
                rbPreisanalyseUnternehmenBezeichnung.setSelected(true);
                rbPreisanalyseUnternehmenSteuernummer.setToggleGroup(radioGroup1);
                // The blank Label is only a spacer between the two two-line radio buttons.
                VBox vboxTypeChange1 = new VBox(rbPreisanalyseUnternehmenBezeichnung, new Label(" "), rbPreisanalyseUnternehmenSteuernummer);
                TextField from1 = new TextField();
                // Prefilled example matching the first radio button's description. Replace it
                // before Do Change unless that exact rename is intended.
                from1.setText("Brandoni");
                TextField to1 = new TextField();
                to1.setText("BRANDONI S.P.A.");
                grid1.add(new Label("Type:"), 0, 0);
                grid1.add(vboxTypeChange1, 1, 0);
                grid1.add(new Label("From:"), 0, 1);
                grid1.add(from1, 1, 1);
                grid1.add(new Label("To:"), 0, 2);
                grid1.add(to1, 1, 2);

                TextArea textArea4 = new TextArea();
                textArea4.setEditable(false);
                BorderPane bpUpdate2 = new BorderPane();
                Button bUpdatePreview2 = new Button("Preview");
                Button bUpdateDoChange2 = new Button("Do Change");
                bpUpdate2.setTop(grid1);
                bpUpdate2.setCenter(textArea4);
                bpUpdate2.setBottom(new FlowPane(bUpdatePreview2, bUpdateDoChange2));
                tabPreiserhebungUnternehmen.setContent(bpUpdate2);

                bUpdatePreview2.setOnAction(event -> companyUpdate(textArea4,
                        radioGroup1, rbPreisanalyseUnternehmenBezeichnung, rbPreisanalyseUnternehmenSteuernummer, from1,
                        to1, selectedDirectory, newWindow, event));

                bUpdateDoChange2.setOnAction(event -> confirmedCompanyUpdate(newWindow,
                        textArea4, radioGroup1, rbPreisanalyseUnternehmenBezeichnung,
                        rbPreisanalyseUnternehmenSteuernummer, from1, to1, selectedDirectory, event));

                // Sternchen Positionen Entfernen
                Tab tabRemoveSternchenPositionen = new Tab("Sternchen Positionen");
                // Only the tooltip gives the full action name, because the tab title is shortened.
                Tooltip tooltip = new Tooltip("Sternchen Positionen entfernen");
                tabRemoveSternchenPositionen.setTooltip(tooltip);
                tabPane.getTabs().add(tabRemoveSternchenPositionen);

                BorderPane bpUpdate3 = new BorderPane();
                Button bUpdatePreview3 = new Button("Preview");
                Button bUpdateDoChange3 = new Button("Do Change");
                TextArea textArea5 = new TextArea();
                textArea5.setEditable(false);
                bpUpdate3.setCenter(textArea5);
                bpUpdate3.setBottom(new FlowPane(bUpdatePreview3, bUpdateDoChange3));
                tabRemoveSternchenPositionen.setContent(bpUpdate3);
                bUpdatePreview3.setOnAction(event -> removeNeupreisFlag(textArea5,
                        selectedDirectory, newWindow, event));
                bUpdateDoChange3.setOnAction(event -> confirmRemoveNeupreisFlag(newWindow,
                        textArea5, selectedDirectory, event));

                // BOLxx RPV
                Tab tabBOL = new Tab("BOLxx");
                tabPane.getTabs().add(tabBOL);

                TabPane tabPaneBOL = new TabPane();
                // The nested BOLxx tabs are locked the same way as the outer pane.
                tabPaneBOL.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
                tabBOL.setContent(tabPaneBOL);

                // BOLxx RPV Positionen löschen
                Tab tabRpvLoeschen = new Tab("1. Position Löschen");
                tabPaneBOL.getTabs().add(tabRpvLoeschen);

                BorderPane bpUpdate4 = new BorderPane();
                Button bPreview = new Button("Preview");
                Button bDoChange = new Button("Do Change");
                TextArea textAreaKodexesToDelete = new TextArea();
                // The prompt asks for one Kodex per line, in sorted order. Nothing in this method
                // checks the order or trims the input.
                textAreaKodexesToDelete.setPromptText("Füge Zeile für Zeile sortiert die Kodexe ein die gelöscht werden sollen");
                TextArea textArea6 = new TextArea();
                textArea6.setEditable(false);
                BorderPane bpTop = new BorderPane();
                FlowPane flowPaneType = new FlowPane();
                ToggleGroup toggleGroup = new ToggleGroup();
                RadioButton radioButtonMark = new RadioButton("Gelöscht markieren");
                // Marking is the default, so a Do Change without touching the toggle marks entries
                // rather than deleting them.
                radioButtonMark.setSelected(true);
                radioButtonMark.setToggleGroup(toggleGroup);
                RadioButton radioButtonDelete = new RadioButton("Effektiv löschen");
                radioButtonDelete.setToggleGroup(toggleGroup);
                flowPaneType.getChildren().addAll(radioButtonMark, radioButtonDelete);
                bpTop.setTop(flowPaneType);
                bpTop.setCenter(textAreaKodexesToDelete);
                bpUpdate4.setTop(bpTop);
                bpUpdate4.setCenter(textArea6);
                bpUpdate4.setBottom(new FlowPane(bPreview, bDoChange));
                tabRpvLoeschen.setContent(bpUpdate4);

                // Only radioButtonDelete is passed on, never radioButtonMark. Its selected state
                // alone chooses between marking and deleting, so the mark option is simply "delete
                // not selected".
                bPreview.setOnAction(event -> deleteBolxxKodexes(textArea6,
                        textAreaKodexesToDelete, selectedDirectory, radioButtonDelete, newWindow, event));

                bDoChange.setOnAction(event -> confirmDeleteBolxxKodexes(newWindow, textArea6, // actual change
                        textAreaKodexesToDelete, selectedDirectory, radioButtonDelete, event));

                // New Positionen von aktueller BOL RPV übernehmen
                Tab tabRpvNeuePositionen = new Tab("2. Neue Position von RPV übernehmen");
                tabPaneBOL.getTabs().add(tabRpvNeuePositionen);
                Label labelRPV = new Label();
                // The button text warns that the chosen RPV is matched by its BOLxx_ prefix.
                Button bRpvChooser = new Button("Choose RPV (BOLxx_ Prefix Match!!)");

                BorderPane bpUpdate5 = new BorderPane();
                Button bPreview1 = new Button("Preview");
                Button bDoChange1 = new Button("Do Change");
                TextArea textAreaKodexesToImport = new TextArea();
                textAreaKodexesToImport.setPromptText("Füge Zeile für Zeile sortiert die Kodexe ein die hinzugefügt werden sollen");
                TextArea textArea7 = new TextArea();
                textArea7.setEditable(false);
                BorderPane bpTop1 = new BorderPane();
                bpTop1.setTop(new FlowPane(bRpvChooser, labelRPV));
                bpTop1.setCenter(textAreaKodexesToImport);

                bpUpdate5.setTop(bpTop1);
                bpUpdate5.setCenter(textArea7);
                bpUpdate5.setBottom(new FlowPane(bPreview1, bDoChange1));

                tabRpvNeuePositionen.setContent(bpUpdate5);

                // The chooser and the Preview/Do Change handlers share nothing but labelRPV (and
                // newWindow). The label text is the only place where the chosen RPV is carried
                // between clicks. Until a choice is made it is empty.
                bRpvChooser.setOnAction(event -> chooseRpvFileForImport(newWindow, labelRPV, event));

                bPreview1.setOnAction(event -> importBolxxRpv(labelRPV, textArea7,
                        textAreaKodexesToImport, selectedDirectory, newWindow, event));

                bDoChange1.setOnAction(event -> confirmImportBolxxRpv(newWindow, labelRPV, // actual change
                        textArea7, textAreaKodexesToImport, selectedDirectory, event));

                // BOLxx RPV Angleichen
                Tab tabBOLxxRpv = new Tab("3. Angleichen");
                tabPaneBOL.getTabs().add(tabBOLxxRpv);
                Label labelRPV1 = new Label();
                Button bRpvChooser1 = new Button("Choose RPV");

                BorderPane bpUpdate6 = new BorderPane();
                Button bUpdatePreview4 = new Button("Angleichen BOLxx RPV - Preview");
                Button bUpdateDoChange4 = new Button("Angleichen BOLxx RPV - Do Change");
                TextArea textArea8 = new TextArea();
                textArea8.setEditable(false);
                bpUpdate6.setTop(new FlowPane(bRpvChooser1, labelRPV1));
                bpUpdate6.setCenter(textArea8);
                bpUpdate6.setBottom(new FlowPane(bUpdatePreview4, bUpdateDoChange4));

                tabBOLxxRpv.setContent(bpUpdate6);

                // choose Rpv
                bRpvChooser1.setOnAction(event -> chooseRpvFileForBolxx(newWindow, labelRPV1, event));

                // Angleichen BOLxx RPV - Preview
                bUpdatePreview4.setOnAction(event -> alignBolxxWithRpv(labelRPV1, textArea8,
                        selectedDirectory, newWindow, event));

                // Angleichen BOLxx RPV - Do Change
                bUpdateDoChange4.setOnAction(event -> confirmAlignBolxxWithRpv(newWindow,
                        labelRPV1, textArea8, selectedDirectory, event));

                // INFOs
                Tab tabRpvInfos = new Tab("4. INFOs");
                tabRpvInfos.setGraphic(new FontAwesomeIconView(FontAwesomeIcon.INFO));

                tabPaneBOL.getTabs().add(tabRpvInfos);
                TextArea textArea9 = new TextArea();
                textArea9.setEditable(false);
                textArea9.setWrapText(true);
                // Fixed, read-only help text with wrapping on. Its points 1 to 3 describe the
                // workflow behind the sub-tabs numbered "1." to "3.". Later points refer to the
                // Marktpreis and Preisanalyse tabs.
                textArea9.setText("Documentation\n\n0. Aus BOL25 muss ein RPV erstellt werden wo \u00fcberall BOL25 mit BOLxx getauscht wurde und\n   der Berechnungsausgleich entfernt wurde.\n\n1. Dateien/Positionen l\u00f6schen die es *nicht* mehr gibt\n\n   DIFF der Kodexe MUSS zwischen offiziellem BOL24/1 und BOL25 gemacht werden damit man nicht Positionen l\u00f6scht,\n   die im BOLxx_ neu erstellt wurden!!!!\n\n   Achtung, manche Dateien m\u00fcssen manuell gel\u00f6scht werden!! Es gibt dann auch Mother Probleme,\n   also im Lesemodus zum Test \u00f6ffnen.\n\n2. Neue Positionen hinzuf\u00fcgen\n   DIFF der Kodexe zum Hinzuf\u00fcgen muss zwischen BOLxx und BOL25 gemacht werden damit nicht bereits bekannte Positionen,\n   hinzugef\u00fcgt werden!\n   Dazu z.B. BOL25 RPV den Prefix von Positionen *und* Preisanalysen auf BOLxx \u00e4ndern und dann einfach importieren?\n   Achtung: BOLxx muss ohne Rundungsausgleich sein!\n   Achtung: BOLxx muss auch in den Preisanalysen sein und nicht BOL25_ oder so!\n   Achtung wenn Kodexe Wurzel sind, wie BOLxx_88 -> muss Datei manuell angelegt werden!!!\n   15.90 .. Diff mit Kodexen muss basierend auf BOLxx RPV gemacht werden ansonsten scheint z.B. 15.90 als neu auf, obwohl es das gibt.\n   Issues Manually=9, gibt es auch, wenn Dateien manuell angelegt werden m\u00fcssen:\n   01.02.20, 01.04.22, 01.04.35, 01.04.73, 01.04.82, 01.10, 15.91, 59.10, 88\n\n3. Align Positionen Mit Positionen aus z.B. BOL25 mit PA aber ohne Ausgleich\n   - neu Texte etc \u00fcbernehmen\n   - bei Konflikten? Preisanalysen existieren in beiden.. was ist aktueller!! weniger INOFFIZIELLE POSITIONEN!??! etc\n\n4. Angleichen Marktpreise mit zeigen auf Ordner aller Preislisten (SEL, GIOV etc)\n\n5. Danach Angleichen der Preisanalysen, weil Marktpreis sich ge\u00e4ndert haben kann\n   - Daf\u00fcr derzeitigen Stand als RPV abspeichern und mehrfach testen ob die *gro\u00dfe* Konsistenzpr\u00fcfung nicht\n     sagt dass ein Position in der Preisanalyse noch den falschen/alten Preis hat.\n   - z.B. Fehler Typ \"Position vs. Preisanalyse\" BOLxx_01.01.01.01A.01\t44,39\u20ac\tvs. 44,40\u20ac\t\u20ac PA BOLxx_01.02.05.10.A\n\n");
                tabRpvInfos.setContent(textArea9);

                // Angleichen MARKTPREIS
                Tab tabAngleichenMarktpreis = new Tab("Angleichen Marktpreis-Erhebung");
                tabPane.getTabs().add(tabAngleichenMarktpreis);

                TabPane subMP = new TabPane();
                subMP.setPadding(new Insets(10, 10, 10, 10));
                subMP.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
                tabAngleichenMarktpreis.setContent(subMP);

                // Bulk works on a directory of price lists, Single on one chosen list. Each tab
                // has its own label and output area.
                Tab tabAngleichenMPBulk = new Tab("Bulk");
                subMP.getTabs().add(tabAngleichenMPBulk);
                Tab tabAngleichenMPSingle = new Tab("Single");
                subMP.getTabs().add(tabAngleichenMPSingle);

                Label labelPreislistenDir = new Label();
                Button bRpvChooser2 = new Button("Choose Preislisten directory");

                BorderPane bpUpdate7 = new BorderPane();
                Button bUpdateMarktpreisPreview = new Button("Angleichen Marktpreis - Preview");
                Button bUpdateMarktpreisDoChange = new Button("Angleichen Marktpreis - Do Change");
                TextArea textArea10 = new TextArea();
                textArea10.setEditable(false);
                bpUpdate7.setTop(new FlowPane(bRpvChooser2, labelPreislistenDir));
                bpUpdate7.setCenter(textArea10);
                bpUpdate7.setBottom(new FlowPane(bUpdateMarktpreisPreview, bUpdateMarktpreisDoChange));

                tabAngleichenMPBulk.setContent(bpUpdate7);

                // choose Preislisten directory
                bRpvChooser2.setOnAction(event -> chooseDirectory(labelPreislistenDir,
                        newWindow, event));

                // Angleichen Marktpreis - Preview
                bUpdateMarktpreisPreview.setOnAction(event -> alignPreiserhebungenFromDir(labelPreislistenDir,
                        textArea10, selectedDirectory, newWindow, event));

                // Angleichen Marktpreis - Do Change
                bUpdateMarktpreisDoChange.setOnAction(event -> confirmAlignPreiserhebungenFromDir(newWindow,
                        labelPreislistenDir, textArea10, selectedDirectory, event));

                // SINGLE Preisliste
                Label labelPreisliste = new Label();
                Button bRpvChooser3 = new Button("Choose Preisliste");

                BorderPane bpUpdate8 = new BorderPane();
                Button bUpdateMarktpreisPreview1 = new Button("Angleichen Marktpreis - Preview");
                Button bUpdateMarktpreisDoChange1 = new Button("Angleichen Marktpreis - Do Change");
                TextArea textArea11 = new TextArea();
                textArea11.setEditable(false);
                bpUpdate8.setTop(new FlowPane(bRpvChooser3, labelPreisliste));
                bpUpdate8.setCenter(textArea11);
                bpUpdate8.setBottom(new FlowPane(bUpdateMarktpreisPreview1, bUpdateMarktpreisDoChange1));

                tabAngleichenMPSingle.setContent(bpUpdate8);

                // choose Preisliste
                bRpvChooser3.setOnAction(event -> chooseRpvFileForPreisliste(newWindow,
                        labelPreisliste, event));

                // Angleichen Marktpreis - Preview
                bUpdateMarktpreisPreview1.setOnAction(event -> alignPreiserhebungenFromRpv(labelPreisliste,
                        textArea11, selectedDirectory, newWindow, event));

                // Angleichen Marktpreis - Do Change
                bUpdateMarktpreisDoChange1.setOnAction(event -> confirmAlignPreiserhebungenFromRpv(newWindow,
                        labelPreisliste, textArea11, selectedDirectory, event));

                // Angleichen Preisanalyse
                Tab tabAngleichenPreisanalyse = new Tab("Angleichen Preisanalyse");
                tabPane.getTabs().add(tabAngleichenPreisanalyse);
                Label labelRPV2 = new Label();
                Button bRpvChooser4 = new Button("Choose RPV");

                BorderPane bpUpdate9 = new BorderPane();
                Button bUpdatePreisanalysePreview = new Button("Angleichen Preisanalyse - Preview");
                Button bUpdatePreisanalyseDoChange = new Button("Angleichen Preisanalyse - Do Change");
                TextArea textArea12 = new TextArea();
                textArea12.setEditable(false);
                bpUpdate9.setTop(new FlowPane(bRpvChooser4, labelRPV2));
                bpUpdate9.setCenter(textArea12);
                bpUpdate9.setBottom(new FlowPane(bUpdatePreisanalysePreview, bUpdatePreisanalyseDoChange));

                tabAngleichenPreisanalyse.setContent(bpUpdate9);

                // choose Rpv
                bRpvChooser4.setOnAction(event -> chooseRpvFile(newWindow, labelRPV2, event));

                // Angleichen Preisanalyse - Preview
                bUpdatePreisanalysePreview.setOnAction(event -> alignPaWithRpv(labelRPV2,
                        textArea12, selectedDirectory, newWindow, event));

                // Angleichen Preisanalyse - Do Change
                bUpdatePreisanalyseDoChange.setOnAction(event -> confirmAlignPaWithRpv(newWindow,
                        labelRPV2, textArea12, selectedDirectory, event));

                // show() is called last, after every tab and handler is wired. With the default
                // modality the main window stays usable. Each call opens another independent
                // window, so several folders can be open at once.
                newWindow.show();
            }
        } catch (Exception e) {
            // getMessage() can be null, in which case the log line carries no text. The dialog
            // still receives the full exception and the main window as owner.
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

	// Import
	@FXML
	protected void handleImportAvax() {
		// Each import handler follows this shape. It logs, switches to the Leistungen view for the
		// given ImportTyp and turns any exception into an alert owned by getOwner(), so nothing
		// propagates into FXML event dispatch.
		try {
			LOGGER.info("About to start importing Avax");
			switchToLeistungen(ImportTyp.AVAX);
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}

	@FXML
	protected void handleImportAvaxPDF() {
		try {
			LOGGER.info("About to start importing Avax PDF");
			switchToLeistungen(ImportTyp.AVAX_PDF);
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}

	@FXML
	protected void handleExportAvax() {
		try {
			LOGGER.info("About to export Avax");
			ExportUtil exportUtil = new ExportUtil();
			exportUtil.exportAvax(mainScene.getProject(), mainScene.getProjectFile(), getOwner());
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}

	@FXML
	protected void handleImportLV() {
		try {
			LOGGER.info("About to start importing LVs");
			switchToLeistungen(ImportTyp.LV_2017);
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}

	@FXML
	protected void handleImportArchitext() {
		try {
			LOGGER.info("About to start importing Architext");
			switchToLeistungen(ImportTyp.ARCHITEXT);
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}

	@FXML
	protected void handleImportKosten32() {
		try {
			LOGGER.info("About to start importing Kosten32");
			switchToLeistungen(ImportTyp.KOSTEN32);
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}

	@FXML
	protected void handleImportXMLSIX() {
		try {
			LOGGER.info("About to start importing XML SIX LVs");
			switchToLeistungen(ImportTyp.XML_SIX);
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}

	@FXML
	protected void handleImportXMLPwe() {
		try {
			LOGGER.info("About to start importing XML Pwe LVs");
			switchToLeistungen(ImportTyp.XML_PWE);
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}

	@FXML
	protected void handleImportGaeb32x81() {
		try {
			LOGGER.info("About to start importing Gaeb 3.2 x81 LVs");
			switchToLeistungen(ImportTyp.GAEB32X81);
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}

	@FXML
	protected void handleImportGaeb32x82() {
		try {
			LOGGER.info("About to start importing Gaeb 3.2 x82 LVs");
			switchToLeistungen(ImportTyp.GAEB32X82);
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}

	@FXML
	protected void handleImportOenorm() {
		try {
			LOGGER.info("About to start importing ÖNorm LVs");
			switchToLeistungen(ImportTyp.OENORM);
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}

	@FXML
	protected void handleImportXca() {
		try {
			LOGGER.info("About to start importing XCA");
			switchToLeistungen(ImportTyp.XCA);
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}

	@FXML
	protected void handleImportArchVision() {
		try {
			LOGGER.info("About to start importing ArchVision");
			switchToLeistungen(ImportTyp.ARCHVISION);
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}
	
	@FXML
	protected void handleImportExcelLeistungen() {
		try {
			LOGGER.info("About to start importing Excel Leistungen");
			switchToLeistungen(ImportTyp.EXCEL_LEISTUNGEN);
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}

	@FXML
	protected void handleImportExcelMassen() {
		try {
			LOGGER.info("About to start importing Excel Massen");
			switchToLeistungen(ImportTyp.EXCEL_MASSEN);
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}

	@FXML
	protected void handleImportExcelPriMus() {
		try {
			LOGGER.info("About to start importing Excel PriMus");
			switchToLeistungen(ImportTyp.EXCEL_PRIMUS);
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}

	@FXML
	protected void handleImportAbrechnungExcel() {
		try {
			LOGGER.info("About to start importing Excel Abrechnung");
			final File f = FileChooserUtil.getFileChooserExcel(mainScene.getProjectFile()).showOpenDialog(getOwner());
			// The chooser returns null when the user cancels.
			if (f != null) {
				final ExportUtil.ExportOptions exportOptions = new ExportUtil.ExportOptions();
				final PropertySheet propertySheetFromTo = getAbrechnungPropertySheetFromTo(exportOptions);
				PropertySheet propertySheetExcel = new PropertySheet();
				propertySheetExcel.setModeSwitcherVisible(false);
				propertySheetExcel.setSearchBoxVisible(false);

				propertySheetExcel.setPropertyEditorFactory(new ImportItemEditorFactory());
				// Default column choices are 0, 1 and 4 to 13, and no field defaults to 2 or 3.
				// The user can change each one in the sheet before confirming.
				ObjectProperty<Object> sopKodex = new SimpleObjectProperty<>(new SpalteWahl(0));
				propertySheetExcel.getItems().add(new ImportItem("lbl.import.kodex", sopKodex));
				ObjectProperty<Object> sopNeupreis = new SimpleObjectProperty<>(new SpalteWahl(1));
				propertySheetExcel.getItems().add(new ImportItem("lbl.import.sternchenposition", sopNeupreis));
				ObjectProperty<Object> sopArbeitskategorie = new SimpleObjectProperty<>(new SpalteWahl(4));
				propertySheetExcel.getItems().add(new ImportItem("lbl.import.arbeitskategorie", sopArbeitskategorie));
				ObjectProperty<Object> sopDatum = new SimpleObjectProperty<>(new SpalteWahl(5));
				propertySheetExcel.getItems().add(new ImportItem("lbl.import.datum", sopDatum));
				ObjectProperty<Object> sopBeschreibungDe = new SimpleObjectProperty<>(new SpalteWahl(6));
				propertySheetExcel.getItems().add(new ImportItem("lbl.import.kurzbeschreibungDe", sopBeschreibungDe));
				ObjectProperty<Object> sopBeschreibungIt = new SimpleObjectProperty<>(new SpalteWahl(7));
				propertySheetExcel.getItems().add(new ImportItem("lbl.import.kurzbeschreibungIt", sopBeschreibungIt));
				ObjectProperty<Object> sopA = new SimpleObjectProperty<>(new SpalteWahl(8));
				propertySheetExcel.getItems().add(new ImportItem("lbl.import.a", sopA));
				ObjectProperty<Object> sopB = new SimpleObjectProperty<>(new SpalteWahl(9));
				propertySheetExcel.getItems().add(new ImportItem("lbl.import.b", sopB));
				ObjectProperty<Object> sopC = new SimpleObjectProperty<>(new SpalteWahl(10));
				propertySheetExcel.getItems().add(new ImportItem("lbl.import.c", sopC));
				ObjectProperty<Object> sopD = new SimpleObjectProperty<>(new SpalteWahl(11));
				propertySheetExcel.getItems().add(new ImportItem("lbl.import.d", sopD));
				ObjectProperty<Object> sopE = new SimpleObjectProperty<>(new SpalteWahl(12));
				propertySheetExcel.getItems().add(new ImportItem("lbl.import.e", sopE));
				ObjectProperty<Object> sopF = new SimpleObjectProperty<>(new SpalteWahl(13));
				propertySheetExcel.getItems().add(new ImportItem("lbl.import.f", sopF));
				final BorderPane bpExcel = new BorderPane();
				final Label labelInfo = new Label(resourceBundleHelper.getResourceString("dlg.import.excel.info"));
				labelInfo.setWrapText(true);
				labelInfo.setStyle("-fx-background-color: RGB(255,255,0, 0.1); -fx-padding: 5 5 5 5;");
				bpExcel.setTop(labelInfo);
				bpExcel.setCenter(propertySheetExcel);
				BorderPane bp = new BorderPane();
				bp.setTop(propertySheetFromTo);
				bp.setCenter(bpExcel);

				Optional<ButtonType> result = showExportDialog(bp);

				// Columns are copied into final ints here on the FX thread. The background task
				// then works with plain values instead of reading JavaFX properties from another
				// thread. These values reflect any changes the user made in the sheet.
				final int kodexCol = ((SpalteWahl) sopKodex.get()).col;
				final int neupreisCol = ((SpalteWahl) sopNeupreis.get()).col;
				final int arbeitskategorieCol = ((SpalteWahl) sopArbeitskategorie.get()).col;
				final int datumCol = ((SpalteWahl) sopDatum.get()).col;
				final int beschreibungDeCol = ((SpalteWahl) sopBeschreibungDe.get()).col;
				final int beschreibungItCol = ((SpalteWahl) sopBeschreibungIt.get()).col;
				final int aCol = ((SpalteWahl) sopA.get()).col;
				final int bCol = ((SpalteWahl) sopB.get()).col;
				final int cCol = ((SpalteWahl) sopC.get()).col;
				final int dCol = ((SpalteWahl) sopD.get()).col;
				final int eCol = ((SpalteWahl) sopE.get()).col;
				final int fCol = ((SpalteWahl) sopF.get()).col;

				// Cancelling or closing the dialog imports nothing, and the chosen file is
				// dropped.
				if (result.isPresent() && result.get().getButtonData() == ButtonBar.ButtonData.OK_DONE) {

					Task<Void> task = new Task<Void>() {
						@Override
						protected Void call() throws Exception {
							// The date range is read from the options filled by the from/to sheet.
							// The casts expect LocalDate values under DATUM_VON and DATUM_BIS.
							final LocalDate from = (LocalDate) ((ObjectProperty) exportOptions.get("DATUM_VON")).getValue();
							final LocalDate to = (LocalDate) ((ObjectProperty) exportOptions.get("DATUM_BIS")).getValue();

							Map<LeistungPositionUtil.LeistungUID, List<MasseBaufortschritt>> abrechnungen = FormsManager
									.importAbrechnung0(f, kodexCol, neupreisCol, arbeitskategorieCol, datumCol,
											beschreibungDeCol, beschreibungItCol, aCol, bCol, cCol, dCol, eCol, fCol);
							// The parsing runs off the FX thread, while handling the result is
							// queued back onto it.
							Platform.runLater(() -> {
								handleImportAbrechnungen(abrechnungen, from, to);
							});
							return null;
						}

						@Override
						protected void failed() {
							LOGGER.warning("handleImportAbrechnungExcel() failed with " + String.valueOf(getException()));
							DialogUtil.showAlertDialog(getException(), getOwner());
						}
					};
					Thread th = new Thread(task);
					// A daemon thread does not keep the JVM alive if the application closes during
					// an import.
					th.setDaemon(true);
					th.start();

				}
			}
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}

	@FXML
	protected void handleImportAbrechnungOenorm() {
		try {
			LOGGER.info("About to start importing ÖNORM Abrechnung");
			final File f = FileChooserUtil.getFileChooserONRE(mainScene.getProjectFile()).showOpenDialog(getOwner());
			if (f != null) {
				// The stream is closed after parsing, also when the import throws.
				try (FileInputStream fis = new FileInputStream(f)) {
					Map<LeistungPositionUtil.LeistungUID, List<MasseBaufortschritt>> abrechnungen = OenormA2063.importAbrechnungMengen(fis);
					// von/bis umgekehrt vorbelegen, damit die Schleife sie auf die gefundenen Daten setzt
					LocalDate now = LocalDate.now();
					LocalDate from = now;
					LocalDate to = now.minusYears(10);
					// The loop widens from/to to the earliest and latest dated entry. Entries
					// without a date are stamped with today and do not move the range. If no entry
					// has a date, from stays today and to stays ten years back.
					for (LeistungPositionUtil.LeistungUID luid : abrechnungen.keySet()) {
						List<MasseBaufortschritt> massen = abrechnungen.get(luid);
						for (MasseBaufortschritt mbf : massen) {
							if (mbf.getDatum() != null) {
								LocalDate ld = TimeUtil.toLocalDate(mbf.getDatum());
								if (ld.isAfter(to)) {
									to = ld;
								}
								if (ld.isBefore(from)) {
									from = ld;
								}
								// Every entry leaves the loop with a date, either its own
								// converted through LocalDate or today.
								mbf.setDatum(TimeUtil.toXMLGregorianCalendar(ld));
							} else {
								mbf.setDatum(TimeUtil.toXMLGregorianCalendar(now));
							}
						}
					}
					// Effectively final copies are needed because from/to are reassigned above and
					// the lambda must capture fixed values.
					LocalDate ffrom = from;
					LocalDate fto = to;
					// The result is handled in a later FX pulse, after this handler has returned.
					Platform.runLater(() -> {
						handleImportAbrechnungen(abrechnungen, ffrom, fto);
					});

				}
			}
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
			DialogUtil.showAlertDialog(e, getOwner());
		}

	}

	
	/**
	 * Walks the position tree recursively. Only leaf positions (those with an empty getLeistung()
	 * list) get a Massbuch entry; groups only extend the id path. Top-level ids are used as they
	 * are and nested ones are joined with dots, so parent "01" and child "02" give "01.02", and
	 * one level deeper gives "01.02.03".
	 */
	private  void makeSureMassbuchPositionExists( List<MassbuchPosition> massbuch, String parent, List<LeistungPosition> lps) {
		for (final LeistungPosition lp: lps) {
			final String idComposed = parent == null ? lp.getId() : parent + "." + lp.getId();
			if (lp.getLeistung().isEmpty()) {							
				// A leaf with no type is entered as NACH_MASS.
				final LeistungTyp typ = (lp.getTyp() == null ? LeistungTyp.NACH_MASS : lp.getTyp());
				MassbuchUtil.getOrCreateMassbuchPosition(massbuch, idComposed, lp.isNeupreis(), typ, lp.getArbeitskategorie(), lp.getGruppe());					
			} else {
				makeSureMassbuchPositionExists(massbuch, idComposed, lp.getLeistung());
			}
		}
	}

	/**
	 * Shows a preview table of the variants to import. On confirmation, it adds them to the
	 * current Abrechnung's Massbuch under the current variant id. Any exception, including a
	 * missing or ambiguous position, is reported in an alert dialog.
	 */
	protected void handleImportVarianten(Map<LeistungPositionUtil.LeistungUID, List<MasseVariante>> varianten) {
		try {
			Project.Abrechnung abrechnung = ProjectUtil.getAbrechnung(mainScene.getProject());
			List<MassbuchPosition> massbuch = abrechnung.getMassbuch();
			ProjectCache projectCache = new ProjectCache(mainScene.getProject());
			BorderPane bpImport = new BorderPane();
			boolean hasIssueWarning = false;
			boolean hasIssueError = false;
			// BEGIN Table
			List<VarianteProperty> varianteList = new ArrayList<>();
			TableView<VarianteProperty> tableVariante = new TableView<>();
			ObservableList<TableColumn<VarianteProperty, ?>> columns = tableVariante.getColumns();
			TableColumn<VarianteProperty, String> infoCol = new TableColumn<>(
					resourceBundleHelper.getResourceString("table.column.info"));
			infoCol.setCellValueFactory((cellData) -> varianteInfoValue(cellData));
			infoCol.setPrefWidth(80);
			columns.add(infoCol);
			infoCol.setCellFactory(
					new Callback<TableColumn<VarianteProperty, String>, TableCell<VarianteProperty, String>>() {
						@Override
						public TableCell<VarianteProperty, String> call(TableColumn<VarianteProperty, String> param) {
							return new TableCell<VarianteProperty, String>() {
								@Override
								public void updateItem(String item, boolean empty) {
									super.updateItem(item, empty);
									if (empty) {
										setGraphic(null);
									} else {
										// The label belongs to the row's VarianteProperty, so the
										// cell shows that object rather than a copy of the cell
										// value.
										Label labelInfo = getTableView().getItems().get(getIndex()).getTextFieldInfo();
										setGraphic(labelInfo);
									}
								}
							};
						}
					});
			TableColumn<VarianteProperty, MassbuchPositionAuswahl> auswahlCol = new TableColumn<>(
					resourceBundleHelper.getResourceString("table.column.auswahl"));
			auswahlCol.setPrefWidth(120);
			columns.add(auswahlCol);
			auswahlCol.setCellFactory(
					new Callback<TableColumn<VarianteProperty, MassbuchPositionAuswahl>, TableCell<VarianteProperty, MassbuchPositionAuswahl>>() {
						@Override
						public TableCell<VarianteProperty, MassbuchPositionAuswahl> call(
								TableColumn<VarianteProperty, MassbuchPositionAuswahl> param) {
							return new TableCell<VarianteProperty, MassbuchPositionAuswahl>() {
								@Override
								public void updateItem(MassbuchPositionAuswahl item, boolean empty) {
									super.updateItem(item, empty);
									if (empty) {
										setGraphic(null);
									} else {
										ComboBox<MassbuchPositionAuswahl> comboBoxAuswahl = getTableView().getItems()
												.get(getIndex()).getComboBoxAuswahl();
										// The selection combo box is shown only when there is a
										// real choice of more than one entry. Otherwise the cell
										// stays blank.
										if (comboBoxAuswahl.getItems().size() > 1) {
											// The combo box follows the column width minus 6
											// pixels so it stays inside the cell when the column
											// is resized.
											comboBoxAuswahl.prefWidthProperty()
													.bind(auswahlCol.widthProperty().subtract(6));
											setGraphic(comboBoxAuswahl);
										} else {
											setGraphic(null);
										}
									}
								}
							};
						}
					});
			TableColumn<VarianteProperty, String> kodexCol = new TableColumn<>(
					resourceBundleHelper.getResourceString("table.column.kodex"));
			kodexCol.setCellValueFactory((cellData) -> varianteKodexValue(cellData));
			kodexCol.setPrefWidth(100);
			columns.add(kodexCol);
			TableColumn<VarianteProperty, String> neupreisCol = new TableColumn<>(
					resourceBundleHelper.getResourceString("table.column.neupreis"));
			neupreisCol.setCellValueFactory((cellData) -> varianteNeupreisValue(cellData));
			neupreisCol.setPrefWidth(30);
			columns.add(neupreisCol);
			TableColumn<VarianteProperty, String> soaCol = new TableColumn<>("SOA");
			soaCol.setCellValueFactory((cellData) -> varianteSoaValue(cellData));
			soaCol.setPrefWidth(40);
			columns.add(soaCol);
			TableColumn<VarianteProperty, Integer> varianteCol = new TableColumn<>("Variante");
			varianteCol.setCellValueFactory((cellData) -> varianteVarianteValue(cellData));
			varianteCol.setPrefWidth(50);
			columns.add(varianteCol);
			TableColumn<VarianteProperty, String> beschreibungCol = new TableColumn<>(
					resourceBundleHelper.getResourceString("table.column.beschreibung"));
			beschreibungCol.setCellValueFactory((cellData) -> varianteBeschreibungValue(cellData));
			beschreibungCol.setPrefWidth(150);
			columns.add(beschreibungCol);
			TableColumn<VarianteProperty, String> aCol = new TableColumn<>("A");
			aCol.setCellValueFactory((cellData) -> varianteAValue(cellData));
			aCol.setPrefWidth(50);
			columns.add(aCol);
			TableColumn<VarianteProperty, String> bCol = new TableColumn<>("B");
			bCol.setCellValueFactory((cellData) -> varianteBValue(cellData));
			bCol.setPrefWidth(50);
			columns.add(bCol);
			TableColumn<VarianteProperty, String> cCol = new TableColumn<>("C");
			cCol.setCellValueFactory((cellData) -> varianteCValue(cellData));
			cCol.setPrefWidth(50);
			columns.add(cCol);
			TableColumn<VarianteProperty, String> dCol = new TableColumn<>("D");
			dCol.setCellValueFactory((cellData) -> varianteDValue(cellData));
			dCol.setPrefWidth(50);
			columns.add(dCol);
			TableColumn<VarianteProperty, String> eCol = new TableColumn<>("E");
			eCol.setCellValueFactory((cellData) -> varianteEValue(cellData));
			eCol.setPrefWidth(50);
			columns.add(eCol);
			TableColumn<VarianteProperty, String> fCol = new TableColumn<>("F");
			fCol.setCellValueFactory((cellData) -> varianteFValue(cellData));
			fCol.setPrefWidth(50);
			columns.add(fCol);
			for (LeistungPositionUtil.LeistungUID luid : varianten.keySet()) {
				List<MassbuchPosition> mbps;
				if (luid instanceof LeistungPositionUtil.LeistungUIDGruppen) {
					List<PositionGruppe> gruppen = ((LeistungPositionUtil.LeistungUIDGruppen) luid).getGruppen();
					MassbuchPosition mp = MassbuchUtil.getMassbuchPosition(massbuch,
							luid.idComposed, Boolean.valueOf(luid.neupreis), luid.ltyp,
							luid.arbeitskategorie, gruppen);
					mbps = new ArrayList<>();
					// For the preview only, a missing grouped position falls back to the matching
					// positions without a group, so the row still gets candidates.
					if (mp != null) {
						mbps.add(mp);
					} else {
						mbps = MassbuchUtil.getMassbuchPositionenOhneGruppe(massbuch,
								luid.idComposed, luid.neupreis, luid.ltyp, luid.arbeitskategorie);
					}
				} else {
					mbps = MassbuchUtil.getMassbuchPositionenOhneGruppe(massbuch,
							luid.idComposed, luid.neupreis, luid.ltyp, luid.arbeitskategorie);
				}
				List<MasseVariante> mvs = varianten.get(luid);
				for (MasseVariante mv : mvs) {
					VarianteProperty varianteProperty = new VarianteProperty(mainScene.getProject(),
							mbps, mv,
							luid.idComposed, luid.neupreis ? "*" : null, luid.arbeitskategorie,
							mv.getVariante(), mv.getBeschreibung(),
							mv.getA(), mv.getB(), mv.getC(), mv.getD(), mv.getE(), mv.getF());
					if (varianteProperty.hasIssueWarning()) {
						hasIssueWarning = true;
					}
					if (varianteProperty.hasIssueError()) {
						hasIssueError = true;
					}
					varianteList.add(varianteProperty);
				}
			}
			// The info column is kept if any row has a warning or an error. The selection column
			// is kept only when some row has a warning. Removing a column that is already gone is
			// a no-op.
			if (!hasIssueWarning && !hasIssueError) {
				columns.remove(infoCol);
				columns.remove(auswahlCol);
			}
			if (!hasIssueWarning) {
				columns.remove(auswahlCol);
			}
			ObservableList<VarianteProperty> data2 = FXCollections.observableArrayList(varianteList);
			tableVariante.setItems(data2);
			new TableFilter2<>(tableVariante, false);
			// The table starts out sorted by kodex.
			tableVariante.getSortOrder().add(kodexCol);
			// END Table
			bpImport.setCenter(tableVariante);
			BorderPane bp = new BorderPane();
			TabPane tabPane = new TabPane();
			tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
			bp.setCenter(tabPane);
			Tab tabImport = new Tab(resourceBundleHelper.getResourceString("tab.abrechnung.import"));
			tabPane.getTabs().add(tabImport);
			tabImport.setContent(bpImport);
			int vId = VarianteUtil.getCurrentVarianteId(abrechnung);
			Alert dialog = new Alert(Alert.AlertType.CONFIRMATION);
			// The header is one-based while the stored id is not. For example, vId 0 is shown as
			// "Variante 1" and is written as 0 at the assignment below.
			dialog.setHeaderText("Variante " + (vId + 1));
			dialog.getDialogPane().setContent(bp);
			dialog.initOwner(getOwner());
			Optional<ButtonType> result = dialog.showAndWait();
			// Closing the dialog without a button gives an empty result. That, or any button other
			// than APPLY or OK, leaves the project unchanged.
			if (!result.isPresent() || (result.get() != ButtonType.APPLY && result.get() != ButtonType.OK)) {// Abbrechen
				return;
			}
			// This runs only after the user confirms, so the positions are looked up again below
			// rather than reusing the preview's lists.
			makeSureMassbuchPositionExists(massbuch, null, projectCache.getLeistungenAllSortedAbrechnung());
			// Varianten can only be added if only ONE position exists!!
			int cnt = 0;
			for (LeistungPositionUtil.LeistungUID luid : varianten.keySet()) {
				List<MasseVariante> mvs = varianten.get(luid);
				List<MassbuchPosition> mbps;
				// Unlike the preview, a group key gets no fallback to positions without a group.
				// If no grouped position matches, the list stays empty and the check below throws.
				if (luid instanceof LeistungPositionUtil.LeistungUIDGruppen) {
					List<PositionGruppe> gruppen = ((LeistungPositionUtil.LeistungUIDGruppen) luid).getGruppen();
					MassbuchPosition mp = MassbuchUtil.getMassbuchPosition(massbuch,
							luid.idComposed, Boolean.valueOf(luid.neupreis), luid.ltyp,
							luid.arbeitskategorie, gruppen);
					mbps = new ArrayList<>();
					if (mp != null) {
						mbps.add(mp);
					}
				} else {
					mbps = MassbuchUtil.getMassbuchPositionenOhneGruppe(massbuch,
							luid.idComposed, luid.neupreis, luid.ltyp, luid.arbeitskategorie);
				}
				// Each key must resolve to exactly one Massbuch position, or the import stops
				// here. Variants already added for earlier keys stay in place, because nothing is
				// rolled back before the alert in the catch block.
				if (mbps == null || mbps.size() != 1) {
					throw new RuntimeException("No position (or not unique position) for " + luid.idComposed);
				}
				MassbuchPosition mbp = mbps.getFirst();
				for (MasseVariante mv : mvs) {
					// Every imported variant is given the current variant id and is appended to
					// the position's own list, so the project is changed in place.
					mv.setVariante(vId);
					mbp.getMasseVariante().add(mv);
					// The count covers every variant added across all keys and is shown in the
					// success message.
					cnt++;
				}
			}
			handleAccordion(true);
			DialogUtil.showInformationDialog(
					resourceBundleHelper.getResourceString("dlg.import.title"),
					resourceBundleHelper.getResourceString("dlg.import.title"),
					resourceBundleHelper.getResourceString("dlg.import.successVariante", cnt),
					getOwner());
		} catch (Exception e) {
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}


	// Shows the import preview together with the existing quantities and imports after confirmation.
	protected void handleImportAbrechnungen(Map<LeistungPositionUtil.LeistungUID,List<MasseBaufortschritt>> abrechnungen, LocalDate from, LocalDate to) {		
		try {
			BorderPane bpImport = new BorderPane();

			ButtonType okButton = ButtonType.OK;
			ButtonType applyButton = ButtonType.APPLY;
			ButtonType cancelButton = ButtonType.CANCEL;

			boolean hasIssueWarning = false;
			boolean hasIssueError = false;
			
			List<AbrechnungProperty> list2 = new ArrayList<AbrechnungProperty>();
			
			// Appended to both header texts on a new line as "(from ... to)". LocalDate.toString
			// gives the ISO form yyyy-MM-dd; a bound left empty shows nothing.
			String sTimeRange = "\n(" + Objects.toString(from, "") + " ... " + Objects.toString(to, "") + ")";
			
			Project.Abrechnung abrechnungX = ProjectUtil.getAbrechnung(mainScene.getProject());
			List<MassbuchPosition> massbuch = abrechnungX.getMassbuch();
			
			ProjectCache projectCache = new ProjectCache(mainScene.getProject());
			// Runs before the lookups in the loop below, which search this same massbuch list.
			makeSureMassbuchPositionExists(massbuch, null, projectCache.getLeistungenAllSortedAbrechnung());

			Alert alert;
			// With no entries the dialog is informational and offers only OK, so showAndWait can
			// never return APPLY and nothing is imported. The import tab stays an empty pane, but
			// the tab of existing quantities and the option sheet are still built and shown.
			if (abrechnungen.isEmpty()) {
				alert = new Alert(Alert.AlertType.INFORMATION);
				alert.setTitle(resourceBundleHelper.getResourceString("dlg.import.title"));
				alert.setHeaderText(resourceBundleHelper.getResourceString("dlg.import.headerText.no") + sTimeRange);
				alert.getButtonTypes().setAll(okButton);

			} else {

			    alert = new Alert(Alert.AlertType.CONFIRMATION);
			    alert.setTitle(resourceBundleHelper.getResourceString("dlg.import.title"));
			    alert.setHeaderText(resourceBundleHelper.getResourceString("dlg.import.headerText.yes") + sTimeRange);

			    alert.getButtonTypes().setAll(cancelButton, applyButton);
				alert.setResizable(true);

				// The table needs a larger dialog than the default, which is why the dialog is
				// also made resizable.
				alert.getDialogPane().setPrefSize(850, 650);

				// AbrechnungTable
		        TableView<AbrechnungProperty> tableAbrechnung = new TableView<>();
		        tableAbrechnung.setTableMenuButtonVisible(true);
		        ObservableList<TableColumn<AbrechnungProperty, ?>> columns = tableAbrechnung.getColumns();

		        TableColumn<AbrechnungProperty, String> infoCol = new TableColumn<>(resourceBundleHelper.getResourceString("table.column.info"));
		        infoCol.setCellValueFactory(cellData -> abrechnungInfoValue(cellData));
		        infoCol.setPrefWidth(80);
		        columns.add(infoCol);
		        
		        infoCol.setCellFactory(new Callback<TableColumn<AbrechnungProperty, String>, TableCell<AbrechnungProperty, String>>() {

		            @Override
		            public TableCell<AbrechnungProperty, String> call(TableColumn<AbrechnungProperty, String> param) {
		                return new TableCell<AbrechnungProperty, String>() {
		                    @Override
		                    public void updateItem(String item, boolean empty) {
		                        super.updateItem(item, empty);
		                        // Cells are reused while scrolling, so an empty cell must drop the
		                        // graphic it showed before.
		                        if (empty) {
		                        	setGraphic(null);
		                        } else {
		        		            // The graphic is the Label owned by the row object, looked up
		        		            // by index rather than taken from item. A node can have only
		        		            // one parent, so when a cell is reused the label moves with
		        		            // its row.
		        		            Label labelInfo = getTableView().getItems().get(getIndex()).getTextFieldInfo();
		        		            setGraphic(labelInfo);
		                        }
		                    }
		                };
		            }
		        });
		        
		        TableColumn<AbrechnungProperty, MassbuchPositionAuswahl> auswahlCol = new TableColumn<>(resourceBundleHelper.getResourceString("table.column.auswahl"));
		        auswahlCol.setPrefWidth(120);
		        columns.add(auswahlCol);

		        auswahlCol.setCellFactory(new Callback<TableColumn<AbrechnungProperty, MassbuchPositionAuswahl>, TableCell<AbrechnungProperty, MassbuchPositionAuswahl>>() {

		            @Override
		            public TableCell<AbrechnungProperty, MassbuchPositionAuswahl> call(TableColumn<AbrechnungProperty, MassbuchPositionAuswahl> param) {
		                return new TableCell<AbrechnungProperty, MassbuchPositionAuswahl>() {
		                    @Override
		                    public void updateItem(MassbuchPositionAuswahl item, boolean empty) {
		                        super.updateItem(item, empty);
		                        if (empty) {
		                        	setGraphic(null);
		                        } else {
		        		            ComboBox<MassbuchPositionAuswahl> comboBoxAuswahl = getTableView().getItems().get(getIndex()).getComboBoxAuswahl();
		        		            // The selection is only offered when there is more than one choice
		        		            if (comboBoxAuswahl.getItems().size() > 1) {
		        		            	// Bound to the column width minus 6 so the box fits inside
		        		            	// the cell when the column is resized. A new bind replaces
		        		            	// the one from the previous updateItem.
		        		            	comboBoxAuswahl.prefWidthProperty().bind(auswahlCol.widthProperty().subtract(6));
			        		            setGraphic(comboBoxAuswahl);
		        		            } else {
		        		            	setGraphic(null);
		        		            }
		                        }
		                    }
		                };
		            }
		        });

		        TableColumn<AbrechnungProperty, String> kodexCol = new TableColumn<>(resourceBundleHelper.getResourceString("table.column.kodex"));
		        kodexCol.setCellValueFactory(cellData -> kodexCell(cellData));
		        kodexCol.setPrefWidth(100);
		        columns.add(kodexCol);
		        
		        TableColumn<AbrechnungProperty, String> neupreisCol = new TableColumn<>(resourceBundleHelper.getResourceString("table.column.neupreis"));
		        neupreisCol.setCellValueFactory(cellData -> neupreisCell(cellData));
		        neupreisCol.setPrefWidth(30);
		        columns.add(neupreisCol);
		        
		        TableColumn<AbrechnungProperty, String> soaCol = new TableColumn<>("SOA");
		        soaCol.setCellValueFactory(cellData -> soaCell(cellData));
		        soaCol.setPrefWidth(40);
		        columns.add(soaCol);
		        
		        TableColumn<AbrechnungProperty, LocalDate> datumCol = new TableColumn<>(resourceBundleHelper.getResourceString("table.column.datum"));
		        datumCol.setCellValueFactory(cellData -> datumCell(cellData));
		        datumCol.setPrefWidth(80);
		        columns.add(datumCol);
		        
		        TableColumn<AbrechnungProperty, String> beschreibungCol = new TableColumn<>(resourceBundleHelper.getResourceString("table.column.beschreibung"));
		        beschreibungCol.setCellValueFactory(cellData -> beschreibungCell(cellData));
		        beschreibungCol.setPrefWidth(150);
		        columns.add(beschreibungCol);
		        
		        TableColumn<AbrechnungProperty, String> aCol = new TableColumn<>("A");
		        aCol.setCellValueFactory(cellData -> aCell(cellData));
		        aCol.setPrefWidth(50);
		        columns.add(aCol);
		        
		        TableColumn<AbrechnungProperty, String> bCol = new TableColumn<>("B");
		        bCol.setCellValueFactory(cellData -> bCell(cellData));
		        bCol.setPrefWidth(50);
		        columns.add(bCol);
		        
		        TableColumn<AbrechnungProperty, String> cCol = new TableColumn<>("C");
		        cCol.setCellValueFactory(cellData -> cCell(cellData));
		        cCol.setPrefWidth(50);
		        columns.add(cCol);
		        
		        TableColumn<AbrechnungProperty, String> dCol = new TableColumn<>("D");
		        dCol.setCellValueFactory(cellData -> dCell(cellData));
		        dCol.setPrefWidth(50);
		        columns.add(dCol);
		        
		        TableColumn<AbrechnungProperty, String> eCol = new TableColumn<>("E");
		        eCol.setCellValueFactory(cellData -> eCell(cellData));
		        eCol.setPrefWidth(50);
		        columns.add(eCol);
		        
		        TableColumn<AbrechnungProperty, String> fCol = new TableColumn<>("F");
		        fCol.setCellValueFactory(cellData -> fCell(cellData));
		        fCol.setPrefWidth(50);
		        columns.add(fCol);
		        
		        for (LeistungPositionUtil.LeistungUID luid : abrechnungen.keySet()) {
					List<MassbuchPosition> mbps;
					// A grouped UID resolves to at most one position, so mbps has zero or one
					// element. An ungrouped UID may match several positions, and those become the
					// choices of the selection column.
					if (luid instanceof LeistungPositionUtil.LeistungUIDGruppen) {
						List<PositionGruppe> gruppen = ((LeistungPositionUtil.LeistungUIDGruppen) luid).getGruppen();
					    MassbuchPosition mp = MassbuchUtil.getMassbuchPosition(massbuch, luid.idComposed, Boolean.valueOf( luid.neupreis ), luid.ltyp, luid.arbeitskategorie, gruppen);
					    mbps = new ArrayList<MassbuchPosition>();
					    if (mp != null) {
					    	mbps.add(mp);
					    }
					} else {				        	
						mbps = MassbuchUtil.getMassbuchPositionenOhneGruppe(massbuch, luid.idComposed, luid.neupreis, luid.ltyp, luid.arbeitskategorie);
					}

					List<MasseBaufortschritt> bfs = abrechnungen.get(luid);
					
					for (MasseBaufortschritt bf : bfs) {
						// One row per MasseBaufortschritt. All rows of the same UID share the same
						// mbps list.
						AbrechnungProperty abrechnungProperty = new AbrechnungProperty(
								mainScene.getProject(),								
								mbps
								, bf
								, luid.idComposed
								, luid.neupreis ? "*" : null
								, luid.arbeitskategorie
								, TimeUtil.toLocalDate(bf.getDatum())
								, bf.getBeschreibung()
								, bf.getA()
								, bf.getB()
								, bf.getC()
								, bf.getD()
								, bf.getE()
								, bf.getF()
							);
						// The flags collect over all rows. hasIssueError later decides whether the
						// extra confirmation is shown.
						if (abrechnungProperty.hasIssueWarning()) {
							hasIssueWarning = true;
						}
						if (abrechnungProperty.hasIssueError()) {
							hasIssueError = true;
						}

						list2.add(abrechnungProperty);
					}
				}

		        // The info column stays if any row has a warning or an error. The selection column
		        // stays only if some row has a warning. Removing a column that is already gone
		        // leaves the list unchanged, so the second removal is harmless after the first.
		        if (!hasIssueWarning && !hasIssueError) {
		        	columns.remove(infoCol);	
		        	columns.remove(auswahlCol);	
		        }
		        if (!hasIssueWarning) {
		        	columns.remove(auswahlCol);	
		        }

		        ObservableList<AbrechnungProperty> data2 = FXCollections.observableArrayList(list2);
		        tableAbrechnung.setItems(data2);

		        TableUtil.autoResizeColumns(tableAbrechnung, kodexCol);
	
			    // Add a customized filter to the table
			    @SuppressWarnings("unused")
				TableFilter2<AbrechnungProperty> table = new TableFilter2<>(tableAbrechnung, false);
				
			    // Default-Sortierung auf Kodex
			    tableAbrechnung.getSortOrder().add(kodexCol);
				
				bpImport.setCenter(tableAbrechnung);				
		        
			}

			BorderPane bp = new BorderPane();		
			TabPane tabPane = new TabPane();
			// Both tabs must stay available, so closing is disabled.
			tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
			bp.setCenter(tabPane);
			
			Tab tabImport = new Tab(resourceBundleHelper.getResourceString("tab.abrechnung.import"));
			tabPane.getTabs().add(tabImport);
			tabImport.setContent(bpImport);		

			Tab tabExisting = new Tab(resourceBundleHelper.getResourceString("tab.abrechnung.bestehendeMassen"));
			tabPane.getTabs().add(tabExisting);
	        TableView<AbrechnungProperty> tableAbrechnung = new TableView<>();
	        tableAbrechnung.setTableMenuButtonVisible(true);
	        ObservableList<TableColumn<AbrechnungProperty, ?>> columns = tableAbrechnung.getColumns();

	        TableColumn<AbrechnungProperty, String> infoCol = new TableColumn<>(resourceBundleHelper.getResourceString("table.column.info"));
	        infoCol.setCellValueFactory(cellData -> infoCell(cellData));
	        infoCol.setPrefWidth(80);
	        columns.add(infoCol);
	        
	        infoCol.setCellFactory(new Callback<TableColumn<AbrechnungProperty, String>, TableCell<AbrechnungProperty, String>>() {
	
	            @Override
	            public TableCell<AbrechnungProperty, String> call(TableColumn<AbrechnungProperty, String> param) {
	                return new TableCell<AbrechnungProperty, String>() {
	                    @Override
	                    public void updateItem(String item, boolean empty) {
	                        super.updateItem(item, empty);
	                        if (empty) {
	                        	setGraphic(null);
	                        } else {
	        		            Label labelInfo = getTableView().getItems().get(getIndex()).getTextFieldInfo();
	        		            setGraphic(labelInfo);
	                        }
	                    }
	                };
	            }
	        });
	        
	        TableColumn<AbrechnungProperty, String> kodexCol = new TableColumn<>(resourceBundleHelper.getResourceString("table.column.kodex"));
	        kodexCol.setCellValueFactory(cellData -> kodexCellCopy(cellData));
	        kodexCol.setPrefWidth(80);
	        columns.add(kodexCol);
	        
	        TableColumn<AbrechnungProperty, String> neupreisCol = new TableColumn<>(resourceBundleHelper.getResourceString("table.column.neupreis"));
	        neupreisCol.setCellValueFactory(cellData -> neupreisCellCopy(cellData));
	        neupreisCol.setPrefWidth(30);
	        columns.add(neupreisCol);
	        
	        TableColumn<AbrechnungProperty, String> soaCol = new TableColumn<>("SOA");
	        soaCol.setCellValueFactory(cellData -> soaCellCopy(cellData));
	        soaCol.setPrefWidth(40);
	        columns.add(soaCol);
	        
	        TableColumn<AbrechnungProperty, LocalDate> datumCol = new TableColumn<>(resourceBundleHelper.getResourceString("table.column.datum"));
	        datumCol.setCellValueFactory(cellData -> datumCellCopy(cellData));
	        datumCol.setPrefWidth(80);
	        columns.add(datumCol);
	        
	        TableColumn<AbrechnungProperty, String> beschreibungCol = new TableColumn<>(resourceBundleHelper.getResourceString("table.column.beschreibung"));
	        beschreibungCol.setCellValueFactory(cellData -> beschreibungCellCopy(cellData));
	        beschreibungCol.setPrefWidth(150);
	        columns.add(beschreibungCol);
	        
	        TableColumn<AbrechnungProperty, String> aCol = new TableColumn<>("A");
	        aCol.setCellValueFactory(cellData -> aCellCopy(cellData));
	        aCol.setPrefWidth(50);
	        columns.add(aCol);
	        
	        TableColumn<AbrechnungProperty, String> bCol = new TableColumn<>("B");
	        bCol.setCellValueFactory(cellData -> bCellCopy(cellData));
	        bCol.setPrefWidth(50);
	        columns.add(bCol);
	        
	        TableColumn<AbrechnungProperty, String> cCol = new TableColumn<>("C");
	        cCol.setCellValueFactory(cellData -> cCellCopy(cellData));
	        cCol.setPrefWidth(50);
	        columns.add(cCol);
	        
	        TableColumn<AbrechnungProperty, String> dCol = new TableColumn<>("D");
	        dCol.setCellValueFactory(cellData -> dCellCopy(cellData));
	        dCol.setPrefWidth(50);
	        columns.add(dCol);
	        
	        TableColumn<AbrechnungProperty, String> eCol = new TableColumn<>("E");
	        eCol.setCellValueFactory(cellData -> eCellCopy(cellData));
	        eCol.setPrefWidth(50);
	        columns.add(eCol);
	        
	        TableColumn<AbrechnungProperty, String> fCol = new TableColumn<>("F");
	        fCol.setCellValueFactory(cellData -> fCellCopy(cellData));
	        fCol.setPrefWidth(50);
	        columns.add(fCol);
	        
			List<AbrechnungProperty> list2X = new ArrayList<AbrechnungProperty>();
	        
			// The existing-quantities tab lists the entries of the project returned for the same
			// from..to range, not of the live project.
			Project projCopy = ProjectUtil.getExportAbrechnung(mainScene.getProject(), from, to, false);
			
			Project.Abrechnung abrechnungCopy = ProjectUtil.getAbrechnung(projCopy);

	        // A single fresh MassbuchPosition is shared by every row of this tab. This table has
	        // no selection column.
	        List<MassbuchPosition> mbps1 = new ArrayList<MassbuchPosition>();
	        mbps1.add(new MassbuchPosition());

        	boolean hasBlockedDates = false;
        	
		    for (MassbuchPosition mp : abrechnungCopy.getMassbuch()) {
		    	if (!mp.getMasseBaufortschritt().isEmpty()) {
					for (MasseBaufortschritt mbf : mp.getMasseBaufortschritt()) {
						String snp = mp.isNeupreis() ? "*" : null;
						LocalDate ld = TimeUtil.toLocalDate(mbf.getDatum());
    		
						AbrechnungProperty ap = new AbrechnungProperty(
								mainScene.getProject(),								
								mbps1
								, mbf
								, mp.getLeistungId()
								, snp
								, mp.getArbeitskategorie()
								, ld
								, mbf.getBeschreibung()
								, mbf.getA()
								, mbf.getB()
								, mbf.getC()
								, mbf.getD()
								, mbf.getE()
								, mbf.getF()
							);
						// Only errors count here; warnings in existing rows do not keep the info
						// column.
						if (ap.hasIssueError()) {
							hasBlockedDates = true;
						}
						list2X.add(ap);
					}		    		
		    	}
		    }

	        if (!hasBlockedDates) {
	        	columns.remove(infoCol);	
	        }

	        ObservableList<AbrechnungProperty> data2 = FXCollections.observableArrayList(list2X);
	        tableAbrechnung.setItems(data2);
	        
	        TableUtil.autoResizeColumns(tableAbrechnung, kodexCol);
	        
		    // Add a customized filter to the table
		    @SuppressWarnings("unused")
			TableFilter2<AbrechnungProperty> table = new TableFilter2<>(tableAbrechnung, false);
			
		    // Default-Sortierung auf Kodex
		    tableAbrechnung.getSortOrder().add(kodexCol);
			
			tabExisting.setContent(tableAbrechnung);		

		    // Option, was mit bestehenden Mengen passiert.
	        PropertySheet propertySheet = new PropertySheet();
	        propertySheet.setModeSwitcherVisible(false);
	        propertySheet.setSearchBoxVisible(false);

	        ExportUtil exportUtil = new ExportUtil();
	        
	        ExportUtil.ExportOptions exportOptions = new ExportUtil.ExportOptions();
	        // The key "BESTEHENDE_MASSEN" must match the lookups at the property sheet and after
	        // the dialog closes. The default action is Loeschen.
	        exportOptions.put("BESTEHENDE_MASSEN", new SimpleObjectProperty<ExportUtil.AktionBestehendeMassen>(ExportUtil.AktionBestehendeMassen.Loeschen));
	        
	        // ExportItem is an inner class, so it needs the ExportUtil instance as its outer
	        // object.
	        propertySheet.getItems().add(exportUtil.new ExportItem("dlg.export.bestehendeMassen", exportOptions.get("BESTEHENDE_MASSEN")));
	        bp.setBottom(propertySheet);

			alert.getDialogPane().setContent(bp);

			// Set owner window
			if (getOwner() != null) {
				alert.initOwner(getOwner());
			}

			// Blocks until the dialog closes. Cancel, closing the window or OK in the empty case
			// all leave result different from APPLY.
			Optional<ButtonType> result = alert.showAndWait();
			if (result.isPresent() && result.get() == applyButton) {
				// Read only after the dialog closes, so the value is whatever the user picked in
				// the property sheet.
				ExportUtil.AktionBestehendeMassen aktionBM = (ExportUtil.AktionBestehendeMassen) exportOptions.get("BESTEHENDE_MASSEN").getValue();
				
				// Any row with an error needs a second confirmation, and only OK there proceeds.
				// In every path only list2, the rows of the import tab, is imported; list2X is
				// display only.
				if (hasIssueError) {
					Optional<ButtonType> resultd = DialogUtil.showConfirmationDialog(
							resourceBundleHelper.getResourceString("dlg.import.title"),
							resourceBundleHelper.getResourceString("dlg.import.issue.headerText"),
							resourceBundleHelper.getResourceString("dlg.import.issue.contentText"),
							getOwner());
	
					if (resultd.isPresent() && (resultd.get() == ButtonType.OK)) {				
						// Importiere
						doImportAbrechnungen(list2, aktionBM, from, to);
					}
				} else {					
					// Importiere
					doImportAbrechnungen(list2, aktionBM, from, to);
				}
			}
		} catch (Exception e) {
			// Any exception while building the dialog or importing ends here and is reported to
			// the user instead of propagating.
			DialogUtil.showAlertDialog(e, getOwner());
		}
	}

    /**
     * Adds the imported Abrechnung masses to the open project and reports how many were added and
     * removed. Runs on the FX thread, since it ends with a UI refresh and a dialog. Properties
     * flagged with an issue error are skipped and not counted.
     */
    protected void doImportAbrechnungen(List<AbrechnungProperty> properties, ExportUtil.AktionBestehendeMassen aktionBM, LocalDate from, LocalDate to)
    {
        int cntRemoved = 0;
        // With Loeschen, existing Abrechnung masses in the from-to range are removed before
        // anything is added. The imported masses then replace them instead of adding to them. The
        // number removed is only reported in the final dialog.
        if (ExportUtil.AktionBestehendeMassen.Loeschen == aktionBM)
        {
            List<MasseBaufortschritt> removed = ProjectUtil.clearAbrechnungMassenInRange(mainScene.getProject(), from, to);
            cntRemoved = removed.size();
        }
        int cnt = 0;
        for (AbrechnungProperty abrechnungProperty : properties)
        {
            if (!abrechnungProperty.hasIssueError())
            {
                MassbuchPosition mbp;
                Integer weitervergabe;
                // A single candidate position is used directly, and the combo box then only
                // supplies an optional Weitervergabe. With several candidates the combo box
                // selection decides both the position and the Weitervergabe, so a selection must
                // exist here.
                if (abrechnungProperty.mbps.size() == 1)
                {
                    mbp = abrechnungProperty.mbps.getFirst();
                    weitervergabe = null;
                    if (abrechnungProperty.getComboBoxAuswahl() != null && abrechnungProperty.getComboBoxAuswahl().getSelectionModel() != null && abrechnungProperty.getComboBoxAuswahl().getSelectionModel().getSelectedItem() != null)
                    {
                        weitervergabe = abrechnungProperty.getComboBoxAuswahl().getSelectionModel().getSelectedItem().weitervergabe;
                    }
                }
                else
                {
                    mbp = abrechnungProperty.getComboBoxAuswahl().getSelectionModel().getSelectedItem().mbp;
                    weitervergabe = abrechnungProperty.getComboBoxAuswahl().getSelectionModel().getSelectedItem().weitervergabe;
                }
                // Work on a deep copy so the open project never shares a MasseBaufortschritt
                // object with the imported project.
                MasseBaufortschritt mbf = ProjectSerDes.deepCopyJAXB(abrechnungProperty.mbf);
                // The copied mass keeps its Weitervergabe index only if that index is null or
                // points into the target position's Weitervergabe list. An index past the end is
                // replaced by the selected value, which may be null. With two entries in the
                // target, index 1 stays, while index 2 or 5 becomes the chosen value.
                if (mbf.getWeitervergabe() != null && mbf.getWeitervergabe() >= mbp.getWeitervergabe().size())
                {
                    mbf.setWeitervergabe(weitervergabe);
                }
                cnt++;
                mbp.getMasseBaufortschritt().add(mbf);
                // Re-sort after every insert so the list stays ordered even when several imported
                // masses land on the same MassbuchPosition.
                MassbuchUtil.sortMasseBaufortschritte(mbp.getMasseBaufortschritt());
            }
        }
        // Refresh the accordion only after all masses are in place.
        handleAccordion(true);
        DialogUtil.showInformationDialog(resourceBundleHelper.getResourceString("dlg.import.title"), resourceBundleHelper.getResourceString("dlg.import.title"), resourceBundleHelper.getResourceString("dlg.import.success", cnt, cntRemoved), getOwner());
    }

    PropertySheet getVariantePropertySheetFromTo(ExportUtil.ExportOptions exportOptions, Project projImport)
    {
        PropertySheet propertySheet = new PropertySheet();
        propertySheet.setModeSwitcherVisible(false);
        propertySheet.setSearchBoxVisible(false);
        propertySheet.setPropertyEditorFactory(new ExportUtil.ExportPropertyEditorFactory());

        Project.Abrechnung abrechnung = ProjectUtil.getAbrechnung(projImport);
        int currId = VarianteUtil.getCurrentVarianteId(abrechnung);
        List<Variante> varianten = abrechnung.getVariante();
        ExportUtil exportUtil = new ExportUtil();
        if (!exportOptions.containsKey("vonVarianteInkl"))
        {
            // The default range covers all variants, from the first one with id 0 to the last one
            // with the current variant id. getFirst and getLast throw if the imported Abrechnung
            // has no variants.
            exportOptions.put("VARIANTE_VON", new SimpleObjectProperty<>(new VariantePaneLayoutController.VarianteWahl(varianten.getFirst(), 0)));
        }
        // The same property object goes to the sheet item and stays in the map under VARIANTE_VON,
        // where the import task reads it.
        propertySheet.getItems().add(exportUtil.new ExportItem("vonVarianteInkl", exportOptions.get("VARIANTE_VON"), projImport));
        if (!exportOptions.containsKey("bisVarianteInkl"))
        {
            exportOptions.put("VARIANTE_BIS", new SimpleObjectProperty<>(new VariantePaneLayoutController.VarianteWahl(varianten.getLast(), currId)));
        }
        propertySheet.getItems().add(exportUtil.new ExportItem("bisVarianteInkl", exportOptions.get("VARIANTE_BIS"), projImport));
        return propertySheet;
    }

    PropertySheet getAbrechnungPropertySheetFromTo(ExportUtil.ExportOptions exportOptions)
    {
        PropertySheet propertySheet = new PropertySheet();
        propertySheet.setModeSwitcherVisible(false);
        propertySheet.setSearchBoxVisible(false);

        // Default dates come from the open project's progress masses, not from the file being
        // imported.
        RangeDatePicker.DateRange dr = BaufortschrittUtil.getMinMaxRange(mainScene.getProject());
        ExportUtil exportUtil = new ExportUtil();
        if (!exportOptions.containsKey("vonDatumInkl"))
        {
            exportOptions.put("DATUM_VON", new SimpleObjectProperty<>(dr.getInitialDate()));
        }
        propertySheet.getItems().add(exportUtil.new ExportItem("vonDatumInkl", exportOptions.get("DATUM_VON")));
        if (!exportOptions.containsKey("bisDatumInkl"))
        {
            exportOptions.put("DATUM_BIS", new SimpleObjectProperty<>(dr.getEndDate()));
        }
        propertySheet.getItems().add(exportUtil.new ExportItem("bisDatumInkl", exportOptions.get("DATUM_BIS")));
        return propertySheet;
    }

    @FXML
    protected void handleImportVarianteAvax()
    {
        try
        {
            LOGGER.info("About to start importing Avax Variante");
            File f = FileChooserUtil.getFileChooserAVAXExport(mainScene.getProjectFile()).showOpenDialog(getOwner());
            if (f != null)
            {
                // The stream is closed once the project is unmarshalled. The task only works on
                // the in-memory projImport.
                try (InputStream is = new FileInputStream(f))
                {
                    Project projImport = ProjectSerDes.unmarshalProject(is);

                    ExportUtil.ExportOptions exportOptions = new ExportUtil.ExportOptions();
                    PropertySheet propertySheet = getVariantePropertySheetFromTo(exportOptions, projImport);

                    Optional<ButtonType> result = showExportDialog(propertySheet);
                    if (result.isPresent() && result.get().getButtonData() == ButtonBar.ButtonData.OK_DONE)
                    {
                        Task<Void> task = new Task<>()
                        {

                            @Override
                            protected Void call()
                            {
                                // The range is read when the task runs, after the dialog has
                                // closed, so the values edited in the sheet are the ones used.
                                VariantePaneLayoutController.VarianteWahl from = (VariantePaneLayoutController.VarianteWahl) ((ObjectProperty<?>) exportOptions.get("VARIANTE_VON")).getValue();
                                VariantePaneLayoutController.VarianteWahl to = (VariantePaneLayoutController.VarianteWahl) ((ObjectProperty<?>) exportOptions.get("VARIANTE_BIS")).getValue();
                                Map<LeistungPositionUtil.LeistungUID, List<MasseVariante>> varianten = VarianteUtil.getMassenFromTo(ProjectUtil.getAbrechnung(projImport), from.vId, to.vId);
                                // Only collecting the masses happens on this worker thread. The
                                // import itself changes the project and the UI, so it is handed
                                // back to the FX thread.
                                Platform.runLater(() -> handleImportVarianten(varianten));
                                return null;
                            }


                            @Override
                            protected void failed()
                            {
                                LOGGER.warning("handleImportVarianteAvax() failed with " + getException());
                                DialogUtil.showAlertDialog(getException(), getOwner());
                            }
                        };
                        // Daemon thread, so a running import does not keep the JVM alive after the
                        // application window is closed.
                        Thread th = new Thread(task);
                        th.setDaemon(true);
                        th.start();
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Covers choosing and reading the file, unmarshalling and the dialog. Errors thrown
            // inside the task reach failed() instead.
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    @FXML
    protected void handleImportAbrechnungAvax()
    {
        try
        {
            LOGGER.info("About to start importing Avax Abrechnung");
            File f = FileChooserUtil.getFileChooserAVAXExport(mainScene.getProjectFile()).showOpenDialog(getOwner());

            if (f != null)
            {
                try (InputStream is = new FileInputStream(f))
                {
                    Project projImport = ProjectSerDes.unmarshalProject(is);
                    ExportUtil.ExportOptions exportOptions = new ExportUtil.ExportOptions();
                    PropertySheet propertySheet = getAbrechnungPropertySheetFromTo(exportOptions);
                    Optional<ButtonType> result = showExportDialog(propertySheet);
                    if (result.isPresent() && result.get().getButtonData() == ButtonBar.ButtonData.OK_DONE)
                    {

                        Task<Void> task = new Task<>()
                        {

                            @Override
                            protected Void call()
                            {
                                LocalDate from = (LocalDate) ((ObjectProperty<?>) exportOptions.get("DATUM_VON")).getValue();
                                LocalDate to = (LocalDate) ((ObjectProperty<?>) exportOptions.get("DATUM_BIS")).getValue();
                                Map<LeistungPositionUtil.LeistungUID, List<MasseBaufortschritt>> abrechnungen = AbrechnungUtil.getMassenFromTo(ProjectUtil.getAbrechnung(projImport),
                                        from, to);
                                // from and to are passed along so the later import works on the
                                // same range that was used to collect the masses.
                                Platform.runLater(() -> handleImportAbrechnungen(abrechnungen, from, to));
                                return null;
                            }


                            @Override
                            protected void failed()
                            {
                                LOGGER.warning("handleImportAbrechnungAvax() failed with " + getException());
                                DialogUtil.showAlertDialog(getException(), getOwner());
                            }
                        };
                        Thread th = new Thread(task);
                        th.setDaemon(true);
                        th.start();
                    }
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    @FXML
    protected void handleImportRegielistenAvax()
    {
        try
        {
            LOGGER.info("About to start importing Avax Regielisten");
            File f = FileChooserUtil.getFileChooserAVAXExport(mainScene.getProjectFile()).showOpenDialog(getOwner());
            if (f != null)
            {
                try (InputStream is = new FileInputStream(f))
                {
                    Project projImport = ProjectSerDes.unmarshalProject(is);

                    Project.Abrechnung abrechnungToImport = ProjectUtil.getAbrechnung(projImport);
                    Project.Abrechnung abrechnung = ProjectUtil.getAbrechnung(mainScene.getProject());
                    // Each Regieliste is moved into the open project as is, not copied. It first
                    // gets a new random id, so it does not keep the id it had in the source file.
                    for (Regieliste rl : abrechnungToImport.getRegieliste())
                    {
                        RegielisteUtil.setRandomID(rl);
                        abrechnung.getRegieliste().add(rl);
                    }
                    // Deferred with runLater, so the accordion is rebuilt after this handler has
                    // returned.
                    Platform.runLater(this::handleAccordion);
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    @FXML
    protected void handleExportExcel()
    {
        try
        {
            LOGGER.info("About to export Excel");
            ExportUtil exportUtil = new ExportUtil();
            exportUtil.exportExcel(mainScene.getProject());
        }
        catch (Exception e)
        {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    @FXML
    protected void handleExportXMLPwe()
    {
        try
        {
            LOGGER.info("About to export XML pwe");
            // The save dialog is shown without an owner window.
            File f = FileChooserUtil.getFileChooserXML(mainScene.getProjectFile()).showSaveDialog(null);
            if (f != null)
            {
                try (FileOutputStream fos = new FileOutputStream(f))
                {
                    XMLPwe.exportLeistungen(mainScene.getProject(), fos);
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    @FXML
    protected void handleExportGaeb32()
    {
        try
        {
            LOGGER.info("About to export Gaeb 3.2");
            // Only X81 and X82 are offered, with X81 preselected. An empty result means the dialog
            // was cancelled and nothing is exported.
            List<GAEB32_TYP> choices = new ArrayList<>(Arrays.asList(GAEB32_TYP.X81, GAEB32_TYP.X82));
            ChoiceDialog<GAEB32_TYP> dialog = new ChoiceDialog<>(choices.getFirst(), choices);
            dialog.setTitle("Gaeb 3.2");
            dialog.setHeaderText("Gaeb 3.2");
            dialog.setContentText("Wähle Export Typ:");

            if (getOwner() != null)
            {
                dialog.initOwner(getOwner());
            }
            Optional<GAEB32_TYP> result = dialog.showAndWait();
            if (result.isPresent())
            {
                if (result.get() == GAEB32_TYP.X81)
                {
                    File f = FileChooserUtil.getFileChooserX81(mainScene.getProjectFile()).showSaveDialog(null);
                    if (f != null)
                    {
                        try (FileOutputStream fos = new FileOutputStream(f))
                        {
                            Gaeb32x81.exportLeistungen(mainScene.getProject(), fos);
                        }
                    }
                }
                else if (result.get() == GAEB32_TYP.X82)
                {
                    File f = FileChooserUtil.getFileChooserX82(mainScene.getProjectFile()).showSaveDialog(null);
                    if (f != null)
                    {
                        try (FileOutputStream fos = new FileOutputStream(f))
                        {
                            Gaeb32x82.exportLeistungen(mainScene.getProject(), fos);
                        }
                    }
                }
                else
                {
                    throw new RuntimeException("TODO " + result.get());
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    @FXML
    protected void handleExportOenorm()
    {
        try
        {
            LOGGER.info("About to export ÖNORM");
            // Every LV_TYPE is offered, with the first one preselected. The chosen type is passed
            // on to the export.
            List<OenormA2063.LV_TYPE> choices = new ArrayList<>(Arrays.asList(OenormA2063.LV_TYPE.values()));
            ChoiceDialog<OenormA2063.LV_TYPE> dialog = new ChoiceDialog<>(choices.getFirst(), choices);
            dialog.setTitle("ÖNORM LV Typ");
            dialog.setHeaderText("ÖNORM LV Typ");
            dialog.setContentText("Wähle Export LV-Typ:");

            if (getOwner() != null)
            {
                dialog.initOwner(getOwner());
            }

            Optional<OenormA2063.LV_TYPE> result = dialog.showAndWait();
            if (result.isPresent())
            {
                File f = FileChooserUtil.getFileChooserONLV(mainScene.getProjectFile()).showSaveDialog(null);
                if (f != null)
                {
                    try (FileOutputStream fos = new FileOutputStream(f))
                    {
                        OenormA2063.exportLeistungen(mainScene.getProject(), result.get(), fos);
                    }
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    /**
     * Shows the given node in a modal OK/Cancel dialog and blocks until it is closed.
     */
    private Optional<ButtonType> showExportDialog(Node node)
    {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(resourceBundleHelper.getResourceString("dlg.export.title"));
        dialog.setHeaderText(resourceBundleHelper.getResourceString("dlg.export.headerText"));
        // Callers check for OK_DONE, so Cancel or closing the window counts as not confirmed.
        ButtonType okButtonType = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(okButtonType, ButtonType.CANCEL);
        BorderPane borderPane = new BorderPane();
        borderPane.setCenter(node);
        dialog.getDialogPane().setContent(borderPane);

        if (getOwner() != null)
        {
            dialog.initOwner(getOwner());
        }
        return dialog.showAndWait();
    }

    @FXML
    protected void handleExportAbrechnungExcel()
    {
        try
        {
            LOGGER.info("About to export Excel Abrechnung");
            ExportUtil.ExportOptions exportOptions = new ExportUtil.ExportOptions();
            PropertySheet propertySheet = new PropertySheet();
            propertySheet.setModeSwitcherVisible(false);
            propertySheet.setSearchBoxVisible(false);

            RangeDatePicker.DateRange dr = BaufortschrittUtil.getMinMaxRange(mainScene.getProject());
            ExportUtil exportUtil = new ExportUtil();
            // Options are created fresh on each call, so the start date always begins at the first
            // date of the project's range.
            exportOptions.put("DATUM_VON", new SimpleObjectProperty<>(dr.getInitialDate()));
            propertySheet.getItems().add(exportUtil.new ExportItem("vonDatumInkl", exportOptions.get("DATUM_VON")));
            if (!exportOptions.containsKey("bisDatumInkl"))
            {
                exportOptions.put("DATUM_BIS", new SimpleObjectProperty<>(dr.getEndDate()));
            }
            propertySheet.getItems().add(exportUtil.new ExportItem("bisDatumInkl", exportOptions.get("DATUM_BIS")));

            Optional<ButtonType> result = showExportDialog(propertySheet);
            if (result.isPresent() && result.get().getButtonData() == ButtonBar.ButtonData.OK_DONE)
            {
                Task<Void> task = new Task<>()
                {
                    @Override
                    protected Void call() throws Exception
                    {
                        LocalDate from = (LocalDate) ((ObjectProperty<?>) exportOptions.get("DATUM_VON")).getValue();
                        LocalDate to = (LocalDate) ((ObjectProperty<?>) exportOptions.get("DATUM_BIS")).getValue();
                        String lang = "de";
                        Locale locale = LanguageResourceBundle.getLocalee();
                        // Only Locale.ITALY selects Italian forms. Every other locale gets German.
                        if (locale == Locale.ITALY)
                        {
                            lang = "it";
                        }
                        // Regular export for the chosen range, with the flag set to false.
                        FormsManager.exportAbrechnung(mainScene.getProject(), from, to, false, lang);
                        return null;
                    }

                    @Override
                    protected void failed()
                    {
                        LOGGER.warning("handleExportAbrechnungExcel() failed with " + getException());
                        DialogUtil.showAlertDialog(getException(), getOwner());
                    }
                };
                Thread th = new Thread(task);
                th.setDaemon(true);
                th.start();
            }
        }
        catch (Exception e)
        {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    @FXML
    protected void handleExportAbrechnungVorlageExcel()
    {
        try
        {
            LOGGER.info("About to export Abrechnung Vorlage Excel");
            Task<Void> task = new Task<>()
            {
                @Override
                protected Void call() throws Exception
                {
                    LocalDate now = LocalDate.now();
                    String lang = "de";
                    Locale locale = LanguageResourceBundle.getLocalee();
                    if (locale == Locale.ITALY)
                    {
                        lang = "it";
                    }
                    // Both dates are today, and the true flag selects the Vorlage export, so no
                    // range dialog is shown.
                    FormsManager.exportAbrechnung(mainScene.getProject(), now, now, true, lang);
                    return null;
                }

                @Override
                protected void failed()
                {
                    LOGGER.warning("handleExportAbrechnungVorlageExcel() failed with " + getException());
                    DialogUtil.showAlertDialog(getException(), getOwner());
                }
            };
            Thread th = new Thread(task);
            th.setDaemon(true);
            th.start();
        }
        catch (Exception e)
        {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    // EXPORT

    @FXML
    protected void handleExportAbrechnungAvax() {
        try {
            LOGGER.info("About to export Abrechnung Avax");
            ExportUtil.ExportOptions exportOptions = new ExportUtil.ExportOptions();
            PropertySheet propertySheet = new PropertySheet();
            propertySheet.setModeSwitcherVisible(false);
            propertySheet.setSearchBoxVisible(false);
            // This runs on the JavaFX application thread before any dialog is shown. If it throws,
            // the outer catch reports the error and no dialog appears.
            RangeDatePicker.DateRange dr = BaufortschrittUtil.getMinMaxRange(mainScene.getProject());
            // StartDatum
            ExportUtil exportUtil = new ExportUtil();
            // The default range spans the project's earliest and latest dates as reported by
            // BaufortschrittUtil. The same property object is put in exportOptions and given to
            // the sheet item, so both share one value.
            exportOptions.put("DATUM_VON", new SimpleObjectProperty<LocalDate>(dr.getInitialDate()));
            PropertySheet.Item item = exportUtil.new ExportItem("vonDatumInkl", exportOptions.get("DATUM_VON"));
            propertySheet.getItems().add(item);
            // EndDatum
            if (!exportOptions.containsKey("bisDatumInkl")) {
                exportOptions.put("DATUM_BIS", new SimpleObjectProperty<LocalDate>(dr.getEndDate()));
            }
            item = exportUtil.new ExportItem("bisDatumInkl", exportOptions.get("DATUM_BIS"));
            propertySheet.getItems().add(item);
            Optional<ButtonType> result = showExportDialog(propertySheet);
            // Only a button with OK_DONE data starts the export. Closing the dialog gives an empty
            // result, and cancelling gives other button data; both leave the method without doing
            // anything.
            if (result.isPresent() && result.get().getButtonData() == ButtonBar.ButtonData.OK_DONE) {
                // The export runs on a background thread so the UI stays responsive. JavaFX calls
                // failed() on the application thread, so showing a dialog there is allowed.
                Task<Void> task = new Task<Void>() {
                    @Override
                    protected Void call() {
                        // These values are read when the task runs, after the dialog has closed.
                        // They reflect the user's edits because the sheet items wrap the same
                        // property objects stored in exportOptions.
                        LocalDate from = (LocalDate) ((ObjectProperty<?>) exportOptions.get("DATUM_VON")).getValue();
                        LocalDate to = (LocalDate) ((ObjectProperty<?>) exportOptions.get("DATUM_BIS")).getValue();
                        ProjectUtil.exportAbrechnung(mainScene.getProject(), from, to, false,
                                MainLayoutController.this.getOwner());
                        return null;
                    }

                    @Override
                    protected void failed() {
                        LOGGER.warning("handleExportAbrechnungAvax() failed with " + getException());
                        DialogUtil.showAlertDialog(getException(), MainLayoutController.this.getOwner());
                    }
                };
                Thread th = new Thread(task);
                // A daemon thread does not keep the JVM alive, so closing the application does not
                // wait for an export that is still running.
                th.setDaemon(true);
                th.start();
            }
        } catch (Exception e) {
            // Only exceptions thrown while the dialog is built or shown end up here. Exceptions
            // thrown inside the task are reported through failed().
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, this.getOwner());
        }
    }

    @FXML
    protected void handleExportAbrechnungOenorm() {
        try {
            // The escape writes Ö while keeping the source in ASCII.
            LOGGER.info("About to export Abrechnung \u00d6Norm");
            ExportUtil.ExportOptions exportOptions = new ExportUtil.ExportOptions();
            PropertySheet propertySheet = new PropertySheet();
            propertySheet.setModeSwitcherVisible(false);
            propertySheet.setSearchBoxVisible(false);
            RangeDatePicker.DateRange dr = BaufortschrittUtil.getMinMaxRange(mainScene.getProject());
            // StartDatum
            ExportUtil exportUtil = new ExportUtil();
            exportOptions.put("DATUM_VON", new SimpleObjectProperty<LocalDate>(dr.getInitialDate()));
            PropertySheet.Item item = exportUtil.new ExportItem("vonDatumInkl", exportOptions.get("DATUM_VON"));
            propertySheet.getItems().add(item);
            // EndDatum
            if (!exportOptions.containsKey("bisDatumInkl")) {
                exportOptions.put("DATUM_BIS", new SimpleObjectProperty<LocalDate>(dr.getEndDate()));
            }
            item = exportUtil.new ExportItem("bisDatumInkl", exportOptions.get("DATUM_BIS"));
            propertySheet.getItems().add(item);
            Optional<ButtonType> result = showExportDialog(propertySheet);
            if (result.isPresent() && result.get().getButtonData() == ButtonBar.ButtonData.OK_DONE) {
                Task<Void> task = new Task<Void>() {
                    @Override
                    protected Void call() {
                        LocalDate from = (LocalDate) ((ObjectProperty<?>) exportOptions.get("DATUM_VON")).getValue();
                        LocalDate to = (LocalDate) ((ObjectProperty<?>) exportOptions.get("DATUM_BIS")).getValue();
                        // The chooser is created in the task thread. It is only shown later, on
                        // the application thread.
                        FileChooser fileChooser = FileChooserUtil.getFileChooserONRE(null);
                        // showSaveDialog must run on the JavaFX application thread, so it is
                        // handed to Platform.runLater. call() then returns right away, before the
                        // user has picked a file. Exceptions inside this block never reach
                        // failed(); the catch below reports them instead.
                        Platform.runLater(() -> {
                            try {
                                // The save dialog is shown without an owner window, so it is not
                                // modal to the main stage.
                                File f = fileChooser.showSaveDialog(null);
                                if (f != null) {
                                    // A missing file and its parent directories are created first.
                                    // An existing file is overwritten, because FileOutputStream
                                    // truncates it.
                                    if (!f.exists()) {
                                        if (f.getParentFile() != null) {
                                            f.getParentFile().mkdirs();
                                        }
                                        f.createNewFile();
                                    }
                                    // try-with-resources closes the stream even when the export
                                    // throws.
                                    try (OutputStream os = new FileOutputStream(f)) {
                                        OenormA2063.exportAbrechnungMengen(mainScene.getProject(), from, to, os);
                                    }
                                }
                            } catch (Exception e) {
                                DialogUtil.showAlertDialog(e, MainLayoutController.this.getOwner());
                            }
                        });
                        return null;
                    }

                    @Override
                    protected void failed() {
                        LOGGER.warning("handleExportAbrechnungOenorm() failed with " + getException());
                        DialogUtil.showAlertDialog(getException(), MainLayoutController.this.getOwner());
                    }
                };
                Thread th = new Thread(task);
                th.setDaemon(true);
                th.start();
            }
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, this.getOwner());
        }
    }

    @FXML
    protected void handleExportRegielistenAvax() {
        try {
            LOGGER.info("About to export Abrechnung Regielisten");
            ExportUtil.ExportOptions exportOptions = new ExportUtil.ExportOptions();
            PropertySheet propertySheet = new PropertySheet();
            // This editor factory provides the editor for the Regielisten item. The plain date
            // exports use the sheet's default editors.
            propertySheet.setPropertyEditorFactory(new ExportUtil.ExportPropertyEditorFactory());
            propertySheet.setModeSwitcherVisible(false);
            propertySheet.setSearchBoxVisible(false);
            // Regielisten
            ExportUtil exportUtil = new ExportUtil();
            ListProperty<RegielisteUtil.RegielisteWahl> regielisten = new SimpleListProperty<>(FXCollections.observableArrayList());
            ProjectCache projectCache = new ProjectCache(mainScene.getProject());
            // Entries are numbered from 1 in the order the project lists them.
            int cnt = 1;
            Project.Abrechnung abrechnung = ProjectUtil.getAbrechnung(mainScene.getProject());
            for (Regieliste rl : abrechnung.getRegieliste()) {
                regielisten.add(new RegielisteUtil.RegielisteWahl(rl, projectCache, cnt++, true));
            }
            // The property starts out holding an empty list. The task exports whatever list the
            // property holds once the dialog is closed with OK.
            exportOptions.put("REGIELISTEN", new SimpleObjectProperty<List<RegielisteUtil.RegielisteWahl>>(FXCollections.observableArrayList()));
            PropertySheet.Item item = exportUtil.new ExportItem("regielisten", exportOptions.get("REGIELISTEN"), mainScene.getProject());
            propertySheet.getItems().add(item);
            Optional<ButtonType> result = showExportDialog(propertySheet);
            if (result.isPresent() && result.get().getButtonData() == ButtonBar.ButtonData.OK_DONE) {
                Task<Void> task = new Task<Void>() {
                    @Override
                    protected Void call() {
                        // Regielisten
                        if (((ObjectProperty<?>) exportOptions.get("REGIELISTEN")).getValue() instanceof List<?>) {
                            @SuppressWarnings("unchecked")
                            List<RegielisteUtil.RegielisteWahl> list = (List<RegielisteUtil.RegielisteWahl>) ((ObjectProperty<?>) exportOptions.get("REGIELISTEN")).getValue();
                            if (!list.isEmpty()) {
                                List<String> regielistenIDs = new ArrayList<>();
                                for (RegielisteUtil.RegielisteWahl rlw : list) {
                                    // Only the IDs of the chosen entries are passed on, in the
                                    // order of the list.
                                    regielistenIDs.add(rlw.regieliste.getId());
                                }
                                ProjectUtil.exportRegielisten(mainScene.getProject(), regielistenIDs,
                                        MainLayoutController.this.getOwner());
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void failed() {
                        LOGGER.warning("handleExportRegielistenAvax() failed with " + getException());
                        DialogUtil.showAlertDialog(getException(), MainLayoutController.this.getOwner());
                    }
                };
                Thread th = new Thread(task);
                th.setDaemon(true);
                th.start();
            }
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, this.getOwner());
        }
    }

    @FXML
    protected void handleExportAbrechungAlsAusschreibungAvax() {
        try {
            LOGGER.info("About to export Abrechnung als Ausschreibung");
            // Unlike the other exports, this one shows no options dialog and starts at once.
            Task<Void> task = new Task<Void>() {
                @Override
                protected Void call() {
                    ProjectUtil.exportAbrechnungAlsAuschreibung(mainScene.getProject(), MainLayoutController.this.getOwner());
                    return null;
                }

                @Override
                protected void failed() {
                    LOGGER.warning("handleExportAbrechungAlsAusschreibungAvax() failed with " + getException());
                    DialogUtil.showAlertDialog(getException(), MainLayoutController.this.getOwner());
                }
            };
            Thread th = new Thread(task);
            th.setDaemon(true);
            th.start();
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, this.getOwner());
        }
    }

    @FXML
    protected void handleExportAbrechnungVorlageAvax() {
        try {
            LOGGER.info("About to export Vorlage AbrechnungAvax");
            PropertySheet propertySheet = new PropertySheet();
            propertySheet.setPropertyEditorFactory(new ExportUtil.ExportPropertyEditorFactory());
            propertySheet.setModeSwitcherVisible(false);
            propertySheet.setSearchBoxVisible(false);
            // Preisanalyse
            ExportUtil exportUtil = new ExportUtil();
            // Each flag defaults to Boolean.FALSE. The property is typed Object, so the task has
            // to check the type before unboxing.
            ObjectProperty<Object> bpPreisanalyse = new SimpleObjectProperty<Object>(Boolean.FALSE);
            PropertySheet.Item item = exportUtil.new ExportItem("preisanalyseEntfernen", bpPreisanalyse, mainScene.getProject());
            propertySheet.getItems().add(item);
            // Langtext
            ObjectProperty<Object> bpLangtext = new SimpleObjectProperty<Object>(Boolean.FALSE);
            item = exportUtil.new ExportItem("langtextEntfernen", bpLangtext, mainScene.getProject());
            propertySheet.getItems().add(item);
            // Zusatzinfo
            ObjectProperty<Object> bpZusatzinfo = new SimpleObjectProperty<Object>(Boolean.FALSE);
            item = exportUtil.new ExportItem("zusatzinfoEntfernen", bpZusatzinfo, mainScene.getProject());
            propertySheet.getItems().add(item);
            Optional<ButtonType> result = showExportDialog(propertySheet);
            if (result.isPresent() && result.get().getButtonData() == ButtonBar.ButtonData.OK_DONE) {
                Task<Void> task = new Task<Void>() {
                    @Override
                    protected Void call() {
                        LocalDate now = LocalDate.now();
                        // bpPreisanalyse
                        final boolean deletePreisanalyse =
                                bpPreisanalyse.get() != null && bpPreisanalyse.get() instanceof Boolean && (Boolean) bpPreisanalyse.get();
                        // LANGTEXT
                        final boolean deleteLangtext =
                                bpLangtext.get() != null && bpLangtext.get() instanceof Boolean && (Boolean) bpLangtext.get();
                        // ZUSATZINFO
                        final boolean deleteZusatzinfo =
                                bpZusatzinfo.get() != null && bpZusatzinfo.get() instanceof Boolean && (Boolean) bpZusatzinfo.get();
                        // The template export uses today as both the start and the end date. It
                        // passes true where handleExportAbrechnungAvax passes false.
                        ProjectUtil.exportAbrechnung(mainScene.getProject(), now, now, true, deletePreisanalyse, deleteLangtext,
                                deleteZusatzinfo, MainLayoutController.this.getOwner());
                        return null;
                    }

                    @Override
                    protected void failed() {
                        LOGGER.warning("handleExportAbrechnungVorlageAvax() failed with " + getException());
                        DialogUtil.showAlertDialog(getException(), MainLayoutController.this.getOwner());
                    }
                };
                Thread th = new Thread(task);
                th.setDaemon(true);
                th.start();
            }
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, this.getOwner());
        }
    }

    // IMPORT

    @FXML
    protected void handleImportAnlageC1() {
        try {
            LOGGER.info("About to start importing Anlage C1");
            switchToLeistungen(ImportTyp.ANLAGE_C1);
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, this.getOwner());
        }
    }

    @FXML
    protected void handleExportAnlageC1() {
        try {
            LOGGER.info("About to export Anlage C1");
            ExportUtil exportUtil = new ExportUtil();
            // This runs on the JavaFX application thread, not in a background task.
            exportUtil.exportAnlageC1(mainScene.getProject(), this.getOwner());
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, this.getOwner());
        }
    }

    // EXTRAS

    @FXML
    protected void handleReduceImageSizes() {
        try {
            LOGGER.info("About to reduce images");
            // The field is prefilled with 500000, which the user can accept or edit.
            TextInputDialog dialog = new TextInputDialog("500000");
            dialog.setTitle(resourceBundleHelper.getResourceString("dialog.bildgroesse"));
            dialog.setHeaderText(resourceBundleHelper.getResourceString("dialog.bildgroesse"));
            dialog.setContentText(resourceBundleHelper.getResourceString("dialog.bildgroesseMaximal") + ":");
            if (this.getOwner() != null) {
                dialog.initOwner(this.getOwner());
            }
            Optional<String> result = dialog.showAndWait();
            if (result.isPresent()) {
                String s = result.get().trim();
                // A non-numeric value, or one outside the int range, throws NumberFormatException.
                // The outer catch turns it into an alert. Zero and negative numbers are passed
                // through unchanged.
                int maxBytes = Integer.parseInt(s);
                LOGGER.info("Max Bytes: " + maxBytes);
                // Without a project, nothing is reduced and no information dialog is shown.
                if (mainScene.getProject() != null) {
                    // This runs on the JavaFX application thread, so the UI is blocked until every
                    // image has been processed.
                    int cnt = ImageUtil.reduceImage(mainScene.getProject(), maxBytes);
                    handleAccordion(true);
                    DialogUtil.showInformationDialog(resourceBundleHelper.getResourceString("dialog.bildgroesse"),
                            resourceBundleHelper.getResourceString("dialog.bildgroesse"),
                            cnt + " " + resourceBundleHelper.getResourceString("dialog.bildgroesseReduziert"), this.getOwner());
                }
            }
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, this.getOwner());
        }
    }

    @FXML
    protected void handleRemoveImages() {
        try {
            LOGGER.info("About to remove images");
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setHeaderText(resourceBundleHelper.getResourceString("dialog.bildloeschen"));
            alert.setContentText(resourceBundleHelper.getResourceString("dialog.bildloeschenFortfahren"));
            if (this.getOwner() != null) {
                alert.initOwner(this.getOwner());
            }
            Optional<ButtonType> result = alert.showAndWait();
            // Images are removed only after an explicit OK and only if a project is loaded. The
            // count is logged but not shown to the user.
            if (result.isPresent() && result.get() == ButtonType.OK && mainScene.getProject() != null) {
                int cnt = ImageUtil.removeAllImages(mainScene.getProject());
                handleAccordion(true);
                LOGGER.info("Remove " + cnt + " images");
            }
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, this.getOwner());
        }
    }

    @FXML
    protected void handleMiscellaneous() {
        try {
            LOGGER.info("About to handle Miscellaneous");
            MiscellaneousUtil miscUtil = new MiscellaneousUtil();
            miscUtil.showDialog(mainScene.getProject(), this.getOwner());
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, this.getOwner());
        }
    }
    
    @FXML
    protected void handleExtended() {
        try {
            LOGGER.info("About to handle Extended");
            TabPane tabPane = new TabPane();
            // Tabs cannot be closed, so both tools stay reachable for as long as the window is
            // open.
            tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
            // XML
            Tab tabXML = new Tab("XML");
            tabPane.getTabs().add(tabXML);
            Button buttonXML = new Button("XML to Clipboard");
            buttonXML.setOnAction(event -> {
                copyProjectToClipboard(event);
            });
            tabXML.setContent(buttonXML);
            // Massbuchpositionen
            Tab tabMassbuchPositionen = new Tab("Massbuch");
            tabPane.getTabs().add(tabMassbuchPositionen);
            VBox vBox = new VBox();
            tabMassbuchPositionen.setContent(vBox);
            // Preview
            Button buttonPreview = new Button("Check Massbuch Kollisionen");
            vBox.getChildren().add(buttonPreview);
            buttonPreview.setOnAction(event -> {
                reportMassbuchConflicts(event);
            });
            // Execute
            Button buttonExecute = new Button("Fix Massbuch Kollisionen");
            vBox.getChildren().add(buttonExecute);
            buttonExecute.setOnAction(event -> {
                fixMassbuchPositionsSilently(event);
            });
            StackPane secondaryLayout = new StackPane();
            secondaryLayout.getChildren().add(tabPane);
            // The window is 230 by 100 pixels.
            Scene secondScene = new Scene(secondaryLayout, 230, 100);
            // New window (Stage)
            Stage newWindow = new Stage();
            newWindow.setTitle("Extended Stage");
            newWindow.setScene(secondScene);
            // The window stays above the main window. Without an owner it opens at the platform's
            // default position.
            newWindow.setAlwaysOnTop(true);
            // Set position of second window, related to primary window.
            if (this.getOwner() != null) {
                // The window is placed 200 pixels right and 100 pixels down from the owner's
                // top-left corner.
                newWindow.setX(this.getOwner().getX() + 200);
                newWindow.setY(this.getOwner().getY() + 100);
            }
            newWindow.show();
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, this.getOwner());
        }
    }

    // DANGER ZONE
    
    @FXML
    protected void handleDangerEliminateAusschreibungEinheitspreis() {
        try {
            LOGGER.info("handleDangerEliminateAusschreibungEinheitspreis");
            Optional<ButtonType> result =
                    DialogUtil.showConfirmationDialog(resourceBundleHelper.getResourceString("dialog.loeschen"),
                            resourceBundleHelper.getResourceString("dialog.loeschenEinheitspreisAusschreibung"),
                            resourceBundleHelper.getResourceString("dialog.loeschenFortfahren"), this.getOwner());
            // The deletion runs only after an explicit OK. handleAccordion(true) follows only if
            // the deletion returns normally. If it throws, the catch shows the error instead.
            if (result.isPresent() && result.get() == ButtonType.OK) {
                ProjectUtil.doDeleteAusschreibungEinheitspreis(mainScene.getProject());
                handleAccordion(true);
            }
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, this.getOwner());
        }
    }

    @FXML
    protected void handleDangerEliminateAusschreibungMassenAll() {
        try {
            LOGGER.info("handleDangerEliminateAusschreibungMassenAll");
            Optional<ButtonType> result =
                    DialogUtil.showConfirmationDialog(resourceBundleHelper.getResourceString("dialog.loeschen"),
                            resourceBundleHelper.getResourceString("dialog.loeschenMassenAusschreibungAll"),
                            resourceBundleHelper.getResourceString("dialog.loeschenFortfahren"), this.getOwner());
            if (result.isPresent() && result.get() == ButtonType.OK) {
                ProjectUtil.doDeleteAusschreibungMassen(mainScene.getProject(), ProjectUtil.MASSEN_DELETE.ALL);
                handleAccordion(true);
            }
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, this.getOwner());
        }
    }

    @FXML
    protected void handleDangerEliminateAusschreibungMassen0() {
        try {
            LOGGER.info("handleDangerEliminateAusschreibungMassen0");
            Optional<ButtonType> result =
                    DialogUtil.showConfirmationDialog(resourceBundleHelper.getResourceString("dialog.loeschen"),
                            resourceBundleHelper.getResourceString("dialog.loeschenMassenAusschreibung0"),
                            resourceBundleHelper.getResourceString("dialog.loeschenFortfahren"), this.getOwner());
            if (result.isPresent() && result.get() == ButtonType.OK) {
                // The flow is the same as for ALL, but MENGE_0 is passed as the deletion mode.
                ProjectUtil.doDeleteAusschreibungMassen(mainScene.getProject(), ProjectUtil.MASSEN_DELETE.MENGE_0);
                handleAccordion(true);
            }
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, this.getOwner());
        }
    }
    // danger zone
    @FXML
    protected void handleDangerEliminateAusschreibungMassenNull() {
        try {
            LOGGER.info("handleDangerEliminateAusschreibungMassenNull");
            Optional<ButtonType> result = DialogUtil.showConfirmationDialog(
                    resourceBundleHelper.getResourceString("dialog.loeschen"),
                    resourceBundleHelper.getResourceString("dialog.loeschenMassenAusschreibungNull"),
                    resourceBundleHelper.getResourceString("dialog.loeschenFortfahren"),
                    getOwner());

            // The project is changed only when the dialog returns OK. Closing the dialog gives an
            // empty Optional and any other button fails the comparison, so both leave the project
            // as it was and skip the refresh.
            if (result.isPresent() && result.get() == ButtonType.OK) {
                ProjectUtil.doDeleteAusschreibungMassen(mainScene.getProject(), ProjectUtil.MASSEN_DELETE.MENGE_NULL);
                handleAccordion(true);
            }
        } catch (Exception e) {
            // Every handler catches all exceptions, logs the message at warning level and shows
            // the exception in an alert owned by this window, so a failed action is reported
            // instead of escaping into the FXML event handling.
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    @FXML
    protected void handleDangerEliminateAusschreibungMassenZwischensumme() {
        try {
            LOGGER.info("handleDangerEliminateAusschreibungMassenZwischensumme");
            Optional<ButtonType> result = DialogUtil.showConfirmationDialog(
                    resourceBundleHelper.getResourceString("dialog.loeschen"),
                    resourceBundleHelper.getResourceString("dialog.loeschenMassenAusschreibungZwischensumme"),
                    resourceBundleHelper.getResourceString("dialog.loeschenFortfahren"),
                    getOwner());

            if (result.isPresent() && result.get() == ButtonType.OK) {
                // Same deletion as the handler above, but with the ZWISCHENSUMME mode instead of
                // MENGE_NULL. Which Massen each mode removes is decided inside ProjectUtil.
                ProjectUtil.doDeleteAusschreibungMassen(mainScene.getProject(), ProjectUtil.MASSEN_DELETE.ZWISCHENSUMME);
                handleAccordion(true);
            }
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    @FXML
    protected void handleDangerEliminateMassenReferenzen() {
        try {
            LOGGER.info("handleDangerEliminateMassenReferenzen");
            Optional<ButtonType> result = DialogUtil.showConfirmationDialog(
                    resourceBundleHelper.getResourceString("dialog.loeschen"),
                    resourceBundleHelper.getResourceString("dialog.loeschenMassenReferenzen"),
                    resourceBundleHelper.getResourceString("dialog.loeschenFortfahren"),
                    getOwner());

            if (result.isPresent() && result.get() == ButtonType.OK) {
                ProjectUtil.doRemoveMassenReferenzen(mainScene.getProject());
                handleAccordion(true);
            }
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    /**
     * Runs in two passes: the first call builds the list of description updates for the dialog,
     * and the second, made only after the user answers YES, applies them except for the ones the
     * user unticked.
     */
    @FXML
    protected void handleDangerAlignMassenReferenzenDescriptions() {
        try {
            LOGGER.info("handleDangerAlignMassenReferenzenDescriptions");
            // This is the only danger handler that checks for a missing project. Without one it
            // returns silently, with no dialog and no refresh.
            if (mainScene.getProject() != null) {
                // A null exclusion set is passed here, so the returned list holds every update
                // found, and that list is what the user sees in the dialog.
                List<RichtpreisUtil.AlignUpdate> alignUpdates = RichtpreisUtil.alignDescriptionMassenReferenzen(mainScene.getProject(), null);
                AlignUpdates aus = handleAlign(alignUpdates, getOwner());
                // This dialog is confirmed with YES, not OK like the deletion dialogs, so a change
                // of button types in handleAlign must keep this test in step.
                if (aus.buttonType.isPresent() && aus.buttonType.get() == ButtonType.YES) {
                    Set<RichtpreisUtil.AlignUpdate> doNotChangeFor = new HashSet<>();
                    // do not change the apply status set by the user
                    for (AbstractPaneLayoutController.ConsistencyProperty cp : aus.listIssues) {
                        // Only entries whose apply flag is cleared and whose apply value is an
                        // AlignUpdate are collected. Entries still ticked, and entries holding any
                        // other value, are not excluded from the second pass.
                        if (!cp.applyProperty().get() && cp.getApplyValue() instanceof RichtpreisUtil.AlignUpdate au) {
                            LOGGER.info("Do not change for " + au.kodex);
                            doNotChangeFor.add(au);
                        }
                    }
                    // Second call with the exclusion set. If the user unticked every entry, every
                    // update is in the set and nothing should change. Matching against the set
                    // relies on AlignUpdate equality.
                    RichtpreisUtil.alignDescriptionMassenReferenzen(mainScene.getProject(), doNotChangeFor);
                    handleAccordion(true);
                }
            }
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    @FXML
    protected void handleDangerEliminateAusschreibungSOA() {
        try {
            LOGGER.info("handleDangerEliminateAusschreibungSOA");
            Optional<ButtonType> result = DialogUtil.showConfirmationDialog(
                    resourceBundleHelper.getResourceString("dialog.loeschen"),
                    resourceBundleHelper.getResourceString("dialog.loeschenSOAAusschreibung"),
                    resourceBundleHelper.getResourceString("dialog.loeschenFortfahren"),
                    getOwner());

            if (result.isPresent() && result.get() == ButtonType.OK) {
                ProjectUtil.doDeleteAusschreibungSOA(mainScene.getProject());
                handleAccordion(true);
            }
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    @FXML
    protected void handleDangerEliminateAusschreibungProjektkosten() {
        try {
            LOGGER.info("handleDangerEliminateAusschreibungProjektkosten");
            // Unlike most deletion dialogs, null is passed instead of a message text here, so the
            // dialog shows only its title and the continue question.
            Optional<ButtonType> result = DialogUtil.showConfirmationDialog(
                    resourceBundleHelper.getResourceString("dialog.loeschen"),
                    null,
                    resourceBundleHelper.getResourceString("dialog.loeschenFortfahren"),
                    getOwner());

            if (result.isPresent() && result.get() == ButtonType.OK) {
                ProjectUtil.doDeleteAusschreibungProjektkosten(mainScene.getProject());
                handleAccordion(true);
            }
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    @FXML
    protected void handleDangerAusschreibungMergeNodes() {
        try {
            LOGGER.info("handleDangerAusschreibungMergeNodes");
            // Title is null here; the menu label doubles as the dialog message. The same holds for
            // the Abrechnung dialog below.
            Optional<ButtonType> result = DialogUtil.showConfirmationDialog(
                    null,
                    resourceBundleHelper.getResourceString("menu.dangerAusschreibungMergeNodes"),
                    resourceBundleHelper.getResourceString("dialog.loeschenFortfahren"),
                    getOwner());

            if (result.isPresent() && result.get() == ButtonType.OK) {
                Project proj = mainScene.getProject();
                // Leaf nodes are merged within one list at a time: first the project's own
                // Leistung, then each Bauteil's Leistung separately. Nodes are never merged across
                // Bauteile or between a Bauteil and the project level. Only exact matches are
                // merged.
                LeistungPositionUtil.mergeLeafNodes(proj.getLeistung(), LeistungPositionUtil.EqualityType.EXACT_MATCH);
                for (Bauteil bt : proj.getBauteil()) {
                    LeistungPositionUtil.mergeLeafNodes(bt.getLeistung(), LeistungPositionUtil.EqualityType.EXACT_MATCH);
                }
                handleAccordion(true);
            }
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    @FXML
    protected void handleDangerEliminateAusschreibung() {
        try {
            LOGGER.info("handleDangerEliminateAusschreibung");
            Optional<ButtonType> result = DialogUtil.showConfirmationDialog(
                    resourceBundleHelper.getResourceString("dialog.loeschen"),
                    resourceBundleHelper.getResourceString("dialog.loeschenAusschreibung"),
                    resourceBundleHelper.getResourceString("dialog.loeschenFortfahren"),
                    getOwner());

            if (result.isPresent() && result.get() == ButtonType.OK) {
                ProjectUtil.doDeleteAusschreibung(mainScene.getProject());
                handleAccordion(true);
            }
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    @FXML
    protected void handleDangerEliminateAngebot() {
        try {
            LOGGER.info("handleDangerEliminateAngebot");
            Optional<ButtonType> result = DialogUtil.showConfirmationDialog(
                    resourceBundleHelper.getResourceString("dialog.loeschen"),
                    resourceBundleHelper.getResourceString("dialog.loeschenAngebote"),
                    resourceBundleHelper.getResourceString("dialog.loeschenFortfahren"),
                    getOwner());

            if (result.isPresent() && result.get() == ButtonType.OK) {
                ProjectUtil.doDeleteAngebot(mainScene.getProject());
                handleAccordion(true);
            }
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    @FXML
    protected void handleDangerEliminateAbrechnungVariante() {
        try {
            LOGGER.info("handleDangerEliminateAbrechnungVariante");
            Optional<ButtonType> result = DialogUtil.showConfirmationDialog(
                    resourceBundleHelper.getResourceString("dialog.loeschen"),
                    resourceBundleHelper.getResourceString("dialog.loeschenAbrechnung"),
                    resourceBundleHelper.getResourceString("dialog.loeschenFortfahren"),
                    getOwner());

            if (result.isPresent() && result.get() == ButtonType.OK) {
                ProjectUtil.doDeleteAbrechnungVariante(mainScene.getProject());
                handleAccordion(true);
            }
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    @FXML
    protected void handleDangerAbrechnungAnAusschreibungUndVariante() {
        try {
            LOGGER.info("handleDangerAbrechnungAnAusschreibungUndVariante");
            Optional<ButtonType> result = DialogUtil.showConfirmationDialog(
                    null,
                    resourceBundleHelper.getResourceString("menu.dangerAbrechnungMassen"),
                    resourceBundleHelper.getResourceString("dialog.loeschenFortfahren"),
                    getOwner());

            if (result.isPresent() && result.get() == ButtonType.OK) {
                // A new ProjectCache is built from the current project on every run, so the update
                // always sees the project as it stands at the moment of confirmation. This action
                // has no deletion title but uses the same OK confirmation.
                MassbuchUtil.updateMassbuchWithAllExpectedMassen(new ProjectCache(mainScene.getProject()));
                handleAccordion(true);
            }
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    @FXML
    protected void handleDangerEliminatePreisanalysen() {
        try {
            LOGGER.info("handleDangerEliminatePreisanalysen");
            Optional<ButtonType> result = DialogUtil.showConfirmationDialog(
                    resourceBundleHelper.getResourceString("dialog.loeschen"),
                    resourceBundleHelper.getResourceString("dialog.loeschenPreisanalysen"),
                    resourceBundleHelper.getResourceString("dialog.loeschenFortfahren"),
                    getOwner());

            if (result.isPresent() && result.get() == ButtonType.OK) {
                ProjectUtil.doDeletePreisanalyse(mainScene.getProject());
                handleAccordion(true);
            }
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    @FXML
    protected void handleDangerEliminateEinheitspreisBerechnung() {
        try {
            LOGGER.info("handleDangerEliminateEinheitspreisBerechnung");
            Optional<ButtonType> result = DialogUtil.showConfirmationDialog(
                    resourceBundleHelper.getResourceString("dialog.loeschen"),
                    null,
                    resourceBundleHelper.getResourceString("dialog.loeschenFortfahren"),
                    getOwner());

            if (result.isPresent() && result.get() == ButtonType.OK) {
                ProjectUtil.doDeleteEinheitspreisBerechnung(mainScene.getProject());
                handleAccordion(true);
            }
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    @FXML
    protected void handleDangerEliminateLangtexte() {
        try {
            LOGGER.info("handleDangerEliminateLangtexte");
            Optional<ButtonType> result = DialogUtil.showConfirmationDialog(
                    resourceBundleHelper.getResourceString("dialog.loeschen"),
                    resourceBundleHelper.getResourceString("dialog.loeschenLangtexte"),
                    resourceBundleHelper.getResourceString("dialog.loeschenFortfahren"),
                    getOwner());

            if (result.isPresent() && result.get() == ButtonType.OK) {
                ProjectUtil.doDeleteLangtext(mainScene.getProject());
                handleAccordion(true);
            }
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    @FXML
    protected void handleDangerEliminateZusatzinfos() {
        try {
            LOGGER.info("handleDangerEliminateZusatzinfos");
            Optional<ButtonType> result = DialogUtil.showConfirmationDialog(
                    resourceBundleHelper.getResourceString("dialog.loeschen"),
                    resourceBundleHelper.getResourceString("dialog.loeschenZusatzinfos"),
                    resourceBundleHelper.getResourceString("dialog.loeschenFortfahren"),
                    getOwner());

            if (result.isPresent() && result.get() == ButtonType.OK) {
                ProjectUtil.doDeleteZusatzinfo(mainScene.getProject());
                handleAccordion(true);
            }
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    @FXML
    protected void handleDangerEliminateZusatzvermerk() {
        try {
            LOGGER.info("handleDangerEliminateZusatzvermerk");
            Optional<ButtonType> result = DialogUtil.showConfirmationDialog(
                    resourceBundleHelper.getResourceString("dialog.loeschen"),
                    resourceBundleHelper.getResourceString("dialog.loeschenZusatzvermerk"),
                    resourceBundleHelper.getResourceString("dialog.loeschenFortfahren"),
                    getOwner());

            if (result.isPresent() && result.get() == ButtonType.OK) {
                ProjectUtil.doDeleteZusatzvermerk(mainScene.getProject());
                handleAccordion(true);
            }
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    @FXML
    protected void handleRichtpreisNeu() {
        try {
            handleRPVEditor(null, false,null);
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    @FXML
    protected void handleMenuContacts() {
        // This handler has no catch block, so an exception thrown by ContactUtil is not shown in
        // an alert dialog the way it is for the other handlers.
        ContactUtil.showContacts(null, getOwner());
    }

    /**
     * Result of the alignment dialog. It holds the button the user chose (empty if the dialog was
     * closed) and the shown issues, whose apply flags the user may have cleared before confirming.
     */
    public record AlignUpdates (Optional<ButtonType> buttonType, ObservableList<AbstractPaneLayoutController.ConsistencyProperty> listIssues) {}

    /**
     * Builds and shows the alignment dialog and blocks until the user closes it. Updates of type
     * NOT_FOUND go to a read-only second tab. All other updates become rows with an apply
     * checkbox, and each row carries its AlignUpdate as apply value. Callers read the unchecked
     * rows back from the returned list to build the set of updates to skip. A null owner leaves
     * the dialog unowned.
     */
    public static AlignUpdates handleAlign(List<RichtpreisUtil.AlignUpdate> alignUpdates, Window owner) {
        ResourceBundle resources = ResourceBundle.getBundle("eu/beltelix/myava/MainLayout");
        ResourceBundleHelper resourceBundleHelper = new ResourceBundleHelper(resources);

        TableView<AbstractPaneLayoutController.ConsistencyProperty> tableIssues = new TableView<>();
        // The table must be editable, or the CheckBoxTableCell in the apply column cannot toggle
        // the flag.
        tableIssues.setEditable(true);
        tableIssues.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        ObservableList<TableColumn<AbstractPaneLayoutController.ConsistencyProperty, ?>> colsIssues = tableIssues.getColumns();
        TableColumn<AbstractPaneLayoutController.ConsistencyProperty, Boolean> applyCol = new TableColumn<>(resourceBundleHelper.getResourceString("table.column.anwenden"));
        applyCol.setCellValueFactory(cellData -> cellData.getValue().applyProperty());
        applyCol.setCellFactory(column -> new CheckBoxTableCell<>());
        applyCol.setPrefWidth(50);
        applyCol.setEditable(true);
        colsIssues.add(applyCol);
        TableColumn<AbstractPaneLayoutController.ConsistencyProperty, String> typCol = new TableColumn<>(resourceBundleHelper.getResourceString("table.column.unterschiedTyp"));
        typCol.setCellValueFactory(cellData -> cellData.getValue().typeProperty());
        typCol.setPrefWidth(180);
        colsIssues.add(typCol);
        TableColumn<AbstractPaneLayoutController.ConsistencyProperty, String> kodexCol = new TableColumn<>(resourceBundleHelper.getResourceString("table.column.kodex"));
        kodexCol.setCellValueFactory(cellData -> cellData.getValue().kodexProperty());
        kodexCol.setPrefWidth(80);
        colsIssues.add(kodexCol);
        TableColumn<AbstractPaneLayoutController.ConsistencyProperty, String> value1Col = new TableColumn<>(resourceBundleHelper.getResourceString("table.column.wertJetzt"));
        value1Col.setCellValueFactory(cellData -> cellData.getValue().value1Property());
        value1Col.setPrefWidth(230);
        colsIssues.add(value1Col);
        TableColumn<AbstractPaneLayoutController.ConsistencyProperty, String> value2Col = new TableColumn<>(resourceBundleHelper.getResourceString("table.column.wertNeu"));
        value2Col.setCellValueFactory(cellData -> cellData.getValue().value2Property());
        value2Col.setPrefWidth(230);
        colsIssues.add(value2Col);
        TableColumn<AbstractPaneLayoutController.ConsistencyProperty, String> hintCol = new TableColumn<>(resourceBundleHelper.getResourceString("table.column.hinweis"));
        hintCol.setCellValueFactory(cellData -> cellData.getValue().hintProperty());
        hintCol.setPrefWidth(100);
        colsIssues.add(hintCol);

        // row context menu switching the apply flag of all selected rows
        tableIssues.setRowFactory(table -> {
            TableRow<AbstractPaneLayoutController.ConsistencyProperty> row = new TableRow<>();
            MenuItem miApply = new MenuItem(resourceBundleHelper.getResourceString("lbl.auswahlAlle"));
            miApply.setOnAction(event -> tableIssues.getSelectionModel().getSelectedItems()
                    .forEach(cp -> cp.applyProperty().set(true)));
            MenuItem miSkip = new MenuItem(resourceBundleHelper.getResourceString("lbl.auswahlKeine"));
            miSkip.setOnAction(event -> tableIssues.getSelectionModel().getSelectedItems()
                    .forEach(cp -> cp.applyProperty().set(false)));
            row.setContextMenu(new ContextMenu(miApply, miSkip));
            return row;
        });

        TableView<AbstractPaneLayoutController.ConsistencyProperty> tableNotFound = new TableView<>();
        ObservableList<TableColumn<AbstractPaneLayoutController.ConsistencyProperty, ?>> colsNotFound = tableNotFound.getColumns();
        TableColumn<AbstractPaneLayoutController.ConsistencyProperty, String> kodexCol1 = new TableColumn<>(resourceBundleHelper.getResourceString("table.column.kodex"));
        kodexCol1.setCellValueFactory(cellData -> cellData.getValue().kodexProperty());
        kodexCol1.setPrefWidth(180);
        colsNotFound.add(kodexCol1);
        TableColumn<AbstractPaneLayoutController.ConsistencyProperty, String> hintCol1 = new TableColumn<>(resourceBundleHelper.getResourceString("table.column.hinweis"));
        hintCol1.setCellValueFactory(cellData -> cellData.getValue().hintProperty());
        hintCol1.setPrefWidth(230);
        colsNotFound.add(hintCol1);

        List<AbstractPaneLayoutController.ConsistencyProperty> listIssues = new ArrayList<>();
        List<AbstractPaneLayoutController.ConsistencyProperty> listNotFound = new ArrayList<>();
        for (RichtpreisUtil.AlignUpdate au : alignUpdates) {
            if (au.type == RichtpreisUtil.AlignUpdateType.NOT_FOUND) {
                // Missing data becomes "" here, unlike the issue branch below, which keeps null.
                // That lets the hint be joined without null checks.
                String d1 = au.getData1() == null ? "" : au.getData1().toString();
                String d2 = au.getData2() == null ? "" : au.getData2().toString();
                // Both parts are trimmed and joined with ", " only when both are non-blank. For
                // example, " A " and "B" give "A, B", "" and "B" give "B", and two blanks give "".
                String hint = d1.trim().isEmpty() ? "" : d1.trim();
                if (!d2.trim().isEmpty()) {
                    if (!hint.isEmpty()) hint += ", ";
                    hint += d2.trim();
                }
                listNotFound.add(new AbstractPaneLayoutController.ConsistencyProperty(RichtpreisUtil.AlignUpdateType.getLocaleText(au.type), au.kodex,
                        null, null, hint));
            } else {
                String d1 = au.getData1() == null ? null : au.getData1().toString();
                String d2 = au.getData2() == null ? null : au.getData2().toString();
                AbstractPaneLayoutController.ConsistencyProperty cp = new AbstractPaneLayoutController.ConsistencyProperty(RichtpreisUtil.AlignUpdateType.getLocaleText(au.type), au.kodex,
                        d1, d2, au.info);
                // The AlignUpdate is attached to the row so the caller can map an unchecked
                // checkbox back to the exact update to leave out.
                cp.setApplyValue(au);
                listIssues.add(cp);
            }
        }
        tableIssues.setItems(FXCollections.observableArrayList(listIssues));
        tableNotFound.setItems(FXCollections.observableArrayList(listNotFound));

        TableFilter2<AbstractPaneLayoutController.ConsistencyProperty> tfIssues = new TableFilter2<>(tableIssues, false);
        TableFilter2<AbstractPaneLayoutController.ConsistencyProperty> tfNotFound = new TableFilter2<>(tableNotFound, false);
        Alert alert;
        // With no issues there is nothing to confirm, so only OK is offered. Callers act only on
        // YES, so this path never applies changes, even when NOT_FOUND entries are listed.
        if (listIssues.isEmpty()) {
            alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle(resourceBundleHelper.getResourceString("dialog.angleichen.title"));
            alert.setHeaderText(resourceBundleHelper.getResourceString("dialog.angleichen.keineAnpassungen"));
            alert.getButtonTypes().setAll(ButtonType.OK);
        } else {
            alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle(resourceBundleHelper.getResourceString("dialog.angleichen.title"));
            alert.setHeaderText(resourceBundleHelper.getResourceString("dialog.angleichen.folgendeAngleichungen"));
            alert.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO);
        }
        alert.setResizable(true);
        alert.getDialogPane().setPrefSize(880, 600);
        // The tab pane is added only if at least one list has entries, and each tab only if its
        // list is non-empty. With both lists empty, the dialog shows just the header text.
        if (!(listIssues.isEmpty() && listNotFound.isEmpty())) {
            TabPane tabPane = new TabPane();
            tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
            if (!listIssues.isEmpty()) {
                Tab tabChanges = new Tab(resourceBundleHelper.getResourceString("dialog.angleichen.angleichungen"));
                tabPane.getTabs().add(tabChanges);
                Button bExcel = new Button("Excel");
                bExcel.setGraphic(new FontIcon("mdi2m-microsoft-excel"));
                bExcel.setOnAction(event -> tfIssues.exportAsXLS(owner, resourceBundleHelper.getResourceString("dialog.angleichen.angleichungen")));
                MenuButton menuButton = new MenuButton(resourceBundleHelper.getResourceString("lbl.auswahl"));
                menuButton.setTooltip(new Tooltip(resourceBundleHelper.getResourceString("lbl.auswahl")));
                menuButton.setGraphic(new FontAwesomeIconView(FontAwesomeIcon.CHECK_SQUARE_ALT));
                MenuItem miAll = new MenuItem(resourceBundleHelper.getResourceString("lbl.auswahlAlle"));
                miAll.setOnAction(event -> tfIssues.selectAll(true));
                MenuItem miNone = new MenuItem(resourceBundleHelper.getResourceString("lbl.auswahlKeine"));
                miNone.setOnAction(event -> tfIssues.selectAll(false));
                menuButton.getItems().addAll(miAll, miNone);
                Region regionSep = new Region();
                regionSep.setMinWidth(30);
                regionSep.setMinHeight(12);
                BorderPane bp = new BorderPane();
                bp.setTop(new ToolBar(bExcel, regionSep, menuButton));
                bp.setCenter(tableIssues);
                tabChanges.setContent(bp);
            }
            if (!listNotFound.isEmpty()) {
                Tab tabNotFound = new Tab(resourceBundleHelper.getResourceString("dialog.angleichen.nichtGefunden"));
                tabPane.getTabs().add(tabNotFound);
                Button bExcel = new Button("Excel");
                bExcel.setGraphic(new FontIcon("mdi2m-microsoft-excel"));
                bExcel.setOnAction(event -> tfNotFound.exportAsXLS(owner, resourceBundleHelper.getResourceString("dialog.angleichen.nichtGefunden")));
                BorderPane bp = new BorderPane();
                bp.setTop(new ToolBar(bExcel));
                bp.setCenter(tableNotFound);
                tabNotFound.setContent(bp);
            }
            alert.getDialogPane().setContent(tabPane);
        }

        if (owner != null) {
            alert.initOwner(owner);
        }
        // The items list holds the same ConsistencyProperty objects the checkboxes edited, so
        // their apply flags reflect the user's final choice after the dialog closes.
        return new AlignUpdates(alert.showAndWait(), tableIssues.getItems());
    }

    /**
     * Explains the 2023 to 2024 recoding before it runs. The Italian text is used only when the
     * locale is Locale.ITALY, and every other locale gets the German text. The warning is placed
     * above the info text so it is seen first.
     */
    public static void showUmkodierungDialog(Window owner) {
        String title, headerText, contentTextInfo, contentTextWarning;

        if (LanguageResourceBundle.getLocalee() == Locale.ITALY) {
            title = "Ricodifica dei codici dell'elenco prezzi 2023 nei codici dell'elenco prezzi 2024";
            headerText = title;

            contentTextInfo = "Tutti gli articoli degli EP 2023 sono elencati nella colonna \"Codice - Codice 2023\". Nella colonna \"Codice - Codice 2024\" si trova il codice corrispondente del Prezzario 2024 (la voce 01.01.01.01A.01 del Prezzario 2024 corrisponde, ad esempio, alla voce 01.01.01.01 del EP 2023). In alcuni casi, con l'accorpamento degli EP edile e non edile, diverse voci degli EP 2023 sono state accorporate in un'unica voce del Prezzario (esempio: le voci 01.01.01.02 e 51.01.01.02 del EP 2023 corrispondono entrambe al codice 01.01.01.01A.02 del Prezzario 2024. In questo caso, il codice 01.01.01.01A.02 è indicato nella colonna \"Codice - Codice 2024\" per entrambe le voci). Se nella colonna \"Codice - Codice 2024\" compare la dicitura \"#gelöscht/cancellato#\" nella riga di una voce del EP 2023, la voce corrispondente è stata eliminata dal Prezzario 2024 (cioè non è stata accorpata o ricodificata). Le note introduttive corrispondenti nel EP 2023 al capitolo 00 e 50 per l'anno 2024 sono state riscritte e pubblicate in un PDF separato.";
            contentTextWarning = "Vengono ricodificati solo i codici. Gli aggiornamenti (ad es. descrizioni, prezzi unitari, ecc.) devono essere effettuati in aggiunta!";
        } else {
            title = "Umkodierung der Kodexe des Richtpreisverzeichnisses 2023 in die Kodexe des Richtpreisverzeichnisses 2024";
            headerText = title;

            contentTextInfo = "In der Spalte \"Kodex - Codice 2023\" sind alle Positionen des RPV 2023 aufgelistet. In der Spalte \"Kodex - Codice 2024\" findet man den Entsprechenden Kodex im RPV 2024 (die Position 01.01.01.01A.01 aus dem RPV 2024 entspricht z.B. der Position 01.01.01.01 aus dem RPV 2023). In einigen Fällen sind durch die Zusammenlegung der RPV für Hoch- und Tiefbau mehrere Positionen aus dem RPV 2023 im RPV zu einer einzigen Position zusammengefügt worden (Beispiel: die Positionen 01.01.01.02 und 51.01.01.02 aus dem RPV 2023 entsprechen im RPV  2024 beide dem Kodex 01.01.01.01A.02. In diesem Fall ist in der Spalte \"Kodex - Codice 2024\" bei beiden Positionen der selbe Kodex 01.01.01.01A.02 angegeben). Wenn in der Spalte \"Kodex - Codice 2024\" in der Zeile einer Position aus dem RPV 2023 \"#gelöscht/cancellato#\" aufscheint wurde die entsprechende Position aus dem RPV 2024 entfernt (also nicht zusammengelegt oder umkodiert). Die Einleitenden Hinweise aus dem RPV 2023 die den Kapiteln 00 und 50 entsprachen, wurden für das Jahr 2024 neu verfasst und in einem separaten PDF veröffentlicht.";
            contentTextWarning = "Es werden lediglich die Kodexe umkodiert. Angleichungen (z.B., Beschreibungen, Einheitspreis etc) müssen danach zusätzlich durchgeführt werden!";
        }

        Label lInfo = new Label(contentTextInfo);
        lInfo.setWrapText(true);
        lInfo.setGraphic(new FontAwesomeIconView(FontAwesomeIcon.INFO_CIRCLE));
        Label lWarning = new Label(contentTextWarning);
        lWarning.setWrapText(true);
        lWarning.setGraphic(new FontAwesomeIconView(FontAwesomeIcon.WARNING));

        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(headerText);

        // The blank label serves as a spacer line between the warning and the info text.
        VBox vBox = new VBox(lWarning, new Label(" "), lInfo);
        vBox.setPrefWidth(400);

        alert.getDialogPane().setContent(vBox);
        alert.initOwner(owner);
        alert.showAndWait();
    }

    @FXML
    protected void handleConvertBZ_2023_2024() {
        try {
            LOGGER.info("About to convert LV 2023 to 2024");
            showUmkodierungDialog(getOwner());
            List<RichtpreisUtil.AlignUpdate> alignUpdates = RichtpreisUtil.convertProject2023_2024(mainScene.getProject(), null);
            AlignUpdates aus = MainLayoutController.handleAlign(alignUpdates, getOwner());
            if (aus.buttonType.isPresent() && aus.buttonType.get() == ButtonType.YES) {
                // Only rows whose checkbox is cleared and whose apply value is an AlignUpdate end
                // up here. NOT_FOUND entries never have a row in the issues list, so they never
                // appear in this set.
                Set<RichtpreisUtil.AlignUpdate> doNotChangeFor = new HashSet<>();
                for (AbstractPaneLayoutController.ConsistencyProperty cp : aus.listIssues) {
                    if (!cp.applyProperty().get()) {
                        if (cp.getApplyValue() instanceof RichtpreisUtil.AlignUpdate au) {
                            LOGGER.info("Do not change for " + au.kodex);
                            doNotChangeFor.add(au);
                        }
                    }
                }
                // Recoding should only change codes, so the project total must be the same before
                // and after. compareTo ignores scale, so 10.0 and 10.00 count as equal. A mismatch
                // is only reported, and the recoded project stays as it is.
                BigDecimal bdSumBefore = new ProjectCache(mainScene.getProject()).getSumAllMergedSorted();
                RichtpreisUtil.convertProject2023_2024(mainScene.getProject(), doNotChangeFor);
                BigDecimal bdSumAfter = new ProjectCache(mainScene.getProject()).getSumAllMergedSorted();
                if (bdSumBefore.compareTo(bdSumAfter) != 0) {
                    DialogUtil.showAlertDialog(new Exception("Projekt Summe vor (" + bdSumBefore + ") und nach (" + bdSumAfter + ") der Umwandlung stimmen nicht überein. Kontaktieren Sie den myAVA Support mit der avax Datei!"), getOwner());
                }
                // Runs only after changes were applied, and not when the user answered NO.
                handleAccordion(true);
            }
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }


    /**
     * Aligns the open project to the price list at url. The list is loaded before the project
     * check, so a load failure is reported even with no project open. Without a project, nothing
     * further happens.
     */
    protected void handleAlignRPV(URL url) {
        try {
            LOGGER.info("About to align RPV " + url);
            RichtpreisVerzeichnis rpv = RichtpreisUtil.loadRichtpreisReadOnly(url);
            LOGGER.info("Load RPV: " + rpv);
            if (mainScene.getProject() != null) {
                // The null set here yields the list of updates to show. The project is aligned
                // with the user's skip set only after confirmation below.
                List<RichtpreisUtil.AlignUpdate> alignUpdates = RichtpreisUtil.alignProject(mainScene.getProject(), rpv.getRichtpreis(), null);
                // This is checked on the project as it is now, and the same flag decides whether
                // the mass reference step runs after confirmation.
                boolean hasMR = ProjectUtil.hasMassenReferenz(mainScene.getProject(), null);
                if (hasMR) {
                    // mass reference updates are computed on a copy that is already aligned to the RPV
                    Project projCopy = ProjectSerDes.deepCopyJAXB(mainScene.getProject());
                    RichtpreisUtil.alignProject(projCopy, rpv.getRichtpreis(), new HashSet<>());
                    List<RichtpreisUtil.AlignUpdate> alignUpdatesMR = RichtpreisUtil.alignDescriptionMassenReferenzen(projCopy, null);
                    // Mass reference updates are shown in the same dialog, so one set of unchecked
                    // rows controls both kinds.
                    alignUpdates.addAll(alignUpdatesMR);
                }
                MainLayoutController.AlignUpdates aus = MainLayoutController.handleAlign(alignUpdates, getOwner());
                if (aus.buttonType.isPresent() && aus.buttonType.get() == ButtonType.YES) {
                    Set<RichtpreisUtil.AlignUpdate> doNotChangeFor = new HashSet<>();
                    for (AbstractPaneLayoutController.ConsistencyProperty cp : aus.listIssues) {
                        if (!cp.applyProperty().get()) {
                            if (cp.getApplyValue() instanceof RichtpreisUtil.AlignUpdate au) {
                                LOGGER.info("Do not change for " + au.kodex);
                                doNotChangeFor.add(au);
                            }
                        }
                    }
                    // The order matters. Positions are aligned first and mass references second,
                    // matching how the preview was computed on the copy. Both calls get the same
                    // skip set.
                    RichtpreisUtil.alignProject(mainScene.getProject(), rpv.getRichtpreis(), doNotChangeFor);
                    if (hasMR) {
                        RichtpreisUtil.alignDescriptionMassenReferenzen(mainScene.getProject(), doNotChangeFor);
                    }
                    handleAccordion(true);
                }
            }
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

  /**
   * Two dialogs run in order: a selection of which price analyses to include, then a review of the
   * proposed updates. Nothing is applied unless the first returns OK and the second YES.
   */
  @FXML
  protected void handleConvertPreisanalysenBZ_2023_2024() {
    try {
      LOGGER.info("About to convert Preisanalysen 2023 to 2024");
      if (this.mainScene.getProject() != null) {
        // Shown before the selection dialog, on every run that has a project.
        MainLayoutController.showUmkodierungDialog(this.getOwner());
        Project proj = this.mainScene.getProject();
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        PropertySheet propertySheet = new PropertySheet();
        propertySheet.setModeSwitcherVisible(false);
        propertySheet.setSearchBoxVisible(false);
        ExportUtil exportUtil = new ExportUtil();
        ExportUtil.ExportOptions exportOptions = new ExportUtil.ExportOptions();
        // Defaults: only the Ausschreibung option starts selected.
        exportOptions.put("PREISANALYSE_AUSWAHL_AUSSCHREIBUNG", new SimpleObjectProperty(Boolean.TRUE));
        // The item gets the very property stored under the key, so the values read after the
        // dialog come from that object.
        propertySheet.getItems().add(exportUtil.new ExportItem("preisanalyseAuswahlAusschreibung",
            exportOptions.get("PREISANALYSE_AUSWAHL_AUSSCHREIBUNG")));
        exportOptions.put("PREISANALYSE_AUSWAHL_ANGEBOTE", new SimpleObjectProperty(Boolean.FALSE));
        propertySheet.getItems().add(exportUtil.new ExportItem("preisanalyseAuswahlAngebote",
            exportOptions.get("PREISANALYSE_AUSWAHL_ANGEBOTE")));
        BorderPane bp = new BorderPane();
        bp.setCenter(propertySheet);
        String headerText;
        // The Italian header is used only for Locale.ITALY; every other locale gets the German
        // text.
        if (LanguageResourceBundle.getLocalee() == Locale.ITALY) {
          headerText = "Aggiornare analisi prezzo per";
        } else {
          headerText = "Preisanalysen angleichen bei";
        }
        alert.setHeaderText(headerText);
        alert.getDialogPane().setContent(bp);
        if (this.getOwner() != null)
          alert.initOwner(this.getOwner());
        Optional<ButtonType> result = alert.showAndWait();
        // Cancelling or closing the dialog leaves the Optional empty or not OK, so the project is
        // left as is.
        if (result.isPresent() && result.get() == ButtonType.OK) {
          Boolean forAusschreibung = (Boolean) exportOptions.get("PREISANALYSE_AUSWAHL_AUSSCHREIBUNG").getValue();
          Boolean forAngebote = (Boolean) exportOptions.get("PREISANALYSE_AUSWAHL_ANGEBOTE").getValue();
          // First pass with a null exclusion set; its returned list is what the user reviews in
          // handleAlign.
          List<RichtpreisUtil.AlignUpdate> alignUpdates = RichtpreisUtil.convertPreisanalyse2023_2024(proj, null,
              forAusschreibung, forAngebote);
          AlignUpdates aus = handleAlign(alignUpdates, this.getOwner());
          if (aus.buttonType().isPresent() && aus.buttonType().get() == ButtonType.YES) {
            Set<RichtpreisUtil.AlignUpdate> doNotChangeFor = new HashSet<>();
            for (AbstractPaneLayoutController.ConsistencyProperty cp : aus.listIssues()) {
              // Only rows whose apply flag is cleared and whose apply value is an AlignUpdate are
              // excluded; rows with other apply values are ignored.
              if (!cp.applyProperty().get() && cp.getApplyValue() instanceof RichtpreisUtil.AlignUpdate au) {
                LOGGER.info("Do not change for " + au.kodex);
                doNotChangeFor.add(au);
              }
            }
            // Second pass with the same options but skipping the rejected updates. An empty set
            // means every listed update is kept.
            RichtpreisUtil.convertPreisanalyse2023_2024(proj, doNotChangeFor, forAusschreibung, forAngebote);
            // Runs only after the second pass.
            this.handleAccordion(true);
          }
        }
      }
    } catch (Exception e) {
      LOGGER.warning(e.getMessage());
      DialogUtil.showAlertDialog(e, this.getOwner());
    }
  }

  /**
   * Same two-pass flow as the 2023/2024 conversion, but the updates are taken from the price
   * directory at url, not from a fixed conversion.
   */
  protected void handleAlignPA(URL url) {
    try {
      LOGGER.info("About to align Preisanalysen " + url);
      // Loaded before the project check, so a bad url fails even when no project is open.
      RichtpreisVerzeichnis rpv = RichtpreisUtil.loadRichtpreisReadOnly(url);
      LOGGER.info("Load RPV: " + rpv);
      if (this.mainScene.getProject() != null) {
        Project proj = this.mainScene.getProject();
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        PropertySheet propertySheet = new PropertySheet();
        propertySheet.setModeSwitcherVisible(false);
        propertySheet.setSearchBoxVisible(false);
        ExportUtil exportUtil = new ExportUtil();
        ExportUtil.ExportOptions exportOptions = new ExportUtil.ExportOptions();
        exportOptions.put("PREISANALYSE_AUSWAHL_AUSSCHREIBUNG", new SimpleObjectProperty(Boolean.TRUE));
        propertySheet.getItems().add(exportUtil.new ExportItem("preisanalyseAuswahlAusschreibung",
            exportOptions.get("PREISANALYSE_AUSWAHL_AUSSCHREIBUNG")));
        exportOptions.put("PREISANALYSE_AUSWAHL_ANGEBOTE", new SimpleObjectProperty(Boolean.FALSE));
        propertySheet.getItems().add(exportUtil.new ExportItem("preisanalyseAuswahlAngebote",
            exportOptions.get("PREISANALYSE_AUSWAHL_ANGEBOTE")));
        // Variante and Abrechnung start unselected.
        exportOptions.put("PREISANALYSE_AUSWAHL_VARIANTE", new SimpleObjectProperty(Boolean.FALSE));
        propertySheet.getItems().add(exportUtil.new ExportItem("preisanalyseAuswahlVariante",
            exportOptions.get("PREISANALYSE_AUSWAHL_VARIANTE")));
        exportOptions.put("PREISANALYSE_AUSWAHL_ABRECHNUNG",
            new SimpleObjectProperty(Boolean.FALSE));
        propertySheet.getItems().add(exportUtil.new ExportItem("preisanalyseAuswahlAbrechnung",
            exportOptions.get("PREISANALYSE_AUSWAHL_ABRECHNUNG")));
        BorderPane bp = new BorderPane();
        bp.setCenter(propertySheet);
        String headerText;
        if (LanguageResourceBundle.getLocalee() == Locale.ITALY) {
          headerText = "Aggiornare analisi prezzo per";
        } else {
          headerText = "Preisanalysen angleichen bei";
        }
        alert.setHeaderText(headerText);
        alert.getDialogPane().setContent(bp);
        if (this.getOwner() != null) {
          alert.initOwner(this.getOwner());
        }
        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
          Boolean forAusschreibung = (Boolean) exportOptions.get("PREISANALYSE_AUSWAHL_AUSSCHREIBUNG").getValue();
          Boolean forAngebote = (Boolean) exportOptions.get("PREISANALYSE_AUSWAHL_ANGEBOTE").getValue();
          Boolean forVariante = (Boolean) exportOptions.get("PREISANALYSE_AUSWAHL_VARIANTE").getValue();
          Boolean forAbrechnung = (Boolean) exportOptions.get("PREISANALYSE_AUSWAHL_ABRECHNUNG").getValue();
          // First pass with a null exclusion set, giving the proposed updates for review.
          List<RichtpreisUtil.AlignUpdate> alignUpdates = RichtpreisUtil.alignPALeistungen(proj, rpv, null,
              forAusschreibung, forAngebote);
          AlignUpdates aus = handleAlign(alignUpdates, this.getOwner());
          if (aus.buttonType().isPresent() && aus.buttonType().get() == ButtonType.YES) {
            Set<RichtpreisUtil.AlignUpdate> doNotChangeFor = new HashSet<>();
            for (AbstractPaneLayoutController.ConsistencyProperty cp : aus.listIssues()) {
              if (!cp.applyProperty().get() && cp.getApplyValue() instanceof RichtpreisUtil.AlignUpdate au) {
                LOGGER.info("Do not change for " + au.kodex);
                doNotChangeFor.add(au);
              }
            }
            // Same rpv and options as the first pass, so the exclusion set refers to updates from
            // the same proposal.
            RichtpreisUtil.alignPALeistungen(proj, rpv, doNotChangeFor, forAusschreibung, forAngebote);
            this.handleAccordion(true);
          }
        }
      }
    } catch (Exception e) {
      LOGGER.warning(e.getMessage());
      DialogUtil.showAlertDialog(e, this.getOwner());
    }
  }

  /**
   * Same flow as handleAlignPA, run against the Marktpreis Erhebungen in the directory at url.
   */
  protected void handleAlignPreiserhebungen(URL url) {
    try {
      LOGGER.info("About to align Marktpreis Erhebungen " + url);
      RichtpreisVerzeichnis rpv = RichtpreisUtil.loadRichtpreisReadOnly(url);
      LOGGER.info("Load RPV: " + rpv);
      if (this.mainScene.getProject() != null) {
        Project proj = this.mainScene.getProject();
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        PropertySheet propertySheet = new PropertySheet();
        propertySheet.setModeSwitcherVisible(false);
        propertySheet.setSearchBoxVisible(false);
        ExportUtil exportUtil = new ExportUtil();
        ExportUtil.ExportOptions exportOptions = new ExportUtil.ExportOptions();
        exportOptions.put("PREISANALYSE_AUSWAHL_AUSSCHREIBUNG", new SimpleObjectProperty(Boolean.TRUE));
        propertySheet.getItems().add(exportUtil.new ExportItem("preisanalyseAuswahlAusschreibung",
            exportOptions.get("PREISANALYSE_AUSWAHL_AUSSCHREIBUNG")));
        exportOptions.put("PREISANALYSE_AUSWAHL_ANGEBOTE", new SimpleObjectProperty(Boolean.FALSE));
        propertySheet.getItems().add(exportUtil.new ExportItem("preisanalyseAuswahlAngebote",
            exportOptions.get("PREISANALYSE_AUSWAHL_ANGEBOTE")));
        exportOptions.put("PREISANALYSE_AUSWAHL_VARIANTE", new SimpleObjectProperty(Boolean.FALSE));
        propertySheet.getItems().add(exportUtil.new ExportItem("preisanalyseAuswahlVariante",
            exportOptions.get("PREISANALYSE_AUSWAHL_VARIANTE")));
        exportOptions.put("PREISANALYSE_AUSWAHL_ABRECHNUNG",
            new SimpleObjectProperty(Boolean.FALSE));
        propertySheet.getItems().add(exportUtil.new ExportItem("preisanalyseAuswahlAbrechnung",
            exportOptions.get("PREISANALYSE_AUSWAHL_ABRECHNUNG")));
        BorderPane bp = new BorderPane();
        bp.setCenter(propertySheet);
        String headerText;
        if (LanguageResourceBundle.getLocalee() == Locale.ITALY) {
          headerText = "Aggiornare analisi prezzo per";
        } else {
          headerText = "Preisanalysen angleichen bei";
        }
        alert.setHeaderText(headerText);
        alert.getDialogPane().setContent(bp);
        if (this.getOwner() != null) {
          alert.initOwner(this.getOwner());
        }
        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
          Boolean forAusschreibung = (Boolean) exportOptions.get("PREISANALYSE_AUSWAHL_AUSSCHREIBUNG").getValue();
          Boolean forAngebote = (Boolean) exportOptions.get("PREISANALYSE_AUSWAHL_ANGEBOTE").getValue();
          Boolean forVariante = (Boolean) exportOptions.get("PREISANALYSE_AUSWAHL_VARIANTE").getValue();
          Boolean forAbrechnung = (Boolean) exportOptions.get("PREISANALYSE_AUSWAHL_ABRECHNUNG").getValue();
          // First pass with a null exclusion set; the second pass below repeats it without the
          // rejected updates.
          List<RichtpreisUtil.AlignUpdate> alignUpdates = RichtpreisUtil.alignPreiserhebungenLeistungen(proj, rpv,
              null, forAusschreibung, forAngebote);
          AlignUpdates aus = handleAlign(alignUpdates, this.getOwner());
          if (aus.buttonType().isPresent() && aus.buttonType().get() == ButtonType.YES) {
            Set<RichtpreisUtil.AlignUpdate> doNotChangeFor = new HashSet<>();
            for (AbstractPaneLayoutController.ConsistencyProperty cp : aus.listIssues()) {
              if (!cp.applyProperty().get() && cp.getApplyValue() instanceof RichtpreisUtil.AlignUpdate au) {
                LOGGER.info("Do not change for " + au.kodex);
                doNotChangeFor.add(au);
              }
            }
            RichtpreisUtil.alignPreiserhebungenLeistungen(proj, rpv, doNotChangeFor, forAusschreibung, forAngebote);
            this.handleAccordion(true);
          }
        }
      }
    } catch (Exception e) {
      LOGGER.warning(e.getMessage());
      DialogUtil.showAlertDialog(e, this.getOwner());
    }
  }

  /**
   * Passes null for the two trailing arguments of the full overload.
   */
  protected void handleRPVEditor(URL url, boolean readOnly, String rpvHint) {
    this.handleRPVEditor(url, readOnly, rpvHint, null, null);
  }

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
				RichtpreiseLayout3Controller rpvLayoutController = fxmlLoader.getController();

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
				RPVEditorLayoutController layoutController = fxmlLoader.getController();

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
							if (favorites.contains(additionalRPV.name().replaceAll("_", " "))) {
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
							if (!favorites.contains(additionalRPV.name().replaceAll("_", " "))) {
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
				onWebViewChanged(tabInfo, info, observable, oldValue, newValue));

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
			loadRpvTab(resourceBundle, additionalRPV, tab, event);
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
					moveTabToFavorites(tabPaneOthers, tab, resourceBundle, additionalRPV, favorite, tabPaneFavorites, event);
				});
			}
			if (favorite == true) {
				MenuItem move = new MenuItem(
						LanguageResourceBundle.getLocalee() == Locale.ITALY ? "Rimuovere come preferito" : "Als Favorit entfernen");
				move.setMnemonicParsing(false);
				move.setGraphic(new FontAwesomeIconView(FontAwesomeIcon.MINUS_CIRCLE));
				contextMenu.getItems().add(move);
				move.setOnAction((event) -> {
					moveTabToOthers(tabPaneFavorites, tab, resourceBundle, additionalRPV, favorite, tabPaneOthers, event);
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
				closeDocumentationStage(wv, event);
			});

		} catch (Exception ex) {
			LOGGER.warning(ex.getMessage());
			DialogUtil.showAlertDialog(ex, getOwner());
		}
	}

    /**
     * Row model of the info table. Name and value are held as string properties so the cell value
     * factories can bind to them.
     */
    public static class AboutProperty
    {
        private final SimpleStringProperty name;
        private final SimpleStringProperty value;

        private AboutProperty()
        {
            // Both properties start with null values.
            this(null, null);
        }

        private AboutProperty(String name, String value)
        {
            this.name = new SimpleStringProperty(name);
            this.value = new SimpleStringProperty(value);
        }

        public StringProperty getNameProperty()
        {
            return name;
        }

        public StringProperty getValueProperty()
        {
            return value;
        }
    }

    /**
     * Shows the keyboard shortcut help in its own window, in Italian or German depending on the
     * current locale.
     */
    @FXML
    protected void handleTastaturkurzbefehleMenuAction()
    {
        try
        {
            LOGGER.info("Load Tastaturkurzbefehle");

            WebView wv = new WebView();
            WebEngine webEngine = wv.getEngine();

            Locale locale = LanguageResourceBundle.getLocalee();

            // Locales are compared by reference, so only the Locale.ITALY constant itself selects
            // the Italian page. Every other locale falls through to German.
            if (locale == Locale.ITALY)
            {
                // The page loads only when both the documentation root and the page are present.
                // Otherwise the window still opens, but empty.
                if ((Resources.HELP_DOCUMENTATION_IT != null) && (Resources.HELP_TASTATURKURZBEFEHLE_IT != null))
                {
                    webEngine.load(Resources.HELP_TASTATURKURZBEFEHLE_IT.toExternalForm());
                }
            }
            else
            {
                if ((Resources.HELP_DOCUMENTATION_DE != null) && (Resources.HELP_TASTATURKURZBEFEHLE_DE != null))
                {
                    webEngine.load(Resources.HELP_TASTATURKURZBEFEHLE_DE.toExternalForm());
                }
            }

            StackPane root = new StackPane();
            root.getChildren().add(wv);
            Scene scene = new Scene(root, 1024, 700);
            Stage stage = new Stage();
            stage.setTitle("myAVA " + resourceBundleHelper.getResourceString("menu.tastaturkurzbefehle") + " - Copyright © Sample Software");
            stage.setScene(scene);
            if (Resources.IMAGE_MYAVA_ICO != null)
            {
                // openStream may throw IOException, which ends in the catch below and is shown as
                // an error dialog.
                stage.getIcons().add(new Image(Resources.IMAGE_MYAVA_ICO.openStream()));
            }
            // initOwner is only allowed before the stage is shown, so it must stay ahead of
            // show().
            if (getOwner() != null)
            {
                stage.initOwner(getOwner());
            }
            stage.show();
            stage.setOnCloseRequest(event -> closeShortcutsStage(wv, event));
        }
        catch (Exception e)
        {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    /**
     * Builds the tips page as HTML in memory from the tips of the general pane, then shows it.
     * This window gets no owner.
     */
    @FXML
    protected void handleTipsAndTricksMenuAction()
    {
        try
        {
            LOGGER.info("Load tips and tricks");

            WebView wv = new WebView();
            WebEngine webEngine = wv.getEngine();

            StringBuilder sb = new StringBuilder();
            sb.append("<html>");
            sb.append("<head>");
            sb.append("<title>").append("myAVA - ").append(resourceBundleHelper.getResourceString("menu.tipsAndTricks")).append("</title>");
            // The stylesheet comes from the network; without a connection the page renders
            // unstyled.
            sb.append(
                    "<link rel=\"stylesheet\" href=\"https://stackpath.bootstrapcdn.com/bootstrap/4.3.1/css/bootstrap.min.css\" />");
            sb.append("</head>");
            sb.append("<body>");
            sb.append("<div id=\"wrapper\">");
            sb.append("<div class=\"container\">");
            sb.append("<h4>").append(resourceBundleHelper.getResourceString("menu.tipsAndTricks")).append("</h4>");
            sb.append("<ul>");

            // Both bundles must be found, or getBundle throws and the catch reports it.
            ResourceBundle resourceBundleAllgemein = ResourceBundle.getBundle("eu/beltelix/myava/allgemein/AllgemeinPaneLayout");
            ResourceBundle resourceBundleAbstract = ResourceBundle.getBundle("eu/beltelix/myava/AbstractPaneLayout");
            CombinedResourceBundle combinedResourceBundle = new CombinedResourceBundle(Arrays.asList(resourceBundleAllgemein, resourceBundleAbstract));

            // The FXML must be loaded before getController() returns its controller. The layout is
            // built only to read its tips, and %key references in it resolve against both bundles
            // combined.
            FXMLLoader fxmlLoader = new FXMLLoader(
                    Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/allgemein/AllgemeinPaneLayout.fxml"),
                    combinedResourceBundle);
            fxmlLoader.load();
            AllgemeinPaneLayoutController layoutController = fxmlLoader.getController();

            // Each tip is inserted into the page as raw markup, without escaping.
            for (String tat : layoutController.getAllTips())
            {
                sb.append("<li>");
                sb.append(tat);
                sb.append("</li>");
            }

            sb.append("</ul>");
            sb.append("</div>");
            sb.append("</div>");
            sb.append("</body>");
            sb.append("</html>");

            // load content instead of URL
            webEngine.loadContent(sb.toString());

            StackPane root = new StackPane();
            root.getChildren().add(wv);
            Scene scene = new Scene(root, 1024, 600);
            Stage stage = new Stage();
            stage.setTitle("myAVA " + resourceBundleHelper.getResourceString("menu.tipsAndTricks") + " - Copyright © Sample Software");
            stage.setScene(scene);
            if (Resources.IMAGE_MYAVA_ICO != null)
            {
                stage.getIcons().add(new Image(Resources.IMAGE_MYAVA_ICO.openStream()));
            }
            stage.show();
            stage.setOnCloseRequest(event -> closeTipsStage(wv, event));
        }
        catch (Exception e)
        {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    /**
     * Shows the online FAQ in a web view, in Italian or German depending on the locale.
     */
    @FXML
    protected void handleFAQMenuAction()
    {
        try
        {
            LOGGER.info("Load FAQ");

            WebView wv = new WebView();
            WebEngine webEngine = wv.getEngine();

            Locale locale = LanguageResourceBundle.getLocalee();

            // The same reference comparison as in the shortcut help applies here.
            if (locale == Locale.ITALY)
            {
                webEngine.load("http://www.vendor.example/it/faq.html");
            }
            // Default in deutscher Sprache
            else
            {
                webEngine.load("http://www.vendor.example/de/faq.html");
            }

            StackPane root = new StackPane();
            root.getChildren().add(wv);
            Scene scene = new Scene(root, 1024, 600);
            Stage stage = new Stage();
            stage.setTitle("myAVA FAQ");
            stage.setScene(scene);
            if (Resources.IMAGE_MYAVA_ICO != null)
            {
                stage.getIcons().add(new Image(Resources.IMAGE_MYAVA_ICO.openStream()));
            }
            if (getOwner() != null)
            {
                stage.initOwner(getOwner());
            }
            stage.show();
            stage.setOnCloseRequest(event -> closeFaqStage(wv, event));
        }
        catch (Exception e)
        {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    /**
     * Asks for confirmation, then opens the system mail client with a prefilled, localized support
     * ticket.
     */
    @FXML
    protected void handleSupportTicketMenuAction()
    {
        try
        {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle(resourceBundleHelper.getResourceString("menu.supportTicket"));
            alert.setHeaderText(resourceBundleHelper.getResourceString("menu.supportTicketErstellen"));
            if (getOwner() != null)
            {
                alert.initOwner(getOwner());
            }
            Optional<ButtonType> result = alert.showAndWait();
            // Only OK continues; Cancel or closing the dialog leaves without any mail.
            if (result.isPresent() && (result.get() == ButtonType.OK))
            {
                // This stays false when there is no desktop support or no mail action, and then
                // the fallback dialog with the support address is shown.
                boolean mailSupported = false;
                if (Desktop.isDesktopSupported())
                {
                    Desktop desktop = Desktop.getDesktop();
                    if (desktop.isSupported(Desktop.Action.MAIL))
                    {
                        mailSupported = true;
                        String sSubject = "Support-Ticket";

                        Locale locale = LanguageResourceBundle.getLocalee();

                        StringBuilder sbBody = new StringBuilder();

                        if (locale == Locale.ITALY)
                        {
                            sbBody.append("Descrizione del problema: prego compilare");
                        }
                        else
                        {
                            sbBody.append("Beschreibung des Problems: bitte ausfüllen");
                        }
                        sbBody.append("\n");
                        sbBody.append("\n");

                        if (locale == Locale.ITALY)
                        {
                            sbBody.append("Sistema operativo: ").append(System.getProperty("os.name"));
                        }
                        else
                        {
                            sbBody.append("Betriebssystem: ").append(System.getProperty("os.name"));
                        }
                        sbBody.append("\n");
                        // This version text is kept identical to the version row in the info
                        // dialog.
                        sbBody.append("myAVA Version: 2025.10.27");
                        sbBody.append("\n");
                        sbBody.append("myAVA License Holder: ").append(LicenseRuntime.getLicenseUsername());
                        sbBody.append("\n");

                        if (locale == Locale.ITALY)
                        {
                            sbBody.append("Come possiamo contattarvi: Telefono  +39 XXX XXX, email , ...");
                        }
                        else
                        {
                            sbBody.append("Wie können wir Sie kontaktieren: Telefon +39 XXX XXX, email , ...");
                        }
                        sbBody.append("\n");
                        sbBody.append("\n");

                        if (locale == Locale.ITALY)
                        {
                            sbBody.append("Si prega di allegare screenshot o file avax per aiutarvi a capire il problema.");
                        }
                        else
                        {
                            sbBody.append("Bitte hängen Sie auch Screenshots bzw. avax Dateien an die helfen das Problem nachzuvollziehen.");
                        }
                        sbBody.append("\n");

                        // line breaks and whitespace encoded for the mailto URI
                        String sBody = sbBody.toString();
                        // Newlines must become %0A before the whitespace pass, since \s also
                        // matches line breaks and would turn them into %20. For example,
                        // "Problem:\n\nOS" becomes "Problem:%0A%0AOS", and a run of spaces like
                        // "Telefon  +39" collapses to a single "Telefon%20+39".
                        sBody = sBody.replaceAll("\\r\\n|\\r|\\n", "%0A");
                        sBody = sBody.replaceAll("\\s+", "%20");

                        // The subject is put into the URI unencoded, so it must stay free of
                        // spaces and other characters that need escaping in a mailto URI.
                        URI mailto = new URI("mailto:support@vendor.example?subject=" + sSubject + "&body=" + sBody);
                        desktop.mail(mailto);
                    }
                }
                if (!mailSupported)
                {
                    DialogUtil.showAlertDialog(new Exception("No Email Action supported. Please write email to support@vendor.example!"), getOwner());
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, "No Email Action supported. Please write email to support@vendor.example!", getOwner());
        }
    }

    @FXML
    protected void handleTelefonSupportMenuAction()
    {
        try
        {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setHeaderText(resourceBundleHelper.getResourceString("menu.telefonSupport") + "\n" + "+39 0000 000000");
            if (getOwner() != null)
            {
                alert.initOwner(getOwner());
            }
            alert.showAndWait();
        }
        catch (Exception e)
        {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    /**
     * Opens a prefilled promo code request in the mail client without asking first.
     */
    @FXML
    protected void handlePromoCodeMenuAction()
    {
        try
        {
            boolean mailSupported = false;
            if (Desktop.isDesktopSupported())
            {
                Desktop desktop = Desktop.getDesktop();
                if (desktop.isSupported(Desktop.Action.MAIL))
                {
                    mailSupported = true;
                    String sSubject = "myAVA-Promo-Code";

                    Locale locale = LanguageResourceBundle.getLocalee();

                    StringBuilder sbBody = new StringBuilder();

                    if (locale == Locale.ITALY)
                    {
                        sbBody.append("Si prega di inviare l'e-mail compilata a support@vendor.example in modo da potervi inviare un codice promozionale. ");
                    }
                    else
                    {
                        sbBody.append("Bitte schicken sie die ausgefüllte Email an support@vendor.example damit wir Ihnen einen Promo Code zuschicken können.");
                    }
                    sbBody.append("\n");
                    sbBody.append("\n");

                    if (locale == Locale.ITALY)
                    {
                        sbBody.append("Nome: ").append("John").append("\n");
                        sbBody.append("Cognome: ").append("Doe").append("\n");
                    }
                    else
                    {
                        sbBody.append("Vorname: ").append("Max").append("\n");
                        sbBody.append("Nachname: ").append("Mustermann").append("\n");
                    }
                    sbBody.append("\n");
                    sbBody.append("\n");

                    if (locale == Locale.ITALY)
                    {
                        sbBody.append("--- Procedura ---").append("\n");
                        sbBody.append("1. Dopo aver ricevuto la vostra e-mail vi invieremo un codice promozionale XXXXXXXXXX-XXXXXXXXXX").append("\n");
                        sbBody.append("2. Potete comunicare questo codice promozionale a nuovi clienti interessati").append("\n");
                        sbBody.append(
                                "3. Per ogni nuovo cliente riceverete un voucher di 250€ (il nuovo cliente riceve uno sconto del 20 percento sui costi di licenza di myAVA nel 1° anno)")
                                .append("\n");
                    }
                    else
                    {
                        sbBody.append("--- Ablauf ---").append("\n");
                        sbBody.append("1. Nach Erhalt ihrer Email schicken wir Ihnen einen Promo-Code XXXXXXXX-XXXXXXXX zu").append("\n");
                        sbBody.append("2. Diesen Promo Code können sie an Interessierte Neukunden weitergeben").append("\n");
                        sbBody.append(
                                "3. Für jeden Neukunden der mit ihrem Promo-Code myAVA erwirbt  erhalten Sie einen 250€ Gutschein (der Neukunde erhält 20 Prozent Rabatt auf die Lizenzkosten von myAVA im 1. Jahr)")
                                .append("\n");
                    }
                    sbBody.append("\n");

                    // line breaks and whitespace encoded for the mailto URI
                    String sBody = sbBody.toString();
                    // Same order as the support ticket mail: line breaks first, then every
                    // whitespace run becomes one %20.
                    sBody = sBody.replaceAll("\\r\\n|\\r|\\n", "%0A");
                    sBody = sBody.replaceAll("\\s+", "%20");

                    URI mailto = new URI("mailto:support@vendor.example?subject=" + sSubject + "&body=" + sBody);
                    desktop.mail(mailto);
                }
            }
            if (!mailSupported)
            {
                DialogUtil.showAlertDialog(new Exception("No Email Action supported. Please write email to support@vendor.example!"), getOwner());
            }
        }
        catch (Exception e)
        {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, "No Email Action supported. Please write email to support@vendor.example!", getOwner());
        }
    }

    /**
     * Shows an about dialog listing license, Java, system, memory, locale and screen details.
     * Selected rows can be copied with C.
     */
    @FXML
    protected void handleInfoMenuAction()
    {
        try
        {
            LOGGER.info("About to load info");

            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle(resourceBundleHelper.getResourceString("menu.info"));
            alert.setHeaderText("myAVA " + resourceBundleHelper.getResourceString("desc.properties"));
            Label labelCopyright = new Label("Copyright © Sample Software");

            TableView<AboutProperty> tableAbout = new TableView<AboutProperty>();
            ObservableList<TableColumn<AboutProperty, ?>> columns = tableAbout.getColumns();

            TableColumn<AboutProperty, String> propertyCol = new TableColumn<>(resourceBundleHelper.getResourceString("table.column.property"));
            propertyCol.setCellValueFactory(cellData -> aboutNameCell(cellData));
            propertyCol.setPrefWidth(200);
            columns.add(propertyCol);

            TableColumn<AboutProperty, String> valueCol = new TableColumn<>(resourceBundleHelper.getResourceString("table.column.value"));
            valueCol.setCellValueFactory(cellData -> aboutValueCell(cellData));
            valueCol.setPrefWidth(450);
            columns.add(valueCol);

            List<AboutProperty> aboutList = new ArrayList<>();
            // This version text is kept identical to the one in the support ticket mail body.
            aboutList.add(new AboutProperty("myAVA Version", "2025.10.27"));
            aboutList.add(new AboutProperty("myAVA Licence Holder ", LicenseRuntime.getLicenseOwner()));
            aboutList.add(new AboutProperty("myAVA License Validity", String.valueOf(LicenseRuntime.getLicenseExpire())));
            aboutList.add(new AboutProperty("myAVA License User", LicenseRuntime.getLicenseUsername()));
            // The modules row appears only for a non-null, non-empty module list, joined with
            // commas and no spaces.
            if ((LicenseRuntime.getLicenseModules() != null) && !LicenseRuntime.getLicenseModules().isEmpty())
            {
                aboutList.add(new AboutProperty("myAVA License Module", String.join(",", LicenseRuntime.getLicenseModules())));
            }
            String loggingName = "myAVA Logging";
            // The logging row is added only when a log file exists.
            if (Logging.LOGGER_FILE != null)
            {
                aboutList.add(new AboutProperty(loggingName, Logging.LOGGER_FILE.toString()));
            }
            // loggingName is handed to the mouse handler, so the row label and the handler share
            // one value.
            tableAbout.setOnMousePressed(event -> showLoggingFileOnDoubleClick(tableAbout, loggingName, event));
            tableAbout.setOnKeyPressed(new EventHandler<KeyEvent>()
            {
                // CONTROL_ANY accepts C whether or not Control is held, so a plain C press also
                // copies the selection.
                final KeyCodeCombination copyKeyCodeCombination = new KeyCodeCombination(KeyCode.C, KeyCombination.CONTROL_ANY);

                @Override
                public void handle(KeyEvent event)
                {
                    if (copyKeyCodeCombination.match(event))
                    {
                        try
                        {
                            // The selection model never hands back null here in practice, but the
                            // check keeps an empty selection from copying anything.
                            ObservableList<AboutProperty> selectedItems = tableAbout.getSelectionModel().getSelectedItems();
                            if ((selectedItems != null) && !selectedItems.isEmpty())
                            {
                                StringBuilder sb = new StringBuilder();
                                // Each selected row contributes its name, a tab and its value,
                                // with no separator between rows.
                                for (AboutProperty aboutProperty : selectedItems)
                                {
                                    sb.append(aboutProperty.getNameProperty().get()).append("\t");
                                    sb.append(aboutProperty.getValueProperty().get());
                                }
                                ClipboardContent clipboardContent = new ClipboardContent();
                                clipboardContent.putString(sb.toString());
                                Clipboard.getSystemClipboard().setContent(clipboardContent);
                            }
                        }
                        catch (Exception e)
                        {
                            DialogUtil.showAlertDialog(e, getOwner());
                        }
                    }
                }
            });

            aboutList.add(new AboutProperty("Java home", System.getProperty("java.home")));
            aboutList.add(new AboutProperty("Java vendor", System.getProperty("java.vendor")));
            aboutList.add(new AboutProperty("Java version", System.getProperty("java.version")));
            RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
            List<String> jvmArgs = runtimeMXBean.getInputArguments();
            // The arguments row is omitted when the JVM reports none or only blank ones.
            if (jvmArgs != null)
            {
                String sJvmArgs = String.join(" ", jvmArgs);
                // Trimming drops the leading and trailing spaces join can leave when arguments are
                // empty strings.
                if (!sJvmArgs.trim().isEmpty())
                {
                    aboutList.add(new AboutProperty("Java VM arguments ", sJvmArgs.trim()));
                }
            }

            aboutList.add(new AboutProperty("JavaFX version", System.getProperty("javafx.version")));
            aboutList.add(new AboutProperty("Operating system architecture", System.getProperty("os.arch")));
            aboutList.add(new AboutProperty("Operating system name", System.getProperty("os.name")));
            aboutList.add(new AboutProperty("Operating system version", System.getProperty("os.version")));
            aboutList.add(new AboutProperty("User directory", System.getProperty("user.dir")));
            aboutList.add(new AboutProperty("User home", System.getProperty("user.home")));
            aboutList.add(new AboutProperty("User name", System.getProperty("user.name")));

            // This groups digits by thousands using the default locale's symbols. For example,
            // 268435456 shows as "268,435,456", or as "268.435.456" under a German format locale.
            DecimalFormat df = new DecimalFormat("#,###,###,##0");
            // Each Runtime call reads the current value, so the logged numbers and the table rows
            // can differ slightly. maxMemory is Long.MAX_VALUE when the heap has no limit.
            LOGGER.info("totalMemory=" + Runtime.getRuntime().totalMemory() + "\tmaxMemory=" + Runtime.getRuntime().maxMemory() + "\tfreeMemory=" + Runtime.getRuntime().freeMemory());
            aboutList.add(new AboutProperty("Memory Java Max", df.format(Runtime.getRuntime().maxMemory())));
            aboutList.add(new AboutProperty("Memory Java Total ", df.format(Runtime.getRuntime().totalMemory())));
            aboutList.add(new AboutProperty("Memory Java Free", df.format(Runtime.getRuntime().freeMemory())));

            aboutList.add(new AboutProperty("Locale", LanguageResourceBundle.getLocalee().getDisplayLanguage()));

            Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();
            // Width and height are doubles, so this reads like "1920.0 × 1040.0". Visual bounds
            // exclude areas such as the taskbar.
            aboutList.add(new AboutProperty("Screen", primaryScreenBounds.getWidth() + " × " + primaryScreenBounds.getHeight()));

            ObservableList<AboutProperty> aboutData = FXCollections.observableArrayList(aboutList);
            tableAbout.setItems(aboutData);

            VBox vbox = new VBox();
            vbox.setSpacing(5.0);
            vbox.setPadding(new Insets(10.0, 0.0, 0.0, 10.0));
            vbox.getChildren().addAll(labelCopyright, tableAbout);

            alert.setResizable(true);
            alert.getDialogPane().setPrefSize(700, 400);
            if (Resources.IMAGE_MYAVA_ICO != null)
            {
                ((Stage) alert.getDialogPane().getScene().getWindow()).getIcons().add(new Image(Resources.IMAGE_MYAVA_ICO.openStream()));
            }

            alert.getDialogPane().setContent(vbox);
            // The owner has to be set before showAndWait, which blocks until the dialog closes.
            if (getOwner() != null)
            {
                alert.initOwner(getOwner());
            }
            alert.showAndWait();
        }
        catch (Exception e)
        {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    /**
     * Chooses the target by the link's visible text; any other text is ignored. The "Update"
     * target comes from VersionTask.versionUpdateLinkProperty and must hold a String.
     */
    @FXML
    protected void handleHyperlink(final ActionEvent event) {
        if (event != null && event.getSource() instanceof Hyperlink) {
            final Hyperlink link = (Hyperlink) event.getSource();
            final String str = link.getText();
            switch (str) {
            case "vendor.example":
                try {
                    Desktop.getDesktop().browse(new URI("http://vendor.example"));
                } catch (IOException | URISyntaxException e) {
                }
                break;
            case "myAVA":
                try {
                    Desktop.getDesktop().browse(new URI("http://product.example"));
                } catch (IOException | URISyntaxException e) {
                }
                break;
            case "Update":
                try {
                    Desktop.getDesktop().browse(new URI((String) VersionTask.versionUpdateLinkProperty.get()));
                } catch (IOException | URISyntaxException e) {
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Acts only on a primary-button double click on the selected row whose name equals
     * loggingName. That row's value is taken as a file path and handed to the desktop to open. The
     * checks run left to right, so the selection is read only after the click tests pass.
     */
    private static void showLoggingFileOnDoubleClick(TableView tableAbout, String loggingName, MouseEvent event) {
        if (event.isPrimaryButtonDown() && event.getClickCount() == 2 && ((AboutProperty) tableAbout
                .getSelectionModel().getSelectedItem()).getNameProperty().get().equals(loggingName)) {
            LOGGER.info("Try to load logging file");
            // Without desktop support the double click does nothing.
            if (Desktop.isDesktopSupported()) {
                try {
                    File f = new File(((AboutProperty) tableAbout.getSelectionModel().getSelectedItem()).getValueProperty().get());
                    Desktop.getDesktop().open(f);
                } catch (IOException ex) {
                    // Swing dialog with no parent, shown apart from the JavaFX window.
                    JOptionPane.showMessageDialog(null, "Error opening logging file:", "Opening Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    /**
     * Cell value factories return the row's property itself, so cells follow later changes to it.
     */
    private static ObservableValue aboutValueCell(TableColumn.CellDataFeatures param) {
        return ((AboutProperty) param.getValue()).getValueProperty();
    }

    private static ObservableValue aboutNameCell(TableColumn.CellDataFeatures param) {
        return ((AboutProperty) param.getValue()).getNameProperty();
    }

    /**
     * Loading an empty location when the stage closes drops the shown page so it does not keep
     * running with the window gone. The three close handlers below do the same.
     */
    private static void closeFaqStage(final WebView wv, WindowEvent e) {
        wv.getEngine().load("");
        LOGGER.info("Documentation stage is closing");
    }

    private static void closeTipsStage(final WebView wv, WindowEvent e) {
        wv.getEngine().load("");
        LOGGER.info("Documentation stage is closing");
    }

    private static void closeShortcutsStage(final WebView wv, WindowEvent e) {
        wv.getEngine().load("");
        LOGGER.info("Tastaturkurzbefehle stage is closing");
    }

    private static void closeDocumentationStage(final WebView wv, WindowEvent e) {
        wv.getEngine().load("");
        LOGGER.info("Documentation stage is closing");
    }

    /**
     * Order matters: the tab leaves the favorites pane, its context menu is rebuilt for the
     * flipped state, and only then is it added to the other pane. The stored favorites are the
     * texts of the tabs still in the favorites pane, in pane order.
     */
    private void moveTabToOthers(TabPane tabPaneFavorites, Tab tab, ResourceBundle resourceBundle, RichtpreisUtil.AdditionalRPV additionalRPV, boolean favorite, TabPane tabPaneOthers, ActionEvent event) {
        tabPaneFavorites.getTabs().remove(tab);
        resetContextMenuTab(tab, resourceBundle, additionalRPV, !favorite, tabPaneFavorites, tabPaneOthers);
        tabPaneOthers.getTabs().add(tab);
        List<String> favorites = new ArrayList<>();
        for (Tab t : tabPaneFavorites.getTabs()) {
            favorites.add(t.getText());
        }
        this.setAdditionalRPVsFavorites(favorites);
    }

    /**
     * Mirror of moveTabToOthers. The favorites list is rebuilt after the tab has been added, so
     * the moved tab is its last entry.
     */
    private void moveTabToFavorites(TabPane tabPaneOthers, Tab tab, ResourceBundle resourceBundle, RichtpreisUtil.AdditionalRPV additionalRPV, boolean favorite, TabPane tabPaneFavorites, ActionEvent event) {
        tabPaneOthers.getTabs().remove(tab);
        resetContextMenuTab(tab, resourceBundle, additionalRPV, !favorite, tabPaneFavorites, tabPaneOthers);
        tabPaneFavorites.getTabs().add(tab);
        List<String> favorites = new ArrayList<>();
        for (Tab t : tabPaneFavorites.getTabs()) {
            favorites.add(t.getText());
        }
        this.setAdditionalRPVsFavorites(favorites);
    }

    /**
     * The loader is prepared here with the bundle and the layout found through the context class
     * loader. The task runs on a daemon thread so the FX thread is not blocked and an unfinished
     * load does not keep the JVM from exiting.
     */
    private void loadRpvTab(ResourceBundle resourceBundle, RichtpreisUtil.AdditionalRPV additionalRPV, Tab tab, ActionEvent event) {
        FXMLLoader fxmlLoader = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/RichtpreiseLayout3.fxml"), resourceBundle);
        Thread th = new Thread(new RpvLoadingTask(additionalRPV, tab, fxmlLoader));
        th.setDaemon(true);
        th.start();
    }

    /**
     * Opens a link navigated to inside the info view in the system browser, then re-sets the info
     * view. Only changes more than 2000 ms after the last handled one are acted on. The rest are
     * dropped without opening anything or re-setting the view.
     */
    private void onWebViewChanged(Tab tabInfo, String info, ObservableValue observable, String oldValue, String newValue) {
        // Location changes arriving within two seconds of the last handled one are ignored
        long diff = System.currentTimeMillis() - lastWebView;
        // Example: last handled at 10000 ms, a change at 11500 gives diff 1500 and is dropped. A
        // change at 12100 gives 2100, is handled, and moves the stamp to 12100. Since lastWebView
        // starts at 0, the first change is always handled.
        if (diff > 2000L) {
            // The stamp moves before the browser call, so a failed open still starts a new
            // two-second window.
            lastWebView = System.currentTimeMillis();
            LOGGER.info("WebView Clicked " + newValue + "(at " + diff + " ms diff)");
            if (Desktop.isDesktopSupported()) {
                try {
                    URI uri = new URI(newValue);
                    Desktop.getDesktop().browse(uri);
                } catch (final Throwable e) {
                    final String msg = "Error on opening link '" + newValue + "' in system browser.";
                    LOGGER.warning(msg);
                    DialogUtil.showAlertDialog(new RuntimeException(msg), getOwner());
                }
            } else {
                final String msg = "OS does not support desktop operations like browsing. Cannot open link '" + newValue + "'.";
                LOGGER.warning(msg);
                DialogUtil.showAlertDialog(new RuntimeException(msg), getOwner());
            }
            // Deferred with runLater so setWebView runs after this listener has returned, not
            // inside the location change it is reacting to.
            Platform.runLater(() -> setWebView(tabInfo, info));
        }
    }

    private static void exportNotFound(ResourceBundleHelper resourceBundleHelper, TableFilter2<AbstractPaneLayoutController.ConsistencyProperty> tfNotFound, Window owner, ActionEvent event) {
        new ExportUtil.ExportOptions();
        List<String> headers = new ArrayList<>();
        List<FormsManager.ExcelDataFormat> dataFormats = new ArrayList<>();
        headers.add(resourceBundleHelper.getResourceString("table.column.kodex"));
        dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
        headers.add(resourceBundleHelper.getResourceString("table.column.hinweis"));
        dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
        List<List<FormsManager.ExcelDataCell>> data = new ArrayList<>();

        // Uses the filtered list, so the export holds only rows that pass the current filter, in
        // filtered order.
        for (AbstractPaneLayoutController.ConsistencyProperty cp : tfNotFound.getFilteredList()) {
            List<FormsManager.ExcelDataCell> datai = new ArrayList<>();
            data.add(datai);
            datai.add(new FormsManager.ExcelDataCell(cp.kodexProperty().getValue()));
            datai.add(new FormsManager.ExcelDataCell(cp.hintProperty().getValue()));
        }

        try {
            FormsManager.exportTable("NotFound", headers, dataFormats, data);
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, owner);
        }
    }

    /**
     * Walks the backing list, so rows hidden by the current filter are cleared too.
     */
    private static void clearApplyOnIssues(TableFilter2<AbstractPaneLayoutController.ConsistencyProperty> tfIssues, ActionEvent event) {
        for (AbstractPaneLayoutController.ConsistencyProperty cp : tfIssues.getBackingList()) {
            cp.applyProperty().set(false);
        }
    }

    /**
     * Like clearApplyOnIssues, this also reaches rows the filter hides.
     */
    private static void setApplyOnIssues(TableFilter2<AbstractPaneLayoutController.ConsistencyProperty> tfIssues, ActionEvent event) {
        for (AbstractPaneLayoutController.ConsistencyProperty cp : tfIssues.getBackingList()) {
            cp.applyProperty().set(true);
        }
    }

    private static void exportIssues(ResourceBundleHelper resourceBundleHelper, TableFilter2<AbstractPaneLayoutController.ConsistencyProperty> tfIssues, Window owner, ActionEvent event) {
        new ExportUtil.ExportOptions();
        // headers and dataFormats are parallel lists with one entry per column. Each data row
        // below adds its cells in the same five-column order.
        List<String> headers = new ArrayList<>();
        List<FormsManager.ExcelDataFormat> dataFormats = new ArrayList<>();
        headers.add(resourceBundleHelper.getResourceString("table.column.unterschiedTyp"));
        dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
        headers.add(resourceBundleHelper.getResourceString("table.column.kodex"));
        dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
        headers.add(resourceBundleHelper.getResourceString("table.column.wertJetzt"));
        dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
        headers.add(resourceBundleHelper.getResourceString("table.column.wertNeu"));
        dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
        headers.add(resourceBundleHelper.getResourceString("table.column.hinweis"));
        dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);
        List<List<FormsManager.ExcelDataCell>> data = new ArrayList<>();

        for (AbstractPaneLayoutController.ConsistencyProperty cp : tfIssues.getFilteredList()) {
            List<FormsManager.ExcelDataCell> datai = new ArrayList<>();
            data.add(datai);
            datai.add(new FormsManager.ExcelDataCell(cp.typProperty().getValue()));
            datai.add(new FormsManager.ExcelDataCell(cp.kodexProperty().getValue()));
            datai.add(new FormsManager.ExcelDataCell(cp.value1Property().getValue()));
            datai.add(new FormsManager.ExcelDataCell(cp.value2Property().getValue()));
            datai.add(new FormsManager.ExcelDataCell(cp.hintProperty().getValue()));
        }

        try {
            FormsManager.exportTable("Align", headers, dataFormats, data);
        } catch (Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, owner);
        }
    }

    private static ObservableValue hintColumnValueCopy(TableColumn.CellDataFeatures param) {
        return ((AbstractPaneLayoutController.ConsistencyProperty) param.getValue()).hintProperty();
    }

    private static ObservableValue kodexColumnValueCopy(TableColumn.CellDataFeatures param) {
        return ((AbstractPaneLayoutController.ConsistencyProperty) param.getValue()).kodexProperty();
    }

    private static TableRow createIssueRow(ResourceBundleHelper resourceBundleHelper, TableView tableIssues, TableView tableView) {
        TableRow<AbstractPaneLayoutController.ConsistencyProperty> row = new TableRow();
        ContextMenu contextMenu = new ContextMenu();
        MenuItem unselectMenuItem = new MenuItem(resourceBundleHelper.getResourceString("lbl.auswahlAufheben"));
        contextMenu.getItems().add(unselectMenuItem);
        unselectMenuItem.setMnemonicParsing(false);
        unselectMenuItem.setOnAction((ActionEvent e) -> {
            unselectIssueRows(tableIssues, e);
        });
        MenuItem selectMenuItem = new MenuItem(resourceBundleHelper.getResourceString("lbl.auswahlSelektieren"));
        contextMenu.getItems().add(selectMenuItem);
        selectMenuItem.setMnemonicParsing(false);
        selectMenuItem.setOnAction((ActionEvent e) -> {
            selectIssueRows(tableIssues, e);
        });
        // Empty filler rows get no context menu; filled rows use the one built here.
        row.contextMenuProperty().bind(Bindings.when(row.emptyProperty()).then((ContextMenu) null).otherwise(contextMenu));
        // Every row built here overwrites the table's user data with its own menu. All these menus
        // act on the selection of tableIssues, so the one stored last behaves like any other.
        tableView.setUserData(new ShortcutHandler.ContextMenus(null, contextMenu));
        return row;
    }

    /**
     * Sets the apply flag on every selected row, not only on the one right-clicked.
     */
    private static void selectIssueRows(TableView tableIssues, ActionEvent event) {
        for (Object selectedItem : tableIssues.getSelectionModel().getSelectedItems()) {
            ((AbstractPaneLayoutController.ConsistencyProperty) selectedItem).applyProperty().set(true);
        }
    }

    private static void unselectIssueRows(TableView tableIssues, ActionEvent event) {
        for (Object selectedItem : tableIssues.getSelectionModel().getSelectedItems()) {
            ((AbstractPaneLayoutController.ConsistencyProperty) selectedItem).applyProperty().set(false);
        }
    }

    private static ObservableValue hintColumnValue(TableColumn.CellDataFeatures param) {
        return ((AbstractPaneLayoutController.ConsistencyProperty) param.getValue()).hintProperty();
    }

    private static ObservableValue value2ColumnValue(TableColumn.CellDataFeatures param) {
        return ((AbstractPaneLayoutController.ConsistencyProperty) param.getValue()).value2Property();
    }

    private static ObservableValue value1ColumnValue(TableColumn.CellDataFeatures param) {
        return ((AbstractPaneLayoutController.ConsistencyProperty) param.getValue()).value1Property();
    }

    private static ObservableValue kodexColumnValue(TableColumn.CellDataFeatures param) {
        return ((AbstractPaneLayoutController.ConsistencyProperty) param.getValue()).kodexProperty();
    }

    private static ObservableValue typColumnValue(TableColumn.CellDataFeatures param) {
        return ((AbstractPaneLayoutController.ConsistencyProperty) param.getValue()).typProperty();
    }

    /**
     * Without a callback the check box shows the column's cell value, which applyColumnValue
     * supplies as applyProperty.
     */
    private static TableCell checkBoxCellFactory(TableColumn tc) {
        return new CheckBoxTableCell();
    }

    private static ObservableValue applyColumnValue(TableColumn.CellDataFeatures param) {
        return ((AbstractPaneLayoutController.ConsistencyProperty) param.getValue()).applyProperty();
    }

    private void fixMassbuchPositionsSilently(final ActionEvent ev) {
        ProjectUtil.doFixMassbuchPosition(this.mainScene.getProject(), true);
    }

    /**
     * Same call as fixMassbuchPositionsSilently but with false. The returned conflicts are listed
     * one per line as leistungId, neupreis flag, typ and arbeitskategorie, separated by spaces.
     */
    private void reportMassbuchConflicts(final ActionEvent ev) {
        final List<MassbuchPosition> conflicts = ProjectUtil.doFixMassbuchPosition(this.mainScene.getProject(), false);

        final StringBuilder veryLongText = new StringBuilder();
        for (final MassbuchPosition mbp : conflicts) {
            veryLongText.append(mbp.getLeistungId()).append(" ").append(mbp.isNeupreis()).append(" ").append(mbp.getTyp()).append(" ").append(mbp.getArbeitskategorie());
            mbp.getGruppe();
            veryLongText.append("\n");
        }

        DialogUtil.showInformationDialog("Massbuch Conflicts", "Number of conflicts: " + conflicts.size(),
                veryLongText.toString(), this.getOwner());
    }

    /**
     * The project is serialized fully into memory first, so the clipboard is replaced only when
     * marshalling succeeded. toString decodes the bytes with the platform default charset.
     */
    private void copyProjectToClipboard(final ActionEvent ev) {
        try {
            final Clipboard clipboard = Clipboard.getSystemClipboard();
            final ClipboardContent content = new ClipboardContent();
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ProjectSerDes.marshalProject(this.mainScene.getProject(), baos, false);
            content.putString(baos.toString());
            clipboard.setContent(content);
        } catch (final Exception e) {
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, this.getOwner());
        }
    }

    /**
     * Cell value factories for AbrechnungProperty rows; each returns the live property of its row.
     */
    private static ObservableValue fCellCopy(TableColumn.CellDataFeatures param) {
        return ((AbrechnungProperty) param.getValue()).fProperty();
    }

    private static ObservableValue eCellCopy(TableColumn.CellDataFeatures param) {
        return ((AbrechnungProperty) param.getValue()).eProperty();
    }

    private static ObservableValue dCellCopy(TableColumn.CellDataFeatures param) {
        return ((AbrechnungProperty) param.getValue()).dProperty();
    }

    private static ObservableValue cCellCopy(TableColumn.CellDataFeatures param) {
        return ((AbrechnungProperty) param.getValue()).cProperty();
    }

    private static ObservableValue bCellCopy(TableColumn.CellDataFeatures param) {
        return ((AbrechnungProperty) param.getValue()).bProperty();
    }

    private static ObservableValue aCellCopy(TableColumn.CellDataFeatures param) {
        return ((AbrechnungProperty) param.getValue()).aProperty();
    }

    private static ObservableValue beschreibungCellCopy(TableColumn.CellDataFeatures param) {
        return ((AbrechnungProperty) param.getValue()).beschreibungProperty();
    }

    private static ObservableValue datumCellCopy(TableColumn.CellDataFeatures param) {
        return ((AbrechnungProperty) param.getValue()).datumProperty();
    }

    private static ObservableValue soaCellCopy(TableColumn.CellDataFeatures param) {
        return ((AbrechnungProperty) param.getValue()).soaProperty();
    }

    private static ObservableValue neupreisCellCopy(TableColumn.CellDataFeatures param) {
        return ((AbrechnungProperty) param.getValue()).neupreisProperty();
    }

    private static ObservableValue kodexCellCopy(TableColumn.CellDataFeatures param) {
        return ((AbrechnungProperty) param.getValue()).kodexProperty();
    }

    private static ObservableValue infoCell(TableColumn.CellDataFeatures param) {
        return ((AbrechnungProperty) param.getValue()).infoProperty();
    }

    private static ObservableValue fCell(TableColumn.CellDataFeatures param) {
        return ((AbrechnungProperty) param.getValue()).fProperty();
    }

    private static ObservableValue eCell(TableColumn.CellDataFeatures param) {
        return ((AbrechnungProperty) param.getValue()).eProperty();
    }

    private static ObservableValue dCell(TableColumn.CellDataFeatures param) {
        return ((AbrechnungProperty) param.getValue()).dProperty();
    }

    private static ObservableValue cCell(TableColumn.CellDataFeatures param) {
        return ((AbrechnungProperty) param.getValue()).cProperty();
    }

    private static ObservableValue bCell(TableColumn.CellDataFeatures param) {
        return ((AbrechnungProperty) param.getValue()).bProperty();
    }

    private static ObservableValue aCell(TableColumn.CellDataFeatures param) {
        return ((AbrechnungProperty) param.getValue()).aProperty();
    }

    private static ObservableValue beschreibungCell(TableColumn.CellDataFeatures param) {
        return ((AbrechnungProperty) param.getValue()).beschreibungProperty();
    }

    private static ObservableValue datumCell(TableColumn.CellDataFeatures param) {
        return ((AbrechnungProperty) param.getValue()).datumProperty();
    }

    private static ObservableValue soaCell(TableColumn.CellDataFeatures param) {
        return ((AbrechnungProperty) param.getValue()).soaProperty();
    }

    private static ObservableValue neupreisCell(TableColumn.CellDataFeatures param) {
        return ((AbrechnungProperty) param.getValue()).neupreisProperty();
    }

    private static ObservableValue kodexCell(TableColumn.CellDataFeatures param) {
        return ((AbrechnungProperty) param.getValue()).kodexProperty();
    }

    /**
     * These are cell value factories. Each casts the row item to its row type, so a column may
     * only sit in a table whose items are of that type. Any other item throws ClassCastException.
     */
    private static ObservableValue abrechnungInfoValue(TableColumn.CellDataFeatures param) {
        return ((AbrechnungProperty) param.getValue()).infoProperty();
    }

    private static ObservableValue varianteFValue(TableColumn.CellDataFeatures param) {
        return ((VarianteProperty) param.getValue()).fProperty();
    }

    private static ObservableValue varianteEValue(TableColumn.CellDataFeatures param) {
        return ((VarianteProperty) param.getValue()).eProperty();
    }

    private static ObservableValue varianteDValue(TableColumn.CellDataFeatures param) {
        return ((VarianteProperty) param.getValue()).dProperty();
    }

    private static ObservableValue varianteCValue(TableColumn.CellDataFeatures param) {
        return ((VarianteProperty) param.getValue()).cProperty();
    }

    private static ObservableValue varianteBValue(TableColumn.CellDataFeatures param) {
        return ((VarianteProperty) param.getValue()).bProperty();
    }

    private static ObservableValue varianteAValue(TableColumn.CellDataFeatures param) {
        return ((VarianteProperty) param.getValue()).aProperty();
    }

    private static ObservableValue varianteBeschreibungValue(TableColumn.CellDataFeatures param) {
        return ((VarianteProperty) param.getValue()).beschreibungProperty();
    }

    private static ObservableValue varianteVarianteValue(TableColumn.CellDataFeatures param) {
        return ((VarianteProperty) param.getValue()).varianteProperty();
    }

    private static ObservableValue varianteSoaValue(TableColumn.CellDataFeatures param) {
        return ((VarianteProperty) param.getValue()).soaProperty();
    }

    private static ObservableValue varianteNeupreisValue(TableColumn.CellDataFeatures param) {
        return ((VarianteProperty) param.getValue()).neupreisProperty();
    }

    private static ObservableValue varianteKodexValue(TableColumn.CellDataFeatures param) {
        return ((VarianteProperty) param.getValue()).kodexProperty();
    }

    private static ObservableValue varianteInfoValue(TableColumn.CellDataFeatures param) {
        return ((VarianteProperty) param.getValue()).infoProperty();
    }

    private static void confirmAlignPaWithRpv(Stage newWindow, Label labelRPV, TextArea textArea, File selectedDirectory, ActionEvent actionEvent) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        // initOwner must come before showAndWait, because it throws once the dialog has been
        // shown. It also keeps the confirmation tied to the tool window.
        alert.initOwner(newWindow);
        Optional<ButtonType> result = alert.showAndWait();
        // Only OK runs the operation. Cancel, closing the dialog or an empty result leaves
        // everything as it was.
        if (result.isPresent() && result.get() == ButtonType.OK) {    //OK pressed
            try {
                File f = new File(labelRPV.getText());
                // A blank label, a path that does not exist and a directory only set the message.
                // Any other existing path is loaded.
                if (labelRPV.getText().trim().isEmpty() || !f.exists() || f.isDirectory()) {
                    textArea.setText("No valid RPV file...");
                } else {
                    // If loading or the bulk operation throws, "Working..." stays in the text
                    // area, since the catch only opens an alert.
                    textArea.setText("Working...");
                    // Going through toURI escapes characters such as spaces in the path, which
                    // File.toURL would leave raw.
                    URL url = f.toURI().toURL();
                    RichtpreisVerzeichnis rpvToCompare = RichtpreisUtil.loadRichtpreisReadOnly(url);
                    // Unlike alignPaWithRpv, this passes true and only shows the summary text. It
                    // never collects updates or calls handleAlign.
                    BulkOperations.BulkUpdate bulkUpdate = BulkOperations.alignPA(selectedDirectory, rpvToCompare, true);
                    textArea.setText(bulkUpdate.sUpdates());
                }
            } catch (Exception e) {
                // Every failure, from building the URL to loading or aligning, ends here and is
                // shown in an alert owned by the tool window.
                DialogUtil.showAlertDialog(e, newWindow);
            }
        }
    }

    private static void alignPaWithRpv(Label labelRPV, TextArea textArea, File selectedDirectory, Stage newWindow, ActionEvent actionEvent) {
        try {
            File f = new File(labelRPV.getText());
            if (labelRPV.getText().trim().isEmpty() || !f.exists() || f.isDirectory()) {
                textArea.setText("No valid RPV file...");
            } else {
                textArea.setText("Working...");
                URL url = f.toURI().toURL();
                RichtpreisVerzeichnis rpvToCompare = RichtpreisUtil.loadRichtpreisReadOnly(url);
                // This passes false. After the summary is shown, the updates are handed on to
                // handleAlign.
                BulkOperations.BulkUpdate bulkUpdate = BulkOperations.alignPA(selectedDirectory, rpvToCompare, false);
                textArea.setText(bulkUpdate.sUpdates());

                // The per-file update lists are merged into one list in the key order of
                // filesChanged, so handleAlign gets every update of this run at once. With no
                // changed files it gets an empty list.
                List<RichtpreisUtil.AlignUpdate> alignUpdates = new ArrayList<>();
                for (File fc : bulkUpdate.filesChanged().keySet()) {
                    List<RichtpreisUtil.AlignUpdate> updates = bulkUpdate.filesChanged().get(fc);
                    alignUpdates.addAll(updates);
                }
                handleAlign(alignUpdates, newWindow);
            }

        } catch (Exception e) {
            DialogUtil.showAlertDialog(e, newWindow);
        }
    }

    private static void chooseRpvFile(Stage newWindow, Label labelRPV, ActionEvent actionEvent) {
        try {
            // A cancelled dialog returns null, and the label keeps its previous path.
            File f = FileChooserUtil.getFileChooserRPVX().showOpenDialog(newWindow);
            if (f != null) {
                labelRPV.setText(f.getAbsolutePath());
            }
        } catch (Exception e) {
            DialogUtil.showAlertDialog(e, newWindow);
        }
    }

    private static void confirmAlignPreiserhebungenFromRpv(Stage newWindow, Label labelPreisliste, TextArea textArea, File selectedDirectory, ActionEvent actionEvent) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.initOwner(newWindow);
        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {    //OK pressed
            try {
                File fRPV = new File(labelPreisliste.getText());
                // Here the path must be a regular file. Blank, missing or non-file paths only set
                // the message.
                if (labelPreisliste.getText().trim().isEmpty() || !fRPV.exists() || !fRPV.isFile()) {
                    textArea.setText("No RPV selected...");
                } else {
                    textArea.setText("Working...");
                    // A single file is wrapped in a one-element list, so the same
                    // alignPreiserhebungen call serves both the single-file and the directory
                    // source.
                    List<RichtpreisVerzeichnis> listenHersteller = new ArrayList<>();
                    listenHersteller.add(RPVSerDes.unmarshal(new FileInputStream(fRPV)));
                    // This passes true and only shows the summary. handleAlign is called from the
                    // variant that passes false.
                    BulkOperations.BulkUpdate bulkUpdate = BulkOperations.alignPreiserhebungen(selectedDirectory,
                            listenHersteller,
                            true);
                    textArea.setText(bulkUpdate.sUpdates());
                }
            } catch (Exception e) {
                DialogUtil.showAlertDialog(e, newWindow);
            }
        }
    }

    private static void alignPreiserhebungenFromRpv(Label labelPreisliste, TextArea textArea, File selectedDirectory, Stage newWindow, ActionEvent actionEvent) {
        try {
            File fRPV = new File(labelPreisliste.getText());
            if (labelPreisliste.getText().trim().isEmpty() || !fRPV.exists() || !fRPV.isFile()) {
                textArea.setText("No RPV selected...");
            } else {
                textArea.setText("Working...");
                List<RichtpreisVerzeichnis> listenHersteller = new ArrayList<>();
                listenHersteller.add(RPVSerDes.unmarshal(new FileInputStream(fRPV)));
                BulkOperations.BulkUpdate bulkUpdate = BulkOperations.alignPreiserhebungen(selectedDirectory,
                        listenHersteller,
                        false);
                textArea.setText(bulkUpdate.sUpdates());

                // This merges all per-file updates into one list for handleAlign. It is empty when
                // no file changed.
                List<RichtpreisUtil.AlignUpdate> alignUpdates = new ArrayList<>();
                for (File fc : bulkUpdate.filesChanged().keySet()) {
                    List<RichtpreisUtil.AlignUpdate> updates = bulkUpdate.filesChanged().get(fc);
                    alignUpdates.addAll(updates);
                }
                handleAlign(alignUpdates, newWindow);
            }

        } catch (Exception e) {
            DialogUtil.showAlertDialog(e, newWindow);
        }
    }

    private static void chooseRpvFileForPreisliste(Stage newWindow, Label labelPreisliste, ActionEvent actionEvent) {
        try {
            File f = FileChooserUtil.getFileChooserRPVX().showOpenDialog(newWindow);
            if (f != null) {
                labelPreisliste.setText(f.getAbsolutePath());
            }
        } catch (Exception e) {
            DialogUtil.showAlertDialog(e, newWindow);
        }
    }

    private static void confirmAlignPreiserhebungenFromDir(Stage newWindow, Label labelPreislistenDir, TextArea textArea, File selectedDirectory, ActionEvent actionEvent) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.initOwner(newWindow);
        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {    //OK pressed
            try {
                File dir = new File(labelPreislistenDir.getText());
                // The label must name an existing directory. Otherwise only the message is set and
                // nothing is read.
                if (labelPreislistenDir.getText().trim().isEmpty() || !dir.exists() || !dir.isDirectory()) {
                    textArea.setText("No valid directory...");
                } else {
                    textArea.setText("Working...");
                    List<RichtpreisVerzeichnis> listenHersteller = new ArrayList<>();
                    // listFiles returns null when the directory cannot be listed. requireNonNull
                    // turns that into an exception, so the catch below shows an alert instead of
                    // the run going on with nothing.
                    for (File fPreisliste : Objects.requireNonNull(dir.listFiles())) {
                        // The name is lowercased before the test, so "A.RPVX" and "a.rpvx" both
                        // count. Any name ending in those four letters is read, with or without a
                        // dot before them. Other files are skipped, and a directory with none
                        // passes an empty list on.
                        if (fPreisliste.getName().toLowerCase().endsWith("rpvx".toLowerCase())) {
                            listenHersteller.add(RPVSerDes.unmarshal(new FileInputStream(fPreisliste)));
                        }
                    }

                    BulkOperations.BulkUpdate bulkUpdate = BulkOperations.alignPreiserhebungen(selectedDirectory,
                            listenHersteller,
                            true);
                    textArea.setText(bulkUpdate.sUpdates());
                }
            } catch (Exception e) {
                DialogUtil.showAlertDialog(e, newWindow);
            }
        }
    }

    private static void alignPreiserhebungenFromDir(Label labelPreislistenDir, TextArea textArea, File selectedDirectory, Stage newWindow, ActionEvent actionEvent) {
        try {
            File dir = new File(labelPreislistenDir.getText());
            if (labelPreislistenDir.getText().trim().isEmpty() || !dir.exists() || !dir.isDirectory()) {
                textArea.setText("No valid directory...");
            } else {
                textArea.setText("Working...");
                List<RichtpreisVerzeichnis> listenHersteller = new ArrayList<>();
                // listFiles may return null. requireNonNull makes that an exception that ends up
                // in the alert below.
                for (File fPreisliste : Objects.requireNonNull(dir.listFiles())) {
                    // The same case-insensitive "rpvx" name test as in
                    // confirmAlignPreiserhebungenFromDir.
                    if (fPreisliste.getName().toLowerCase().endsWith("rpvx".toLowerCase())) {
                        listenHersteller.add(RPVSerDes.unmarshal(new FileInputStream(fPreisliste)));
                    }
                }

                BulkOperations.BulkUpdate bulkUpdate = BulkOperations.alignPreiserhebungen(selectedDirectory,
                        listenHersteller,
                        false);
                textArea.setText(bulkUpdate.sUpdates());

                // This merges all per-file updates into one list for handleAlign. It is empty when
                // no file changed.
                List<RichtpreisUtil.AlignUpdate> alignUpdates = new ArrayList<>();
                for (File fc : bulkUpdate.filesChanged().keySet()) {
                    List<RichtpreisUtil.AlignUpdate> updates = bulkUpdate.filesChanged().get(fc);
                    alignUpdates.addAll(updates);
                }
                handleAlign(alignUpdates, newWindow);
            }
        } catch (Exception e) {
            DialogUtil.showAlertDialog(e, newWindow);
        }
    }

    private static void chooseDirectory(Label labelPreislistenDir, Stage newWindow, ActionEvent actionEvent) {
        try {
            DirectoryChooser directoryChooser = new DirectoryChooser();
            // The chooser gets no owner, so no window is blocked while it is open. The file
            // choosers in this class take newWindow instead.
            File preislistenDirectory = directoryChooser.showDialog(null);
            if (preislistenDirectory != null) {
                labelPreislistenDir.setText(preislistenDirectory.getAbsolutePath());
            }
        } catch (Exception e) {
            DialogUtil.showAlertDialog(e, newWindow);
        }
    }

    private static void confirmAlignBolxxWithRpv(Stage newWindow, Label labelRPV, TextArea textArea, File selectedDirectory, ActionEvent actionEvent) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.initOwner(newWindow);
        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {    //OK pressed
            try {
                File f = new File(labelRPV.getText());
                if (labelRPV.getText().trim().isEmpty() || !f.exists() || f.isDirectory()) {
                    textArea.setText("No valid RPV file...");
                } else {
                    textArea.setText("Working...");
                    URL url = f.toURI().toURL();
                    RichtpreisVerzeichnis rpvToCompare = RichtpreisUtil.loadRichtpreisReadOnly(url);
                    // This passes true and only shows the summary. handleAlign is called from
                    // alignBolxxWithRpv, which passes false.
                    BulkOperations.BulkUpdate bulkUpdate = BulkOperations.alignBOLxxRPV(selectedDirectory, rpvToCompare, true);
                    textArea.setText(bulkUpdate.sUpdates());
                }
            } catch (Exception e) {
                DialogUtil.showAlertDialog(e, newWindow);
            }
        }
    }

    private static void alignBolxxWithRpv(Label labelRPV, TextArea textArea, File selectedDirectory, Stage newWindow, ActionEvent actionEvent) {
        try {
            File f = new File(labelRPV.getText());
            if (labelRPV.getText().trim().isEmpty() || !f.exists() || f.isDirectory()) {
                textArea.setText("No valid RPV file...");
            } else {
                textArea.setText("Working...");
                URL url = f.toURI().toURL();
                RichtpreisVerzeichnis rpvToCompare = RichtpreisUtil.loadRichtpreisReadOnly(url);
                BulkOperations.BulkUpdate bulkUpdate = BulkOperations.alignBOLxxRPV(selectedDirectory, rpvToCompare, false);
                textArea.setText(bulkUpdate.sUpdates());

                // This merges all per-file updates into one list for handleAlign. It is empty when
                // no file changed.
                List<RichtpreisUtil.AlignUpdate> alignUpdates = new ArrayList<>();
                for (File fc : bulkUpdate.filesChanged().keySet()) {
                    List<RichtpreisUtil.AlignUpdate> updates = bulkUpdate.filesChanged().get(fc);
                    alignUpdates.addAll(updates);
                }
                handleAlign(alignUpdates, newWindow);
            }

        } catch (Exception e) {
            DialogUtil.showAlertDialog(e, newWindow);
        }
    }

    private static void chooseRpvFileForBolxx(Stage newWindow, Label labelRPV, ActionEvent actionEvent) {
        try {
            File f = FileChooserUtil.getFileChooserRPVX().showOpenDialog(newWindow);
            if (f != null) {
                labelRPV.setText(f.getAbsolutePath());
            }
        } catch (Exception e) {
            DialogUtil.showAlertDialog(e, newWindow);
        }
    }

    private static void confirmImportBolxxRpv(Stage newWindow, Label labelRPV, TextArea textArea, TextArea textAreaKodexesToImport, File selectedDirectory, ActionEvent actionEvent) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.initOwner(newWindow);
        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {    //OK pressed
            try {
                File f = new File(labelRPV.getText());
                if (labelRPV.getText().trim().isEmpty() || !f.exists() || f.isDirectory()) {
                    textArea.setText("No valid RPV file...");
                } else {
                    textArea.setText("Working...");
                    URL url = f.toURI().toURL();
                    RichtpreisVerzeichnis rpvToImport = RichtpreisUtil.loadRichtpreisReadOnly(url);
                    // The text holds one kodex per line and is split on "\n" only. Trailing empty
                    // lines are dropped by split, so "A\nB\n\n" gives ["A", "B"]. An empty text
                    // area gives one empty string [""]. Text with "\r\n" endings keeps the "\r" on
                    // each entry.
                    String[] kodexesToImport = textAreaKodexesToImport.getText().split("\n");
                    String sUpdates = BulkOperations.importBOLxxRPV(selectedDirectory, rpvToImport, kodexesToImport, true);
                    textArea.setText(sUpdates);
                }
            } catch (Exception e) {
                DialogUtil.showAlertDialog(e, newWindow);
            }
        }
    }

    private static void importBolxxRpv(Label labelRPV, TextArea textArea, TextArea textAreaKodexesToImport, File selectedDirectory, Stage newWindow, ActionEvent actionEvent) {
        try {
            File f = new File(labelRPV.getText());
            if (labelRPV.getText().trim().isEmpty() || !f.exists() || f.isDirectory()) {
                textArea.setText("No valid RPV file...");
            } else {
                textArea.setText("Working...");
                URL url = f.toURI().toURL();
                RichtpreisVerzeichnis rpvToImport = RichtpreisUtil.loadRichtpreisReadOnly(url);
                // The same line splitting as in confirmImportBolxxRpv, including [""] for an empty
                // text area.
                String[] kodexesToImport = textAreaKodexesToImport.getText().split("\n");
                String sUpdates = BulkOperations.importBOLxxRPV(selectedDirectory, rpvToImport, kodexesToImport, false);
                textArea.setText(sUpdates);
            }
        } catch (Exception e) {
            DialogUtil.showAlertDialog(e, newWindow);
        }
    }

    private static void chooseRpvFileForImport(Stage newWindow, Label labelRPV, ActionEvent actionEvent) {
        try {
            File f = FileChooserUtil.getFileChooserRPVX().showOpenDialog(newWindow);
            if (f != null) {
                labelRPV.setText(f.getAbsolutePath());
            }
        } catch (Exception e) {
            DialogUtil.showAlertDialog(e, newWindow);
        }
    }

    private static void confirmDeleteBolxxKodexes(Stage newWindow, TextArea textArea, TextArea textAreaKodexesToDelete, File selectedDirectory, RadioButton radioButtonDelete, ActionEvent actionEvent) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.initOwner(newWindow);
        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {    //OK pressed
            try {
                textArea.setText("Working...");
                // One kodex per line, split on "\n". An empty text area yields [""], not an empty
                // array.
                String[] kodexesToDelete = textAreaKodexesToDelete.getText().split("\n");
                // The radio button state is read when OK is pressed and passed on as a flag
                // together with the kodex list.
                String sUpdates = BulkOperations.deleteBOLxxRPV(selectedDirectory,
                        kodexesToDelete,
                        radioButtonDelete.isSelected(),
                        true);
                textArea.setText(sUpdates);
            } catch (Exception e) {
                DialogUtil.showAlertDialog(e, newWindow);
            }
        }
    }

    private static void deleteBolxxKodexes(TextArea textArea, TextArea textAreaKodexesToDelete, File selectedDirectory, RadioButton radioButtonDelete, Stage newWindow, ActionEvent actionEvent) {
        try {
            textArea.setText("Working...");
            // The same splitting rule as in confirmDeleteBolxxKodexes.
            String[] kodexesToDelete = textAreaKodexesToDelete.getText().split("\n");
            String sUpdates = BulkOperations.deleteBOLxxRPV(selectedDirectory, kodexesToDelete, radioButtonDelete.isSelected(), false);
            textArea.setText(sUpdates);
        } catch (Exception e) {
            DialogUtil.showAlertDialog(e, newWindow);
        }
    }

    private static void confirmRemoveNeupreisFlag(Stage newWindow, TextArea textArea, File selectedDirectory, ActionEvent actionEvent) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.initOwner(newWindow);
        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {    //OK pressed
            try {
                textArea.setText("Working...");
                // Only the update type is given. Both other constructor arguments are left null.
                RichtpreisUtil.Update update = new RichtpreisUtil.Update(RichtpreisUtil.UPDATE_TYPE.NEUPREIS_FLAG_ENTFERNEN, null, null);
                String sUpdates = BulkOperations.updateRPV(selectedDirectory, update, true);
                textArea.setText(sUpdates);
            } catch (Exception e) {
                DialogUtil.showAlertDialog(e, newWindow);
            }
        }
    }

    private static void removeNeupreisFlag(TextArea textArea, File selectedDirectory, Stage newWindow, ActionEvent actionEvent) {
        try {
            textArea.setText("Working...");
            RichtpreisUtil.Update update = new RichtpreisUtil.Update(RichtpreisUtil.UPDATE_TYPE.NEUPREIS_FLAG_ENTFERNEN, null, null);
            String sUpdates = BulkOperations.updateRPV(selectedDirectory, update, false);
            textArea.setText(sUpdates);
        } catch (Exception e) {
            DialogUtil.showAlertDialog(e, newWindow);
        }
    }

    /**
     * Runs the company update only after the user presses OK in a confirmation alert. Closing the
     * alert or pressing Cancel leaves the files untouched. This variant passes true to updateRPV,
     * while companyUpdate passes false.
     */
    private static void confirmedCompanyUpdate(Stage newWindow, TextArea textArea, ToggleGroup radioGroup,
                                               RadioButton rbPreisanalyseUnternehmenBezeichnung,
                                               RadioButton rbPreisanalyseUnternehmenSteuernummer,
                                               TextField from, TextField to,
                                               File selectedDirectory, ActionEvent actionEvent) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.initOwner(newWindow);

        // showAndWait blocks until the alert closes. The result is empty when the alert is
        // dismissed without a button.
        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent() && (result.get() == ButtonType.OK)) {

            try {
                textArea.setText("Working...");
                RichtpreisUtil.UPDATE_TYPE updateType;
                // The selected toggle must be one of the two company buttons. Any other toggle, or
                // no selection (null), ends up in the IllegalStateException below, which the catch
                // turns into an error dialog.
                if (radioGroup.getSelectedToggle() == rbPreisanalyseUnternehmenBezeichnung) {
                    updateType = RichtpreisUtil.UPDATE_TYPE.MARKTPREIS_UNTERNEHMEN_BEZEICHNUNG;
                } else if (radioGroup.getSelectedToggle() == rbPreisanalyseUnternehmenSteuernummer) {
                    updateType = RichtpreisUtil.UPDATE_TYPE.MARKTPREIS_UNTERNEHMEN_STEUERNUMMER;
                } else {
                    throw new IllegalStateException("Unexpected value: " + radioGroup.getSelectedToggle());
                }
                // Both text fields are passed as they are, so empty text reaches updateRPV as an
                // empty string.
                RichtpreisUtil.Update update = new RichtpreisUtil.Update(updateType, from.getText(), to.getText());
                System.out.println("Type=" + updateType + ", from=" + update.from() + ", to=" + update.to());
                // The returned report replaces the "Working..." text. If an exception is thrown,
                // the area keeps showing "Working...".
                String sUpdates = BulkOperations.updateRPV(selectedDirectory, update, true);
                textArea.setText(sUpdates);
            } catch (Exception e) {
                DialogUtil.showAlertDialog(e,newWindow);
            }
        }
    }

    /**
     * Same selection and update steps as confirmedCompanyUpdate, but there is no confirmation
     * alert and updateRPV receives false instead of true.
     */
    private static void companyUpdate(TextArea textArea, ToggleGroup radioGroup,
                                      RadioButton rbPreisanalyseUnternehmenBezeichnung,
                                      RadioButton rbPreisanalyseUnternehmenSteuernummer,
                                      TextField from, TextField to, File selectedDirectory, Stage newWindow,
                                      ActionEvent actionEvent) {
        try {
            textArea.setText("Working...");
            RichtpreisUtil.UPDATE_TYPE updateType;
            if (radioGroup.getSelectedToggle() == rbPreisanalyseUnternehmenBezeichnung) {
                updateType = RichtpreisUtil.UPDATE_TYPE.MARKTPREIS_UNTERNEHMEN_BEZEICHNUNG;
            } else if (radioGroup.getSelectedToggle() == rbPreisanalyseUnternehmenSteuernummer) {
                updateType = RichtpreisUtil.UPDATE_TYPE.MARKTPREIS_UNTERNEHMEN_STEUERNUMMER;
            } else {
                throw new IllegalStateException("Unexpected value: " + radioGroup.getSelectedToggle());
            }
            RichtpreisUtil.Update update = new RichtpreisUtil.Update(updateType, from.getText(), to.getText());
            System.out.println("Type=" + updateType + ", from=" + update.from() + ", to=" + update.to());
            String sUpdates = BulkOperations.updateRPV(selectedDirectory, update, false);
            textArea.setText(sUpdates);
        } catch (Exception e) {
            DialogUtil.showAlertDialog(e,newWindow);
        }
    }

    /**
     * Runs the PREISANALYSE_TYP update after an OK confirmation, passing true to updateRPV. This
     * update type takes no from or to value, so both are null.
     */
    private static void confirmedPriceTypeUpdate(Stage newWindow, TextArea textArea, File selectedDirectory,
                                                 ActionEvent actionEvent) {

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.initOwner(newWindow);

        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent() && (result.get() == ButtonType.OK)) {

            try {
                textArea.setText("Working...");
                RichtpreisUtil.Update update = new RichtpreisUtil.Update(RichtpreisUtil.UPDATE_TYPE.PREISANALYSE_TYP, null, null);
                String sUpdates = BulkOperations.updateRPV(selectedDirectory, update, true);
                textArea.setText(sUpdates);
            } catch (Exception e) {
                DialogUtil.showAlertDialog(e, newWindow);
            }
        }
    }

    /**
     * Unconfirmed PREISANALYSE_TYP update. It passes false to updateRPV, with null for from and
     * to.
     */
    private static void priceTypeUpdate(TextArea textArea, File selectedDirectory, Stage newWindow,
                                        ActionEvent actionEvent) {
        try {
            textArea.setText("Working...");
            RichtpreisUtil.Update update = new RichtpreisUtil.Update(RichtpreisUtil.UPDATE_TYPE.PREISANALYSE_TYP, null, null);
            String sUpdates = BulkOperations.updateRPV(selectedDirectory, update, false);
            textArea.setText(sUpdates);
        } catch (Exception e) {
            DialogUtil.showAlertDialog(e, newWindow);
        }
    }

    /**
     * Confirmed unit update. The four unit buttons map one-to-one to four update types. Any other
     * toggle, or no selection, raises IllegalStateException, which is shown as a dialog.
     */
    private static void confirmedUnitUpdate(Stage newWindow, TextArea textArea, ToggleGroup radioGroup,
                                            RadioButton rbMasseinheitDe,
                                            RadioButton rbMasseinheitIt,
                                            RadioButton rbPreisanalyseMasseinheitDe,
                                            RadioButton rbPreisanalyseMasseinheitIt,
                                            TextField from, TextField to, File selectedDirectory,
                                            ActionEvent actionEvent) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.initOwner(newWindow);

        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent() && (result.get() == ButtonType.OK)) {

            try {
                textArea.setText("Working...");
                RichtpreisUtil.UPDATE_TYPE updateType;
                if (radioGroup.getSelectedToggle() == rbMasseinheitDe) {
                    updateType = RichtpreisUtil.UPDATE_TYPE.MASSEINHEIT_DE;
                } else if (radioGroup.getSelectedToggle() == rbMasseinheitIt) {
                    updateType = RichtpreisUtil.UPDATE_TYPE.MASSEINHEIT_IT;
                } else if (radioGroup.getSelectedToggle() == rbPreisanalyseMasseinheitDe) {
                    updateType = RichtpreisUtil.UPDATE_TYPE.PREISANALYSE_MASSEINHEIT_DE;
                } else if (radioGroup.getSelectedToggle() == rbPreisanalyseMasseinheitIt) {
                    updateType = RichtpreisUtil.UPDATE_TYPE.PREISANALYSE_MASSEINHEIT_IT;
                } else {
                    throw new IllegalStateException("Unexpected value: " + radioGroup.getSelectedToggle());
                }
                RichtpreisUtil.Update update = new RichtpreisUtil.Update(updateType, from.getText(), to.getText());
                System.out.println("Type=" + updateType + ", from=" + update.from() + ", to=" + update.to());
                String sUpdates = BulkOperations.updateRPV(selectedDirectory, update, true);
                textArea.setText(sUpdates);
            } catch (Exception e) {
                DialogUtil.showAlertDialog(e, newWindow);
            }
        }
    }

    /**
     * Unconfirmed counterpart of confirmedUnitUpdate. It has the same button-to-type mapping and
     * passes false to updateRPV.
     */
    private static void unitUpdate(TextArea textArea, ToggleGroup radioGroup, RadioButton rbMasseinheitDe,
                                   RadioButton rbMasseinheitIt, RadioButton rbPreisanalyseMasseinheitDe,
                                   RadioButton rbPreisanalyseMasseinheitIt, TextField from, TextField to,
                                   File selectedDirectory, Stage newWindow, ActionEvent actionEvent) {
        try {
            textArea.setText("Working...");
            RichtpreisUtil.UPDATE_TYPE updateType;
            if (radioGroup.getSelectedToggle() == rbMasseinheitDe) {
                updateType = RichtpreisUtil.UPDATE_TYPE.MASSEINHEIT_DE;
            } else if (radioGroup.getSelectedToggle() == rbMasseinheitIt) {
                updateType = RichtpreisUtil.UPDATE_TYPE.MASSEINHEIT_IT;
            } else if (radioGroup.getSelectedToggle() == rbPreisanalyseMasseinheitDe) {
                updateType = RichtpreisUtil.UPDATE_TYPE.PREISANALYSE_MASSEINHEIT_DE;
            } else if (radioGroup.getSelectedToggle() == rbPreisanalyseMasseinheitIt) {
                updateType = RichtpreisUtil.UPDATE_TYPE.PREISANALYSE_MASSEINHEIT_IT;
            } else {
                throw new IllegalStateException("Unexpected value: " + radioGroup.getSelectedToggle());
            }
            RichtpreisUtil.Update update = new RichtpreisUtil.Update(updateType, from.getText(), to.getText());
            System.out.println("Type=" + updateType + ", from=" + update.from() + ", to=" + update.to());
            String sUpdates = BulkOperations.updateRPV(selectedDirectory, update, false);
            textArea.setText(sUpdates);
        } catch (Exception e) {
            DialogUtil.showAlertDialog(e,newWindow);
        }
    }

    /**
     * The raw TableView type is why the unchecked warning is suppressed. The table must hold
     * BulkOperations.FileChanges rows, because the cell-value helpers cast to that type.
     */
    @SuppressWarnings("unchecked")
    private static void refreshChangesTable(TableView tableChanges, File selectedDirectory, ActionEvent actionEvent) {
        tableChanges.getItems().clear();
        // The list is rebuilt from the directory on each refresh rather than merged, so rows for
        // files that no longer exist disappear.
        List<BulkOperations.FileChanges> list2 = BulkOperations.getFileInformation(selectedDirectory);
        ObservableList<BulkOperations.FileChanges> data2 = FXCollections.observableArrayList(list2);
        tableChanges.setItems(data2);
    }

    /**
     * param.getValue() must be a FileChanges row; any other row type fails with
     * ClassCastException.
     */
    private static ObservableValue lastModifiedCellValue(TableColumn.CellDataFeatures param) {
        return ((BulkOperations.FileChanges) param.getValue()).getLastModifiedProperty();
    }

    /**
     * The file-name property is derived with selectedDirectory as an argument, so the same row can
     * show a different name if a different directory is passed.
     */
    private static ObservableValue changesFileNameCellValue(File selectedDirectory, TableColumn.CellDataFeatures param) {
        return ((BulkOperations.FileChanges) param.getValue()).getFileNameProperty(selectedDirectory);
    }

    /**
     * Lists the files under selectedDirectory that match the trimmed search text. A null or
     * whitespace-only search stops here with a message and does not call BulkOperations.
     */
    private static void searchFilesAndReport(TextField textField, TextArea textArea,
                                             File selectedDirectory, ActionEvent actionEvent) {
        try {
            String search = textField.getText();
            if (search == null || search.trim().isEmpty()) {
                textArea.setText("Empyt search!");
                return;
            }
            // Trimming happens before the search, so "  abc " searches for "abc".
            search = search.trim();
            textArea.setText("Working...");
            List<File> filesMatch = BulkOperations.getFilesForSearch(selectedDirectory, search);
            StringBuilder sb = new StringBuilder();
            sb.append("Files with match:");
            sb.append("\n");
            sb.append("\n");
            for (File f : filesMatch) {
                sb.append(BulkOperations.getSimplifiedFileName(selectedDirectory, f));
                sb.append("\n");
            }
            textArea.setText(sb.toString());

        } catch (Exception e) {
            // Unlike the update methods, failures here are rethrown unchecked instead of being
            // shown in a dialog.
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds a plain-text report with four sections, always in this order: .lock, .new, .old, then
     * Kodex mismatches. Each section header is printed even when its list is empty.
     */
    private static void reportFileStatus(TextArea textArea, File selectedDirectory,
                                         ActionEvent actionEvent) {
        try {
            textArea.setText("Working...");
            List<File> lockedFiles = BulkOperations.getFilesForExtension(selectedDirectory, ".lock");
            List<File> newFiles = BulkOperations.getFilesForExtension(selectedDirectory, ".new");
            List<File> oldFiles = BulkOperations.getFilesForExtension(selectedDirectory, ".old");
            Map<File, List<String>> kodexIssues = BulkOperations.getIssuesWithKodexMismatch(selectedDirectory);
            StringBuilder sb = new StringBuilder();
            // The summary line gives only counts. For example, 2, 0 and 1 files give "2 .lock
            // files, 0 .new files, 1 .old files".
            sb.append(lockedFiles.size())
                    .append(" .lock files, ")
                    .append(newFiles.size()).append(" .new files, ")
                    .append(oldFiles.size()).append(" .old files");
            sb.append("\n");
            sb.append("\n");
            sb.append("# Locked Files");
            sb.append("\n");
            for (File lf : lockedFiles) {
                sb.append(BulkOperations.getSimplifiedFileName(selectedDirectory, lf));
                Properties prop = new Properties();
                // Each .lock file is read as an XML properties file. A missing key prints as
                // "null". A file that is not valid properties XML aborts the whole report with the
                // wrapped IOException.
                prop.loadFromXML(new FileInputStream(lf));
                sb.append(" -> ")
                        .append("licenseUsername").append("=").append(prop.getProperty("licenseUsername"))
                        .append(", ")
                        .append("time").append("=").append(prop.getProperty("time"));
                sb.append("\n");
            }
            sb.append("\n");
            sb.append("# .new Files");
            sb.append("\n");
            for (File lf : newFiles) {
                sb.append(BulkOperations.getSimplifiedFileName(selectedDirectory, lf));
                sb.append("\n");
            }
            sb.append("\n");
            sb.append("# .old Files");
            sb.append("\n");
            for (File lf : oldFiles) {
                sb.append(BulkOperations.getSimplifiedFileName(selectedDirectory, lf));
                sb.append("\n");
            }
            sb.append("\n");
            sb.append("# Kodex Issues");
            sb.append("\n");
            // Files appear in the map's keySet order. Each file's codes are joined with ", ", so
            // the list ["A1", "B2"] prints as "A1, B2".
            for (File file : kodexIssues.keySet()) {
                List<String> kodexe = kodexIssues.get(file);
                sb.append(BulkOperations.getSimplifiedFileName(selectedDirectory, file));
                sb.append(": ");
                sb.append(String.join(", ", kodexe));
                sb.append("\n");
            }
            textArea.setText(sb.toString());
        } catch (IOException | JAXBException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The task is held in a one-element array so a close handler created before the task starts
     * can still reach it later. Both the array and its slot may be null, in which case nothing is
     * cancelled.
     */
    private static void cancelAnalysisTaskOnClose(Task[] taskRunning, WindowEvent event) {
        if (taskRunning != null && taskRunning[0] != null)
            taskRunning[0].cancel();
        LOGGER.fine("Stage Analysis is closing");
    }

    /**
     * Exports only the rows currently passing the filter, in filter order. headers and dataFormats
     * are parallel lists, so each header must be added together with its format.
     */
    private void exportAnalysisTable(TableFilter2 finalTableFilterAnalysis, ActionEvent event) {
        ExportUtil.ExportOptions exportOptions = new ExportUtil.ExportOptions();

        List<String> headers = new ArrayList<>();
        List<FormsManager.ExcelDataFormat> dataFormats = new ArrayList<>();

        headers.add(resourceBundleHelper.getResourceString("table.column.file"));
        dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);

        headers.add(resourceBundleHelper.getResourceString("table.column.phase"));
        dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);

        headers.add(resourceBundleHelper.getResourceString("table.column.betragAusschreibung"));
        dataFormats.add(FormsManager.ExcelDataFormat.CURRENCY);

        headers.add(resourceBundleHelper.getResourceString("table.column.angebotsverfahren"));
        dataFormats.add(FormsManager.ExcelDataFormat.DEFAULT);

        headers.add(resourceBundleHelper.getResourceString("table.column.betragAngebot"));
        dataFormats.add(FormsManager.ExcelDataFormat.CURRENCY);

        headers.add(resourceBundleHelper.getResourceString("table.column.betragAbrechnung"));
        dataFormats.add(FormsManager.ExcelDataFormat.CURRENCY);

        // Each row must add its six cells in the same order as the headers above: file, phase,
        // three amounts with angebotsverfahren between the first two, so the CURRENCY formats line
        // up with the amount cells.
        List<List<FormsManager.ExcelDataCell>> data = new ArrayList<>();
        ObservableList<AnalysisProperty> filteredList = finalTableFilterAnalysis.getFilteredList();
        for (AnalysisProperty ap : filteredList) {
            List<FormsManager.ExcelDataCell> datai = new ArrayList<>();
            data.add(datai);
            datai.add(new FormsManager.ExcelDataCell(ap.getFileNameProperty().get()));
            datai.add(new FormsManager.ExcelDataCell(ap.getTypeProperty().get()));
            datai.add(new FormsManager.ExcelDataCell(ap.getBetragAusschreibungProperty().get()));
            datai.add(new FormsManager.ExcelDataCell(ap.getAngebotsverfahrenProperty().get()));
            datai.add(new FormsManager.ExcelDataCell(ap.getBetragAngebotProperty().get()));
            datai.add(new FormsManager.ExcelDataCell(ap.getBetragAbrechnungProperty().get()));
        }
        try {
            FormsManager.exportTable("Analysis", headers, dataFormats, data);
        } catch (Exception e) {
            // An export failure is logged and shown to the user. It does not propagate to the
            // caller.
            LOGGER.warning(e.getMessage());
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    /**
     * Opens every selected row that has a file and skips rows whose file is null. A failure on one
     * file shows a dialog and continues with the remaining selections.
     */
    private void openSelectedAnalysisFiles(TableView tableAnalysis, ActionEvent event) {
        ObservableList<AnalysisProperty> selectedItems = tableAnalysis.getSelectionModel().getSelectedItems();
        for (AnalysisProperty ap : selectedItems) {
            if (ap.file != null) {
                try {
                    open(ap.file);
                } catch (Exception e) {
                    DialogUtil.showAlertDialog(e, getOwner());
                }
            }
        }
    }

    private static ObservableValue betragAbrechnungCellValue(TableColumn.CellDataFeatures param) {
        return ((AnalysisProperty) param.getValue()).getBetragAbrechnungProperty();
    }

    private static ObservableValue betragAngebotCellValue(TableColumn.CellDataFeatures param) {
        return ((AnalysisProperty) param.getValue()).getBetragAngebotProperty();
    }

    private static ObservableValue angebotsverfahrenCellValue(TableColumn.CellDataFeatures param) {
        return ((AnalysisProperty) param.getValue()).getAngebotsverfahrenProperty();
    }

    private static ObservableValue betragAusschreibungCellValue(TableColumn.CellDataFeatures param) {
        return ((AnalysisProperty) param.getValue()).getBetragAusschreibungProperty();
    }

    /**
     * Cells are reused across rows, so text, graphic and style are reset on every update.
     * Otherwise a recycled cell would keep the previous row's value and phase colour.
     */
    private TableCell<AnalysisProperty, String> analysisCellFactory(TableColumn column) {
        return new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                boolean colorCellOnly = true;
                setGraphic(null);

                if (item != null && !empty) {
                    setText(item);
                } else {
                    setText(null);
                }

                // rowIndex stays -1 while the cell has no row. Together with the bounds check
                // below, that skips colouring for empty or detached cells.
                int rowIndex = -1;
                if (getTableRow() != null) {
                    rowIndex = getTableRow().getIndex();
                }

                // Resets to the default background before the phase colour is applied. Rows that
                // match no case therefore end up uncoloured rather than stale.
                setStyle("-fx-background-color: -fx-background;");

                // The row is looked up by index in the table's own item list, so the index must
                // refer to that list.
                ObservableList<AnalysisProperty> items = tableViewProperty().get().getItems();

                if (items != null && rowIndex >= 0 && rowIndex < items.size()) {
                    AnalysisProperty analysisProperty = items.get(rowIndex);
                    if (colorCellOnly) {
                        // colour only this cell according to the phase
                        switch (analysisProperty.type) {
                            // Every phase uses the same 0.3 alpha and bold text. Only the RGB part
                            // differs between phases.
                            case AUSSCHREIBUNG ->
                                    setStyle("-fx-background-color: rgba(80,116,47, 0.3);-fx-font-weight: bold;");
                            case ANGEBOT ->
                                    setStyle("-fx-background-color: rgba(169,205,233, 0.3);-fx-font-weight: bold;");
                            case ABRECHNUNG ->
                                    setStyle("-fx-background-color: rgba(222,112,0, 0.3);-fx-font-weight: bold;");
                            case ABRECHNUNG_ENDSTAND ->
                                    setStyle("-fx-background-color: rgba(152,152,152, 0.3);-fx-font-weight: bold;");
                            case ERROR ->
                                    setStyle("-fx-background-color: rgba(139, 0, 0, 0.3);-fx-font-weight: bold;");
                        }
                    } else {
                        TableRow<?> currentRow = getTableRow();
                        if (currentRow != null) {

                            // All phase classes are removed before one is added, so a reused row
                            // carries at most one phase class.
                            currentRow.getStyleClass().remove("phaseAusschreibung");
                            currentRow.getStyleClass().remove("phaseAngebot");
                            currentRow.getStyleClass().remove("phaseAbrechnung");
                            currentRow.getStyleClass().remove("phaseAbrechnungEndstand");
                            currentRow.getStyleClass().remove("phaseError");

                            switch (analysisProperty.type) {
                                case AUSSCHREIBUNG ->
                                        currentRow.getStyleClass().add("phaseAusschreibung");
                                case ANGEBOT ->
                                        currentRow.getStyleClass().add("phaseAngebot");
                                case ABRECHNUNG ->
                                        currentRow.getStyleClass().add("phaseAbrechnung");
                                case ABRECHNUNG_ENDSTAND ->
                                        currentRow.getStyleClass().add("phaseAbrechnungEndstand");
                                case ERROR ->
                                        currentRow.getStyleClass().add("phaseError");
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Like the other analysis helpers, this requires the table rows to be AnalysisProperty
     * instances.
     */
    private static ObservableValue typeCellValue(TableColumn.CellDataFeatures param) {
        return ((AnalysisProperty) param.getValue()).getTypeProperty();
    }

    private static ObservableValue analysisFileNameCellValue(TableColumn.CellDataFeatures param) {
        return ((AnalysisProperty) param.getValue()).getFileNameProperty();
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
                Node node = fxmlLoader.load();
                LeistungLayout3Controller controllerLeistungenBauteileGesamt = fxmlLoader.getController();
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

    private ListCell createAbrechnungCell(ListView l) {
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

    /**
     * One row of the filter property sheet. Its key selects both the label text and, in
     * FilterPropertyEditorFactory, the editor that is built.
     */
    public class FilterItem implements PropertySheet.Item {

        /**
         * These keys are also resource bundle keys, since getDescription passes them straight to
         * getResourceString.
         */
        public static final String KEY_FILTER_BAUTEIL = "lbl.filterBauteil";
        public static final String KEY_FILTER_BAUFORTSCHRITT = "lbl.filterBaufortschritt";
        public static final String KEY_FILTER_LEISTUNG = "lbl.filterLeistung";
        public static final String KEY_FILTER_POSITION = "lbl.filterPosition";
        public static final String KEY_FILTER_KODEX = "lbl.filterKodex";
        public static final String KEY_FILTER_ARBEITSKATEGORIE = "lbl.filterArbeitskategorie";
        public static final String KEY_FILTER_TEILABSCHNITT = "lbl.filterTeilabschnitt";
        public static final String KEY_FILTER_GRUPPE = "lbl.filterGruppe";
        
        final String key;
        private final ObjectProperty<List<?>> property;
        private final eu.beltelix.myava.project._2017.Gruppe gruppe;

        public FilterItem(String key, ObjectProperty<List<?>> property) {
            this(key, property, null);
        }

        public FilterItem(String key, ObjectProperty<List<?>> property, eu.beltelix.myava.project._2017.Gruppe gruppe) {
            this.key = key;
            this.property = property;
            this.gruppe = gruppe;
        }

        @Override
        public Class<?> getType() {
            // The switch matches whole keys only. Listed keys edit a list of choices and every
            // other key is typed as String.
            Class c;
            switch (key) {
                case KEY_FILTER_BAUTEIL:
                case KEY_FILTER_LEISTUNG:
                case KEY_FILTER_KODEX:
                case KEY_FILTER_TEILABSCHNITT:
                case KEY_FILTER_GRUPPE:
                    c = ObservableList.class;
                    break;
                default:
                    c = String.class;
                    break;
            }
            return c;
        }

        @Override
        public String getCategory() {
            // Every filter returns the same empty category, so the sheet shows them as a single
            // group.
            return "";
        }

        @Override
        public String getName() {
            return getDescription();
        }

        @Override
        public String getDescription() {
            // A group filter is labelled with the generic group text plus the group's own name.
            // This lets several group filters carry separate labels.
            if (key != null && key.startsWith(KEY_FILTER_GRUPPE) && gruppe != null) {
                return resourceBundleHelper.getResourceString(KEY_FILTER_GRUPPE) + " " + gruppe.getName();
            } else {
                return resourceBundleHelper.getResourceString(key);
            }
        }

        @Override
        public Object getValue() {
            return property.get();
        }

        @Override
        public void setValue(Object value) {
            // Anything that is not a List is dropped, null included, so setValue cannot clear the
            // property.
            if (value instanceof List<?>) {
                List<?> lvalue = (List<?>) value;
                property.set(lvalue);
            }
        }

        @Override
        public Optional<ObservableValue<?>> getObservableValue() {
            return Optional.of(property);
        }
    }

    /**
     * Builds a check-combo editor whose choices come from the current project, and the Abrechnung
     * data when isAbrechnung is true. Items that are not FilterItem, and keys without a case, fall
     * back to the default editors.
     */
    public class FilterPropertyEditorFactory extends DefaultPropertyEditorFactory {

        final ProjectCache projectCache;
        final boolean isAbrechnung;
        public static final String FILTER_BAUTEIL_LEISTUNGEN = "-";

        public FilterPropertyEditorFactory(ProjectCache projectCache, boolean isAbrechnung) {
            this.projectCache = projectCache;
            this.isAbrechnung = isAbrechnung;
        }

        /**
         * Collects the Arbeitskategorie of leaf positions only, meaning those with no child
         * Leistung; parent positions are only recursed into. A null category is stored as "" and
         * each value is added once. Nothing happens if either list is null.
         */
        void updateSOAs(List<String> soas, List<LeistungPosition> lps) {
            if (soas != null && lps != null) {
                for (LeistungPosition lp : lps) {
                    if (lp.getLeistung().isEmpty()) {
                        String ak = lp.getArbeitskategorie();
                        if (ak == null) {
                            ak = "";
                        }
                        if (!soas.contains(ak)) {
                            soas.add(ak);
                        }
                    } else {
                        updateSOAs(soas, lp.getLeistung()); // recurse
                    }
                }
            }
        }

        @Override
        public PropertyEditor<?> call(PropertySheet.Item item) {
            if (item instanceof FilterItem) {
                final FilterItem filterItem = (FilterItem) item;
                switch (filterItem.key) {
                    case FilterItem.KEY_FILTER_BAUTEIL:
                        List<String> l = new ArrayList<>();

                        // The "-" choice is added only when the project has at least one Bauteil,
                        // and it always comes before the Bauteil ids.
                        List<Bauteil> bts = projectCache.getProject().getBauteil();
                        if (!bts.isEmpty()) {
                            l.add(FILTER_BAUTEIL_LEISTUNGEN);
                            for (Bauteil bt : bts) {
                                l.add(bt.getId());
                            }
                        }

                        return ComboBoxUtil.createCheckComboBoxEditor(item, l);

                    case FilterItem.KEY_FILTER_BAUFORTSCHRITT:
                        List<AbrechnungPaneLayoutController.BaufortschrittWahl> l2 = new ArrayList<>();

                        List<Baufortschritt> bfs = projectCache.getAbrechnung().getBaufortschritt();
                        if (!bfs.isEmpty()) {
                            for (Baufortschritt bf : bfs) {
                                Integer bfId = BaufortschrittUtil.getBaufortschrittId(projectCache.getAbrechnung(), bf);
                                l2.add(new AbrechnungPaneLayoutController.BaufortschrittWahl(bf, bfId));
                            }
                        }

                        // The entry with a null Baufortschritt is always appended last, even when
                        // none exist, so this list is never empty.
                        l2.add(new AbrechnungPaneLayoutController.BaufortschrittWahl(null, null));

                        return ComboBoxUtil.createCheckComboBoxEditor(item, l2);

                    case FilterItem.KEY_FILTER_LEISTUNG:
                        List<AbstractPaneLayoutController.LeistungTypI18N> l3 = new ArrayList<>();
                        l3.add(AbstractPaneLayoutController.LeistungTypI18N.NACH_MASS);
                        l3.add(AbstractPaneLayoutController.LeistungTypI18N.PAUSCHAL);
                        l3.add(AbstractPaneLayoutController.LeistungTypI18N.SICHERHEIT);

                        return ComboBoxUtil.createCheckComboBoxEditor(item, l3);

                    case FilterItem.KEY_FILTER_POSITION:
                        List<AbstractPaneLayoutController.InfoTypI18N> l4 = new ArrayList<>();
                        l4.add(AbstractPaneLayoutController.InfoTypI18N.NUR_STERNCHENPOSITION);
                        l4.add(AbstractPaneLayoutController.InfoTypI18N.STERNCHENPOSITION_MIT_PREISANALYSE);
                        l4.add(AbstractPaneLayoutController.InfoTypI18N.NUR_PREISANALYSE);
                        l4.add(AbstractPaneLayoutController.InfoTypI18N.STERNCHENPOSITION_MIT_MARKTPREISERHEBUNG);
                        l4.add(AbstractPaneLayoutController.InfoTypI18N.NUR_MARKTPREISERHEBUNG);

                        return ComboBoxUtil.createCheckComboBoxEditor(item, l4);

                    case FilterItem.KEY_FILTER_KODEX:
                        List<String> l5 = new ArrayList<>();

                        // Codes are built for three levels only and joined with dots, e.g. "01",
                        // "01.02", "01.02.03". Deeper children are not listed.
                        List<LeistungPosition> lps = projectCache.getLeistungenAllMergedAndSorted();
                        for (LeistungPosition lp1 : lps) {
                            l5.add(lp1.getId());

                            for (LeistungPosition lp2 : lp1.getLeistung()) {
                                l5.add(lp1.getId() + "." + lp2.getId());

                                for (LeistungPosition lp3 : lp2.getLeistung()) {
                                    l5.add(lp1.getId() + "." + lp2.getId() + "." + lp3.getId());
                                }
                            }
                        }
                        // Neupreis codes are appended after the regular ones and are not checked
                        // against them for repeats.
                        if (isAbrechnung) {
                            List<LeistungPosition> lpsn = projectCache.getAbrechnung().getNeupreis();
                            for (LeistungPosition lp1 : lpsn) {
                                l5.add(lp1.getId());

                                for (LeistungPosition lp2 : lp1.getLeistung()) {
                                    l5.add(lp1.getId() + "." + lp2.getId());

                                    for (LeistungPosition lp3 : lp2.getLeistung()) {
                                        l5.add(lp1.getId() + "." + lp2.getId() + "." + lp3.getId());
                                    }
                                }
                            }
                        }

                        return ComboBoxUtil.createCheckComboBoxEditor(item, l5);

                    case FilterItem.KEY_FILTER_ARBEITSKATEGORIE:
                        List<String> soas = new ArrayList<>();

                        updateSOAs(soas, projectCache.getLeistungenAllMergedAndSorted());

                        if (isAbrechnung) {
                            updateSOAs(soas, projectCache.getAbrechnung().getNeupreis());
                        }

                        // Natural String order is used, so a "" category, if present, sorts first.
                        Collections.sort(soas);

                        return ComboBoxUtil.createCheckComboBoxEditor(item, soas);

                    case FilterItem.KEY_FILTER_TEILABSCHNITT:
                        // With no Teilabschnitt values, the break falls through to the group check
                        // below. This key does not start with the group key, so the default editor
                        // is used.
                        if (projectCache.getInformation().getTeilabschnitt() == null
                                || projectCache.getInformation().getTeilabschnitt().getWert().isEmpty()) {
                            break;
                        }
                        List<LeistungPositionUtil.GruppenWertWahl> l6 = new ArrayList<>();
                        // The null choice always comes first, ahead of the defined values.
                        l6.add(new LeistungPositionUtil.GruppenWertWahl(null));

                        List<eu.beltelix.myava.project._2017.Gruppe.Wert> l7 = projectCache.getInformation()
                                .getTeilabschnitt().getWert();
                        for (eu.beltelix.myava.project._2017.Gruppe.Wert w : l7) {
                            l6.add(new LeistungPositionUtil.GruppenWertWahl(w));
                        }

                        return ComboBoxUtil.createCheckComboBoxEditor(item, l6);
                    default:
                        break;
                }
                // Reached for keys with no case above. Only a FilterItem with a Gruppe and a
                // group-prefixed key gets a choice list built from that Gruppe's values.
                if (filterItem.gruppe != null && filterItem.key != null
                        && filterItem.key.startsWith(FilterItem.KEY_FILTER_GRUPPE)) {
                    List<LeistungPositionUtil.GruppenWertWahl> lx = new ArrayList<>();
                    lx.add(new LeistungPositionUtil.GruppenWertWahl(null));

                    List<eu.beltelix.myava.project._2017.Gruppe.Wert> l7 = filterItem.gruppe.getWert();
                    for (eu.beltelix.myava.project._2017.Gruppe.Wert w : l7) {
                        lx.add(new LeistungPositionUtil.GruppenWertWahl(w));
                    }

                    return ComboBoxUtil.createCheckComboBoxEditor(item, lx);
                }
            }

            return super.call(item);
        }
    }

    /**
     * All the numbered Richtpreis actions pass only rpr.url() on; the editor variants also pass
     * true and rpr.toString(). The ActionEvent is ignored.
     */
    private void alignRpvAction4(Resources.RichtpreisResource rpr, ActionEvent t) {
        handleAlignRPV(rpr.url());
    }

    private void rpvEditorAction4(Resources.RichtpreisResource rpr, ActionEvent t) {
        handleRPVEditor(rpr.url(), true, rpr.toString());
    }

    private void alignPaAction3(Resources.RichtpreisResource rpr, ActionEvent t) {
        handleAlignPA(rpr.url());
    }

    private void alignRpvAction3(Resources.RichtpreisResource rpr, ActionEvent t) {
        handleAlignRPV(rpr.url());
    }

    private void rpvEditorAction3(Resources.RichtpreisResource rpr, ActionEvent t) {
        handleRPVEditor(rpr.url(), true, rpr.toString());
    }

    private void alignPaAction2(Resources.RichtpreisResource rpr, ActionEvent t) {
        handleAlignPA(rpr.url());
    }

    private void alignRpvAction2(Resources.RichtpreisResource rpr, ActionEvent t) {
        handleAlignRPV(rpr.url());
    }

    private void rpvEditorAction2(Resources.RichtpreisResource rpr, ActionEvent t) {
        handleRPVEditor(rpr.url(), true, rpr.toString());
    }

    private void alignPaAction1(Resources.RichtpreisResource rpr, ActionEvent t) {
        handleAlignPA(rpr.url());
    }

    private void alignRpvAction1(Resources.RichtpreisResource rpr, ActionEvent t) {
        handleAlignRPV(rpr.url());
    }

    private void rpvEditorAction1(Resources.RichtpreisResource rpr, ActionEvent t) {
        handleRPVEditor(rpr.url(), true, rpr.toString());
    }

    /**
     * The counter is never reset. Extended mode is switched on at the eleventh click and switched
     * on again at every later click, and only if menuItemExtended was injected.
     */
    private void enableExtendedMode(String styleExtendedMode, MouseEvent ev) {
        logoPaneClicks++;

        if (logoPaneClicks > 10) {
            if (menuItemExtended != null) {
                LOGGER.info("DEBUGGING switched on");
                Constants.EXTENDED_MODE.set(true);
                addStyle(logoPane, styleExtendedMode);
            }
        }
    }

    /**
     * One row of the file analysis table. It is non-static because the phase label is looked up
     * through the outer resourceBundleHelper.
     */
    public class AnalysisProperty {

        final String[] fnameSplit = null;

        private final File file;
        private final SimpleStringProperty fname;
        private final ObjectProperty<BigDecimal> betragAusschreibung;
        private final SimpleStringProperty angebotsverfahren;
        private final ObjectProperty<BigDecimal> betragAngebot;
        private final ObjectProperty<BigDecimal> betragAbrechnung;
        private final WorkingModeUtil.Type type;
        private final SimpleStringProperty value;

        private AnalysisProperty(File file, String fname, WorkingModeUtil.Type type, int folderLevel, final BigDecimal betragAusschreibung, AusschreibungTyp angebotsverfahren, final BigDecimal betragAngebot, BigDecimal betragAbrechnung) {
            this.file = file;
            this.fname = new SimpleStringProperty(fname);
            this.angebotsverfahren = new SimpleStringProperty();
            // Any other AusschreibungTyp, null included, leaves this property with a null value.
            if (angebotsverfahren == AusschreibungTyp.EINHEITSPREIS) {
                this.angebotsverfahren.set("€");
            } else if (angebotsverfahren == AusschreibungTyp.AUF_ABGEBOT) {
                this.angebotsverfahren.set("↑↓");
            }
            this.betragAusschreibung = new SimpleObjectProperty(betragAusschreibung);
            this.betragAngebot = new SimpleObjectProperty(betragAngebot);
            this.betragAbrechnung = new SimpleObjectProperty(betragAbrechnung);

            // A null type is mapped to ERROR before the switch, since switching on a null enum
            // throws NullPointerException.
            if (type == null) {
                type = WorkingModeUtil.Type.ERROR;
            }

            this.type = type;
            switch (type) {
                case AUSSCHREIBUNG:
                    this.value = new SimpleStringProperty(resourceBundleHelper.getResourceString("phaseAusschreibung"));
                    break;
                case ANGEBOT:
                    this.value = new SimpleStringProperty(resourceBundleHelper.getResourceString("phaseAngebot"));
                    break;
                case ABRECHNUNG:
                    this.value = new SimpleStringProperty(resourceBundleHelper.getResourceString("phaseAbrechnung"));
                    break;
                case ABRECHNUNG_ENDSTAND:
                    this.value = new SimpleStringProperty(resourceBundleHelper.getResourceString("phaseAbrechnungEndstand"));
                    break;
                default:
                    this.value = new SimpleStringProperty(resourceBundleHelper.getResourceString("phaseError"));
                    break;
            }
        }

        public StringProperty getFileNameProperty() {
            return fname;
        }

        public StringProperty getTypeProperty() {
            return value;
        }

        public ObjectProperty<BigDecimal> getBetragAusschreibungProperty() {
            return betragAusschreibung;
        }

        public StringProperty getAngebotsverfahrenProperty() {
            return angebotsverfahren;
        }

        public ObjectProperty<BigDecimal> getBetragAngebotProperty() {
            return betragAngebot;
        }

        public ObjectProperty<BigDecimal> getBetragAbrechnungProperty() {
            return betragAbrechnung;
        }

        /**
         * fnameSplit is always null, so the path is split again on every call. The elements
         * exclude any root, e.g. "a/b/c.xml" gives ["a", "b", "c.xml"].
         */
        String[] getFileSeparated() {
            if (fnameSplit == null) {
                Path path = Paths.get(fname.get());

                return StreamSupport.stream(path.spliterator(), false).map(Path::toString).toArray(String[]::new);
            }

            return fnameSplit;
        }

    }

    /**
     * Orders paths element by element, ignoring case. When depths differ and a mismatch hits the
     * last element of the shorter path, the file in that folder sorts before the deeper path.
     */
    class AnalysisComparator implements Comparator<AnalysisProperty> {

        @Override
        public int compare(AnalysisProperty first, AnalysisProperty second) {
            // Null on either side compares as equal rather than throwing.
            if (first == null || second == null) {
                return 0;
            }
            String[] fnamesA = first.getFileSeparated();
            String[] fnamesB = second.getFileSeparated();

            if (fnamesA.length == fnamesB.length) {
                for (int i = 0; i < fnamesA.length; i++) {
                    String a = fnamesA[i];
                    String b = fnamesB[i];
                    int cmp = a.compareToIgnoreCase(b);
                    if (cmp != 0) {
                        return cmp;
                    }
                }
            } else {
                int minLength = Math.min(fnamesA.length, fnamesB.length);
                for (int i = 0; i < minLength; i++) {
                    String a = fnamesA[i];
                    String b = fnamesB[i];
                    int cmp = a.compareToIgnoreCase(b);
                    if (cmp != 0) {
                        // With "a/z.x" against "a/b/c.x", index 1 differs and is A's last element,
                        // so -1 is returned and "a/z.x" sorts first even though "z.x" > "b".
                        if (i == fnamesA.length - 1) {
                            return -1;
                        }

                        if (i == fnamesB.length - 1) {
                            return 1;
                        }

                        return cmp;
                    }
                }
            }

            // Also reached when the shorter path is a prefix of the longer one, e.g. ["a"] and
            // ["a", "b"], so such paths compare as equal.
            return 0;
        }
    }

    /**
     * Open failures are shown in an alert dialog owned by this window instead of being thrown back
     * to the menu action.
     */
    private void openRecentFile(File f, ActionEvent t) {
        try {
            open(f);

        } catch (JAXBException | IOException | LockException e) {
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    private void openRecentDirectoryFile(File f, ActionEvent t) {
        try {
            open(f);

        } catch (JAXBException | IOException | LockException e) {
            DialogUtil.showAlertDialog(e, getOwner());
        }
    }

    public static class MassbuchPositionAuswahl {

        final Project proj;
        final MassbuchPosition mbp;
        final Integer weitervergabe;
        String s = null;

        public MassbuchPositionAuswahl(Project proj, MassbuchPosition mbp) {
            this(proj, mbp, null);
        }

        public MassbuchPositionAuswahl(Project proj, MassbuchPosition mbp, Integer weitervergabe) {
            this.proj = proj;
            this.mbp = mbp;
            this.weitervergabe = weitervergabe;
        }

        /**
         * The text is built on the first call and cached in s, so later changes to mbp or proj are
         * not reflected. Example output: "WV=2, [Name=Wert]".
         */
        @Override
        public String toString() {
            if (s == null) {
                StringBuilder sb = new StringBuilder();

                if (weitervergabe != null) {
                    sb.append("WV=");
                    sb.append(weitervergabe);
                    sb.append(", ");
                }

                Information information = ProjectUtil.getInformation(proj);
                // Each position group is matched to a project group by id. A group with no
                // matching value id still prints as "[Name=]", and groups with no matching id
                // print nothing.
                for (PositionGruppe g : mbp.getGruppe()) {

                    for (eu.beltelix.myava.project._2017.Gruppe gg : information.getGruppe()) {
                        if (gg.getId().equals(g.getRef())) {
                            sb.append("[");
                            sb.append(gg.getName());
                            sb.append("=");
                            for (eu.beltelix.myava.project._2017.Gruppe.Wert w : gg.getWert()) {
                                if (w.getId().equals(g.getWertRef())) {
                                    sb.append(w.getName());
                                }
                            }
                            sb.append("]");
                        }
                    }
                }

                s = sb.toString();
            }

            return s;
        }
    }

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
         * Both range bounds are inclusive; a missing bound leaves the range open on that side. A
         * missing date always counts as invalid.
         */
        private boolean isValidDatum() {
            LocalDate ld = this.datum.get();
            if (ld != null) {
                return !((dateRange.getInitialDate() != null && ld.isBefore(dateRange.getInitialDate()))
                        || (dateRange.getEndDate() != null && ld.isAfter(dateRange.getEndDate())));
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
