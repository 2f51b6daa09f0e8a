package eu.beltelix.myava.javafx;

import java.util.concurrent.Callable;

import javafx.scene.control.TableCell;
import javafx.util.StringConverter;
import javafx.util.converter.DefaultStringConverter;

/**
 * Editable text cell with keyboard traversal between cells. Columns whose user data is
 * NOT_TRAVERSABLE are skipped.
 */
public class EditCell<S, T> extends TableCell<S, T> {

    public static final StringConverter<String> IDENTITY_CONVERTER = new DefaultStringConverter();

    /** Marker for a column's user data: traversal skips that column. */
    public static final Object NOT_TRAVERSABLE = new Object();

    public EditCell(StringConverter<T> converter) {
        throw new UnsupportedOperationException("not written yet");
    }

    public EditCell(StringConverter<T> converter, boolean b) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** addRow (nullable) is called to add a new row. */
    public EditCell(StringConverter<T> converter, boolean b, Callable<Void> addRow) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static <S> TableCell<S, String> createStringEditCell(boolean b, Callable<Void> addRow) {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    protected void updateItem(T item, boolean empty) {
        throw new UnsupportedOperationException("not written yet");
    }
}
