package eu.beltelix.myava;

import eu.beltelix.myava.project._2017.Project;

import java.io.File;

import javafx.application.HostServices;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Scene of one main window with its project.
 */
public class MainScene extends Scene {

    final Stage stage;
    private final MainLayoutController controller;
    private final HostServices hostServices;
    private Project project;
    private File projectFile;

    public MainScene(MyAVAApp.Resource resource, Stage stage, File file) {
        super(new Group());
        throw new UnsupportedOperationException("not written yet");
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
