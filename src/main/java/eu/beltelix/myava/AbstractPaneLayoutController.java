/*
 * Holds what every section pane controller shares: the FXML tool bar, the owner window, and the
 * loaded project with its file. It also defines the types the panes use for their tables, filters
 * and printing. ConsistencyProperty is one row of the align-review tables: the apply tick, the
 * texts shown, and a value to apply. The two filter enums wrap model constants and give each one a
 * localized display text.
 */
package eu.beltelix.myava;

import eu.beltelix.myava.javafx.util.converter.LeistungTypConverter;
import eu.beltelix.myava.project._2017.LeistungTyp;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.LeistungPositionUtil;

import java.io.File;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.ToolBar;
import javafx.stage.Window;

/**
 * Base of the five section pane controllers; their tool bar items go into the main tool bar.
 */
public abstract class AbstractPaneLayoutController {

    /**
     * Injected by the FXML loader, so it is null until the pane's FXML is loaded.
     */
    @FXML
    protected ToolBar toolBar;

    protected Window window;
    protected Project project;
    protected File file;

    /**
     * Only stores the references; subclasses read project and file afterwards, and both may be
     * null when no project is open.
     */
    public void updateData(Project project, File file) {
        this.project = project;
        this.file = file;
    }

    public void setWindow(Window window) {
        this.window = window;
    }

    /** Row of the align-review tables; apply is ticked by default. */
    public static class ConsistencyProperty {

        /**
         * Starts ticked, so every row is applied unless the user unticks it.
         */
        private final BooleanProperty apply = new SimpleBooleanProperty(true);
        private final StringProperty type;
        private final StringProperty kodex;
        private final StringProperty value1;
        private final StringProperty value2;
        private final StringProperty hint;
        /**
         * A plain field, not a property, so the table does not observe it; it stays null until
         * setApplyValue is called.
         */
        private Object applyValue;

        public ConsistencyProperty(String type, String kodex, String value1, String value2, String hint) {
            this.type = new SimpleStringProperty(type);
            this.kodex = new SimpleStringProperty(kodex);
            this.value1 = new SimpleStringProperty(value1);
            this.value2 = new SimpleStringProperty(value2);
            this.hint = new SimpleStringProperty(hint);
        }

        public BooleanProperty applyProperty() {
            return apply;
        }

        public Object getApplyValue() {
            return applyValue;
        }

        public void setApplyValue(Object applyValue) {
            this.applyValue = applyValue;
        }

        public StringProperty typeProperty() {
            return type;
        }

        /**
         * Returns the same property as typeProperty, so a column bound by either name shows and
         * edits the same value.
         */
        public StringProperty typProperty() {
            return type;
        }

        public StringProperty kodexProperty() {
            return kodex;
        }

        public StringProperty value1Property() {
            return value1;
        }

        public StringProperty value2Property() {
            return value2;
        }

        public StringProperty hintProperty() {
            return hint;
        }
    }

    /** Position kinds offered in the filter. */
    public enum InfoTypI18N {
        NUR_STERNCHENPOSITION(LeistungPositionUtil.InfoTyp.NUR_STERNCHENPOSITION),
        STERNCHENPOSITION_MIT_PREISANALYSE(LeistungPositionUtil.InfoTyp.STERNCHENPOSITION_MIT_PREISANALYSE),
        NUR_PREISANALYSE(LeistungPositionUtil.InfoTyp.NUR_PREISANALYSE),
        STERNCHENPOSITION_MIT_MARKTPREISERHEBUNG(LeistungPositionUtil.InfoTyp.STERNCHENPOSITION_MIT_MARKTPREISERHEBUNG),
        NUR_MARKTPREISERHEBUNG(LeistungPositionUtil.InfoTyp.NUR_MARKTPREISERHEBUNG);

        /**
         * The LeistungPositionUtil.InfoTyp this filter choice stands for.
         */
        public final LeistungPositionUtil.InfoTyp npt;

        InfoTypI18N(LeistungPositionUtil.InfoTyp npt) {
            this.npt = npt;
        }

        /** The text the filter shows. */
        @Override
        public String toString() {
            // Reads the key "infoTyp." plus the constant name, for example
            // "infoTyp.NUR_PREISANALYSE", from the AbstractPaneLayout bundle. A missing key throws
            // MissingResourceException.
            return ResourceBundle.getBundle("eu/beltelix/myava/AbstractPaneLayout").getString("infoTyp." + name());
        }
    }

    /** Leistung types offered in the filter. */
    public enum LeistungTypI18N {
        NACH_MASS(LeistungTyp.NACH_MASS),
        PAUSCHAL(LeistungTyp.PAUSCHAL),
        SICHERHEIT(LeistungTyp.SICHERHEIT);

        public final LeistungTyp lt;

        LeistungTypI18N(LeistungTyp lt) {
            this.lt = lt;
        }

        /** The text the filter shows. */
        @Override
        public String toString() {
            // The display text comes from LeistungTypConverter, so the filter shows the same
            // wording as the type column.
            return LeistungTypConverter.getString(lt);
        }
    }

    /** What a pane prints. */
    public enum PrintChoice {
        /**
         * The only choice offered.
         */
        ABRECHNUNG_BAUFORTSCHRITT_FILTER
    }
}
