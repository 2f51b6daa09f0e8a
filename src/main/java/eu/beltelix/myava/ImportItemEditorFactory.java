package eu.beltelix.myava;

import eu.beltelix.myava.util.rpv.ExcelRpv;

import java.net.URL;
import java.util.List;
import java.util.Optional;

import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ObservableValue;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.DefaultPropertyEditorFactory;
import org.controlsfx.property.editor.PropertyEditor;

/**
 * Property sheet editors of the import dialogs (price lists, columns, rows, sheets, ordering).
 */
public class ImportItemEditorFactory extends DefaultPropertyEditorFactory {

    @Override
    public PropertyEditor<?> call(PropertySheet.Item item) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** One import option; the label comes from its bundle key, edits go into the property. */
    public static class ImportItem implements PropertySheet.Item {

        private final String bundleKey;
        private final ObjectProperty<Object> value;

        public ImportItem(String bundleKey, ObjectProperty<Object> value) {
            this.bundleKey = bundleKey;
            this.value = value;
        }

        /** The sheet chooser over the given sheet names. */
        public ImportItem(String bundleKey, ObjectProperty<Object> value, List<String> sheetNames) {
            throw new UnsupportedOperationException("not written yet");
        }

        @Override
        public Class<?> getType() {
            throw new UnsupportedOperationException("not written yet");
        }

        @Override
        public String getCategory() {
            throw new UnsupportedOperationException("not written yet");
        }

        @Override
        public String getName() {
            throw new UnsupportedOperationException("not written yet");
        }

        @Override
        public String getDescription() {
            throw new UnsupportedOperationException("not written yet");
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
    }

    /** A row of the sheet. */
    public static class ZeileWahl {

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

        public int index;
    }
}
