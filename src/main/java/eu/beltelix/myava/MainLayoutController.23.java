package eu.beltelix.myava;
import eu.beltelix.myava.allgemein.AllgemeinPaneLayoutController;
import eu.beltelix.myava.resource.CombinedResourceBundle;
import eu.beltelix.myava.resource.LanguageResourceBundle;
import eu.beltelix.myava.resource.ResourceBundleHelper;

import java.awt.Desktop;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.URI;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.logging.Logger;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Screen;
import javafx.stage.Stage;

/**
 * Controller for the main layout's help, support and info menus. Each handler opens its own window
 * or dialog, and most are parented to getOwner() when it is non-null.
 */
public class MainLayoutController extends BorderPane implements Initializable
{
    private static final Logger LOGGER = Logger.getLogger(MainLayoutController.class.getName());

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

    private ResourceBundleHelper resourceBundleHelper;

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
            stage.setOnCloseRequest(event -> _lambda$handleTastaturkurzbefehleMenuAction$158(wv, event));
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
            stage.setOnCloseRequest(event -> _lambda$handleTipsAndTricksMenuAction$159(wv, event));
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
            stage.setOnCloseRequest(event -> _lambda$handleFAQMenuAction$160(wv, event));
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
            propertyCol.setCellValueFactory(cellData -> _lambda$handleInfoMenuAction$161(cellData));
            propertyCol.setPrefWidth(200);
            columns.add(propertyCol);

            TableColumn<AboutProperty, String> valueCol = new TableColumn<>(resourceBundleHelper.getResourceString("table.column.value"));
            valueCol.setCellValueFactory(cellData -> _lambda$handleInfoMenuAction$162(cellData));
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
            tableAbout.setOnMousePressed(event -> _lambda$handleInfoMenuAction$163(tableAbout, loggingName, event));
            tableAbout.setOnKeyPressed(new EventHandler<KeyEvent>()
            {
                // CONTROL_ANY accepts C whether or not Control is held, so a plain C press also
                // copies the selection.
                final KeyCodeCombination copyKeyCodeCompination = new KeyCodeCombination(KeyCode.C, KeyCombination.CONTROL_ANY);

                @Override
                public void handle(KeyEvent event)
                {
                    if (copyKeyCodeCompination.match(event))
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
                                for (AboutProperty tva : selectedItems)
                                {
                                    sb.append(tva.getNameProperty().get()).append("\t");
                                    sb.append(tva.getValueProperty().get());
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
}
