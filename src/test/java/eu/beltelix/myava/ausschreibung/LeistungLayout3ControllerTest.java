/*
 * Opens the main window over a project each test builds and switches it to the bill-of-quantities
 * editor through the private switchToLeistungen. Each test drives LeistungLayout3Controller
 * through its handlers and fields, asserting on the table rows and on the project model. Control
 * access goes through onFx, and waitFx lets queued FX work finish before assertions; dialogs are
 * answered through answerDialog or answerChoice. The helpers at the end build positions, find and
 * select rows by composed Kodex, and reach private controllers by reflection.
 */
package eu.beltelix.myava.ausschreibung;

import static eu.beltelix.myava.FxTest.answerDialog;
import static eu.beltelix.myava.FxTest.newDialog;
import static eu.beltelix.myava.FxTest.onFx;
import static eu.beltelix.myava.FxTest.waitFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.beltelix.myava.FxTest;
import eu.beltelix.myava.MainLayoutController;
import eu.beltelix.myava.MainScene;
import eu.beltelix.myava.beans.Leistung3;
import eu.beltelix.myava.beans.Masse3Leistung;
import eu.beltelix.myava.beans.Position3View;
import eu.beltelix.myava.beans.PositionAbstract3;
import eu.beltelix.myava.project._2017.Gruppe;
import eu.beltelix.myava.project._2017.Information;
import eu.beltelix.myava.project._2017.LeistungPosition;
import eu.beltelix.myava.project._2017.LeistungTyp;
import eu.beltelix.myava.project._2017.Masse;
import eu.beltelix.myava.project._2017.Position;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.serdes.ProjectSerDes;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.BorderPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The bill-of-quantities editor as MainLayoutController.switchToLeistungen loads it (real FXML and
 * bundles), driven through its handlers on a project the test builds.
 */
class LeistungLayout3ControllerTest {

    @BeforeAll
    static void startToolkit() {
        FxTest.startToolkit();
    }

    @Test
    void entriesOfEachLevelAndAPricePositionTakeTheNextKodex() throws Exception {
        MainScene window = openWindow(new Project());
        LeistungLayout3Controller c = openLeistungen(window);
        onFx(() -> {
            c.handleButtonKategorie();
            select(c, "01");
            c.handleButtonUnterkategorie();
            select(c, "01.01");
            c.handleButtonHauptposition();
            select(c, "01.01.01");
            c.handleButtonPosition();
            select(c, "01.01.01.01");
            c.handleButtonUnterposition();
            select(c, "01");
            c.handleButtonKategorie();
            select(c, "01.01.01.01");
            return null;
        });
        answerDialog(c::handleButtonPreisposition, ButtonType.OK);
        waitFx();
        assertEquals(List.of("01", "01.01", "01.01.01", "01.01.01.01", "01.01.01.01.01", "01.01.01.02", "02"), kodexe(c));
        // The new Unterposition's short text is the level's name.
        assertEquals("Unterposition", onFx(() -> row(c, "01.01.01.01.01").getDescriptionShortDe()));
        assertEquals(2, window.getProject().getLeistung().size());
    }

