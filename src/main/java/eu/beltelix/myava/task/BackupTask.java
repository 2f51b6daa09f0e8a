package eu.beltelix.myava.task;

import eu.beltelix.myava.Logging;
import eu.beltelix.myava.project._2017.Project;
import eu.beltelix.myava.serdes.ProjectSerDes;
import eu.beltelix.myava.util.Equality;

import java.io.File;
import java.util.TimerTask;
import java.util.logging.Logger;

/**
 * Timer task that periodically writes the project to the backup file of its project file.
 */
public class BackupTask extends TimerTask {

    private static final Logger LOGGER = Logger.getLogger(BackupTask.class.getName());

    static {
        // The handler is added only when the Logging file handler exists, so that warnings also
        // reach that log file.
        if (Logging.LOGGER_FILE_HANDLER != null) {
            LOGGER.addHandler(Logging.LOGGER_FILE_HANDLER);
        }
    }

    /**
     * Held by reference, so each run writes the state of the project object at that moment,
     * including later edits.
     */
    private final Project project;
    private final File file;

    /** file: the project file; null while the project has none. */
    public BackupTask(Project project, File file) {
        this.project = project;
        this.file = file;
    }

    /** A project equal to its file needs no backup; any other is written to the backup file. */
    @Override
    public void run() {
        // With no project file, getFileBackup returns null and the run does nothing.
        File fileBackup = getFileBackup(file);
        if (fileBackup != null) {
            try {
                if (Equality.checkXMLProjectEquality(project, file)) {
                    cleanUpBackupFile(fileBackup);
                } else {
                    ProjectSerDes.saveProject(project, fileBackup);
                }
            } catch (Exception e) {
                LOGGER.warning("Backup " + fileBackup + " failed: " + e);
            }
        }
    }

    /** The backup file of a project file; may be null. */
    public static File getFileBackup(File file) {
        // "/x/p.avax" gives "/x/p.avax.bak"; the backup sits next to the project file.
        return file == null ? null : new File(file.getPath() + ".bak");
    }

    /** Deletes the backup file. */
    public static void cleanUpBackupFile(File fileBackup) {
        // A missing file is not an error; a warning is logged only when an existing file cannot be
        // deleted.
        if (fileBackup != null && fileBackup.exists() && !fileBackup.delete()) {
            LOGGER.warning("Backup file cannot be deleted: " + fileBackup);
        }
    }
}
