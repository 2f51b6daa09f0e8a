package eu.beltelix.myava.util;

import eu.beltelix.myava.project._2017.Information;
import eu.beltelix.myava.project._2017.Project;

import eu.beltelix.myava.javafx.ComboBoxUtil;
import eu.beltelix.myava.project._2017.Regieliste;
import eu.beltelix.myava.resource.LanguageResourceBundle;
import eu.beltelix.myava.util.cache.ProjectCache;
import eu.beltelix.myava.variante.VariantePaneLayoutController;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.stage.Window;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.DefaultPropertyEditorFactory;
import org.controlsfx.property.editor.Editors;
import org.controlsfx.property.editor.PropertyEditor;

/**
 * Exports of a project and the option dialogs of exports and imports.
 */
public class ExportUtil {

    /** Labels of the export options, by key. */
    private static final String BUNDLE = "eu/beltelix/myava/util/ExportUtil";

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
            return value.getValue() == null ? Object.class : value.getValue().getClass();
        }

        @Override
        public String getCategory() {
            return "";
        }

        @Override
        public String getName() {
            return getDescription();
        }

        /** The label of the key in ExportUtil's bundle, with the suffix set. */
        @Override
        public String getDescription() {
            ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE, LanguageResourceBundle.getLocalee());
            String text = bundle.containsKey(key) ? bundle.getString(key) : key;
            return descriptionSuffix == null ? text : text + descriptionSuffix;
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

        /** "teilabschnitt" chooses among no Teilabschnitt and the project's Teilabschnitt values. */
        @Override
        public PropertyEditor<?> call(PropertySheet.Item item) {
            if (item instanceof ExportItem exportItem && "teilabschnitt".equals(exportItem.key)) {
                List<LeistungPositionUtil.GruppenWertWahl> choices = new ArrayList<>();
                choices.add(new LeistungPositionUtil.GruppenWertWahl(null));
                if (information != null && information.getTeilabschnitt() != null) {
                    information.getTeilabschnitt().getWert().forEach(w -> choices.add(new LeistungPositionUtil.GruppenWertWahl(w)));
                }
                return Editors.createChoiceEditor(item, choices);
            }
            return super.call(item);
        }
    }

    /** Editors for Variante choices, Regielisten, Boolean, LocalDate and AktionBestehendeMassen. */
    public static class ExportPropertyEditorFactory extends DefaultPropertyEditorFactory {

        /** Variante and Regielisten choices come from the item's project; the other types get the default editors. */
        @Override
        public PropertyEditor<?> call(PropertySheet.Item item) {
            if (item instanceof ExportItem exportItem && exportItem.project != null) {
                Project.Abrechnung abrechnung = ProjectUtil.getAbrechnung(exportItem.project);
                if (exportItem.value.getValue() instanceof VariantePaneLayoutController.VarianteWahl) {
                    List<VariantePaneLayoutController.VarianteWahl> choices = new ArrayList<>();
                    abrechnung.getVariante().forEach(v -> choices.add(new VariantePaneLayoutController.VarianteWahl(v, v.getId())));
                    return Editors.createChoiceEditor(item, choices);
                }
                if ("regielisten".equals(exportItem.key)) {
                    List<RegielisteUtil.RegielisteWahl> choices = new ArrayList<>();
                    ProjectCache projectCache = new ProjectCache(exportItem.project);
                    int nr = 1;
                    for (Regieliste regieliste : abrechnung.getRegieliste()) {
                        choices.add(new RegielisteUtil.RegielisteWahl(regieliste, projectCache, nr++, true));
                    }
                    return ComboBoxUtil.createCheckComboBoxEditor(item, choices);
                }
            }
            return super.call(item);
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
        PropertySheet propertySheet = new PropertySheet();
        propertySheet.setPropertyEditorFactory(new ExportItemFactory(information));
        propertySheet.setModeSwitcherVisible(false);
        propertySheet.setSearchBoxVisible(false);
        exportOptions.forEach((key, property) -> propertySheet.getItems().add(new ExportItem(key, property)));
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.setTitle(ResourceBundle.getBundle(BUNDLE, LanguageResourceBundle.getLocalee()).getString("dlg.export.title"));
        dialog.setResizable(true);
        dialog.getDialogPane().setContent(propertySheet);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        return dialog.showAndWait().filter(b -> b == ButtonType.OK).isPresent();
    }
}