    @Test
    void detailsAndQuantityLinesGiveAmountAndTotals() throws Exception {
        Project project = new Project();
        project.getLeistung().add(leistung("01", leistung("001"), leistung("002")));
        MainScene window = openWindow(project);
        LeistungLayout3Controller c = openLeistungen(window);
        onFx(() -> {
            select(c, "01.001");
            List<TextField> fields = detailFields(c);
            fields.get(0).setText("005");
            fields.get(1).setText("Mauerwerk");
            fields.get(3).setText("m3");
            // Comma decimal as typed in the field; the model receives 12.5.
            fields.get(5).setText("12,50");
            c.handleAddMasse();
            // The added line sits at index 1, as does its model line checked at the end.
            Masse3Leistung line = c.tblMasse.getItems().get(1);
            line.aProperty().setValue("2");
            line.bProperty().setValue("3");
            c.handleAddZwischensumme();
            c.tblMasse.getSelectionModel().clearAndSelect(1);
            return null;
        });
        waitFx();
        // The Kodex became 005, so the row is found as 01.005.
        Leistung3 l3 = onFx(() -> row(c, "01.005"));
        assertEquals("Mauerwerk", l3.getDescriptionShortDe());
        assertEquals("m3", l3.getMasseinheitDe());
        assertEquals(0, new BigDecimal("6").compareTo(l3.getMasse()));
        assertEquals(0, new BigDecimal("75").compareTo(l3.getBetrag()));
        assertEquals(0, new BigDecimal("75").compareTo(c.getLeistungRoot().getBetrag()));
        assertTrue(onFx(() -> c.labelSum.getText()).contains("75,00"), onFx(() -> c.labelSum.getText()));
        assertEquals(0, new BigDecimal("6").compareTo(onFx(() -> c.tblMasse.getItems().get(2).getErgebnis())), "subtotal line");
        assertTrue(onFx(() -> c.labelSumMasseSelected.getText()).contains("6,00"));
        LeistungPosition lp = project.getLeistung().getFirst().getLeistung().getFirst();
        assertEquals("005", lp.getId());
        assertEquals(0, new BigDecimal("12.5").compareTo(lp.getEinheitspreis()));
        assertEquals("2", lp.getMasse().get(1).getA());
    }

    @Test
    void cutPasteDuplicateMoveAndNumber() throws Exception {
        Project project = new Project();
        project.getLeistung().add(leistung("01", leistung("001"), leistung("002")));
        project.getLeistung().add(leistung("02", leistung("001")));
        project.getLeistung().get(1).getLeistung().getFirst().getMasse().add(masse("7"));
        MainScene window = openWindow(project);
        LeistungLayout3Controller c = openLeistungen(window);
        onFx(() -> {
            select(c, "01.002");
            return null;
        });
        // Snapshot of the running threads, so any non-daemon thread started by paste can be
        // detected afterwards.
        List<Thread> threads = List.copyOf(Thread.getAllStackTraces().keySet());
        answerDialog(() -> c.handleButtonDelete(true), ButtonType.OK);
        assertEquals(List.of("01", "01.001", "02", "02.001"), kodexe(c));
        onFx(() -> {
            c.handleButtonPaste();
            select(c, "02.001");
            c.handleButtonCopy(true);
            c.handleButtonPaste();
            select(c, "01.001");
            c.handleButtonDuplicate();
            return null;
        });
        waitFx();
        // Every non-daemon thread now alive must already be in the snapshot.
        assertTrue(threads.containsAll(Thread.getAllStackTraces().keySet().stream().filter(t -> !t.isDaemon()).toList()),
                "the highlight of pasted rows starts no thread");
        assertEquals(List.of("01", "01.001", "01.001", "01.002", "02", "02.001", "02.001"), kodexe(c));
        // The row pasted back from the cut has no quantity lines.
        assertTrue(onFx(() -> row(c, "01.002").l.getMasse().isEmpty()), "cut copies without quantity lines");
        assertEquals("7", project.getLeistung().get(1).getLeistung().get(1).getMasse().getFirst().getA(), "copied with its quantity line");
        // The first category now holds 001, its duplicate and 002.
        assertEquals(3, project.getLeistung().getFirst().getLeistung().size());

        onFx(() -> {
            select(c, "01.002");
            return null;
        });
        // Moving down opens a choice of target categories; picking 02 makes the row 02.002.
        answerChoice(c::handleButtonDown, "02");
        waitFx();
        assertTrue(kodexe(c).contains("02.002"), kodexe(c).toString());
        onFx(() -> {
            select(c, "02.002");
            c.handleButtonUp();
            // After moving up to the top level, the row's composed Kodex is its own id, 002.
            select(c, "002");
            return null;
        });
        assertTrue(window.getProject().getLeistung().stream().anyMatch(lp -> "002".equals(lp.getId())), "moved up to the top level");

        answerDialog(c::handleButtonUserdefinedNrs, ButtonType.OK);
        assertEquals("1", onFx(() -> row(c, "002").getNr()));
    }

