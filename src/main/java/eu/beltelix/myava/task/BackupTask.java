package eu.beltelix.myava.task;

import eu.beltelix.myava.project._2017.Project;

import java.io.File;
import java.util.TimerTask;

/**
 * Timer task that periodically writes the project to the backup file of its project file.
 */
public class BackupTask extends TimerTask {

    private final Project project;
    private final File file;

    /** file: the project file; null while the project has none. */
    public BackupTask(Project project, File file) {
        this.project = project;
        this.file = file;
    }

    @Override
    public void run() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The backup file of a project file; may be null. */
    public static File getFileBackup(File file) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Deletes the backup file. */
    public static void cleanUpBackupFile(File fileBackup) {
        throw new UnsupportedOperationException("not written yet");
    }
}
