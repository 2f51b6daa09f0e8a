package eu.beltelix.myava.ausschreibung;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.beltelix.myava.MainScene;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.util.MassenUtil;
import eu.beltelix.myava.util.cache.ProjectCache;

import java.math.BigDecimal;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.BorderPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Quantity references picked in the editor's reference chooser; a circular one is refused. */
class LeistungLayout3ControllerMassenReferenzTest {

    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException e) {
            // already started
        }
        Platform.setImplicitExit(false);
    }

    @Test
    void referenceTakesTheQuantityAndACircleIsRefused() throws Exception {
        LeistungPosition first = leistung("001", "2");
        LeistungPosition second = leistung("002", "3");
        LeistungPosition category = leistung("01", null);
        category.getLeistung().addAll(List.of(first, second));
        Project project = new Project();
        project.getLeistung().add(category);
        MainScene window = LeistungLayout3ControllerTest.openWindow(project);
        LeistungLayout3Controller c = LeistungLayout3ControllerTest.openLeistungen(window);

        LeistungLayout3ControllerTest.onFx(() -> pickReference(c, "01.002", "01.001"));
        assertEquals(2, second.getMasse().size());
        Masse reference = second.getMasse().getLast();
        assertTrue(MassenUtil.isMassenReferenz(reference));
        assertEquals(first.getMassenReferenzId(), reference.getMassenReferenzId());
        assertEquals("Siehe Position 01.001", reference.getBeschreibung().getFirst().getValue());
        assertEquals(0, new BigDecimal("5").compareTo(MassenUtil.getMasse(second.getMasse(), new ProjectCache(window.getProject()))));

        Platform.runLater(() -> pickReference(c, "01.001", "01.002"));
        DialogPane refused = LeistungLayout3ControllerTest.answerDialog(ButtonType.OK);
        assertEquals("Zirkuläre Abhängigkeit.", refused.getHeaderText());
        assertEquals(1, first.getMasse().size(), "the circular reference is not added");
    }

    private static LeistungPosition leistung(String id, String a) {
        LeistungPosition lp = new LeistungPosition();
        lp.setId(id);
        if (a != null) {
            Masse m = new Masse();
            m.setA(a);
            lp.getMasse().add(m);
        }
        return lp;
    }

    /** Selects the row {@code from}, opens the reference chooser and picks {@code to} in its tree. */
    private static Void pickReference(LeistungLayout3Controller c, String from, String to) {
        LeistungLayout3ControllerTest.select(c, from);
        c.handleAddMassenReferenz();
        @SuppressWarnings("unchecked")
        TreeView<LeistungLayout3Controller.Leistung3TreeItem> tree = (TreeView<LeistungLayout3Controller.Leistung3TreeItem>) ((BorderPane) c.massenReferenzPopOver.getContentNode()).getCenter();
        TreeItem<LeistungLayout3Controller.Leistung3TreeItem> item = find(tree.getRoot(), to);
        for (TreeItem<?> p = item.getParent(); p != null; p = p.getParent()) {
            p.setExpanded(true);
        }
        tree.getSelectionModel().select(item);
        return null;
    }

    private static TreeItem<LeistungLayout3Controller.Leistung3TreeItem> find(TreeItem<LeistungLayout3Controller.Leistung3TreeItem> parent, String kodex) {
        for (TreeItem<LeistungLayout3Controller.Leistung3TreeItem> child : parent.getChildren()) {
            if (kodex.equals(child.getValue().lp.getIdComposed())) {
                return child;
            }
            TreeItem<LeistungLayout3Controller.Leistung3TreeItem> found = find(child, kodex);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
