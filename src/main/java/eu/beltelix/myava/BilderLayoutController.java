/*
 * Shows a position's pictures, each as a byte array, in a list view scaled to 300 px high. The
 * caller's list is kept and changed in place when a picture is added or removed, and the list view
 * items are updated in step. An optional flag is set after each change to whether any picture
 * remains. updateBilder must be called before adding or removing.
 */
package eu.beltelix.myava;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.FileChooser;

/**
 * Controller of the pictures tab of a position (BilderLayout.fxml): shows the position's
 * pictures, adds one from a file and removes the selected one.
 */
public class BilderLayoutController {

    @FXML
    ResourceBundle resources;

    @FXML
    ListView<byte[]> listViewBilder;

    /**
     * The caller's list, changed in place; it is null until updateBilder is called.
     */
    private List<byte[]> bilder;

    /** The row's picture flag (its Bild column), kept in step with the list; may be null. */
    private BooleanProperty bild;

    @FXML
    void initialize() {
        // Each cell decodes its bytes into an image and shows the size in whole KB using integer
        // division; for example, 2500 bytes shows "2 KB".
        listViewBilder.setCellFactory(lv -> new ListCell<>() {
            @Override
            protected void updateItem(byte[] item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setGraphic(null);
                    setText(null);
                } else {
                    ImageView iv = new ImageView(new Image(new ByteArrayInputStream(item)));
                    iv.setPreserveRatio(true);
                    iv.setFitHeight(300);
                    setGraphic(iv);
                    setText(item.length / 1024 + " KB");
                }
            }
        });
    }

    /** Shows the given picture list; adding and removing change it in place. */
    public void updateBilder(List<byte[]> bilder) {
        updateBilder(bilder, null);
    }

    /** As {@link #updateBilder(List)}, and sets bild (may be null) to whether a picture is left after each change. */
    public void updateBilder(List<byte[]> bilder, BooleanProperty bild) {
        this.bilder = bilder;
        this.bild = bild;
        // The list view holds its own copy of the elements, so addBild and handleBildEntfernen
        // change both lists.
        listViewBilder.getItems().setAll(bilder);
    }

    private void bilderChanged() {
        if (bild != null) {
            bild.set(!bilder.isEmpty());
        }
    }

    @FXML
    void handleBildHinzufuegen() {
        FileChooser fc = new FileChooser();
        // Only these picture extensions are offered in the file dialog.
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter(resources.getString("lbl.bilder"), "*.png", "*.jpg", "*.jpeg", "*.gif", "*.bmp"));
        File f = fc.showOpenDialog(listViewBilder.getScene().getWindow());
        if (f != null) {
            try {
                // The whole file is read into memory and stored unchanged.
                addBild(Files.readAllBytes(f.toPath()));
            } catch (IOException e) {
                DialogUtil.showAlertDialog(e, listViewBilder.getScene().getWindow());
            }
        }
    }

    void addBild(byte[] bild) {
        bilder.add(bild);
        listViewBilder.getItems().add(bild);
        // Selects the new picture so it is visible right away.
        listViewBilder.getSelectionModel().selectLast();
        bilderChanged();
    }

    @FXML
    void handleBildEntfernen() {
        byte[] selected = listViewBilder.getSelectionModel().getSelectedItem();
        if (selected != null) {
            // An array's equals is identity, so this removes exactly the selected array, even if
            // another picture has the same bytes.
            bilder.remove(selected);
            listViewBilder.getItems().remove(selected);
            bilderChanged();
        }
    }
}
