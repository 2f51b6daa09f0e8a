/*
 * Checks the document list of the billing. With the type combo set, the Neues Dokument button
 * appends a document of that type to the Abrechnung. The table's Dokument2 rows carry a date
 * property that writes through to the stored Dokument as its DATUM info. The test makes one
 * Übergabe and one Fertigstellung document and sets dates through the rows. It checks type and
 * title, reads the stored date from the reopened project, and finally clears a date through a
 * Dokument2 built over the stored document.
 */
package eu.beltelix.myava.abrechnung;

import static eu.beltelix.myava.FxTest.onFx;
import static eu.beltelix.myava.abrechnung.AbrechnungFx.lookup;
import static eu.beltelix.myava.abrechnung.AbrechnungFx.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import eu.beltelix.myava.FxTest;
import eu.beltelix.myava.MainScene;
import eu.beltelix.myava.beans.Dokument2;
import eu.beltelix.myava.project._2017.Dokument;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.DokumentUtil.DokumentTyp;
import eu.beltelix.myava.util.InfosUtil;
import eu.beltelix.myava.util.TimeUtil;

import java.time.LocalDate;

import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Abrechnung > Dokumente through MainLayoutController's navigation. */
class AbrechnungDokumenteLayoutControllerTest {

    @BeforeAll
    static void startToolkit() {
        FxTest.startToolkit();
    }

    @Test
    void documentsOfTwoTypesWithADateChangedAndCleared() throws Exception {
        MainScene window = AbrechnungFx.open(new Project(), "handleNavAbrechnungDokumente");
        TableView<Dokument2> table = onFx(() -> {
            ComboBox<DokumentTyp> typ = lookup(window, "comboTyp");
            typ.setValue(DokumentTyp.UEBERGABE);
            press(window, "Neues Dokument");
            typ.setValue(DokumentTyp.FERTIGSTELLUNG);
            press(window, "Neues Dokument");
            TableView<Dokument2> t = lookup(window, "tblDokumente");
            t.getItems().get(0).datumProperty().set(LocalDate.of(2026, 3, 2));
            t.getItems().get(1).datumProperty().set(LocalDate.of(2026, 9, 30));
            // Setting the second row's date twice leaves only the later value stored, as the check
            // on the reopened project shows.
            t.getItems().get(1).datumProperty().set(LocalDate.of(2026, 10, 1));
            return t;
        });
        Dokument uebergabe = window.getProject().getAbrechnung().getDokument().get(0);
        assertEquals("UEBERGABE", uebergabe.getType());
        // titelDe is the German title of the row's document model, here the protocol of the
        // Übergabe.
        assertEquals("Protokoll der \u00dcbergabe der Arbeiten", table.getItems().get(0).modellProperty().get().titelDe());

        Project reopened = FxTest.reopen(window.getProject());
        Dokument fertigstellung = reopened.getAbrechnung().getDokument().get(1);
        assertEquals("FERTIGSTELLUNG", fertigstellung.getType());
        assertEquals(LocalDate.of(2026, 10, 1), TimeUtil.toLocalDate(InfosUtil.getDate(fertigstellung, "DATUM")));

        Dokument2 reread = new Dokument2(fertigstellung);
        assertEquals(LocalDate.of(2026, 10, 1), reread.datumProperty().get());
        // Setting null removes the DATUM info, so getDate returns null for that document.
        reread.datumProperty().set(null);
        assertNull(InfosUtil.getDate(fertigstellung, "DATUM"));
    }
}
