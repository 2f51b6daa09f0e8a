package eu.beltelix.myava;
import eu.beltelix.myava.project._2017.RichtpreisVerzeichnis;
import eu.beltelix.myava.serdes.RPVSerDes;
import eu.beltelix.myava.util.FileChooserUtil;
import eu.beltelix.myava.util.RichtpreisUtil;
import eu.beltelix.myava.util.rpv.BulkOperations;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

/**
 * The static handlers take every control, the owner window and the target directory as arguments
 * and keep no state of their own. Each operation comes in pairs. The confirm variant asks first
 * and passes true to BulkOperations, while the other passes false and, for the align operations,
 * hands the collected updates to handleAlign.
 */
public class MainLayoutController extends BorderPane implements Initializable {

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
}
