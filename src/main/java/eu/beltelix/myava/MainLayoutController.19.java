package eu.beltelix.myava;
import eu.beltelix.myava.project._2017.Bauteil;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.resource.ResourceBundleHelper;
import eu.beltelix.myava.util.ContactUtil;
import eu.beltelix.myava.util.LeistungPositionUtil;
import eu.beltelix.myava.util.MassbuchUtil;
import eu.beltelix.myava.util.ProjectUtil;
import eu.beltelix.myava.util.RichtpreisUtil;
import eu.beltelix.myava.util.cache.ProjectCache;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.BorderPane;

/**
 * Main window controller whose handlers are wired from FXML. Each "danger" action asks for
 * confirmation first and changes the current project only after the user confirms, then refreshes
 * through handleAccordion(true).
 */
public class MainLayoutController extends BorderPane implements Initializable {
    private static final Logger LOGGER = Logger.getLogger(MainLayoutController.class.getName());
    private ResourceBundleHelper resourceBundleHelper;
    private MainScene mainScene;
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
}
