/*
 * Supplies the property sheet editors for the import dialogs, chosen by the runtime type of each
 * item's value. Column, row, sheet and ordering values are small wrapper objects, and each gets a
 * combo box over plain numbers or enum constants through comboEditor. comboEditor reads the number
 * out of the current wrapper and builds a new wrapper when the user picks an entry. A list of
 * price lists gets a check combo box that writes the checked entries back into that same list.
 * ImportItem is the sheet item whose ObjectProperty holds these values; every other value type
 * falls back to the default editors.
 */
package eu.beltelix.myava;

import eu.beltelix.myava.resource.LanguageResourceBundle;
import eu.beltelix.myava.util.rpv.ExcelRpv;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.util.StringConverter;

import org.apache.poi.ss.util.CellReference;
import org.controlsfx.control.CheckComboBox;
import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.AbstractPropertyEditor;
import org.controlsfx.property.editor.DefaultPropertyEditorFactory;
import org.controlsfx.property.editor.PropertyEditor;

/**
 * Property sheet editors of the import dialogs (price lists, columns, rows, sheets, ordering).
 */
public class ImportItemEditorFactory extends DefaultPropertyEditorFactory {

    /** Columns offered by the column chooser (A … AZ), besides "none". */
    static final int COLUMNS = 52;

    @Override
    public PropertyEditor<?> call(PropertySheet.Item item) {
        Object value = item.getValue();
        // Offers -1 plus 0..51, which is 53 entries. Example: -1 shows "-", 0 shows "A", 25 shows
        // "Z", 26 shows "AA" and 51 shows "AZ".
        if (value instanceof SpalteWahl) {
            List<Integer> cols = new ArrayList<>();
            for (int i = -1; i < COLUMNS; i++) {
                cols.add(i);
            }
            return comboEditor(item, cols, i -> i < 0 ? "-" : CellReference.convertNumToColString(i),
                    v -> ((SpalteWahl) v).col, SpalteWahl::new);
        }
        if (value instanceof ZeileWahl) {
            List<Integer> rows = new ArrayList<>();
            // Rows are zero based internally and limited to the first 1000; the text below shifts
            // them, so row 0 shows as "1".
            for (int i = 0; i < 1000; i++) {
                rows.add(i);
            }
            // rows are shown with the number Excel gives them
            return comboEditor(item, rows, i -> String.valueOf(i + 1), v -> ((ZeileWahl) v).row, ZeileWahl::new);
        }
        if (value instanceof TabellenblattWahl) {
            // The cast means a TabellenblattWahl value only works inside an ImportItem, since only
            // that class carries the sheet names; the choices are the indices 0..size-1, shown by
            // name.
            List<String> names = ((ImportItem) item).sheetNames;
            List<Integer> sheets = new ArrayList<>();
            for (int i = 0; i < names.size(); i++) {
                sheets.add(i);
            }
            return comboEditor(item, sheets, names::get, v -> ((TabellenblattWahl) v).index, i -> {
                TabellenblattWahl w = new TabellenblattWahl();
                w.index = i;
                return w;
            });
        }
        if (value instanceof PositionSortierungWahl) {
            return comboEditor(item, List.of(ExcelRpv.PositionSortierung.values()), Object::toString,
                    v -> ((PositionSortierungWahl) v).wahl, PositionSortierungWahl::new);
        }
        // An empty list also takes this branch, which yields a check box with no entries.
        if (value instanceof ObservableList<?> list && (list.isEmpty() || list.getFirst() instanceof RichtpreisWahl)) {
            // all lists start chosen; the property's list keeps the chosen ones
            @SuppressWarnings("unchecked")
            ObservableList<RichtpreisWahl> chosen = (ObservableList<RichtpreisWahl>) list;
            // The box shows a copy of the list, so entries the user unchecks stay offered while
            // the property's own list loses them.
            CheckComboBox<RichtpreisWahl> check = new CheckComboBox<>(FXCollections.observableArrayList(chosen));
            check.getCheckModel().checkAll();
            // Each check change replaces the whole content of the property's list with the checked
            // entries, in the order the check model keeps them.
            check.getCheckModel().getCheckedItems().addListener(
                    (ListChangeListener<RichtpreisWahl>) c -> chosen.setAll(check.getCheckModel().getCheckedItems()));
            return new AbstractPropertyEditor<Object, CheckComboBox<RichtpreisWahl>>(item, check) {
                @Override
                protected ObservableValue<Object> getObservableValue() {
                    // The editor hands back the list object itself; changes reach the caller
                    // through the list's contents, not through a new property value.
                    return new SimpleObjectProperty<>(chosen);
                }

                @Override
                public void setValue(Object value) {
                    // the chosen lists live in the property's own list
                }
            };
        }
        // Values of any other type get the editors of DefaultPropertyEditorFactory, which go by
        // the item's getType.
        return super.call(item);
    }