    /**
     * Endposition keeps only rows without children, and Kategorien keeps only the top level. With
     * All selected again, the search window looks for the short text Text 002, which only 01.002
     * has, and selects that row.
     */
    @Test
    void filterTogglesAndSearchWindow() throws Exception {
        Project project = new Project();
        project.getLeistung().add(leistung("01", leistung("001"), leistung("002")));
        project.getLeistung().add(leistung("02", leistung("001")));
        LeistungLayout3Controller c = openLeistungen(openWindow(project));
        onFx(() -> {
            c.toggleButtonFilterEndposition.setSelected(true);
            return null;
        });
        waitFx();
        assertEquals(List.of("01.001", "01.002", "02.001"), kodexe(c));
        onFx(() -> {
            c.toggleButtonFilterKategorien.setSelected(true);
            return null;
        });
        waitFx();
        assertEquals(List.of("01", "02"), kodexe(c));
        onFx(() -> {
            c.toggleButtonFilterAll.setSelected(true);
            c.handleButtonSearch();
            TextField text = (TextField) c.searchStage.getScene().lookup(".text-field");
            text.setText("Text 002");
            // Firing an action event on the text field runs the search, as pressing Enter would.
            text.fireEvent(new javafx.event.ActionEvent());
            return null;
        });
        waitFx();
        assertEquals("01.002", onFx(() -> c.tblLeistungsverzeichnis.getSelectionModel().getSelectedItem().getIdComposed()));
        onFx(() -> {
            c.searchStage.close();
            return null;
        });
    }

    /**
     * Categories 1 and 10 each hold a position 1. Picking the first category in the Kodex filter's
     * tree shows 1 and 1.1 but not 10 or 10.1, even though their Kodex starts with 1.
     */
    @Test
    void theKodexFilterShowsTheChosenCategoryAloneBesideOneWhoseCodeItBegins() throws Exception {
        Project project = new Project();
        project.getLeistung().add(leistung("1", leistung("1")));
        project.getLeistung().add(leistung("10", leistung("1")));
        LeistungLayout3Controller c = openLeistungen(openWindow(project));
        onFx(() -> {
            c.bFilterKodex.fire();
            @SuppressWarnings("unchecked")
            TreeView<LeistungLayout3Controller.Leistung3TreeItem> tree = (TreeView<LeistungLayout3Controller.Leistung3TreeItem>) ((BorderPane) c.filterPopOver.getContentNode()).getCenter();
            tree.getSelectionModel().select(tree.getRoot().getChildren().getFirst());
            return null;
        });
        waitFx();
        assertEquals(List.of("1", "1.1"), kodexe(c));
    }

