/*
 * Opens Projekteinstellungen in a main window and edits it through the controls of its two tabs.
 * The first tab sets the language and the tender type and adds a new Teilabschnitt through its add
 * button. The Projektparameter tab fills the CUP field. Each edit writes straight into the
 * project's Information, which is checked off the FX thread, and the Projektdaten overview then
 * shows the chosen language by its display name.
 */
package eu.beltelix.myava;

import static eu.beltelix.myava.FxTest.center;
import static eu.beltelix.myava.FxTest.fire;
import static eu.beltelix.myava.FxTest.onFx;
import static eu.beltelix.myava.FxTest.openWindow;
import static eu.beltelix.myava.FxTest.tabPane;
import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.beltelix.myava.project._2017.AusschreibungTyp;
import eu.beltelix.myava.project._2017.Information;
import eu.beltelix.myava.util.InfosUtil;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

/** Allgemein > Projekteinstellungen with its Projektparameter tab, through the main window's handlers. */
class ProjekteinstellungenLayoutControllerTest {

    @Test
    void settingsAndParametersGoIntoTheProjectAndTheOverviewFollows() throws Exception {
        MainScene window = openWindow();
        Information information = window.getProject().getInformation();
        onFx(() -> {
            window.getController().handleNavAllgemeinProjekteinstellungen();
            TabPane tabs = tabPane(window);
            Node settings = tabs.getTabs().get(0).getContent();
            ((ComboBox<String>) settings.lookup("#comboBoxSprache")).setValue("it");
            ((ComboBox<AusschreibungTyp>) settings.lookup("#comboBoxAusschreibungTyp")).setValue(AusschreibungTyp.AUF_ABGEBOT);
            // The new Teilabschnitt value gets a default name, which is checked below in the
            // project's value list.
            fire(settings, "Hinzufügen", 0);
            ((TextField) tabs.getTabs().get(1).getContent().lookup("#textFieldCup")).setText("B51H22000010001");
            return null;
        });
        assertEquals("it", information.getLang());
        assertEquals(AusschreibungTyp.AUF_ABGEBOT, information.getAusschreibungTyp());
        assertEquals("Neuer Teilabschnitt", information.getTeilabschnitt().getWert().getFirst().getName());
        // The CUP text is stored in the Information's infos under the key cup and read back
        // through InfosUtil.
        assertEquals("B51H22000010001", InfosUtil.getString(information.getInfos(), "cup"));

        // The language code it appears on the overview as Italienisch.
        assertEquals("Italienisch", onFx(() -> {
            window.getController().handleNavAllgemeinProjektdaten();
            return ((Label) center(window).lookup("#labelSprache")).getText();
        }));
    }
}
