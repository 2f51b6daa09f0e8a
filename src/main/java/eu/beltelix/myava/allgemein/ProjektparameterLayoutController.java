/*
 * Binds five text fields to string entries of the Information's Infos, one key per field. Each
 * field is loaded from its key and then writes every edit back. The Infos is created only when
 * something is first typed.
 */
package eu.beltelix.myava.allgemein;

import eu.beltelix.myava.project._2017.Infos;
import eu.beltelix.myava.project._2017.Information;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.InfosUtil;
import eu.beltelix.myava.util.ProjectUtil;

import java.util.Map;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;

/**
 * Controller of the project parameters tab (Projektparameter): the project's title in both
 * languages, its place and its tender codes, kept in the Infos of the project's Information.
 */
public class ProjektparameterLayoutController {

    /** Infos keys of the parameters. */
    public static final String BEZEICHNUNG_DE = "bezeichnung_de", BEZEICHNUNG_IT = "bezeichnung_it", ORT = "ort",
            CUP = "cup", CIG = "cig";

    @FXML
    TextField textFieldBezeichnungDe;
    @FXML
    TextField textFieldBezeichnungIt;
    @FXML
    TextField textFieldOrt;
    @FXML
    TextField textFieldCup;
    @FXML
    TextField textFieldCig;

    /** Shows the parameters; the first change gives the Information its Infos. */
    public void updateData(Project project) {
        Information information = ProjectUtil.getInformation(project);
        // Map.of pairs each field with its key. Its iteration order is unspecified, which does not
        // matter because each pair is handled on its own.
        Map.of(textFieldBezeichnungDe, BEZEICHNUNG_DE, textFieldBezeichnungIt, BEZEICHNUNG_IT, textFieldOrt, ORT,
                textFieldCup, CUP, textFieldCig, CIG).forEach((textField, key) -> {
                    String value = information.getInfos() == null ? null : InfosUtil.getString(information.getInfos(), key);
                    // The text is set before the listener is added, so loading neither writes back
                    // nor creates an Infos.
                    textField.setText(value == null ? "" : value);
                    textField.textProperty().addListener((ov, o, n) -> {
                        if (information.getInfos() == null) {
                            information.setInfos(new Infos());
                        }
                        // Clearing a field passes null rather than an empty string.
                        InfosUtil.setString(information.getInfos(), key, n.isEmpty() ? null : n);
                    });
                });
    }
}