    /**
     * With category 01 selected, type, Arbeitskategorie and group value are set on each of its
     * positions, and the group is stored by the value's id w1. The text tabs show the selected
     * position's German long text and save an Italian text typed in when the selection moves; they
     * show empty for a position without long text. A comparison column loaded first stays first
     * after a reload, and the reload leaves exactly one Los column and keeps the Arbeitskategorie
     * column.
     */
    @Test
    void typeArbeitskategorieAndGroupOnASelectionTheTextTabsAndTheGroupColumnAfterAReload() throws Exception {
        Project project = new Project();
        project.getLeistung().add(leistung("01", leistung("001"), leistung("002")));
        Gruppe gruppe = new Gruppe();
        gruppe.setId("g1");
        gruppe.setName("Los");
        Gruppe.Wert wert = new Gruppe.Wert();
        wert.setId("w1");
        wert.setName("Los A");
        gruppe.getWert().add(wert);
        Information information = new Information();
        information.getGruppe().add(gruppe);
        project.setInformation(information);
        project.getLeistung().getFirst().getLeistung().get(1).getBeschreibung().getFirst().setLangtext("Langer Text");
        MainScene window = openWindow(project);
        onFx(() -> {
            // openWindow moves only the positions, so the group definition is set on the window's
            // project as well.
            window.getProject().setInformation(information);
            return null;
        });
        LeistungLayout3Controller c = openLeistungen(window);
        onFx(() -> {
            select(c, "01");
            c.updateTyp(LeistungTyp.PAUSCHAL);
            c.updateArbeitskategorie("OG");
            // The value is given by its name and stored by its id.
            c.updateGruppe(gruppe, "Los A");
            select(c, "01.002");
            return null;
        });
        for (LeistungPosition lp : project.getLeistung().getFirst().getLeistung()) {
            assertEquals(LeistungTyp.PAUSCHAL, lp.getTyp());
            assertEquals("OG", lp.getArbeitskategorie());
            assertEquals("w1", lp.getGruppe().getFirst().getWertRef());
        }
        Field f = LeistungLayout3Controller.class.getDeclaredField("leistungTextController");
        f.setAccessible(true);
        LeistungTextLayoutController text = (LeistungTextLayoutController) f.get(c);
        assertEquals("Langer Text", onFx(() -> text.textAreaDe.getText()));
        onFx(() -> {
            text.textAreaIt.setText("Testo lungo");
            // Moving the selection away stores the Italian text on 01.002, as checked below.
            select(c, "01.001");
            return null;
        });
        assertEquals("", onFx(() -> text.textAreaDe.getText()));
        onFx(() -> {
            // Flagging another row as a new price must not redraw the details of the shown 01.001.
            row(c, "01.002").neupreisProperty().set(true);
            return null;
        });
        assertEquals("001", onFx(() -> detailFields(c).getFirst().getText()), "the shown position's details stay");
        assertEquals("Testo lungo", project.getLeistung().getFirst().getLeistung().get(1).getBeschreibung().stream()
                .filter(b -> "it".equals(b.getLang())).findFirst().orElseThrow().getLangtext());

        // a comparison column put first, then a reload as an import does: the group column is replaced
        onFx(() -> {
            c.handleRichtpreiseVergleich(getClass().getResource("/eu/beltelix/myava/rpv/richtpreise_hersteller.rpvx"), "Vergleich");
            return null;
        });
        // Polls for the comparison column every 50 ms for at most 100 rounds, about five seconds;
        // if it never comes first, the later assertion fails.
        for (int i = 0; i < 100 && !onFx(() -> c.tblLeistungsverzeichnis.getColumns().getFirst().getText()).equals("Vergleich"); i++) {
            Thread.sleep(50);
        }
        onFx(() -> {
            // Reloads with the controller's own lists, as an import does.
            c.updateData(window.getProject(), null, c.leistungen, c.props);
            return null;
        });
        List<String> columns = onFx(() -> c.tblLeistungsverzeichnis.getColumns().stream().map(TableColumn::getText).toList());
        assertEquals("Vergleich", columns.getFirst());
        assertEquals(1, columns.stream().filter("Los"::equals).count(), columns.toString());
        assertTrue(onFx(() -> c.tblLeistungsverzeichnis.getColumns().contains(c.colArbeitskategorie)), columns.toString());
    }

