/*
 * Opens Abrechnung > Weitervergabe for a project with one billed line of 10 units. The test then
 * works through its Vergabe and Aufteilung tabs. Two subcontracting entries are added to the first
 * quantity-book position and one is given a quantity, main company and share. Removing the last
 * entry is refused while the billed line refers to it and allowed once it does not. The project is
 * saved and read again, and the split per company is checked.
 */
package eu.beltelix.myava;

import static eu.beltelix.myava.AbrechnungTestSupport.line;
import static eu.beltelix.myava.FxTest.answerDialog;
import static eu.beltelix.myava.FxTest.center;
import static eu.beltelix.myava.FxTest.fire;
import static eu.beltelix.myava.FxTest.onFx;
import static eu.beltelix.myava.FxTest.openWindow;
import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.beltelix.myava.beans.AbrechnungWeitervergabe;
import eu.beltelix.myava.beans.Leistung3AngebotVarianteBaufortschritt;
import eu.beltelix.myava.project._2017.MassbuchPosition;
import eu.beltelix.myava.project._2017.MasseBaufortschritt;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.project._2017.Weitervergabe;
import eu.beltelix.myava.serdes.ProjectSerDes;
import eu.beltelix.myava.util.ProjectUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.Test;

/** Abrechnung > Weitervergabe through the main window's handler: entries, shares and the split per company. */
class WeitervergabeLayoutControllerTest {

    @Test
    void entriesAreAddedSplitAndOnlyAnUnreferencedLastOneIsRemoved() throws Exception {
        MainScene window = openWindow();
        Project project = AbrechnungTestSupport.project();
        // One billed line of 10 units on position 01.001, dated today, with no subcontracting
        // entry set.
        MasseBaufortschritt line = line(project, "01.001", LocalDate.now(), "10", null);
        window.setProject(project);
        TabPane tabs = onFx(() -> {
            window.getController().handleNavAbrechnungWeitervergabe();
            return (TabPane) center(window);
        });
        assertEquals(List.of("Vergabe", "Aufteilung"), tabs.getTabs().stream().map(Tab::getText).toList());
        Node vergabe = tabs.getTabs().getFirst().getContent();
        // the rows are built in a later pulse
        TableView<AbrechnungWeitervergabe> entries = onFx(() -> {
            TableView<Leistung3AngebotVarianteBaufortschritt> positionen = (TableView<Leistung3AngebotVarianteBaufortschritt>) vergabe
                    .lookup("#tblLeistungsverzeichnis");
            positionen.getSelectionModel().select(1);
            // Each press adds one entry to the selected row's position. The two presses give the
            // first quantity-book position two entries.
            fire(vergabe, "Hinzufügen", 0);
            fire(vergabe, "Hinzufügen", 0);
            return (TableView<AbrechnungWeitervergabe>) vergabe.lookup("#tblWeitervergabe");
        });
        MassbuchPosition mp = ProjectUtil.getAbrechnung(project).getMassbuch().getFirst();
        assertEquals(2, mp.getWeitervergabe().size());
        onFx(() -> {
            // of the first entry, 4 units (48 €), 30 € of them subcontracted to the Elektro KG
            entries.getItems().getFirst().masseProperty().set(new BigDecimal("4"));
            // Company 0 becomes the main company of the first entry, and company 1 gets a share of
            // 30.
            entries.getItems().getFirst().setBietergemeinschaft(0);
            entries.getItems().getFirst().unternehmerProperty(1).set(new BigDecimal("30"));
            return null;
        });

        // the line refers to the last entry: removing it is refused
        line.setWeitervergabe(1);
        onFx(() -> {
            entries.getSelectionModel().select(1);
            return null;
        });
        // Posted so the refusal dialog can be answered from this thread. closeInformation then
        // confirms it.
        Platform.runLater(() -> fire(vergabe, "Entfernen", 0));
        closeInformation();
        assertEquals(2, mp.getWeitervergabe().size());
        // With the reference cleared, the same removal of the last entry succeeds.
        line.setWeitervergabe(null);
        onFx(() -> {
            entries.getSelectionModel().select(1);
            fire(vergabe, "Entfernen", 0);
            return null;
        });
        assertEquals(1, mp.getWeitervergabe().size());

        // saved and read again, the entry keeps its quantity, main company and share
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // A round trip through marshalling checks that quantity, main company and share are
        // written and read back.
        ProjectSerDes.marshalProject(project, bos, false);
        Weitervergabe saved = ProjectSerDes.unmarshalProject(new ByteArrayInputStream(bos.toByteArray())).getAbrechnung().getMassbuch()
                .getFirst().getWeitervergabe().getFirst();
        assertEquals(List.of(new BigDecimal("4"), 0, new BigDecimal("30")),
                List.of(saved.getMasse(), saved.getBietergemeinschaft(), saved.getUnternehmer().get(1)));

        // 10 × 12 € billed: 30 € to the Elektro KG, the rest to the Bau GmbH
        TableView<?> aufteilung = onFx(() -> {
            tabs.getSelectionModel().select(1);
            return (TableView<?>) tabs.getTabs().get(1).getContent().lookup("#tableAufteilung");
        });
        // 10 × 12 = 120 billed. The main company gets 120 − 30 = 90.00 and the subcontracted
        // company 30. List.equals compares BigDecimal with equals, so 90.00 must carry two
        // decimals.
        assertEquals(List.of(new BigDecimal("90.00"), new BigDecimal("30")),
                aufteilung.getItems().stream().map(a -> ((eu.beltelix.myava.abrechnung.WeitervergabeAufteilungLayoutController.Anteil) a).betrag()).toList());
    }

    /**
     * Confirms the open information dialog with OK.
     */
    private static void closeInformation() throws Exception {
        answerDialog(ButtonType.OK);
    }
}
