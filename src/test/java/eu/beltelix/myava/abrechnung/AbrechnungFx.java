/*
 * Opens the main window on a project and drives it as a user would. open wraps itself in onFx.
 * press, lookup and commit expect their caller to be on the FX thread already.
 */
package eu.beltelix.myava.abrechnung;

import static eu.beltelix.myava.FxTest.onFx;

import eu.beltelix.myava.FxTest;
import eu.beltelix.myava.MainLayoutController;
import eu.beltelix.myava.MainScene;
import eu.beltelix.myava.project._2017.Project;

import java.lang.reflect.Method;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;

/** Helpers of the Abrechnung screen tests: a main window on a given project and its navigation. */
final class AbrechnungFx {

    private AbrechnungFx() {
    }

    /** A main window showing the project, navigated with the named handler of MainLayoutController. */
    static MainScene open(Project project, String navHandler) throws Exception {
        return onFx(() -> {
            MainScene mainScene = FxTest.showWindow();
            // The Leistungen are added and the Abrechnung object itself is set, so the window
            // edits the same billing objects the caller holds. Nothing else of the given project
            // is taken over.
            mainScene.getProject().getLeistung().addAll(project.getLeistung());
            mainScene.getProject().setAbrechnung(project.getAbrechnung());
            // The navigation handlers are private and take no arguments, hence the reflective
            // call.
            Method m = MainLayoutController.class.getDeclaredMethod(navHandler);
            m.setAccessible(true);
            m.invoke(mainScene.getController());
            // skins (and so the tool bar items) exist after a CSS pass
            mainScene.getRoot().applyCss();
            mainScene.getRoot().layout();
            return mainScene;
        });
    }

    static void press(MainScene window, String text) {
        // Fires the first button whose text equals the given one exactly. If no button matches, it
        // fails with that text as the message.
        window.getRoot().lookupAll(".button").stream().filter(n -> n instanceof Button b && text.equals(b.getText()))
                .map(n -> (Button) n).findFirst().orElseThrow(() -> new AssertionError(text)).fire();
    }

    @SuppressWarnings("unchecked")
    static <T extends Node> T lookup(MainScene window, String id) {
        return (T) window.getRoot().lookup("#" + id);
    }

    /** Commits a value into a cell, as the cell editor does. */
    static <S, T> void commit(TableView<S> table, int row, TableColumn<S, T> column, T value) {
        // Calls the column's commit handler directly, without an editing cell or a started edit.
        column.getOnEditCommit().handle(new TableColumn.CellEditEvent<>(table, new TablePosition<>(table, row, column),
                TableColumn.editCommitEvent(), value));
    }
}
