/*
 * Binds the project's Lohnkostenanteil to a text field. A TextFormatter with
 * MyBigDecimalStringConverter starts at the stored value, and every committed value change is
 * written back to the Information.
 */
package eu.beltelix.myava.ausschreibung;

import eu.beltelix.myava.javafx.util.converter.MyBigDecimalStringConverter;
import eu.beltelix.myava.project._2017.Information;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.ProjectUtil;

import java.math.BigDecimal;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

/**
 * Controller of the labour share tab (Lohnkostenanteil).
 */
public class LohnkostenanteilLayoutController {

    @FXML
    private TextField textFieldLohnkostenanteil;

    public void updateData(Project project) {
        Information information = ProjectUtil.getInformation(project);
        // TextFormatter updates its value on commit (Enter or focus loss), not on every keystroke,
        // so the model changes only then.
        TextFormatter<BigDecimal> formatter = new TextFormatter<>(new MyBigDecimalStringConverter(), information.getLohnkostenanteil());
        textFieldLohnkostenanteil.setTextFormatter(formatter);
        formatter.valueProperty().addListener((ov, oldValue, newValue) -> information.setLohnkostenanteil(newValue));
    }
}
