package eu.beltelix.myava;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.project._2017.RichtpreisVerzeichnis;
import eu.beltelix.myava.resource.LanguageResourceBundle;
import eu.beltelix.myava.util.ExportUtil;
import eu.beltelix.myava.util.RichtpreisUtil;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.BorderPane;
import org.controlsfx.control.PropertySheet;

public class MainLayoutController extends BorderPane implements Initializable {

  private static final Logger LOGGER = Logger.getLogger(MainLayoutController.class.getName());

  /**
   * Pairs the button chosen in the review dialog with the issue rows whose apply flags the user
   * may have cleared; the list is read only when the button is YES.
   */
  public record AlignUpdates(Optional<ButtonType> buttonType,
      ObservableList<AbstractPaneLayoutController.ConsistencyProperty> listIssues) {
  }

  private MainScene mainScene;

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

}
