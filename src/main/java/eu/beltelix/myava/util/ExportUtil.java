/*
 * Builds the option dialogs for exports and imports and writes a project's position list to Excel.
 * The options live as ObjectProperties in an ExportOptions map; showExportOptionsDialog wraps each
 * in an ExportItem for a ControlsFX PropertySheet, whose editors come from ExportItemFactory or
 * ExportPropertyEditorFactory, so edits land directly in the caller's properties. Both Excel
 * exports walk the merged and sorted positions of a ProjectCache with forEachPosition, which
 * supplies the dotted Kodex and the depth, and take quantity, unit price and amount from
 * getMengeEinheitspreisBetrag. exportExcel goes through FormsManager.exportTable, while
 * exportAnlageC1 writes Apache POI workbooks itself.
 */
package eu.beltelix.myava.util;

import eu.beltelix.myava.forms.FormsManager;
import eu.beltelix.myava.project._2017.Information;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Masseinheit;
import eu.beltelix.myava.project._2017.Position;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.cache.ProjectCache;


import eu.beltelix.myava.javafx.ComboBoxUtil;
import eu.beltelix.myava.project._2017.Regieliste;
import eu.beltelix.myava.resource.LanguageResourceBundle;
import eu.beltelix.myava.variante.VariantePaneLayoutController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.stage.Window;
import javafx.util.StringConverter;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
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
        /**
         * The labels are looked up as "Positionen." plus the constant name, for example
         * "Positionen.Selektiert", so renaming a constant needs a renamed bundle key.
         */
        Alle,
        AktuelleAnsichtFilter,
        Selektiert
    }

    /** Options of an export or import dialog, by key. */
    public static class ExportOptions extends HashMap<String, ObjectProperty<?>> {
    }

    /** One option of a PropertySheet; the edited value is written back into the property. */
    public class ExportItem implements PropertySheet.Item {
        /**
         * Bundle key of the label; the editor factories also match on it, as with "teilabschnitt"
         * and "regielisten".
         */
        private final String key;
        private final ObjectProperty<?> value;
        /**
         * Source of the Variante and Regielisten choices in ExportPropertyEditorFactory; null for
         * items that need none.
         */
        private final Project project;
        /**
         * Appended to the label as it is, so it must bring its own spacing.
         */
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

        /** A date option ("vonDatumInkl", "bisDatumInkl") is a date also while it is empty. */
        @Override
        public Class<?> getType() {
            // With no value, the type cannot be read from it: keys ending in DatumInkl count as
            // LocalDate so that a date editor is chosen, and any other key counts as Object.
            if (value.getValue() == null) {
                return key.endsWith("DatumInkl") ? LocalDate.class : Object.class;
            }
            // Otherwise the runtime class of the current value picks the editor, so the first
            // value a property holds fixes its editor.
            return value.getValue().getClass();
        }

        @Override
        public String getCategory() {
            // An empty category puts all options into one group.
            return "";
        }

        @Override
        public String getName() {
            // The sheet shows the name, so the name is the localised label.
            return getDescription();
        }

        /** The label of the key in ExportUtil's bundle, with the suffix set. */
        @Override
        public String getDescription() {
            ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE, LanguageResourceBundle.getLocalee());
            // A key missing from the bundle is shown as it is rather than throwing.
            String text = bundle.containsKey(key) ? bundle.getString(key) : key;
            return descriptionSuffix == null ? text : text + descriptionSuffix;
        }

        @Override
        public Object getValue() {
            return value.getValue();
        }

        /**
         * The wildcard property is written through an unchecked cast, so the editor's value type
         * is not checked here; a value of the wrong type surfaces only where the option is read.
         */
        @SuppressWarnings("unchecked")
        @Override
        public void setValue(Object newValue) {
            ((ObjectProperty<Object>) value).setValue(newValue);
        }

        @Override
        public Optional<ObservableValue<? extends Object>> getObservableValue() {
            // Exposes the property itself, so the sheet follows changes made to it from outside.
            return Optional.of(value);
        }
    }

    /** Editors of the export options, among them the Teilabschnitt chooser. */
    public static class ExportItemFactory extends DefaultPropertyEditorFactory {
        /**
         * May be null; the Teilabschnitt chooser then offers only the empty choice.
         */
        private final Information information;

        public ExportItemFactory(Information information) {
            this.information = information;
        }

        /** "teilabschnitt" chooses among no Teilabschnitt and the project's Teilabschnitt values. */
        @Override
        public PropertyEditor<?> call(PropertySheet.Item item) {
            // Matched on the key, so the chooser appears even while the value is null.
            if (item instanceof ExportItem exportItem && "teilabschnitt".equals(exportItem.key)) {
                List<LeistungPositionUtil.GruppenWertWahl> choices = new ArrayList<>();
                // The null entry stands for no Teilabschnitt and comes first.
                choices.add(new LeistungPositionUtil.GruppenWertWahl(null));
                if (information != null && information.getTeilabschnitt() != null) {
                    information.getTeilabschnitt().getWert().forEach(w -> choices.add(new LeistungPositionUtil.GruppenWertWahl(w)));
                }
                return Editors.createChoiceEditor(item, choices);
            }
            // Positionen options get a choice box over all constants, shown with localised labels
            // instead of the enum names.
            if (item.getValue() instanceof Positionen) {
                PropertyEditor<?> editor = Editors.createChoiceEditor(item, List.of(Positionen.values()));
                ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE, LanguageResourceBundle.getLocalee());
                @SuppressWarnings("unchecked")
                ComboBox<Object> comboBox = (ComboBox<Object>) editor.getEditor();
                comboBox.setConverter(new StringConverter<>() {
                    @Override
                    public String toString(Object value) {
                        return value == null ? "" : bundle.getString("Positionen." + value);
                    }

                    @Override
                    public Object fromString(String text) {
                        // Only the direction from value to label is implemented; fromString
                        // returns null.
                        return null;
                    }
                });
                return editor;
            }
            return super.call(item);
        }
    }

    /** Editors for Variante choices, Regielisten, Boolean, LocalDate and AktionBestehendeMassen. */
    public static class ExportPropertyEditorFactory extends DefaultPropertyEditorFactory {

        /** Variante and Regielisten choices come from the item's project; the other types get the default editors. */
        @Override
        public PropertyEditor<?> call(PropertySheet.Item item) {
            // Items without a project fall through to the default editors.
            if (item instanceof ExportItem exportItem && exportItem.project != null) {
                Project.Abrechnung abrechnung = ProjectUtil.getAbrechnung(exportItem.project);
                // Chosen by the type of the current value, so the property must already hold a
                // VarianteWahl; each Variante of the Abrechnung becomes a choice built from the
                // Variante and its id.
                if (exportItem.value.getValue() instanceof VariantePaneLayoutController.VarianteWahl) {
                    List<VariantePaneLayoutController.VarianteWahl> choices = new ArrayList<>();
                    abrechnung.getVariante().forEach(v -> choices.add(new VariantePaneLayoutController.VarianteWahl(v, v.getId())));
                    return Editors.createChoiceEditor(item, choices);
                }
                if ("regielisten".equals(exportItem.key)) {
                    List<RegielisteUtil.RegielisteWahl> choices = new ArrayList<>();
                    // One ProjectCache serves all the choices of this editor.
                    ProjectCache projectCache = new ProjectCache(exportItem.project);
                    // Regielisten are numbered from 1, in their order in the Abrechnung.
                    int nr = 1;
                    for (Regieliste regieliste : abrechnung.getRegieliste()) {
                        choices.add(new RegielisteUtil.RegielisteWahl(regieliste, projectCache, nr++, true));
                    }
                    // A check combo box, so several Regielisten can be chosen at once.
                    return ComboBoxUtil.createCheckComboBoxEditor(item, choices);
                }
            }
            return super.call(item);
        }
    }

    /** Saves the project to an .avax file the user picks; the open project keeps its own file. */
    public void exportAvax(Project project, File projectFile, Window owner) {
        // Delegates to ProjectUtil.saveWithDialog with the project and its current file.
        ProjectUtil.saveWithDialog(project, projectFile, owner);
    }

    /** The Leistungsverzeichnis as an Excel table: one row per position, amounts for the end positions. */
    public void exportExcel(Project project) {
        ProjectCache projectCache = new ProjectCache(project);
        // Thirteen columns; the formats list below must match them one by one: ten text columns,
        // then the quantity as number, and the unit price and amount as currency.
        List<String> headers = List.of("Kodex", "NP", "Typ", "Arbeitskategorie", "Kurztext (de)", "Kurztext (it)", "Langtext (de)",
                "Langtext (it)", "Einheit (de)", "Einheit (it)", "Menge", "Einheitspreis", "Betrag");
        List<FormsManager.ExcelDataFormat> formats = new ArrayList<>(Collections.nCopies(10, FormsManager.ExcelDataFormat.DEFAULT));
        formats.addAll(List.of(FormsManager.ExcelDataFormat.NUMBER, FormsManager.ExcelDataFormat.CURRENCY, FormsManager.ExcelDataFormat.CURRENCY));
        List<List<FormsManager.ExcelDataCell>> rows = new ArrayList<>();
        // The level starts at 1 and grows with depth; it selects the row options, so the nesting
        // shows in the table.
        forEachPosition(projectCache.getLeistungenAllMergedAndSorted(), null, 1, (id, level, lp) -> {
            FormsManager.ExcelDataCell.Options options = FormsManager.newInstanceOptionsBuilder(level).build();
            // Neupreis shows as "*", and a missing Typ or Arbeitskategorie as empty text.
            List<Object> values = new ArrayList<>(List.of(id, lp.isNeupreis() ? "*" : "", lp.getTyp() == null ? "" : lp.getTyp().value(),
                    lp.getArbeitskategorie() == null ? "" : lp.getArbeitskategorie()));
            for (String lang : List.of("de", "it")) {
                // Short texts, long texts and units each take German, then Italian, matching the
                // order of the headers.
                values.add(getBeschreibung(lp, lang).getKurztext());
            }
            for (String lang : List.of("de", "it")) {
                values.add(getBeschreibung(lp, lang).getLangtext());
            }
            for (String lang : List.of("de", "it")) {
                values.add(getMasseinheit(lp, lang));
            }
            // Three cells, all null for a group.
            values.addAll(getMengeEinheitspreisBetrag(lp, projectCache));
            List<FormsManager.ExcelDataCell> row = new ArrayList<>();
            values.forEach(v -> row.add(new FormsManager.ExcelDataCell(v, options)));
            rows.add(row);
        });
        try {
            FormsManager.exportTable("LV", headers, formats, rows);
        } catch (IOException e) {
            // The IOException is rethrown unchecked, so the method declares no checked exception.
            throw new UncheckedIOException(e);
        }
    }

    private interface PositionVisitor {
        void visit(String idComposed, int level, LeistungPosition lp);
    }

    /** Visits the positions in tree order with their composed Kodex and level (1 = category). */
    private static void forEachPosition(List<LeistungPosition> leistungen, String parentId, int level, PositionVisitor visitor) {
        // Pre-order: a position is visited before its children, which get its composed id as
        // parent, so "01" at level 1 comes before "01.02" at level 2.
        for (LeistungPosition lp : leistungen) {
            String id = parentId == null ? lp.getId() : parentId + "." + lp.getId();
            visitor.visit(id, level, lp);
            forEachPosition(lp.getLeistung(), id, level + 1, visitor);
        }
    }

    private static Position.Beschreibung getBeschreibung(LeistungPosition lp, String lang) {
        // A missing language yields an empty Beschreibung, so callers get null texts rather than a
        // NullPointerException.
        return lp.getBeschreibung().stream().filter(b -> lang.equals(b.getLang())).findFirst().orElseGet(Position.Beschreibung::new);
    }

    private static String getMasseinheit(LeistungPosition lp, String lang) {
        // Null when the position has no unit, or none in that language.
        return lp.getMasseinheit() == null ? null : lp.getMasseinheit().getBeschreibung().stream()
                .filter(b -> lang.equals(b.getLang())).map(Masseinheit.Beschreibung::getValue).findFirst().orElse(null);
    }

    /** Quantity, unit price with delta and amount of an end position; nulls for a group. */
    private static List<BigDecimal> getMengeEinheitspreisBetrag(LeistungPosition lp, ProjectCache projectCache) {
        // A position with children is a group and gets no figures.
        if (!lp.getLeistung().isEmpty()) {
            // Arrays.asList is used because List.of rejects nulls.
            return Arrays.asList(null, null, null);
        }
        // The quantity comes from the Masse lines through MassenUtil; when it is null, there is no
        // amount.
        BigDecimal menge = MassenUtil.getMasse(lp.getMasse(), projectCache);
        BigDecimal ep = PositionUtil.getEinheitspreisIncludingDelta(lp);
        // The amount is rounded to cents, half up: 2.5 × 3.333 = 8.3325 gives 8.33. A missing
        // quantity or price leaves the amount null.
        BigDecimal betrag = menge == null || ep == null ? null : menge.multiply(ep).setScale(2, RoundingMode.HALF_UP);
        return Arrays.asList(menge, ep, betrag);
    }

    /**
     * Writes the Anlage C1 (list of the positions) once per language: to the chosen file name with
     * "_de" and "_it" before ".xlsx". Each workbook has one sheet, a header row and one row per
     * position: Kodex (composed, dotted), short text, long text, unit, quantity, unit price,
     * amount; groups carry no unit, quantity or price.
     */
    public void exportAnlageC1(Project project, Window owner) {
        File file = FileChooserUtil.showSaveDialog(FileChooserUtil.getFileChooserExcel(null), owner);
        // A cancelled file dialog gives null, and nothing is written.
        if (file != null) {
            exportAnlageC1(project, file);
        }
    }

    /** Writes the two workbooks of exportAnlageC1 beside {@code file}. */
    static void exportAnlageC1(Project project, File file) {
        // Package-private, so code in the same package can run the export without the save dialog.
        ProjectCache projectCache = new ProjectCache(project);
        // Strips an .xlsx ending in any case: "LV.XLSX" gives "LV_de.xlsx" and "LV_it.xlsx"; a
        // name without that ending gets the suffixes appended.
        String base = file.getPath().replaceFirst("(?i)\\.xlsx$", "");
        for (String lang : List.of("de", "it")) {
            // Each language has its own workbook and stream, both closed by try-with-resources; an
            // error on the German file stops the loop before the Italian file is written.
            try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream os = new FileOutputStream(base + "_" + lang + ".xlsx")) {
                Sheet sheet = wb.createSheet(lang.equals("it") ? "Allegato C1" : "Anlage C1");
                List<String> headers = lang.equals("it")
                        ? List.of("Codice", "Descrizione breve", "Descrizione", "Unità", "Quantità", "Prezzo unitario", "Importo")
                        : List.of("Kodex", "Kurztext", "Langtext", "Einheit", "Menge", "Einheitspreis", "Betrag");
                Row header = sheet.createRow(0);
                for (int i = 0; i < headers.size(); i++) {
                    header.createCell(i).setCellValue(headers.get(i));
                }
                forEachPosition(projectCache.getLeistungenAllMergedAndSorted(), null, 1, (id, level, lp) -> {
                    // The next free row: after the header at row 0, the first position goes to row
                    // 1.
                    Row row = sheet.createRow(sheet.getLastRowNum() + 1);
                    row.createCell(0).setCellValue(id);
                    row.createCell(1).setCellValue(getBeschreibung(lp, lang).getKurztext());
                    row.createCell(2).setCellValue(getBeschreibung(lp, lang).getLangtext());
                    row.createCell(3).setCellValue(getMasseinheit(lp, lang));
                    // The figures go to columns 4 to 6; the null figures of groups leave those
                    // cells out.
                    List<BigDecimal> values = getMengeEinheitspreisBetrag(lp, projectCache);
                    for (int i = 0; i < values.size(); i++) {
                        if (values.get(i) != null) {
                            // Written as a double, so a value keeps only the precision a double
                            // can hold.
                            row.createCell(4 + i).setCellValue(values.get(i).doubleValue());
                        }
                    }
                });
                wb.write(os);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** Modal dialog that writes the choices back into {@code exportOptions}; true on OK. */
    public boolean showExportOptionsDialog(Information information, Window owner, ExportOptions exportOptions) {
        PropertySheet propertySheet = new PropertySheet();
        propertySheet.setPropertyEditorFactory(new ExportItemFactory(information));
        propertySheet.setModeSwitcherVisible(false);
        propertySheet.setSearchBoxVisible(false);
        // The options come from a HashMap, so they appear in no defined order.
        exportOptions.forEach((key, property) -> propertySheet.getItems().add(new ExportItem(key, property)));
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.setTitle(ResourceBundle.getBundle(BUNDLE, LanguageResourceBundle.getLocalee()).getString("dlg.export.title"));
        dialog.setResizable(true);
        // The height grows with the number of options: 4 options give 80 + 4 × 35 = 220.
        propertySheet.setPrefSize(480, 80 + 35 * exportOptions.size());
        dialog.getDialogPane().setContent(propertySheet);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // True only for OK; Cancel and closing the window give false. Edits reach the properties
        // through ExportItem.setValue as they are made, so only the return value tells OK from
        // Cancel.
        return dialog.showAndWait().filter(b -> b == ButtonType.OK).isPresent();
    }
}
