package eu.beltelix.myava;

import java.util.Properties;
import java.util.logging.Logger;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.SplitMenuButton;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.BorderPane;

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

}
