/*
 * Shows the project's groups in one list and the values of the selected group in a second list.
 * Both lists wrap the model's own lists, so adding, removing and renaming change the project
 * directly. Selecting a group decides which value list is shown. The add helper appends an item,
 * selects it and opens it for editing. initNameList and add are static so that the settings screen
 * reuses them for its Teilabschnitt list.
 */
package eu.beltelix.myava.allgemein;

import eu.beltelix.myava.project._2017.Gruppe;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.ProjectUtil;

import java.util.List;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.ListView;
import javafx.scene.control.cell.TextFieldListCell;
import javafx.util.StringConverter;

/**
 * Controller of the grouping screen (Gruppierung): the project's groups and their values, added,
 * renamed in place and removed.
 */
public class GruppierungLayoutController {

    @FXML
    ListView<Gruppe> listViewGruppen;
    @FXML
    ListView<Gruppe.Wert> listViewWerte;
    @FXML
    ResourceBundle resources;

    public void updateData(Project project) {
        initNameList(listViewGruppen, Gruppe::getName, Gruppe::setName);
        initNameList(listViewWerte, Gruppe.Wert::getName, Gruppe.Wert::setName);
        listViewGruppen.setItems(FXCollections.observableList(ProjectUtil.getInformation(project).getGruppe()));
        // The listener is added before selectFirst, so that first selection already fills the
        // value list. With no group selected, the value list gets a fresh empty list that belongs
        // to no group.
        listViewGruppen.getSelectionModel().selectedItemProperty().addListener((ov, o, gruppe) -> listViewWerte
                .setItems(gruppe == null ? FXCollections.observableArrayList() : FXCollections.observableList(gruppe.getWert())));
        listViewGruppen.getSelectionModel().selectFirst();
    }

    @FXML
    void handleGruppeHinzufuegen() {
        add(listViewGruppen, ProjectUtil::createGruppe, Gruppe::setName, resources.getString("lbl.neueGruppe"));
    }

    @FXML
    void handleGruppeEntfernen() {
        // Removing through the wrapped list deletes the groups from the project. The selection
        // then moves, and the listener above swaps in the values of the newly selected group, or
        // an empty list.
        listViewGruppen.getItems().removeAll(listViewGruppen.getSelectionModel().getSelectedItems());
    }

    @FXML
    void handleWertHinzufuegen() {
        // Without a selected group the value list is not a group's list, so a value added to it
        // would be kept nowhere.
        if (listViewGruppen.getSelectionModel().getSelectedItem() != null) {
            add(listViewWerte, ProjectUtil::createGruppeWert, Gruppe.Wert::setName, resources.getString("lbl.neuerWert"));
        }
    }

    @FXML
    void handleWertEntfernen() {
        listViewWerte.getItems().removeAll(listViewWerte.getSelectionModel().getSelectedItems());
    }

    /**
     * Makes the names of the list's items editable in place; the item stays in the list, so its
     * selection is kept.
     */
    static <T> void initNameList(ListView<T> listView, Function<T, String> getName, BiConsumer<T, String> setName) {
        listView.setEditable(true);
        // The default commit handler would set the returned item at the editing index. Here a
        // refresh is enough, because fromString has already renamed the item and only the cells
        // need redrawing.
        listView.setOnEditCommit(event -> listView.refresh());
        listView.setCellFactory(TextFieldListCell.forListView(new StringConverter<T>() {
            @Override
            public String toString(T item) {
                return item == null ? "" : getName.apply(item);
            }

            @Override
            public T fromString(String name) {
                // The editing index is read while the edit is still open, so it points at the item
                // whose text was typed, for example index 2 when the third row is edited.
                T item = listView.getItems().get(listView.getEditingIndex());
                setName.accept(item, name);
                return item;
            }
        }));
    }

    /** Adds a new item with the given name at the end, selects it and starts editing its name. */
    static <T> void add(ListView<T> listView, Supplier<T> create, BiConsumer<T, String> setName, String name) {
        T item = create.get();
        setName.accept(item, name);
        List<T> items = listView.getItems();
        items.add(item);
        listView.getSelectionModel().select(item);
        // layout creates the cell for the new row before edit is called. The new item is last, so
        // with three items before the add, editing starts at index 3.
        listView.layout();
        listView.edit(items.size() - 1);
    }
}
