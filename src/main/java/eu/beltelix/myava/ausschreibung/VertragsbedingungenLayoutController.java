/*
 * Binds the DE and IT contract terms of the project to two text areas. It takes each language's
 * LanguageString from the Information's list, creating it if missing, fills the area from it and
 * writes every later text change back.
 */
package eu.beltelix.myava.ausschreibung;

import eu.beltelix.myava.project._2017.LanguageString;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.LanguageStringUtil;
import eu.beltelix.myava.util.ProjectUtil;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.TextArea;

/**
 * Controller of the contract terms tab (Vertragsbedingungen).
 */
public class VertragsbedingungenLayoutController {

    @FXML
    private TextArea textAreaDe;
    @FXML
    private TextArea textAreaIt;

    public void updateData(Project project) {
        List<LanguageString> list = ProjectUtil.getInformation(project).getVertragsbedingungen();
        // retrieveOrInitLanguageString creates the entry for the language if it is missing, so
        // bind always gets a LanguageString to write to.
        bind(textAreaDe, LanguageStringUtil.retrieveOrInitLanguageString(list, "de"));
        bind(textAreaIt, LanguageStringUtil.retrieveOrInitLanguageString(list, "it"));
    }

    private static void bind(TextArea textArea, LanguageString languageString) {
        // The text is set before the listener is added, so loading the value does not write it
        // back.
        textArea.setText(languageString.getValue());
        textArea.textProperty().addListener((ov, oldValue, newValue) -> languageString.setValue(newValue));
    }
}
