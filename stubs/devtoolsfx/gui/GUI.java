/*
 * Stand-in for devtoolsfx.gui.GUI of DevToolsFX (io.github.mkpaz:devtoolsfx-gui), whose artifact
 * cannot be resolved from the registry here. It only shows the scene graph of a stage as a tree.
 */
package devtoolsfx.gui;

import javafx.application.HostServices;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;

public final class GUI {

    private GUI() {
    }

    /** Opens a window showing the nodes of the given stage's scene as a tree. */
    public static void openToolStage(Stage stage, HostServices hostServices) {
        Parent root = stage.getScene().getRoot();
        // The tree is built once from the current scene, so later changes to it never show, unlike
        // DevToolsFX's live view, and hostServices goes unused here.
        TreeView<Node> tree = new TreeView<>(toTreeItem(root));
        tree.setCellFactory(tv -> new javafx.scene.control.TreeCell<>() {
            @Override
            protected void updateItem(Node node, boolean empty) {
                super.updateItem(node, empty);
                setText(empty || node == null ? null
                        : node.getClass().getSimpleName() + (node.getId() == null ? "" : " #" + node.getId()));
            }
        });
        Stage toolStage = new Stage();
        toolStage.initOwner(stage);
        toolStage.setTitle("DevTools");
        toolStage.setScene(new Scene(tree, 480, 640));
        toolStage.show();
    }

    private static TreeItem<Node> toTreeItem(Node node) {
        TreeItem<Node> item = new TreeItem<>(node);
        if (node instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) {
                item.getChildren().add(toTreeItem(child));
            }
        }
        return item;
    }
}