    /**
     * 01.001 holds a line of 4, so referencing it from 01.002 gives 01.002 the quantity 4. A
     * reference back from 01.001 to 01.002 would form a circle, so it is refused with a dialog and
     * 01.001 keeps its one line. After saving, 01.001 carries a reference id that also marks
     * 01.002's last quantity line. The reference overview lists 01.001 in column 0 and 01.002 in
     * column 2.
     */
    @Test
    void quantityReferenceIsSavedListedAndACircleRefused() throws Exception {
        Project project = new Project();
        project.getLeistung().add(leistung("01", leistung("001"), leistung("002")));
        project.getLeistung().getFirst().getLeistung().getFirst().getMasse().add(masse("4"));
        MainScene window = openWindow(project);
        LeistungLayout3Controller c = openLeistungen(window);
        onFx(() -> {
            select(c, "01.002");
            pickReference(c, "01.001");
            return null;
        });
        assertEquals(0, new BigDecimal("4").compareTo(onFx(() -> row(c, "01.002").getMasse())));
        onFx(() -> {
            select(c, "01.001");
            return null;
        });
        answerDialog(() -> pickReference(c, "01.002"), ButtonType.OK);
        assertEquals(1, project.getLeistung().getFirst().getLeistung().getFirst().getMasse().size(), "circle refused");

        File file = Files.createTempFile("leistungen", ".avax").toFile();
        onFx(() -> {
            // The save handler writes to the file set here, which the read below relies on. The
            // private handlers run in order: save first, then the reference overview.
            window.getController().setFileChooserFile(file);
            for (String handler : List.of("handleSaveMenuAction", "handleNavAllgemeinMasseReferenz")) {
                Method m = MainLayoutController.class.getDeclaredMethod(handler);
                m.setAccessible(true);
                m.invoke(window.getController());
            }
            return null;
        });
        Project saved = ProjectSerDes.unmarshalProject(new FileInputStream(file));
        LeistungPosition referenced = saved.getLeistung().getFirst().getLeistung().getFirst();
        assertNotNull(referenced.getMassenReferenzId());
        assertEquals(referenced.getMassenReferenzId(), saved.getLeistung().getFirst().getLeistung().get(1).getMasse().getLast().getMassenReferenzId());
        @SuppressWarnings("unchecked")
        TableView<String[]> table = (TableView<String[]>) onFx(() -> window.lookup("#tblMasseReferenz"));
        assertEquals("01.001", table.getItems().getFirst()[0]);
        assertEquals("01.002", table.getItems().getFirst()[2]);
        file.delete();
    }

    /** Picks the row in the quantity-reference chooser, as a click in its tree does. */
    static void pickReference(LeistungLayout3Controller c, String kodex) {
        c.handleAddMassenReferenz();
        @SuppressWarnings("unchecked")
        TreeView<LeistungLayout3Controller.Leistung3TreeItem> tree = (TreeView<LeistungLayout3Controller.Leistung3TreeItem>) ((BorderPane) c.massenReferenzPopOver.getContentNode()).getCenter();
        // Breadth-first walk: children are appended to the list while it is read by index, which a
        // for-each loop over it would not allow. Each item is expanded on the way.
        List<TreeItem<LeistungLayout3Controller.Leistung3TreeItem>> items = new ArrayList<>(tree.getRoot().getChildren());
        for (int i = 0; i < items.size(); i++) {
            TreeItem<LeistungLayout3Controller.Leistung3TreeItem> item = items.get(i);
            item.setExpanded(true);
            items.addAll(item.getChildren());
            if (kodex.equals(item.getValue().lp.getIdComposed())) {
                tree.getSelectionModel().select(item);
                return;
            }
        }
        // No row with that Kodex, so the test fails naming it.
        throw new AssertionError(kodex);
    }

    static Masse masse(String a) {
        Masse m = new Masse();
        m.setA(a);
        return m;
    }

    /** Runs the action, picks the entry of the given Kodex in the choice dialog it opens and presses OK. */
    static void answerChoice(Runnable action, String kodex) throws Exception {
        DialogPane pane = newDialog(action);
        onFx(() -> {
            @SuppressWarnings("unchecked")
            ComboBox<LeistungLayout3Controller.CodexName> combo = (ComboBox<LeistungLayout3Controller.CodexName>) pane.lookup(".combo-box");
            // If no entry has the Kodex, the combo keeps its value and OK is still pressed.
            combo.getItems().stream().filter(o -> o.idComposed.equals(kodex)).findFirst().ifPresent(combo::setValue);
            ((Button) pane.lookupButton(ButtonType.OK)).fire();
            return null;
        });
    }

    /**
     * Numeric order compares Kodex parts as numbers, so 1.2 comes before 1.10. Textual order
     * compares characters, putting 1.10 first.
     */
    @Test
    void kodexOrderIsNumericOrTextual() {
        List<PositionAbstract3> rows = new ArrayList<>();
        for (String kodex : List.of("1.10", "1.2", "1", "10")) {
            // No parent, so each composed Kodex is just the id; leistung handles the null passed
            // as the children array.
            rows.add(new Leistung3(null, leistung(kodex, null), null));
        }
        rows.sort(new Position3View.Position3Comparator(true, null));
        assertEquals(List.of("1", "1.2", "1.10", "10"), rows.stream().map(PositionAbstract3::getIdComposed).toList());
        rows.sort(new Position3View.Position3Comparator(false, null));
        assertEquals(List.of("1", "1.10", "1.2", "10"), rows.stream().map(PositionAbstract3::getIdComposed).toList());
    }

