package eu.beltelix.myava.util;

import eu.beltelix.myava.project._2017.Information;
import eu.beltelix.myava.project._2017.Project;

import java.io.File;
import java.util.HashMap;
import java.util.Optional;

import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.stage.Window;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.DefaultPropertyEditorFactory;
import org.controlsfx.property.editor.PropertyEditor;

/**
 * Exports of a project and the option dialogs of exports and imports.
 */
public class ExportUtil {

    /** What happens with existing quantities when quantities are imported. */
    public enum AktionBestehendeMassen {
        Loeschen,
        Behalten
    }

    /** Which positions are exported. */
    public enum Positionen {
        Alle,
        AktuelleAnsichtFilter,
        Selektiert
    }

    /** Options of an export or import dialog, by key. */
    public static class ExportOptions extends HashMap<String, ObjectProperty<?>> {
    }

    /** One option of a PropertySheet; the edited value is written back into the property. */
    public class ExportItem implements PropertySheet.Item {
        private final String key;
        private final ObjectProperty<?> value;
        private final Project project;
        private String descriptionSuffix;

        public ExportItem(String key, ObjectProperty<?> value) {
            this(key, value, null);
        }

        public ExportItem(String key, ObjectProperty<?> value, Project project) {
            this.key = key;
            this.value = value;
            this.project = project;
        }

        public void setDescriptionSuffix(String descriptionSuffix) {
            this.descriptionSuffix = descriptionSuffix;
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
            return value.getValue();
        }

        @SuppressWarnings("unchecked")
        @Override
        public void setValue(Object newValue) {
            ((ObjectProperty<Object>) value).setValue(newValue);
        }

        @Override
        public Optional<ObservableValue<? extends Object>> getObservableValue() {
            return Optional.of(value);
        }
    }

    /** Editors of the export options, among them the Teilabschnitt chooser. */
    public static class ExportItemFactory extends DefaultPropertyEditorFactory {
        private final Information information;

        public ExportItemFactory(Information information) {
            this.information = information;
        }

        @Override
        public PropertyEditor<?> call(PropertySheet.Item item) {
            throw new UnsupportedOperationException("not written yet");
        }
    }

    /** Editors for Variante choices, Regielisten, Boolean, LocalDate and AktionBestehendeMassen. */
    public static class ExportPropertyEditorFactory extends DefaultPropertyEditorFactory {

        @Override
        public PropertyEditor<?> call(PropertySheet.Item item) {
            throw new UnsupportedOperationException("not written yet");
        }
    }

    public void exportAvax(Project project, File projectFile, Window owner) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void exportExcel(Project project) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void exportAnlageC1(Project project, Window owner) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Modal dialog that writes the choices back into {@code exportOptions}; true on OK. */
    public boolean showExportOptionsDialog(Information information, Window owner, ExportOptions exportOptions) {
        throw new UnsupportedOperationException("not written yet");
    }
}