    /** A combo box over the choices; the item's value is made from the chosen one and read back from it. */
    private static <T> PropertyEditor<?> comboEditor(PropertySheet.Item item, List<T> choices, Function<T, String> text,
            Function<Object, T> read, Function<T, Object> make) {
        ComboBox<T> combo = new ComboBox<>(FXCollections.observableArrayList(choices));
        combo.setConverter(new StringConverter<T>() {
            @Override
            public String toString(T t) {
                return t == null ? "" : text.apply(t);
            }

            @Override
            public T fromString(String string) {
                // Maps typed text back by exact match against the display texts and gives null
                // when nothing matches, so "c" does not find column "C".
                return choices.stream().filter(t -> text.apply(t).equals(string)).findFirst().orElse(null);
            }
        });
        combo.setVisibleRowCount(15);
        return new AbstractPropertyEditor<Object, ComboBox<T>>(item, combo) {
            @Override
            protected ObservableValue<Object> getObservableValue() {
                // A null pick falls back to the item's current value, so clearing the combo never
                // writes null. Otherwise a new wrapper is built on every change. Example: picking
                // "C" in the column chooser yields new SpalteWahl(2).
                return Bindings.createObjectBinding(() -> combo.getValue() == null ? item.getValue() : make.apply(combo.getValue()),
                        combo.valueProperty());
            }

            @Override
            public void setValue(Object value) {
                // Unwraps the number for display. Example: SpalteWahl(2) selects the choice 2,
                // shown as "C". A value of another wrapper type throws ClassCastException in the
                // read cast.
                combo.setValue(value == null ? null : read.apply(value));
            }
        };
    }

    /** One import option; the label comes from its bundle key, edits go into the property. */
    public static class ImportItem implements PropertySheet.Item {

        private static final String BUNDLE = "eu/beltelix/myava/ImportItem";

        private final String bundleKey;
        private final ObjectProperty<Object> value;
        /**
         * Starts empty, so an item built without sheet names gives a sheet chooser with no
         * entries.
         */
        private List<String> sheetNames = List.of();

        public ImportItem(String bundleKey, ObjectProperty<Object> value) {
            this.bundleKey = bundleKey;
            this.value = value;
        }

        /** The sheet chooser over the given sheet names. */
        /** The property may hold the sheet index as an Integer; it then gets a TabellenblattWahl of it. */
        public ImportItem(String bundleKey, ObjectProperty<Object> value, List<String> sheetNames) {
            this(bundleKey, value);
            this.sheetNames = sheetNames;
            // After this the property holds a TabellenblattWahl, not an Integer, so whoever reads
            // the property later must unwrap the index from it.
            if (value.get() instanceof Integer index) {
                TabellenblattWahl wahl = new TabellenblattWahl();
                wahl.index = index;
                value.set(wahl);
            }
        }

        @Override
        public Class<?> getType() {
            // The editor choice depends on this runtime class; a null value reports Object.
            return value.get() == null ? Object.class : value.get().getClass();
        }

        @Override
        public String getCategory() {
            return "Import";
        }

        @Override
        public String getName() {
            // Looks the label up on every call with the current locale; a key missing from the
            // bundle throws MissingResourceException.
            return ResourceBundle.getBundle(BUNDLE, LanguageResourceBundle.getLocalee()).getString(bundleKey);
        }

        @Override
        public String getDescription() {
            return getName();
        }

        @Override
        public Object getValue() {
            return value.get();
        }

        @Override
        public void setValue(Object value) {
            this.value.set(value);
        }

        @Override
        public Optional<ObservableValue<? extends Object>> getObservableValue() {
            // Exposes the backing property itself, so the sheet follows changes made to it from
            // outside.
            return Optional.of(value);
        }
    }

    /** A price list to choose; entries without URL are skipped. */
    public static class RichtpreisWahl {

        private final URL url;
        private final String name;

        public RichtpreisWahl(URL url, String name) {
            this.url = url;
            this.name = name;
        }

        public URL getURL() {
            return url;
        }

        @Override
        public String toString() {
            // The check combo box shows entries through this text.
            return name;
        }
    }

    /** A row of the sheet. */
    public static class ZeileWahl {

        /**
         * Zero based; the chooser displays it plus one.
         */
        public int row;

        public ZeileWahl(int row) {
            this.row = row;
        }
    }

    /** A column of the sheet; -1 for none. */
    public static class SpalteWahl {

        public int col;

        public SpalteWahl(int col) {
            this.col = col;
        }
    }

    /** Ordering of the imported positions. */
    public static class PositionSortierungWahl {

        public ExcelRpv.PositionSortierung wahl;

        public PositionSortierungWahl(ExcelRpv.PositionSortierung wahl) {
            this.wahl = wahl;
        }
    }

    /** A sheet of the workbook. */
    public static class TabellenblattWahl {

        /**
         * Zero based index into the ImportItem's sheet names; it is 0 until set.
         */
        public int index;
    }
}
