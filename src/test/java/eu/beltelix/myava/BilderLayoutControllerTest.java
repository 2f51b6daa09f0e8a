/*
 * Loads the picture tab from its FXML and bundle, hands it a list of images, then adds one PNG and
 * removes it again. The controller works on the very list passed to updateBilder, so the test can
 * check that list directly alongside the ListView. Everything runs in one onFx call, because FXML
 * controls must be created and used on the FX thread.
 */
package eu.beltelix.myava;

import static eu.beltelix.myava.FxTest.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.beltelix.myava.util.ImageUtilTest;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The "Bild" tab, loaded as LeistungLayout3Controller loads it.
 */
class BilderLayoutControllerTest {

    @BeforeAll
    static void startToolkit() {
        FxTest.startToolkit();
    }

    @Test
    void pictureIsAddedShownAndRemoved() throws Exception {
        List<byte[]> bilder = new ArrayList<>();
        byte[] png = ImageUtilTest.png(20);
        onFx(() -> {
            FXMLLoader loader = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/BilderLayout.fxml"),
                    ResourceBundle.getBundle("eu/beltelix/myava/BilderLayout"));
            loader.load();
            BilderLayoutController c = loader.getController();
            c.updateBilder(bilder);
            c.addBild(png);
            assertEquals(List.of(png), bilder);
            assertEquals(1, c.listViewBilder.getItems().size());
            // With a single picture in the list, removal leaves the given list empty.
            c.handleBildEntfernen();
            assertTrue(bilder.isEmpty());
            return null;
        });
    }
}
