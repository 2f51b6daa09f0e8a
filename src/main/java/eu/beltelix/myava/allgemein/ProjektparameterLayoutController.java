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

    public void updateData(Project project) {
        Information information = ProjectUtil.getInformation(project);
        if (information.getInfos() == null) {
            information.setInfos(new Infos());
        }
        Infos infos = information.getInfos();
        Map.of(textFieldBezeichnungDe, BEZEICHNUNG_DE, textFieldBezeichnungIt, BEZEICHNUNG_IT, textFieldOrt, ORT,
                textFieldCup, CUP, textFieldCig, CIG).forEach((textField, key) -> {
                    String value = InfosUtil.getString(infos, key);
                    textField.setText(value == null ? "" : value);
                    textField.textProperty().addListener(
                            (ov, o, n) -> InfosUtil.setString(infos, key, n.isEmpty() ? null : n));
                });
    }
}
