/*
 * Compares two position lists with the main controller's tender comparison and reads the generated
 * sheet rows. A MainScene is built on an unshown stage just to reach the controller. The filled
 * rows are read through reflection, one marker plus the position id per row. The test expects the
 * same, removed, changed and added markers in id order.
 */
package eu.beltelix.myava;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.beltelix.myava.forms.FormsManager;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Masse;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Extras > comparing two tenders: the rows of the Excel sheet mark the positions only in the
 * file, only in the open project, changed and the same.
 */
class VergleichTest {

    /**
     * Builds a position with the given id and price and a single quantity line of 2.
     */
    private static LeistungPosition position(String id, String einheitspreis) {
        LeistungPosition l = new LeistungPosition();
        l.setId(id);
        l.setEinheitspreis(new BigDecimal(einheitspreis));
        Masse m = new Masse();
        m.setA("2");
        l.getMasse().add(m);
        return l;
    }

    @Test
    void rowsMarkRemovedAddedChangedAndSamePositions() throws Exception {
        // 01 is unchanged, 02 exists only in the first list, 03 changes price from 30 to 35, and
        // 04 exists only in the second list.
        List<LeistungPosition> from = List.of(position("01", "10"), position("02", "20"), position("03", "30"));
        List<LeistungPosition> to = List.of(position("01", "10"), position("03", "35"), position("04", "40"));
        List<List<FormsManager.ExcelDataCell>> data = new ArrayList<>();
        // The toolkit is started inside the test because this class has no BeforeAll method.
        FxTest.startToolkit();
        FxTest.onFx(() -> {
            javafx.stage.Stage stage = new javafx.stage.Stage();
            MainScene main = new MainScene(MyAVAApp.getMainResource(), stage, null);
            main.getController().addVergleichAusschreibung(data, null, from, to, false);
            return null;
        });

        // The cell's value field is private, so it is opened through reflection to read what each
        // row holds.
        Field value = FormsManager.ExcelDataCell.class.getDeclaredField("value");
        value.setAccessible(true);
        List<String> rows = new ArrayList<>();
        for (List<FormsManager.ExcelDataCell> row : data) {
            rows.add(value.get(row.get(0)) + " " + value.get(row.get(1)));
        }
        // Each row is read as its first two cells joined by a space. "=" marks the same position,
        // "-" one only in the first list, "~" a changed one, and "+" one only in the second list.
        assertEquals(List.of("= 01", "- 02", "~ 03", "+ 04"), rows);
    }
}
