/*
 * Builds one main window: loads the FXML layout into a fresh controller, sets it as the scene root
 * and holds the window's project and its file. The window starts with an empty project that has
 * empty information. Closing is routed through the controller, which is handed this scene last.
 */
package eu.beltelix.myava;

import eu.beltelix.myava.project._2017.Information;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.resource.LanguageResourceBundle;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ResourceBundle;

import javafx.application.HostServices;
import javafx.fxml.FXMLLoader;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

/**
 * Scene of one main window with its project: loads MainLayout.fxml into a new
 * MainLayoutController, which is root and controller at once, and starts with an empty project.
 */
public class MainScene extends Scene {

    final Stage stage;
    private final MainLayoutController controller;
    private final HostServices hostServices;
    private Project project;
    private File projectFile;

    public MainScene(MyAVAApp.Resource resource, Stage stage, File file) throws IOException {
        // A Scene needs a root at construction; the empty Group stands in until the loaded
        // controller replaces it below.
        super(new Group());
        this.stage = stage;
        this.hostServices = resource.hostServices();
        this.projectFile = file;
        project = new Project();
        project.setInformation(new Information());

        controller = new MainLayoutController();
        FXMLLoader fxmlLoader = new FXMLLoader(Thread.currentThread().getContextClassLoader().getResource("eu/beltelix/myava/MainLayout.fxml"),
                ResourceBundle.getBundle("eu/beltelix/myava/MainLayout", LanguageResourceBundle.getLocalee()));
        // Root and controller must be set before load, because the FXML uses the controller object
        // itself as its root.
        fxmlLoader.setRoot(controller);
        fxmlLoader.setController(controller);
        fxmlLoader.load();
        setRoot(controller);

        stage.setTitle("myAVA");
        // The icon is optional; the window simply has none when the resource is missing.
        if (Resources.IMAGE_MYAVA_ICO != null) {
            try (InputStream is = Resources.IMAGE_MYAVA_ICO.openStream()) {
                stage.getIcons().add(new Image(is));
            }
        }
        // The window stays open unless the close handler ends it, so an answer of CANCEL keeps it.
        stage.setOnCloseRequest(event -> {
            event.consume();
            controller.handleCloseMenuAction();
        });
        // Called last, so the controller receives a scene whose stage, project and root are
        // already set.
        controller.setMainScene(this);
    }

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public File getProjectFile() {
        return projectFile;
    }

    public void setProjectFile(File projectFile) {
        this.projectFile = projectFile;
    }

    public Stage getStage() {
        return stage;
    }

    public MainLayoutController getController() {
        return controller;
    }

    public HostServices getHostServices() {
        return hostServices;
    }
}