    /**
     * Builds a position with the given children and a German description whose short text is "Text
     * " plus the id, which the search test looks for.
     */
    static LeistungPosition leistung(String id, LeistungPosition... children) {
        LeistungPosition lp = new LeistungPosition();
        lp.setId(id);
        Position.Beschreibung b = new Position.Beschreibung();
        b.setLang("de");
        b.setKurztext("Text " + id);
        lp.getBeschreibung().add(b);
        // Null when a caller passes null as the varargs array, as the ordering test does.
        if (children != null) {
            lp.getLeistung().addAll(List.of(children));
        }
        return lp;
    }

    /**
     * The Kodex of each visible row in table order, read on the FX thread.
     */
    static List<String> kodexe(LeistungLayout3Controller c) throws Exception {
        return onFx(() -> c.tblLeistungsverzeichnis.getItems().stream().map(Leistung3::getIdComposed).toList());
    }

    /**
     * Throws NoSuchElementException when no visible row has the Kodex, so a filtered-out row
     * cannot be found; the tests call it inside onFx.
     */
    static Leistung3 row(LeistungLayout3Controller c, String kodex) {
        return c.tblLeistungsverzeichnis.getItems().stream().filter(l3 -> kodex.equals(l3.getIdComposed())).findFirst().orElseThrow();
    }

    static void select(LeistungLayout3Controller c, String kodex) {
        // Clearing first leaves the given row as the only selection.
        c.tblLeistungsverzeichnis.getSelectionModel().clearSelection();
        c.tblLeistungsverzeichnis.getSelectionModel().select(row(c, kodex));
    }

    /** The text fields of the details tab, in their order: Kodex, short texts, units, unit price, delta, Arbeitskategorie. */
    static List<TextField> detailFields(LeistungLayout3Controller c) throws Exception {
        Field f = LeistungLayout3Controller.class.getDeclaredField("leistungDetailsController");
        f.setAccessible(true);
        LeistungDetailsLayoutController details = (LeistungDetailsLayoutController) f.get(c);
        // Only the TextField children, in the grid's child order.
        return details.gridPane.getChildren().stream().filter(n -> n instanceof TextField).map(n -> (TextField) n).toList();
    }

    /**
     * Invokes the private switchToLeistungen with a null import type; wrapping it in an array
     * passes null as the single argument rather than as the argument array. The new controller is
     * taken as the last entry of the private cleanables list.
     */
    static LeistungLayout3Controller openLeistungen(MainScene window) throws Exception {
        LeistungLayout3Controller c = onFx(() -> {
            MainLayoutController main = window.getController();
            Method m = MainLayoutController.class.getDeclaredMethod("switchToLeistungen",
                    Class.forName("eu.beltelix.myava.MainLayoutController$ImportTyp"));
            m.setAccessible(true);
            m.invoke(main, new Object[] { null });
            Field f = MainLayoutController.class.getDeclaredField("cleanables");
            f.setAccessible(true);
            return (LeistungLayout3Controller) ((List<?>) f.get(main)).getLast();
        });
        waitFx();
        return c;
    }

    /**
     * Moves the test project's positions into a fresh window's project, then copies that list's
     * content back. Both projects then hold the same position objects, so the test's model
     * assertions see the editor's edits.
     */
    static MainScene openWindow(Project project) throws Exception {
        return onFx(() -> {
            MainScene mainScene = FxTest.showWindow();
            mainScene.getProject().getLeistung().addAll(project.getLeistung());
            project.getLeistung().clear();
            project.getLeistung().addAll(mainScene.getProject().getLeistung());
            return mainScene;
        });
    }
}
